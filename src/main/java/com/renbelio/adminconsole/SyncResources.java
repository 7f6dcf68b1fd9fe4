/*
 * Serves sync resources as a Restlet resource. GET asks Resources.getSyncResources for a JSON
 * array and wraps it in a JSONResponse envelope. POST ignores its body and always answers 200 with
 * an empty JSON object.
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

public class SyncResources extends ServerResource
{
	@Get
	public void handleGet()
	{

		LoggerI log = Log4jImp.getInstance();

		log.debug("TENANTS:  HandleGet Returning all sync resources available");
		JSONArray lvArrayOfResources = Resources.getSyncResources();
		JSONResponse lvResponse = new JSONResponse()	;

		lvResponse.setMsgType(JSONResponse.MSG_GET_ALL_TENANTS);

		// A null array is reported as RESULT_EMPTY with no array attached, but the HTTP status
		// stays 200 OK in both branches.
		if (lvArrayOfResources == null)
		{
			lvResponse.setStatus(JSONResponse.RESULT_EMPTY) ;
		}
		else
		{
			lvResponse.setStatus(JSONResponse.RESULT_SUCCESS) ;
			lvResponse.setmJSArray(lvArrayOfResources) ;
		}

		getResponse().setStatus(Status.SUCCESS_OK);

		Representation rep = new JsonRepresentation(lvResponse.toJSON());
		getResponse().setEntity(rep);
	}
	
	@Post
	public Representation accept(Representation entity)
	{
		LoggerI log = Log4jImp.getInstance();

		log.debug("");
		log.debug("SYSTEM:  HandlePOST ");

		JSONResponse lvResponse = new JSONResponse()	;
		lvResponse.setMsgType(JSONResponse.MSG_SYSTEM);

		getResponse().setStatus(Status.SUCCESS_OK);
		// The body of the request is never read, so every POST gets the same "{}" reply. It is
		// both set on the response and returned.
		Representation rep = new JsonRepresentation("{}");
		getResponse().setEntity(rep);

		return rep;

	}

}
