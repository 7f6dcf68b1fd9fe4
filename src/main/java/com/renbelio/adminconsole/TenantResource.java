/*
 * Reads, updates and deletes one tenant over REST. GET and DELETE are keyed by the tenantName path
 * attribute, while the update takes its target from the posted id. Each handler runs the tenant
 * access check before calling Tenants. Each then wraps the outcome in a JSONResponse whose status
 * code carries success or failure, while the HTTP status stays 200 OK.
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

public class TenantResource extends ServerResource {	
	@Get
	public void handleGet() {
		LoggerI log = Log4jImp.getInstance();
		
		String lvNameTmp = (String) getRequest().getAttributes().get("tenantName");
		String lvName = null;
		try {
			// Decoding turns "%2B" into "+", while a bare "+" becomes a space.
			lvName = URLDecoder.decode(lvNameTmp, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			lvName = (String) getRequest().getAttributes().get("tenantName");
		}
		log.debug("TENANT:  HandleGet get tenant [%s]", lvName);

        // Check access...
        TenantContext.get(getRequest()).checkTenantAccess(lvName);		
		
		JSONArray lvArrayOfTenants = Tenants.getTenant(lvName);
		
	    JSONResponse lvResponse = new JSONResponse();
		lvResponse.setMsgType(JSONResponse.MSG_GET_TENANT);		
		// A null array from Tenants.getTenant is reported as RESULT_EMPTY rather than as an error,
		// and no array is attached.
		if(lvArrayOfTenants == null)
			lvResponse.setStatus(JSONResponse.RESULT_EMPTY);  // No such tenant
		else {
			lvResponse.setStatus(JSONResponse.RESULT_SUCCESS);
			lvResponse.setmJSArray(lvArrayOfTenants);
		}
		
		// HTTP 200 is sent for both found and empty results, so clients must read the JSON status
		// to tell them apart.
		getResponse().setStatus(Status.SUCCESS_OK);
		Representation rep = new JsonRepresentation(lvResponse.toJSON());
		getResponse().setEntity(rep);		
	}
	
	@Post
	public Representation accept(Representation entity) {
		LoggerI log = Log4jImp.getInstance();

		String lvNameTmp = (String) getRequest().getAttributes().get("tenantName");
		String lvName = null;
		try {
			lvName = URLDecoder.decode(lvNameTmp, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			lvName = (String) getRequest().getAttributes().get("tenantName");
		}
		log.debug("TENANT:  HandlePOST update a tenant [%s]", lvName);

		// The body is parsed as a URL-encoded form; each field is read with getFirstValue(name,
		// true), so keys match ignoring case and only the first value of a repeated key is used.
		Form lvPostForm = new Form(entity);
		
		// Defaults for absent fields are id -1, both feature flags 1, the console count 0 and the
		// strings null; all are passed to updateTenant as they are.
		int id = -1;
		String name = null;
		String email = null;
		String url = null;
		String rnEndPoint = null;
		String rnUsername = null;
		String rnPassword = null;		
		String timezone = null;
		String consolesBaseURL = null;
        int minonixConsoles = 0;
        String emailCustomField = null;
		int freedomEnabled = 1;
		int webEnabled = 1;
		
		if(lvPostForm != null) {
			for(Parameter parameter:lvPostForm) {
				// Errors in this group are swallowed, so a non-numeric console count keeps the
				// default 0.
				try {
					if(parameter.getName().compareToIgnoreCase("emailCustomField") == 0)
						emailCustomField =  lvPostForm.getFirstValue("emailCustomField", true);						
					// A fresh if starts after the emailCustomField test, so that test and this
					// chain are checked separately for each parameter.
					if(parameter.getName().compareToIgnoreCase("time_zone") == 0)
						timezone =  lvPostForm.getFirstValue("time_zone", true);
					else if(parameter.getName().compareToIgnoreCase("consolesBaseURL") == 0)
						consolesBaseURL = lvPostForm.getFirstValue("consolesBaseURL", true);						
					else if(parameter.getName().compareToIgnoreCase("minonixConsoles") == 0)
						minonixConsoles = Integer.parseInt(lvPostForm.getFirstValue("minonixConsoles", true));
					else if(parameter.getName().compareToIgnoreCase("rnEndPoint") == 0)
						rnEndPoint = lvPostForm.getFirstValue("rnEndPoint", true);
					else if(parameter.getName().compareToIgnoreCase("rnUsername") == 0)
						rnUsername = lvPostForm.getFirstValue("rnUsername", true);
					else if(parameter.getName().compareToIgnoreCase("rnPassword") == 0)
						rnPassword = lvPostForm.getFirstValue("rnPassword", true);
				}
				catch(Exception ex){}
				
				// id is parsed outside any try block, so a non-numeric id throws
				// NumberFormatException out of the handler instead of leaving -1.
				if(parameter.getName().compareToIgnoreCase("id") == 0)
					id = Integer.parseInt(lvPostForm.getFirstValue("id", true));
				
				if(parameter.getName().compareToIgnoreCase("name") == 0)
					name = lvPostForm.getFirstValue("name", true);
				
				if(parameter.getName().compareToIgnoreCase("email") == 0)
					email = lvPostForm.getFirstValue("email", true);
				
				if(parameter.getName().compareToIgnoreCase("url") == 0)
					url = lvPostForm.getFirstValue("url", true);

				// Each flag has its own try, so a bad value for one flag keeps that flag at 1
				// without affecting the other.
				try {
					if(parameter.getName().compareToIgnoreCase("freedomEnabled") == 0)
						freedomEnabled = Integer.parseInt(lvPostForm.getFirstValue("freedomEnabled", true));
				}
				catch(Exception ex){}

				try {
					if(parameter.getName().compareToIgnoreCase("webEnabled") == 0)
						webEnabled = Integer.parseInt(lvPostForm.getFirstValue("webEnabled", true));
				}
				catch(Exception ex){}
			}
		}

		log.debug("Params name name[%s], email[%s], url[%s], emailCustomField[%s] freedomEnabled [%s] consolesBaseURL[%s:%d]", name, email, url, emailCustomField,freedomEnabled, consolesBaseURL, minonixConsoles);		
		
	    JSONResponse lvResponse = new JSONResponse();
		lvResponse.setMsgType(JSONResponse.MSG_UPDATE_TENANT);
		
		boolean lvTenantCreated = false;

		// Check access...
        TenantContext.get(getRequest()).checkTenantAccess(Long.valueOf(id));

		// The thirteen collected values are passed positionally and must stay in the order of the
		// updateTenant parameters.
		lvTenantCreated = Tenants.updateTenant(id, name, email, url, rnEndPoint, rnUsername, rnPassword, timezone, emailCustomField, consolesBaseURL, minonixConsoles, freedomEnabled, webEnabled);
			if(!lvTenantCreated)
				lvResponse.setStatus(JSONResponse.ERROR_UPDATING_TENANT);
			else {
				// After a successful update the tenant is re-read by the posted name, so the reply
				// carries the stored record.
				JSONArray lvArrayOfTenants = Tenants.getTenant(name);
				lvResponse.setmJSArray(lvArrayOfTenants);		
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

		String lvNameTmp = (String) getRequest().getAttributes().get("tenantName");
		String lvName = null;
		try {
			lvName = URLDecoder.decode(lvNameTmp, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			lvName = (String) getRequest().getAttributes().get("tenantName");
		}
		log.debug("TENANT:  HandleDELETE get tenant [%s]", lvName);

		// Check access...
		TenantContext.get(getRequest()).checkTenantAccess(lvName);		

		boolean lvTenantDeleted = false;

		lvTenantDeleted = Tenants.deleteTenant(lvName);

		JSONResponse lvResponse = new JSONResponse();
		lvResponse.setMsgType(JSONResponse.MSG_DELETE_TENANT);
		// The decoded name is echoed back so the client can tell which tenant the result refers
		// to.
		lvResponse.setName(lvName);
		if (!lvTenantDeleted)
			lvResponse.setStatus(JSONResponse.ERROR_DELETING_TENANT);
		else {
			lvResponse.setStatus(JSONResponse.RESULT_SUCCESS);
		}
		// 200 OK is sent even when deletion fails; ERROR_DELETING_TENANT in the JSON body marks
		// the failure.
		getResponse().setStatus(Status.SUCCESS_OK);
		Representation rep = new JsonRepresentation(lvResponse.toJSON());
		getResponse().setEntity(rep);
	}	
}
