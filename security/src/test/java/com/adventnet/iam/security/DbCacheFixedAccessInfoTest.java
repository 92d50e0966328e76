/*
 * Tests fixed-window throttling whose counts are shared through Redis, against an in-process test
 * server configured as a cluster. Each test builds a ThrottlesRule and calls tryLock with
 * timestamps offset from T. A null result means the access is allowed, and a non-null
 * AccessInfoLock marks a violation that lasts until its window ends. The cases cover batched
 * pushes, several windows on one rule, a configuration with no reachable server and an open
 * circuit breaker. The static server and configuration are shared by every test, so each test uses
 * its own key.
 */
package com.adventnet.iam.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.security.agent.ratelimiter.server.CacheConfiguration;
import com.zoho.security.agent.ratelimiter.server.RedisCacheAPI;
import com.zoho.security.agent.ratelimiter.server.RedisConnectionPoolHandler;
import com.zoho.security.testutil.RedisTestServer;
import com.zoho.zcp.cb.v100.CircuitBreakerException;

import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DbCacheFixedAccessInfoTest {

    static final long HOUR = 3600000L;
    static RedisTestServer server;
    static CacheConfiguration redis;
    // One ms into the current hour, so getAccessCount's wall clock reads the same windows.
    static final long T = System.currentTimeMillis() / HOUR * HOUR + 1;

    @BeforeAll
    static void start() throws Exception {
        server = RedisTestServer.start();
        redis = cluster(server.getPort());
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    /**
     * Registers a connection pool before returning, and the pool name carries the port so each
     * port gets its own pool; the breaker test uses port 1 to get a pool whose pings fail.
     */
    static CacheConfiguration cluster(int port) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("configurationType", "REDIS_CLUSTER");
        properties.setProperty("clusterIP", "127.0.0.1:" + port);
        properties.setProperty("poolName", "limiter" + port);
        properties.setProperty("appTeamCluster", "true");
        CacheConfiguration config = new CacheConfiguration(properties);
        RedisConnectionPoolHandler.initRedisConnectionPoolHandler(config);
        return config;
    }

    @Test
    void locksPastTheThresholdUntilTheWindowEndsWithCountsSharedThroughRedis() {
        ThrottlesRule rule = new ThrottlesRule("login", new ThrottleRule(HOUR, 20));
        // The static lookup caches one info per key within a window, so asking again at the same
        // time returns the same instance.
        DbCacheFixedAccessInfo info = DbCacheAccessInfo.getFixedAccessInfo("login_client", rule, redis, T);
        assertSame(info, DbCacheAccessInfo.getFixedAccessInfo("login_client", rule, redis, T));
        // Twenty accesses against a threshold of 20 are all allowed, and only the 21st gets a
        // lock.
        for (int i = 1; i <= 20; i++) {
            assertNull(info.tryLock(T + i, 1));
            if (i == 2) {
                // Pushed once the pending count reaches threshold / 10.
                assertEquals(2, info.getAccessCount(HOUR));
            }
        }
        AccessInfoLock lock = info.tryLock(T + 21, 1);
        assertNotNull(lock);
        // Once locked, later accesses in the same window get the same lock object back.
        assertSame(lock, info.tryLock(T + 22, 1));
        assertEquals(21, info.getAccessCount(HOUR));
        // Another server's info on the key starts from the count in Redis.
        assertNotNull(new DbCacheFixedAccessInfo("login_client", rule, redis).tryLock(T + 23, 1));
        // T + HOUR lies in the next hour's window, so counting starts again and the access is
        // allowed.
        assertNull(info.tryLock(T + HOUR, 1));
        // Two hours on, the cached info has expired and the lookup builds a new one.
        assertNotSame(info, DbCacheAccessInfo.getFixedAccessInfo("login_client", rule, redis, T + 2 * HOUR));
    }

    /**
     * With a threshold below the count factor each access is pushed at once, so second sees
     * first's two accesses: two plus three reach 5, and the sixth access across both is locked.
     */
    @Test
    void aThresholdUnderTheCountFactorPushesEveryAccess() {
        ThrottlesRule rule = new ThrottlesRule("small", new ThrottleRule(HOUR, 5));
        DbCacheFixedAccessInfo first = new DbCacheFixedAccessInfo("small", rule, redis);
        DbCacheFixedAccessInfo second = new DbCacheFixedAccessInfo("small", rule, redis);
        assertNull(first.tryLock(T, 1));
        assertNull(first.tryLock(T + 1, 1));
        for (int i = 2; i < 5; i++) {
            assertNull(second.tryLock(T + i, 1));
        }
        assertNotNull(second.tryLock(T + 5, 1));
    }

    @Test
    void theShorterWindowTripsFirstAndTheLongerOneKeepsCounting() {
        // The one-minute rule of 2 trips on the third access, and its violated frame ends at the
        // hour's start (T - 1) plus 60000.
        ThrottlesRule rule = new ThrottlesRule("multi", new ThrottleRule(HOUR, 4), new ThrottleRule(60000, 2));
        DbCacheFixedAccessInfo info = new DbCacheFixedAccessInfo("multi", rule, redis);
        assertNull(info.tryLock(T, 1));
        assertNull(info.tryLock(T + 1, 1));
        FixedWindowAccessInfoLock lock = (FixedWindowAccessInfoLock) info.tryLock(T + 2, 1);
        assertEquals(T - 1 + 60000, lock.getViolatedTimeFrame().getEndTime());
        // A new minute resets the short window, but the blocked access at T + 2 still counted
        // toward the hour, so T + 60001 is the fifth hourly access and exceeds 4.
        assertNull(info.tryLock(T + 60000, 1));
        lock = (FixedWindowAccessInfoLock) info.tryLock(T + 60001, 1);
        assertEquals(T - 1 + HOUR, lock.getViolatedTimeFrame().getEndTime());
    }

    /**
     * The sentinel settings name no reachable server, so the threshold of 3 has to be enforced
     * from the local count alone.
     */
    @Test
    void countsLocallyWithoutAConnection() {
        Properties properties = new Properties();
        properties.setProperty("configurationType", "REDIS_SENTINEL");
        properties.setProperty("masterName", "none");
        properties.setProperty("sentinels", "127.0.0.1:1");
        ThrottlesRule rule = new ThrottlesRule("offline", new ThrottleRule(HOUR, 3));
        DbCacheFixedAccessInfo info = new DbCacheFixedAccessInfo("offline", rule, new CacheConfiguration(properties));
        for (int i = 0; i < 3; i++) {
            assertNull(info.tryLock(T + i, 1));
        }
        assertNotNull(info.tryLock(T + 3, 1));
    }

    @Test
    void throttlesInMemoryWhileTheCircuitBreakerIsOpen() throws Exception {
        // One failure opens the breaker, and it stays open for ten minutes, longer than the rest
        // of the test needs.
        System.setProperty("zcp.cb.failure.threshold", "1");
        System.setProperty("zcp.cb.open.millis", "600000");
        CacheConfiguration down = cluster(1);
        // Pinging the unreachable pool records the failure, so the breaker is open and throws
        // within two pings.
        assertThrows(CircuitBreakerException.class, () -> {
            for (int i = 0; i < 2; i++) {
                RedisCacheAPI.ping(down);
            }
        });
        // Accesses after the wall clock, as live ones are: each lookup replaces the expired info.
        long next = T + HOUR;
        for (int i = 0; i < 3; i++) {
            assertNull(lookUpAndLock("down", down, next + i));
        }
        AccessInfoLock lock = lookUpAndLock("down", down, next + 3);
        assertNotNull(lock);
        // While the breaker is open the lock still repeats within the window, and an hour later a
        // new window allows access again.
        assertSame(lock, lookUpAndLock("down", down, next + 4));
        assertNull(lookUpAndLock("down", down, next + HOUR));
    }

    static AccessInfoLock lookUpAndLock(String key, CacheConfiguration config, long now) {
        // A fresh rule with a threshold of 3 per hour is built on every call, so only the key and
        // the clock tie the calls together.
        return DbCacheAccessInfo.getFixedAccessInfo(key, new ThrottlesRule(key, new ThrottleRule(HOUR, 3)), config, now).tryLock(now, 1);
    }
}
