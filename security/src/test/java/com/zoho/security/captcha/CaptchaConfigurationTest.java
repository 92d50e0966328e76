/*
 * Builds CaptchaConfiguration objects from JSON text and checks the engine map, each challenge
 * profile's general and visually impaired engine sets, the token and weight settings, where the
 * token encryption key comes from, and which inputs fail validation. data() parses the text with
 * org.json into ConfigData, and config() passes that to the constructor, so each test starts from
 * one string. sasKeyWinsOverProperty sets a JVM-wide system property and clears it at its end.
 */
package com.zoho.security.captcha;

import static com.zoho.security.captcha.CaptchaEngineType.AUDIO;
import static com.zoho.security.captcha.CaptchaEngineType.RING;
import static com.zoho.security.captcha.CaptchaSeverity.HIGH;
import static com.zoho.security.captcha.CaptchaSeverity.LOW;
import static com.zoho.security.captcha.CaptchaSeverity.MEDIUM;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.security.agent.config.error.WAFConfigurationException;
import com.zoho.security.agent.config.error.WAFConfigurationException.WAFConfigurationErrorCode;
import com.zoho.security.captcha.config.CaptchaEngineKey;
import com.zoho.security.captcha.config.CaptchaStoreConfiguration;
import com.zoho.security.config.ConfigData;
import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.util.format.JSONDataFormat;

import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class CaptchaConfigurationTest {

    /**
     * Expected set members, which Set equality compares with equals. No expected set holds RING
     * HIGH, so it has no constant.
     */
    private static final CaptchaEngineKey RL = CaptchaEngineKey.of(RING, LOW), RM = CaptchaEngineKey.of(RING, MEDIUM),
            AL = CaptchaEngineKey.of(AUDIO, LOW), AM = CaptchaEngineKey.of(AUDIO, MEDIUM), AH = CaptchaEngineKey.of(AUDIO, HIGH);

    // org.json reads unquoted names and values.
    private static ConfigData data(String json) {
        return new ConfigData(new JSONDataFormat(new JSONObject(json)));
    }

    private static CaptchaConfiguration config(String json) throws Exception {
        return new CaptchaConfiguration(data(json));
    }

    @Test
    void buildsEnginesAndProfiles() throws Exception {
        // RING HIGH is disabled and RING LOW gets confidence 99. login allows only RING and
        // forbids visually impaired engines, while signup denies RING LOW and MEDIUM.
        CaptchaConfiguration cfg = config("{CONFIGURATION:{CHALLENGE_TOKEN_TTL:30,ENGINE_SELECTION_WEIGHTS_SCHEMA:{CREATION_COST:5}},"
                + "CAPTCHA_ENGINE:[{TYPE:RING,SEVERITIES:[HIGH],ENABLED:false},{TYPE:RING,SEVERITIES:[LOW],CONFIDENCE:99}],"
                + "CHALLENGE_PROFILE:[{NAME:login,ALLOWED_ENGINE:[{TYPE:RING}],ALLOW_VISUALLY_IMPAIRED_ENGINES:false},"
                + "{NAME:signup,DENIED_ENGINE:[{TYPE:RING,SEVERITIES:[LOW,MEDIUM]}]}]}");

        // There are five keys here against six for the empty configuration in validatesValues.
        // Only the disabled RING HIGH is dropped, and engines never listed are still present.
        assertEquals(Set.of(RL, RM, AL, AM, AH), cfg.getCaptchaEngines().keySet());
        assertEquals(99, cfg.getCaptchaEngine(RING, LOW).getConfidence());
        assertEquals(RING.getConfig(MEDIUM).confidence, cfg.getCaptchaEngine(RING, MEDIUM).getConfidence());
        assertEquals(30, cfg.getChallengeTokenTTLInMinutes());
        // False is expected to give 10, not the configured 5, and true the CREATION_COST of 5.
        assertEquals(10, cfg.getEngineSelectionCreationCostWeight(false));
        assertEquals(5, cfg.getEngineSelectionCreationCostWeight(true));

        // RING HIGH is allowed but disabled, so it is pruned.
        CaptchaChallengeProfile login = cfg.getCaptchaChallengeProfile("login");
        assertEquals(Set.of(RL, RM), login.getGeneralCaptchaEngines());
        assertEquals(Set.of(), login.getVICaptchaEngines());

        CaptchaChallengeProfile signup = cfg.getCaptchaChallengeProfile("signup");
        // Denying RING LOW and MEDIUM leaves only the disabled RING HIGH, so no general engine
        // remains. The AUDIO engines are not denied, so they stay in the visually impaired set.
        assertEquals(Set.of(), signup.getGeneralCaptchaEngines());
        assertEquals(Set.of(AL, AM, AH), signup.getVICaptchaEngines());
        assertEquals(true, signup.isVisuallyImpairedEngineTypesAllowed());

        // No profile named default is declared, yet one is expected, holding every enabled engine.
        CaptchaChallengeProfile defaultProfile = cfg.getCaptchaChallengeProfile("default");
        assertEquals(Set.of(RL, RM), defaultProfile.getGeneralCaptchaEngines());
        assertEquals(Set.of(AL, AM, AH), defaultProfile.getVICaptchaEngines());
    }

    @Test
    void profileRules() throws Exception {
        CaptchaConfiguration cfg = config("{CAPTCHA_ENGINE:[{TYPE:RING,SEVERITIES:[HIGH],ENABLED:false}]}");

        // Each of these is expected to be rejected: RING allowed while visually impaired engines
        // are permitted, only AUDIO allowed while they are forbidden, and only the disabled RING
        // HIGH allowed.
        for (String json : new String[] { "{NAME:p,ALLOWED_ENGINE:[{TYPE:RING}],ALLOW_VISUALLY_IMPAIRED_ENGINES:true}",
                "{NAME:p,ALLOWED_ENGINE:[{TYPE:AUDIO}],ALLOW_VISUALLY_IMPAIRED_ENGINES:false}",
                "{NAME:p,ALLOWED_ENGINE:[{TYPE:RING,SEVERITIES:[HIGH]}]}" }) {
            WAFConfigurationException e = assertThrows(WAFConfigurationException.class,
                    () -> new CaptchaChallengeProfile(cfg, data(json)));
            assertEquals(WAFConfigurationErrorCode.INVALID_CAPTCHA_CHALLENGE, e.getErrorCode());
        }

        // Allowing RING gives LOW, MEDIUM and HIGH. Denying MEDIUM and dropping the disabled HIGH
        // leaves RING LOW alone.
        CaptchaChallengeProfile profile = new CaptchaChallengeProfile(cfg,
                data("{NAME:p,ALLOWED_ENGINE:[{TYPE:RING}],DENIED_ENGINE:[{TYPE:RING,SEVERITIES:[MEDIUM]}]}"));
        // The flag is absent here, yet false is expected. signup, which lists no ALLOWED_ENGINE,
        // gets true.
        assertEquals(false, profile.isVisuallyImpairedEngineTypesAllowed());
        assertEquals(Set.of(RL), profile.getGeneralCaptchaEngines());
    }

    @Test
    void sasKeyWinsOverProperty() throws Exception {
        String json = "{CONFIGURATION:{CHALLENGE_TOKEN_ENCRYPTION_KEY:fromProperty}}";
        assertEquals("fromProperty", config(json).getChallengeTokenEncryptionKey());
        // A blank property is expected to be ignored, leaving the configured key.
        System.setProperty("CHALLENGE_TOKEN_ENCRYPTION_KEY", " ");
        assertEquals("fromProperty", config(json).getChallengeTokenEncryptionKey());
        System.setProperty("CHALLENGE_TOKEN_ENCRYPTION_KEY", "fromSAS");
        assertEquals("fromSAS", config(json).getChallengeTokenEncryptionKey());
        // Cleared so that later configurations in this JVM take the key from their own JSON.
        System.clearProperty("CHALLENGE_TOKEN_ENCRYPTION_KEY");
    }

    @Test
    void validatesValues() throws Exception {
        CaptchaConfiguration empty = config("{}");
        // assertSame checks identity: with no store settings, the shared DEFAULT instance itself
        // is expected.
        assertEquals(6, empty.getCaptchaEngines().size());
        assertSame(CaptchaStoreConfiguration.DEFAULT, empty.getStoreConfiguration());

        // Expected failures are an unknown type, an unknown severity beside a valid one, a
        // non-numeric TTL, a bare number for POOL_CONFIG_SCHEMA and a profile with no fields.
        for (String json : new String[] { "{CAPTCHA_ENGINE:[{TYPE:NOPE}]}", "{CAPTCHA_ENGINE:[{TYPE:RING,SEVERITIES:[LOW,TOP]}]}",
                "{CONFIGURATION:{CHALLENGE_TOKEN_TTL:soon}}", "{CONFIGURATION:{POOL_CONFIG_SCHEMA:1}}", "{CHALLENGE_PROFILE:[{}]}" }) {
            assertThrows(ConfigValidationException.class, () -> config(json), json);
        }
    }
}
