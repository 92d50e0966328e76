/*
 * A configuration error whose message is its error code's name; the code itself is kept so callers
 * can branch on it.
 */
package com.zoho.security.agent.config.error;

import com.zoho.security.util.error.GeneralException;

public class WAFConfigurationException extends GeneralException {

    public enum WAFConfigurationErrorCode {
        INVALID_CAPTCHA_CHALLENGE,
    }

    /**
     * Typed as any enum so subclasses, such as the remote configuration exception, carry their own
     * code sets through the protected constructor.
     */
    private final Enum<?> errorCode;

    public WAFConfigurationException(WAFConfigurationErrorCode errorCode) {
        // A null code throws NullPointerException at name().
        this((Enum<?>) errorCode, null);
    }

    public WAFConfigurationException(WAFConfigurationErrorCode errorCode, Throwable cause) {
        this((Enum<?>) errorCode, cause);
    }

    protected WAFConfigurationException(Enum<?> errorCode, Throwable cause) {
        super(errorCode.name(), cause);
        this.errorCode = errorCode;
    }

    public Enum<?> getErrorCode() {
        return errorCode;
    }
}
