package com.zoho.security.agent.ratelimiter.server;

import com.zoho.jedis.v448.Jedis;
import com.zoho.jedis.v448.exceptions.JedisException;
import com.zoho.security.util.RedisUtil;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Common API used for communicating with the configured Redis servers (sentinel or cluster)
 */
public class RedisCacheAPI {
    
    /**
	 * Method is used to ping the Redis server. 
	 * @param cacheConfiguration 
	 * @return String
	 * @throws JedisException 
	 */
	public static String ping(CacheConfiguration cacheConfiguration) throws JedisException{
        // getConnection logs any failure and returns null instead of throwing, so a null
        // connection can reach RedisUtil here and in every method below.
        Jedis jedis = RedisConnectionPoolHandler.getConnection(cacheConfiguration);
		try{
			return RedisUtil.ping(jedis);
		}finally {
            // This runs in finally so the connection is returned even when the command throws.
            // Every method below uses the same pattern: one connection is borrowed per call and
            // returned at the end.
            RedisConnectionPoolHandler.returnRedis(jedis,cacheConfiguration);
		}
    }
    
    /**
	 * Set the Value int Redis for the given key with expire time in seconds
	 * @param key : Key to be used for storing the value in Redis
	 * @param value : Value to be stored in Redis
	 * @param expireTimeInSeconds : Expire time in seconds
	 * @throws JedisException : Exception caused by connection failure 
	 * 					or failed return cause by exhausted pool or failed return of broken resource
	 * 					or failure on returning the resource
	 */
	public static void setValueWithExpireTimeInSeconds(String key, String value, long expireTimeInSeconds, CacheConfiguration cacheConfiguration) throws JedisException {
        Jedis jedis =  RedisConnectionPoolHandler.getConnection(cacheConfiguration);
		try {
			// RedisUtil takes the expiry before the value, the reverse of this method's parameter
			// order. The expiry here is in seconds, unlike setExpireTime, which takes
			// milliseconds.
			RedisUtil.setValueWithExpireTimeInSeconds(key, expireTimeInSeconds, value, jedis);
		} finally {
            RedisConnectionPoolHandler.returnRedis(jedis,cacheConfiguration);
		}
    }
    
    /**
	 * Get the Value int Redis for the given key
	 * @param key : Key to be searched in Redis
	 * @return String
	 * @throws JedisException : Exception caused by connection failure 
	 * 					or failed return cause by exhausted pool or failed return of broken resource
	 * 					or failure on returning the resource
	 */
	public static String getValue(String key, CacheConfiguration cacheConfiguration) throws JedisException {
        Jedis jedis = RedisConnectionPoolHandler.getConnection(cacheConfiguration);
		try {
			return RedisUtil.getValue(key, jedis);
		} finally {
            RedisConnectionPoolHandler.returnRedis(jedis,cacheConfiguration);
		}
    }
    
    /**
	 * Delete the Value from Redis 
	 * @param key : Key to be deleted in Redis
	 * @throws JedisException : Exception caused by connection failure 
	 * 					or failed return cause by exhausted pool or failed return of broken resource
	 * 					or failure on returning the resource
	 */
	public static void deleteValue(String key, CacheConfiguration cacheConfiguration) throws JedisException {
        Jedis jedis = RedisConnectionPoolHandler.getConnection(cacheConfiguration);
		try {
			RedisUtil.deleteValue(key, jedis);
		} finally {
            RedisConnectionPoolHandler.returnRedis(jedis,cacheConfiguration);
		}
    }
    
    /**
	 * Perform Atomic Incrementation in Redis.
	 * This method uses increment command and that return the incremented output in single connection
	 * @param key : Key to be used for storing the value in Redis
	 * @param delta : Value to be incremented
	 * @return long : Incremented value
	 * @throws JedisException : Exception caused by connection failure 
	 * 					or failed return cause by exhausted pool or failed return of broken resource
	 * 					or failure on returning the resource
	 */
	public static long incrementAndGetValue(String key, long delta, CacheConfiguration cacheConfiguration) throws JedisException {
        Jedis jedis = RedisConnectionPoolHandler.getConnection(cacheConfiguration);
		try {
			// The increment and the read come back from one call on one connection. A separate
			// getValue would borrow another connection and could see increments made by other
			// callers in between.
			return RedisUtil.incrementAndGetValue(key, delta, jedis);
		}finally {
            RedisConnectionPoolHandler.returnRedis(jedis,cacheConfiguration);
		}
    }
    
    /**
	 * Set time to live for the given Key in Redis
	 * @param key : Key to be used for storing the value in Redis
	 * @param expireTimeInMilliSeconds : Expire time in milli seconds
	 * @throws JedisException : Exception caused by connection failure 
	 * 					or failed return cause by exhausted pool or failed return of broken resource
	 * 					or failure on returning the resource
	 */
	public static void setExpireTime(String key, long expireTimeInMilliSeconds, CacheConfiguration cacheConfiguration) throws JedisException {
        Jedis jedis = RedisConnectionPoolHandler.getConnection(cacheConfiguration);
		try {
			// The expiry here is in milliseconds; for example, a 60-second window is 60000 here
			// but 60 in setValueWithExpireTimeInSeconds.
			RedisUtil.setExpireTime(key, expireTimeInMilliSeconds, jedis);
		} finally {
            RedisConnectionPoolHandler.returnRedis(jedis,cacheConfiguration);
		}
    }
    
    /**
	 * Executes the LUA script
	 * @param redisLuaScript : EVALSHA which can invoke an unique LUA script
	 * @param keyCount : no of keys below count
	 * @param keyAndValues : Key And Values to be executed
	 * @return Object
	 * @throws JedisException 
	 */
	public static Object evalSHA(RedisLuaScript redisLuaScript, int keyCount, String[] keyAndValues, CacheConfiguration cacheConfiguration) throws JedisException {
        Jedis jedis = RedisConnectionPoolHandler.getConnection(cacheConfiguration);
		try{
			// The first keyCount entries of keyAndValues are passed as keys and the rest as
			// arguments. For example, keyCount 2 with {"a", "b", "10"} gives keys a and b and the
			// argument 10.
			return RedisUtil.evalSHA(redisLuaScript, keyCount, keyAndValues, jedis);
		}finally {
            RedisConnectionPoolHandler.returnRedis(jedis,cacheConfiguration);
		}
    }
    
    /**
	 * Executes the LUA script
	 * @param redisLuaScript : EVALSHA which can invoke an unique LUA script
	 * @param keys : Keys to be executed
	 * @param values : Values to be executed
	 * @return Object
	 * @throws JedisException 
	 */
	public static Object evalSHA(RedisLuaScript redisLuaScript, List<String> keys, List<String> values, CacheConfiguration cacheConfiguration) throws JedisException {
        Jedis jedis = RedisConnectionPoolHandler.getConnection(cacheConfiguration);
		try{
			// This is the same script call with keys and arguments given as separate lists, so no
			// key count is needed.
			return RedisUtil.evalSHA(redisLuaScript, keys, values, jedis);
		}finally {
            RedisConnectionPoolHandler.returnRedis(jedis,cacheConfiguration);
		}
    }
    
    /**
	 * Store the given value in the set using SADD. 
	 * @param key : Key to be used for storing the value in Redis
	 * @param value : Value to be added in to the set.
	 * @return long
	 * @throws JedisException : Exception caused by connection failure 
	 * 					or failed return cause by exhausted pool or failed return of broken resource
	 * 					or failure on returning the resource
	 */
	public static long addDataIntoSet(String key, String[] value, CacheConfiguration  cacheConfiguration) throws JedisException {
        Jedis jedis =  RedisConnectionPoolHandler.getConnection(cacheConfiguration);
		try {
			// Under SADD, only members not already in the set are counted, so adding only existing
			// members returns 0.
			return RedisUtil.addDataIntoSet(key, value, jedis);
		} finally {
            RedisConnectionPoolHandler.returnRedis(jedis,cacheConfiguration);
		}
    }
    
    /**
	 * Get value(s) in the set using SMEMBERS. 
	 * @param key : Key to be searched in Redis
	 * @return Set<String>
	 * @throws JedisException : Exception caused by connection failure 
	 * 					or failed return cause by exhausted pool or failed return of broken resource
	 * 					or failure on returning the resource
	 */
	public static Set<String> getDataSet(String key, CacheConfiguration cacheConfiguration) throws JedisException {
        Jedis jedis =  RedisConnectionPoolHandler.getConnection(cacheConfiguration);
		try {
			return RedisUtil.getDataSet(key, jedis);
		} finally {
            RedisConnectionPoolHandler.returnRedis(jedis,cacheConfiguration);
		}
    }
    
    /**
	 * Removes the Data from Redis 
	 * @param key : Key from which the data will be removed.
	 * @param value in the set using SREM
	 * @return long
	 * @throws JedisException : Exception caused by connection failure 
	 * 					or failed return cause by exhausted pool or failed return of broken resource
	 * 					or failure on returning the resource
	 */
	public static long removeDataFromSet(String key, String[] value, CacheConfiguration cacheConfiguration) throws JedisException{
        Jedis jedis =  RedisConnectionPoolHandler.getConnection(cacheConfiguration);
		try {
			// Under SREM, members that are not in the set are not counted, so removing only absent
			// members returns 0.
			return RedisUtil.removeDataFromSet(key, value, jedis);
		} finally {
            RedisConnectionPoolHandler.returnRedis(jedis,cacheConfiguration);
		}
    }
    
    /**
	 * Get All the fields and values of a hash key 
	 * @param key : Key to be searched in Redis
	 * @return Map<String, String>
	 * @throws JedisException : Exception caused by connection failure 
	 * 					or failed return cause by exhausted pool or failed return of broken resource
	 * 					or failure on returning the resource
	 */
	public static Map<String, String> getDataMap(String key, CacheConfiguration  cacheConfiguration) throws JedisException {
        Jedis jedis =  RedisConnectionPoolHandler.getConnection(cacheConfiguration);
		try {
			return RedisUtil.getDataMap(key, jedis);
		} finally {
            RedisConnectionPoolHandler.returnRedis(jedis,cacheConfiguration);
		}
    }
    
    /**
	 * Get value from the map of hash key 
	 * @param key : Key to be searched in Redis
	 * @param field : Hash field name in the key to get value
	 * @return String
	 * @throws JedisException : Exception caused by connection failure 
	 * 					or failed return cause by exhausted pool or failed return of broken resource
	 * 					or failure on returning the resource
	 */
	public static String getDataFromMap(String key, String field, CacheConfiguration cacheConfiguration) throws JedisException {
        Jedis jedis =  RedisConnectionPoolHandler.getConnection(cacheConfiguration);
		try {
			return RedisUtil.getDataFromMap(key, field, jedis);
		} finally {
            RedisConnectionPoolHandler.returnRedis(jedis,cacheConfiguration);
		}
    }

    
    /**
	 * Store the multiple fields and it's value in hash Redis key
	 * @param key : Key to be used for storing the data in Redis
	 * @param fieldVsValues : Fields and their corresponding values to stored in Key
	 * @throws JedisException : Exception caused by connection failure 
	 * 					or failed return cause by exhausted pool or failed return of broken resource
	 * 					or failure on returning the resource
	 */
	public static void putDataIntoMap(String key, Map<String, String> fieldVsValues, CacheConfiguration cacheConfiguration) throws JedisException {

		Jedis jedis =  RedisConnectionPoolHandler.getConnection(cacheConfiguration);

		try {
			RedisUtil.putDataIntoMap(key, fieldVsValues, jedis);
		} finally {
            RedisConnectionPoolHandler.returnRedis(jedis,cacheConfiguration);
		}
    }
    
    /**
	 * Store the field and it's value in hash Redis key only if the field not exists
	 * @param key : Key to be used for storing the data in Redis
	 * @param field : Hash field name.
	 * @param value : field value to be stored
	 * @throws JedisException : Exception caused by connection failure 
	 * 					or failed return cause by exhausted pool or failed return of broken resource
	 * 					or failure on returning the resource
	 */
	public static long putDataIntoMapIfNotExists(String key, String field, String value, CacheConfiguration cacheConfiguration) throws JedisException {
        Jedis jedis =  RedisConnectionPoolHandler.getConnection(cacheConfiguration);
		try {
			// An existing field keeps its value, so when callers race on the same field the first
			// value written stays.
			return RedisUtil.putDataIntoMapIfNotExists(key, field, value, jedis);
		} finally {
            RedisConnectionPoolHandler.returnRedis(jedis,cacheConfiguration);
		}
    }
}
