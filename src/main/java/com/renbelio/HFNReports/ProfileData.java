package com.renbelio.HFNReports;

import org.json.JSONObject;

/**
 * Id and name of one series (profile, cluster or disposition) of a top-sources chart.
 */
public class ProfileData {
	long id;
	String name;

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public void setName(String name) {
		this.name = name;
	}

	public JSONObject toJSON() {
		JSONObject lvJSON = new JSONObject();
		// The id is written as a string, so JSON readers see "5" rather than 5.
		lvJSON.put("id", String.valueOf(id));
		lvJSON.put("name", name);
		return lvJSON;
	}
}
