/*
 * Lists the users of a tenant: GET checks access to the tenant named in the URL path and returns
 * Users.getTenantsUsers wrapped in a JSONResponse. POST never creates anything and always answers
 * ERROR_CREATING_USER. Both replies are HTTP 200, so clients must read the JSON status field.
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
import org.restlet.resource.Post;
import org.restlet.resource.ServerResource;

public class UsersResource extends ServerResource {

	public static int ACD_CHERRY_PICKING = 1;
	public static int ACD_ACD_QUEUE = 2;

	@Get
	public void handleGet() {
		LoggerI log = Log4jImp.getInstance();

		// Get the tenant name
		String lvTenantNameTmp = (String) this.getRequest().getAttributes()
				.get("tenantName");
		String lvTenantName = null;
		try {
			// URL-decoding turns %xx escapes and '+' into characters; if it fails, the raw
			// attribute is used instead.
			lvTenantName = URLDecoder.decode(lvTenantNameTmp, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// fall back to the raw attribute
			lvTenantName = (String) this.getRequest().getAttributes()
					.get("tenantName");
		}

		log.debug("USERS:  HandleGet Returning all users for a tenant [%s]", new Object[]{lvTenantName});
		// Access is checked before the user list is fetched.
		TenantContext.get(getRequest()).checkTenantAccess(lvTenantName);
		JSONArray lvArrayOfTenants = Users.getTenantsUsers(lvTenantName);

		JSONResponse lvResponse = new JSONResponse();
		lvResponse.setMsgType(JSONResponse.MSG_GET_USERS);
		// A null list is reported as RESULT_EMPTY with no array attached.
		if (lvArrayOfTenants == null) {
			lvResponse.setStatus(JSONResponse.RESULT_EMPTY);
		} else {
			lvResponse.setStatus(JSONResponse.RESULT_SUCCESS);
			lvResponse.setmJSArray(lvArrayOfTenants);
		}
		getResponse().setStatus(Status.SUCCESS_OK);
		Representation rep = new JsonRepresentation(lvResponse.toJSON());
		getResponse().setEntity(rep);
	}

	@Post
	public Representation accept(Representation entity) {
		// error not allowed
		JSONResponse lvResponse = new JSONResponse();
		// The request body is never read here.
		lvResponse.setMsgType(JSONResponse.MSG_CREATE_USER);
		lvResponse.setStatus(JSONResponse.ERROR_CREATING_USER);

		getResponse().setStatus(Status.SUCCESS_OK);
		Representation rep = new JsonRepresentation(lvResponse.toJSON());
		getResponse().setEntity(rep);

		return rep;
	}

}
