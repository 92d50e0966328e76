package com.zoho.security.agent.ratelimiter.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.jedis.v448.Jedis;
import com.zoho.security.testutil.RedisTestServer;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RedisCacheAPISentinelTest {

    static RedisTestServer server;
    static CacheConfiguration config;

    @BeforeAll
    static void start() throws Exception {
        server = RedisTestServer.start();
        Properties properties = new Properties();
        properties.setProperty("configurationType", "REDIS_SENTINEL");
        properties.setProperty("masterName", "waf");
        properties.setProperty("sentinels", "127.0.0.1:" + server.startSentinel("waf"));
        // One connection: a connection not given back would block every later call.
        properties.setProperty("maxTotal", "1");
        config = new CacheConfiguration(properties);
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    @Test
    void runsCommandsOnTheSentinelsMaster() {
        try (Jedis jedis = new Jedis("127.0.0.1", server.getPort())) {
            assertEquals("PONG", RedisCacheAPI.ping(config));
            RedisCacheAPI.setValueWithExpireTimeInSeconds("k", "v", 100, config);
            assertEquals("v", RedisCacheAPI.getValue("k", config));
            assertTrue(jedis.ttl("k") > 90);
            RedisCacheAPI.deleteValue("k", config);
            assertNull(RedisCacheAPI.getValue("k", config));

            assertEquals(5, RedisCacheAPI.incrementAndGetValue("n", 5, config));
            RedisCacheAPI.setExpireTime("n", 5000, config);
            assertTrue(jedis.pttl("n") > 0 && jedis.pttl("n") <= 5000);
            RedisLuaScript script = new RedisLuaScript("return redis.call('INCRBY', KEYS[1], ARGV[1])");
            assertEquals(7L, RedisCacheAPI.evalSHA(script, 1, new String[] { "n", "2" }, config));
            jedis.scriptFlush();
            assertEquals(10L, RedisCacheAPI.evalSHA(script, List.of("n"), List.of("3"), config));

            // Members are added only to a set that exists.
            assertEquals(-1, RedisCacheAPI.addDataIntoSet("s", new String[] { "a" }, config));
            assertNull(RedisCacheAPI.getDataSet("s", config));
            jedis.sadd("s", "a");
            assertEquals(1, RedisCacheAPI.addDataIntoSet("s", new String[] { "a", "b" }, config));
            assertEquals(1, RedisCacheAPI.removeDataFromSet("s", new String[] { "a", "x" }, config));
            assertEquals(Set.of("b"), RedisCacheAPI.getDataSet("s", config));

            RedisCacheAPI.putDataIntoMap("h", Map.of("a", "1"), config);
            assertEquals(0, RedisCacheAPI.putDataIntoMapIfNotExists("h", "a", "2", config));
            assertEquals(1, RedisCacheAPI.putDataIntoMapIfNotExists("h", "b", "2", config));
            assertEquals("1", RedisCacheAPI.getDataFromMap("h", "a", config));
            assertEquals(Map.of("a", "1", "b", "2"), RedisCacheAPI.getDataMap("h", config));
        }
    }
}
