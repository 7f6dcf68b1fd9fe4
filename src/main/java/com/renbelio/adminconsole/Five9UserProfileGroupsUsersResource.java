/*
 * Lists a tenant's groups on GET, and on POST assigns one Five9 user to groups in a tenant found
 * from Five9 partition and domain ids. GET takes the tenant name from the request, makes the
 * TenantContext access check and then reads the groups through Groups. POST resolves a tenant id,
 * checks access to that id and only then calls Groups.forceUsersOnGroup. Both handlers reply HTTP
 * 200 with the result in the JSONResponse status.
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

public class Five9UserProfileGroupsUsersResource extends ServerResource
{
    private static final Logger LOGGER = LoggerFactory.getLogger(Five9UserProfileGroupsUsersResource.class);
 
    @Get
    public void handleGet()
    {
        String lvTenantName = Utilities.getRequestAttributeValueWithFallback(getRequest(),"tenantName"); 
        LOGGER.debug("GROUPS:  HandleGet Returning all groups for a tenant [{}]", lvTenantName);
        
        TenantContext.get(getRequest()).checkTenantAccess(lvTenantName);
        JSONArray lvArrayOfTenants = Groups.getTenantsGroups( lvTenantName); 

        JSONResponse lvResponse = new JSONResponse();
        lvResponse.setMsgType(JSONResponse.MSG_GET_GROUPS);
        // A null result gives RESULT_EMPTY; any array gives RESULT_SUCCESS with the array
        // attached.
        if (null == lvArrayOfTenants )
            lvResponse.setStatus(JSONResponse.RESULT_EMPTY);
        else
        {
            lvResponse.setStatus(JSONResponse.RESULT_SUCCESS);
            lvResponse.setmJSArray(lvArrayOfTenants);
        }

        getResponse().setStatus(Status.SUCCESS_OK);
        Representation rep = new JsonRepresentation(lvResponse.toJSON());
        getResponse().setEntity(rep);
    }
    
    @Post
    public Representation accept(Representation entity)
    {
        // This tenant name is only logged; the tenant that is checked and changed comes from the
        // partition and domain ids in the form.
        String lvTenantName = Utilities.getRequestAttributeValueWithFallback(getRequest(),"tenantName"); 
        LOGGER.debug("Creating user-group relation for tenant name[{}]",lvTenantName);
        
        Form lvPostForm = new Form(entity);
        
        long five9UserId = 0L;
        String groups = "";

        // the tenant whose access is checked is resolved from the five9 partitionId and domainId
        long five9partitionId = 0L;
        long five9domainId = 0L;
        // The value -1 stays in place when no partition id arrives, so the access check and the
        // update guard then see no valid tenant.
        long tenantId = -1;
        
        if (null != lvPostForm)
        {
            for (Parameter parameter : lvPostForm)
            {
                if (parameter.getName().compareToIgnoreCase("five9id") == 0)
                {
                    five9UserId = Long.parseLong(lvPostForm.getFirstValue("five9id", true));
                }

                if (parameter.getName().compareToIgnoreCase("groups") == 0)
                {
                    groups = lvPostForm.getFirstValue("groups", true);
                }
                //optionals
                try {
                    // Both optional ids share one try block with an empty catch, so a bad value
                    // silently leaves that id at 0.
                    if (parameter.getName().compareToIgnoreCase("five9partitionId") == 0)
                    {
                        five9partitionId = Long.parseLong(lvPostForm.getFirstValue("five9partitionId", true));
                    }
                    if (parameter.getName().compareToIgnoreCase("five9domainId") == 0)
                    {
                        five9domainId = Long.parseLong(lvPostForm.getFirstValue("five9domainId", true));
                    }
                } catch (Exception e) {}
                
                LOGGER.debug(" F9UserId {}, F9Groups {}", five9UserId, groups);
            }
        }
        // The lookup runs only for a non-zero partition id; for example, five9partitionId=12 with
        // no domain id is looked up as (12, 0).
        if (five9partitionId != 0) {
            tenantId = Tenants.getTenantIdFromFive9Id(five9partitionId, five9domainId);
            LOGGER.debug(" # Five9PartitionId {}, DomainId {} = MinoNixTenantId = {}", five9partitionId, five9domainId, tenantId);
        }
        
        TenantContext.get(getRequest()).checkTenantAccess(tenantId);
        
        JSONResponse lvResponse = new JSONResponse();
        lvResponse.setMsgType(13);
        boolean lvUserGroupAdded=false;
        // The groups change only for a positive tenant id. Otherwise, or when forceUsersOnGroup
        // returns false, the reply gets status 10.
        if (tenantId > 0)
            lvUserGroupAdded = Groups.forceUsersOnGroup(tenantId,five9UserId,groups);
        
        if (false == lvUserGroupAdded)
            lvResponse.setStatus(10);
        else
        {
            lvResponse.setmJSArray(null);
            lvResponse.setStatus(JSONResponse.RESULT_SUCCESS);
        }
   
        getResponse().setStatus(Status.SUCCESS_OK);


        Representation rep = new JsonRepresentation(lvResponse.toJSON());
        getResponse().setEntity(rep);
        return rep;
    }
    
  
}
