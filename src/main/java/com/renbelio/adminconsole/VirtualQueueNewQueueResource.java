/*
 * Returns up to a bounded number of new queue items for a tenant, filtered by a profile name. The
 * tenant name, total and profile are decoded from the request attributes, and the total is
 * clamped. Tenant access is checked and the tenant and queue-user ids are resolved before
 * VirtualQueueResponse.getNewItems runs. The finally block always sends HTTP 200 with a JSON
 * status and, on success, the item list and its size.
 */
package com.renbelio.adminconsole;

import com.renbelio.adminconsole.context.TenantContext;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.ServerResource;

public class VirtualQueueNewQueueResource extends ServerResource {

	@Get
	public void handleGet() {

		LoggerI log = Log4jImp.getInstance();
		boolean lvSuccess = false;
		List<SocialItem> lvResult = null;

		try {
			String lvProfileName = null;
			String lvTenantName = null;
			// This is the default page size. It is kept when the encoding fallback skips parsing.
			// A non-numeric total makes parseInt throw NumberFormatException, which the inner
			// catch does not take, so the outer catch logs it and the reply reports invalid data.
			int lvTotal = 100;
			try {
				lvTenantName = URLDecoder.decode((String) getRequest()
						.getAttributes().get("tenantName"), "UTF-8");
				lvTotal = Integer.parseInt(URLDecoder.decode(
						(String) getRequest().getAttributes().get("total"),
						"UTF-8"));
				lvProfileName = URLDecoder.decode((String) getRequest()
						.getAttributes().get("profileName"), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// Because the tenant name is decoded first, this fallback leaves the total at 100
				// and the profile name null.
				lvTenantName = (String) getRequest().getAttributes().get(
						"tenantName");
			}
			// out-of-range totals fall back to the default
			if (lvTotal < 0 || lvTotal > 500) {
				lvTotal = 100;
			}
			log.debug(
					"VirtualQueueNewQueueResource:  Get New items tenant [%s] profile [%s] total[%d]",
					lvTenantName, lvProfileName, lvTotal);
			if (lvTenantName != null) {
				TenantContext.get(getRequest()).checkTenantAccess(lvTenantName);
				Long tenantId = Tenants.getTenantId(lvTenantName);
				if (tenantId != -1) {
					Long userId = VirtualQueueResponse
							.getVirtualQueueUserId(tenantId);
					// A user id of -1 means no virtual-queue user was found, so no items are
					// fetched and the reply reports invalid data.
					if (userId != -1) {
						lvResult = VirtualQueueResponse.getNewItems(tenantId,
								userId, lvTotal, lvProfileName);
						// Success is set only after getNewItems returns without throwing. A null
						// result is then sent as an empty list with count 0.
						lvSuccess = true;
					}
				}
			}
		} catch (Exception e) {
			log.exception(e, "EXCEPTION: VirtualQueueNewQueueResource");
		} finally {
			// a JSON status is always sent, also after an error
			VirtualQueueResponse lvResponse = new VirtualQueueResponse();
			lvResponse.setMsgType(VirtualQueueResponse.MSG_NEW_ITEMS);
			getResponse().setStatus(Status.SUCCESS_OK);
			if (lvSuccess) {
				lvResponse.setStatus(VirtualQueueResponse.RESULT_SUCCESS);
				if (lvResult == null)
					lvResponse.setJsonList(null, 0);
				else
					lvResponse.setJsonList(lvResult, lvResult.size());
			} else {
				lvResponse
						.setStatus(VirtualQueueResponse.RESULT_INVALID_DATA);
			}
			Representation rep = new JsonRepresentation(lvResponse.toJSON());
			getResponse().setEntity(rep);
		}
	}
}
