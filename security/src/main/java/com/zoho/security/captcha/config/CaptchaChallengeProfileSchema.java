/*
 * Declares the attributes a challenge profile entry may carry, each with its key and default; NAME
 * is required and becomes the profile's map key in CaptchaConfigurationSchema.
 */
package com.zoho.security.captcha.config;

import com.zoho.security.config.ConfigAttribute;
import com.zoho.security.util.format.DataFormat;

import java.util.Collection;

/**
 * A challenge profile entry. Engine lists hold entries of CaptchaEngineTypeConfigSchema's TYPE
 * and SEVERITIES.
 */
public final class CaptchaChallengeProfileSchema {

    public static final ConfigAttribute<String> NAME = ConfigAttribute.of("NAME", String.class, null).required();
    public static final ConfigAttribute<Boolean> BYPASS_ENABLED = ConfigAttribute.of("BYPASS_ENABLED", Boolean.class, false);
    /**
     * Defaults to -1 when the entry leaves it out.
     */
    public static final ConfigAttribute<Integer> EXPECTED_SCORE = ConfigAttribute.of("EXPECTED_SCORE", Integer.class, -1);
    /**
     * Defaults to null rather than false, so an absent setting stays distinguishable from an
     * explicit false.
     */
    public static final ConfigAttribute<Boolean> ALLOW_VISUALLY_IMPAIRED_ENGINES = ConfigAttribute.of("ALLOW_VISUALLY_IMPAIRED_ENGINES", Boolean.class, null);
    public static final ConfigAttribute<Collection<DataFormat<?>>> ALLOWED_ENGINE = ConfigAttribute.ofSectionList("ALLOWED_ENGINE");
    public static final ConfigAttribute<Collection<DataFormat<?>>> DENIED_ENGINE = ConfigAttribute.ofSectionList("DENIED_ENGINE");

    private CaptchaChallengeProfileSchema() {
    }
}
