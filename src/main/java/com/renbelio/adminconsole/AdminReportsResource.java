/*
 * Serves the admin report list over GET for browser clients and answers CORS preflight requests on
 * OPTIONS. The GET handler gets the list from AdminReportsManager.getAll and wraps it in a
 * JSONResponse. Both handlers add Access-Control headers through
 * Five9IVRChatResource.getMessageHeaders on the current response.
 */
package com.renbelio.adminconsole;

import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import org.json.JSONArray;
import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.Options;
import org.restlet.resource.ServerResource;

public class AdminReportsResource extends ServerResource
{

	@Options
	public void doOptions(Representation entity)
	{
		// The preflight reply allows any origin, the GET, POST and OPTIONS methods, and the
		// Content-Type and Authorization headers. It allows credentials and lets the browser cache
		// the result for 60 seconds.
		Five9IVRChatResource.getMessageHeaders(this.getResponse()).add("Access-Control-Allow-Origin", "*");
		Five9IVRChatResource.getMessageHeaders(this.getResponse()).add("Access-Control-Allow-Methods", "GET,POST,OPTIONS");
		Five9IVRChatResource.getMessageHeaders(this.getResponse()).add("Access-Control-Allow-Headers", "Content-Type,Authorization");
		Five9IVRChatResource.getMessageHeaders(this.getResponse()).add("Access-Control-Allow-Credentials", "true");
		Five9IVRChatResource.getMessageHeaders(this.getResponse()).add("Access-Control-Max-Age", "60");
	}

	@Get
	public void handleGet()
	{
		JSONResponse lvResponse = new JSONResponse();
		LoggerI log = Log4jImp.getInstance();

		try
		{

			JSONArray lvArrayOfTenants = AdminReportsManager.getAll();

			lvResponse.setMsgType(JSONResponse.MSG_GET_ADMIN_REPORTS);

			// getAll returns an empty array instead of null when the connection or query fails, so
			// those cases also reach RESULT_SUCCESS with an empty list.
			if (lvArrayOfTenants == null)
			{
				lvResponse.setStatus(JSONResponse.RESULT_EMPTY);
			}
			else
			{
				lvResponse.setStatus(JSONResponse.RESULT_SUCCESS);
				lvResponse.setmJSArray(lvArrayOfTenants);
			}

			// The actual GET reply only needs Allow-Origin, since the other CORS headers are given
			// by doOptions.
			Five9IVRChatResource.getMessageHeaders(this.getResponse()).add("Access-Control-Allow-Origin", "*");

			this.getResponse().setStatus(Status.SUCCESS_OK);

			Representation rep = new JsonRepresentation(lvResponse.toJSON());
			this.getResponse().setEntity(rep);

		}
		catch (Exception e)
		{
			log.exception(e, "EXCEPTION: AdminReportsResource");
			// The Allow-Origin header is still added on failure so the browser does not block the
			// response.
			Five9IVRChatResource.getMessageHeaders(this.getResponse()).add("Access-Control-Allow-Origin", "*");
			lvResponse.setStatus(JSONResponse.RESULT_EMPTY);
		}

	}
}
