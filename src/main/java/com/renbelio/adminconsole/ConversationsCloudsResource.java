/*
 * Answers a GET with every conversation topic of one tenant. The tenant name is decoded from the
 * route and resolved to an id. That id is used for both the debug log and the access check, and
 * then ConversationTopicManager loads the topics. The reply is always HTTP 200, and the JSON
 * status field tells an empty result apart from a list.
 */
package com.renbelio.adminconsole;

import com.renbelio.adminconsole.context.TenantContext;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.ServerResource;

public class ConversationsCloudsResource extends ServerResource {

	@Get
	public void handleGet() {
		final LoggerI log = Log4jImp.getInstance();

		String lvTenantName = null;

		// Get the Tenant Name from the HTTP Request
		try {
			lvTenantName = URLDecoder.decode(
					(String) getRequest().getAttributes().get("tenantName"),
					"UTF-8");
		} catch (UnsupportedEncodingException e) {
			// If UTF-8 decoding is unsupported, the raw, still-encoded route attribute is used as
			// the tenant name.
			lvTenantName = (String) getRequest().getAttributes().get(
					"tenantName");
		}

		// The id is resolved before logging, because the log call converts it to a string and the
		// access check below takes the id, not the name.
		Long lvTenantId = Tenants.getTenantId(lvTenantName);

		log.debug(
				"ConversationsCloudsResource:  HandleGet Returning all conversation clouds for a tenant [%s] [%s]",
				lvTenantName, lvTenantId.toString());

		// Check that the caller may access the tenant
		TenantContext.get(getRequest()).checkTenantAccess(lvTenantId);

		// Get the list of conversation topics
		JSONArray lvArrayOfTopics = ConversationTopicManager
				.loadConversationTopics(lvTenantId);

		// Prepare the Response

		JSONResponse lvResponse = new JSONResponse();
		lvResponse.setMsgType(JSONResponse.MSG_GET_CONVERSATIONS_TOPICS);

		// Only a null result counts as empty; a non-null array with no entries is still reported
		// as RESULT_SUCCESS.
		if (lvArrayOfTopics == null)
			lvResponse.setStatus(JSONResponse.RESULT_EMPTY);
		else {
			lvResponse.setStatus(JSONResponse.RESULT_SUCCESS);
			lvResponse.setmJSArray(lvArrayOfTopics);
		}

		// The HTTP status is 200 for both outcomes.
		getResponse().setStatus(Status.SUCCESS_OK);
		JsonRepresentation rep = new JsonRepresentation(lvResponse.toJSON());
		getResponse().setEntity(rep);
	}
}
