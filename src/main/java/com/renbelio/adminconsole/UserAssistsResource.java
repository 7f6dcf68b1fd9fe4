/*
 * Serves a tenant's user assist entries over REST. GET returns every entry for the tenant named in
 * the URL path, and POST creates one entry from a JSON or form-encoded body, then reads it back.
 * Both handlers URL-decode the tenantName path attribute and check tenant access through
 * TenantContext before calling UserAssistanceManager. Each reply is a JSONResponse sent with HTTP
 * 200, so success or failure is carried only by the status inside the JSON.
 */
package com.renbelio.adminconsole;

import com.syratec.adminconsole.email.JSONUtil;
import com.renbelio.adminconsole.context.TenantContext;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Parameter;
import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.ServerResource;

public class UserAssistsResource extends ServerResource {

	@Get
	public void handleGet() {
		LoggerI log = Log4jImp.getInstance();

		// Get the tenant name
		String lvTenantNameTmp = (String) this.getRequest().getAttributes()
				.get("tenantName");
		String lvTenantName = null;
		try {
			// URL-decoding turns %xx escapes and '+' into characters, so "Acme%20Sales" becomes
			// "Acme Sales".
			lvTenantName = URLDecoder.decode(lvTenantNameTmp, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// fall back to the raw attribute
			lvTenantName = (String) this.getRequest().getAttributes()
					.get("tenantName");
		}

		log.debug("USERASSISTS:  HandleGet  [%s]", new Object[]{lvTenantName});

		// Access is checked before any entry is read.
		TenantContext.get(getRequest()).checkTenantAccess(lvTenantName);

		JSONArray lvArrayOfTenants = UserAssistanceManager.getAll(lvTenantName);

		JSONResponse lvResponse = new JSONResponse();
		lvResponse.setMsgType(JSONResponse.MSG_GET_USER_ASSISTS);
		// A null result from getAll is reported as RESULT_EMPTY, not as an error, and no array is
		// attached.
		if (lvArrayOfTenants == null) {
			lvResponse.setStatus(JSONResponse.RESULT_EMPTY);
		} else {
			lvResponse.setStatus(JSONResponse.RESULT_SUCCESS);
			lvResponse.setmJSArray(lvArrayOfTenants);
		}
		// The HTTP status is 200 in every case; clients must read the status field of the JSON
		// body.
		getResponse().setStatus(Status.SUCCESS_OK);
		Representation rep = new JsonRepresentation(lvResponse.toJSON());
		getResponse().setEntity(rep);
	}

	@Post
	public Representation accept(Representation entity) {
		LoggerI log =  Log4jImp.getInstance();

		// Get the tenant name
		String lvTenantNameTmp = (String) this.getRequest().getAttributes()
				.get("tenantName");
		String lvTenantName = null;
		try {
	        lvTenantName = URLDecoder.decode(lvTenantNameTmp, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// fall back to the raw attribute
			lvTenantName = (String) this.getRequest().getAttributes()
					.get("tenantName");
		}
		String jsonRequest = null;

		try {
			// If the body cannot be read, jsonRequest stays null and the form branch below is
			// taken.
			jsonRequest = entity.getText();
			log.debug("USERASSIST:  HandlePOST [%s] jsonRequest[%s]", new Object[]{lvTenantName, jsonRequest});
		} catch (Exception e1) {
			log.debug("USERASSIST:  HandlePOST [%s] jsonRequest Exception [%s]", new Object[]{lvTenantName, e1.getMessage()});
		}

		log.debug("USERASSISTS:  HandlePOST [%s]", new Object[]{lvTenantName});

		String response = null;
		String name = null;
		long tenantId = -1;
		int isRichText = 0;
		
		// read the user assist from a JSON body, otherwise from form parameters
		if (jsonRequest != null && !MediaType.APPLICATION_WWW_FORM.isCompatible(entity.getMediaType())) {
			try {
				JSONObject json = new JSONObject(jsonRequest);
				name = JSONUtil.getString(json, "name");
				String encodedResponse = JSONUtil.getString(json, "response");
				isRichText = JSONUtil.getInt(json, "isRichText");
				// In the JSON branch only the response text is URL-decoded here, whereas form
				// values come from Form. Fields are read in order, so an exception partway leaves
				// the rest at their defaults, for example tenantId stays -1 and isRichText stays
				// 0.
				response = URLDecoder.decode(encodedResponse, "UTF-8");
	            tenantId = JSONUtil.getLong(json, "tenantId");
			} catch (Exception e) {
				log.debug("USERASSIST:  HandlePOST [%s] [%s] parse jsonRequest Exception [%s]", new Object[]{lvTenantName, name, e.getMessage()});
			}
		} else {

			// When the body was already read as text, the form is parsed from that text instead of
			// from the entity.
			Form lvPostForm = jsonRequest != null ? new Form(jsonRequest) : new Form(entity);
			if (lvPostForm != null) {
				// Names match case-insensitively, and getFirstValue(..., true) also ignores case,
				// so with "NAME=a&name=b" both matches yield "a". A non-numeric isRichText or
				// tenantId throws NumberFormatException here, which this method does not catch.
				for (Parameter parameter : lvPostForm) {
					if (parameter.getName().compareToIgnoreCase("name") == 0) {
						name = lvPostForm.getFirstValue("name", true);
					}
					if (parameter.getName().compareToIgnoreCase("response") == 0) {
						response = lvPostForm.getFirstValue("response", true);
					}
					if (parameter.getName().compareToIgnoreCase("isRichText") == 0) {
						isRichText = Integer.parseInt(lvPostForm.getFirstValue("isRichText", true));
					}
					if (parameter.getName().compareToIgnoreCase("tenantId") == 0) {
						tenantId = Long.parseLong(lvPostForm.getFirstValue("tenantId", true));
					}
				}
			}
		}
		
		// Access is checked against both the tenantId from the body and the tenant name in the URL,
		// which is used only to read back the new entry.
		TenantContext.get(getRequest()).checkTenantAccess(Long.valueOf(tenantId));
		TenantContext.get(getRequest()).checkTenantAccess(lvTenantName);

		JSONResponse lvResponse = new JSONResponse();
		lvResponse.setMsgType(JSONResponse.MSG_CREATE_USER_ASSIST);

		boolean lvUserCreated = false;

        // The entry is created under the tenantId taken from the body; the last argument is passed
        // as a fixed 0.
        lvUserCreated = UserAssistanceManager.create(tenantId, name, response, isRichText, 0);

		if (lvUserCreated == false) {
			lvResponse.setStatus(JSONResponse.ERROR_CREATING_USER_ASSIST);
		} else {
			// On success the new entry is looked up by its name under the tenant named in the URL,
			// with null as the third argument.
			JSONArray lvArrayOfUsers = UserAssistanceManager.get(lvTenantName,
					name, null);
			lvResponse.setmJSArray(lvArrayOfUsers);
			lvResponse.setStatus(JSONResponse.RESULT_SUCCESS);

		}
		getResponse().setStatus(Status.SUCCESS_OK);
		Representation rep = new JsonRepresentation(lvResponse.toJSON());
		getResponse().setEntity(rep);
		return rep;
	}
}
