/*
 * Reads and updates single users of a tenant. GET returns the user named by the tenant name and
 * email in the URL path. POST updates a user's chat settings, identified by the form field "id",
 * after two access checks. DELETE reads nothing and always answers ERROR_DELETING_USER. All
 * replies are HTTP 200 with a JSONResponse.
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
import org.restlet.resource.Delete;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.ServerResource;

public class UserResource extends ServerResource {

	@Get
	public void handleGet() {
		LoggerI log =  Log4jImp.getInstance();

		// Get the tenant name and email
		String lvName = null;
		String lvEmail = null;
		// "UTF-8" is a charset every Java platform must support, so the catch is not reached in
		// practice. Its empty handler would leave the names null and carry on.
		try {
			lvName = URLDecoder.decode(
					(String) this.getRequest().getAttributes().get("tenantName"), "UTF-8");
			lvEmail = URLDecoder.decode(
					(String) this.getRequest().getAttributes().get("email"), "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			// do nothing
		}

		log.debug("User:  HandleGet get user tenant [%s] email [%s]", new Object[]{lvName, lvEmail});

		// Access is checked on the tenant name before Users.getUser is called.
		TenantContext.get(getRequest()).checkTenantAccess(lvName);

		JSONArray lvArrayOfTenants = Users.getUser(lvName,lvEmail);

		JSONResponse lvResponse = new JSONResponse();
		lvResponse.setMsgType(JSONResponse.MSG_GET_USER);
		// A null lookup is reported as RESULT_EMPTY with no array attached.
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
		LoggerI log =  Log4jImp.getInstance();

		// Get the tenant name
		String lvName = null;
		String lvEmail = null;

		try {
			lvName = URLDecoder.decode(
					(String) this.getRequest().getAttributes().get("tenantName"), "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			// do nothing
		}
		
		log.debug("USER:  HandlePOST update a user for tenant [%s] [%s]", new Object[]{lvName, lvEmail});

		Form lvPostForm = new Form(entity);

		String id = null;
		String chatName = null;
		// externalId and both messages default to "", while id and chatName default to null, so
		// fields left out of the form reach updateUserFromSCCAdmin as empty strings or null.
		String externalId = "";
		String chatWelcomeMessage = "";
		String chatTerminateMessage = "";

		if (lvPostForm != null) {
			// Each parameter matches at most one name, case-insensitively, and a repeated name
			// always yields its first value.
			for (Parameter parameter : lvPostForm) {
				if (parameter.getName().compareToIgnoreCase("id") == 0) {
					id = lvPostForm.getFirstValue("id", true);
				} else if (parameter.getName().compareToIgnoreCase("chatName") == 0) {
					chatName = lvPostForm.getFirstValue("chatName", true);
				} else if (parameter.getName().compareToIgnoreCase("externalid") == 0) {
					externalId = lvPostForm.getFirstValue("externalid", true);
				} else if (parameter.getName().compareToIgnoreCase("welcomeMessage") == 0) {
					chatWelcomeMessage = lvPostForm.getFirstValue("welcomeMessage", true);
				} else if (parameter.getName().compareToIgnoreCase("goodbyeMessage") == 0) {
					chatTerminateMessage = lvPostForm.getFirstValue("goodbyeMessage", true);
				} 
			}
		}
        
		TenantContext.get(getRequest()).checkTenantAccess(lvName);
		// Both checks run before the update: one on the tenant in the URL and one on the tenant
		// that Users.getUserTenant reports as owning the posted id.
		TenantContext.get(getRequest()).checkTenantAccess(Users.getUserTenant(id));
		
		log.debug("USER:  HandlePOST updating user with new data [%s] [%s]", new Object[]{lvName, lvEmail});
		JSONResponse lvResponse = new JSONResponse();
		lvResponse.setMsgType(JSONResponse.MSG_UPDATE_USER);
		boolean lvUserCreated = false;
		lvUserCreated = Users.updateUserFromSCCAdmin(id, externalId, chatWelcomeMessage, chatTerminateMessage, chatName);

		if (lvUserCreated == false) {
			lvResponse.setStatus(JSONResponse.ERROR_UPDATING_USER);
		} else {
			// The updated user is read back in three steps: the tenant id is looked up from the
			// name, then a second user identifier is derived from that tenant id and the posted
			// id, and finally the record is read by that identifier.
			long lvTenantId = Tenants.getTenantId(lvName);
			String five9userid = Users.getFive9UseridFromId(lvTenantId, id);
			JSONArray lvArrayOfUsers = Users.getUserFromId(lvName, five9userid);
			lvResponse.setmJSArray(lvArrayOfUsers);
			lvResponse.setStatus(JSONResponse.RESULT_SUCCESS);
			
		}
		getResponse().setStatus(Status.SUCCESS_OK);
		Representation rep = new JsonRepresentation(lvResponse.toJSON());
		getResponse().setEntity(rep);
		
		return rep;
	}

	@Delete
	public void handleDelete() {
		// Deletion is refused without looking at the request.
		JSONResponse lvResponse = new JSONResponse();
		lvResponse.setMsgType(JSONResponse.MSG_DELETE_USER);
		lvResponse.setStatus(JSONResponse.ERROR_DELETING_USER);
		getResponse().setStatus(Status.SUCCESS_OK);
		Representation rep = new JsonRepresentation(lvResponse.toJSON());
		getResponse().setEntity(rep);
	}

}
