/*
 * Reads and sets the forced-sync flag on tenants. GET returns the tenants currently flagged,
 * labelled with MSG_GET_GROUPS. POST reads the partition, domain and account ids and an enable
 * value from a form, stores the flag through Tenants.updateForcedSyncFlag, and answers with
 * MSG_CREATE_TENANT. Both methods report their outcome in the JSONResponse status and send HTTP
 * 200.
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

public class ForcedTenantSync extends ServerResource{

	
	@Get
	public void handleGet() {
		
		LoggerI log = Log4jImp.getInstance();
		log.debug("");
		log.debug("HANDLE GET - ForcedTenantSync");
		log.debug("");

		JSONArray lvArrayOfTenants;
		lvArrayOfTenants = Tenants.getForcedSyncTenants();

		JSONResponse lvResponse = new JSONResponse();
		lvResponse.setMsgType(JSONResponse.MSG_GET_GROUPS);
		
		// A null result is sent as RESULT_EMPTY with no array attached.
		if (lvArrayOfTenants == null) {
			lvResponse.setStatus(JSONResponse.RESULT_EMPTY);
		}else{
		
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
		log.debug("HANDLE POST - ForcedTenantSync");
		
		Form lvPostForm = new Form(entity);

		// Any id not posted stays 0 and is still passed to the update.
		Long five9partitionid = (long) 0;
		Long five9domainid = (long) 0;
		Long five9accountid = (long) 0;
		boolean enable = false;
		
		if (lvPostForm != null) {
			for (Parameter parameter : lvPostForm) {

				// These parses have no catch, so a non-numeric id ends the request with a
				// NumberFormatException.
				if (parameter.getName().compareToIgnoreCase("five9partitionid") == 0) {

					five9partitionid = Long.parseLong(lvPostForm.getFirstValue("five9partitionid", true));
				}

				if (parameter.getName().compareToIgnoreCase("five9domainid") == 0) {
					
					five9domainid = Long.parseLong(lvPostForm.getFirstValue("five9domainid", true));
				}
				
				if (parameter.getName().compareToIgnoreCase("five9accountid") == 0) {
					
					five9accountid = Long.parseLong(lvPostForm.getFirstValue("five9accountid", true));
				}
				
				if (parameter.getName().compareToIgnoreCase("enable") == 0) {
					// enable becomes true only when the value equals "1"; any other value, such as
					// "true" or "yes", sets it to false.
					enable = lvPostForm.getFirstValue("enable", true).equalsIgnoreCase("1") ? true : false ;
				}				
							
			}
		}
		
		log.debug(" ForcedTenantSync status  "+enable+"for domain id "+five9domainid);

		JSONResponse lvResponse = new JSONResponse();
		lvResponse.setMsgType(JSONResponse.MSG_CREATE_TENANT);
		boolean lvTenantCreated = false;
		// Failure of the update is reported with the ERROR_CREATING_TENANT status.
		lvTenantCreated = Tenants.updateForcedSyncFlag(five9partitionid,five9domainid,five9accountid,enable);

		if (!lvTenantCreated) {
			lvResponse.setStatus(JSONResponse.ERROR_CREATING_TENANT);
		} else {

			// A successful update returns a null array, so the client learns only the status.
			JSONArray lvArrayOfTenants = null;

			lvResponse.setmJSArray(lvArrayOfTenants);

			lvResponse.setStatus(JSONResponse.RESULT_SUCCESS);
		}

		getResponse().setStatus(Status.SUCCESS_OK);
		Representation rep = new JsonRepresentation(lvResponse.toJSON());
		getResponse().setEntity(rep);

		return rep;
	}

}
