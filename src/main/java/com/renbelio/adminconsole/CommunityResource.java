/*
 * Restlet resource for a single community addressed by the tenantName and name request attributes:
 * GET returns it, POST updates it by id from form fields, and DELETE soft-deletes it by name. Each
 * handler resolves the tenant name to an id, checks access through TenantContext, calls
 * Communities, and replies HTTP 200 with the outcome in the JSONResponse status. POST is the
 * exception: it checks access against the tenant that owns the posted id, read from the database,
 * rather than against the tenant in the path.
 */
package com.renbelio.adminconsole;

import com.renbelio.adminconsole.context.TenantContext;

import java.util.Iterator;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommunityResource extends ServerResource {
	private static final Logger LOGGER = LoggerFactory.getLogger(CommunityResource.class);

	@Get 
	public void handleGet(){
		// read tenantName and community name from the request attributes
		String tenantName = Utilities.getRequestAttributeValueIgnoreEncodingException(getRequest(), "tenantName");
		String name = Utilities.getRequestAttributeValueIgnoreEncodingException(getRequest(), "name");
		LOGGER.debug("COMMUNITY:  HandleGet get  for tenant [{}] name [{}]", tenantName,name);
		long tenantId = Tenants.getTenantId(tenantName);
		// tenant context
		TenantContext.get(getRequest()).checkTenantAccess(tenantId);

		// A missing community or a caught SQLException gives null here, which maps to RESULT_EMPTY
		// below.
		JSONArray communityArray = Communities.get(tenantId, name);
	
		JSONResponse response = new JSONResponse();
		response.setMsgType(JSONResponse.MSG_GET_COMMUNITY);
		
		if(communityArray == null){
			response.setStatus(JSONResponse.RESULT_EMPTY);
		}else{
			response.setStatus(JSONResponse.RESULT_SUCCESS);
			response.setmJSArray(communityArray);
		}
		
	    getResponse().setStatus(Status.SUCCESS_OK);
	    Representation rep = new JsonRepresentation(response.toJSON());
	    getResponse().setEntity(rep);
	}
	

	
	@Post
	public Representation accept(Representation entity){
		String tenantName = Utilities.getRequestAttributeValueIgnoreEncodingException(getRequest(), "tenantName");
		String name = Utilities.getRequestAttributeValueIgnoreEncodingException(getRequest(), "name");
		LOGGER.debug("COMMUNITY:  HandlePOST update  for tenant[{}] [{}]",tenantName,name);
		long tenantId = Tenants.getTenantId(tenantName);
		Form postForm = new Form(entity);
		String id = null,newname = null;
		// -1 stays when thirdParty is absent and is then written as-is by Communities.update,
		// while a missing id or name leaves null and makes the update return false.
		int thirdParty = -1;
		if(postForm != null){
			Iterator<Parameter> iterator = postForm.iterator(); 
			while (iterator.hasNext()) {
				Parameter parameter = iterator.next();
				LOGGER.debug("Param Name: {}", parameter.getName());
				// Case-insensitive names with getFirstValue mean the first of repeated values
				// wins; a non-numeric thirdParty throws NumberFormatException out of the handler.
				if(parameter.getName().compareToIgnoreCase("id") == 0){
					id = postForm.getFirstValue("id", true);
				}

				if(parameter.getName().compareToIgnoreCase("name") == 0){
					newname = postForm.getFirstValue("name", true);
				}
				if(parameter.getName().compareToIgnoreCase("thirdParty") == 0){
					thirdParty = Integer.parseInt(postForm.getFirstValue("thirdParty", true));
				}
			}	
		}
		
		JSONResponse response = new JSONResponse();
		response.setMsgType(JSONResponse.MSG_UPDATE_COMMUNITY);
		boolean updated = false;
		
		// Access is checked for the tenant stored with the posted id, not the one in the path,
		// which matters since the update below matches on id alone; the path tenant still picks
		// the connection and the read-back.
		TenantContext.get(getRequest()).checkTenantAccess(Communities.getCommunityTenant(id,tenantId));

		updated = Communities.update(tenantId, id, newname, thirdParty);
		if(!updated){
			response.setStatus(JSONResponse.ERROR_UPDATING_COMMUNITY);
		}else{
			// Read back by the new name, as ClusterResource does after a rename.
			JSONArray communityArray = Communities.get(tenantId, newname);
			response.setmJSArray(communityArray);
			response.setStatus(JSONResponse.RESULT_SUCCESS);
		}
		
	    getResponse().setStatus(Status.SUCCESS_OK);
	    Representation rep = new JsonRepresentation(response.toJSON());
	    getResponse().setEntity(rep);
	    
	    return rep;
	}
	
	@Delete
	public void handleDelete(){
		// read tenantName and community name from the request attributes
		String tenantName = Utilities.getRequestAttributeValueIgnoreEncodingException(getRequest(), "tenantName");
		String name = Utilities.getRequestAttributeValueIgnoreEncodingException(getRequest(), "name");
		LOGGER.debug("COMMUNITY:  HandleDELETE tenant [{}] name[{}]",tenantName,name);
		Long tenantId = Tenants.getTenantId(tenantName);
		// tenant context
		TenantContext.get(getRequest()).checkTenantAccess(tenantId);

		boolean deleted = false;
		// Only rows still live under this name and tenant are stamped, so deleting an already
		// deleted or unknown name yields ERROR_DELETING_COMMUNITY.
		deleted = Communities.delete(tenantId, name);
		JSONResponse response = new JSONResponse();
		response.setMsgType(JSONResponse.MSG_DELETE_COMMUNITY);
		if(!deleted){
			response.setStatus(JSONResponse.ERROR_DELETING_COMMUNITY);
		}else{
			response.setStatus(JSONResponse.RESULT_SUCCESS);
		}
		
	    getResponse().setStatus(Status.SUCCESS_OK);
	    Representation rep = new JsonRepresentation(response.toJSON());
	    getResponse().setEntity(rep);
	}
}
