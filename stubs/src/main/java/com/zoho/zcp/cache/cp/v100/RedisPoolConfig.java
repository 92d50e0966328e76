// Stand-in for the platform's Redis pool settings. Unset values keep Jedis' defaults.
package com.zoho.zcp.cache.cp.v100;

import com.zoho.zcp.cache.cp.v100.auth.CachePrivilege;

public class RedisPoolConfig {

    final int dbName;
    final int maxActiveConn;
    final int maxIdleConn;
    final int readTimeoutMillis;
    final int connectionTimeoutMillis;
    final long maxWaitMillis;
    final CachePrivilege cachePrivilege;
    final boolean ssl;
    final int redisPort;

    private RedisPoolConfig(Builder builder) {
        dbName = builder.dbName;
        maxActiveConn = builder.maxActiveConn;
        maxIdleConn = builder.maxIdleConn;
        readTimeoutMillis = builder.readTimeoutMillis;
        connectionTimeoutMillis = builder.connectionTimeoutMillis;
        maxWaitMillis = builder.maxWaitMillis;
        cachePrivilege = builder.cachePrivilege;
        ssl = builder.ssl;
        redisPort = builder.redisPort;
    }

    public static class Builder {

        private int dbName;
        private int maxActiveConn = 8;
        private int maxIdleConn = 8;
        private int readTimeoutMillis = 2000;
        private int connectionTimeoutMillis = 2000;
        private long maxWaitMillis = -1;
        private CachePrivilege cachePrivilege;
        private boolean ssl;
        private int redisPort = 6379;

        public Builder setDbName(int dbName) {
            this.dbName = dbName;
            return this;
        }

        public Builder setMaxActiveConn(int maxActiveConn) {
            this.maxActiveConn = maxActiveConn;
            return this;
        }

        public Builder setMaxIdleConn(int maxIdleConn) {
            this.maxIdleConn = maxIdleConn;
            return this;
        }

        public Builder setReadTimeoutMillis(int readTimeoutMillis) {
            this.readTimeoutMillis = readTimeoutMillis;
            return this;
        }

        public Builder setConnectionTimeoutMillis(int connectionTimeoutMillis) {
            this.connectionTimeoutMillis = connectionTimeoutMillis;
            return this;
        }

        public Builder setMaxWaitMillis(long maxWaitMillis) {
            this.maxWaitMillis = maxWaitMillis;
            return this;
        }

        public Builder setCachePrivilege(CachePrivilege cachePrivilege) {
            this.cachePrivilege = cachePrivilege;
            return this;
        }

        public Builder setSsl(boolean ssl) {
            this.ssl = ssl;
            return this;
        }

        public Builder setRedisPort(int redisPort) {
            this.redisPort = redisPort;
            return this;
        }

        public RedisPoolConfig build() {
            return new RedisPoolConfig(this);
        }
    }
}
