package com.renbelio.HFNReports;

/**
 * Week buckets keyed by week of the week-year.
 */
public class InteractionSummaryWeekly extends InteractionSummaryManager {

	@Override
	protected String getDisplayId(int week, String[] args) {
		// Keys are the week number alone, so the same week number in two years shares one bucket.
		return "Week " + week;
	}
}
