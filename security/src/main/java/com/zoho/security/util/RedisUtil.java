package com.zoho.security.util;

import com.zoho.jedis.v448.Jedis;
import com.zoho.jedis.v448.exceptions.JedisException;
import com.zoho.jedis.v448.params.ScanParams;
import com.zoho.jedis.v448.resps.ScanResult;
import com.zoho.security.agent.AgentBroker;
import com.zoho.security.agent.error.WAFAgentException;
import com.zoho.security.agent.ratelimiter.server.RedisLuaScript;
import com.zoho.zcp.cache.cp.v100.ConnectionPoolFactory;
import com.zoho.zcp.cache.cp.v100.ConnectionPoolHandler;
import com.zoho.zcp.cache.cp.v100.RedisPoolConfig;
import com.zoho.zcp.cache.cp.v100.auth.CachePrivilege;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RedisUtil {
	
	
	private static final Logger LOGGER = Logger.getLogger(RedisUtil.class.getName());
	private static final String POOL_NAME_PREFIX = "WAF_REDIS_DB_";
	private static final int MAX_ACTIVE_CONNECTION = 10;
	private static final int READ_TIMEOUT = 500;
	public static final int WAF_SERVER_REDISDB_NUMBER=1;
	public static final int AMW_REDISDB_NUMBER=2;
	
	private static Map<Integer, String> dbVsPoolName = new ConcurrentHashMap<>();
	private static volatile ConnectionPoolHandler connectionPoolHandler;
	
	public static String getAppName() throws WAFAgentException{
        return AgentBroker.getInstance().getAgentBootConfig().getAppName();
    }
	
	/**
	 * Initialize Redis connection pool by DB number
	 * @param db DB Number 
	 */
	private static void initRedisConnectionPoolHandler(int db) {
		String poolName = POOL_NAME_PREFIX + db;
		try {
			if (!dbVsPoolName.containsKey(db)) {
				synchronized (dbVsPoolName) {
					if(!dbVsPoolName.containsKey(db)) {
						connectionPoolHandler = ConnectionPoolFactory.getInstance(getAppName());
						connectionPoolHandler.initSasCache();	
						RedisPoolConfig.Builder redisPoolConfigBuilder = new RedisPoolConfig.Builder();
						redisPoolConfigBuilder.setDbName(db);
						redisPoolConfigBuilder.setMaxActiveConn(MAX_ACTIVE_CONNECTION);
						redisPoolConfigBuilder.setReadTimeoutMillis(READ_TIMEOUT);
						redisPoolConfigBuilder.setCachePrivilege(CachePrivilege.SAS_READ_WRITE);
						connectionPoolHandler.initializeJedisPool(poolName, redisPoolConfigBuilder.build());
						dbVsPoolName.put(db, poolName);
					}
				}
			}
		} catch (Exception e) {
			
			LOGGER.log(Level.SEVERE, "Exception in initializing redis connection pool handler for db ''{0}'' : {1}",
					new Object[] { db, e.getMessage()});
		}
	}

	/**
	 * Method used to get Redis connection
	 * @return the Redis connection
	 */
	private static Jedis getConnection(int db) {
		Jedis jedis = null;
		try {
			if (!dbVsPoolName.containsKey(db)) {
				initRedisConnectionPoolHandler(db);
			}
			jedis = connectionPoolHandler.getRedisConnection(dbVsPoolName.get(db));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in getting redis pool ''{0}'' connection : {1}",
					new Object[] { dbVsPoolName.get(db), e.getMessage()});
		}
		return jedis;
	}

	/**
	 * Method used to perform the 'INFO' operation in Redis
	 * Returns server's information and statistics by taking no parameters.
	 * @return the operation response; null if not performed
	 */
	public static String getInfo() {

		String info = null;
		Jedis jedis = null;
		try 
		{
			jedis = getConnection(WAF_SERVER_REDISDB_NUMBER);
			if (!isValid(jedis)) {
				return info;
			}
			info = jedis.info();
		} 
		catch (JedisException e) {
			LOGGER.log(Level.SEVERE,
					"JedisException occurred while performing the operation ''INFO''. Error-msg: {0}, Cause: {1}",
					new Object[] { e.getMessage(), e.getCause() });
			throw e;
		}
		finally {
			if (jedis != null) {
				connectionPoolHandler.returnRedis(jedis);
			}
		}
		return info;
	}
	
	/**
	 * Method used to perform the get operation in Redis
	 * @param key	the key
	 * @param db	db number
	 * @return the string value for this key; null if key not exists
	 */
	public static String getValue(String key, int db) throws JedisException {
		Jedis jedis = getConnection(db);
		try {
			return getValue(key, jedis);
		}finally {
			if (jedis != null) {
				connectionPoolHandler.returnRedis(jedis);
			}
		}
	}

	/**
	 * Method used to perform the get operation in Redis
	 * @param key	the key
	 * @param jedis	the connection
	 * @return the string value for this key; null if key not exists
	 */
	public static String getValue(String key, Jedis jedis) throws JedisException
	{
		String value = null;
		try {
			if(!isValid(jedis) || !jedis.exists(key)) {
				return value;
			}
			value = jedis.get(key);
		}
		catch(JedisException e){
			LOGGER.log(Level.SEVERE,
					"JedisException occurred while performing the operation ''GET''. Error-msg: {0}, Cause: {1}",
					new Object[] { e.getMessage(), e.getCause() });
			throw e;
		}
		return value;
	}

	/**
	 * Method used to perform the incrBy operation in Redis
	 * @param key	the key
	 * @param count the increment count positive or negative
	 * @param db db number
	 * @return the value of key after the increment
	 */
	public static long incrementAndGetValue(String key, long count, int db) throws JedisException {
		Jedis jedis = getConnection(db);
		try {
			return incrementAndGetValue(key, count, jedis);
		}finally {
			if (jedis != null) {
				connectionPoolHandler.returnRedis(jedis);
			}
		}
	}

	/**
	 * Method used to perform the incrBy operation in Redis
	 * @param key	the key
	 * @param count the increment count positive or negative
	 * @param jedis	the connection
	 * @return the value of key after the increment
	 */
	public static long incrementAndGetValue(String key, long count, Jedis jedis) throws JedisException
	{
		long value = -1l;
		try {
			if(!isValid(jedis)) {
				return value;
			}
			value = jedis.incrBy(key, count);
		}
		catch(JedisException e) {
			LOGGER.log(Level.SEVERE,
					"JedisException occurred while performing the operation ''INCRBY''. Error-msg: {0}, Cause: {1}",
					new Object[] { e.getMessage(), e.getCause() });
			throw e;
		}
		return value;
	}

	/**
	 * Method used to find the keys matching a pattern, using the redis SCAN operation
	 * eg. status:*
	 * @param pattern glob-style pattern for search key
	 * @param db db number
	 * @return the set of keys
	 */
	public static Set<String> getKeys(String pattern, int db) throws JedisException {
		Jedis jedis = null;
		Set<String> value = new HashSet<>();
		// Keep values greater than 0
		// 100 as default
		int scanCount = 100;
		try {
			jedis = getConnection(db);
			if (!isValid(jedis)) {
				return value;
			}
			ScanParams scanParams = new ScanParams().match(pattern).count(scanCount);
			String cursor = ScanParams.SCAN_POINTER_START;
			ScanResult<String> scanResult;
			do {
				scanResult = jedis.scan(cursor, scanParams);
				cursor = scanResult.getCursor();
				value.addAll(scanResult.getResult());
			} while (!scanResult.isCompleteIteration());
		} catch (JedisException e) {
			LOGGER.log(Level.SEVERE,
					"JedisException occurred while performing the operation ''KEYS''. Error-msg: {0}, Cause: {1}",
					new Object[] { e.getMessage(), e.getCause() });
			throw e;
		} finally {
			if (jedis != null) {
				connectionPoolHandler.returnRedis(jedis);
			}
		}
		return value;
	}
	/**
	 * Method used to perform the redis set expiry and value operation
	 * Set a key's time to live in seconds
	 * eg. setex("mykey", 10, "Hello"); => Set mykey to hello with expiration of 10 seconds
	 *
	 * @param key   the key space to expire
	 * @param expireTimeInSeconds   the time to live in seconds
	 * @param value the String value
	 * @param db db number
	 */
	public static void setValueWithExpireTimeInSeconds(String key, long expireTimeInSeconds, String value, int db)
			throws JedisException {
		Jedis jedis = getConnection(db);
		try {
			setValueWithExpireTimeInSeconds(key, expireTimeInSeconds, value, jedis);
		}
		finally {
			if (jedis != null) {
				connectionPoolHandler.returnRedis(jedis);
			}
		}
	}
	/**
	 * Method used to perform the redis set expiry and value operation
	 * Set a key's time to live in seconds
	 * eg. setex("mykey", 10, "Hello"); => Set mykey to hello with expiration of 10 seconds
	 * @param key	the key space to expire
	 * @param expireTimeInSeconds	the time to live in seconds
	 * @param value	the String value
	 * @param jedis	the connection
	 */
	public static void setValueWithExpireTimeInSeconds(String key, long expireTimeInSeconds, String value, Jedis jedis)
			throws JedisException {
		try {
			if (isValid(jedis)) {
				jedis.setex(key, expireTimeInSeconds, value);
			}
		} catch (JedisException e) {
			LOGGER.log(Level.SEVERE,
					"JedisException occurred while performing the operation ''SETEX''. Error-msg: {0}, Cause: {1}",
					new Object[]{e.getMessage(), e.getCause()});
			throw e;
		}
	}

	/**
	 * Method used to perform the redis PEXPIRE operation
	 * Set a timeout on key, After the timeout has expired, the key will automatically be deleted
	 *
	 * @param key   the key space to expire
	 * @param expireTimeInMilliSeconds  the time to live in milliseconds
	 * @param db db number
	 */
	public static void setExpireTime(String key, long expireTimeInMilliSeconds, int db) throws JedisException {
		Jedis jedis = getConnection(db);
		try {
			setExpireTime(key, expireTimeInMilliSeconds, jedis);
		}
		finally {
			if (jedis != null) {
				connectionPoolHandler.returnRedis(jedis);
			}
		}
	}

	/**
	 * Method used to perform the redis PEXPIRE operation
	 * Set a timeout on key, After the timeout has expired, the key will automatically be deleted
	 *
	 * @param key   the key space to expire
	 * @param expireTimeInMilliSeconds  the time to live in milliseconds
	 * @param jedis the connection
	 */
	public static void setExpireTime(String key, long expireTimeInMilliSeconds, Jedis jedis) throws JedisException {
		try {
			if (isValid(jedis)) {
				jedis.pexpire(key, expireTimeInMilliSeconds);
			}
		} catch (JedisException e) {
			LOGGER.log(Level.SEVERE,
					"JedisException occurred while performing the operation ''PEXPIREAT''. Error-msg: {0}, Cause: {1}",
					new Object[]{e.getMessage(), e.getCause()});
			throw e;
		}
	}

	public static Long getExpiryTime(String key, int db)
			throws JedisException {
		Jedis jedis = null;
		
		try {
			jedis = getConnection(db);
			if (isValid(jedis) && jedis.exists(key)) {
				return jedis.ttl(key);
			}
		} catch (JedisException e) {
			LOGGER.log(Level.SEVERE,
					"JedisException occurred while performing the operation ''TTL''. Error-msg: {0}, Cause: {1}",
					new Object[]{e.getMessage(), e.getCause()});
			throw e;
		} finally {
			if (jedis != null) {
				connectionPoolHandler.returnRedis(jedis);
			}
		}
		return -1L;
	}
	/**
	 * Method used to perform the delete operation in Redis
	 *
	 * @param key	the key
	 * @param db db number
	 * @return the response count; 1 if key exists and removed otherwise 0
	 */
	public static Long deleteValue(String key, int db) throws JedisException {
		Jedis jedis = getConnection(db);
		try {
			return deleteValue(key, jedis);
		}finally {
			if (jedis != null) {
				connectionPoolHandler.returnRedis(jedis);
			}
		}
	}

	/**
	 * Method used to perform the delete operation in Redis
	 *
	 * @param key	the key
	 * @param jedis	the connection
	 * @return the response count; 1 if key exists and removed otherwise 0
	 */
	public static Long deleteValue(String key, Jedis jedis) throws JedisException {
		Long response = 0L;
		try {
			if (isValid(jedis)) {
				response = jedis.del(key);
				LOGGER.log(Level.INFO, "key : {0} , delete response : {1}", new Object[] { key, response });
			}
		} catch (JedisException e) {
			LOGGER.log(Level.SEVERE,
					"JedisException occurred while performing the operation ''DEL''. Error-msg: {0}, Cause: {1}",
					new Object[] { e.getMessage(), e.getCause() });
			throw e;
		}
		return response;
	}
	
	/**
	 * Method used to perform the evalsha operation in Redis
	 * @param luaScript   the script whose SHA1 digest is in the script cache.
	 * @param keyCount The number of keys that will be passed in.
	 * @param params The keys followed by the arguments.
	 * @param db db number
	 * @return the script result; null if not performed
	 */
	public static Object evalSHA(RedisLuaScript luaScript , int keyCount , String[] params , int db) throws JedisException {
		Jedis jedis = getConnection(db);
		try {
			return evalSHA(luaScript,keyCount,params,jedis);
		}finally {
			if (jedis != null) {
				connectionPoolHandler.returnRedis(jedis);
			}
		}
	}

	/**
	 * Method used to perform the evalsha operation in Redis
	 *
	 * @param luaScript   the script whose SHA1 digest is in the script cache.
	 * @param keyCount The number of keys that will be passed in.
	 * @param params The keys followed by the arguments.
	 * @param jedis The connection.
	 * @return the script result; null if not performed
	 */
	public static Object evalSHA(RedisLuaScript luaScript,int keyCount , String[] params , Jedis jedis) throws JedisException {
		if(luaScript==null) {
			LOGGER.log(Level.WARNING, "Null Lua script not sent to Redis");
			return null;
		}
		Object info = null;
		try {
			if(isValid(jedis) && luaScript.getScriptSha1Hash(jedis) != null) {
				info = jedis.evalsha(luaScript.getScriptSha1Hash(jedis),keyCount,params);
			}
		}
		catch(JedisException e) {
			LOGGER.log(Level.SEVERE,
					"JedisException occurred while performing the operation ''evalsha''. Error-msg: {0}, Cause: {1}",
					new Object[] { e.getMessage(), e.getCause() });
			throw e;
		}
		return info;
	}
	
	/**
	 * Method used to perform the evalsha operation in Redis
	 * @param luaScript   the script whose SHA1 digest is in the script cache.
	 * @param keys key list to Redis.
	 * @param args args list to Redis.
	 * @param db db number
	 * @return the script result; null if not performed
	 */
	public static Object evalSHA(RedisLuaScript luaScript , List<String> keys , List<String> args , int db) throws JedisException {
		Jedis jedis = getConnection(db);
		try {
			return evalSHA(luaScript,keys,args,jedis);
		}finally {
			if (jedis != null) {
				connectionPoolHandler.returnRedis(jedis);
			}
		}
	}
		
	/**
	 * Method used to perform the evalsha operation in Redis
	 *
	 * @param luaScript   the script whose SHA1 digest is in the script cache.
	 * @param keys key list to Redis.
	 * @param args args list to Redis.
	 * @param jedis The connection.
	 * @return the script result; null if not performed
	 */
	public static Object evalSHA(RedisLuaScript luaScript, List<String> keys , List<String> args ,  Jedis jedis) throws JedisException {
		if(luaScript==null) {
			LOGGER.log(Level.WARNING, "Null Lua script not sent to Redis");
			return null;
		}
		Object info = null;
		try 
		{
			if(isValid(jedis) && luaScript.getScriptSha1Hash(jedis) != null) {
				info = jedis.evalsha(luaScript.getScriptSha1Hash(jedis),keys,args);
			}
		}
		catch(JedisException e) {
			LOGGER.log(Level.SEVERE,
					"JedisException occurred while performing the operation ''evalsha''. Error-msg: {0}, Cause: {1}",
					new Object[] { e.getMessage(), e.getCause() });
			throw e;
		}
		return info;
	}

	/**
	 * Method used to perform HMSET operation in Redis
	 * @param key	the key
	 * @param dataMap	the map of the data to store
	 * @param db db number
	 */
	public static void putDataIntoMap(String key, Map<String, String> dataMap, int db) throws JedisException {
		Jedis jedis = getConnection(db);
		try {
			putDataIntoMap(key, dataMap, jedis);
		}finally {
			if (jedis != null) {
				connectionPoolHandler.returnRedis(jedis);
			}
		}
	}
	/**
	 * Method used to perform HMSET operation in Redis
	 * @param key	the key
	 * @param dataMap	the map of the data to store
	 * @param jedis	the connection
	 */
	public static void putDataIntoMap(String key, Map<String, String> dataMap, Jedis jedis) throws JedisException
	{
		try {
			if(isValid(jedis)) {
				jedis.hmset(key, dataMap);
			}
		}
		catch(JedisException e) {
			LOGGER.log(Level.SEVERE,
					"JedisException occurred while performing the operation ''HMSET''. Error-msg: {0}, Cause: {1}",
					new Object[] { e.getMessage(), e.getCause() });
			throw e;
		}
	}

	/**
	 * Method used to perform HSETNX operation in Redis
	 * @param key	the key
	 * @param field	the field
	 * @param value	the value
	 * @param db db number
	 * @return 1 if field is a new field in the hash and value was set, 0 if field already exists in the hash and no operation was performed
	 */
	public static long putDataIntoMapIfNotExists(String key, String field, String value, int db)throws JedisException {
		Jedis jedis = getConnection(db);
		try {
			return putDataIntoMapIfNotExists(key, field, value, jedis);
		}finally {
			if (jedis != null) {
				connectionPoolHandler.returnRedis(jedis);
			}
		}
	}
	/**
	 * Method used to perform HSETNX operation in Redis
	 * @param key	the key
	 * @param field	the field
	 * @param value	the value
	 * @param jedis	the connection
	 * @return 1 if field is a new field in the hash and value was set, 0 if field already exists in the hash and no operation was performed
	 */
	public static long putDataIntoMapIfNotExists(String key, String field, String value, Jedis jedis) throws JedisException
	{
		try {
			if(!isValid(jedis)) {
				return -1;
			}
			return jedis.hsetnx(key, field, value);
		}
		catch(JedisException e) {
			LOGGER.log(Level.SEVERE,
					"JedisException occurred while performing the operation ''HSETNX''. Error-msg: {0}, Cause: {1}",
					new Object[] { e.getMessage(), e.getCause() });
			throw e;
		}
	}

	/**
	 * Method used to perform SADD operation in Redis
	 * @param key	the key
	 * @param members	the array of the members
	 * @param db db number
	 * @return the number of the elements that were added to the set, not including all the elements already present into the set
	 */
	public static long addDataIntoSet(String key, String[] members, int db) throws JedisException {
		Jedis jedis = getConnection(db);
		try {
			return addDataIntoSet(key, members, jedis);
		}finally {
			if (jedis != null) {
				connectionPoolHandler.returnRedis(jedis);
			}
		}
	}
	/**
	 * Method used to perform SADD operation in Redis
	 * @param key	the key
	 * @param members	the array of the members
	 * @param jedis	the connection
	 * @return the number of the elements that were added to the set, not including all the elements already present into the set
	 */
	public static long addDataIntoSet(String key, String[] members, Jedis jedis) throws JedisException
	{
		try {
			if(!isValid(jedis)) {
				return -1;
			}
			return jedis.sadd(key, members);
		}
		catch(JedisException e) {
			LOGGER.log(Level.SEVERE,
					"JedisException occurred while performing the operation ''SADD''. Error-msg: {0}, Cause: {1}",
					new Object[] { e.getMessage(), e.getCause() });
			throw e;
		}
	}
	/**
	 * Method used to perform SMEMBERS operation in Redis
	 * @param key	the key
	 * @param db db number
	 * @return  all elements of this set in a collection
	 */
	public static Set<String> getDataSet(String key, int db) throws JedisException {
		Jedis jedis = getConnection(db);
		try {
			return getDataSet(key, jedis);
		}finally {
			if (jedis != null) {
				connectionPoolHandler.returnRedis(jedis);
			}
		}
	}
	/**
	 * Method used to perform SMEMBERS operation in Redis
	 * @param key	the key
	 * @param jedis	the connection
	 * @return  all elements of this set in a collection
	 */
	public static Set<String> getDataSet(String key, Jedis jedis) throws JedisException
	{
		try {
			if(!isValid(jedis) || !jedis.exists(key)) {
				return null;
			}
			return jedis.smembers(key);
		}
		catch(JedisException e) {
			LOGGER.log(Level.SEVERE,
					"JedisException occurred while performing the operation ''SMEMBERS''. Error-msg: {0}, Cause: {1}",
					new Object[] { e.getMessage(), e.getCause() });
			throw e;
		}
	}
	/**
	 * Method used to perform SREM operation in Redis
	 * @param key	the key
	 * @param members	the array of the members
	 * @param db db number
	 * @return the number of the elements that were removed, not including all the elements already absent from the set
	 */
	public static long removeDataFromSet(String key, String[] members, int db) throws JedisException {
		Jedis jedis = getConnection(db);
		try {
			return removeDataFromSet(key, members, jedis);
		}finally {
			if (jedis != null) {
				connectionPoolHandler.returnRedis(jedis);
			}
		}
	}
	/**
	 * Method used to perform SREM operation in Redis
	 * @param key	the key
	 * @param members	the array of the members
	 * @param jedis	the connection
	 * @return the number of the elements that were removed, not including all the elements already absent from the set
	 */
	public static long removeDataFromSet(String key, String[] members, Jedis jedis) throws JedisException
	{
		try {
			if(!isValid(jedis)) {
				return -1;
			}
			return jedis.srem(key, members);
		}
		catch(JedisException e) {
			LOGGER.log(Level.SEVERE,
					"JedisException occurred while performing the operation ''SREM''. Error-msg: {0}, Cause: {1}",
					new Object[] { e.getMessage(), e.getCause() });
			throw e;
		}
	}
	/**
	 * Method used to perform HGETALL operation in Redis
	 * @param key the key
	 * @param db db number
	 * @return the map containing all the fields and values specified
	 */
	public static Map<String, String> getDataMap(String key, int db) throws JedisException {
		Jedis jedis = getConnection(db);
		try {
			return getDataMap(key, jedis);
		}finally {
			if (jedis != null) {
				connectionPoolHandler.returnRedis(jedis);
			}
		}
	}
	/**
	 * Method used to perform HGETALL operation in Redis
	 * @param key the key
	 * @param jedis the connection
	 * @return the map containing all the fields and values specified
	 */
	public static Map<String, String> getDataMap(String key, Jedis jedis) throws JedisException
	{
		if(key==null) {
			LOGGER.log(Level.WARNING, "Null key not sent to Redis");
			return null;
		}
		try {
			if(!isValid(jedis)) {
				return null;
			}
			return jedis.hgetAll(key);
		}
		catch(JedisException e) {
			LOGGER.log(Level.SEVERE,
					"JedisException occurred while performing the operation ''HGETALL''. Error-msg: {0}, Cause: {1}",
					new Object[] { e.getMessage(), e.getCause() });
			throw e;
		}
	}
	/**
	 * Method used to perform the HGET operation in Redis
	 * @param key	the key
	 * @param field	the field
	 * @param db db number
	 * @return the value specified for this field; null if key or field not exists
	 */
	public static String getDataFromMap(String key,String field, int db) throws JedisException {
		Jedis jedis = getConnection(db);
		try {
			return getDataFromMap(key, field, jedis);
		}finally {
			if (jedis != null) {
				connectionPoolHandler.returnRedis(jedis);
			}
		}
	}
	/**
	 * Method used to perform the HGET operation in Redis
	 * @param key	the key
	 * @param field	the field
	 * @param jedis	the connection
	 * @return the value specified for this field; null if key or field not exists
	 */
	public static String getDataFromMap(String key,String field, Jedis jedis) throws JedisException
	{
		if(key==null) {
			LOGGER.log(Level.WARNING, "Null key not sent to Redis");
			return null;
		}
		try {
			if(!isValid(jedis)) {
				return null;
			}
			return jedis.hget(key, field);
		}
		catch(JedisException e) {
			LOGGER.log(Level.SEVERE,
					"JedisException occurred while performing the operation ''HGET''. Error-msg: {0}, Cause: {1}",
					new Object[] { e.getMessage(), e.getCause() });
			throw e;
		}
	}
	/**
	 * Method used to perform the PING operation in Redis
	 * @return the response; null if not performed
	 */
	public static String ping() throws JedisException
	{
		Jedis jedis = getConnection(WAF_SERVER_REDISDB_NUMBER);
		try {
			return ping(jedis);
		}
		finally {
			if (jedis != null) {
				connectionPoolHandler.returnRedis(jedis);
			}
		}
	}
	/**
	 * Method used to perform the PING operation in Redis
	 * @param jedis	the connection
	 * @return the response; null if not performed
	 */
	public static String ping(Jedis jedis) throws JedisException
	{
		try {
			if(!isValid(jedis)) {
				return null;
			}
			return jedis.ping();
		}
		catch(JedisException e) {
			LOGGER.log(Level.SEVERE,
					"JedisException occurred while performing the operation ''PING''. Error-msg: {0}, Cause: {1}",
					new Object[] { e.getMessage(), e.getCause() });
			throw e;
		}
	}


	protected static boolean isValid(Object value)
	{
		return (value != null && !value.equals("null") && !value.equals(""));
	}

	public static void execute(Consumer<Jedis> consumer) {
		Jedis jedis = null;
		try {
			jedis = getConnection(WAF_SERVER_REDISDB_NUMBER);
			if (isValid(jedis))
			{
				consumer.accept(jedis);
			}
		} catch (JedisException e) {
			LOGGER.log(Level.SEVERE,
					"JedisException occurred while performing the operation of consumer. Error-msg: {0}, Cause: {1}",
					new Object[] { e.getMessage(), e.getCause() });
			throw e;
		} finally {
			if (jedis != null) {
				connectionPoolHandler.returnRedis(jedis);
			}
		}
	}
}
