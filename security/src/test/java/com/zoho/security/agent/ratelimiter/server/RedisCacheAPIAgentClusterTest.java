/*
 * Tests the Redis client's login when the agent owns the cluster connection. It runs against an
 * in-process server whose default user is turned off, so every connection must log in as a named
 * ACL user. Credentials come from system properties: an encrypted password, then a plain one under
 * the same property names, then values under custom property names. A second test expects failed
 * pings to return null until the circuit breaker opens and throws.
 */
package com.zoho.security.agent.ratelimiter.server;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.jedis.v448.Jedis;
import com.zoho.security.testutil.RedisTestServer;
import com.zoho.zcp.cb.v100.CircuitBreakerException;

import java.util.Arrays;
import java.util.HexFormat;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The agent's own cluster: the handler runs in credentials mode in this JVM. */
class RedisCacheAPIAgentClusterTest {

    static RedisTestServer server;
    // Plain text whose length gives whole cipher blocks.
    static final String PLAIN_PASSWORD = "0123456789abcdefghijklmnopqrstuv";

    @BeforeAll
    static void start() throws Exception {
        server = RedisTestServer.start();
        // The named users are created over a direct connection while the default user is still on,
        // and turning it off last leaves those users as the only way in.
        try (Jedis jedis = new Jedis("127.0.0.1", server.getPort())) {
            jedis.aclSetUser("waf", "on", ">s3cret", "~*", "+@all");
            jedis.aclSetUser("plain", "on", ">" + PLAIN_PASSWORD, "~*", "+@all");
            jedis.aclSetUser("default", "off");
        }
        // EncryptUtil's format: AES with its key, as hex.
        Cipher cipher = Cipher.getInstance("AES");
        // The key is the given text padded with zero bytes to 16, and the hex form of the
        // ciphertext goes into the password property.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf("CHANGE_ME".getBytes(UTF_8), 16), "AES"));
        System.setProperty("waf.redis.credential.enc.username", "waf");
        System.setProperty("waf.redis.credential.enc.password", HexFormat.of().formatHex(cipher.doFinal("s3cret".getBytes(UTF_8))));
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    static CacheConfiguration cluster(String poolName, int port) {
        Properties properties = new Properties();
        properties.setProperty("configurationType", "REDIS_CLUSTER");
        properties.setProperty("clusterIP", "127.0.0.1:" + port);
        properties.setProperty("poolName", poolName);
        // Each pool is limited to one connection.
        properties.setProperty("maxTotal", "1");
        return new CacheConfiguration(properties);
    }

    @Test
    void logsInWithTheSettingsCredentials() throws Exception {
        CacheConfiguration config = cluster("agent", server.getPort());
        // Only this first configuration is passed to initRedisConnectionPoolHandler; the later
        // pings use configurations that are not.
        RedisConnectionPoolHandler.initRedisConnectionPoolHandler(config);
        RedisCacheAPI.setValueWithExpireTimeInSeconds("k", "v", 100, config);
        assertEquals("v", RedisCacheAPI.getValue("k", config));

        // Plain text under the default property names is used as it is.
        System.setProperty("waf.redis.credential.enc.username", "plain");
        System.setProperty("waf.redis.credential.enc.password", PLAIN_PASSWORD);
        assertEquals("PONG", RedisCacheAPI.ping(cluster("plain", server.getPort())));

        // Under custom property names the values are read as they are.
        System.setProperty("waf.redis.ce.username.prop.name", "app.redis.user");
        System.setProperty("waf.redis.ce.password.prop.name", "app.redis.password");
        System.setProperty("app.redis.user", "waf");
        System.setProperty("app.redis.password", "s3cret");
        assertEquals("PONG", RedisCacheAPI.ping(cluster("custom", server.getPort())));
    }

    @Test
    void passesTheCircuitBreakerThrough() throws Exception {
        CacheConfiguration config = cluster("down", 1);
        RedisConnectionPoolHandler.initRedisConnectionPoolHandler(config);
        // The first three pings are expected to return null rather than throw, and the fourth is
        // expected to find the breaker open.
        for (int i = 0; i < 3; i++) {
            assertNull(RedisCacheAPI.ping(config));
        }
        assertThrows(CircuitBreakerException.class, () -> RedisCacheAPI.ping(config));
    }
}
