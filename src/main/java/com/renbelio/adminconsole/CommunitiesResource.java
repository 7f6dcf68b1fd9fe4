/*
 * Restlet resource for the community collection of a tenant: GET lists the tenant's live
 * communities, and POST creates one from form fields and then reads it back by name for the reply.
 * Both handlers check tenant access through TenantContext before touching the database. They
 * always answer HTTP 200 and carry the outcome in the JSONResponse status.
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
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.ServerResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommunitiesResource extends ServerResource {
	private static final Logger LOGGER = LoggerFactory.getLogger(CommunitiesResource.class);

	@Get
	public void handleGet() {
		String tenantName = Utilities.getRequestAttributeValueWithFallback(getRequest(), "tenantName");
		LOGGER.debug("COMMUNITIES:  HandleGet Returning all communities for a tenant [{}]", tenantName);
		long tenantId = Tenants.getTenantId(tenantName);
		// tenant context
		TenantContext.get(getRequest()).checkTenantAccess(tenantId);
		JSONArray communityArray = Communities.getAll(tenantId);
        JSONResponse response = new JSONResponse();
        response.setMsgType(JSONResponse.MSG_GET_COMMUNITIES);
		
		// A tenant with no communities reaches the success branch, since getAll yields an empty
		// array rather than null.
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
	public Representation accept(Representation entity) {
		Form postForm = new Form(entity);
		String name = null;
		// -1 marks a field absent from the form, and Communities.create rejects -1 for tenantId or
		// thirdParty.
		long tenantId = -1;
		int thirdparty = -1;
		if (postForm != null) {
			Iterator<Parameter> iterator = postForm.iterator();
			while (iterator.hasNext()) {
				Parameter parameter = iterator.next();
				LOGGER.debug("Param Name: {}", parameter.getName());
				// Names match case-insensitively and getFirstValue also ignores case, so with
				// repeated parameters the first value wins; a non-numeric thirdParty or tenantId
				// throws NumberFormatException out of this handler.
				if (parameter.getName().compareToIgnoreCase("name") == 0) {
					name = postForm.getFirstValue("name", true);
				}
				if (parameter.getName().compareToIgnoreCase("thirdParty") == 0) {
					thirdparty = Integer.parseInt(postForm.getFirstValue("thirdParty", true));
				}

				if (parameter.getName().compareToIgnoreCase("tenantId") == 0) {
					tenantId = Long.parseLong(postForm.getFirstValue("tenantId", true));
				}
			}
		}
		LOGGER.debug("COMMUNITIES:  HandlePOST create a community for tenant[{}]",tenantId);
		JSONResponse response = new JSONResponse();
		response.setMsgType(JSONResponse.MSG_CREATE_COMMUNITY);
		boolean created = false;
		
		TenantContext.get(getRequest()).checkTenantAccess(tenantId);
		created = Communities.create(name, thirdparty, tenantId);
		if (!created) {
			response.setStatus(JSONResponse.ERROR_CREATING_COMMUNITY);
		} else {
			// The response array comes from a fresh read by name, so it carries the id the
			// database assigned to the new row.
			JSONArray communityArray = Communities.get(tenantId, name);
			response.setmJSArray(communityArray);
			response.setStatus(JSONResponse.RESULT_SUCCESS);
		}
		
		getResponse().setStatus(Status.SUCCESS_OK);
		Representation rep = new JsonRepresentation(response.toJSON());
		getResponse().setEntity(rep);

		return rep;
	}
}
