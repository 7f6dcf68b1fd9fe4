/*
 * Holds one period's sentiment counts, which are filled through setters. toJSON emits the id and
 * all five counts, and getters read back total, positive, negative and notReviewed.
 */
package com.renbelio.HFNReports;

import org.json.JSONObject;

/**
 * Item counts of one volume-trend period by sentiment.
 */
public class VolumeTrendData {
	String id;
	int total;
	int positive;
	int negative;
	int neutral;
	int notReviewed;

	/**
	 * total is written exactly as set, not summed here from the other four counts, so the output
	 * total can differ from positive + neutral + negative + notReviewed. A null id is left out of
	 * the object.
	 */
	public JSONObject toJSON() {
		JSONObject lvJSON = new JSONObject();
		lvJSON.put("id", id);
		lvJSON.put("total", total);
		lvJSON.put("positive", positive);
		lvJSON.put("neutral", neutral);
		lvJSON.put("negative", negative);
		lvJSON.put("notReviewed", notReviewed);
		return lvJSON;
	}

	public void setId(String id) {
		this.id = id;
	}
	public int getTotal() {
		return total;
	}
	public void setTotal(int total) {
		this.total = total;
	}
	public int getPositive() {
		return positive;
	}
	public void setPositive(int positive) {
		this.positive = positive;
	}
	public int getNegative() {
		return negative;
	}
	public void setNegative(int negative) {
		this.negative = negative;
	}
	public void setNeutral(int neutral) {
		this.neutral = neutral;
	}
	public int getNotReviewed() {
		return notReviewed;
	}
	public void setNotReviewed(int notReviewed) {
		this.notReviewed = notReviewed;
	}
}
