package com.zoho.security.util;

import java.util.Locale;

public class StringUtil {

    /**
     * Lower-cases in the root locale, so the result does not depend on the default locale.
     */
    public static String toLowerCase(String value) {
        return value.toLowerCase(Locale.ROOT);
    }
}
