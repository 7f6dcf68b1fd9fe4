package com.renbelio.HFNReports;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Survey answer counts of one profile, media or group, from happy (best score) to angry (worst).
 */
public class VivrCSATData {
	String id;
	double happy;
	double good;
	double neutral;
	double sad;
	double angry;

	public void setId(String id) {
		this.id = id;
	}
	public void setHappy(double happy) {
		this.happy = happy;
	}
	public void setGood(double good) {
		this.good = good;
	}
	public void setNeutral(double neutral) {
		this.neutral = neutral;
	}
	public void setSad(double sad) {
		this.sad = sad;
	}
	public void setAngry(double angry) {
		this.angry = angry;
	}

	/**
	 * Keys match the field names. An unset id is null, and org.json removes a key put with null,
	 * so the id key is then missing; unset counts give 0.
	 */
	public JSONObject toJSON() {
		JSONObject lvJSON = new JSONObject();
		lvJSON.put("id", id);
		lvJSON.put("happy", happy);
		lvJSON.put("good", good);
		lvJSON.put("neutral", neutral);
		lvJSON.put("sad", sad);
		lvJSON.put("angry", angry);
		return lvJSON;
	}

	/**
	 * One slice per answer level, best first; each slice carries the survey template it counts.
	 */
	public JSONArray toPieJSON(int template) {
		JSONArray lvArray = new JSONArray();
		// Both arrays are read by the same index, so a level added to one must go at the same
		// position in the other.
		String[] lvLevels = { "happy", "good", "neutral", "sad", "angry" };
		double[] lvValues = { happy, good, neutral, sad, angry };
		for (int i = 0; i < lvLevels.length; i++) {
			JSONObject lvSlice = new JSONObject();
			lvSlice.put("id", lvLevels[i]);
			lvSlice.put("value", lvValues[i]);
			lvSlice.put("template", template);
			lvArray.put(lvSlice);
		}
		return lvArray;
	}
}
