/*
 * Handles one group of a tenant, with both the tenant and the group name taken from the URL path
 * and decoded as UTF-8. GET returns that group. POST updates a group identified by a form id,
 * using the name and users fields. DELETE removes the group named in the path. Each method checks
 * tenant access before its Groups call, reports its outcome in a JSONResponse status, and sends
 * HTTP 200.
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

public class GroupResource extends ServerResource {

	@Get
	public void handleGet() {

		LoggerI log = Log4jImp.getInstance();

		String lvName = null;
		String lvGroupName = null;

		// Both names are decoded in one try block; if the first decode throws, the second is
		// skipped and both names stay null, because the catch does nothing.
		try {
			lvName = URLDecoder.decode((String) getRequest().getAttributes().get("tenantName"), "UTF-8");
			lvGroupName = URLDecoder.decode((String) getRequest().getAttributes().get("name"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		log.debug("GROUP:  HandleGet get Group [%s] email [%s]", lvName, lvGroupName);

		// Access to the path tenant is checked before the group is read.
		TenantContext.get(getRequest()).checkTenantAccess(lvName);

		JSONArray lvArrayOfTenants;
		lvArrayOfTenants = Groups.getGroup(lvName, lvGroupName);

		JSONResponse lvResponse = new JSONResponse();
		lvResponse.setMsgType(JSONResponse.MSG_GET_GROUP);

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

		LoggerI log = Log4jImp.getInstance();

		String lvName = null;
		String lvGroupName = null;

		try {
			lvName = URLDecoder.decode((String) getRequest().getAttributes().get("tenantName"), "UTF-8");
			lvGroupName = URLDecoder.decode((String) getRequest().getAttributes().get("name"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}

		log.debug("GROUP:  HandlePOST update a group for tenant[%s] [%s]", lvName, lvGroupName);

		Form lvPostForm = new Form(entity);

		// Form fields that are not posted stay null and are passed on as null.
		String id = null;
		String name = null;
		String users = null;

		if (lvPostForm != null) {
			for (Parameter parameter : lvPostForm) {

				if (parameter.getName().compareToIgnoreCase("id") == 0) {
					id = lvPostForm.getFirstValue("id", true);
				}

				if (parameter.getName().compareToIgnoreCase("name") == 0) {
					name = lvPostForm.getFirstValue("name", true);
				}

				if (parameter.getName().compareToIgnoreCase("users") == 0) {
					users = lvPostForm.getFirstValue("users", true);
				}
			}
		}

		JSONResponse lvResponse = new JSONResponse();
		lvResponse.setMsgType(JSONResponse.MSG_UPDATE_GROUP);
		boolean lvGroupUpdated = false;

		// The five9 group id is looked up from the posted id before the access checks run.
		long five9groupid = Groups.getFive9GroupIdFromId(id);

		TenantContext.get(getRequest()).checkTenantAccess(lvName);
		// Besides the path tenant, the tenant that owns the group with the posted id must also
		// pass the access check.
		TenantContext.get(getRequest()).checkTenantAccess(Groups.getGroupTenant(id));

		log.debug("FIVE9GROUPID %s", five9groupid);

		lvGroupUpdated = Groups.updateGroup(id, name, users, five9groupid);

		if (!lvGroupUpdated) {
			lvResponse.setStatus(JSONResponse.ERROR_UPDATING_GROUP);
		} else {

			// The group is re-read using the posted name rather than the path name, so a renamed
			// group is found under its new name.
			JSONArray lvArrayOfUsers = Groups.getGroup(lvName, name);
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

		LoggerI log = Log4jImp.getInstance();
		String lvName = null;
		String lvGroupName = null;

		try {
			lvName = URLDecoder.decode((String) getRequest().getAttributes().get("tenantName"), "UTF-8");
			lvGroupName = URLDecoder.decode((String) getRequest().getAttributes().get("name"), "UTF-8");

		} catch (UnsupportedEncodingException e) {
		}

		log.debug("GROUP:  HandleDELETE tenant [%s] name[%s]", lvName, lvGroupName);

		TenantContext.get(getRequest()).checkTenantAccess(lvName);

		boolean lvGroupDeleted = false;

		// The delete uses only the path values, and no form is read.
		lvGroupDeleted = Groups.deleteGroup(lvName, lvGroupName);

		JSONResponse lvResponse;

		lvResponse = new JSONResponse();
		lvResponse.setMsgType(JSONResponse.MSG_DELETE_GROUP);
		// The group name is echoed in the response so the client can tell which delete the status
		// refers to.
		lvResponse.setName(lvGroupName);

		if (!lvGroupDeleted) {

			lvResponse.setStatus(JSONResponse.ERROR_DELETING_GROUP);
		} else {

			lvResponse.setStatus(JSONResponse.RESULT_SUCCESS);
		}

		getResponse().setStatus(Status.SUCCESS_OK);
		Representation rep = new JsonRepresentation(lvResponse.toJSON());
		getResponse().setEntity(rep);
	}
}
