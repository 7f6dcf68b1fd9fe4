/*
 * Reports, for one or more partition ids in the request, the tenant each partition maps to and the
 * result of Resources.getCurrentDataCenterForPartition for that tenant, wrapped in a JSONResponse.
 * GET resolves each comma-separated id on its own through getResourceAssignment and drops ids that
 * fail to parse or map to no tenant. POST ignores its body and answers with an empty system
 * response.
 */
package com.renbelio.adminconsole;

import org.json.JSONArray;
import org.json.JSONObject;
import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.ServerResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PartitionDataCenterResource extends ServerResource {

    private static final Logger LOGGER = LoggerFactory.getLogger(PartitionDataCenterResource.class);

    @Get
    public void handleGet() {

        String partitionParam =  Utilities.getRequestAttributeValueWithFallback(getRequest(), "partitionId");
        LOGGER.debug("TENANTS:  Get resource assignments for partition [{}]", partitionParam);

        // Accepts a comma separated list of partition ids
        String[] partitionIds = partitionParam.split(",");

        JSONArray lvArrayOfResources = new JSONArray();
        // Each part is resolved independently. For "1001,abc", "abc" is dropped and 1001 appears
        // only if it maps to a positive tenant id.
        for (String strPartitionId : partitionIds) {
            JSONObject lvObj = getResourceAssignment(strPartitionId);
            if (lvObj != null) {
                lvArrayOfResources.put(lvObj);
            }
        }

        JSONResponse lvResponse = new JSONResponse();
        lvResponse.setMsgType(4);

        // The HTTP status is 200 whether or not any id resolved; only the JSONResponse status
        // tells the two cases apart.
        if (lvArrayOfResources.length() == 0) {
            lvResponse.setStatus(JSONResponse.RESULT_EMPTY);
        } else {
            lvResponse.setStatus(JSONResponse.RESULT_SUCCESS);
            lvResponse.setmJSArray(lvArrayOfResources);
        }

        this.getResponse().setStatus(Status.SUCCESS_OK);
        Representation rep = new JsonRepresentation(lvResponse.toJSON());
        this.getResponse().setEntity(rep);
    }

    private JSONObject getResourceAssignment(String strPartitionId) {
        if (strPartitionId != null) {
            try {
                // Long.valueOf throws on blank or non-numeric parts, including ones with a space
                // after a comma such as " 2" in "1, 2". The catch below turns that into a skipped
                // entry.
                long partitionId = Long.valueOf(strPartitionId);
                long tenantId = Tenants.getTenantIdFromFive9PartitionId(partitionId);
                // A tenant id of zero or below is treated as no mapping, and the partition is left
                // out.
                if (tenantId <= 0) {
                    return null;
                }
                JSONObject lvObj = new JSONObject();
                lvObj.put("partitionid", strPartitionId);
                lvObj.put("scctenantid", tenantId);
                lvObj.put("resources", Resources.getCurrentDataCenterForPartition(tenantId));
                return lvObj;
            } catch (Exception e) {
                LOGGER.error("Exception parsing item", e);
                return null;
            }
        }
        return null;
    }

    @Post
    public Representation accept(Representation entity) {
        LOGGER.debug("SYSTEM:  HandlePOST PartitionDataCenterResource ");

        JSONResponse lvResponse = new JSONResponse();
        lvResponse.setMsgType(JSONResponse.MSG_SYSTEM);
        // POST always reports RESULT_EMPTY with HTTP 200. The same representation is set as the
        // entity and also returned.
        lvResponse.setStatus(JSONResponse.RESULT_EMPTY);

        this.getResponse().setStatus(Status.SUCCESS_OK);

        Representation rep = new JsonRepresentation(lvResponse.toJSON());
        this.getResponse().setEntity(rep);

        return rep;
    }
}
