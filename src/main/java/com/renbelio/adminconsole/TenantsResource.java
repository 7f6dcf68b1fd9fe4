/*
 * Lists all tenants and creates new ones over REST. GET returns every tenant from
 * Tenants.getTenants in a JSONResponse. POST reads a URL-encoded form and calls
 * Tenants.createTenant, then re-reads the new tenant by name and creates its folder. Both answer
 * HTTP 200 OK and carry success or failure in the JSON status.
 */
package com.renbelio.adminconsole;

import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import org.json.JSONArray;
import org.restlet.data.Form;
import org.restlet.data.Parameter;
import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.ServerResource;

public class TenantsResource extends ServerResource {	
	@Get
	public void handleGet() {
		LoggerI log = Log4jImp.getInstance();
		
		log.debug("TENANTS:  HandleGet Returning all tenants");		
		
		JSONArray lvArrayOfTenants = Tenants.getTenants();
		
	    JSONResponse lvResponse = new JSONResponse();
		lvResponse.setMsgType(JSONResponse.MSG_GET_ALL_TENANTS);		
		// A null list is what marks "no tenants" here; it becomes RESULT_EMPTY with no array
		// attached.
		if(lvArrayOfTenants == null)
			lvResponse.setStatus(JSONResponse.RESULT_EMPTY);  // No tenants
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
		LoggerI log = Log4jImp.getInstance();
		log.debug("");
		log.debug("TENANTS:  HandlePOST create a tenant");

		Form lvPostForm = new Form(entity);

		String name = null;
		String email = null;
		String url = null;
		// Defaults for absent fields are partition and domain ids 0, both feature flags 1, the
		// console count 0 and the strings null.
		Long five9partitionid = 0L;
		Long five9domainid = 0L;

		String rnEndPoint = null;
		String rnUsername = null;
		String rnPassword = null;

		String timezone = null;
		String consolesBaseURL = null;
		int minonixConsoles = 0; 
		int webEnabled = 1;
		int freedomEnabled = 1;
		if(lvPostForm != null) {
			for(Parameter parameter:lvPostForm) {
				// The outer try catches parse failures the inner blocks do not, such as a
				// non-numeric partition or domain id. It logs them and moves on to the next
				// parameter, so that field keeps its earlier value.
				try {
					// Errors here are swallowed silently, so a bad console count keeps 0.
					try {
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
					catch(Exception ex) {};
					
					if(parameter.getName().compareToIgnoreCase("name") == 0)
						name = lvPostForm.getFirstValue("name", true);
					if(parameter.getName().compareToIgnoreCase("email") == 0)
						email = lvPostForm.getFirstValue("email", true);					
					if(parameter.getName().compareToIgnoreCase("url") == 0)
						url = lvPostForm.getFirstValue("url", true);					
					if(parameter.getName().compareToIgnoreCase("five9partitionid") == 0)
						five9partitionid = Long.parseLong(lvPostForm.getFirstValue("five9partitionid", true));					
					if(parameter.getName().compareToIgnoreCase("five9domainid") == 0)
						five9domainid = Long.parseLong(lvPostForm.getFirstValue("five9domainid", true));
					
					// Each flag has its own try, so a bad value for one flag cannot skip parsing
					// the other.
					try {
						if(parameter.getName().compareToIgnoreCase("webEnabled") == 0)
							webEnabled = Integer.parseInt(lvPostForm.getFirstValue("webEnabled", true));
					}
					catch(Exception ex) {}
					
					try {
						if(parameter.getName().compareToIgnoreCase("freedomEnabled") == 0)
							freedomEnabled = Integer.parseInt(lvPostForm.getFirstValue("freedomEnabled", true));
					}
					catch(Exception ex) {}					
				}
				catch(Exception ex) {
					log.debug("  ! Exception getting parameter");
				};
			}
		}

		// Logged before any database call, this shows which defaults were applied when fields were
		// missing.
		log.debug("Params name [%s] [%s] [%s] - Five9Ids p:[%s] d:[%s] consolesBaseURL[%s:%d]", name, email, url, five9partitionid, five9domainid, consolesBaseURL, minonixConsoles);

		JSONResponse lvResponse = new JSONResponse();
		lvResponse.setMsgType(JSONResponse.MSG_CREATE_TENANT);
		
		boolean lvTenantCreated = false;
		lvTenantCreated = Tenants.createTenant(name, email, url, five9partitionid, five9domainid, rnEndPoint, rnUsername, rnPassword, timezone, consolesBaseURL, minonixConsoles, freedomEnabled, webEnabled);
			if(!lvTenantCreated)
				lvResponse.setStatus(JSONResponse.ERROR_CREATING_TENANT);
			else {		
				// The new tenant is read back by the posted name to return its stored record; a
				// failed create makes no folder.
				JSONArray lvArrayOfTenants = Tenants.getTenant(name);
				lvResponse.setmJSArray(lvArrayOfTenants);			
				lvResponse.setStatus(JSONResponse.RESULT_SUCCESS);
				// creating tenant related folder
				Tenants.createFolder(name);
			}
		// 200 OK is sent even with ERROR_CREATING_TENANT, so the JSON status is the result to
		// check.
		getResponse().setStatus(Status.SUCCESS_OK);

		Representation rep = new JsonRepresentation(lvResponse.toJSON());
		getResponse().setEntity(rep);
		
		return rep;
	}
}
