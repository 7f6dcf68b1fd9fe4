/*
 * Serves a GET that assigns an item to a user inside a tenant's virtual queue. It decodes the
 * tenantName, itemId and username route attributes, checks the caller's access to the tenant
 * through TenantContext, resolves the tenant id and calls VirtualQueueResponse.assignItem. The
 * finally block always replies with HTTP 200 and a JSON body whose status is success only when
 * assignItem returned true; every other outcome reports invalid data.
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

public class VirtualQueueAssignResource extends ServerResource {

	@Get
	public void handleGet() {
		VirtualQueueResponse lvResponse = null;

		LoggerI log = Log4jImp.getInstance();
		boolean lvSuccess = false;

		try {
			String lvTenantName = null;
			String lvItemId = null;
			String lvUsername = null;

			try {
				lvTenantName = URLDecoder
						.decode((String) getRequest().getAttributes().get(
								"tenantName"), "UTF-8");
				lvItemId = URLDecoder.decode((String) getRequest()
						.getAttributes().get("itemId"), "UTF-8");
				lvUsername = URLDecoder.decode((String) getRequest()
						.getAttributes().get("username"), "UTF-8");
			} catch (UnsupportedEncodingException ex) {
				// Only the tenant name is re-read raw here, so itemId and username stay null on
				// this path.
				lvTenantName = (String) getRequest().getAttributes().get(
						"tenantName");
			}

			log.debug(
					"VirtualQueueAssignResource:   Assign items to username  tenant [%s] itemId[%s] username[%s]",
					lvTenantName, lvItemId, lvUsername);

			if (lvTenantName != null) {

				TenantContext.get(getRequest()).checkTenantAccess(lvTenantName);

				Long lvTenantId = Tenants.getTenantId(lvTenantName);

				// A tenant id of -1 marks an unknown tenant and skips the assignment.
				if (lvTenantId != -1) {
					lvSuccess = VirtualQueueResponse.assignItem(lvTenantId,
							lvItemId, lvUsername);
				}
			}
		} catch (Exception ex) {
            // Exceptions end up here, including a missing attribute reaching URLDecoder or an
            // exception from the access check, and they leave lvSuccess false.
            log.exception(ex, "EXCEPTION: VirtualQueueAssignResource");
		} finally {
			lvResponse = new VirtualQueueResponse();
			lvResponse.setMsgType(lvResponse.MSG_ASSIGN_ITEM);

			getResponse().setStatus(Status.SUCCESS_OK);

			if (lvSuccess) {
				lvResponse.setStatus(lvResponse.RESULT_SUCCESS);
			} else {
				lvResponse.setStatus(lvResponse.RESULT_INVALID_DATA);
			}
			Representation rep = new JsonRepresentation(lvResponse.toJSON());
			getResponse().setEntity(rep);
		}

	}

}
