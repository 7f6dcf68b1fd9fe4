/*
 * Answers CORS preflight requests, and answers GET requests with one JSON object for the tenant
 * named in the request. That object bundles the full admin report list with the tenant's clusters,
 * attributes, groups and profiles. The GET resolves the tenant id, checks access and then fills
 * the object. A missing or negative id, or any exception, leaves the object empty or partly
 * filled, and it is still sent with HTTP 200.
 */
package com.renbelio.HFNReports;

import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import org.json.JSONArray;
import org.json.JSONObject;
import org.restlet.data.Status;
import org.restlet.data.Header;
import org.restlet.engine.header.HeaderUtils;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.Options;
import org.restlet.resource.ServerResource;
import org.restlet.util.Series;

public class AdminReportsResource extends ServerResource {
    private static final LoggerI LOG = Log4jImp.getInstance();


    /**
     * Lets any origin send GET and OPTIONS with Content-Type and Authorization headers, and lets
     * the browser cache this preflight answer for 60 seconds.
     */
    @Options
    public void doOptions(Representation entity) {
        //Set the CORS headers
        Series<Header> headers = new Series(Header.class);
        headers.add("Access-Control-Allow-Origin", "*");
        headers.add("Access-Control-Allow-Methods", "GET,OPTIONS");
        headers.add("Access-Control-Allow-Headers", "Content-Type,Authorization");
        headers.add("Access-Control-Allow-Credentials", "true");
        headers.add("Access-Control-Max-Age", "60");

        HeaderUtils.addResponseHeaders(getResponse(), headers);
    }

    /**
     * Reads tenantName from the request attributes and maps it to an id through the cache. The id
     * is logged and returned unchanged, so it may be null.
     */
    private Long getTenantId() {
        String tenantName = Utilities.getRequestAttributeValueWithFallback(getRequest(), "tenantName");
        Long tenantId = TenantDataCache.get().getTenantId(tenantName);
        LOG.debug("AdminReportsResource:  HandleGet getTenantId for name[%s], result[%s]",tenantName, tenantId );
        return tenantId;
    }

    @Get
    public void handleGet() {
        JSONObject result = new JSONObject();

        try {

            Long tenantId = getTenantId();
            // A null or negative id skips every lookup, so the body becomes an empty object "{}".
            if (tenantId != null && tenantId >= 0) {

                LOG.debug("AdminReportsResource:  HandleGet reports [%s]",  tenantId);
                TenantContext.get().checkTenantAccess(tenantId);


                JSONArray lvReports = AdminReportsManager.getAll(); //Returns all reports, not filtered per user

                result.put("msgType", 99999);
                result.put("reports", lvReports);
                result.put("tenantId", tenantId);
                result.put("clusters", Clusters.getTenantsClusters(tenantId));
                result.put("attributes", AttributeManager.getAttributes(tenantId));
                result.put("groups", Groups.getTenantsGroups(tenantId));
                result.put("profiles", Profiles.getTenantsProfiles(tenantId));

                Series<Header> headers = new Series(Header.class);
                // The GET reply carries only the allow-origin header; the other CORS headers are
                // sent only in the OPTIONS answer.
                headers.add("Access-Control-Allow-Origin", "*");
                HeaderUtils.addResponseHeaders(getResponse(), headers);
                // Status 1 is put last, so it appears only when every lookup above finished
                // without throwing.
                result.put("Status", 1);
            }
        } catch (Exception e) {
            LOG.exception(e, "EXCEPTION: AdminReportsResource");
        }

        getResponse().setStatus(Status.SUCCESS_OK);
        Representation rep = new JsonRepresentation(result.toString());
        getResponse().setEntity(rep);

    }

}
