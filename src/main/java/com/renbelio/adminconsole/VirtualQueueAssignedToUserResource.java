/*
 * Serves a GET that counts the items assigned to one user in a tenant's virtual queue. Both
 * tenantName and username must be present after decoding. The tenant access check and the tenant
 * id lookup then run before VirtualQueueResponse.getAssignedForUser returns the count. The finally
 * block always answers HTTP 200 with a MSG_ASSIGNED_TO_USER JSON body that holds the count as the
 * item total on success, or invalid data otherwise.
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

public class VirtualQueueAssignedToUserResource extends ServerResource {
	@Get
	public void handleGet() {

		VirtualQueueResponse lvResponse = null;
		LoggerI log = Log4jImp.getInstance();

		boolean lvSuccess = false;
		int lvResult = 0;
		try {
			String lvTenantName = null;
			String lvUsername = null;

			try {
				lvTenantName = URLDecoder
						.decode((String) getRequest().getAttributes().get(
								"tenantName"), "UTF-8");
				lvUsername = URLDecoder.decode((String) getRequest()
						.getAttributes().get("username"), "UTF-8");
			} catch (UnsupportedEncodingException ex) {
				// Username stays null on this path, so the null check below rejects the request.
				lvTenantName = (String) getRequest().getAttributes().get(
						"tenantName");
			}

			log.debug(
					"VirtualQueueAssignedToUserResource:  Get Assigned items to user [%s] tenant [%s]",
					lvUsername, lvTenantName);

			if ((lvTenantName != null) && (lvUsername != null)) {

				TenantContext.get(getRequest()).checkTenantAccess(lvTenantName);

				Long lvTenantId = Tenants.getTenantId(lvTenantName);

				if (lvTenantId != -1) {

					// A count of 0 still reports success; only missing input, an unknown tenant or
					// an exception gives invalid data.
					lvResult = VirtualQueueResponse.getAssignedForUser(
							lvTenantId, lvUsername);
					lvSuccess = true;
				}
			}
		} catch (Exception ex) {
            log.exception(ex, "EXCEPTION: VirtualQueueAssignedResource");
		} finally {
			lvResponse = new VirtualQueueResponse();
			lvResponse.setMsgType(lvResponse.MSG_ASSIGNED_TO_USER);

			getResponse().setStatus(Status.SUCCESS_OK);

			if (lvSuccess) {
				lvResponse.setStatus(lvResponse.RESULT_SUCCESS);

				lvResponse.setItemTotal(lvResult);
			} else {
				lvResponse.setStatus(lvResponse.RESULT_INVALID_DATA);
			}
			Representation rep = new JsonRepresentation(lvResponse.toJSON());
			getResponse().setEntity(rep);
		}

	}
}
