package com.adventnet.iam.security;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The throttle rules checked together under one key, one rule per window duration.
 */
public class ThrottlesRule
{
	private final String key;
	// Keeps the rules in the order given; the access info indexes its keys and frames by it.
	private final Map<Long, ThrottleRule> throttleRuleMap = new LinkedHashMap<Long, ThrottleRule>();
	
	public ThrottlesRule(String key, ThrottleRule... throttleRules)
	{
		this.key = key;
		for(ThrottleRule throttleRule : throttleRules)
		{
			throttleRuleMap.put(throttleRule.getDuration(), throttleRule);
		}
	}
	
	public String getKey()
	{
		return key;
	}
	
	public Map<Long, ThrottleRule> getThrottleRuleMap()
	{
		return throttleRuleMap;
	}
}
