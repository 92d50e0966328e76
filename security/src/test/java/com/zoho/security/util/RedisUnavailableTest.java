/*
 * Checks that RedisCacheAPI and RedisUtil calls return null, -1 or an empty set when no server is
 * reachable, and that void calls return without throwing. One test uses a sentinel setup pointed
 * at a port with no listener. The other sets the application name property and expects SAS pool
 * setup to fail.
 */
package com.zoho.security.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.security.agent.ratelimiter.server.CacheConfiguration;
import com.zoho.security.agent.ratelimiter.server.RedisCacheAPI;
import com.zoho.security.agent.ratelimiter.server.RedisConnectionPoolHandler;
import com.zoho.security.agent.ratelimiter.server.RedisLuaScript;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** No Redis: nothing listens, and the grid has no server ("default"). */
class RedisUnavailableTest {

    static CacheConfiguration config(String... keyValues) {
        Properties properties = new Properties();
        // Arguments alternate key and value. An odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            properties.setProperty(keyValues[i], keyValues[i + 1]);
        }
        return new CacheConfiguration(properties);
    }

    @Test
    void givesNullOrMinusOneWithoutAConnection() {
        // Nothing listens on port 1 of loopback, so every connection attempt fails.
        CacheConfiguration config = config("configurationType", "REDIS_SENTINEL", "masterName", "waf", "sentinels", "127.0.0.1:1");
        String[] members = { "a" };
        assertNull(RedisCacheAPI.ping(config));
        // These return nothing. The test only requires that they do not throw.
        RedisCacheAPI.setValueWithExpireTimeInSeconds("k", "v", 100, config);
        RedisCacheAPI.setExpireTime("k", 100, config);
        RedisCacheAPI.deleteValue("k", config);
        RedisCacheAPI.putDataIntoMap("h", Map.of("a", "1"), config);
        assertNull(RedisCacheAPI.getValue("k", config));
        assertEquals(-1, RedisCacheAPI.incrementAndGetValue("k", 1, config));
        assertNull(RedisCacheAPI.evalSHA(new RedisLuaScript("return 1"), List.of(), List.of(), config));
        assertEquals(-1, RedisCacheAPI.addDataIntoSet("s", members, config));
        assertEquals(-1, RedisCacheAPI.removeDataFromSet("s", members, config));
        assertNull(RedisCacheAPI.getDataSet("s", config));
        assertEquals(-1, RedisCacheAPI.putDataIntoMapIfNotExists("h", "a", "1", config));
        assertNull(RedisCacheAPI.getDataFromMap("h", "a", config));
        assertNull(RedisCacheAPI.getDataMap("h", config));
    }

    @Test
    void stopsSasSetupWhenTheGridHasNoServer() {
        // Without an app name the agent does not start, and RedisUtil has no pool handler.
        assertNull(RedisUtil.getValue("k", RedisUtil.AMW_REDISDB_NUMBER));
        // Set only after the first read, which relies on the property being absent.
        System.setProperty("waf.agent.app.name", "test");
        CacheConfiguration sas = config("configurationType", "REDIS_CLUSTER", "sasDependant", "true", "appTeamCluster", "true", "poolName", "sas");
        Exception e = assertThrows(Exception.class, () -> RedisConnectionPoolHandler.initRedisConnectionPoolHandler(sas));
        // Only the exact message is checked. The exception type is left open as Exception.
        assertEquals("Redis server details are not configured.", e.getMessage());
        // After the failed setup, the SAS configuration still answers ping with null instead of
        // throwing.
        assertNull(RedisCacheAPI.ping(sas));

        // With the application name now set, RedisUtil is expected to give null, -1 and an empty
        // key set in the same way.
        assertNull(RedisUtil.ping());
        assertNull(RedisUtil.getInfo());
        assertNull(RedisUtil.getValue("k", RedisUtil.AMW_REDISDB_NUMBER));
        assertEquals(-1L, RedisUtil.getExpiryTime("k", RedisUtil.AMW_REDISDB_NUMBER));
        assertEquals(Set.of(), RedisUtil.getKeys("*", RedisUtil.AMW_REDISDB_NUMBER));
    }
}
