package com.minonix.data;

import org.json.JSONObject;

/**
 * A routing rule that matched a social item. Item.AddRule stores it as JSON via toJSON.
 */
public class Rule
{
	/**
	 * The id is a primitive long, so the "id" key is always present in toJSON.
	 */
	private final long id;
	private final String name;

	public Rule(long id, String name)
	{
		this.id = id;
		this.name = name;
	}

	/**
	 * A null name leaves the key out.
	 */
	public JSONObject toJSON()
	{
		JSONObject ret = new JSONObject();
		ret.put("id", id);
		ret.put("name", name);
		return ret;
	}
}
