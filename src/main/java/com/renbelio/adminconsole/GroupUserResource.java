/*
 * Restlet resource that adds a user to a tenant's group on POST and removes one on DELETE, reading
 * tenant name, group name and user id from request attributes. Each handler checks tenant access
 * through TenantContext before calling Groups, then turns the boolean result into a JSONResponse
 * status. The HTTP status is 200 in both outcomes, so callers learn of failure only from the JSON
 * status field.
 */
package com.renbelio.adminconsole;

import com.renbelio.adminconsole.context.TenantContext;

import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Delete;
import org.restlet.resource.Post;
import org.restlet.resource.ServerResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupUserResource extends ServerResource {

    private static final Logger LOGGER = LoggerFactory.getLogger(GroupUserResource.class);
    
    @Post
    public Representation accept(Representation entity) {
        String lvTenantName = Utilities.getRequestAttributeValueWithFallback(getRequest(), "tenantName");
        String lvGroupName = Utilities.getRequestAttributeValueWithFallback(getRequest(), "name");
        String lvUserId = Utilities.getRequestAttributeValueWithFallback(getRequest(), "userId");

        LOGGER.debug("GroupUserResource:  HandlePOST [{}] [{}] [{}]", lvTenantName, lvGroupName, lvUserId);

        JSONResponse lvResponse = new JSONResponse();
        lvResponse.setMsgType(JSONResponse.MSG_ADD_GROUP_USER);

        boolean lvUserCreated = false;
        // The access check runs before Groups is called, so the group changes only once this call
        // returns.
        TenantContext.get(getRequest()).checkTenantAccess(lvTenantName);

        lvUserCreated = Groups.addGroupUser(lvTenantName, lvGroupName, lvUserId);
        
        // A false result from addGroupUser becomes ERROR_CREATING_GROUP_USER; true becomes
        // RESULT_SUCCESS.
        if ( !lvUserCreated )
            lvResponse.setStatus(JSONResponse.ERROR_CREATING_GROUP_USER);
        else
            lvResponse.setStatus(JSONResponse.RESULT_SUCCESS);
        
        // Set to 200 even when the add failed.
        getResponse().setStatus(Status.SUCCESS_OK);
        Representation rep = new JsonRepresentation(lvResponse.toJSON());
        getResponse().setEntity(rep);

        // The same representation is both set on the response and returned.
        return rep;
    }

    @Delete
    public void handleDelete() {
        String lvTenantName = Utilities.getRequestAttributeValueWithFallback(getRequest(), "tenantName");
        String lvGroupName = Utilities.getRequestAttributeValueWithFallback(getRequest(), "name");
        String lvUserId = Utilities.getRequestAttributeValueWithFallback(getRequest(), "userId");

        LOGGER.debug("GroupUserResource:  HandleDELETE [{}] [{}] [{}]", lvTenantName, lvGroupName, lvUserId);

        JSONResponse lvResponse = new JSONResponse();
        lvResponse.setMsgType(JSONResponse.MSG_DELETE_GROUP_USER);

        // Despite its name, lvUserCreated holds the delete result here.
        boolean lvUserCreated = false;
        TenantContext.get(getRequest()).checkTenantAccess(lvTenantName);

        lvUserCreated = Groups.deleteGroupUser(lvTenantName, lvGroupName, lvUserId);
        
        // A false result from deleteGroupUser becomes ERROR_DELETING_GROUP_USER.
        if ( !lvUserCreated )
            lvResponse.setStatus(JSONResponse.ERROR_DELETING_GROUP_USER);
        else
            lvResponse.setStatus(JSONResponse.RESULT_SUCCESS);
        
        getResponse().setStatus(Status.SUCCESS_OK);
        Representation rep = new JsonRepresentation(lvResponse.toJSON());
        // The handler returns void, so setting the entity here is what sends the JSON body.
        getResponse().setEntity(rep);
    }
}
