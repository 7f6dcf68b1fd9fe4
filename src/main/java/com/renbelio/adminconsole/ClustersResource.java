/*
 * Serves the cluster collection of a tenant: GET lists live clusters and POST creates one from
 * form fields. Both handlers decode the tenantName path attribute, fall back to the raw value if
 * decoding is unsupported, and check access through TenantContext before calling Clusters. POST
 * then reads the new cluster back by tenant and name to return it.
 */
package com.renbelio.adminconsole;

import com.renbelio.adminconsole.context.TenantContext;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.restlet.data.Form;
import org.restlet.data.Parameter;
import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.ServerResource;

// Lists the clusters of a tenant and creates new ones
public class ClustersResource extends ServerResource {

	@Get
	public void handleGet() {
		LoggerI log = Log4jImp.getInstance();

		String lvTenantName = null;
		try {
			lvTenantName = URLDecoder.decode((String) getRequest().getAttributes().get("tenantName"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			lvTenantName = (String) getRequest().getAttributes().get("tenantName");
		}
		log.debug("CLUSTERS:  HandleGet Returning all clusters for a tenant [%s]", lvTenantName);
		TenantContext.get(this.getRequest()).checkTenantAccess(lvTenantName);

		// getTenantsClusters yields an empty array, not null, when the tenant has no live
		// clusters.
		JSONArray lvArrayOfTenants = Clusters.getTenantsClusters(lvTenantName);

		JSONResponse lvResponse = new JSONResponse();
		lvResponse.setMsgType(JSONResponse.MSG_GET_CLUSTERS);
		if (lvArrayOfTenants == null) {
			lvResponse.setStatus(JSONResponse.RESULT_EMPTY);
		} else {
			lvResponse.setStatus(JSONResponse.RESULT_SUCCESS);
			lvResponse.setmJSArray(lvArrayOfTenants);
		}
		getResponse().setStatus(Status.SUCCESS_OK);
		// Place response in json format
		Representation rep = new JsonRepresentation(lvResponse.toJSON());
		getResponse().setEntity(rep);

	}

	@Post
	public Representation accept(Representation entity) {
		LoggerI log = Log4jImp.getInstance();
		String lvTenantName = null;
		try {
			lvTenantName = URLDecoder.decode((String) getRequest().getAttributes().get("tenantName"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			lvTenantName = (String) getRequest().getAttributes().get("tenantName");
		}
		log.debug("CLUSTERS:  HandlePOST create a user for tenant[%s]", lvTenantName);

		Form lvPostForm = new Form(entity);

		String name = null;
		String tag = null;
		String classification = null;
		long tenantId = -1;

		if (lvPostForm != null) {
			// Matching is case-insensitive and getFirstValue takes the first of repeated fields,
			// so TENANTID=5&tenantId=7 gives 5.
			for (Parameter parameter : lvPostForm) {
				if (parameter.getName().compareToIgnoreCase("name") == 0) {
					name = lvPostForm.getFirstValue("name", true);
				}
				if (parameter.getName().compareToIgnoreCase("tag") == 0) {
					tag = lvPostForm.getFirstValue("tag", true);
				}
				if (parameter.getName().compareToIgnoreCase("classification") == 0) {
					classification = lvPostForm.getFirstValue("classification", true);
				}
				if (parameter.getName().compareToIgnoreCase("tenantId") == 0) {
					// A non-numeric tenantId makes Long.parseLong throw NumberFormatException,
					// which is not caught here. A missing tenantId leaves -1, which createCluster
					// rejects.
					tenantId = Long.parseLong(lvPostForm.getFirstValue("tenantId", true));
				}
			}
		}
		JSONResponse lvResponse = new JSONResponse();
		lvResponse.setMsgType(JSONResponse.MSG_CREATE_CLUSTERS);
		boolean lvClusterCreated = false;
		// Access is checked against both the tenantId from the body and the tenant in the path,
		// and the checks happen before the insert.
		TenantContext.get(this.getRequest()).checkTenantAccess(Long.valueOf(tenantId));
		TenantContext.get(this.getRequest()).checkTenantAccess(lvTenantName);
		// createCluster returns false when name is missing, tenantId is -1, the connection fails
		// or no row is inserted.
		lvClusterCreated = Clusters.createCluster(name, tag, classification, tenantId);
		if (!lvClusterCreated) {
			lvResponse.setStatus(JSONResponse.ERROR_CREATING_CLUSTERS);
		} else {
			// createCluster does not return the new row, so the cluster is looked up again by the
			// path tenant and the posted name.
			JSONArray lvArrayOfUsers = Clusters.getCluster(lvTenantName, name);
			lvResponse.setmJSArray(lvArrayOfUsers);
			lvResponse.setStatus(JSONResponse.RESULT_SUCCESS);
		}

		// 200 OK is set on success and failure alike, and the JSON status carries the outcome.
		getResponse().setStatus(Status.SUCCESS_OK);
		// Place response in json format
		Representation rep = new JsonRepresentation(lvResponse.toJSON());
		getResponse().setEntity(rep);
		return rep;
	}
}
