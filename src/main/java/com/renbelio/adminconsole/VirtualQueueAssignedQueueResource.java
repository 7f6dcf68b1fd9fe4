/*
 * Serves a GET that lists the items assigned in a tenant's virtual queue for one profile. The
 * decoded tenantName and profileName route attributes feed a tenant access check. The tenant id
 * and the tenant's virtual queue user id are then resolved, and
 * VirtualQueueResponse.getAssignedItems fetches the list. The finally block always answers HTTP
 * 200 with a MSG_ASSIGNED_ITEMS JSON body that carries the list and its count on success, or
 * invalid data otherwise.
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

public class VirtualQueueAssignedQueueResource extends ServerResource {
	@Get
	public void handleGet() {

		VirtualQueueResponse lvResponse = null;
		LoggerI log = Log4jImp.getInstance();

		boolean lvSuccess = false;
		List<SocialItem> lvResult = null;
		try {
			String lvTenantName = null;
			String lvProfileName = null;

			try {
				lvTenantName = URLDecoder
						.decode((String) getRequest().getAttributes().get(
								"tenantName"), "UTF-8");
				lvProfileName = URLDecoder.decode((String) getRequest()
						.getAttributes().get("profileName"), "UTF-8");
			} catch (UnsupportedEncodingException ex) {
				// On this path profileName stays null and is passed on as null.
				lvTenantName = (String) getRequest().getAttributes().get(
						"tenantName");
			}

			log.debug(
					"VirtualQueueAssignedQueueResource:  Get Assigned items tenant [%s] profile [%s]",
					lvTenantName, lvProfileName);

			if (lvTenantName != null) {

				TenantContext.get(getRequest()).checkTenantAccess(lvTenantName);

				Long lvTenantId = Tenants.getTenantId(lvTenantName);

				if (lvTenantId != -1) {
					Long lvVQuserId = VirtualQueueResponse
							.getVirtualQueueUserId(lvTenantId);

					// A value of -1 means the tenant has no virtual queue user, which is reported
					// as invalid data rather than as an empty list.
					if (lvVQuserId != -1) {

						lvResult = VirtualQueueResponse.getAssignedItems(
								lvTenantId, lvVQuserId, lvProfileName);

						lvSuccess = true;
					}
				}
			}
		} catch (Exception ex) {
	            log.exception(ex, "EXCEPTION: VirtualQueueAssignedResource");
		} finally {
			lvResponse = new VirtualQueueResponse();
			lvResponse.setMsgType(lvResponse.MSG_ASSIGNED_ITEMS);

			getResponse().setStatus(Status.SUCCESS_OK);

			if (lvSuccess) {
				lvResponse.setStatus(lvResponse.RESULT_SUCCESS);
				// A null list is sent with a count of 0.
				if (lvResult == null) {
					lvResponse.setJsonList(null, 0);
				} else {
					lvResponse.setJsonList(lvResult, lvResult.size());
				}
			} else {
				lvResponse.setStatus(lvResponse.RESULT_INVALID_DATA);
			}
			Representation rep = new JsonRepresentation(lvResponse.toJSON());
			getResponse().setEntity(rep);
		}

	}

}
