package com.renbelio.HFNReports;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One tenant attribute with its values, in the order they were added.
 */
public class Attribute {
	private final String id;
	private final String name;
	private final List<AttributeValue> listOfValues = new LinkedList<AttributeValue>();

	public Attribute(String attId, String name) {
		this.id = attId;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void addValue(AttributeValue value) {
		if (value != null) {
			listOfValues.add(value);
		}
	}

	/**
	 * Returns null if the object cannot be built.
	 */
	public JSONObject toJSON() {
		try {
			JSONObject lvJSON = new JSONObject();
			lvJSON.put("id", id);
			lvJSON.put("name", name);
			JSONArray lvValues = new JSONArray();
			for (AttributeValue lvValue : listOfValues) {
				lvValues.put(lvValue.toJSON());
			}
			lvJSON.put("values", lvValues);
			return lvJSON;
		} catch (Exception e) {
			return null;
		}
	}
}
