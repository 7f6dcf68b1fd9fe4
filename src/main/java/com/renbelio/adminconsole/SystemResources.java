/*
 * Serves a list of resources as a Restlet resource, using Resources.getSyncResources_OLD. GET
 * wraps that array in a JSONResponse envelope whose message type is the all-tenants constant. POST
 * ignores its body and always answers 200 with "{}".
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

public class SystemResources extends ServerResource
{
	@Get
	public void handleGet()
	{

		LoggerI log = Log4jImp.getInstance();

		log.debug("TENANTS:  HandleGet Returning all resources");
		JSONArray lvArrayOfResources = Resources.getSyncResources_OLD();
		JSONResponse lvResponse = new JSONResponse()	;

		lvResponse.setMsgType(JSONResponse.MSG_GET_ALL_TENANTS);

		// A null array is reported as RESULT_EMPTY with no array attached, while the HTTP status
		// is set to 200 OK either way.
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
		// The entity parameter is not read; every POST gets the same empty JSON object, set on the
		// response and also returned.
		Representation rep = new JsonRepresentation("{}");
		getResponse().setEntity(rep);

		return rep;

	}

}
