/*
 * Holds one community's id, tenant, name, third-party marker, and creation and deletion times.
 * Setters fill it, and toJSON is the only way to read it.
 */
package com.renbelio.adminconsole;

import org.json.JSONObject;

/**
 * One communities row, serialized to JSON.
 */
public class Community {

    private long id;
    private long tenantId;
    private String name;
    private int thirdParty;
    /**
     * creationtime is all lower case, unlike deletionTime. toJSON copies this spelling into its
     * key, so the two JSON keys are creationtime and deletionTime.
     */
    private long creationtime;
    private long deletionTime;

    /**
     * Returns null if building fails, and a null name is left out.
     */
    public JSONObject toJSON() {
        try {
            JSONObject jsonobj = new JSONObject();
            jsonobj.put("id", id);
            jsonobj.put("tenantId", tenantId);
            jsonobj.put("name", name);
            jsonobj.put("thirdParty", thirdParty);
            jsonobj.put("creationtime", creationtime);
            jsonobj.put("deletionTime", deletionTime);
            return jsonobj;
        } catch (Exception e) {
            return null;
        }
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setThirdParty(int thirdParty) {
        this.thirdParty = thirdParty;
    }

    public void setCreationtime(long creationtime) {
        this.creationtime = creationtime;
    }

    public void setDeletionTime(long deletionTime) {
        this.deletionTime = deletionTime;
    }

    public void setTenantId(long tenantId) {
        this.tenantId = tenantId;
    }
}
