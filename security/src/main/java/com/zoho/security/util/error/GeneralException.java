package com.zoho.security.util.error;

/**
 * Base of the library's checked exceptions.
 */
public class GeneralException extends Exception {

    public GeneralException(String message) {
        super(message);
    }

    public GeneralException(String message, Throwable cause) {
        super(message, cause);
    }
}
