/*
 * Holds one cluster's ids, name, tag, classification and three timestamps. These are set through
 * setters and read only through toJSON, which emits each one under its field name.
 */
package com.renbelio.adminconsole;

import org.json.JSONObject;

/**
 * One clusters row, serialized to JSON.
 */
public class Cluster {

    private long id;
    private long tenantId;
    private String name;
    private String tag;
    private String classification;
    /**
     * The three time fields are longs left at 0 until their setters run, and toJSON emits them as
     * 0 in that case.
     */
    private long creationTime;
    private long deletionTime;
    private long modificationTime;

    /**
     * Returns null if building fails. A null name, tag or classification is left out of the
     * object, because org.json's put removes keys whose value is null.
     */
    public JSONObject toJSON() {
        try {
            JSONObject jsonobj = new JSONObject();
            jsonobj.put("id", id);
            jsonobj.put("tenantId", tenantId);
            jsonobj.put("name", name);
            jsonobj.put("tag", tag);
            jsonobj.put("classification", classification);
            jsonobj.put("creationTime", creationTime);
            jsonobj.put("deletionTime", deletionTime);
            jsonobj.put("modificationTime", modificationTime);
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

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setClassification(String classification) {
        this.classification = classification;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    public void setDeletionTime(long deletionTime) {
        this.deletionTime = deletionTime;
    }

    public void setModificationTime(long modificationTime) {
        this.modificationTime = modificationTime;
    }

    public void setTenantId(long tenantId) {
        this.tenantId = tenantId;
    }
}
