/*
 * Hands out pooled Jedis connections for a CacheConfiguration and takes them back. Configurations
 * that are not REDIS_CLUSTER get their own JedisSentinelPool, created on first use and kept in a
 * map. Cluster configurations share one ConnectionPoolHandler, and each configuration registers a
 * named pool on it once. initRedisConnectionPoolHandler must set up that handler before a non-SAS
 * cluster configuration asks for a connection; only the SAS path in getConnection creates it
 * itself. getConnection logs any failure and returns null, and returnRedis must get the same
 * configuration so the connection goes back the way it came.
 */
package com.zoho.security.agent.ratelimiter.server;

import com.zoho.conf.Configuration;
import com.zoho.jedis.v448.Jedis;
import com.zoho.jedis.v448.JedisPoolConfig;
import com.zoho.jedis.v448.JedisSentinelPool;
import com.zoho.sas.cache.redis.RedisUtil;
import com.zoho.security.util.EncryptUtil;
import com.zoho.zcp.cache.cp.v100.ConnectionPoolFactory;
import com.zoho.zcp.cache.cp.v100.ConnectionPoolHandler;
import com.zoho.zcp.cache.cp.v100.RedisPoolConfig;
import com.zoho.zcp.cache.cp.v100.auth.CacheCredential;
import com.zoho.zcp.cache.cp.v100.auth.CachePrivilege;
import com.zoho.zcp.cache.cp.v100.auth.Credential;
import com.zoho.zcp.cb.v100.CircuitBreakerException;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RedisConnectionPoolHandler {

    /**
     * Holds the cluster configurations whose pool is already registered with the shared handler.
     * getConnection checks it twice, once outside and once inside a lock on this set, so each pool
     * is initialised once. An entry is added only after initialisation succeeds, so a failed
     * attempt is retried on the next call.
     */
    private static final Set<CacheConfiguration> cacheConfigs = ConcurrentHashMap.newKeySet();
    /**
     * Holds one sentinel pool per non-cluster configuration, filled under the same double-checked
     * pattern as cacheConfigs.
     */
    private static final Map<CacheConfiguration, JedisSentinelPool> cacheConfigVsJedisSentinelPool = new ConcurrentHashMap<>();
    /**
     * Stays null until the first cluster configuration reaches initRedisConnectionPoolHandler.
     * While it is null, returnRedis closes connections directly instead of handing them back to
     * it.
     */
    private static ConnectionPoolHandler connectionPoolHandler;

    private static final String REDIS_SERVER_IP = "redis-server-ip";

    /**
     * Holds the cluster address used only for shard 0 SAS pools. It is filled either during
     * handler setup or lazily in createSasJedisPool.
     */
    private static String clusterIP;

    public static final Logger LOGGER = Logger.getLogger(RedisConnectionPoolHandler.class.getName());

    public static void initRedisConnectionPoolHandler(CacheConfiguration cacheConfiguration) throws Exception {
        // The null check makes every later call a no-op. As a result, the first cluster
        // configuration decides whether the handler uses SAS cache setup or the agent credential
        // provider.
        if (connectionPoolHandler == null && cacheConfiguration.getConfigurationType() == CacheConfiguration.ConfigurationType.REDIS_CLUSTER) {
            connectionPoolHandler = ConnectionPoolFactory.getInstance("WAF");
            if (cacheConfiguration.isSasDependant() && cacheConfiguration.isAppTeamCluster()) {
                connectionPoolHandler.initSasCache();
                // Only shard 0 uses a single cluster address read from the grid configuration.
                // Other shards get per-category pools in createSasJedisPool and never read
                // clusterIP; a later shard 0 reads it there.
                if (cacheConfiguration.getShard() == 0) {
                    clusterIP = getSasRedisClusterIP();
                }
            } else {
                connectionPoolHandler.initCacheCredential(getCacheCredential(cacheConfiguration));
            }
        }
    }

    private static String getSasRedisClusterIP() throws Exception {
        String server = RedisUtil.getGridConfDetails(REDIS_SERVER_IP);
        // The grid value "default" is treated as unconfigured. The exception that follows reaches
        // getConnection, which logs it and returns null.
        if ("default".equals(server)) {
            LOGGER.log(Level.SEVERE, "Redis server details are not configured. So Redis has been disabled. Server : {0}", new Object[] { server });
            throw new Exception("Redis server details are not configured.");
        }
        return server;
    }

    /**
     * Credentials are looked up inside the provider rather than when the CacheCredential is built.
     * They are registered only under AGENT_READ_WRITE.
     */
    private static CacheCredential getCacheCredential(CacheConfiguration cacheConfiguration) {
        CacheCredential.Builder cacheCredentialBuilder = new CacheCredential.Builder();
        return cacheCredentialBuilder.setCredentialProvider(() -> {
            Map<CachePrivilege, Credential> cachePrivilegeVsCredential = new HashMap<CachePrivilege, Credential>();
            String username = null;
            String password = null;
            if (!cacheConfiguration.isAppTeamCluster()) {
                // These two properties name other properties; the actual credentials are read from
                // the properties they name.
                String usernamePropName = Configuration.getString("waf.redis.ce.username.prop.name", "waf.redis.credential.enc.username");
                String passwordPropName = Configuration.getString("waf.redis.ce.password.prop.name", "waf.redis.credential.enc.password");
                // Only the username property name decides between decrypting and reading plain
                // values. If decryption fails, the error is logged and the username, the password
                // or both stay null.
                if (usernamePropName.equals("waf.redis.credential.enc.username")) {
                    try {
                        username = EncryptUtil.checkAndDecrypt(Configuration.getString(usernamePropName));
                        password = EncryptUtil.checkAndDecrypt(Configuration.getString(passwordPropName));
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Exception occured while decrypting waf-redis credential. Error-msg : {0}",
                                new Object[] { e.getMessage() });
                    }
                } else {
                    username = Configuration.getString(usernamePropName);
                    password = Configuration.getString(passwordPropName);
                }
            } else {
                // App-team clusters take credentials straight from the configuration instead of
                // from properties.
                username = cacheConfiguration.getUsername();
                password = cacheConfiguration.getPassword();
            }
            cachePrivilegeVsCredential.put(CachePrivilege.AGENT_READ_WRITE, new Credential(username, password));
    
            return cachePrivilegeVsCredential;
        }).build();
    }

    /**
     * The result comes from a sentinel pool for non-cluster types, or from the shared handler by
     * pool name for cluster types. Any exception, including a missing handler on the agent path,
     * is logged and turned into a null return. RedisCacheAPI callers pass that null on unchanged.
     */
    protected static Jedis getConnection(CacheConfiguration cacheConfiguration) {
        try {
            if (cacheConfiguration.getConfigurationType() != CacheConfiguration.ConfigurationType.REDIS_CLUSTER) {
                if (!cacheConfigVsJedisSentinelPool.containsKey(cacheConfiguration)) {
                    synchronized (cacheConfigVsJedisSentinelPool) {
                        if (!cacheConfigVsJedisSentinelPool.containsKey(cacheConfiguration)) {
                            JedisPoolConfig jedisPoolConfig = getJedisPoolConfig(cacheConfiguration);
                            createJedisSentinelPool(jedisPoolConfig, cacheConfiguration);
                        }
                    }
                }
                // The pool is fetched again rather than kept from the creation branch, because
                // another thread may have created it.
                return cacheConfigVsJedisSentinelPool.get(cacheConfiguration).getResource();
            } else {
                try {
                    if (!cacheConfigs.contains(cacheConfiguration)) {
                        synchronized (cacheConfigs) {
                            if (!cacheConfigs.contains(cacheConfiguration)) {
                                if (cacheConfiguration.isSasDependant() && cacheConfiguration.isAppTeamCluster()) {
                                    // Only the SAS path sets up the handler here. The agent path
                                    // relies on initRedisConnectionPoolHandler having run earlier.
                                    if (connectionPoolHandler == null) {
                                        initRedisConnectionPoolHandler(cacheConfiguration);
                                    }
                                    createSasJedisPool(cacheConfiguration);
                                } else {
                                    createAgentJedisPool(cacheConfiguration);
                                }
                            }
                        }
                    }
                    if (cacheConfiguration.isSasDependant() && cacheConfiguration.isAppTeamCluster()) {
                        // A non-zero shard is fetched by pool name and shard number, matching the
                        // per-category pool that createSasJedisPool registers. Shard 0 uses the
                        // plain pool name.
                        if (cacheConfiguration.getShard() != 0) {
                            return connectionPoolHandler.getRedisConnection(cacheConfiguration.getPoolName(), cacheConfiguration.getShard());
                        } else {
                            return connectionPoolHandler.getRedisConnection(cacheConfiguration.getPoolName());
                        }
                    } else {
                        return connectionPoolHandler.getRedisConnection(cacheConfiguration.getPoolName());
                    }
                } catch (CircuitBreakerException e) {
                    throw e;
                }
    
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while getting redis connection from pool handler. Error-msg : {0}. Cause: {1}",
                        new Object[]{e.getMessage(), e.getCause()});
        }
        return null;
    }

    /**
     * With TLS on, SSL is turned on and the configuration's cluster port is set on the pool
     * config. The pool is registered under the configuration's own cluster IP.
     */
    private static void createAgentJedisPool(CacheConfiguration cacheConfiguration) throws Exception {
        RedisPoolConfig.Builder redisPoolConfigBuilder = getRedisPoolConfig(cacheConfiguration);
        redisPoolConfigBuilder.setCachePrivilege(CachePrivilege.AGENT_READ_WRITE);
        if (cacheConfiguration.isTlsEnabled()) {
            redisPoolConfigBuilder.setSsl(true);
            redisPoolConfigBuilder.setRedisPort(cacheConfiguration.getClusterPort());
        }
        connectionPoolHandler.initializeJedisPool(cacheConfiguration.getPoolName(), cacheConfiguration.getClusterIP(), redisPoolConfigBuilder.build());
        cacheConfigs.add(cacheConfiguration);
    }

    /**
     * SAS pools use SAS_READ_WRITE. A non-zero shard is registered per category without an
     * address, while shard 0 needs the grid cluster address.
     */
    private static void createSasJedisPool(CacheConfiguration cacheConfiguration) throws Exception {
        RedisPoolConfig.Builder redisPoolConfigBuilder = getRedisPoolConfig(cacheConfiguration);
        redisPoolConfigBuilder.setCachePrivilege(CachePrivilege.SAS_READ_WRITE);
        if (cacheConfiguration.getShard() != 0) {
            connectionPoolHandler.initializeJedisPoolForCategory(cacheConfiguration.getPoolName(), cacheConfiguration.getCategory(),
                    redisPoolConfigBuilder.build());
            cacheConfigs.add(cacheConfiguration);
        } else {
            // Read here when the handler was set up by an agent or non-zero shard configuration.
            if (clusterIP == null) {
                clusterIP = getSasRedisClusterIP();
            }
            connectionPoolHandler.initializeJedisPool(cacheConfiguration.getPoolName(), clusterIP, redisPoolConfigBuilder.build());
            cacheConfigs.add(cacheConfiguration);
        }
    }

    /**
     * Holds the settings shared by agent and SAS cluster pools. Unlike getJedisPoolConfig, it uses
     * the configured max wait time.
     */
    private static RedisPoolConfig.Builder getRedisPoolConfig(CacheConfiguration cacheConfiguration) {
        RedisPoolConfig.Builder redisPoolConfigBuilder = new RedisPoolConfig.Builder();
        redisPoolConfigBuilder.setDbName(cacheConfiguration.getDb());
        redisPoolConfigBuilder.setMaxActiveConn(cacheConfiguration.getMaxTotal());
        redisPoolConfigBuilder.setMaxIdleConn(cacheConfiguration.getMaxIdle());
        redisPoolConfigBuilder.setReadTimeoutMillis(cacheConfiguration.getReadTimeoutInMilliSeconds());
        redisPoolConfigBuilder.setConnectionTimeoutMillis(cacheConfiguration.getConnectionTimeoutInMilliSeconds());
        redisPoolConfigBuilder.setMaxWaitMillis(cacheConfiguration.getMaxWaitTimeinMilliSeconds());
        return redisPoolConfigBuilder;
    }

    /**
     * With no username, the constructor that takes only a password is used. Otherwise the username
     * and password are passed together.
     */
    private static void createJedisSentinelPool(JedisPoolConfig jedisPoolConfig, CacheConfiguration cacheConfiguration) {
        if (cacheConfiguration.getUsername() == null) {
            cacheConfigVsJedisSentinelPool.put(cacheConfiguration, new JedisSentinelPool(cacheConfiguration.getMasterName(),
            cacheConfiguration.getSentinels(), jedisPoolConfig, cacheConfiguration.getConnectionTimeoutInMilliSeconds(),
            cacheConfiguration.getReadTimeoutInMilliSeconds(), cacheConfiguration.getPassword(), cacheConfiguration.getDb()));
    } else {
            cacheConfigVsJedisSentinelPool.put(cacheConfiguration, new JedisSentinelPool(cacheConfiguration.getMasterName(),
            cacheConfiguration.getSentinels(), jedisPoolConfig, cacheConfiguration.getConnectionTimeoutInMilliSeconds(),
            cacheConfiguration.getReadTimeoutInMilliSeconds(), cacheConfiguration.getUsername(), cacheConfiguration.getPassword(), cacheConfiguration.getDb()));
        } 
    }

    private static JedisPoolConfig getJedisPoolConfig(CacheConfiguration cacheConfiguration) {
        JedisPoolConfig jedisPoolConfig = new JedisPoolConfig();
        jedisPoolConfig.setMaxTotal(cacheConfiguration.getMaxTotal());
        jedisPoolConfig.setMaxIdle(cacheConfiguration.getMaxIdle());
        // Because an exhausted pool blocks, getResource waits up to the read timeout, which is
        // used here as the max wait. For example, with a 2000 ms read timeout, a caller waits up
        // to 2000 ms for a free connection.
        jedisPoolConfig.setBlockWhenExhausted(true);
        jedisPoolConfig.setMaxWaitMillis(cacheConfiguration.getReadTimeoutInMilliSeconds());
        return jedisPoolConfig;
    }

    /**
     * A cluster connection goes back through the shared handler. Anything else is closed, and
     * close() on a pooled Jedis returns it to its sentinel pool.
     */
    static void returnRedis(Jedis jedis, CacheConfiguration cacheConfiguration) {
        if (cacheConfiguration.getConfigurationType() == CacheConfiguration.ConfigurationType.REDIS_CLUSTER && connectionPoolHandler != null) {
            connectionPoolHandler.returnRedis(jedis);
        } else {
            // A null from a failed getConnection is skipped here. Close errors are logged rather
            // than thrown, so they do not replace an exception already leaving the try block of a
            // RedisCacheAPI caller.
            if (jedis != null) {
                try {
                    jedis.close();
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Exception occurred while returning the jedis connection to pool. Cache Configuration : {0}. Ex : {1} ",
                            new Object[] { cacheConfiguration, e });
                }
            }
        }
    }
}
