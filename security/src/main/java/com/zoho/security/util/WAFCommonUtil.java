/*
 * Validity checks: a string needs a non-whitespace character, a collection at least one element,
 * and null fails both.
 */
package com.zoho.security.util;

import java.util.Collection;

public class WAFCommonUtil {

    public static boolean isValid(String value) {
        return value != null && !value.trim().isEmpty();
    }

    public static boolean isValid(Collection<?> value) {
        return value != null && !value.isEmpty();
    }
}
