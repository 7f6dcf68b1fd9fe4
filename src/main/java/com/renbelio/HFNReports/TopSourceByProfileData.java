package com.renbelio.HFNReports;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Counts of one source split by profile (or cluster, or disposition) id. Sorts by total, largest
 * first.
 */
public class TopSourceByProfileData implements Comparable<TopSourceByProfileData> {
	String source;
	int total = 0;
	Map<Long, Integer> profileTotals = new LinkedHashMap<Long, Integer>();

	public void setSource(String source) {
		this.source = source;
	}

	public void addProfileTotal(long id, int total) {
		// A repeated id adds to its existing count instead of replacing it, so total always equals
		// the sum of all per-id counts.
		profileTotals.merge(id, total, Integer::sum);
		this.total += total;
	}

	/**
	 * {"id": source, "total": n, "<id>": count per id}; the ids match those of ProfileData.
	 */
	public JSONObject toJSON() {
		JSONObject lvJSON = new JSONObject();
		lvJSON.put("id", source);
		lvJSON.put("total", total);
		for (Map.Entry<Long, Integer> entry : profileTotals.entrySet()) {
			lvJSON.put(String.valueOf(entry.getKey()), entry.getValue());
		}
		return lvJSON;
	}

	@Override
	public int compareTo(TopSourceByProfileData o) {
		// The arguments are swapped, comparing o to this, which puts larger totals first.
		return Integer.compare(o.total, total);
	}
}
