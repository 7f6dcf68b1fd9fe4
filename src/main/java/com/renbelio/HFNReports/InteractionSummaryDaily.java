package com.renbelio.HFNReports;

/**
 * Day buckets: the key is the day of month, args[0] the month (1 to 12).
 */
public class InteractionSummaryDaily extends InteractionSummaryManager {

	@Override
	protected String getDisplayId(int day, String[] args) {
		// args[0] counts months from 1, while getMonthdisplay takes a zero-based index.
		return Utilities.getMonthdisplay(Integer.parseInt(args[0]) - 1) + " " + day;
	}
}
