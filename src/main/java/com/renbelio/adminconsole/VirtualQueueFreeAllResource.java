/*
 * Frees every item held by one user of a tenant. The tenant name and username are URL-decoded from
 * the request attributes, tenant access is checked, and the tenant name is resolved to an id
 * before VirtualQueueResponse.freeAll runs. The outcome always returns as a JSON status under HTTP
 * 200.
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
import org.restlet.resource.ServerResource;

public class VirtualQueueFreeAllResource extends ServerResource {

	@Get
	public void handleGet() {

		LoggerI log = Log4jImp.getInstance();
		boolean lvSuccess = false;
		try {
			String lvTenantName = null;
			String lvUsername = null;
			try {
				lvTenantName = URLDecoder.decode((String) getRequest()
						.getAttributes().get("tenantName"), "UTF-8");
				lvUsername = URLDecoder.decode((String) getRequest()
						.getAttributes().get("username"), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// lvUsername stays null on this path, so the null check below skips the operation
				// and the reply reports invalid data.
				lvTenantName = (String) getRequest().getAttributes().get(
						"tenantName");
			}
			log.debug(
					"VirtualQueueFreeAllResource:  Free All Resources of user [%s] tenant [%s]",
					lvUsername, lvTenantName);
			if (lvTenantName != null && lvUsername != null) {
				// If this access check throws, the outer catch logs the exception and lvSuccess
				// stays false.
				TenantContext.get(getRequest()).checkTenantAccess(lvTenantName);
				Long tenantId = Tenants.getTenantId(lvTenantName);
				if (tenantId != -1) {
					lvSuccess = VirtualQueueResponse.freeAll(tenantId,
							lvUsername);
				}
			}
		} catch (Exception e) {
			log.exception(e, "EXCEPTION: VirtualQueueFreeAllResource");
		} finally {
			// a JSON status is always sent, also after an error
			VirtualQueueResponse lvResponse = new VirtualQueueResponse();
			lvResponse.setMsgType(VirtualQueueResponse.MSG_FREE_ALL);
			// Failure is reported only through the JSON status field. The HTTP status is 200 in
			// every case.
			getResponse().setStatus(Status.SUCCESS_OK);
			if (lvSuccess) {
				lvResponse.setStatus(VirtualQueueResponse.RESULT_SUCCESS);
			} else {
				lvResponse
						.setStatus(VirtualQueueResponse.RESULT_INVALID_DATA);
			}
			Representation rep = new JsonRepresentation(lvResponse.toJSON());
			getResponse().setEntity(rep);
		}
	}
}
