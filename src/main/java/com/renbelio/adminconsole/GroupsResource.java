/*
 * Handles a tenant's groups: GET lists the groups of the tenant named in the request, and POST
 * creates a group from form fields and replies with that group read back. Both paths check tenant
 * access through the request's TenantContext and build a JSONResponse. Both always set HTTP 200
 * and put success or failure in the envelope's Status. On POST the numeric tenant id comes
 * straight from the form, unless a nonzero five9 partition id is sent; in that case the id is
 * looked up from the partition and domain pair, and the lookup result replaces the form value.
 */
package com.renbelio.adminconsole;

import com.renbelio.adminconsole.context.TenantContext;

import org.json.JSONArray;
import org.restlet.data.Form;
import org.restlet.data.Parameter;
import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.ServerResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupsResource extends ServerResource {

    private static final Logger LOGGER = LoggerFactory.getLogger(GroupsResource.class);

	@Get
	public void handleGet() {
        String lvTenantName = Utilities.getRequestAttributeValueWithFallback(getRequest(), "tenantName");

        LOGGER.debug("GROUPS:  HandleGet Returning all groups for a tenant [{}]", lvTenantName);

        TenantContext.get(getRequest()).checkTenantAccess(lvTenantName);

        // A null result becomes RESULT_EMPTY below with no "array" key; any non-null array, even
        // an empty one, is RESULT_SUCCESS.
        JSONArray lvArrayOfTenants = Groups.getTenantsGroups(lvTenantName);

        JSONResponse lvResponse = new JSONResponse();
        lvResponse.setMsgType(JSONResponse.MSG_GET_GROUPS);
        if( lvArrayOfTenants == null )
        {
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


	@Post
	public Representation accept(Representation entity) {
        String lvTenantName = Utilities.getRequestAttributeValueWithFallback(getRequest(), "tenantName");

        LOGGER.debug("USERS:  HandlePOST create a group for tenant[{}]", lvTenantName);

        Form lvPostForm = new Form(entity);

		String name = null;
		// -1 stays as the tenant id when the form has no tenantId field and no nonzero five9
		// partition id is given.
		long tenantId = -1;
        String users = null;
        long five9partitionId = 0;
        long five9domainId = 0;

		if (lvPostForm != null) {
			// Names are matched without regard to case, and each value is fetched again with
			// getFirstValue ignoring case. A repeated field therefore always yields its first
			// value: "name=a&NAME=b" leaves name as "a".
			for (Parameter parameter : lvPostForm) {
				if (parameter.getName().compareToIgnoreCase("name") == 0) {
					name = lvPostForm.getFirstValue("name", true);
				}
				if (parameter.getName().compareToIgnoreCase("tenantId") == 0) {
					// This parse is outside the try below, so a non-numeric tenantId throws a
					// NumberFormatException out of accept.
					tenantId = Long.parseLong(lvPostForm.getFirstValue("tenantId", true));
				}
                if (parameter.getName().compareToIgnoreCase("users") == 0) {
                    users = lvPostForm.getFirstValue("users", true);
                }
                // Parse failures on the two five9 fields are swallowed, so a bad value leaves that
                // field at its default of 0.
                try {
                    if (parameter.getName().compareToIgnoreCase("five9partitionId") == 0) {
                        five9partitionId = Long.parseLong(lvPostForm.getFirstValue("five9partitionId", true));
                    }
                    if (parameter.getName().compareToIgnoreCase("five9domainId") == 0) {
                        five9domainId = Long.parseLong(lvPostForm.getFirstValue("five9domainId", true));
                    }
                }
                catch (Exception e) {
                    // ignore
                }
			}
		}

		// With five9partitionId 7 and five9domainId 3, the looked-up id replaces any tenantId from
		// the form. With a partition of 0 or none, the form value, or -1, is kept.
		if (five9partitionId != 0) {
			tenantId = Tenants.getTenantIdFromFive9Id(five9partitionId, five9domainId);
			LOGGER.debug(" # Five9PartitionId {}, DomainId {} = MinoNixTenantId = {}", five9partitionId, five9domainId, tenantId);
		}

        JSONResponse lvResponse = new JSONResponse();
        lvResponse.setMsgType(JSONResponse.MSG_CREATE_GROUP);
        boolean lvUserCreated = false;
        // The checks cover the numeric tenant id and the tenant name from the request, which the
        // reply below reads the group back by.
        TenantContext.get(getRequest()).checkTenantAccess(tenantId);
        TenantContext.get(getRequest()).checkTenantAccess(lvTenantName);

		// The group is created under the numeric tenant id, while the reply below reads it back by
		// the request's tenant name and the form's group name.
		lvUserCreated = Groups.createGroup(name, tenantId, users, -99);
		if( !lvUserCreated ) {
            lvResponse.setStatus(JSONResponse.ERROR_CREATING_GROUP);
        }
        else {
            // The array is set even if the lookup returns null; in that case toJSON leaves out
            // "array" but the status is still RESULT_SUCCESS.
            JSONArray lvArrayOfUsers = Groups.getGroup(lvTenantName, name);
            lvResponse.setmJSArray( lvArrayOfUsers );
            lvResponse.setStatus(JSONResponse.RESULT_SUCCESS);
        }

		// HTTP 200 is sent even when ERROR_CREATING_GROUP was set, so callers must check Status in
		// the body.
		getResponse().setStatus(Status.SUCCESS_OK);
		Representation rep = new JsonRepresentation(lvResponse.toJSON());
		getResponse().setEntity(rep);

		// The same representation is both set on the response and returned from the handler.
		return rep;
	}

}
