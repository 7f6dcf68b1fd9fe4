/*
 * Immutable pair of a message text and its severity, serialized as a JSON object with both fields.
 */
package com.renbelio.adminconsole.oauth2.response;

import com.renbelio.adminconsole.JSONSerializable;
import com.renbelio.adminconsole.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

public class DeprecationMessage implements JSONSerializable {
	private final String message;
	private final MessageSeverityType messageSeverity;
	
	public DeprecationMessage(String message, MessageSeverityType messageSeverity) {
		Utilities.checkNotNull(message, "message");
		Utilities.checkNotNull(messageSeverity, "messageSeverity");
		this.message = message;
		this.messageSeverity = messageSeverity;
	}

	public String getMessage() {
		return message;
	}

	public MessageSeverityType getMessageSeverity() {
		return messageSeverity;
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject result = new JSONObject();
		result.put("message", message);
		// MessageSeverityType does not override toString, so the constant name is written, e.g.
		// "WARNING".
		result.put("messageSeverity", messageSeverity.toString());
		return result;
	}
}
