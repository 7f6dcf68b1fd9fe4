/*
 * Handles dispositions keyed by five9id over REST: GET lists the path tenant's live dispositions,
 * and POST either soft-deletes the row for a five9id or upserts it. The tenant comes only from
 * five9partitionId and five9domainId through Tenants.getTenantIdFromFive9Id, and stays -1 without
 * a partition id. A positive delete field selects the delete branch; otherwise
 * createFive9Disposition runs and the saved row is read back by path tenant name and name. Every
 * reply is HTTP 200, with the outcome in the JSONResponse status.
 */
package com.renbelio.adminconsole;

import com.renbelio.adminconsole.context.TenantContext;
import com.renbelio.adminconsole.utils.DispositionUtils;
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
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.ServerResource;

public class Five9DispositionsResource extends ServerResource{


	@Get
	public void handleGet()
	{
		LoggerI log = Log4jImp.getInstance();


		String lvTenantName = null;

		try {
			lvTenantName = URLDecoder.decode((String) getRequest().getAttributes().get("tenantName"),"UTF-8");
		} catch (UnsupportedEncodingException e) {
			lvTenantName = (String) getRequest().getAttributes().get("tenantName");
		}

		log.debug("DISPOSITIONS:  HandleGet Returning all profiles for a tenant [%s]" ,lvTenantName);

		// Access to the path tenant is checked before Dispositions.getAll reads anything.
		TenantContext.get(getRequest()).checkTenantAccess(lvTenantName);

		JSONArray lvArrayOfTenants = Dispositions.getAll(lvTenantName);

		JSONResponse lvResponse = new JSONResponse();
		lvResponse.setMsgType(JSONResponse.MSG_GET_DISPOSITIONS);


		if (lvArrayOfTenants == null)
			lvResponse.setStatus(JSONResponse.RESULT_EMPTY);
		else {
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
		LoggerI log = Log4jImp.getInstance();

		String lvTenantName = null;

		try {
			lvTenantName = URLDecoder.decode((String) getRequest().getAttributes().get("tenantName"),"UTF-8");
		} catch (UnsupportedEncodingException e) {
			lvTenantName = (String) getRequest().getAttributes().get("tenantName");
		}

		log.debug("DISPOSITIONS:  HandlePOST create a disposition for tenant [%s]" ,lvTenantName);

		Form lvPostForm = new Form(entity);
		String name = "";
		// -99 marks a missing five9id. createFive9Disposition rejects any negative value, so a
		// create without five9id returns ERROR_CREATING_DISPOSITION.
		long five9id = -99;
		long tenantId = -1;
		DispositionCloseType closeType = DispositionCloseType.OPEN_ITEM;
		DispositionSystemType systemType = DispositionSystemType.NOT_SYSTEM;
		long five9partitionId = 0;
		long five9domainId = 0;
		boolean delete = false;

		if(lvPostForm != null){

			for (Parameter parameter : lvPostForm) {

				// A non-numeric five9id or delete value throws NumberFormatException out of the
				// method, unlike the partition and domain ids, whose parse errors are caught
				// below.
				if(parameter.getName().compareToIgnoreCase("five9id") == 0) {
					five9id = Long.parseLong(lvPostForm.getFirstValue("five9id", true));
				}

				if(parameter.getName().compareToIgnoreCase("name") == 0) {
					name = lvPostForm.getFirstValue("name", true);
				}

				if(parameter.getName().compareToIgnoreCase("isClose") == 0) {
					closeType = DispositionUtils.getCloseType(lvPostForm, "isClose");
				}

				if(parameter.getName().compareToIgnoreCase("isSystem") == 0) {
					systemType = DispositionUtils.getSystemType(lvPostForm, "isSystem");
				}

				try{
					if(parameter.getName().compareToIgnoreCase("five9partitionId") == 0) {
						five9partitionId = Long.parseLong(lvPostForm.getFirstValue("five9partitionId", true));
					}

					if(parameter.getName().compareToIgnoreCase("five9domainId") == 0) {
						five9domainId = Long.parseLong(lvPostForm.getFirstValue("five9domainId", true));
					}
				} catch (Exception e) {
					//error parsing five9 ids
				}
				
				if(parameter.getName().compareToIgnoreCase("delete") == 0) {
					log.debug(lvPostForm.getFirstValue("delete", true));
					// delete becomes true only for a number above 0, such as 1; a value of 0 or -1
					// keeps the create branch.
					delete = Long.parseLong(lvPostForm.getFirstValue("delete", true)) > 0;
				}
				
				// Once delete is true, this runs on every remaining pass of the loop, so the line
				// can be logged more than once.
				if(delete){
					log.debug(" DELETE DISPOSITION ");				
				}

			}
		}

		if(five9partitionId != 0){
			tenantId = Tenants.getTenantIdFromFive9Id(five9partitionId, five9domainId);
			log.debug(" # Five9PartitionId %s, DomainId %s = MinoNixTenantId = %s, five9dispositionId [%s]", five9partitionId, five9domainId, tenantId, five9id);
		}


		JSONResponse lvResponse = new JSONResponse();
		// Only the resolved tenant id is checked before either branch. The path tenant name is
		// checked only after a successful create, just before it is used to read the row back.
		TenantContext.get(getRequest()).checkTenantAccess(tenantId);

		if(delete){	
			//delete disposition
			lvResponse.setMsgType(JSONResponse.MSG_DELETE_DISPOSITION);
			// The boolean from deleteF9Disposition selects RESULT_SUCCESS or
			// ERROR_DELETING_DISPOSITION, and no rows are returned on delete.
			lvResponse.setStatus(Dispositions.deleteF9Disposition(tenantId, five9id) ? JSONResponse.RESULT_SUCCESS : JSONResponse.ERROR_DELETING_DISPOSITION);
		}else{
			//create disposition
			lvResponse.setMsgType(JSONResponse.MSG_CREATE_DISPOSITION);

			boolean lvProfileCreated = false;
			// Example: five9id 12 with a partition that resolves to tenant 4 updates the row for
			// tenant 4 and five9id 12 if one exists, and otherwise inserts it.
			lvProfileCreated = Dispositions.createFive9Disposition(name , tenantId, closeType, systemType,five9id);

			if(!lvProfileCreated) {
				lvResponse.setStatus(JSONResponse.ERROR_CREATING_DISPOSITION);

			} else {

				TenantContext.get(getRequest()).checkTenantAccess(lvTenantName);
				JSONArray lvArrayOfUsers = Dispositions.get(lvTenantName,name);
				lvResponse.setmJSArray(lvArrayOfUsers);
				lvResponse.setStatus(JSONResponse.RESULT_SUCCESS);

			}			
		}
		
		getResponse().setStatus(Status.SUCCESS_OK);
		Representation rep = new JsonRepresentation(lvResponse.toJSON());
		getResponse().setEntity(rep);
		
		return rep;
	}

}
