package com.zoho.security.internal.util;

import com.zoho.conf.Configuration;

/**
 * Reads settings that the platform provides to the application.
 */
public class SASConfigUtil {

    /**
     * Returns the platform setting under the key, or null when it is not set.
     */
    public static String getString(String key) {
        return Configuration.getString(key);
    }
}
