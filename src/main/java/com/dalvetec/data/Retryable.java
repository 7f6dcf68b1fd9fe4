package com.dalvetec.data;

/**
 * A change that is sent again on later passes until it succeeds or its retries run out. Used as a
 * RetryCounters key, so implementations define equals and hashCode.
 */
public interface Retryable {
}
