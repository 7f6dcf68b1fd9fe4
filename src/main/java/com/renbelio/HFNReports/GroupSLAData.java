package com.renbelio.HFNReports;

import java.text.DecimalFormat;

import org.json.JSONObject;

/**
 * SLA totals of one profile (later merged per group name). Times are in seconds until toJSON turns
 * them into minutes.
 */
public class GroupSLAData {

	/**
	 * After mergeData only the first profile's id is kept. Merged profiles add their counts but
	 * not their ids.
	 */
	Long profileId;
	String name = "";
	int items = 0;

	long totalQueueTime = 0;
	long maxQueueTime = 0;
	long totalProgressTime = 0;
	long maxProgressTime = 0;
	long totalHandleTime = 0;
	long maxHandleTime = 0;

	/**
	 * Maxima are whole minutes (truncated); averages are minutes over all items, to one decimal.
	 */
	public JSONObject toJSON() {
		try {
			JSONObject lvJSON = new JSONObject();
			lvJSON.put("name", name);
			lvJSON.put("items", items);
			lvJSON.put("avgQueueTime", average(totalQueueTime));
			// Whole minutes, truncated. Example: a maximum of 179 seconds gives 2.
			lvJSON.put("maxQueueTime", maxQueueTime / 60);
			lvJSON.put("avgProgressTime", average(totalProgressTime));
			lvJSON.put("maxProgressTime", maxProgressTime / 60);
			lvJSON.put("avgHandleTime", average(totalHandleTime));
			lvJSON.put("maxHandleTime", maxHandleTime / 60);
			return lvJSON;
		} catch (Exception ex) {
		}
		// Reached only if building the object throws.
		return null;
	}

	private String average(long totalSeconds) {
		if (totalSeconds <= 0 || items <= 0) {
			return "0.0";
		}
		DecimalFormat df = new DecimalFormat("#.0");
		// Float division. Example: 900 seconds over 2 items gives 7.5. With the "#.0" pattern,
		// values below 1 have no leading zero, so 30 seconds over 1 item gives ".5".
		return df.format((float) totalSeconds / items / 60);
	}

	/**
	 * Adds the other entry's counts and times to this one and keeps the larger maxima.
	 */
	public void mergeData(GroupSLAData other) {
		items += other.items;
		totalQueueTime += other.totalQueueTime;
		totalProgressTime += other.totalProgressTime;
		totalHandleTime += other.totalHandleTime;
		// The other entry's maxima are still in seconds here, the same unit as this entry's.
		checkIfMaxQueueTime(other.maxQueueTime);
		checkIfMaxProgressTime(other.maxProgressTime);
		checkIfMaxHandleTime(other.maxHandleTime);
	}

	public Long getProfileId() {
		return profileId;
	}
	public void setProfileId(Long profileId) {
		this.profileId = profileId;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void addItem() {
		items++;
	}
	public void addQueueTime(long queueTime) {
		totalQueueTime += queueTime;
	}
	public void checkIfMaxQueueTime(long queueTime) {
		if (queueTime > maxQueueTime)
			maxQueueTime = queueTime;
	}
	public void addProgressTime(long progressTime) {
		totalProgressTime += progressTime;
	}
	public void checkIfMaxProgressTime(long progressTime) {
		if (progressTime > maxProgressTime)
			maxProgressTime = progressTime;
	}
	public void addHandleTime(long handleTime) {
		totalHandleTime += handleTime;
	}
	public void checkIfMaxHandleTime(long handleTime) {
		if (handleTime > maxHandleTime)
			maxHandleTime = handleTime;
	}
}
