/*
 * Looks up a tenant's numeric id from the name in the URL and returns it as JSON. The OPTIONS
 * handler answers CORS preflight requests; the GET handler decodes the name, runs the tenant
 * access check, asks Tenants for the id and wraps it in a JSONResponse.
 */
package com.renbelio.adminconsole;

import com.renbelio.adminconsole.context.TenantContext;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.Options;
import org.restlet.resource.ServerResource;

public class TenantIdResource extends ServerResource {

	/**
	 * Preflight reply that allows GET, POST and OPTIONS with Content-Type and Authorization
	 * headers, and lets the browser cache this answer for 60 seconds.
	 */
	@Options
	public void doOptions(Representation entity) {
		Five9IVRChatResource.getMessageHeaders(getResponse()).add("Access-Control-Allow-Origin", "*");
		Five9IVRChatResource.getMessageHeaders(getResponse()).add("Access-Control-Allow-Methods", "GET,POST,OPTIONS");
	    Five9IVRChatResource.getMessageHeaders(getResponse()).add("Access-Control-Allow-Headers", "Content-Type,Authorization");
	    Five9IVRChatResource.getMessageHeaders(getResponse()).add("Access-Control-Allow-Credentials", "true");
	    Five9IVRChatResource.getMessageHeaders(getResponse()).add("Access-Control-Max-Age", "60");
	}
			
	@Get
	public void handleGet() {
		LoggerI log = Log4jImp.getInstance();
		
		String lvNameTmp = (String) getRequest().getAttributes().get("tenantName");
		String lvName = null;
		try {
			// Decoding turns a segment such as "Acme%20Co" into "Acme Co"; UTF-8 is a charset
			// every JVM must support, so the raw-value fallback is not expected to run.
			lvName = URLDecoder.decode(lvNameTmp, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			lvName = (String) getRequest().getAttributes().get("tenantName");
		}
		log.debug("TENANTID:  HandleGet get tenant [%s]", lvName);

        // Check access...
        TenantContext.get(getRequest()).checkTenantAccess(lvName);		
		
		Long tenantId = Tenants.getTenantId(lvName);
		
	    JSONResponse lvResponse = new JSONResponse();
		lvResponse.setId(tenantId.toString());
		lvResponse.setMsgType(JSONResponse.MSG_GET_TENANT_ID);
		lvResponse.setStatus(JSONResponse.RESULT_SUCCESS);

		getResponse().setStatus(Status.SUCCESS_OK);
		Representation rep = new JsonRepresentation(lvResponse.toJSON());
		// The real GET reply needs its own allow-origin header, because the preflight headers are
		// not carried over to it.
		Five9IVRChatResource.getMessageHeaders(getResponse()).add("Access-Control-Allow-Origin", "*");
		getResponse().setEntity(rep);				
	}

}
