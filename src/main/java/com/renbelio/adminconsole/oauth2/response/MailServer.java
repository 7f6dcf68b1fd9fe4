/*
 * Holds a mail server's host, its display name and the protocols it offers, and serializes them as
 * a JSON object with a protocols array. Protocols are added one at a time, and getProtocols
 * returns the internal list itself, so changes made through it show up in later output.
 */
package com.renbelio.adminconsole.oauth2.response;

import com.renbelio.adminconsole.JSONSerializable;
import com.renbelio.adminconsole.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MailServer  implements JSONSerializable {
	private final String host;
	private final String name;
	private final List<MailServerProtocol> protocols;
	
	public MailServer(String host, String name) {
		Utilities.checkNotNull(host, "host");
		
		this.host = host;
		// A null name falls back to the host, so the display name is never null.
		this.name = name != null ? name : host;
		this.protocols = new ArrayList<>();
	}

	public String getHost() {
		return host;
	}

	public String getName() {
		return name;
	}
	
	public void addProtocol(MailServerProtocol protocol) {
		protocols.add(protocol);
	}
	
	public List<MailServerProtocol> getProtocols() {
		return protocols;
	}
	
	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject result = new JSONObject();
		result.put("host", host);
		result.put("name", name);
		result.put("protocols", Utilities.iterableToJSONArray(protocols));
		return result;
	}
}
