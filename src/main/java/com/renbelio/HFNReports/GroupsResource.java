/*
 * Restlet GET resource that returns a tenant's non-deleted groups as JSON: it resolves the tenant
 * name from the request to an id, checks access to that tenant, loads the groups through
 * Groups.getTenantsGroups and wraps them in a JSONResponse.
 */
package com.renbelio.HFNReports;

import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import org.json.JSONArray;
import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.ServerResource;

public class GroupsResource extends ServerResource {
  
    /**
     *  Returns all the groups for the tenant.
     */
    @Get
    public void handleGet() {
        LoggerI log = Log4jImp.getInstance();
        String lvTenantName;

        lvTenantName = Utilities.getRequestAttributeValueWithFallback(getRequest(), "tenantName");
        log.debug("GROUPS:  HandleGet Returning all groups for a tenant [%s]", lvTenantName);

        JSONResponse lvResponse = new JSONResponse();
        try {
            Long tenantId = TenantDataCache.get().getTenantId(lvTenantName);
            // Access is checked before the query runs; if the check or the lookup throws, the
            // catch skips the rest, and the response carries only the fields set up to that point.
            TenantContext.get().checkTenantAccess(tenantId);

            // Use the tenantId to collect the tenant's groups
            JSONArray lvArrayOfTenants = Groups.getTenantsGroups(tenantId);
            
            lvResponse.setMsgType(JSONResponse.MSG_GET_GROUPS);
            if (lvArrayOfTenants == null) {
                lvResponse.setStatus(JSONResponse.RESULT_EMPTY);
            } else {
                lvResponse.setStatus(JSONResponse.RESULT_SUCCESS);
                lvResponse.setmJSArray(lvArrayOfTenants);
            }

        } catch (Exception e) {
            log.exception(e, "EXCEPTION: AdminAttributesResource");
        }
        // The HTTP status is 200 even after an exception, so failures show up only in the JSON
        // body.
        getResponse().setStatus(Status.SUCCESS_OK);

        Representation rep = new JsonRepresentation(lvResponse.toJSON());
        getResponse().setEntity(rep);
    }
    
}
