package com.zoho.security.captcha.engine.helper;

import com.pig4cloud.captcha.SpecCaptcha;

/**
 * A still PNG captcha that draws the given text instead of a random one.
 */
public class CustomSpecCaptcha extends SpecCaptcha {

    public CustomSpecCaptcha(int width, int height, String text) {
        super(width, height, text.length());
        this.chars = text;
    }
}
