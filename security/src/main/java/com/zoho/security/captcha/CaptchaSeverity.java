/*
 * Severity levels, from LOW to HIGH, that key engine values and engine identities.
 */
package com.zoho.security.captcha;

public enum CaptchaSeverity {
    LOW,
    MEDIUM,
    HIGH
}
