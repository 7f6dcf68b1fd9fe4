package com.dalvetec.data;

import java.util.HashMap;
import java.util.Map;

/**
 * Remaining retries per change. A change seen for the first time starts with MAX_RETRIES.
 */
public class RetryCounters {
	static final int MAX_RETRIES = 5;

	/**
	 * Lookups rely on the key's equals and hashCode. Changing a stored key's identity fields loses
	 * its counter.
	 */
	private final Map<Retryable, Integer> retries = new HashMap<>();

	public int getRetries(Retryable retryable) {
		return retries.getOrDefault(retryable, MAX_RETRIES);
	}

	public void setRetries(Retryable retryable, int count) {
		retries.put(retryable, count);
	}
}
