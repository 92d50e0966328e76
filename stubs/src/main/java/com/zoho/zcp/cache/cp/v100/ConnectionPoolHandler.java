// Stand-in for the platform's Redis connection pool handler: real JedisPools by pool name, each
// behind a small circuit breaker.
package com.zoho.zcp.cache.cp.v100;

import com.zoho.sas.cache.redis.RedisUtil;
import com.zoho.zcp.cache.cp.v100.auth.CacheCredential;
import com.zoho.zcp.cache.cp.v100.auth.Credential;
import com.zoho.zcp.cb.v100.CircuitBreakerException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import redis.clients.jedis.DefaultJedisClientConfig;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.exceptions.JedisException;

public class ConnectionPoolHandler {

    private final Map<String, List<BreakerPool>> poolNameVsShardPools = new ConcurrentHashMap<>();
    private volatile CacheCredential cacheCredential;
    private volatile String sasCacheServer;

    ConnectionPoolHandler() {
    }

    /**
     * Uses the grid's SAS cache server for pools created without a host.
     */
    public void initSasCache() {
        sasCacheServer = RedisUtil.getGridConfDetails("redis-server-ip");
    }

    public void initCacheCredential(CacheCredential cacheCredential) {
        this.cacheCredential = cacheCredential;
    }

    public void initializeJedisPool(String poolName, RedisPoolConfig redisPoolConfig) {
        if (sasCacheServer == null || "default".equals(sasCacheServer)) {
            throw new IllegalStateException("The SAS cache server (redis-server-ip) is not configured.");
        }
        initializeJedisPool(poolName, sasCacheServer, redisPoolConfig);
    }

    public void initializeJedisPool(String poolName, String host, RedisPoolConfig redisPoolConfig) {
        poolNameVsShardPools.put(poolName, List.of(new BreakerPool(poolName, createPool(host, redisPoolConfig))));
    }

    /**
     * The grid lists the category's servers as comma-separated host:port, one per shard from shard 0.
     */
    public void initializeJedisPoolForCategory(String poolName, String category, RedisPoolConfig redisPoolConfig) {
        String servers = RedisUtil.getGridConfDetails(category + "-redis-servers");
        if ("default".equals(servers)) {
            throw new IllegalStateException("The servers of category " + category + " are not configured.");
        }
        List<BreakerPool> shardPools = new ArrayList<>();
        for (String server : servers.split(",")) {
            shardPools.add(new BreakerPool(poolName, createPool(server.trim(), redisPoolConfig)));
        }
        poolNameVsShardPools.put(poolName, shardPools);
    }

    public Jedis getRedisConnection(String poolName) {
        return getRedisConnection(poolName, 0);
    }

    public Jedis getRedisConnection(String poolName, int shard) {
        List<BreakerPool> shardPools = poolName == null ? null : poolNameVsShardPools.get(poolName);
        if (shardPools == null || shard >= shardPools.size()) {
            throw new JedisException("No Redis pool " + poolName + " for shard " + shard);
        }
        return shardPools.get(shard).borrow();
    }

    public void returnRedis(Jedis jedis) {
        if (jedis != null) {
            jedis.close();
        }
    }

    private JedisPool createPool(String host, RedisPoolConfig redisPoolConfig) {
        HostAndPort hostAndPort = host.contains(":") ? HostAndPort.from(host) : new HostAndPort(host, redisPoolConfig.redisPort);
        DefaultJedisClientConfig.Builder clientConfig = DefaultJedisClientConfig.builder()
                .database(redisPoolConfig.dbName)
                .connectionTimeoutMillis(redisPoolConfig.connectionTimeoutMillis)
                .socketTimeoutMillis(redisPoolConfig.readTimeoutMillis)
                .ssl(redisPoolConfig.ssl);
        Credential credential = cacheCredential == null ? null : cacheCredential.getCredential(redisPoolConfig.cachePrivilege);
        if (credential != null) {
            clientConfig.user(credential.getUsername()).password(credential.getPassword());
        }
        JedisPoolConfig poolConfig = new JedisPoolConfig();
        poolConfig.setMaxTotal(redisPoolConfig.maxActiveConn);
        poolConfig.setMaxIdle(redisPoolConfig.maxIdleConn);
        poolConfig.setMaxWaitMillis(redisPoolConfig.maxWaitMillis);
        return new JedisPool(poolConfig, hostAndPort, clientConfig.build());
    }

    /**
     * After zcp.cb.failure.threshold failed borrows in a row (default 3) the breaker opens for
     * zcp.cb.open.millis (default 30000); a borrow while it is open fails at once, and a successful
     * borrow closes it. After the cool-down, one more failure opens it again.
     */
    private static class BreakerPool {

        private final String poolName;
        private final JedisPool pool;
        private final AtomicInteger failures = new AtomicInteger();
        private volatile long openUntilMillis;

        BreakerPool(String poolName, JedisPool pool) {
            this.poolName = poolName;
            this.pool = pool;
        }

        Jedis borrow() {
            if (System.currentTimeMillis() < openUntilMillis) {
                throw new CircuitBreakerException("The circuit breaker of Redis pool " + poolName + " is open.");
            }
            try {
                Jedis jedis = pool.getResource();
                failures.set(0);
                return jedis;
            } catch (JedisException e) {
                if (failures.incrementAndGet() >= Integer.getInteger("zcp.cb.failure.threshold", 3)) {
                    openUntilMillis = System.currentTimeMillis() + Long.getLong("zcp.cb.open.millis", 30000L);
                }
                throw e;
            }
        }
    }
}
