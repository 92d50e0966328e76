package com.zoho.security.agent.ratelimiter;

import java.util.Calendar;

public class TimeUtil {

	/**
	 * Returns the start of the fixed window of the given duration that holds the calendar's time:
	 * that time floored to a multiple of the duration.
	 */
	public static long getFloorTimeInMillis(long durationInMillis, Calendar calendar) {
		long timeInMillis = calendar.getTimeInMillis();
		return timeInMillis - (timeInMillis % durationInMillis);
	}
}
