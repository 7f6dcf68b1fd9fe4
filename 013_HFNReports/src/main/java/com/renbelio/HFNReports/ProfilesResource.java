/*
 * Answers a GET for one tenant's profiles with a JSON envelope. It resolves the tenant name from
 * the URL to an id, fetches that tenant's profiles, tags each one with the id, and wraps the array
 * with a message type and a status.
 */
package com.renbelio.HFNReports;

import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.ServerResource;

public class ProfilesResource extends ServerResource {
	@Get
	public void handleGet() {
            LoggerI log = Log4jImp.getInstance();
		try	{
            String lvTenantName = null;
		    try {
                // The tenantName path attribute arrives percent-encoded, e.g. "Acme%20Co" becomes
                // "Acme Co"; a missing attribute makes decode throw a NullPointerException, which
                // the outer catch turns into a 500.
                lvTenantName = URLDecoder.decode((String)getRequest().getAttributes().get("tenantName"), "UTF-8");
            }catch (UnsupportedEncodingException e) {
                lvTenantName = (String)getRequest().getAttributes().get("tenantName");
            }
            log.debug("PROFILES:  HandleGet Returning all profiles for a tenant [%s]", lvTenantName);
            Long tenantId = Tenants.getTenantId(lvTenantName);
            JSONArray lvArrayOfProfiles =  Profiles.getTenantsProfiles(tenantId);

            if (lvArrayOfProfiles != null) {
                for (int i=0;i<lvArrayOfProfiles.length();i++) {
                    JSONObject profileObject = lvArrayOfProfiles.getJSONObject(i);
                    // Adds the numeric tenantId to each profile object in place, so the array sent
                    // back carries the id even though the request named the tenant.
                    profileObject.put("tenantId", tenantId);


                }
            }
            JSONResponse lvResponse=new JSONResponse(); 
			lvResponse.setMsgType(JSONResponse.MSG_GET_PROFILES);
			// A null array is reported as RESULT_EMPTY with no data, yet the HTTP status is still
			// 200; only an exception produces a 500, and in that case no entity is set.
			if (lvArrayOfProfiles == null)	{
				lvResponse.setStatus(JSONResponse.RESULT_EMPTY);
			}
			else	{
				lvResponse.setStatus(JSONResponse.RESULT_SUCCESS);
				lvResponse.setmJSArray(lvArrayOfProfiles);
			}
			getResponse().setStatus(org.restlet.data.Status.SUCCESS_OK);
			Representation rep = new JsonRepresentation(lvResponse.toJSON());
			getResponse().setEntity(rep);
        }catch (Exception e)	{ 
            log.exception (e, "EXCEPTION handleGet profiles");
            getResponse().setStatus(org.restlet.data.Status.SERVER_ERROR_INTERNAL);
        }
    } 
} //end ProfilesResource
