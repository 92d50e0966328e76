package com.zoho.security.agent.config;

import com.zoho.security.agent.config.error.WAFRemoteConfigurationException;
import com.zoho.security.util.format.DataFormat;

/**
 * Applies the configuration pushed by the control plane to a store.
 */
public class WAFRemoteConfigUpdater {

    /**
     * Stages the payload, archives the current configuration and promotes the staged one. When a
     * step after the archive fails, the archived configuration is brought back.
     */
    public static void update(WAFRemoteConfigStore store, DataFormat configurationData) throws WAFRemoteConfigurationException {
        WAFRemoteConfigStore freshStore = store.createFreshAndStoreData(configurationData);
        store.archive();
        try {
            freshStore.makePrimaryConfig();
            freshStore.clearAllTempConfig();
        } catch (WAFRemoteConfigurationException e) {
            store.revertArchive();
            throw e;
        }
    }
}
