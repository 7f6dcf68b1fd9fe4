/*
 * Describes one way to authenticate to a mail protocol: a fixed authentication type plus an
 * optional client profile id and an optional deprecation notice. toJSON writes the type by its
 * constant name and includes the optional fields only when they are set.
 */
package com.renbelio.adminconsole.oauth2.response;

import com.renbelio.adminconsole.JSONSerializable;
import com.renbelio.adminconsole.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

public class MailAuthenticationConfiguration implements JSONSerializable {
	private final AuthenticationType authenticationType;
	private Long clientProfileId;
	private DeprecationMessage deprecationMessage;

	public MailAuthenticationConfiguration(AuthenticationType authenticationType) {
		Utilities.checkNotNull(authenticationType, "authenticationType");
		this.authenticationType = authenticationType;
	}

	public Long getClientProfileId() {
		return clientProfileId;
	}

	public void setClientProfileId(Long clientProfileId) {
		this.clientProfileId = clientProfileId;
	}

	public DeprecationMessage getDeprecationMessage() {
		return deprecationMessage;
	}

	public void setDeprecationMessage(DeprecationMessage deprecationMessage) {
		this.deprecationMessage = deprecationMessage;
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject result = new JSONObject();
		result.put("authenticationType", authenticationType.toString());
		// putOpt skips null values, so a configuration without a client profile id has no
		// clientProfileId key at all rather than a JSON null.
		result.putOpt("clientProfileId", clientProfileId);
		// The nested message is converted first so that putOpt receives either its JSONObject or
		// null and omits the key when it is absent.
		result.putOpt("deprecationMessage", deprecationMessage != null ? deprecationMessage.toJSON() : null);
		return result;
	}
}
