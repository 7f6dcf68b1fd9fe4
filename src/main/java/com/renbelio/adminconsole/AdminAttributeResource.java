/*
 * Updates (POST) or deletes (DELETE) a single attribute belonging to a tenant. Both handlers
 * URL-decode the tenant name from the request attributes and resolve it to an id through Tenants.
 * They then run the TenantContext access check before calling AttributeManager. The outcome is
 * wrapped in a JSONResponse, and on a normal return the HTTP status is 200 OK, so success or
 * failure is carried only by the JSONResponse status code.
 */
package com.renbelio.adminconsole;

import com.renbelio.adminconsole.context.TenantContext;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.restlet.data.Form;
import org.restlet.data.Parameter;
import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Delete;
import org.restlet.resource.Post;
import org.restlet.resource.ServerResource;

public class AdminAttributeResource extends ServerResource
{
	@Post
	public Representation accept(Representation entity)
	{
		LoggerI log = Log4jImp.getInstance();
		String lvTenantName = null;

		try
		{
			// If UTF-8 decoding is unsupported, the raw path attribute is used as the tenant name
			// instead.
			lvTenantName = URLDecoder.decode((String) this.getRequest().getAttributes().get("tenantName"), "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			lvTenantName = ((String) this.getRequest().getAttributes().get("tenantName"));
		}

		log.debug("ATTRIBUTE:  HandlePOST update an attribute  for tenant[%s]",lvTenantName);

		Form lvPostForm = new Form(entity);
		// read in parameters
		JSONObject lvAttributeJSON = null;

		if (lvPostForm != null)
		{
			// The body is expected to carry the attribute as JSON in a form parameter's name. When
			// there are several parameters, the last one that parses wins. A parameter that fails
			// to parse is logged and leaves the earlier value, which is null if none parsed.
			for (Parameter parameter : lvPostForm)
			{
				try
				{
					lvAttributeJSON = new JSONObject(parameter.getName().toString());
				}
				catch (Exception e)
				{
					log.exception(e, "EXCEPTION:");
				}
			}
		}

		JSONResponse lvResponse = new JSONResponse();

		lvResponse.setMsgType(JSONResponse.MSG_UPDATE_ATTRIBUTE);

		Long tenantId = Tenants.getTenantId(lvTenantName);
		// The access check runs before updateAttribute, so the manager is only reached once the
		// check returns normally.
		TenantContext.get(this.getRequest()).checkTenantAccess(tenantId);
		Attribute lvAttribute = AttributeManager.updateAttribute(tenantId, lvAttributeJSON);

		// A null result is reported as ERROR_UPDATING_ATTRIBUTE inside the body while the HTTP
		// status stays 200.
		if (lvAttribute == null)
		{
			lvResponse.setStatus(JSONResponse.ERROR_UPDATING_ATTRIBUTE);
		}
		else
		{
			// On success the updated attribute is returned as a one-element array, the same shape
			// the list endpoint uses.
			JSONArray lvArrayOfProfiles = new JSONArray();
			lvArrayOfProfiles.put(lvAttribute.toJSON());
			lvResponse.setmJSArray(lvArrayOfProfiles);
			lvResponse.setStatus(JSONResponse.RESULT_SUCCESS);
		}

		this.getResponse().setStatus(Status.SUCCESS_OK);
		Representation rep = new JsonRepresentation(lvResponse.toJSON());
		this.getResponse().setEntity(rep);

		return rep;
	}

	@Delete
	public void handleDelete()
	{
		LoggerI log = Log4jImp.getInstance();
		String lvTenantName = null;
		String lvAttributeId = null;

		try
		{
			lvTenantName = URLDecoder.decode((String) this.getRequest().getAttributes().get("tenantName"), "UTF-8");
			lvAttributeId = URLDecoder.decode((String) this.getRequest().getAttributes().get("id"), "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
		}

		log.debug("ATTRIBUTE:  HandleDELETE delete an attribute  for tenant[%s]", lvTenantName);

		Long tenantId = Tenants.getTenantId(lvTenantName);
		TenantContext.get(this.getRequest()).checkTenantAccess(tenantId);
		// The access check precedes deleteAttribute, just as in the POST handler.
		boolean lDeleted = AttributeManager.deleteAttribute(tenantId, lvAttributeId);

		JSONResponse lvResponse = new JSONResponse();
		lvResponse.setMsgType(JSONResponse.MSG_DELETE_ATTRIBUTE);
		// The requested id is echoed back so the client can match the response to the attribute it
		// asked to delete.
		lvResponse.setId(lvAttributeId.toString());

		if (!lDeleted)
		{
			lvResponse.setStatus(JSONResponse.ERROR_DELETING_ATTRIBUTE);
		}
		else
		{
			lvResponse.setStatus(JSONResponse.RESULT_SUCCESS);
		}

		this.getResponse().setStatus(Status.SUCCESS_OK);

		Representation rep = new JsonRepresentation(lvResponse.toJSON());
		// handleDelete returns void, so the entity set on the response here is what the client
		// receives.
		this.getResponse().setEntity(rep);

	}

}
