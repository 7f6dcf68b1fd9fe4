/*
 * Holds one disposition row, with its id, label and isClose flag set only by the constructor, and
 * renders it as a JSON object keyed id, disposition and isClose.
 */
package com.minonix.data;

import org.json.JSONObject;

public class Disposition {
	private long id;
	private String disposition;
	private int isClose;
	
	public Disposition(long id, String disposition, int isClose) {
		this.id = id;
		this.disposition = disposition;
		this.isClose = isClose;
	}
	
	
	public int getIsClose() {
		return isClose;
	}

	public Long getId() {
		return this.id;
	}

	public String getDisposition() {
		return this.disposition;
	}

	public JSONObject toJSON() {
		try {
			JSONObject JSONDisposition = new JSONObject();
			JSONDisposition.put("id", this.id);
			JSONDisposition.put("disposition", this.disposition);
			JSONDisposition.put("isClose", this.isClose);
			return JSONDisposition;
		} catch (Exception e) {
			// Any exception while building the object yields null, so a caller that adds the
			// result to an array gets a null entry.
			return null;
		}
	}

}
