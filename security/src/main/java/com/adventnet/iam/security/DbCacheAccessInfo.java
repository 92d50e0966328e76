package com.adventnet.iam.security;

import com.zoho.security.agent.ratelimiter.TimeFrame;
import com.zoho.security.agent.ratelimiter.TimeUtil;
import com.zoho.security.agent.ratelimiter.server.CacheConfiguration;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The access counts of one throttles key under its rules, kept in the Redis cache.
 */
public abstract class DbCacheAccessInfo
{
	/**
	 * The in-memory window info per throttles key, so its counts outlive an access info that
	 * getFixedAccessInfo replaces.
	 */
	protected static final LRUCacheMap<String, AgentWindowInfo> AGENTWINDOWINFO_CACHE = new LRUCacheMap<>(1000000, 100000, 1, TimeUnit.HOURS);
	
	protected final String actualThrottlesKey;
	protected final ThrottlesRule throttlesRule;
	protected final CacheConfiguration cacheConfiguration;
	protected int throttleCreditScore;
	protected AccessInfoLock lock = null;
	/**
	 * The key's in-memory count used while the cache's circuit breaker is open; set at each such access.
	 */
	protected AgentWindowInfo agentWindowInfo = null;
	/**
	 * Insertion order, so entries follow the rule order.
	 */
	protected final Map<Long, Integer> throttleDurationVsAccessCount = new LinkedHashMap<Long, Integer>();
	
	protected DbCacheAccessInfo(String throttlesKey, ThrottlesRule throttlesRule, CacheConfiguration cacheConfiguration)
	{
		this.actualThrottlesKey = throttlesKey;
		this.throttlesRule = throttlesRule;
		this.cacheConfiguration = cacheConfiguration;
	}
	
	/**
	 * Returns the throttles key's info from DbCacheFixedAccessInfo.ACCESSINFO_CACHE, made anew when
	 * it is absent or expired at the given access time.
	 */
	public static DbCacheFixedAccessInfo getFixedAccessInfo(String throttlesKey, ThrottlesRule throttlesRule, CacheConfiguration cacheConfiguration, long currentAccessTimeInMillis)
	{
		return DbCacheFixedAccessInfo.ACCESSINFO_CACHE.compute(throttlesKey, (key, accessInfo) -> accessInfo == null || accessInfo.isExpired(currentAccessTimeInMillis) ? new DbCacheFixedAccessInfo(key, throttlesRule, cacheConfiguration) : accessInfo);
	}
	
	public abstract AccessInfoLock tryLock(long currentAccessTimeInMillis, int throttleCreditScore);
	
	public abstract void unLock();
	
	protected abstract Map<String, String> fetchInfoFromRedis(long currentAccessTimeInMillis, boolean validateAndLock);
	
	public abstract int getAccessCount(long throttleDuration);
	
	public abstract AccessInfoLock getLock();
	
	protected abstract void setLockInfo(Map<String, String> info, boolean isLockedNow);
	
	protected abstract boolean isLockPeriodExpired(long currentAccessTimeInMillis, AccessInfoLock lock);
	
	protected abstract boolean isLocked();
	
	protected String constructThrottleUniqueKey(ThrottleRule throttleRule)
	{
		return constructThrottleUniqueKey(throttleRule.getDuration());
	}
	
	protected String constructThrottleUniqueKey(long throttleDuration)
	{
		return actualThrottlesKey + "_" + throttleDuration;
	}
	
	/**
	 * Counts the access in memory on this server alone, and returns the lock when a window went
	 * past its threshold, else null.
	 */
	protected AccessInfoLock applyAppserverThrottle(ThrottlesRule throttlesRule, String throttlesKey, long currentAccessTimeInMillis, int throttleCreditScore)
	{
		agentWindowInfo = AGENTWINDOWINFO_CACHE.compute(throttlesKey, (key, windowInfo) -> windowInfo == null ? new AgentWindowInfo(throttlesRule) : windowInfo);
		return agentWindowInfo.tryLock(currentAccessTimeInMillis, throttleCreditScore);
	}
	
	/**
	 * Fixed-window counts over the same rules, kept in memory. Once locked it stays locked until
	 * the violated window ends or unLock.
	 */
	protected static class AgentWindowInfo
	{
		private final ThrottlesRule throttlesRule;
		private final TimeFrame[] timeFrames;
		private FixedWindowAccessInfoLock lock = null;
		
		private AgentWindowInfo(ThrottlesRule throttlesRule)
		{
			this.throttlesRule = throttlesRule;
			this.timeFrames = new TimeFrame[throttlesRule.getThrottleRuleMap().size()];
		}
		
		private synchronized AccessInfoLock tryLock(long currentAccessTimeInMillis, int throttleCreditScore)
		{
			if(lock != null)
			{
				if(lock.getViolatedTimeFrame().isTimeInRange(currentAccessTimeInMillis))
				{
					return lock;
				}
				lock = null;
			}
			Calendar currentCalendar = Calendar.getInstance();
			currentCalendar.setTimeInMillis(currentAccessTimeInMillis);
			int index = 0;
			for(ThrottleRule throttleRule : throttlesRule.getThrottleRuleMap().values())
			{
				TimeFrame timeFrame = timeFrames[index];
				if(timeFrame == null || !timeFrame.isTimeInRange(currentAccessTimeInMillis))
				{
					long floorTime = TimeUtil.getFloorTimeInMillis(throttleRule.getDuration(), currentCalendar);
					timeFrames[index] = timeFrame = new TimeFrame(floorTime, floorTime + throttleRule.getDuration(), 0);
				}
				index++;
				timeFrame.increment(currentAccessTimeInMillis, throttleCreditScore);
				if(timeFrame.getAccessCount() > throttleRule.getThreshold())
				{
					lock = new FixedWindowAccessInfoLock(throttlesRule, throttleRule, currentAccessTimeInMillis, new TimeFrame(timeFrame.getStartTime(), timeFrame.getEndTime(), timeFrame.getAccessCount()));
				}
			}
			return lock;
		}
		
		protected synchronized void unLock()
		{
			lock = null;
		}
	}
}
