/*
 * Holds a contact sync server's id, host and partition count, filled by setters and written out by
 * allResourcesToJSON under the field names.
 */
package com.renbelio.adminconsole;

import org.json.JSONObject;

/**
 * A contact sync server and the number of partitions it currently serves.
 */
public class SyncResource {

    private long serverId;
    private String host;
    /**
     * Written under the key "numberOfconsumers", spelled as the field.
     */
    private int numberOfconsumers;

    /**
     * Returns null instead of throwing if building fails.
     */
    public JSONObject allResourcesToJSON() {
        try {
            JSONObject jsonobj = new JSONObject();
            jsonobj.put("serverId", serverId);
            jsonobj.put("host", host);
            jsonobj.put("numberOfconsumers", numberOfconsumers);
            return jsonobj;
        } catch (Exception e) {
            return null;
        }
    }

    public void setServerId(long serverId) {
        this.serverId = serverId;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setNumberOfconsumers(int numberOfconsumers) {
        this.numberOfconsumers = numberOfconsumers;
    }
}
