/*
 * Failure codes carried by CaptchaException, whose message is the code's name.
 */
package com.zoho.security.captcha.error;

public enum CaptchaErrorCode {
    INVALID_CAPTCHA_ENGINE_CONFIGURATION,
    CAPTCHA_TASK_RENDER_FAILED
}
