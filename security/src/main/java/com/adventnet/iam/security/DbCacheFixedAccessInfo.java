/*
 * Counts accesses for a group of throttle rules in fixed time windows, keeping one in-memory
 * window frame per rule whose starting count is read from a Redis counter keyed by the window's
 * start time. tryLock drives the flow: it keeps an unexpired lock, otherwise calls
 * lockAccessWhenViolatesThreshold, which fetches or rolls over each rule's frame through
 * getTimeFrame and createTimeFrame, increments it and locks when a threshold is exceeded. The key
 * list, the frame array and the per-duration counts are all matched by position, so they rely on
 * the rule map keeping one iteration order. When the Redis side throws CircuitBreakerException,
 * the app-server throttle decides the lock instead.
 */
package com.adventnet.iam.security;

import com.zoho.security.agent.ratelimiter.TimeFrame;
import com.zoho.security.agent.ratelimiter.TimeUtil;
import com.zoho.security.agent.ratelimiter.server.CacheConfiguration;
import com.zoho.security.agent.ratelimiter.server.RedisCacheAPI;
import com.zoho.zcp.cb.v100.CircuitBreakerException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DbCacheFixedAccessInfo extends DbCacheAccessInfo
{
	public static final LRUCacheMap<String, DbCacheFixedAccessInfo> ACCESSINFO_CACHE = new LRUCacheMap<>(1000000, 100000, 1, TimeUnit.HOURS);
	
	/**
	 * throttlesRule is already set here because the superclass constructor runs before subclass
	 * field initializers; the array has one slot per rule, filled lazily.
	 */
	protected final FixedTimeFrame[] throttleTimeFrameArray = new FixedTimeFrame[throttlesRule.getThrottleRuleMap().size()];
	/**
	 * With 3 rules this is 12 + 96 = 108.
	 */
	protected final int weight = 12 + (32 * throttleTimeFrameArray.length);
	
	protected int redisCountFactor = 10;
	protected int redisTimeFactor = 10;
	protected long redisCountLimit = -1L;
	protected long redisTimeIntervalInMillis = -1L;
	protected int initialThresholdPercent = 50;
	protected int secondaryThresholdPercent = 80;
	protected long expireUnixTimeInMillis = -1L;
	protected List<String> throttleUniquekeyList = null;
	protected String key;
	
	DbCacheFixedAccessInfo(String throttlesKey, ThrottlesRule throttlesRule, CacheConfiguration cacheConfiguration)
	{
		super(throttlesKey, throttlesRule, cacheConfiguration);
		throttleUniquekeyList = constructAndGetKeys();
		key = throttlesRule.getKey();
	}

	@Override
	public synchronized AccessInfoLock tryLock(long currentAccessTimeInMillis, int throttleCreditScore)
	{
		AccessInfoLock lock = null;
		try
		{
			this.throttleCreditScore = throttleCreditScore;
			if (isLocked()) 
			{
				if(!isLockReleasedNow(currentAccessTimeInMillis)) 
				{
					return this.lock;
				}
				else 
				{
					unLock();
				}
			}
			lock = lockAccessWhenViolatesThreshold(currentAccessTimeInMillis);
		}
		catch (CircuitBreakerException exp)
		{
			lock = applyAppserverThrottle(throttlesRule, actualThrottlesKey, currentAccessTimeInMillis,throttleCreditScore);
		}
		this.lock = lock;
		setAccessInfoExpireTime(currentAccessTimeInMillis);
		return this.lock;
	}
	
	@Override
	public void unLock() 
	{
		this.lock=null;
		if(this.agentWindowInfo!=null) {
			this.agentWindowInfo.unLock();
		}
	}
	
	/**
	 * The Redis hash-based lock lookup and setLockInfo are no-ops here; lock state lives only in
	 * this object.
	 */
	@Override
	protected Map<String, String> fetchInfoFromRedis(long currentAccessTimeInMillis, boolean validateAndLock)
	{
		return null;
	}
	
	@Override
	public int getAccessCount(long throttleDuration)
	{
		AccessInfoLock lock = getLock();
		if(lock == null)
		{
			Calendar currentCalendar = Calendar.getInstance();
			currentCalendar.setTimeInMillis(System.currentTimeMillis());
			String throttleRedisKey = new DbCacheFixedWindowKeyInfo(throttleDuration, currentCalendar).getRedisThrottleKey();
			return getCountFromRedis(throttleRedisKey);
		}
		return ((FixedWindowAccessInfoLock)lock).getViolatedTimeFrame().getAccessCount();
	}
	
	/**
	 * Gives 0 when the value fails SecurityUtil.isValid, e.g. a key not yet written for a new
	 * window.
	 */
	protected int getCountFromRedis(String throttleKey)
	{
		String accessCountInfo = RedisCacheAPI.getValue(throttleKey, cacheConfiguration);
		if(SecurityUtil.isValid(accessCountInfo))
		{
			return Integer.parseInt(accessCountInfo);
		}
		return 0;
	}
	
	@Override
	public AccessInfoLock getLock() 
	{
		return this.lock;
	}
	
	/**
	 * Keys are built in the rule map's iteration order so index i matches
	 * throttleTimeFrameArray[i].
	 */
	private List<String> constructAndGetKeys() 
	{
		List<String> keys = new ArrayList<String>();
		for(ThrottleRule throttleRule : throttlesRule.getThrottleRuleMap().values())
		{
			keys.add(constructThrottleUniqueKey(throttleRule));
		}
		return keys;
	}

	@Override
	protected void setLockInfo(Map<String, String> info, boolean isLockedNow)
	{
		
	}

	@Override
	protected boolean isLockPeriodExpired(long currentAccessTimeInMillis, AccessInfoLock lock)
	{
		return !(((FixedWindowAccessInfoLock)lock).getViolatedTimeFrame().isTimeInRange(currentAccessTimeInMillis));
	}
	
	protected boolean isLockReleasedNow(long currentAccessTimeInMillis)
	{
		if (!isLockPeriodExpired(currentAccessTimeInMillis, lock))
		{
			return false;
		}
		return true;
	}
	
	@Override
	protected boolean isLocked() 
	{
		return this.lock!=null;
	}

	private AccessInfoLock lock(ThrottleRule violatedThrottle, long violatedTimeInMillis, TimeFrame violatedTimeFrame)
	{
		return new FixedWindowAccessInfoLock(throttlesRule, violatedThrottle, violatedTimeInMillis, violatedTimeFrame);
	}
	
	protected AccessInfoLock lockAccessWhenViolatesThreshold(long currentAccessTimeInMillis) 
	{
		AccessInfoLock lock = null;
		Calendar currentCalendar = Calendar.getInstance();
		currentCalendar.setTimeInMillis(currentAccessTimeInMillis);
		int throttleRuleIndex = -1;
		// isLocked reads the field, not the local lock, so within one call every rule is still
		// incremented and recorded; if several rules exceed their thresholds, the last one in
		// iteration order becomes the lock.
		for(ThrottleRule throttleRule : throttlesRule.getThrottleRuleMap().values())
		{
			throttleRuleIndex++;
			String throttleUniqueKey = throttleUniquekeyList.get(throttleRuleIndex);
			FixedTimeFrame throttleTimeFrame = getTimeFrame(throttleRule, throttleUniqueKey, throttleRuleIndex, currentCalendar);
			
			if(!isLocked())
			{
				throttleTimeFrame.increment(currentAccessTimeInMillis,throttleCreditScore);
				// For a threshold of 100, the access that brings the count to 101 triggers the
				// lock; a copied TimeFrame keeps the count as it was at that moment.
				if(throttleTimeFrame.getAccessCount() > throttleRule.getThreshold())
				{
					lock = lock(throttleRule, currentAccessTimeInMillis, new TimeFrame(throttleTimeFrame.getStartTime(), throttleTimeFrame.getEndTime(), throttleTimeFrame.getAccessCount()));
				}
			}
			throttleDurationVsAccessCount.put(throttleRule.getDuration(), throttleTimeFrame.getAccessCount());
		}
		return lock;
	}

	private FixedTimeFrame getTimeFrame(ThrottleRule throttleRule, String throttleUniqueKey, int throttleRuleIndex, Calendar currentCalendar) 
	{
		FixedTimeFrame throttleTimeFrame = throttleTimeFrameArray[throttleRuleIndex];
		// A frame is reused while the time falls in its range; the first access after the window
		// ends builds a new frame for the new window.
		if(throttleTimeFrame == null || !throttleTimeFrame.isTimeInRange(currentCalendar.getTimeInMillis()))
		{
			throttleTimeFrameArray[throttleRuleIndex] = throttleTimeFrame = createTimeFrame(throttleRule, currentCalendar, throttleUniqueKey);
		}
		return throttleTimeFrame;
	}
	
	protected FixedTimeFrame createTimeFrame(ThrottleRule throttleRule, Calendar currentCalendar, String throttleUniqueKey)
	{
		// Both values are computed once, from whichever rule first creates a frame, and then
		// shared by all rules: a 60000 ms duration with factor 10 gives 6000 ms, and a threshold
		// of 100 gives 10, or 0 for thresholds below 10 by integer division.
		if(redisTimeIntervalInMillis == -1L)
		{
			redisTimeIntervalInMillis = throttleRule.getDuration()/redisTimeFactor;
		}
		if(redisCountLimit == -1L)
		{
			redisCountLimit = throttleRule.getThreshold()/redisCountFactor;
		}
		DbCacheFixedWindowKeyInfo keyInfo = new DbCacheFixedWindowKeyInfo(throttleRule.getDuration(), currentCalendar);
		String redisThrottleKey = keyInfo.getRedisThrottleKey();
		return new FixedTimeFrame(keyInfo.getFloorTime(), keyInfo.getFloorTime()+throttleRule.getDuration(), getCountFromRedis(redisThrottleKey), throttleRule, initialThresholdPercent, secondaryThresholdPercent, redisCountLimit, redisTimeIntervalInMillis, redisThrottleKey, this.cacheConfiguration);
	}

	
	protected void updateAccess(long currentAccessTimeInMillis)
	{
		int throttleTimeFrameIndex = 0;
		for(Map.Entry<Long, Integer> entry:throttleDurationVsAccessCount.entrySet()) 
		{
			int accessCount = throttleTimeFrameArray[throttleTimeFrameIndex++].incrementAndGetAccessCount(throttleCreditScore);
			throttleDurationVsAccessCount.put(entry.getKey(), accessCount);
		}
	}
	
	protected void setAccessInfoExpireTime(long currentAccessTimeInMillis)
	{
		// Expiry only moves forward to the latest frame end; frames ending at 60000 and 3600000
		// give 3600000, and an empty slot uses the current time.
		for (int i = 0; i < throttlesRule.getThrottleRuleMap().size(); i++)
		{
			long expireTime = -1L;
			if(throttleTimeFrameArray[i]!=null)
			{
				expireTime = throttleTimeFrameArray[i].getEndTime();		
			}
			else
			{
				expireTime = System.currentTimeMillis();		
			}
			
			if(expireTime>expireUnixTimeInMillis)
			{
				expireUnixTimeInMillis = expireTime;
			}
		}
	}
	
	public boolean isExpired(long accessTimeInSec)
	{
		// -1 means no expiry recorded yet, so a fresh instance is never expired; the argument is
		// compared to the millisecond value as is.
		if(expireUnixTimeInMillis != -1L && accessTimeInSec>expireUnixTimeInMillis)
		{
			return true;
		}
		return false;
	}

	public long getWeight()
	{
		return this.weight;
	}
	
	/**
	 * Setting non-negative interval and limit stops createTimeFrame from deriving them from the
	 * factors; only frames created afterwards see the new values.
	 */
	protected void setRedisTimeAndCountValues(long timeInterval, long countLimit, int timeFactor, int countFactor)
	{
		this.redisTimeIntervalInMillis = timeInterval;
		this.redisCountLimit = countLimit;
		this.redisTimeFactor = timeFactor;
		this.redisCountFactor = countFactor;
	}
	
	/**
	 * These percentages are passed to each new FixedTimeFrame, so existing frames keep the old
	 * ones until their window rolls over.
	 */
	protected void setRedisUpdateThresholdPercent(int initialPercent, int secondaryPercent)
	{
		this.initialThresholdPercent = initialPercent;
		this.secondaryThresholdPercent = secondaryPercent;
	}
					
	/**
	 * Each window gets its own Redis key, the duration's key plus "_" plus the floor time, so
	 * counts restart at each window boundary.
	 */
	private class DbCacheFixedWindowKeyInfo
	{
		private long floorTime = -1L;
		private String throttleKey = null;
		private DbCacheFixedWindowKeyInfo(long throttleDuration, Calendar currentCalendar)
		{
			floorTime = TimeUtil.getFloorTimeInMillis(throttleDuration, currentCalendar);
			throttleKey = constructThrottleUniqueKey(throttleDuration)+"_"+floorTime;
		}
		
		private String getRedisThrottleKey()
		{
			return throttleKey;
		}
		
		private long getFloorTime()
		{
			return floorTime;
		}
	}
}
