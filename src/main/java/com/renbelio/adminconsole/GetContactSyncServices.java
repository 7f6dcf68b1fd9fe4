/*
 * Lists the contact sync resources through a GET. The list comes from Resources.getSyncResources()
 * and is wrapped in a JSONResponse, with RESULT_EMPTY used when the helper returns null. The POST
 * handler ignores its body and always answers with MSG_SYSTEM and RESULT_EMPTY. Both methods send
 * HTTP 200.
 */
package com.renbelio.adminconsole;

import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import org.json.JSONArray;
import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.ServerResource;

public class GetContactSyncServices extends ServerResource {

	@Get
	public void handleGet() {

		LoggerI log = Log4jImp.getInstance();

		log.debug("");
		log.debug("GetContactSyncServices:  HandleGet Returning sync resources for all");
		log.debug("");

		JSONArray lvArrayOfResources;
		lvArrayOfResources = Resources.getSyncResources();

		JSONResponse lvResponse = new JSONResponse();
		lvResponse.setMsgType(JSONResponse.MSG_GET_SYNC_RESOURCES);
		
		// A null result means nothing is attached to the response, and the JSON status alone tells
		// the client there is no data.
		if (lvArrayOfResources == null) {
			lvResponse.setStatus(JSONResponse.RESULT_EMPTY);
		} else {
			lvResponse.setStatus(JSONResponse.RESULT_SUCCESS);
			lvResponse.setmJSArray(lvArrayOfResources);
		}

		getResponse().setStatus(Status.SUCCESS_OK);
		Representation rep = new JsonRepresentation(lvResponse.toJSON());
		getResponse().setEntity(rep);
	}

	@Post
	public Representation accept(Representation entity) {

		LoggerI log = Log4jImp.getInstance();

		log.debug("");
		log.debug("GetContactSyncServices:  HandlePOST GetContactSyncServices ");

		// The request entity is never read, so every POST gets the same fixed reply.
		JSONResponse lvResponse = new JSONResponse();
		lvResponse.setMsgType(JSONResponse.MSG_SYSTEM);
		lvResponse.setStatus(JSONResponse.RESULT_EMPTY);
		
		getResponse().setStatus(Status.SUCCESS_OK);
		Representation rep = new JsonRepresentation(lvResponse.toJSON());
		getResponse().setEntity(rep);

		return rep;
	}
}
