package com.zoho.security.captcha.engine;

import com.zoho.security.captcha.CaptchaEngineType;
import com.zoho.security.captcha.CaptchaSeverity;
import com.zoho.security.captcha.config.CaptchaEngineConfig;
import com.zoho.security.captcha.error.CaptchaException;

/**
 * A captcha engine renders one captcha of its severity and verifies the answer to it.
 */
public abstract class CaptchaEngine {

    protected final CaptchaSeverity severity;

    /**
     * A pooled captcha file; when set, getCaptchaFile returns it instead of a fresh rendering.
     */
    protected Object poolFile;

    public CaptchaEngine(CaptchaEngineConfig captchaEngineConfig, CaptchaSeverity severity) {
        this.severity = severity;
    }

    public abstract CaptchaEngineType getType();

    public abstract void generateCaptcha() throws CaptchaException;

    public abstract Object getCaptchaFile();

    public abstract String getVerificationMeta();

    public abstract void setVerificationMeta(String meta);

    public abstract String getConfiguration();

    public abstract boolean verifyCaptcha(String response);
}
