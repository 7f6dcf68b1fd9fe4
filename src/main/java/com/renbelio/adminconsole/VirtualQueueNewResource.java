/*
 * Returns up to a bounded number of new queue items for a tenant, without a profile filter. The
 * tenant name and total are decoded from the request attributes and the total is clamped. Tenant
 * access is checked and the tenant and queue-user ids are resolved before
 * VirtualQueueResponse.getNewItems runs with null as the profile. The finally block always answers
 * HTTP 200 with a JSON status and, on success, the item list and its size.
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

public class VirtualQueueNewResource extends ServerResource {

	@Get
	public void handleGet() {

		LoggerI log = Log4jImp.getInstance();
		boolean lvSuccess = false;
		List<SocialItem> lvResult = null;

		try {
			String lvTenantName = null;
			// The default of 100 is kept if the encoding fallback skips parsing. A non-numeric
			// total throws NumberFormatException, which escapes the inner catch, so the outer
			// catch logs it and the reply reports invalid data.
			int lvTotal = 100;
			try {
				lvTenantName = URLDecoder.decode((String) getRequest()
						.getAttributes().get("tenantName"), "UTF-8");
				lvTotal = Integer.parseInt(URLDecoder.decode(
						(String) getRequest().getAttributes().get("total"),
						"UTF-8"));
			} catch (UnsupportedEncodingException e) {
				lvTenantName = (String) getRequest().getAttributes().get(
						"tenantName");
			}
			// out-of-range totals fall back to the default
			if (lvTotal < 0 || lvTotal > 500) {
				lvTotal = 100;
			}
			log.debug("VirtualQueueNew:  Get New items tenant [%s] total[%d]",
					lvTenantName, lvTotal);
			if (lvTenantName != null) {
				TenantContext.get(getRequest()).checkTenantAccess(lvTenantName);
				Long tenantId = Tenants.getTenantId(lvTenantName);
				if (tenantId != -1) {
					Long userId = VirtualQueueResponse
							.getVirtualQueueUserId(tenantId);
					if (userId != -1) {
						// The profile argument is null here, unlike the profile-scoped resource,
						// which passes the decoded profile name.
						lvResult = VirtualQueueResponse.getNewItems(tenantId,
								userId, lvTotal, null);
						// Success is set only after getNewItems returns without throwing. An
						// unresolved tenant or queue user (-1) leaves lvSuccess false.
						lvSuccess = true;
					}
				}
			}
		} catch (Exception e) {
			log.exception(e, "EXCEPTION: VirtualQueueNewe");
		} finally {
			// a JSON status is always sent, also after an error
			VirtualQueueResponse lvResponse = new VirtualQueueResponse();
			lvResponse.setMsgType(VirtualQueueResponse.MSG_NEW_ITEMS);
			getResponse().setStatus(Status.SUCCESS_OK);
			if (lvSuccess) {
				lvResponse.setStatus(VirtualQueueResponse.RESULT_SUCCESS);
				// A null result is still a success and is sent as an empty list with count 0.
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
