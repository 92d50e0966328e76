package com.adventnet.iam.security;

/**
 * At most threshold accesses in each fixed window of duration milliseconds.
 */
public class ThrottleRule
{
	private final long duration;
	private final int threshold;
	
	public ThrottleRule(long durationInMillis, int threshold)
	{
		this.duration = durationInMillis;
		this.threshold = threshold;
	}
	
	public long getDuration()
	{
		return duration;
	}
	
	public int getThreshold()
	{
		return threshold;
	}
}
