/*
 * Holds one assist entry: its id, owning tenant, name, response text, two int rich flags and three
 * long timestamps. Each field has a getter and a setter. toJSON turns the whole entry into one
 * JSON object, and UserAssistResource passes that kind of object to clients.
 */
package com.renbelio.adminconsole;

import org.json.JSONObject;

public class UserAssistance {

    private long id;
    private long tenantId;
    private String name;
    private String response;
    private long creationtime;
    private long deletionTime;
    private long modificationTime;
    /**
     * Kept as an int, matching how both the JSON and the form paths of the update parse this flag.
     */
    private int isRichText;
    private int isRichControls;

    /**
     * Keys copy the field names exactly, mixed casing included ("creationtime" next to
     * "deletionTime"), so clients must match them. org.json's put drops the key when the value is
     * null, so a null name or response is left out rather than written as null.
     */
    public JSONObject toJSON() {
        try {
            JSONObject jsonobj = new JSONObject();
            jsonobj.put("id", id);
            jsonobj.put("tenantId", tenantId);
            jsonobj.put("name", name);
            jsonobj.put("response", response);
            jsonobj.put("isRichText", isRichText);
            jsonobj.put("isRichControls", isRichControls);
            jsonobj.put("creationtime", creationtime);
            jsonobj.put("deletionTime", deletionTime);
            jsonobj.put("modificationTime", modificationTime);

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

    public long getTenantId() {
        return tenantId;
    }

    public void setTenantId(long tenantId) {
        this.tenantId = tenantId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public int getIsRichText() {
        return isRichText;
    }

    public void setIsRichText(int isRichText) {
        this.isRichText = isRichText;
    }

    public int getIsRichControls() {
        return isRichControls;
    }

    public void setIsRichControls(int isRichControls) {
        this.isRichControls = isRichControls;
    }

    public long getCreationtime() {
        return creationtime;
    }

    public void setCreationtime(long creationtime) {
        this.creationtime = creationtime;
    }

    public long getDeletionTime() {
        return deletionTime;
    }

    public void setDeletionTime(long deletionTime) {
        this.deletionTime = deletionTime;
    }

    public long getModificationTime() {
        return modificationTime;
    }

    public void setModificationTime(long modificationTime) {
        this.modificationTime = modificationTime;
    }

}
