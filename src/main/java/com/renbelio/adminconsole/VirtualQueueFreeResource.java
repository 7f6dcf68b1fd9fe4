/*
 * Frees a single queue item by id for a tenant. The tenant name and item id are URL-decoded from
 * the request attributes, tenant access is checked, and the tenant id is resolved before
 * VirtualQueueResponse.freeItem runs. The reply is always HTTP 200, with success or invalid data
 * in the JSON status.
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

public class VirtualQueueFreeResource extends ServerResource {

	@Get
	public void handleGet() {

		LoggerI log = Log4jImp.getInstance();
		boolean lvSuccess = false;
		try {
			String lvTenantName = null;
			String lvItemId = null;
			try {
				lvTenantName = URLDecoder.decode((String) getRequest()
						.getAttributes().get("tenantName"), "UTF-8");
				lvItemId = URLDecoder.decode((String) getRequest()
						.getAttributes().get("itemId"), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// Only the tenant name is recovered here; lvItemId stays null on this path.
				lvTenantName = (String) getRequest().getAttributes().get(
						"tenantName");
			}
			log.debug(
					"VirtualQueueFreeResource:   Free item  tenant [%s] itemId[%s]",
					lvTenantName, lvItemId);
			// Only the tenant name is checked for null. The item id goes to freeItem as decoded,
			// which is null when the fallback above ran.
			if (lvTenantName != null) {
				TenantContext.get(getRequest()).checkTenantAccess(lvTenantName);
				Long tenantId = Tenants.getTenantId(lvTenantName);
				// An id of -1 means the tenant name did not resolve, so nothing is freed and the
				// reply reports invalid data.
				if (tenantId != -1) {
					lvSuccess = VirtualQueueResponse.freeItem(tenantId,
							lvItemId);
				}
			}
		} catch (Exception e) {
			log.exception(e, "EXCEPTION: VirtualQueueAssignResource");
		} finally {
			// a JSON status is always sent, also after an error
			VirtualQueueResponse lvResponse = new VirtualQueueResponse();
			lvResponse.setMsgType(VirtualQueueResponse.MSG_FREE_ITEM);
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
