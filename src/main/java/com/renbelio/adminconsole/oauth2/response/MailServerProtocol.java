/*
 * Pairs a mail protocol type with the authentication configurations it supports. The
 * configurations are collected through repeated add calls and written as a JSON array, and
 * getAuthenticationConfigurations returns the live internal list.
 */
package com.renbelio.adminconsole.oauth2.response;

import com.renbelio.adminconsole.JSONSerializable;
import com.renbelio.adminconsole.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MailServerProtocol implements JSONSerializable {
	private final MailProtocolType protocolType;
	private final List<MailAuthenticationConfiguration> authenticationConfigurations;
	
	public MailServerProtocol(MailProtocolType protocolType) {
		Utilities.checkNotNull(protocolType, "protocolType");
		this.protocolType = protocolType;		
		this.authenticationConfigurations = new ArrayList<>();
	}
	
	public void addAuthenticationConfiguration(MailAuthenticationConfiguration authenticationConfiguration) {
		authenticationConfigurations.add(authenticationConfiguration);
	}
	
	public List<MailAuthenticationConfiguration> getAuthenticationConfigurations() {
		return authenticationConfigurations;
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject result = new JSONObject();
		// Unlike the other response classes, this stores the enum object itself rather than its
		// toString result, which leaves its rendering to org.json.
		result.put("protocolType", protocolType);
		result.putOpt("authenticationConfigurations", Utilities.iterableToJSONArray(authenticationConfigurations));
		return result;
	}
}
