// Stand-in for the platform's connection pool factory: one handler per name.
package com.zoho.zcp.cache.cp.v100;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConnectionPoolFactory {

    private static final Map<String, ConnectionPoolHandler> HANDLERS = new ConcurrentHashMap<>();

    public static ConnectionPoolHandler getInstance(String name) {
        return HANDLERS.computeIfAbsent(name, n -> new ConnectionPoolHandler());
    }
}
