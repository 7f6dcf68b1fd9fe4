package com.renbelio.HFNReports;

import org.json.JSONObject;

/**
 * One rule (or next-best-action) label with its count.
 */
public class RulesData {
	String id;
	int value;

	public void setId(String id) {
		this.id = id;
	}

	public void setValue(int value) {
		this.value = value;
	}

	/**
	 * Each call builds a new object, and the value key carries the raw, untruncated count.
	 */
	public JSONObject toJSON() {
		JSONObject lvJSON = new JSONObject();
		lvJSON.put("id", id);
		lvJSON.put("value", value);
		return lvJSON;
	}
}
