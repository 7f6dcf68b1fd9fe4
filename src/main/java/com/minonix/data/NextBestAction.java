package com.minonix.data;

import org.json.JSONObject;

/**
 * A next-best-action suggested for a social item. Item.AddNBA stores it as JSON via toJSON.
 */
public class NextBestAction
{
	/**
	 * The id is a primitive long, so the "id" key is always present and only name or action can be
	 * missing.
	 */
	private final long id;
	private final String name;
	private final String action;

	public NextBestAction(long id, String name, String action)
	{
		this.id = id;
		this.name = name;
		this.action = action;
	}

	/**
	 * Null values leave their keys out.
	 */
	public JSONObject toJSON()
	{
		JSONObject ret = new JSONObject();
		ret.put("id", id);
		ret.put("name", name);
		ret.put("action", action);
		return ret;
	}
}
