package com.adventnet.iam.security;

/**
 * Marks an access info as throttled after an access violated one of its rules.
 */
public abstract class AccessInfoLock
{
	protected final ThrottlesRule throttlesRule;
	protected final ThrottleRule violatedThrottle;
	protected final long violatedTimeInMillis;
	
	protected AccessInfoLock(ThrottlesRule throttlesRule, ThrottleRule violatedThrottle, long violatedTimeInMillis)
	{
		this.throttlesRule = throttlesRule;
		this.violatedThrottle = violatedThrottle;
		this.violatedTimeInMillis = violatedTimeInMillis;
	}
}
