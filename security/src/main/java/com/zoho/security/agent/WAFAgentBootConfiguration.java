/*
 * Captures four agent settings once, at construction; later changes to the settings do not reach
 * an existing instance.
 */
package com.zoho.security.agent;

import com.zoho.conf.Configuration;

/**
 * The agent's boot values, read from the application's settings when the agent starts.
 */
public class WAFAgentBootConfiguration {

    private final String appName;
    private final String portalID;
    private final String agentDBLocation;
    private final boolean agentOfflineMode;

    WAFAgentBootConfiguration() {
        // An unset key leaves its field null; of these, only the app name is checked, and that
        // check is in AgentBroker.
        appName = Configuration.getString("waf.agent.app.name");
        portalID = Configuration.getString("waf.agent.portal.id");
        agentDBLocation = Configuration.getString("waf.agent.db.location");
        // Only a case-insensitive "true" gives true; an absent key falls back to "false".
        agentOfflineMode = Boolean.parseBoolean(Configuration.getString("waf.agent.offline.mode", "false"));
    }

    public String getAppName() {
        return appName;
    }

    public String getPortalID() {
        return portalID;
    }

    public String getAgentDBLocation() {
        return agentDBLocation;
    }

    public boolean isAgentOfflineMode() {
        return agentOfflineMode;
    }
}
