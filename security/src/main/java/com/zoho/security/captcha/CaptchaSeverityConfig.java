/*
 * Immutable holder of one engine type's built-in numbers at one severity, read directly through
 * its public fields.
 */
package com.zoho.security.captcha;

/**
 * The built-in values of an engine type at one severity.
 */
public class CaptchaSeverityConfig {

    public final int confidence;
    public final int computationCost;
    public final int concurrentExecutionLimit;
    public final int trustability;

    /**
     * Parameter order matches the constants in CaptchaEngineType: confidence, computation cost,
     * concurrency limit, trustability.
     */
    public CaptchaSeverityConfig(int confidence, int computationCost, int concurrentExecutionLimit, int trustability) {
        this.confidence = confidence;
        this.computationCost = computationCost;
        this.concurrentExecutionLimit = concurrentExecutionLimit;
        this.trustability = trustability;
    }
}
