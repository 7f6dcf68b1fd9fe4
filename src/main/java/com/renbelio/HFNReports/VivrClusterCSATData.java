/*
 * Collects one row of per-channel feedback counts through the setters, and the values leave the
 * class only through toJSON, under keys named like the fields.
 */
package com.renbelio.HFNReports;

import org.json.JSONObject;

/**
 * Feedback counts of one profile or group, split by channel.
 */
public class VivrClusterCSATData {
	String id;
	double social;
	double chat;
	double email;
	double voice;

	public void setId(String id) {
		this.id = id;
	}
	public void setSocial(double social) {
		this.social = social;
	}
	public void setChat(double chat) {
		this.chat = chat;
	}
	public void setEmail(double email) {
		this.email = email;
	}
	public void setVoice(double voice) {
		this.voice = voice;
	}

	/**
	 * Counts never set come out as 0.0. A null id is left out, because org.json's put drops the
	 * key of a null value.
	 */
	public JSONObject toJSON() {
		JSONObject lvJSON = new JSONObject();
		lvJSON.put("id", id);
		lvJSON.put("social", social);
		lvJSON.put("chat", chat);
		lvJSON.put("email", email);
		lvJSON.put("voice", voice);
		return lvJSON;
	}
}
