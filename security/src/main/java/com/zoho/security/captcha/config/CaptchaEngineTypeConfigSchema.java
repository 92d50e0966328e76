/*
 * Declares the attributes of an engine entry with their defaults; CaptchaConfigurationSchema reads
 * TYPE and SEVERITIES to key entries, and CaptchaEngineConfig reads the rest to build an engine's
 * values.
 */
package com.zoho.security.captcha.config;

import com.zoho.security.captcha.CaptchaEngineType;
import com.zoho.security.captcha.CaptchaSeverity;
import com.zoho.security.config.ConfigAttribute;

import java.util.Collection;

/**
 * An engine entry: its type, the severities it covers (absent means all) and its values.
 */
public final class CaptchaEngineTypeConfigSchema {

    /**
     * Required, with no default, since every key built from an entry needs its type.
     */
    public static final ConfigAttribute<CaptchaEngineType> TYPE = ConfigAttribute.ofEnum("TYPE", CaptchaEngineType.class, null).required();
    public static final ConfigAttribute<Collection<CaptchaSeverity>> SEVERITIES = ConfigAttribute.ofEnumList("SEVERITIES", CaptchaSeverity.class);
    /**
     * An entry that omits its values gets ENABLED true, confidence and trustability 50,
     * computation cost 5 and a concurrency limit of 20, which differ from the built-in values in
     * CaptchaEngineType.
     */
    public static final ConfigAttribute<Boolean> ENABLED = ConfigAttribute.of("ENABLED", Boolean.class, true);
    public static final ConfigAttribute<Integer> CONFIDENCE = ConfigAttribute.of("CONFIDENCE", Integer.class, 50);
    public static final ConfigAttribute<Integer> COMPUTATION_COST = ConfigAttribute.of("COMPUTATION_COST", Integer.class, 5);
    public static final ConfigAttribute<Integer> CONCURRENT_EXECUTION_LIMIT = ConfigAttribute.of("CONCURRENT_EXECUTION_LIMIT", Integer.class, 20);
    public static final ConfigAttribute<Integer> TRUSTABILITY = ConfigAttribute.of("TRUSTABILITY", Integer.class, 50);

    private CaptchaEngineTypeConfigSchema() {
    }
}
