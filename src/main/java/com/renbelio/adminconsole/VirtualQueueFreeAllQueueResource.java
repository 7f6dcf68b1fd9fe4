/*
 * Frees every item of one named profile for a tenant, acting as that tenant's virtual-queue user.
 * The tenant and profile names are URL-decoded from the request attributes, tenant access is
 * checked, and the tenant id and the queue user id are looked up before
 * VirtualQueueResponse.freeAllQueue runs. The finally block always builds the JSON reply.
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

public class VirtualQueueFreeAllQueueResource extends ServerResource {

	@Get
	public void handleGet() {

		LoggerI log = Log4jImp.getInstance();
		boolean lvSuccess = false;
		try {
			String lvTenantName = null;
			String profileName = null;
			try {
				lvTenantName = URLDecoder.decode((String) getRequest()
						.getAttributes().get("tenantName"), "UTF-8");
				profileName = URLDecoder.decode((String) getRequest()
						.getAttributes().get("profileName"), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// Only the tenant name gets a raw fallback here, so profileName stays null and the
				// check below skips the work. UTF-8 is a charset every Java platform must support,
				// so this branch is not expected to run.
				lvTenantName = (String) getRequest().getAttributes().get(
						"tenantName");
			}
			log.debug(
					"VirtualQueueFreeAllQueueResource:  Free All Resources of profileName [%s] tenant [%s]",
					profileName, lvTenantName);
			if (lvTenantName != null && profileName != null) {
				TenantContext.get(getRequest()).checkTenantAccess(lvTenantName);
				Long tenantId = Tenants.getTenantId(lvTenantName);
				if (tenantId != -1) {
					Long userId = VirtualQueueResponse
							.getVirtualQueueUserId(tenantId);
					lvSuccess = VirtualQueueResponse.freeAllQueue(tenantId,
							userId, profileName);
				}
			}
		} catch (Exception e) {
			log.exception(e, "EXCEPTION: VirtualQueueFreeAllQueueResource");
		} finally {
			// a JSON status is always sent, also after an error
			VirtualQueueResponse lvResponse = new VirtualQueueResponse();
			lvResponse.setMsgType(VirtualQueueResponse.FREE_ALL_QUEUE);
			// The HTTP status is 200 even on failure, so clients must read the JSON status. For
			// example, an unresolved tenant (id -1) leaves lvSuccess false and yields 200 with
			// RESULT_INVALID_DATA.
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
