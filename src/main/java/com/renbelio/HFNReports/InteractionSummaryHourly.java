package com.renbelio.HFNReports;

/**
 * Hour buckets: the key is the hour, args[0] the day of month; the same hour on two days (the
 * day-long window starts and ends in the same hour) gives two buckets.
 */
public class InteractionSummaryHourly extends InteractionSummaryManager {

	@Override
	protected int getKey(int hour, String[] args) {
		// Day 3 at hour 7 gives key 307, which keeps the same hour on different days apart.
		return Integer.parseInt(args[0]) * 100 + hour;
	}

	@Override
	protected String getDisplayId(int hour, String[] args) {
		return String.format("%s %02d:00", args[0], hour);
	}
}
