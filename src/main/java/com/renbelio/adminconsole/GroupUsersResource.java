/*
 * Serves a GET that returns the users of one named group in a tenant, wrapped in a JSON envelope.
 * It reads the tenant and group names from request attributes and checks the caller's access to
 * that tenant through the request's TenantContext. It then asks Groups for the users and puts the
 * result in a JSONResponse. The HTTP status is 200 in every case, so the outcome is carried only
 * in the envelope's Status field.
 */
package com.renbelio.adminconsole;

import com.renbelio.adminconsole.context.TenantContext;

import org.json.JSONArray;
import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.ServerResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupUsersResource extends ServerResource {

    private static final Logger LOGGER = LoggerFactory.getLogger(GroupUsersResource.class);

	@Get
	public void handleGet() {
        String lvTenantName = Utilities.getRequestAttributeValueWithFallback(getRequest(), "tenantName");
        String lvGroupName = Utilities.getRequestAttributeValueWithFallback(getRequest(), "name");

        LOGGER.debug("GROUPUSERS:  HandleGet  [{}] [{}]", lvTenantName, lvGroupName);

        // Called before the Groups lookup, so the group's users are read only after the tenant
        // check for this name has run.
        TenantContext.get(getRequest()).checkTenantAccess(lvTenantName);

        JSONArray lvArrayOfTenants = Groups.getGroupUsers(lvTenantName, lvGroupName);

        JSONResponse lvResponse = new JSONResponse();
        lvResponse.setMsgType(JSONResponse.MSG_GET_GROUP_USERS);
        // Only null maps to RESULT_EMPTY, and toJSON then writes no "array" key; a non-null array
        // with no elements is still reported as RESULT_SUCCESS.
        if( lvArrayOfTenants == null ) {
            lvResponse.setStatus(JSONResponse.RESULT_EMPTY);
        }
        else {
            lvResponse.setStatus(JSONResponse.RESULT_SUCCESS);
            lvResponse.setmJSArray(lvArrayOfTenants);
        }

        getResponse().setStatus(Status.SUCCESS_OK);
        Representation rep = new JsonRepresentation(lvResponse.toJSON());
        getResponse().setEntity(rep);
    }
}
