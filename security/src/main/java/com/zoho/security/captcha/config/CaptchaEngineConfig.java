/*
 * Holds one engine's settings, identified by type and severity, plus a reference to the
 * CaptchaConfiguration it belongs to. Both public constructors feed the private one. The
 * data-based one reads each value through a CaptchaEngineTypeConfigSchema attribute, which
 * declares its own default. The numeric one always marks the engine enabled. All fields are final,
 * so an instance never changes after construction.
 */
package com.zoho.security.captcha.config;

import com.zoho.security.captcha.CaptchaConfiguration;
import com.zoho.security.captcha.CaptchaEngineType;
import com.zoho.security.captcha.CaptchaSeverity;
import com.zoho.security.config.ConfigData;

/**
 * The values of one engine, an engine type at one severity, from configuration or built in.
 */
public class CaptchaEngineConfig {

    private final CaptchaConfiguration captchaConfiguration;
    private final CaptchaEngineType engineType;
    private final CaptchaSeverity severity;
    private final boolean enabled;
    private final int confidence;
    private final int computationCost;
    private final int concurrentExecutionLimit;
    private final int trustability;

    /**
     * From an engine entry of the configuration data.
     */
    public CaptchaEngineConfig(CaptchaEngineType engineType, CaptchaSeverity severity,
            CaptchaConfiguration captchaConfiguration, ConfigData configData) {
        // Values arrive as boxed Integer and Boolean and unbox into primitive parameters, so a
        // null from the configuration data would throw NullPointerException here.
        this(captchaConfiguration, engineType, severity, configData.get(CaptchaEngineTypeConfigSchema.ENABLED),
                configData.get(CaptchaEngineTypeConfigSchema.CONFIDENCE),
                configData.get(CaptchaEngineTypeConfigSchema.COMPUTATION_COST),
                configData.get(CaptchaEngineTypeConfigSchema.CONCURRENT_EXECUTION_LIMIT),
                configData.get(CaptchaEngineTypeConfigSchema.TRUSTABILITY));
    }

    /**
     * An enabled engine with the given values.
     */
    public CaptchaEngineConfig(CaptchaConfiguration captchaConfiguration, CaptchaEngineType engineType,
            CaptchaSeverity severity, int confidence, int computationCost, int concurrentExecutionLimit, int trustability) {
        // Builds an engine from explicit numbers, matching the four fields of
        // CaptchaSeverityConfig, with enabled fixed to true.
        this(captchaConfiguration, engineType, severity, true, confidence, computationCost, concurrentExecutionLimit, trustability);
    }

    /**
     * Argument order differs: here engine type and severity come after the configuration, while
     * the data-based constructor takes them first.
     */
    private CaptchaEngineConfig(CaptchaConfiguration captchaConfiguration, CaptchaEngineType engineType,
            CaptchaSeverity severity, boolean enabled, int confidence, int computationCost,
            int concurrentExecutionLimit, int trustability) {
        this.captchaConfiguration = captchaConfiguration;
        this.engineType = engineType;
        this.severity = severity;
        this.enabled = enabled;
        this.confidence = confidence;
        this.computationCost = computationCost;
        this.concurrentExecutionLimit = concurrentExecutionLimit;
        this.trustability = trustability;
    }

    public CaptchaConfiguration getCaptchaConfiguration() {
        return captchaConfiguration;
    }

    public CaptchaEngineType getEngineType() {
        return engineType;
    }

    public CaptchaSeverity getSeverity() {
        return severity;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getConfidence() {
        return confidence;
    }

    public int getComputationCost() {
        return computationCost;
    }

    public int getConcurrentExecutionLimit() {
        return concurrentExecutionLimit;
    }

    public int getTrustability() {
        return trustability;
    }
}
