/*
 * Tests the store of remote configuration. Payloads with PORTAL and APP sections go through
 * WAFRemoteConfigUpdater.update, and getPortalData and getAppData read back the module layout the
 * store rebuilt. Properties set once fix the app name, the portal id p1 and the database
 * directory, and each test starts from an emptied config directory and a new store. Expected JSON
 * is compared with similar, so key order does not matter. The cases cover module fan-out,
 * replacement, archive and revert, a failed write with its chained error codes, and reads before
 * any write.
 */
package com.zoho.security.agent.config;

import static com.zoho.security.agent.config.error.WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.*;
import static org.junit.jupiter.api.Assertions.*;

import com.zoho.security.agent.AgentBroker;
import com.zoho.security.agent.WAFAgentStoreUtil;
import com.zoho.security.agent.config.error.WAFRemoteConfigurationException;
import com.zoho.security.util.FileUtil;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.format.JSONDataFormat;

import java.io.File;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WAFRemoteConfigStoreTest {

    @TempDir
    static File db;
    static File configDir;
    WAFRemoteConfigStore store;

    @BeforeAll
    static void boot() {
        System.setProperty("waf.agent.app.name", "app1");
        System.setProperty("waf.agent.portal.id", "p1");
        System.setProperty("waf.agent.db.location", db.getPath());
        configDir = new File(WAFAgentStoreUtil.getServerRemoteConfigDir(db.getPath()));
    }

    @BeforeEach
    void newStore() throws Exception {
        // Emptying the directory first keeps one test's files from leaking into the next test's
        // store.
        FileUtil.deleteDir(configDir);
        store = new WAFRemoteConfigStore(AgentBroker.getInstance());
    }

    static DataFormat payload(int k) {
        // CONFIGURATION goes into both sections, POLICY differs (P:1 for the portal, P:2 for the
        // app), and the app adds keys of its own.
        String c = "CONFIGURATION:[{K:" + k + "}]";
        return new JSONDataFormat(new JSONObject("{PORTAL:{" + c + ",POLICY:[{P:1}]},APP:{APP_AUTO_ID:7," + c
                + ",JAVA_INSTRUMENTATION_CONFIG:[{J:1}],POLICY:[{P:2}],CAPTCHA_CONFIGURATION:{C:1}}}"));
    }

    static void assertJSON(String expected, DataFormat actual) {
        assertTrue(new JSONObject(expected).similar(actual.getOriginal()), actual.toString());
    }

    /**
     * Both firewall modules are expected to appear, empty, even when nothing has been written to
     * them.
     */
    static final String EMPTY = "HTTP_FIREWALL_CONFIGURATION:{},HTTP_API_FIREWALL_CONFIGURATION:{}";

    @Test
    void appliesPayloadAndReadsPortalAndApp() throws Exception {
        WAFRemoteConfigUpdater.update(store, payload(1));
        String c = "CONFIGURATION:[{K:1}]";
        // The same CONFIGURATION list is expected at the top level and under the AMW, TIP and HTTP
        // firewall modules, while each policy goes only to the HTTP firewall module.
        String modules = c + ",AMW_CONFIGURATION:{" + c + "},TIP_CONFIGURATION:{" + c + "},HTTP_API_FIREWALL_CONFIGURATION:{}";
        assertJSON("{" + modules + ",HTTP_FIREWALL_CONFIGURATION:{" + c + ",POLICY:[{P:1}]}}", store.getPortalData());
        assertJSON("{" + modules + ",HTTP_FIREWALL_CONFIGURATION:{" + c + ",POLICY:[{P:2}]},APP_AUTO_ID:7,JAVA_INSTRUMENTATION_CONFIG:[{J:1}],"
                + "RASP_CONFIGURATION:{" + c + "},CAPTCHA_CONFIGURATION:{C:1}}", store.getAppData());
    }

    @Test
    void storesApiFirewallSections() throws Exception {
        // PORTAL_IP_GROUP is expected to come back as IP_GROUP under the API firewall module.
        WAFRemoteConfigUpdater.update(store, new JSONDataFormat(new JSONObject("{PORTAL:{CONFIG_PROPERTY:[{A:1}],PORTAL_IP_GROUP:[{G:1}]},"
                + "APP:{APP_AUTO_ID:7,APP_HTTP_API:[{U:1}],ROLE:[{R:1}],APP_PROTECTION:{X:1}}}")));
        assertJSON("{HTTP_FIREWALL_CONFIGURATION:{},HTTP_API_FIREWALL_CONFIGURATION:{CONFIG_PROPERTY:[{A:1}],IP_GROUP:[{G:1}]}}",
                store.getPortalData());
        assertJSON("{APP_AUTO_ID:7,HTTP_FIREWALL_CONFIGURATION:{},HTTP_API_FIREWALL_CONFIGURATION:{APP_HTTP_API:[{U:1}],ROLE:[{R:1}],"
                + "APP_PROTECTION:{X:1}}}", store.getAppData());
    }

    @Test
    void secondPayloadReplacesFirst() throws Exception {
        WAFRemoteConfigUpdater.update(store, payload(1));
        // The second payload has no APP section, so the app data falls back to the empty layout,
        // and only the p1 directory remains on disk.
        WAFRemoteConfigUpdater.update(store, new JSONDataFormat(new JSONObject("{PORTAL:{CONFIGURATION:[{K:2}]}}")));
        String c = "CONFIGURATION:[{K:2}]";
        assertJSON("{" + c + ",AMW_CONFIGURATION:{" + c + "},TIP_CONFIGURATION:{" + c + "},HTTP_FIREWALL_CONFIGURATION:{" + c
                + "},HTTP_API_FIREWALL_CONFIGURATION:{}}", store.getPortalData());
        assertJSON("{" + EMPTY + "}", store.getAppData());
        assertArrayEquals(new String[] {"p1"}, configDir.list());
    }

    @Test
    void revertArchiveRestoresArchivedConfiguration() throws Exception {
        WAFRemoteConfigUpdater.update(store, payload(1));
        String before = store.getAppData().toString();
        // The steps run in order: write the new data to a fresh store, archive the current one,
        // promote the fresh one, then revert, which should bring back payload(1)'s app data.
        WAFRemoteConfigStore fresh = store.createFreshAndStoreData(payload(2));
        store.archive();
        fresh.makePrimaryConfig();
        store.revertArchive();
        assertJSON(before, store.getAppData());
        assertArrayEquals(new String[] {"p1"}, configDir.list());
    }

    @Test
    void unwritableFileGivesItsCode() throws Exception {
        WAFRemoteConfigUpdater.update(store, payload(1));
        String before = store.getPortalData().toString();
        // A directory sitting where the AMW config_property file would be written makes that write
        // fail.
        assertTrue(new File(configDir, "p1_fresh/_m_amw/config_property.json").mkdirs());
        WAFRemoteConfigurationException e = assertThrows(WAFRemoteConfigurationException.class,
                () -> WAFRemoteConfigUpdater.update(store, payload(2)));
        assertEquals(AGENT_DB_FRESH_DIR_CREATION_FAILED, e.getErrorCode());
        // The error chain runs from the fresh-directory code through the portal write code to the
        // AMW file code, and the portal data is left as it was.
        e = (WAFRemoteConfigurationException) e.getCause();
        assertEquals(PORTAL_AGENT_DB_WRITE_FAILED, e.getErrorCode());
        assertEquals(PORTAL_AMW_CONFIG_PROPERTY_UPDATE_FAILED, ((WAFRemoteConfigurationException) e.getCause()).getErrorCode());
        assertJSON(before, store.getPortalData());
    }

    @Test
    void filesNeverWrittenAreLeftOut() throws Exception {
        assertJSON("{" + EMPTY + "}", store.getPortalData());
        assertJSON("{" + EMPTY + "}", store.getAppData());
    }
}
