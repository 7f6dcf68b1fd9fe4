/*
 * GET looks up the current sync-server object for each id in the comma-separated "partitionId"
 * request value and returns those found in a JSONResponse. POST moves each listed partition to the
 * "dataCenter" value through Resources.updateDataCenterForPartition and reports success only if
 * every move succeeded. Both answer HTTP 200 and carry the outcome in the JSONResponse status and
 * message type. The paths handle input differently: POST's multi-id path skips blank entries and
 * catches failures per id, while GET and the single-id POST path parse without a catch, so a
 * non-numeric id raises out of the handler.
 */
package com.renbelio.adminconsole;

import org.json.JSONArray;
import org.json.JSONObject;
import org.restlet.data.Form;
import org.restlet.data.Parameter;
import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.ServerResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PartitionSyncResource extends ServerResource {

    private static final Logger LOGGER = LoggerFactory.getLogger(PartitionSyncResource.class);


    //returns the json object for the sync resource that this partitionid is attached to
    @Get
    public void handleGet() {
        LOGGER.debug("TENANTS:  HandleGet Returning sync resources for partition");

        String partitionParam = Utilities.getRequestAttributeValueWithFallback(getRequest(), "partitionId");
        String dataCenter = Utilities.getRequestAttributeValueWithFallback(getRequest(), "dataCenter");

        LOGGER.debug("partition paramenter sent {}", partitionParam);

        if (dataCenter == null) {
            dataCenter = "no datacenter sent";
        }

        JSONArray lvArrayOfResources = new JSONArray();

        // A value without a comma takes the single-id path; any comma, even a trailing one, takes
        // the loop.
        if (partitionParam.contains(",")) {
            LOGGER.debug("multiple partitions sent");
            String[] partitionsArray = partitionParam.split(",");

            for (String partitionId : partitionsArray) {
                LOGGER.debug("  {}", partitionId);
                // Long.valueOf throws NumberFormatException on an empty or non-numeric part, such
                // as the middle of "12,,13". GET has no catch, so that fails the whole request
                // instead of skipping the part.
                Long longPartitionId = Long.valueOf(partitionId);
                if (longPartitionId != null) {
                    JSONObject lvObj = Resources.getJSONObjectCurrentSyncServerForPartition(longPartitionId);
                    if (lvObj != null) {
                        lvArrayOfResources.put(lvObj);
                    }
                }
            }
        } else {
            // one partition id sent
            LOGGER.debug("one partition id sent");
            Long longPartitionId = Long.valueOf(partitionParam);
            if (longPartitionId != null) {
                JSONObject lvObj = Resources.getJSONObjectCurrentSyncServerForPartition(longPartitionId);
                if (lvObj != null) {
                    lvArrayOfResources.put(lvObj);
                }
            }
        }

        JSONResponse lvResponse = new JSONResponse();
        lvResponse.setMsgType(4);

        // As in the data-center resource, an empty result still gets HTTP 200, with RESULT_EMPTY
        // in the body.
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


    @Post
    public Representation accept(Representation entity) {
        LOGGER.debug("SYSTEM: GR - HandlePOST PartitionSyncResource ");

        JSONResponse lvResponse = new JSONResponse();
        lvResponse.setMsgType(JSONResponse.MSG_SYSTEM);

        String partitionId = Utilities.getRequestAttributeValueWithFallback(getRequest(), "partitionId");
        String dataCenter = Utilities.getRequestAttributeValueWithFallback(getRequest(), "dataCenter");

        // The form is only used to log parameter names; the partition and data center come from
        // request attributes, not from the body.
        Form lvPostForm = new Form(entity);
        if (lvPostForm != null) {
            for (Parameter param : lvPostForm) {
                LOGGER.debug("Param Name: {}", param.getName().toString());
            }
        }

        // lvArrayOfResources holds the overall outcome. It starts true, and in the multi-id path
        // it is only ever set to false, so one failure marks the whole request failed.
        boolean lvArrayOfResources = true;
        if (partitionId.contains(",")) {
            // multiple partitions sent
            LOGGER.debug("multiple partitions sent");
            boolean lvRes = true;

            try {
                String[] partitionsArray = partitionId.split(",");

                for (String lvPartitionId : partitionsArray) {
                    try {
                        // Null, empty and single-space parts are skipped, so "12,,13" moves 12 and
                        // 13. A part like " 12" still reaches Long.valueOf, throws, and is counted
                        // as a failure by the inner catch.
                        if (lvPartitionId != null && !lvPartitionId.isEmpty() && !" ".equalsIgnoreCase(lvPartitionId)) {
                            LOGGER.debug("  >> {} <<", lvPartitionId);

                            Long longPartitionId = Long.valueOf(lvPartitionId);
                            if (longPartitionId != null) {
                                LOGGER.debug("   MOVING partition {{}} TO {{}} datacenter", longPartitionId, dataCenter);
                                // The loop continues after a failed move. For "12,13" where 12
                                // fails and 13 succeeds, partition 13 is still moved but the
                                // response reports an error.
                                lvRes = Resources.updateDataCenterForPartition(longPartitionId, dataCenter);
                                if (lvRes == false) {
                                    lvArrayOfResources = lvRes;
                                }
                            }
                        }
                    } catch (Exception e1) {
                        LOGGER.error("Unexpected error", e1);
                        // A parse or update exception marks only the overall result failed and
                        // leaves the remaining ids to be processed.
                        lvArrayOfResources = false;
                    }
                }

            } catch (Exception e) {
                LOGGER.error("Unexpected error", e);
            }
        } else {
            // one partition id sent
            LOGGER.debug("------------------------------------------------------------------------");
            LOGGER.debug("   PERFORMING A GR FOR ONE PARTITION");
            LOGGER.debug("   MOVING partition {{}} TO {{}} datacenter", partitionId, dataCenter);
            LOGGER.debug("------------------------------------------------------------------------");
            // Here the move's result becomes the overall result directly. A non-numeric id throws
            // out of the handler before any entity is set.
            lvArrayOfResources = Resources.updateDataCenterForPartition(Long.valueOf(partitionId), dataCenter);
        }

        // Any failure gives ERROR_PERFORMING_GR with message type 999, otherwise RESULT_SUCCESS
        // with 100. The HTTP status is 200 in both cases.
        if (lvArrayOfResources == false) {
            lvResponse.setStatus(JSONResponse.ERROR_PERFORMING_GR);
            lvResponse.setMsgType(999);
        } else {
            lvResponse.setStatus(JSONResponse.RESULT_SUCCESS);
            lvResponse.setMsgType(100);
        }

        this.getResponse().setStatus(Status.SUCCESS_OK);

        Representation rep = new JsonRepresentation(lvResponse.toJSON());
        this.getResponse().setEntity(rep);

        return rep;
    }

}
