/*
 * Serves a GET that resolves the tenant named in the request, checks access to it, and returns
 * that tenant's attributes in a JSONResponse envelope. If an exception is thrown, it is logged and
 * the envelope is still sent with HTTP 200.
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

public class AdminAttributesResource extends ServerResource {

    @Get
    public void handleGet() {
        LoggerI log = Log4jImp.getInstance();
        String lvTenantName = Utilities.getRequestAttributeValueWithFallback(getRequest(), "tenantName");
        log.debug("ATTRIBUTES:  HandleGet Returning all attributes for a tenant [%s]",lvTenantName);

        JSONResponse lvResponse = new JSONResponse();
        try {
            Long tenantId = TenantDataCache.get().getTenantId(lvTenantName);
            TenantContext.get().checkTenantAccess(tenantId);

            JSONArray  lvArrayOfTenants = AttributeManager.getAttributes(tenantId);
            lvResponse.setMsgType(JSONResponse.MSG_GET_ATTRIBUTES);

            // A null array is reported as RESULT_EMPTY, while a non-null array counts as success
            // and is attached, even when it has no elements.
            if (lvArrayOfTenants == null)
                lvResponse.setStatus(JSONResponse.RESULT_EMPTY);
            else{
                lvResponse.setStatus(JSONResponse.RESULT_SUCCESS);
                lvResponse.setmJSArray(lvArrayOfTenants);
            }
        }
        catch (Exception e) {
            log.exception(e,"EXCEPTION: AdminAttributesResource");
        }

        // Both the success and the exception paths reach this line, so the HTTP status is always
        // 200 and the outcome is carried only in the JSON body.
        getResponse().setStatus(Status.SUCCESS_OK);
        Representation rep = new JsonRepresentation(lvResponse.toJSON());
        getResponse().setEntity(rep);

    }

}
