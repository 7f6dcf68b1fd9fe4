package com.renbelio.HFNReports;

import org.json.JSONObject;

/**
 * One value of an attribute. Both fields are null for an attribute that has no values.
 */
public class AttributeValue {
	private final String id;
	private final String value;

	public AttributeValue(String attvalueId, String value) {
		this.id = attvalueId;
		this.value = value;
	}

	public JSONObject toJSON() {
		JSONObject lvJSON = new JSONObject();
		// A null value makes org.json's put leave that key out of the object.
		lvJSON.put("id", id);
		lvJSON.put("attributeValue", value);
		return lvJSON;
	}
}
