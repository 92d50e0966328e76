/*
 * A checked exception carrying only a message, thrown when the agent cannot start.
 */
package com.zoho.security.agent.error;

public class WAFAgentException extends Exception {

    public WAFAgentException(String message) {
        super(message);
    }
}
