package com.renbelio.HFNReports;

/**
 * Hour buckets: the key is the hour, args[0] the day of month.
 */
public class InteractionSummaryHourly extends InteractionSummaryManager {

	@Override
	protected String getDisplayId(int hour, String[] args) {
		return String.format("%s %02d:00", args[0], hour);
	}
}
