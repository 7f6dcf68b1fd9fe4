/*
 * Holds one group's columns and its member users, filled through setters and read back only
 * through getId and toJSON, which writes each field under its own name and the users under
 * "users".
 */
package com.renbelio.adminconsole;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One group row with its member users, serialized to JSON.
 */
public class Group {

    private long id;
    private long tenantId;
    private String name;
    private long creationtime;
    private long deletionTime;
    /**
     * Put into the JSON as is under "users"; while it is null, toJSON leaves that key out, as
     * JSONObject.put drops a key whose value is null.
     */
    private JSONArray lvArrayOfUsers;

    public JSONObject toJSON() {
        try {
            JSONObject jsonobj = new JSONObject();
            jsonobj.put("id", id);
            jsonobj.put("tenantId", tenantId);
            jsonobj.put("name", name);
            jsonobj.put("creationtime", creationtime);
            jsonobj.put("deletionTime", deletionTime);
            jsonobj.put("users", lvArrayOfUsers);
            return jsonobj;
        } catch (Exception e) {
            return null;
        }
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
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

    public void setLvArrayOfUsers(JSONArray lvArrayOfUsers) {
        this.lvArrayOfUsers = lvArrayOfUsers;
    }
}
