/*
 * Represents one OAuth2 token record with a fixed id, creation instant and client profile id, plus
 * a settable email, vault id, username and access token value. toJSON writes only the id, the
 * creation time in whole seconds, the email and the client profile id, so the vault id, username
 * and token value never appear in serialized output.
 */
package com.renbelio.adminconsole.oauth2.response;

import com.renbelio.adminconsole.JSONSerializable;
import com.renbelio.adminconsole.Utilities;

import java.time.Instant;

import org.json.JSONException;
import org.json.JSONObject;

public class Token implements JSONSerializable {
	private final long id;
	private final Instant creationDate;
	private final long clientProfileId;
	private String email;
	private long accessTokenVaultId;
	private String username;
	private String accessTokenValue;

	public Token() {
		// The no-argument form gives id 0, the epoch as creation time and client profile id 0.
		this(0, Instant.EPOCH, 0);
	}
	
	public Token(long id, Instant creationDate, long clientProfileId) {
		Utilities.checkNotNull(creationDate, "creationDate");
		this.id = id;
		this.creationDate = creationDate;
		this.clientProfileId = clientProfileId;
	}

	public long getId() {
		return id;
	}

	public Instant getCreationDate() {
		return creationDate;
	}
	
	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * The primitive field is autoboxed here, so the Long returned is never null.
	 */
	public Long getClientProfileId() {
		return clientProfileId;
	}

	public long getAccessTokenVaultId() {
		return accessTokenVaultId;
	}

	public void setAccessTokenVaultId(long accessTokenVaultId) {
		this.accessTokenVaultId = accessTokenVaultId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getAccessTokenValue() {
		return accessTokenValue;
	}

	public void setAccessTokenValue(String accessTokenValue) {
		this.accessTokenValue = accessTokenValue;
	}
	
	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject result = new JSONObject();
		// The id is written as a string, e.g. "42" rather than 42.
		result.put("id", String.valueOf(id));
		// Integer division drops the milliseconds and truncates toward zero, e.g. 1500 ms becomes
		// 1 and -1500 ms becomes -1.
		result.put("creationDate", creationDate.toEpochMilli() / 1000);
		result.putOpt("email", email);
		// clientProfileId is a primitive, so putOpt always writes it, including 0.
		result.putOpt("clientProfileId", clientProfileId);
		return result;
	}
}
