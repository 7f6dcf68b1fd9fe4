/*
 * Shared helpers for profile resources: they resolve the URL-decoded "tenantName" and "name"
 * request attributes to numeric ids, throwing IllegalArgumentException when the lookup returns
 * null, and they read a JSON object sent as the first form field name of a request body.
 */
package com.renbelio.adminconsole;

import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.data.Form;
import org.restlet.representation.Representation;
import org.restlet.resource.ServerResource;

public abstract class BaseProfileResource extends ServerResource {
	private static final LoggerI log = Log4jImp.getInstance();

	protected long getTenantId() {
		String tenantName = (String) getRequest().getAttributes().get("tenantName");
		try {
		    // If decoding fails, the raw attribute value is looked up unchanged.
		    tenantName = URLDecoder.decode(tenantName, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			log.exception(e, e.getMessage());
		}
		Long tenantId = Tenants.getTenantId(tenantName);
		if (tenantId == null) {
			throw new IllegalArgumentException("Tenant not found: " + tenantName);
		}
		return tenantId;
	}

	/**
	 * Profile names resolve within the given tenant, so getTenantId supplies the argument.
	 */
	protected long getProfileId(long tenantId) {
		String profileName = (String) getRequest().getAttributes().get("name");
		try {
			profileName = URLDecoder.decode(profileName, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			log.exception(e, e.getMessage());
		}
		Long profileId = Profiles.getProfileId(profileName, tenantId);
		if (profileId == null) {
			throw new IllegalArgumentException("Profile not found: " + profileName);
		}
		return profileId;
	}

	protected JSONObject getRequestData(final Representation representation) throws JSONException {
		Form form = new Form(representation);
		Set<String> names = form.getNames();
		if (names == null) return new JSONObject();
		Iterator<String> iterator = names.iterator();
		if (!iterator.hasNext()) return new JSONObject();
		// The client posts raw JSON as a form body, so the whole JSON text arrives as a parameter
		// name; an empty body yields an empty object.
		return new JSONObject(iterator.next());
	}
}
