// Stand-in for the platform's SAS cache utility: grid settings are read from Java system properties.
package com.zoho.sas.cache.redis;

public class RedisUtil {

    /**
     * Returns the grid setting named by the key, or "default" when it is not configured.
     */
    public static String getGridConfDetails(String key) {
        return System.getProperty(key, "default");
    }
}
