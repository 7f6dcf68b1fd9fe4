/*
 * Receives client-side log messages for the tenant and user named in the URL and writes them to
 * the server log at info level. It adds CORS headers so browser pages on other origins can post
 * them. Nothing is stored or echoed back; a POST only logs and answers 200 OK.
 */
package com.renbelio.adminconsole;

import com.re.common.logger.Log4jImp;

import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.resource.Options;
import org.restlet.resource.Post;
import org.restlet.resource.ServerResource;

public class TenantUserLogs extends ServerResource {
	
	@Options
	public void doOptions(Representation entity) {
		Five9IVRChatResource.getMessageHeaders(getResponse()).add("Access-Control-Allow-Origin", "*");
		Five9IVRChatResource.getMessageHeaders(getResponse()).add("Access-Control-Allow-Methods", "GET,POST,OPTIONS");
	    Five9IVRChatResource.getMessageHeaders(getResponse()).add("Access-Control-Allow-Headers", "Content-Type,Authorization");
	    Five9IVRChatResource.getMessageHeaders(getResponse()).add("Access-Control-Allow-Credentials", "true");
	    Five9IVRChatResource.getMessageHeaders(getResponse()).add("Access-Control-Max-Age", "60");
	}
	
	@Post
	public void accept(Representation entity)  {
		// The body is read as text and logged as it arrives, tagged with the tenantId and userId
		// path attributes.
		Log4jImp.getInstance().info("Tenant [%s] user [%s] log: %s", getAttribute("tenantId"), getAttribute("userId"), getRequest().getEntityAsText());
		Five9IVRChatResource.getMessageHeaders(getResponse()).add("Access-Control-Allow-Origin", "*");
		getResponse().setStatus(Status.SUCCESS_OK);
	}
	
	@Post
	public void log(String jsonObject)  {
		Log4jImp.getInstance().info("Tenant [%s] user [%s] log: %s", getAttribute("tenantId"), getAttribute("userId"), jsonObject);
		Five9IVRChatResource.getMessageHeaders(getResponse()).add("Access-Control-Allow-Origin", "*");
		getResponse().setStatus(Status.SUCCESS_OK);
	}
	
	
}
