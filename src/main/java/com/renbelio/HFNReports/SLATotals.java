package com.renbelio.HFNReports;

import java.text.DecimalFormat;

import org.json.JSONObject;

/**
 * Either one item's SLA facts (start time, time taken, its profile's SLA, all in seconds) or the
 * totals of one period: how many items there were and how many met their profile's SLA.
 */
public class SLATotals {
	/**
	 * These defaults keep toJSON complete when setId was never called; id is then an empty string.
	 */
	String id = "";
	long startTime = 0;
	long slaTime = 0;
	long profileSLA = 0;

	long totalItems = 0;
	long slaItems = 0;

	/**
	 * An item meets the SLA when its time is at or below its profile's SLA.
	 */
	public void addItem(long slaTime, long profileSla) {
		totalItems++;
		// Equality passes: slaTime 300 against profileSla 300 meets the SLA.
		if (slaTime <= profileSla) {
			slaItems++;
		}
	}

	public JSONObject toJSON() {
		JSONObject lvJSON = new JSONObject();
		lvJSON.put("id", id);
		lvJSON.put("totalItems", totalItems);
		lvJSON.put("slaItems", slaItems);
		lvJSON.put("percent", calculatePercentage());
		return lvJSON;
	}

	/**
	 * At most 2 fraction digits, e.g. 2 of 3 gives "66.67"; "0.00" when either count is 0.
	 */
	private String calculatePercentage() {
		if (slaItems == 0 || totalItems == 0) {
			return "0.00";
		}
		// A plain DecimalFormat uses the default locale, so the decimal separator can be a comma.
		// It also drops trailing zeros: 1 of 2 gives "50" and 4 of 4 gives "100", unlike the
		// "0.00" fallback.
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);
		// The float factor keeps the fraction. Integer division would truncate 2 * 100 / 3 to 66.
		return df.format(slaItems * 100.0F / totalItems);
	}

	public void setId(String id) {
		this.id = id;
	}
	public long getStartTime() {
		return startTime;
	}
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	public long getSlaTime() {
		return slaTime;
	}
	public void setSlaTime(long slaTime) {
		this.slaTime = slaTime;
	}
	public long getProfileSLA() {
		return profileSLA;
	}
	public void setProfileSLA(long profileSLA) {
		this.profileSLA = profileSLA;
	}
}
