package com.renbelio.HFNReports;

/**
 * Half-hour buckets: the key is the hour, args are day of month and the half hour's first minute.
 */
public class InteractionSummary30Min extends InteractionSummaryManager {

	@Override
	protected int getKey(int hour, String[] args) {
		// Day 12, hour 14 and first minute 30 give key 121430, one bucket per half hour per day.
		return Integer.parseInt(args[0]) * 10000 + hour * 100 + Integer.parseInt(args[1]);
	}

	@Override
	protected String getDisplayId(int hour, String[] args) {
		return String.format("%s %02d:%02d", args[0], hour, Integer.parseInt(args[1]));
	}
}
