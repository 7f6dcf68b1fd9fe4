/*
 * Handles a POST that renames one conversation topic of a tenant. The tenant name comes from the
 * route, and the topic id and new name come from the form body. After the tenant access check, the
 * update goes through ConversationTopicManager, and the stored topic is read back into a JSON
 * envelope. The HTTP status is 200 whether or not the update works, so callers must read the
 * envelope's status field. The topic name in the route is only logged.
 */
package com.renbelio.adminconsole;

import com.renbelio.adminconsole.context.TenantContext;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.restlet.data.Form;
import org.restlet.data.Parameter;
import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Post;
import org.restlet.resource.ServerResource;

public class ConversationCloudResource extends ServerResource {

	@Post
	public Representation accept(Representation entity) {
		final LoggerI log = Log4jImp.getInstance();

		String lvTenantName = null;
		String lvConversationTopicName = null;

		// Get the Tenant Name and Topic Name from the HTTP Request
		try {
			lvTenantName = URLDecoder.decode(
					(String) this.getRequest().getAttributes()
							.get("tenantName"), "UTF-8");
			lvConversationTopicName = URLDecoder
					.decode((String) this.getRequest().getAttributes()
							.get("name"), "UTF-8");

		} catch (UnsupportedEncodingException e) {
		}

		log.debug("ConversationCloudResource:  HandlePOST tenant[%s] [%s]",
				lvTenantName, lvConversationTopicName);

		// The form is parsed from the request body; nothing below reads the entity again.
		Form lvPostForm = new Form(entity);
		// These defaults are sent to the update when the body has no id or name field.
		Long id = -1L;
		String name = "";

		if (lvPostForm != null)

			for (Parameter parameter : lvPostForm) {
				// Field names match without regard to case, and getFirstValue(..., true) also
				// ignores case, so "ID" and "id" feed the same value. If a field repeats, the
				// first occurrence wins on every pass.
				if (parameter.getName().compareToIgnoreCase("id") == 0) {
					String lvIdPar = lvPostForm.getFirstValue("id", true);
					// A non-numeric id makes Long.parseLong throw NumberFormatException, which
					// leaves the method before any update.
					id = Long.parseLong(lvIdPar);
				} else if (parameter.getName().compareToIgnoreCase("name") == 0)
					name = lvPostForm.getFirstValue("name", true);
			}

		// Check that the caller may access the tenant
		TenantContext.get(getRequest()).checkTenantAccess(lvTenantName);

		JSONResponse lvResponse = new JSONResponse();
		lvResponse.setMsgType(JSONResponse.MSG_UPDATE_CONVERSATION_TOPIC);

		boolean lvResult = false;

		// The tenant id is looked up only after the access check on the name has passed.
		Long lvTenantId = Tenants.getTenantId(lvTenantName);
		lvResult = ConversationTopicManager.updateConversationTopic(lvTenantId,
				id, name);

		// On failure the envelope carries only the error status and no topic array.
		if (lvResult == false)
			lvResponse
					.setStatus(JSONResponse.ERROR_UPDATING_CONVERSATION_TOPICS);
		else {
			// Reading the topic back by tenant and id makes the reply show what was stored, not
			// just the values that were sent.
			JSONArray lvArrayConversationTopic = ConversationTopicManager
					.getConversationTopics(lvTenantId, id);
			lvResponse.setmJSArray(lvArrayConversationTopic);
			lvResponse.setStatus(JSONResponse.RESULT_SUCCESS);
		}

		// The HTTP status is 200 even when the envelope holds ERROR_UPDATING_CONVERSATION_TOPICS.
		getResponse().setStatus(Status.SUCCESS_OK);
		JsonRepresentation rep = new JsonRepresentation(lvResponse.toJSON());
		getResponse().setEntity(rep);

		return rep;
	}

}
