package com.zoho.security.captcha;

import com.zoho.security.agent.config.error.WAFConfigurationException;
import com.zoho.security.captcha.config.CaptchaChallengeProfileSchema;
import com.zoho.security.captcha.config.CaptchaEngineConfig;
import com.zoho.security.captcha.config.CaptchaEngineKey;
import com.zoho.security.captcha.config.CaptchaEngineTypeConfigSchema;
import com.zoho.security.config.ConfigData;
import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.util.WAFCommonUtil;
import com.zoho.security.util.format.DataFormat;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * A named captcha challenge whose usable engines are split into general and visually impaired (VI)
 * sets. Construction fails unless at least one engine the profile can use remains.
 */
public class CaptchaChallengeProfile {
    private static final Logger LOGGER = Logger.getLogger(CaptchaChallengeProfile.class.getName());
    public static final String DEFAULT_CHALLENGE_PROFILE_NAME = "default";

    private final String name;
    private final boolean isByPassEnabled;
    private final int expectedScore;
    private final Boolean allowVisuallyImpairedEngines;
    private final Set<CaptchaEngineKey> generalEngineKeys;
    private final Set<CaptchaEngineKey> viEngineKeys;

    /**
     * Creates a captcha challenge profile that allows visually impaired engines.
     * @param captchaConfiguration the captcha configuration
     * @param name the profile name
     * @param expectedScore the minimum expected score
     * @throws WAFConfigurationException
     */
    CaptchaChallengeProfile(CaptchaConfiguration captchaConfiguration, String name, int expectedScore)
            throws WAFConfigurationException {
        // Null allowed keys means all configured engines. The VI flag true makes construction fail
        // when none of them is a VI engine.
        this(captchaConfiguration, name, expectedScore, true);
    }


    /**
     * Creates a captcha challenge profile that allows all configured engines.
     * @param captchaConfiguration the captcha configuration
     * @param name the profile name
     * @param expectedScore the minimum expected score
     * @param allowVisuallyImpairedEngines whether to allow visually impaired engines
     * @throws WAFConfigurationException
     */
    CaptchaChallengeProfile(CaptchaConfiguration captchaConfiguration, String name, int expectedScore,
            boolean allowVisuallyImpairedEngines) throws WAFConfigurationException {
        // Null allowed keys means every configured engine is a candidate.
        this(captchaConfiguration, name, expectedScore, allowVisuallyImpairedEngines, null);
    }

    /**
     * Creates a captcha challenge profile that allows visually impaired engines.
     * @param captchaConfiguration the captcha configuration
     * @param name the profile name
     * @param expectedScore the minimum expected score
     * @param allowedEngineKeys list of allowed engines, {@code null} or empty means all engines.
     * @throws WAFConfigurationException
     */
    CaptchaChallengeProfile(CaptchaConfiguration captchaConfiguration, String name, int expectedScore,
            Set<CaptchaEngineKey> allowedEngineKeys) throws WAFConfigurationException {
        // Boolean.TRUE requires at least one VI engine among the allowed keys.
        this(captchaConfiguration, name, false, expectedScore, Boolean.TRUE, allowedEngineKeys,
                Collections.emptySet());
    }


    /**
     * Creates a captcha challenge profile.
     * @param captchaConfiguration the captcha configuration
     * @param name the profile name
     * @param expectedScore the minimum expected score
     * @param allowVisuallyImpairedEngines whether to allow visually impaired engines
     * @param allowedEngineKeys list of allowed engines, {@code null} or empty means all engines.
     * @throws WAFConfigurationException
     */
    CaptchaChallengeProfile(CaptchaConfiguration captchaConfiguration, String name, int expectedScore,
            boolean allowVisuallyImpairedEngines, Set<CaptchaEngineKey> allowedEngineKeys)
            throws WAFConfigurationException {
        this(captchaConfiguration, name, false, expectedScore, allowVisuallyImpairedEngines, allowedEngineKeys,
                Collections.emptySet());
    }

    /**
     * Creates a captcha challenge profile from the given configuration data.
     * @param captchaConfiguration the captcha configuration
     * @param configData the configuration data
     * @throws ConfigValidationException
     * @throws WAFConfigurationException
     */
    CaptchaChallengeProfile(CaptchaConfiguration captchaConfiguration, ConfigData configData)
            throws ConfigValidationException, WAFConfigurationException {
        // An absent VI setting stays null, and the flag is then derived from the engines. Empty
        // engine lists arrive as null.
        this(
                captchaConfiguration,
                configData.get(CaptchaChallengeProfileSchema.NAME),
                configData.get(CaptchaChallengeProfileSchema.BYPASS_ENABLED),
                configData.get(CaptchaChallengeProfileSchema.EXPECTED_SCORE),
                configData.get(CaptchaChallengeProfileSchema.ALLOW_VISUALLY_IMPAIRED_ENGINES),
                newEngineKeys(configData.get(CaptchaChallengeProfileSchema.ALLOWED_ENGINE)),
                newEngineKeys(configData.get(CaptchaChallengeProfileSchema.DENIED_ENGINE)));
    }


    /**
     * Creates a captcha challenge profile.
     * @param name the profile name
     * @param expectedScore the minimum expected score
     * @param allowVisuallyImpairedEngines whether to allow visually impaired engines
     * @param allowedEngineKeys list of allowed engines, an empty list will be updated to mean all engines are allowed.
     * @param deniedEngineKeys list of denied engines
     * @throws WAFConfigurationException
     */
    CaptchaChallengeProfile(CaptchaConfiguration captchaConfiguration, String name, boolean isByPassEnabled,
            int expectedScore, Boolean allowVisuallyImpairedEngines,
            Set<CaptchaEngineKey> allowedEngineKeys, Set<CaptchaEngineKey> deniedEngineKeys)
            throws WAFConfigurationException {
        this.name = name;
        this.isByPassEnabled = isByPassEnabled;
        this.expectedScore = expectedScore;
        
        // A null or empty allowed set means all configured engines.
        boolean hasExplicitAllowedEngines = WAFCommonUtil.isValid(allowedEngineKeys);

        Set<CaptchaEngineKey> captchaEngineKeys;
        if (hasExplicitAllowedEngines) {
            // Copied so removing denied keys never changes the caller's set. Denied wins over
            // allowed, e.g. allowed {A, B} with denied {B} leaves {A}.
            captchaEngineKeys= new HashSet<>(allowedEngineKeys);
            if (WAFCommonUtil.isValid(deniedEngineKeys)) {
                captchaEngineKeys.removeAll(deniedEngineKeys);
            }
            // Only explicit lists can name engines that are not in the configuration map; the
            // derived list starts from configured engines. Pruned before the emptiness checks below.
            removeDisabledEngines(captchaConfiguration.getCaptchaEngines(), captchaEngineKeys);
        } else {
            // Copied because removing from keySet() directly would remove engines from the
            // configuration map.
            captchaEngineKeys = new HashSet<>(captchaConfiguration.getCaptchaEngines().keySet());
            if (WAFCommonUtil.isValid(deniedEngineKeys)) {
                captchaEngineKeys.removeAll(deniedEngineKeys);
            }
        }

        // Built before the VI branch because the false branch checks it.
        this.generalEngineKeys = captchaEngineKeys.stream()
                .filter(engineIdentifier -> !engineIdentifier.engineType.isVisuallyImpaired())
                .collect(Collectors.toSet());

        Set<CaptchaEngineKey> computedViEngineKeys;
        // true requires at least one VI engine, with no check on general engines. false drops VI
        // engines and requires a general one. null derives the flag and requires any engine at
        // all.
        if (allowVisuallyImpairedEngines != null) {
            if (allowVisuallyImpairedEngines) {
                computedViEngineKeys = captchaEngineKeys.stream()
                        .filter(engineIdentifier -> engineIdentifier.engineType.isVisuallyImpaired())
                        .collect(Collectors.toSet());

                if (computedViEngineKeys.isEmpty()) {
                    LOGGER.log(Level.SEVERE, "Captcha challenge configuration has allow visually impaired engines enabled but no accessible VI engines. Challenge Name: \"{0}\", Allowed Engine Types: \"{1}\", Denied Engine Types: \"{2}\"", new Object[] { name, allowedEngineKeys, deniedEngineKeys });
                    throw new WAFConfigurationException(WAFConfigurationException.WAFConfigurationErrorCode.INVALID_CAPTCHA_CHALLENGE);
                }
            } else {
                computedViEngineKeys = Collections.emptySet();
                if (generalEngineKeys.isEmpty()) {
                    LOGGER.log(Level.SEVERE, "Captcha challenge configuration has no accessible general engines. Challenge Name: \"{0}\", Allowed Engine Types: \"{1}\", Denied Engine Types: \"{2}\"", new Object[] { name, allowedEngineKeys, deniedEngineKeys });
                    throw new WAFConfigurationException(WAFConfigurationException.WAFConfigurationErrorCode.INVALID_CAPTCHA_CHALLENGE);
                }
            }
        } else {
            computedViEngineKeys = captchaEngineKeys.stream()
                    .filter(engineIdentifier -> engineIdentifier.engineType.isVisuallyImpaired())
                    .collect(Collectors.toSet());
            // After this, the stored flag is never null on any path.
            allowVisuallyImpairedEngines = !computedViEngineKeys.isEmpty();
            if (computedViEngineKeys.isEmpty() && generalEngineKeys.isEmpty()) {
                LOGGER.log(Level.SEVERE, "Captcha challenge configuration has no accessible engines. Challenge Name: \"{0}\", Allowed Engine Types: \"{1}\", Denied Engine Types: \"{2}\"", new Object[] { name, allowedEngineKeys, deniedEngineKeys });
                throw new WAFConfigurationException(WAFConfigurationException.WAFConfigurationErrorCode.INVALID_CAPTCHA_CHALLENGE);
            }
        }
        
        this.viEngineKeys = computedViEngineKeys;
        this.allowVisuallyImpairedEngines = allowVisuallyImpairedEngines;
    }

    /**
     * Removes, in place, keys that have no entry in the configuration map, logging a warning for
     * each one.
     */
    private void removeDisabledEngines(
            Map<CaptchaEngineKey, CaptchaEngineConfig> configuredEngineTypes, Set<CaptchaEngineKey> engineKeys) {
        engineKeys.removeIf(engineKey -> {
            if (!configuredEngineTypes.containsKey(engineKey)) {
                LOGGER.log(Level.WARNING, "Captcha challenge profile \"{0}\" references disabled or non-existing engine \"{1}\", removing. Available engines: \"{2}\"", new Object[] { name, engineKey, configuredEngineTypes.keySet() });
                return true;
            }

            return false;
        });
    }

    private static Set<CaptchaEngineKey> newEngineKeys(Collection<DataFormat<?>> captchaEngineKeyDataCollection)
            throws ConfigValidationException {
        // Null or empty input yields null. The main constructor reads null as "all engines" for
        // allowed keys and "nothing denied" for denied keys.
        if (!WAFCommonUtil.isValid(captchaEngineKeyDataCollection)) {
            return null;
        }
        
        Set<CaptchaEngineKey> captchaEngineTypes = new HashSet<>();
        for (DataFormat<?> captchaEngineKeyData : captchaEngineKeyDataCollection) {
            CaptchaEngineType engineType = CaptchaEngineTypeConfigSchema.TYPE.getValidValueFrom(captchaEngineKeyData);
            Collection<CaptchaSeverity> severities = CaptchaEngineTypeConfigSchema.SEVERITIES.getValidValueFrom(captchaEngineKeyData);
            // Each engine type expands into one key per listed severity, e.g. one type with two
            // severities gives two keys. Repeated pairs collapse in the set.
            for (CaptchaSeverity severity : severities) {
                captchaEngineTypes.add(CaptchaEngineKey.of(engineType, severity));
            }
        }

        return captchaEngineTypes;
    }

    /**
     * Returns this CaptchaChallengeProfile object's name.
     * @return this CaptchaChallengeProfile object's name.
     */
    public String getName() {
        return name;
    }
    
    /**
     * Checks if this bypass is enabled
     * @return whether this bypass is enabled
     */
    public boolean isByPassEnabled() {
        return isByPassEnabled;
    }

    /**
     * Captcha score.
     * @return The Captcha score.
     */
    public int getExpectedScore() {
        return expectedScore;
    }
    
    /**
     * Checks if visually impaired captcha engines are allowed.
     * @return {@code true} if visually impaired captcha engines are allowed.
     */
    public Boolean isVisuallyImpairedEngineTypesAllowed() {
        // Never null once constructed.
        return allowVisuallyImpairedEngines;
    }
    
    /**
     * Returns allowed visually impaired captcha engines.
     * @return allowed visually impaired captcha engines.
     */
    public Set<CaptchaEngineKey> getVICaptchaEngines() {
        return viEngineKeys;
    }

    /**
     * Returns allowed general captcha engines.
     * @return allowed general captcha engines.
     */
    public Set<CaptchaEngineKey> getGeneralCaptchaEngines() {
        return generalEngineKeys;
    }

    /**
     * Builds and returns the default challenge profile.
     * @param captchaConfiguration the captcha configuration
     * @return the default challenge profile.
     * @throws WAFConfigurationException
     */
    public static CaptchaChallengeProfile defaultChallengeProfile(CaptchaConfiguration captchaConfiguration)
            throws WAFConfigurationException {
        // Uses every configured engine as an explicit allowed list with the VI flag true, so this
        // throws when the configuration has no VI engine. It also throws when the configuration
        // has no engines at all.
        return new CaptchaChallengeProfile(captchaConfiguration, DEFAULT_CHALLENGE_PROFILE_NAME, -1,
                captchaConfiguration.getCaptchaEngines().keySet());
    }
}
