// Stand-in for the platform's circuit breaker error: unchecked and not an Exception, so a
// catch (Exception) lets it pass to the caller.
package com.zoho.zcp.cb.v100;

public class CircuitBreakerException extends Error {

    public CircuitBreakerException(String message) {
        super(message);
    }
}
