package com.zoho.security.config.error;

/**
 * Configuration data holds a value of the wrong type, an unknown name or lacks a required value.
 * Unchecked, since plain value reads may fail this way.
 */
public class ConfigValidationException extends RuntimeException {

    public ConfigValidationException(String message) {
        super(message);
    }
}
