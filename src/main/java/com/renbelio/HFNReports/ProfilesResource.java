/*
 * Answers a GET for a tenant's profile list: it turns the tenant name in the request into an id,
 * checks that the caller may access that tenant, loads its profiles, tags each with the tenant id
 * and returns them inside a JSONResponse envelope with status 200.
 */
package com.renbelio.HFNReports;

import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import org.json.JSONArray;
import org.json.JSONObject;
import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.ResourceException;
import org.restlet.resource.ServerResource;

public class ProfilesResource extends ServerResource {
	@Get
	public void handleGet() {
		LoggerI log = Log4jImp.getInstance();

		try {
			String lvTenantName = Utilities.getRequestAttributeValueWithFallback(getRequest(), "tenantName");
			log.debug("PROFILES:  HandleGet Returning all profiles for a tenant [%s]", lvTenantName);

			Long tenantId = TenantDataCache.get().getTenantId(lvTenantName);
			// The access check runs before any database read, so a refused tenant never reaches
			// Profiles.
			TenantContext.get().checkTenantAccess(tenantId);


			JSONArray lvArrayOfProfiles = Profiles.getTenantsProfiles(tenantId);
			// Each profile object is changed in place, so the array handed to the response already
			// carries tenantId.
			for (int i = 0; i < lvArrayOfProfiles.length(); i++) {
				JSONObject profileObject = lvArrayOfProfiles.getJSONObject(i);
				profileObject.put("tenantId", tenantId);
			}
			JSONResponse lvResponse = new JSONResponse();
			lvResponse.setMsgType(JSONResponse.MSG_GET_PROFILES);
			if (lvArrayOfProfiles == null) {
				lvResponse.setStatus(JSONResponse.RESULT_EMPTY);
			} else {
				lvResponse.setStatus(JSONResponse.RESULT_SUCCESS);
				lvResponse.setmJSArray(lvArrayOfProfiles);
			}
			getResponse().setStatus(Status.SUCCESS_OK);
			
			Representation rep = new JsonRepresentation(lvResponse.toJSON());
			getResponse().setEntity(rep);

		} catch (Exception e) {
			// On failure, the response carries an error status rather than a JSON body: the refusal's
			// own status (403 for a tenant the user may not read), else a server error.
			log.exception(e, "EXCEPTION handleGet profiles");
			getResponse().setStatus(e instanceof ResourceException ? ((ResourceException) e).getStatus() : Status.SERVER_ERROR_INTERNAL);
		}

	}
}
