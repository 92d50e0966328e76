/*
 * Checked exception carrying a CaptchaErrorCode; the message is the code's name, and the cause is
 * null when the one-argument constructor is used.
 */
package com.zoho.security.captcha.error;

public class CaptchaException extends Exception {

    private final CaptchaErrorCode errorCode;

    public CaptchaException(CaptchaErrorCode errorCode) {
        this(errorCode, null);
    }

    public CaptchaException(CaptchaErrorCode errorCode, Throwable cause) {
        super(errorCode.name(), cause);
        this.errorCode = errorCode;
    }

    public CaptchaErrorCode getErrorCode() {
        return errorCode;
    }
}
