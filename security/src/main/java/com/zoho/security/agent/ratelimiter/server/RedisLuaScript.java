package com.zoho.security.agent.ratelimiter.server;

import com.zoho.jedis.v448.Jedis;

/**
 * One Lua script, loaded on each Redis server the first time it is run there.
 */
public class RedisLuaScript {

    private final String script;
    private volatile String scriptSha1Hash;

    public RedisLuaScript(String script) {
        this.script = script;
    }

    /**
     * Loads the script on the connection's server when the server does not hold it (SCRIPT LOAD)
     * and returns its SHA1 hash.
     */
    public String getScriptSha1Hash(Jedis jedis) {
        if (scriptSha1Hash == null || !jedis.scriptExists(scriptSha1Hash)) {
            scriptSha1Hash = jedis.scriptLoad(script);
        }
        return scriptSha1Hash;
    }
}
