/*
 * Value key pairing an engine type with a severity; it works in hash maps because equals and
 * hashCode depend on exactly these two fields.
 */
package com.zoho.security.captcha.config;

import com.zoho.security.captcha.CaptchaEngineType;
import com.zoho.security.captcha.CaptchaSeverity;

import java.util.Objects;

/**
 * Identifies an engine by its type and severity.
 */
public final class CaptchaEngineKey {

    public final CaptchaEngineType engineType;
    public final CaptchaSeverity severity;

    private CaptchaEngineKey(CaptchaEngineType engineType, CaptchaSeverity severity) {
        this.engineType = engineType;
        this.severity = severity;
    }

    public static CaptchaEngineKey of(CaptchaEngineType engineType, CaptchaSeverity severity) {
        return new CaptchaEngineKey(engineType, severity);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CaptchaEngineKey)) {
            return false;
        }
        CaptchaEngineKey other = (CaptchaEngineKey) o;
        // Enum constants are singletons, so identity comparison suffices; a null field equals only
        // another null.
        return engineType == other.engineType && severity == other.severity;
    }

    @Override
    public int hashCode() {
        return Objects.hash(engineType, severity);
    }

    @Override
    public String toString() {
        // RING at HIGH prints as RING/HIGH.
        return engineType + "/" + severity;
    }
}
