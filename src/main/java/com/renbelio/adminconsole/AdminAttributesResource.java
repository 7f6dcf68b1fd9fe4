/*
 * Lists all attributes of a tenant (GET) and creates a new attribute (POST). Each handler decodes
 * the tenant name from the path, resolves it with Tenants.getTenantId and passes the TenantContext
 * access check. It then calls AttributeManager and wraps the result in a JSONResponse. The HTTP
 * status is set to 200 OK on a normal return, and the JSONResponse status tells success from empty
 * or failed results.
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
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.ServerResource;

public class AdminAttributesResource extends ServerResource
{

	@Get
	public void handleGet()
	{
		LoggerI log = Log4jImp.getInstance();
		String lvTenantName = null;

		try
		{
			lvTenantName = URLDecoder.decode((String) this.getRequest().getAttributes().get("tenantName"), "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			// If UTF-8 is unsupported, the undecoded tenant name from the path is used.
			lvTenantName = ((String) this.getRequest().getAttributes().get("tenantName"));
		}

		log.debug("ATTRIBUTES:  HandleGet Returning all attributes for a tenant [%s]", lvTenantName);

		Long tenantId = Tenants.getTenantId(lvTenantName);
		TenantContext.get(this.getRequest()).checkTenantAccess(tenantId);
		JSONArray lvArrayOfTenants = AttributeManager.getAttributes(tenantId);

		JSONResponse lvResponse = new JSONResponse();
		lvResponse.setMsgType(JSONResponse.MSG_GET_ATTRIBUTES);

		// Only a null array counts as RESULT_EMPTY. A non-null array, even one with no elements,
		// is reported as RESULT_SUCCESS and attached.
		if (lvArrayOfTenants == null)
		{
			lvResponse.setStatus(JSONResponse.RESULT_EMPTY);
		}
		else
		{
			lvResponse.setStatus(JSONResponse.RESULT_SUCCESS);
			lvResponse.setmJSArray(lvArrayOfTenants);
		}

		this.getResponse().setStatus(Status.SUCCESS_OK);

		Representation rep = new JsonRepresentation(lvResponse.toJSON());
		this.getResponse().setEntity(rep);
	}

	@Post
	public Representation accept(Representation entity)
	{
		LoggerI log = Log4jImp.getInstance();
		String lvTenantName = null;

		try
		{
			lvTenantName = URLDecoder.decode((String) this.getRequest().getAttributes().get("tenantName"), "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			lvTenantName = ((String) this.getRequest().getAttributes().get("tenantName"));
		}

		log.debug("ATTRIBUTES:  HandlePOST create an attribute  for tenant[%s]", lvTenantName);

		Form lvPostForm = new Form(entity);
		// read in parameters
		JSONObject lvAttributeJSON = null;

		if (lvPostForm != null)
		{
			// Each form parameter's name is parsed as the attribute JSON, and the last one that
			// parses wins. Parse errors are logged and skipped.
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

		lvResponse.setMsgType(JSONResponse.MSG_CREATE_ATTRIBUTE);

		Long tenantId = Tenants.getTenantId(lvTenantName);

		TenantContext.get(this.getRequest()).checkTenantAccess(tenantId);

		// lvAttributeJSON is still null here when no parameter name parsed as JSON. A null return
		// from saveAttribute becomes ERROR_CREATING_ATTRIBUTE with HTTP 200.
		Attribute lvAttribute = AttributeManager.saveAttribute(tenantId, lvAttributeJSON);

		if (lvAttribute == null)
		{
			lvResponse.setStatus(JSONResponse.ERROR_CREATING_ATTRIBUTE);
		}
		else
		{
			// The created attribute is returned as a one-element array, matching the shape of the
			// GET list.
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

}
