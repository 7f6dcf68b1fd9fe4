package com.renbelio.HFNReports;

import org.json.JSONObject;

/**
 * Item counts of one source (or profile) by sentiment, with spam count and trend bullet.
 */
public class TopSourcesData {
	String id;
	int total = 0;
	int positive = 0;
	int negative = 0;
	int neutral = 0;
	int spam = 0;
	/**
	 * Starts as TREND_UP, so entries with no history row keep that bullet.
	 */
	String bullet = Utilities.TREND_UP;

	/**
	 * Neutral is written as stored, so it equals total minus positive and negative only after
	 * updateNeutrals has run.
	 */
	public JSONObject toJSON() {
		JSONObject lvJSON = new JSONObject();
		lvJSON.put("id", id);
		lvJSON.put("total", total);
		lvJSON.put("positive", positive);
		lvJSON.put("neutral", neutral);
		lvJSON.put("negative", negative);
		lvJSON.put("spam", spam);
		lvJSON.put("bullet", bullet);
		return lvJSON;
	}

	/**
	 * Neutral becomes whatever the total leaves after positive and negative, clamped at 0.
	 */
	public void updateNeutrals() {
		// Example: total 10, positive 4 and negative 3 give 3; total 10 with positive 8 and
		// negative 5 gives 0, not -3.
		neutral = total - positive - negative;
		if (neutral < 0)
			neutral = 0;
	}

	/**
	 * A strictly smaller past total gives TREND_UP, anything else TREND_DOWN.
	 */
	public void setTrend(int pastHistoryTotal) {
		if (pastHistoryTotal < total)
			bullet = Utilities.TREND_UP;
		else
			bullet = Utilities.TREND_DOWN;
	}

	public String getId() {
		return id;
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
	/**
	 * The add methods add to the current value instead of replacing it, so several rows can be
	 * summed; int overflow wraps without error.
	 */
	public void addTotal(int total) {
		this.total += total;
	}
	public int getPositive() {
		return positive;
	}
	public void setPositive(int positive) {
		this.positive = positive;
	}
	public void addPositive(int positive) {
		this.positive += positive;
	}
	public int getNegative() {
		return negative;
	}
	public void setNegative(int negative) {
		this.negative = negative;
	}
	public void addNegative(int negative) {
		this.negative += negative;
	}
	public int getNeutral() {
		return neutral;
	}
	public void setNeutral(int neutral) {
		this.neutral = neutral;
	}
	public void addNeutral(int neutral) {
		this.neutral += neutral;
	}
	public void setSpam(int spam) {
		this.spam = spam;
	}
}
