package com.zoho.security.captcha.engine.helper;

import com.pig4cloud.captcha.GifCaptcha;

/**
 * An animated GIF captcha, one frame per character, that draws the given text instead of a
 * random one.
 */
public class CustomGifCaptcha extends GifCaptcha {

    public CustomGifCaptcha(int width, int height, String text) {
        super(width, height, text.length());
        this.chars = text;
    }
}
