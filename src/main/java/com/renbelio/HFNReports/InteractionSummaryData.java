package com.renbelio.HFNReports;

import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Responded items of one interaction-summary bucket: how many, their handle time (seconds) and
 * how many distinct conversations (topic threads) they belong to.
 */
public class InteractionSummaryData {
	private final String displayId;
	private int items = 0;
	private long totalHandleTime = 0;
	private final Set<String> topics = new HashSet<String>();

	public InteractionSummaryData(String displayId) {
		this.displayId = displayId;
	}

	/**
	 * A null topicId still counts as an item and adds its time, but not as a conversation.
	 */
	public void addItem(long handleSeconds, String topicId) {
		items++;
		totalHandleTime += handleSeconds;
		if (topicId != null) {
			topics.add(topicId);
		}
	}

	/**
	 * Handle times are in minutes, the average to one decimal ("0.0" for an empty bucket).
	 */
	public JSONObject toJSON() {
		JSONObject lvJSON = new JSONObject();
		lvJSON.put("id", displayId);
		lvJSON.put("items", items);
		lvJSON.put("conversations", topics.size());
		// Integer division truncates to whole minutes, so 119 seconds gives 1.
		lvJSON.put("totalHandleTime", totalHandleTime / 60);
		String lvAvg = "0.0";
		// Both checks keep an empty or zero-time bucket at "0.0" and avoid dividing by zero.
		if (items > 0 && totalHandleTime > 0) {
			// 300 seconds over 2 items gives "2.5", and an average under one minute prints as ".5"
			// with no leading zero.
			lvAvg = new DecimalFormat("#.0").format((float) totalHandleTime / items / 60);
		}
		lvJSON.put("avgHandleTime", lvAvg);
		return lvJSON;
	}
}
