package com.adventnet.iam.security;

public class SecurityUtil {

    public static boolean isValid(String value) {
        return value != null && !value.trim().isEmpty();
    }
}
