/*
 * Parses Redis connection settings from Properties in the constructor, so a bad number or an
 * unknown type fails at construction rather than at later use. Equality and hashing cover all
 * nineteen fields, while toString leaves out the password. Because pools are keyed by this value,
 * two configurations that differ only in, say, a timeout get separate pools.
 */
package com.zoho.security.agent.ratelimiter.server;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

/**
 * The Redis a rate limiter talks to: a sentinel-watched master or a cluster (the agent's own, or an
 * app team's SAS cluster). Pools are keyed by it, so equal configurations share one pool.
 */
public class CacheConfiguration {

    public enum ConfigurationType {
        REDIS_SENTINEL,
        REDIS_CLUSTER
    }

    /**
     * The constructor reads both the sentinel fields and the cluster fields whatever the type, and
     * checks neither group.
     */
    private final ConfigurationType configurationType;
    private final String masterName;
    /**
     * Insertion-ordered and free of duplicates; getSentinels returns this set itself.
     */
    private final Set<String> sentinels;
    private final String clusterIP;
    private final int clusterPort;
    private final boolean tlsEnabled;
    private final String poolName;
    private final boolean sasDependant;
    private final boolean appTeamCluster;
    private final int shard;
    private final String category;
    private final int db;
    private final int maxTotal;
    private final int maxIdle;
    private final int connectionTimeoutInMilliSeconds;
    private final int readTimeoutInMilliSeconds;
    private final int maxWaitTimeInMilliSeconds;
    private final String username;
    private final String password;

    /**
     * Reads one key per value; the README lists the keys and their defaults.
     */
    public CacheConfiguration(Properties properties) {
        // valueOf needs the exact constant name. A missing key passes null and throws
        // NullPointerException; any other name throws IllegalArgumentException.
        configurationType = ConfigurationType.valueOf(properties.getProperty("configurationType"));
        masterName = properties.getProperty("masterName");
        // Entries are not trimmed, and duplicates collapse. A missing key splits into one empty
        // string, which the next line removes. For example, "s1,,s2,s1" yields {s1, s2}.
        sentinels = new LinkedHashSet<>(Arrays.asList(properties.getProperty("sentinels", "").split(",")));
        sentinels.remove("");
        clusterIP = properties.getProperty("clusterIP");
        // Each numeric key goes through Integer.parseInt, so a blank or non-numeric value throws
        // NumberFormatException. Only an absent key falls back to its default, 6379 here.
        clusterPort = Integer.parseInt(properties.getProperty("clusterPort", "6379"));
        // An absent boolean key reads as false, as does any value other than a case-insensitive
        // "true".
        tlsEnabled = Boolean.parseBoolean(properties.getProperty("tlsEnabled"));
        poolName = properties.getProperty("poolName");
        sasDependant = Boolean.parseBoolean(properties.getProperty("sasDependant"));
        appTeamCluster = Boolean.parseBoolean(properties.getProperty("appTeamCluster"));
        shard = Integer.parseInt(properties.getProperty("shard", "0"));
        category = properties.getProperty("category");
        db = Integer.parseInt(properties.getProperty("db", "0"));
        // maxTotal and maxIdle default to 8, and the three timeouts below default to 2000 ms.
        maxTotal = Integer.parseInt(properties.getProperty("maxTotal", "8"));
        maxIdle = Integer.parseInt(properties.getProperty("maxIdle", "8"));
        connectionTimeoutInMilliSeconds = Integer.parseInt(properties.getProperty("connectionTimeoutInMilliSeconds", "2000"));
        readTimeoutInMilliSeconds = Integer.parseInt(properties.getProperty("readTimeoutInMilliSeconds", "2000"));
        maxWaitTimeInMilliSeconds = Integer.parseInt(properties.getProperty("maxWaitTimeInMilliSeconds", "2000"));
        username = properties.getProperty("username");
        password = properties.getProperty("password");
    }

    public ConfigurationType getConfigurationType() {
        return configurationType;
    }

    public String getMasterName() {
        return masterName;
    }

    public Set<String> getSentinels() {
        return sentinels;
    }

    public String getClusterIP() {
        return clusterIP;
    }

    public int getClusterPort() {
        return clusterPort;
    }

    public boolean isTlsEnabled() {
        return tlsEnabled;
    }

    public String getPoolName() {
        return poolName;
    }

    public boolean isSasDependant() {
        return sasDependant;
    }

    public boolean isAppTeamCluster() {
        return appTeamCluster;
    }

    public int getShard() {
        return shard;
    }

    public String getCategory() {
        return category;
    }

    public int getDb() {
        return db;
    }

    public int getMaxTotal() {
        return maxTotal;
    }

    public int getMaxIdle() {
        return maxIdle;
    }

    public int getConnectionTimeoutInMilliSeconds() {
        return connectionTimeoutInMilliSeconds;
    }

    public int getReadTimeoutInMilliSeconds() {
        return readTimeoutInMilliSeconds;
    }

    public int getMaxWaitTimeinMilliSeconds() {
        return maxWaitTimeInMilliSeconds;
    }

    public String getUsername() {
        return username;
    }

    /**
     * The password takes part in equals and hashCode but is left out of toString.
     */
    public String getPassword() {
        return password;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // This test also rejects null, since null is never an instance.
        if (!(o instanceof CacheConfiguration)) {
            return false;
        }
        CacheConfiguration other = (CacheConfiguration) o;
        // Sentinels compare as sets, so their order in the property string does not matter: "a,b"
        // equals "b,a".
        return configurationType == other.configurationType && Objects.equals(masterName, other.masterName)
                && sentinels.equals(other.sentinels) && Objects.equals(clusterIP, other.clusterIP)
                && clusterPort == other.clusterPort && tlsEnabled == other.tlsEnabled
                && Objects.equals(poolName, other.poolName) && sasDependant == other.sasDependant
                && appTeamCluster == other.appTeamCluster && shard == other.shard
                && Objects.equals(category, other.category) && db == other.db && maxTotal == other.maxTotal
                && maxIdle == other.maxIdle && connectionTimeoutInMilliSeconds == other.connectionTimeoutInMilliSeconds
                && readTimeoutInMilliSeconds == other.readTimeoutInMilliSeconds
                && maxWaitTimeInMilliSeconds == other.maxWaitTimeInMilliSeconds
                && Objects.equals(username, other.username) && Objects.equals(password, other.password);
    }

    @Override
    public int hashCode() {
        // Hashes the same nineteen fields that equals compares, and the sentinel set's hash
        // ignores order just as its equality does.
        return Objects.hash(configurationType, masterName, sentinels, clusterIP, clusterPort, tlsEnabled, poolName,
                sasDependant, appTeamCluster, shard, category, db, maxTotal, maxIdle, connectionTimeoutInMilliSeconds,
                readTimeoutInMilliSeconds, maxWaitTimeInMilliSeconds, username, password);
    }

    /**
     * Every value but the password.
     */
    @Override
    public String toString() {
        // The username is printed, but the password is not.
        return "CacheConfiguration[configurationType=" + configurationType + ", masterName=" + masterName
                + ", sentinels=" + sentinels + ", clusterIP=" + clusterIP + ", clusterPort=" + clusterPort
                + ", tlsEnabled=" + tlsEnabled + ", poolName=" + poolName + ", sasDependant=" + sasDependant
                + ", appTeamCluster=" + appTeamCluster + ", shard=" + shard + ", category=" + category + ", db=" + db
                + ", maxTotal=" + maxTotal + ", maxIdle=" + maxIdle + ", connectionTimeoutInMilliSeconds="
                + connectionTimeoutInMilliSeconds + ", readTimeoutInMilliSeconds=" + readTimeoutInMilliSeconds
                + ", maxWaitTimeInMilliSeconds=" + maxWaitTimeInMilliSeconds + ", username=" + username + "]";
    }
}
