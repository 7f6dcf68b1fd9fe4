/*
 * Serves a tenant's dispositions over REST: GET returns all live dispositions of the tenant named
 * in the path, and POST creates one from form fields and returns it. Both handlers decode the
 * tenantName path attribute as UTF-8, check access through TenantContext, and always answer HTTP
 * 200, carrying the outcome in the JSONResponse status. POST replaces the form's tenantId with a
 * looked-up id whenever five9partitionId is non-zero.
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

public class DispositionsResource extends ServerResource{


	@Get
	public void handleGet()
	{
		LoggerI log = Log4jImp.getInstance();


		String lvTenantName = null;

		try {
			// URLDecoder turns percent escapes into characters and a plus sign into a space, so a
			// path name a+b becomes "a b". If UTF-8 is unsupported, the raw attribute is kept.
			lvTenantName = URLDecoder.decode((String) getRequest().getAttributes().get("tenantName"),"UTF-8");
		} catch (UnsupportedEncodingException e) {
			lvTenantName = (String) getRequest().getAttributes().get("tenantName");
		}

		log.debug("DISPOSITIONS:  HandleGet Returning all disposition for a tenant [%s]" ,lvTenantName);

		// The access check runs before any database read.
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

		log.debug("DISPOSITIONS:  HandlePOST create a disposition for tenant[%s]" ,lvTenantName);

		Form lvPostForm 	   = new Form(entity);
		String  name = "";
		long tenantId = -1L;
		DispositionCloseType closeType = DispositionCloseType.OPEN_ITEM;
		DispositionSystemType systemType = DispositionSystemType.NOT_SYSTEM;
		
		long five9partitionId = 0;
		long five9domainId = 0;

		if(lvPostForm != null){

			// Names match case-insensitively, and getFirstValue with true also ignores case, so
			// repeated or differently cased keys all yield the first value for that name.
			for (Parameter parameter : lvPostForm) {
				if(parameter.getName().compareToIgnoreCase("name") == 0) {
					name = lvPostForm.getFirstValue("name", true);
					log.debug("Name: %s", name);
				}
				
				if(parameter.getName().compareToIgnoreCase("isClose") == 0) {
					closeType = DispositionUtils.getCloseType(lvPostForm, "isClose");
					log.debug("isClose: %d", closeType);
				}
				
				if(parameter.getName().compareToIgnoreCase("isSystem") == 0) {
					systemType = DispositionUtils.getSystemType(lvPostForm, "isSystem");
					log.debug("isSystem: %d", systemType);
				}
				
				if(parameter.getName().compareToIgnoreCase("tenantId") == 0) {
					tenantId = Long.parseLong(lvPostForm.getFirstValue("tenantId", true));
					log.debug("tenantId: %s", parameter.getName());
				}
				
				// A non-numeric five9 id is swallowed and leaves that id at 0, which skips the
				// tenant lookup below. A non-numeric tenantId, parsed above outside this try,
				// propagates out of the method instead.
				try{
					if(parameter.getName().compareToIgnoreCase("five9partitionId") == 0) {
						five9partitionId = Long.parseLong(lvPostForm.getFirstValue("five9partitionId", true));
					}
					
					if(parameter.getName().compareToIgnoreCase("five9domainId") == 0) {
						five9domainId = Long.parseLong(lvPostForm.getFirstValue("five9domainId", true));
					}
				}catch (Exception e) {
					//error parsing five9 ids
				}
			}

			log.debug("DISPOSITIONS:  HandlePOST create a disposition for name[%s] tenantId[%d] isClose[%d] isSystem[%d]" ,name, tenantId, closeType, systemType);
		}
		
		// A non-zero partition id overrides any form tenantId. For example, five9partitionId 7
		// with five9domainId 3 replaces tenantId with whatever the lookup returns for that pair.
		if(five9partitionId != 0){
			tenantId = Tenants.getTenantIdFromFive9Id(five9partitionId, five9domainId);
			log.debug(" # Five9PartitionId %s, DomainId %s = MinoNixTenantId = %s", five9partitionId, five9domainId, tenantId);
		}

		JSONResponse lvResponse = new JSONResponse();
		lvResponse.setMsgType(JSONResponse.MSG_CREATE_DISPOSITION);

		// Both the resolved tenant id and the path tenant name must pass the access check before
		// anything is written.
		TenantContext.get(getRequest()).checkTenantAccess(tenantId);
		TenantContext.get(getRequest()).checkTenantAccess(lvTenantName);
		boolean lvProfileCreated = false;
		// Passing -1 as five9id makes create use the insert without the five9id column. If
		// tenantId is still -1 at this point, create returns false.
		lvProfileCreated = Dispositions.create(name , tenantId, closeType, systemType, -1);

		if(!lvProfileCreated) {
			lvResponse.setStatus(JSONResponse.ERROR_CREATING_DISPOSITION);

		} else {

			// The new row is read back by path tenant name and posted name, so the response
			// carries the stored id and timestamps.
			JSONArray lvArrayOfUsers = Dispositions.get(lvTenantName,name);
			lvResponse.setmJSArray(lvArrayOfUsers);
			lvResponse.setStatus(JSONResponse.RESULT_SUCCESS);

		}

		getResponse().setStatus(Status.SUCCESS_OK);
		Representation rep = new JsonRepresentation(lvResponse.toJSON());
		getResponse().setEntity(rep);

		return rep;
	}

}
