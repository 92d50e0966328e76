/*
 * Runs the SAS connection pools against a real redis-server from RedisTestServer. start() sets
 * system properties that point the grid server and the rl category servers at it. @Order runs the
 * two annotated tests first. runsCommandsByDatabase has no @Order, so JUnit gives it the default
 * order and runs it after them. All tests share one server, so data written by one stays visible
 * to the next.
 */
package com.zoho.security.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.jedis.v448.Jedis;
import com.zoho.security.agent.ratelimiter.server.CacheConfiguration;
import com.zoho.security.agent.ratelimiter.server.RedisCacheAPI;
import com.zoho.security.agent.ratelimiter.server.RedisConnectionPoolHandler;
import com.zoho.security.testutil.RedisTestServer;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** SAS pools: the handler runs in SAS mode in this JVM, set up on demand by the first test. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RedisSasTest {

    static RedisTestServer server;
    /**
     * A direct client to the same server, used to read what the code under test wrote by selecting
     * databases by number.
     */
    static Jedis jedis;

    @BeforeAll
    static void start() throws Exception {
        server = RedisTestServer.start();
        jedis = new Jedis("127.0.0.1", server.getPort());
        // Set before any test, so these settings are in place whenever a pool is first set up.
        System.setProperty("waf.agent.app.name", "test");
        System.setProperty("redis-server-ip", "127.0.0.1:" + server.getPort());
        // Shard 1 of the category is the second server; nothing listens on the first.
        System.setProperty("rl-redis-servers", "127.0.0.1:1,127.0.0.1:" + server.getPort());
    }

    @AfterAll
    static void stop() throws Exception {
        jedis.close();
        server.stop();
    }

    /**
     * Each shard gets its own pool name, sas0 or sas1, and the given database. Category rl matches
     * the rl-redis-servers property set in start().
     */
    static CacheConfiguration sas(int shard, int db) {
        Properties properties = new Properties();
        properties.setProperty("configurationType", "REDIS_CLUSTER");
        properties.setProperty("sasDependant", "true");
        properties.setProperty("appTeamCluster", "true");
        properties.setProperty("poolName", "sas" + shard);
        properties.setProperty("shard", "" + shard);
        properties.setProperty("category", "rl");
        properties.setProperty("db", "" + db);
        return new CacheConfiguration(properties);
    }

    @Test
    @Order(1)
    void setsUpTheHandlerOnDemandForAShardBeforeShardZero() {
        // Databases 5 and 6 differ from the 3 and 4 of the next test, so values left here cannot
        // satisfy that test's reads.
        CacheConfiguration shard0 = sas(0, 5);
        CacheConfiguration shard1 = sas(1, 6);
        // No initRedisConnectionPoolHandler call, and shard 1 first.
        RedisCacheAPI.setValueWithExpireTimeInSeconds("k", "one", 100, shard1);
        RedisCacheAPI.setValueWithExpireTimeInSeconds("k", "zero", 100, shard0);
        assertEquals("one", RedisCacheAPI.getValue("k", shard1));
        // Shard 0 reading back its value shows that it did not use the category's first server at
        // port 1, where nothing listens.
        assertEquals("zero", RedisCacheAPI.getValue("k", shard0));
    }

    @Test
    @Order(2)
    void usesTheGridServerForShardZeroAndTheCategoryServersForOthers() throws Exception {
        CacheConfiguration shard0 = sas(0, 3);
        CacheConfiguration shard1 = sas(1, 4);
        RedisConnectionPoolHandler.initRedisConnectionPoolHandler(shard0);
        RedisCacheAPI.setValueWithExpireTimeInSeconds("k", "zero", 100, shard0);
        RedisCacheAPI.setValueWithExpireTimeInSeconds("k", "one", 100, shard1);
        // Both shards reach the same server, so only the database numbers tell the writes apart.
        // "zero" in 3 and "one" in 4 show that each pool kept its own database.
        jedis.select(3);
        assertEquals("zero", jedis.get("k"));
        jedis.select(4);
        assertEquals("one", jedis.get("k"));
    }

    @Test
    void runsCommandsByDatabase() {
        assertEquals("PONG", RedisUtil.ping());
        assertTrue(RedisUtil.getInfo().contains("redis_version"));
        RedisUtil.setValueWithExpireTimeInSeconds("k", 100, "v", RedisUtil.WAF_SERVER_REDISDB_NUMBER);
        assertNull(RedisUtil.getValue("k", RedisUtil.AMW_REDISDB_NUMBER));
        assertEquals("v", RedisUtil.getValue("k", RedisUtil.WAF_SERVER_REDISDB_NUMBER));
        // Just after a 100-second expiry, the time left is expected to be above 90. The same key
        // looked up in the AMW database is expected to give -1.
        assertTrue(RedisUtil.getExpiryTime("k", RedisUtil.WAF_SERVER_REDISDB_NUMBER) > 90);
        assertEquals(-1L, RedisUtil.getExpiryTime("k", RedisUtil.AMW_REDISDB_NUMBER));
        // 1 is the number of keys removed.
        assertEquals(1L, RedisUtil.deleteValue("k", RedisUtil.WAF_SERVER_REDISDB_NUMBER));

        // More keys than one SCAN page holds.
        Set<String> keys = new HashSet<>();
        // Besides the 300 matching keys, one key named other does not match. getKeys is expected
        // to gather all 300, leave out other and find none in the WAF database.
        for (int i = 0; i < 300; i++) {
            keys.add("amw:" + i);
            RedisUtil.incrementAndGetValue("amw:" + i, 1, RedisUtil.AMW_REDISDB_NUMBER);
        }
        RedisUtil.incrementAndGetValue("other", 1, RedisUtil.AMW_REDISDB_NUMBER);
        assertEquals(keys, RedisUtil.getKeys("amw:*", RedisUtil.AMW_REDISDB_NUMBER));
        assertEquals(Set.of(), RedisUtil.getKeys("amw:*", RedisUtil.WAF_SERVER_REDISDB_NUMBER));

        // execute has no database argument and is expected to use the WAF server database, which
        // the direct read then selects.
        RedisUtil.execute(connection -> connection.set("e", "1"));
        jedis.select(RedisUtil.WAF_SERVER_REDISDB_NUMBER);
        assertEquals("1", jedis.get("e"));
    }
}
