/*
 * Fixes, for each captcha engine type, its flags and built-in values per severity. The constructor
 * stores the three given configs in an EnumMap keyed LOW, MEDIUM and HIGH, so getConfig finds a
 * value for every severity of both constants shown.
 */
package com.zoho.security.captcha;

import java.util.EnumMap;
import java.util.Map;

/**
 * The captcha engine types with their built-in values for each severity. Both run locally.
 */
public enum CaptchaEngineType {

    /**
     * Config arguments are confidence, computation cost, concurrent execution limit and
     * trustability; from LOW to HIGH, confidence rises from 60 to 90 while the concurrency limit
     * falls from 50 to 15.
     */
    RING(false, false, true,
            new CaptchaSeverityConfig(60, 2, 50, 60),
            new CaptchaSeverityConfig(75, 4, 30, 75),
            new CaptchaSeverityConfig(90, 8, 15, 90)),

    /**
     * Flagged for visually impaired users, unlike RING; its confidence spans 50 to 70 and its
     * concurrency limit 20 to 10 across severities.
     */
    AUDIO(true, false, true,
            new CaptchaSeverityConfig(50, 3, 20, 50),
            new CaptchaSeverityConfig(60, 5, 15, 60),
            new CaptchaSeverityConfig(70, 8, 10, 70));

    private final boolean visuallyImpaired;
    private final boolean remote;
    private final boolean enabled;
    private final Map<CaptchaSeverity, CaptchaSeverityConfig> severityConfigs = new EnumMap<>(CaptchaSeverity.class);

    /**
     * The three configs map by position to LOW, MEDIUM and HIGH, so argument order in each
     * constant matters.
     */
    CaptchaEngineType(boolean visuallyImpaired, boolean remote, boolean enabled,
            CaptchaSeverityConfig low, CaptchaSeverityConfig medium, CaptchaSeverityConfig high) {
        this.visuallyImpaired = visuallyImpaired;
        this.remote = remote;
        this.enabled = enabled;
        severityConfigs.put(CaptchaSeverity.LOW, low);
        severityConfigs.put(CaptchaSeverity.MEDIUM, medium);
        severityConfigs.put(CaptchaSeverity.HIGH, high);
    }

    public boolean isVisuallyImpaired() {
        return visuallyImpaired;
    }

    public boolean isRemote() {
        return remote;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns null when the type has no built-in values for the severity.
     */
    public CaptchaSeverityConfig getConfig(CaptchaSeverity severity) {
        return severityConfigs.get(severity);
    }
}
