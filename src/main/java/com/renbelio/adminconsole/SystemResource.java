package com.renbelio.adminconsole;

import org.json.JSONObject;

/**
 * One tenant_resources row: the two servers of a resource type and the one the tenant uses now.
 */
public class SystemResource {

    private final Long tenantId;
    private final int currentServer;
    private final int resourceIdOne;
    private final int resourceIdTwo;
    private final int resourceType;

    public SystemResource(Long tenantId, int currentServer, int resourceIdOne, int resourceIdTwo, int resourceType) {
        this.tenantId = tenantId;
        this.currentServer = currentServer;
        this.resourceIdOne = resourceIdOne;
        this.resourceIdTwo = resourceIdTwo;
        this.resourceType = resourceType;
    }

    /**
     * True when the tenant runs on the first server (location 1) of the pair.
     */
    public boolean isCurrentLocation1Id() {
        // False both when the tenant is on the second server and when currentServer matches
        // neither id. True if both ids are equal and current.
        return currentServer == resourceIdOne;
    }

    /**
     * The keys are snake_case and differ from the field names. A null tenantId drops its key.
     */
    public JSONObject toJSON() {
        try {
            JSONObject jsonobj = new JSONObject();
            jsonobj.put("tenantId", tenantId);
            jsonobj.put("resource_type", resourceType);
            jsonobj.put("resource_id_one", resourceIdOne);
            jsonobj.put("resource_id_two", resourceIdTwo);
            jsonobj.put("current_server", currentServer);
            return jsonobj;
        } catch (Exception e) {
            return null;
        }
    }
}
