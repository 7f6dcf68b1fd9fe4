package com.renbelio.HFNReports;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One time bucket of the survey-results-over-time chart, counting results per series (profile
 * name or media).
 */
public class IntervalValue {

	/**
	 * The label written as "id" in valuesToJSON; the class never derives it from the dates.
	 */
	String id = "";
	long startDate = 0;
	long endDate = 0;
	Map<String, Long> conceptTotals = new HashMap<String, Long>();

	/**
	 * Counts the item when its date is after the start and at or before the end, as
	 * IntervalValueForSentiment does, so a shared boundary counts in the earlier bucket only.
	 */
	public void addItem(VivrTotalsOverTime pItem) {
		if (pItem.getDate() > startDate && pItem.getDate() <= endDate) {
			// A concept seen for the first time starts at 1.
			conceptTotals.merge(pItem.getConcept(), 1L, Long::sum);
		}
	}

	/**
	 * {"id": label, "<series id>": count, ...} with one entry, 0 if nothing fell in this bucket,
	 * for every series in VisualIVRProfiles.
	 */
	public JSONObject valuesToJSON() {
		JSONObject lvJSON = new JSONObject();
		lvJSON.put("id", id);
		for (Map.Entry<String, VivrProfileData> entry : VisualIVRProfiles.getInstance().getProfiles().entrySet()) {
			// Only profile keys are looked up, so counts for concepts that are not profile keys
			// never reach the JSON. Each entry is written under the profile's id string, not under
			// the map key.
			lvJSON.put(entry.getValue().getIdToString(), conceptTotals.getOrDefault(entry.getKey(), 0L));
		}
		return lvJSON;
	}

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public long getStartDate() {
		return startDate;
	}
	public void setStartDate(long startDate) {
		this.startDate = startDate;
	}
	public long getEndDate() {
		return endDate;
	}
	public void setEndDate(long endDate) {
		this.endDate = endDate;
	}
}
