package com.zoho.security.agent.config;

import com.zoho.security.agent.config.error.WAFConfigurationException;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.format.FormatFactory;

/**
 * A store of the agent's configuration, read per portal and per app.
 */
public interface WAFConfigStore {

    DataFormat getPortalData() throws WAFConfigurationException;

    DataFormat getAppData() throws WAFConfigurationException;

    /**
     * @return the format the store keeps its data in
     */
    FormatFactory getFormatter();
}
