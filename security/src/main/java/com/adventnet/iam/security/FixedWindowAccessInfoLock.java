package com.adventnet.iam.security;

import com.zoho.security.agent.ratelimiter.TimeFrame;

/**
 * A lock that holds while the time stays in the window whose count went past the threshold.
 */
public class FixedWindowAccessInfoLock extends AccessInfoLock
{
	private final TimeFrame violatedTimeFrame;
	
	FixedWindowAccessInfoLock(ThrottlesRule throttlesRule, ThrottleRule violatedThrottle, long violatedTimeInMillis, TimeFrame violatedTimeFrame)
	{
		super(throttlesRule, violatedThrottle, violatedTimeInMillis);
		this.violatedTimeFrame = violatedTimeFrame;
	}
	
	public TimeFrame getViolatedTimeFrame()
	{
		return violatedTimeFrame;
	}
}
