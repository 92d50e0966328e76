package com.adventnet.iam.security;

import com.zoho.security.agent.ratelimiter.TimeFrame;
import com.zoho.security.agent.ratelimiter.server.CacheConfiguration;
import com.zoho.security.agent.ratelimiter.server.RedisCacheAPI;

/**
 * A window whose count is shared through Redis. Accesses are counted here and the pending count
 * is pushed to the window's Redis key now and then; each push adopts the total that Redis returns,
 * so accesses made on other servers count too. The closer the count gets to the threshold, the
 * sooner a push happens.
 */
public class FixedTimeFrame extends TimeFrame
{
	private final ThrottleRule throttleRule;
	private final int initialThresholdPercent;
	private final int secondaryThresholdPercent;
	private final long redisCountLimit;
	private final long redisTimeIntervalInMillis;
	private final String redisThrottleKey;
	private final CacheConfiguration cacheConfiguration;
	private int pendingCount = 0;
	private long lastPushTimeInMillis;
	
	FixedTimeFrame(long startTime, long endTime, int accessCount, ThrottleRule throttleRule, int initialThresholdPercent, int secondaryThresholdPercent, long redisCountLimit, long redisTimeIntervalInMillis, String redisThrottleKey, CacheConfiguration cacheConfiguration)
	{
		super(startTime, endTime, accessCount);
		this.throttleRule = throttleRule;
		this.initialThresholdPercent = initialThresholdPercent;
		this.secondaryThresholdPercent = secondaryThresholdPercent;
		this.redisCountLimit = redisCountLimit;
		this.redisTimeIntervalInMillis = redisTimeIntervalInMillis;
		this.redisThrottleKey = redisThrottleKey;
		this.cacheConfiguration = cacheConfiguration;
		this.lastPushTimeInMillis = startTime;
	}
	
	@Override
	public void increment(long currentAccessTimeInMillis, int throttleCreditScore)
	{
		super.increment(currentAccessTimeInMillis, throttleCreditScore);
		pendingCount += throttleCreditScore;
		long hundredfoldCount = accessCount * 100L;
		long threshold = throttleRule.getThreshold();
		boolean push;
		if(hundredfoldCount >= threshold * secondaryThresholdPercent)
		{
			push = true;
		}
		else if(hundredfoldCount >= threshold * initialThresholdPercent)
		{
			push = pendingCount >= redisCountLimit / 2;
		}
		else
		{
			push = pendingCount >= redisCountLimit || currentAccessTimeInMillis - lastPushTimeInMillis >= redisTimeIntervalInMillis;
		}
		if(push)
		{
			push(currentAccessTimeInMillis);
		}
	}
	
	public int incrementAndGetAccessCount(int throttleCreditScore)
	{
		accessCount += throttleCreditScore;
		pendingCount += throttleCreditScore;
		push(System.currentTimeMillis());
		return accessCount;
	}
	
	private void push(long currentTimeInMillis)
	{
		long totalCount = RedisCacheAPI.incrementAndGetValue(redisThrottleKey, pendingCount, cacheConfiguration);
		if(totalCount == -1L)
		{
			// No connection: the pending count stays and goes with the next push.
			return;
		}
		if(totalCount == pendingCount)
		{
			// This push created the key, so it expires when the window ends.
			RedisCacheAPI.setExpireTime(redisThrottleKey, endTime - currentTimeInMillis, cacheConfiguration);
		}
		accessCount = (int) totalCount;
		pendingCount = 0;
		lastPushTimeInMillis = currentTimeInMillis;
	}
}
