/*
 * Declares the top-level sections of the captcha configuration and how engine and profile entries
 * are keyed into maps. Each map attribute takes a function that returns the keys for one entry:
 * engine entries yield one key per listed severity, and profiles yield their name.
 */
package com.zoho.security.captcha.config;

import com.zoho.security.captcha.CaptchaEngineType;
import com.zoho.security.captcha.CaptchaSeverity;
import com.zoho.security.config.ConfigAttribute;
import com.zoho.security.config.ConfigData;
import com.zoho.security.util.format.DataFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The top level of the captcha configuration. Every part may be absent.
 */
public final class CaptchaConfigurationSchema {

    public static final ConfigAttribute<ConfigData> CONFIGURATION = ConfigAttribute.ofSection("CONFIGURATION");
    public static final ConfigAttribute<ConfigData> CAPTCHA_STORE_CONFIGURATION = ConfigAttribute.ofSection("CAPTCHA_STORE_CONFIGURATION");

    /**
     * Engine entries, one key for each severity an entry lists.
     */
    public static final ConfigAttribute<Map<CaptchaEngineKey, DataFormat<?>>> CAPTCHA_ENGINE = ConfigAttribute.ofMap("CAPTCHA_ENGINE", entry -> {
        // TYPE is required, so it is read once and reused for every key of the entry.
        CaptchaEngineType engineType = CaptchaEngineTypeConfigSchema.TYPE.getValidValueFrom(entry);
        List<CaptchaEngineKey> keys = new ArrayList<>();
        // An entry of type RING listing LOW and HIGH yields two keys, RING/LOW and RING/HIGH.
        for (CaptchaSeverity severity : CaptchaEngineTypeConfigSchema.SEVERITIES.getValidValueFrom(entry)) {
            keys.add(CaptchaEngineKey.of(engineType, severity));
        }
        return keys;
    });

    /**
     * Challenge profile entries keyed by name.
     */
    public static final ConfigAttribute<Map<String, DataFormat<?>>> CHALLENGE_PROFILE = ConfigAttribute.ofMap("CHALLENGE_PROFILE",
            entry -> Collections.singletonList(CaptchaChallengeProfileSchema.NAME.getValidValueFrom(entry)));

    private CaptchaConfigurationSchema() {
    }
}
