/*
 * Builds a fixed set of captcha settings from a ConfigData tree and serves them through getters.
 * The constructor first reads the token, stats, pool and engine-selection weight values from the
 * CONFIGURATION section. It then builds the store configuration, the engine map and the challenge
 * profiles, passing itself into each engine and profile so they can read the values already
 * assigned. The engine map merges configured entries with per-type defaults. validateEngineConfig
 * checks the result against an agent boot configuration, and the constructor does not call it.
 */
package com.zoho.security.captcha;

import com.adventnet.iam.security.SecurityUtil;
import com.zoho.security.agent.WAFAgentBootConfiguration;
import com.zoho.security.captcha.config.CaptchaConfigPropertySchema;
import com.zoho.security.captcha.config.CaptchaConfigurationSchema;
import com.zoho.security.captcha.config.CaptchaEngineConfig;
import com.zoho.security.captcha.config.CaptchaEngineKey;
import com.zoho.security.captcha.config.CaptchaStoreConfiguration;
import com.zoho.security.captcha.error.CaptchaErrorCode;
import com.zoho.security.captcha.error.CaptchaException;
import com.zoho.security.config.ConfigData;
import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.internal.util.SASConfigUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class CaptchaConfiguration {


    private static final Logger LOGGER = Logger.getLogger(CaptchaConfiguration.class.getName());

    /**
     * Without a pool, getEngineSelectionCreationCostWeight doubles the configured weight and
     * getEngineSelectionConcurrencyHeadroomWeight quadruples it, so configured weights of 5 and 3
     * become 10 and 12 for a non-pooled engine.
     */
    private static final int NON_POOLED_CREATION_COST_WEIGHT_MULTIPLIER = 2;
    private static final int NON_POOLED_CONCURRENCY_HEADROOM_WEIGHT_MULTIPLIER = 4;

    private final ConfigData configData;
    private final String challengeTokenEncryptionKey;
    private final int challengeTokenTTL;
    private final boolean isStatsEnabled;
    private final boolean isCaptchaPoolEnabled;
    private final int poolFillerQueueSize;
    private final int confidenceWeight;
    private final int trustabilityWeight;
    private final int creationCostWeight;
    private final int concurrencyHeadroomWeight;
    private final int poolAvailabilityWeight;
    private final int nodeReusedAvgWeight;
    private final CaptchaStoreConfiguration storeConfiguration;
    /**
     * Holds only enabled entries, keyed by engine type and severity; it is built by
     * buildCompleteEngineMap and is unmodifiable.
     */
    private final Map<CaptchaEngineKey, CaptchaEngineConfig> captchaEngines;
    /**
     * Besides the configured profiles, it always has an entry under
     * DEFAULT_CHALLENGE_PROFILE_NAME; it is unmodifiable.
     */
    private final Map<String, CaptchaChallengeProfile> challengeProfiles;


    public CaptchaConfiguration(ConfigData configData) throws Exception {

        this.configData = configData;

        // The identity mapper returns the CONFIGURATION section itself as a ConfigData; the token,
        // stats, pool and weight values below are all read from it.
        ConfigData propData = configData.get(CaptchaConfigurationSchema.CONFIGURATION, c -> c);

        this.challengeTokenEncryptionKey = getChallengeTokenEncryptionKey(propData);

        this.challengeTokenTTL = propData.get(CaptchaConfigPropertySchema.CHALLENGE_TOKEN_TTL);

        this.isStatsEnabled = propData.get(CaptchaConfigPropertySchema.STATS_ENABLED);

        // Pool settings and engine-selection weights sit in their own nested sections under the
        // CONFIGURATION section.
        ConfigData poolConfigData = propData.get(CaptchaConfigPropertySchema.POOL_CONFIG_SCHEMA);
        this.isCaptchaPoolEnabled = poolConfigData.get(CaptchaConfigPropertySchema.CAPTCHA_POOL_ENABLED);
        this.poolFillerQueueSize = poolConfigData.get(CaptchaConfigPropertySchema.CAPTCHA_POOL_FILLER_QUEUE_SIZE);

        ConfigData weightsConfigData = propData.get(CaptchaConfigPropertySchema.ENGINE_SELECTION_WEIGHTS_SCHEMA);
        confidenceWeight = weightsConfigData.get(CaptchaConfigPropertySchema.CONFIDENCE);
        trustabilityWeight = weightsConfigData.get(CaptchaConfigPropertySchema.TRUSTABILITY);
        creationCostWeight = weightsConfigData.get(CaptchaConfigPropertySchema.CREATION_COST);
        concurrencyHeadroomWeight = weightsConfigData.get(CaptchaConfigPropertySchema.CONCURRENCY_HEADROOM);
        poolAvailabilityWeight = weightsConfigData.get(CaptchaConfigPropertySchema.POOL_AVAILABILITY);
        nodeReusedAvgWeight = weightsConfigData.get(CaptchaConfigPropertySchema.NODE_REUSED_AVG);

        // The store section is mapped through the CaptchaStoreConfiguration constructor, with
        // CaptchaStoreConfiguration.DEFAULT passed as the default value.
        storeConfiguration = configData.get( CaptchaConfigurationSchema.CAPTCHA_STORE_CONFIGURATION
                                           , CaptchaStoreConfiguration::new
                                           , CaptchaStoreConfiguration.DEFAULT
                                           );

        // Every scalar field above must already be assigned here, because each CaptchaEngineConfig
        // and CaptchaChallengeProfile receives this half-built instance; captchaEngines and
        // challengeProfiles are still null while they are created, so those constructors would see
        // null for them.
        Map<CaptchaEngineKey, CaptchaEngineConfig> configuredEngines
            = configData.get( CaptchaConfigurationSchema.CAPTCHA_ENGINE
                            , (engineKey, engineConfigData) -> new CaptchaEngineConfig(engineKey.engineType, engineKey.severity, this, engineConfigData)
                            );

        captchaEngines = buildCompleteEngineMap(this, configuredEngines);

        Map<String, CaptchaChallengeProfile> configuredChallengeProfiles
            = configData.get( CaptchaConfigurationSchema.CHALLENGE_PROFILE
                            , (challengeProfileName, challengeConfigData) -> new CaptchaChallengeProfile(this, challengeConfigData)
                            );

        // Copying into a HashMap allows the default profile to be added; putIfAbsent keeps a
        // configured profile of the same name instead of overwriting it.
        Map<String, CaptchaChallengeProfile> mutableChallengeProfiles = new HashMap<>(configuredChallengeProfiles);
        mutableChallengeProfiles.putIfAbsent(CaptchaChallengeProfile.DEFAULT_CHALLENGE_PROFILE_NAME, CaptchaChallengeProfile.defaultChallengeProfile(this));
        challengeProfiles = Collections.unmodifiableMap(mutableChallengeProfiles);
    }

    /**
     * A key stored in SAS configuration under the property's attribute name wins when
     * SecurityUtil.isValid accepts it; otherwise the value from the CONFIGURATION section is
     * returned.
     */
    private static String getChallengeTokenEncryptionKey(ConfigData propData) {
        String captchaChallengeTokenEncryptionKey = SASConfigUtil.getString(CaptchaConfigPropertySchema.CHALLENGE_TOKEN_ENCRYPTION_KEY.getAttributeName());
        if (SecurityUtil.isValid(captchaChallengeTokenEncryptionKey)) {
            LOGGER.log(Level.INFO, "Captcha Challenge Token Encryption Key loaded from SAS configuration");
            return captchaChallengeTokenEncryptionKey;
        }
        return propData.get(CaptchaConfigPropertySchema.CHALLENGE_TOKEN_ENCRYPTION_KEY);
    }

    /**
     * Starts with the configured engines that report isEnabled, then walks every engine type and
     * severity pair. A pair absent from configuredEngines gets a default engine built from the
     * type's CaptchaSeverityConfig, but only when that config is non-null and the type itself is
     * enabled. Because the check looks at configuredEngines and not at result, a pair that is
     * configured but disabled stays out and gets no default either.
     */
    private static Map<CaptchaEngineKey, CaptchaEngineConfig> buildCompleteEngineMap(CaptchaConfiguration cfg, Map<CaptchaEngineKey, CaptchaEngineConfig> configuredEngines) throws ConfigValidationException {

        Map<CaptchaEngineKey, CaptchaEngineConfig> result = new HashMap<>();

        for(Map.Entry<CaptchaEngineKey, CaptchaEngineConfig> entry: configuredEngines.entrySet()) {
            if (entry.getValue().isEnabled()) {
                result.put(entry.getKey(), entry.getValue());
            }
        }

        for(CaptchaEngineType captchaEngineType: CaptchaEngineType.values()) {

            for(CaptchaSeverity captchaSeverity: CaptchaSeverity.values()) {
                CaptchaEngineKey engineKey = CaptchaEngineKey.of(captchaEngineType, captchaSeverity);

                if (!configuredEngines.containsKey(engineKey)) {

                    CaptchaSeverityConfig defaultSeverityConfig = captchaEngineType.getConfig(captchaSeverity);

                    if (defaultSeverityConfig != null && captchaEngineType.isEnabled()) {
                        result.put(engineKey, new CaptchaEngineConfig(cfg, captchaEngineType, captchaSeverity, defaultSeverityConfig.confidence, defaultSeverityConfig.computationCost, defaultSeverityConfig.concurrentExecutionLimit, defaultSeverityConfig.trustability));
                    }
                }
            }
        }

        return Collections.unmodifiableMap(result);
    }

    /**
     * Only offline mode is checked. If any engine in the map has a type whose isRemote is true,
     * the full key set and the remote types are logged and INVALID_CAPTCHA_ENGINE_CONFIGURATION is
     * thrown. In online mode, or with no remote engines, it returns without effect.
     */
    void validateEngineConfig(WAFAgentBootConfiguration agentBootConfiguration) throws CaptchaException {
        if (agentBootConfiguration.isAgentOfflineMode()) {
            Set<CaptchaEngineType> onlineModeRequiredEngines = getCaptchaEngines()
                                                                            .keySet()
                                                                            .stream()
                                                                            .map( k -> k.engineType)
                                                                            .filter(CaptchaEngineType::isRemote)
                                                                            .collect(Collectors.toSet());

            if (!onlineModeRequiredEngines.isEmpty()) {
                LOGGER.log( Level.SEVERE
                          , "Captcha configuration contains online-mode-required engines but agent is in offline mode. Configured engine keys: {0}, Online-mode-required engine types: {1}"
                          , new Object[] { getCaptchaEngines().keySet(), onlineModeRequiredEngines }
                          );

                throw new CaptchaException(CaptchaErrorCode.INVALID_CAPTCHA_ENGINE_CONFIGURATION);
            }
        }
    }


    public ConfigData getConfigData() {
        return configData;
    }

    String getChallengeTokenEncryptionKey() {
        return challengeTokenEncryptionKey;
    }

    public boolean isStatsEnabled() {
        return isStatsEnabled;
    }

    public boolean isCaptchaPoolEnabled() {
        return isCaptchaPoolEnabled;
    }

    public int getPoolFillerQueueSize() {
        return poolFillerQueueSize;
    }

    public int getChallengeTokenTTLInMinutes() {
        return challengeTokenTTL;
    }

    public CaptchaStoreConfiguration getStoreConfiguration() {
        return storeConfiguration;
    }

    /**
     * Returns null when the type and severity pair is disabled or has neither a configured nor a
     * default entry.
     */
    public CaptchaEngineConfig getCaptchaEngine(CaptchaEngineType captchaType, CaptchaSeverity severity) {
        return captchaEngines.get(CaptchaEngineKey.of(captchaType, severity));
    }

    public Map<CaptchaEngineKey, CaptchaEngineConfig> getCaptchaEngines() {
        return captchaEngines;
    }

    public int getEngineSelectionConfidenceWeight() {
        return confidenceWeight;
    }

    public int getEngineSelectionTrustabilityWeight() {
        return trustabilityWeight;
    }

    public int getEngineSelectionCreationCostWeight() {
        return creationCostWeight;
    }

    public int getEngineSelectionCreationCostWeight(boolean hasPool) {
        if (hasPool) {
            return creationCostWeight;
        }
        else {
            return creationCostWeight * NON_POOLED_CREATION_COST_WEIGHT_MULTIPLIER;
        }
    }

    public int getEngineSelectionConcurrencyHeadroomWeight() {
        return concurrencyHeadroomWeight;
    }

    public int getEngineSelectionConcurrencyHeadroomWeight(boolean hasPool) {
        if (hasPool) {
            return concurrencyHeadroomWeight;
        }
        else {
            return concurrencyHeadroomWeight * NON_POOLED_CONCURRENCY_HEADROOM_WEIGHT_MULTIPLIER;
        }
    }

    public int getEngineSelectionPoolAvailabilityWeight() {
        return poolAvailabilityWeight;
    }

    public int getEngineSelectionNodeReusedAvgWeight() {
        return nodeReusedAvgWeight;
    }

    /**
     * Returns null for an unknown name; DEFAULT_CHALLENGE_PROFILE_NAME always resolves.
     */
    public CaptchaChallengeProfile getCaptchaChallengeProfile(String challengeProfileName) {
        return challengeProfiles.get(challengeProfileName);
    }
}
