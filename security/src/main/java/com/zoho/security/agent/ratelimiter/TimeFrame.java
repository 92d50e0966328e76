package com.zoho.security.agent.ratelimiter;

/**
 * A window [startTime, endTime) with the access count made in it.
 */
public class TimeFrame {

	protected final long startTime;
	protected final long endTime;
	protected int accessCount;

	public TimeFrame(long startTime, long endTime, int accessCount) {
		this.startTime = startTime;
		this.endTime = endTime;
		this.accessCount = accessCount;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public int getAccessCount() {
		return accessCount;
	}

	public boolean isTimeInRange(long timeInMillis) {
		return startTime <= timeInMillis && timeInMillis < endTime;
	}

	/**
	 * Counts one access, weighted by the caller's credit score.
	 */
	public void increment(long currentAccessTimeInMillis, int throttleCreditScore) {
		accessCount += throttleCreditScore;
	}
}
