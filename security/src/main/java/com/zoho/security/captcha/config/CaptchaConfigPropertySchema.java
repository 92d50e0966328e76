/*
 * Declares the keys, types and defaults read from the CONFIGURATION section: challenge token
 * settings, a statistics switch, and two nested sections, one for the captcha pool and one for the
 * weights of engine selection. Each attribute's third argument is the value used when the key is
 * absent.
 */
package com.zoho.security.captcha.config;

import com.zoho.security.config.ConfigAttribute;
import com.zoho.security.config.ConfigData;

/**
 * The CONFIGURATION section of the captcha configuration, with its pool and engine selection
 * weight sections.
 */
public final class CaptchaConfigPropertySchema {

    /**
     * No default, so when the key is absent the value is null.
     */
    public static final ConfigAttribute<String> CHALLENGE_TOKEN_ENCRYPTION_KEY = ConfigAttribute.of("CHALLENGE_TOKEN_ENCRYPTION_KEY", String.class, null);
    /**
     * Defaults to 10 when absent.
     */
    public static final ConfigAttribute<Integer> CHALLENGE_TOKEN_TTL = ConfigAttribute.of("CHALLENGE_TOKEN_TTL", Integer.class, 10);
    public static final ConfigAttribute<Boolean> STATS_ENABLED = ConfigAttribute.of("STATS_ENABLED", Boolean.class, false);

    /**
     * Nested section for pool settings; the pool is off by default and its filler queue size
     * defaults to 100.
     */
    public static final ConfigAttribute<ConfigData> POOL_CONFIG_SCHEMA = ConfigAttribute.ofSection("POOL_CONFIG_SCHEMA");
    public static final ConfigAttribute<Boolean> CAPTCHA_POOL_ENABLED = ConfigAttribute.of("CAPTCHA_POOL_ENABLED", Boolean.class, false);
    public static final ConfigAttribute<Integer> CAPTCHA_POOL_FILLER_QUEUE_SIZE = ConfigAttribute.of("CAPTCHA_POOL_FILLER_QUEUE_SIZE", Integer.class, 100);

    /**
     * Nested section of selection weights; the defaults are 5 for confidence and trustability, 3
     * for creation cost, 2 for concurrency headroom and pool availability, and 1 for node reuse.
     */
    public static final ConfigAttribute<ConfigData> ENGINE_SELECTION_WEIGHTS_SCHEMA = ConfigAttribute.ofSection("ENGINE_SELECTION_WEIGHTS_SCHEMA");
    public static final ConfigAttribute<Integer> CONFIDENCE = ConfigAttribute.of("CONFIDENCE", Integer.class, 5);
    public static final ConfigAttribute<Integer> TRUSTABILITY = ConfigAttribute.of("TRUSTABILITY", Integer.class, 5);
    public static final ConfigAttribute<Integer> CREATION_COST = ConfigAttribute.of("CREATION_COST", Integer.class, 3);
    public static final ConfigAttribute<Integer> CONCURRENCY_HEADROOM = ConfigAttribute.of("CONCURRENCY_HEADROOM", Integer.class, 2);
    public static final ConfigAttribute<Integer> POOL_AVAILABILITY = ConfigAttribute.of("POOL_AVAILABILITY", Integer.class, 2);
    public static final ConfigAttribute<Integer> NODE_REUSED_AVG = ConfigAttribute.of("NODE_REUSED_AVG", Integer.class, 1);

    private CaptchaConfigPropertySchema() {
    }
}
