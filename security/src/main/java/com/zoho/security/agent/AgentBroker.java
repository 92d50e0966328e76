/*
 * Holds one broker for the process, built on the first getInstance call from the boot settings.
 * Creation is refused while no app name is set; every later call returns the same broker and
 * configuration.
 */
package com.zoho.security.agent;

import com.zoho.security.agent.error.WAFAgentException;

/**
 * Entry point to the running agent. The agent starts on first use, once its app name is set.
 */
public class AgentBroker {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built broker to
     * other threads.
     */
    private static volatile AgentBroker instance;

    private final WAFAgentBootConfiguration agentBootConfig;

    private AgentBroker(WAFAgentBootConfiguration agentBootConfig) {
        this.agentBootConfig = agentBootConfig;
    }

    public static AgentBroker getInstance() throws WAFAgentException {
        if (instance == null) {
            synchronized (AgentBroker.class) {
                if (instance == null) {
                    WAFAgentBootConfiguration bootConfig = new WAFAgentBootConfiguration();
                    // If this throws, instance stays null, so a later call reads the settings
                    // again.
                    if (bootConfig.getAppName() == null) {
                        throw new WAFAgentException("The agent's app name (waf.agent.app.name) is not set.");
                    }
                    instance = new AgentBroker(bootConfig);
                }
            }
        }
        return instance;
    }

    public WAFAgentBootConfiguration getAgentBootConfig() {
        return agentBootConfig;
    }
}
