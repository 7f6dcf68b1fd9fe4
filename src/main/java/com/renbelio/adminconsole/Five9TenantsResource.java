/*
 * Serves tenant records over HTTP through Restlet. A GET reads every tenant from Tenants and wraps
 * the array in a JSONResponse. A POST reads form fields into local values with defaults, builds a
 * Five9TenantRequest and hands it to Tenants.createOrUpdateFive9Tenant. On success it looks the
 * tenant up again by name and sends that record back. Both handlers always set HTTP 200, so
 * clients must read the outcome from the status field inside the JSON body. The class keeps no
 * state between requests apart from the static logger.
 */
package com.renbelio.adminconsole;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Five9TenantsResource extends ServerResource {
	
	
	private static final Logger LOGGER = LoggerFactory.getLogger(Five9TenantsResource.class);
	
	/**
	 * Returns nothing and sets the entity on the response itself rather than returning a
	 * representation as the POST handler does.
	 */
	@Get
	public void handleGet()
	{
		// Return all tenants
		LOGGER.debug("TENANTS:  HandleGet Returning all tenants");
		// Returns JSON Array
		JSONArray tenants = Tenants.getTenants();
		JSONResponse response = new JSONResponse();
		response.setMsgType(JSONResponse.MSG_GET_ALL_TENANTS);
		
		// A null array is reported as RESULT_EMPTY, and no array is attached to the message, so
		// the body then carries only the message type and status.
		if (tenants == null) {
			response.setStatus(JSONResponse.RESULT_EMPTY);
		}
		else {
			response.setStatus(JSONResponse.RESULT_SUCCESS);
			response.setmJSArray(tenants);
			
		}
		// HTTP 200 is sent for both the empty and the success case.
		getResponse().setStatus(Status.SUCCESS_OK);
		Representation rep = new JsonRepresentation(response.toJSON());
		getResponse().setEntity(rep);
	}

	@SuppressWarnings("deprecation")
	@Post
	public Representation accept(Representation entity)
    {
		Form postForm = new Form(entity);
		String name = null;
		String email = null;
		String url = null;
		// These are the values used when a field is absent or fails to parse: ids 0, location
		// "SCL", web enabled and web-only on, and the other channels off.
		Long five9partitionid = 0L;
		Long five9domainid = 0L;
		Long five9accountid = 0L;
		String location = "SCL";
		int webEnabled = 1;
		int webOnly = 1;
		int emailEnabled = 0;
		int chatEnabled = 0;
		int externalRoutingEnabled = 0;
		int chatBotEnabled = 0;
		
		// Parse them
		if (postForm != null) {
			// Each parameter's name is matched case-insensitively, and its value is read with
			// getFirstValue(name, true). A key sent twice is therefore parsed twice, and the first
			// value wins both times. Each numeric field has its own try block, so one bad value
			// keeps its default without stopping the others; for example five9domainid=abc logs a
			// warning and leaves 0.
			for (Parameter parameter : postForm) {
				try {
					// Only the name is URL-decoded, so "Acme%20Co" becomes "Acme Co". If decoding
					// throws, the name stays null and is still sent on.
					if (parameter.getName().compareToIgnoreCase("name") == 0)
					{
						// decode
						name = URLDecoder.decode(postForm.getFirstValue("name", true), "UTF-8");
					}
				} catch (Exception e) {
					LOGGER.warn("* TENANTS:  create/update a tenant:  could not decode the domain name", e);
				}
				// Email and url are stored as given, without decoding or a try block.
				if (parameter.getName().compareToIgnoreCase("email") == 0) 
					email = (postForm.getFirstValue("email", true));
				if (parameter.getName().compareToIgnoreCase("url") == 0) 
					url = (postForm.getFirstValue("url", true));
				try {
					if (parameter.getName().compareToIgnoreCase("five9partitionid") == 0) 
						five9partitionid = Long.parseLong(postForm.getFirstValue("five9partitionid", true));
				} catch (Exception e) {
					LOGGER.warn("* TENANTS:  create/update a tenant:  could not parse five9partitionid");
				}
				try {
					if (parameter.getName().compareToIgnoreCase("five9domainid") == 0) 
						five9domainid = Long.parseLong(postForm.getFirstValue("five9domainid", true));
				} catch (Exception e) {
					LOGGER.warn("* TENANTS:  create/update a tenant:  could not parse five9domainid");
				}
				try {
					if (parameter.getName().compareToIgnoreCase("five9accountid") == 0) 
						five9accountid = Long.parseLong(postForm.getFirstValue("five9accountid", true));
				} catch (Exception e) {
					LOGGER.warn("* TENANTS:  create/update a tenant:  could not parse five9accountid");
				}
				try {
					if (parameter.getName().compareToIgnoreCase("location") == 0) 
						location = postForm.getFirstValue("location", true);
				} catch (Exception e) {
					LOGGER.warn("* TENANTS:  create/update a tenant:  could not parse location");
				}
				try {
					if (parameter.getName().compareToIgnoreCase("webEnabled") == 0) 
						webEnabled = Integer.parseInt(postForm.getFirstValue("webEnabled", true));
				} catch (Exception e) {
					LOGGER.warn("* TENANTS:  create/update a tenant:  could not parse webEnabled");
				}
				try {
					if (parameter.getName().compareToIgnoreCase("webOnly") == 0) 
						webOnly = Integer.parseInt(postForm.getFirstValue("webOnly", true));
				} catch (Exception e) {
					LOGGER.warn("* TENANTS:  create/update a tenant:  could not parse webOnly");
				}
				try {
					if (parameter.getName().compareToIgnoreCase("emailEnabled") == 0) 
						emailEnabled = Integer.parseInt(postForm.getFirstValue("emailEnabled", true));
				} catch (Exception e) {
					LOGGER.warn("* TENANTS:  create/update a tenant:  could not parse emailEnabled");
				}
				try {
					if (parameter.getName().compareToIgnoreCase("chatEnabled") == 0) 
						chatEnabled = Integer.parseInt(postForm.getFirstValue("chatEnabled", true));
				} catch (Exception e) {
					LOGGER.warn("* TENANTS:  create/update a tenant:  could not parse chatEnabled");
				}
				try {
					if (parameter.getName().compareToIgnoreCase("externalRoutingEnabled") == 0) 
						externalRoutingEnabled = Integer.parseInt(postForm.getFirstValue("externalRoutingEnabled", true));
				} catch (Exception e) {
					LOGGER.warn("* TENANTS:  create/update a tenant:  could not parse externalRoutingEnabled");
				}
				try {
					if (parameter.getName().compareToIgnoreCase("chatBotEnabled") == 0) 
						chatBotEnabled = Integer.parseInt(postForm.getFirstValue("chatBotEnabled", true));
				} catch (Exception e) {
					LOGGER.warn("* TENANTS:  create/update a tenant:  could not parse chatBotEnabled");
				}
				
			}
		}
		// Handle defaults
		if (url == null)
			url = "No Available";
		// A missing email or url gets the placeholder text "No Available" rather than null.
		if (email == null)
			email = "No Available";
		LOGGER.debug("* TENANTS:  create/update a tenant:  name[{}], PID[{}], DID[{}], AID[{}], email[{}], chat[{}], externalRouting[{}], chatBot[{}]", name, five9partitionid, five9domainid, five9accountid, emailEnabled, chatEnabled, externalRoutingEnabled, chatBotEnabled);
		
		JSONResponse response = new JSONResponse();
		response.setMsgType(JSONResponse.MSG_CREATE_TENANT);
		boolean status = false;
		// Web-only is forced off when web is disabled, so webEnabled=0 with webOnly=1 is sent as 0
		// and 0.
		if (webEnabled == 0)
			webOnly = 0;
		
		Five9TenantRequest tenantRequest = new Five9TenantRequest();
		tenantRequest.setName(name);
		tenantRequest.setEmail(email);
		tenantRequest.setUrl(url);
		tenantRequest.setFive9PartitionId(five9partitionid);
		tenantRequest.setFive9DomainId(five9domainid);
		tenantRequest.setFive9AccountId(five9accountid);
		tenantRequest.setLocation(location);
		tenantRequest.setWebEnabled(webEnabled);
		tenantRequest.setWebOnly(webOnly);
		tenantRequest.setEmailEnabled(emailEnabled);
		tenantRequest.setChatEnabled(chatEnabled);
		tenantRequest.setExternalRoutingEnabled(externalRoutingEnabled);
		tenantRequest.setChatBotEnabled(chatBotEnabled);
		
		// The request carries every parsed or default value, and the boolean result alone decides
		// which response branch runs.
		status = Tenants.createOrUpdateFive9Tenant(tenantRequest);

		if (!status) {
			// On failure, no tenant array is attached.
			response.setStatus(JSONResponse.ERROR_CREATING_TENANT);
		}
		else {
			// Send back the created or updated tenant
			JSONArray tenantArray = Tenants.getTenant(name);
			response.setmJSArray(tenantArray);
			response.setStatus(JSONResponse.RESULT_SUCCESS);
		}
		// HTTP 200 is sent even when creation failed; ERROR_CREATING_TENANT appears only in the
		// JSON body.
		getResponse().setStatus(Status.SUCCESS_OK);
		Representation rep = new JsonRepresentation(response.toJSON());
		getResponse().setEntity(rep);
		// The same representation is both set as the response entity and returned.
		return rep;

    }
}
