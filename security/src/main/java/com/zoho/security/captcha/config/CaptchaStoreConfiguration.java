package com.zoho.security.captcha.config;

import com.zoho.security.config.ConfigData;

/**
 * Settings of the captcha store. It has none yet that anything reads.
 */
public class CaptchaStoreConfiguration {

    public static final CaptchaStoreConfiguration DEFAULT = new CaptchaStoreConfiguration();

    private CaptchaStoreConfiguration() {
    }

    public CaptchaStoreConfiguration(ConfigData configData) {
    }
}
