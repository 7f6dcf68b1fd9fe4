/*
 * Holds one social item as the virtual queue lists it: its id, tenant, profile and profile name,
 * media type, the user working it and when it was assigned. Setters fill it field by field and
 * only toJSON reads it, writing each value under its field name.
 */
package com.renbelio.adminconsole;

import org.json.JSONObject;

/**
 * One socialitems row as the virtual queue lists it.
 */
public class SocialItem {

    /**
     * A string id, unlike the long ids of tenant and profile.
     */
    private String id;
    private long tenantId;
    private long profileId;
    private String profileName;
    private int mediaType;
    private long workedById;
    private long assignedTime;

    /**
     * Unset long and int fields go out as 0, while an unset id or profile name is left out; any
     * failure returns null.
     */
    public JSONObject toJSON() {
        try {
            JSONObject jsonobj = new JSONObject();
            jsonobj.put("id", id);
            jsonobj.put("tenantId", tenantId);
            jsonobj.put("profileId", profileId);
            jsonobj.put("profileName", profileName);
            jsonobj.put("mediaType", mediaType);
            jsonobj.put("workedById", workedById);
            jsonobj.put("assignedTime", assignedTime);
            return jsonobj;
        } catch (Exception e) {
            return null;
        }
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTenantId(long tenantId) {
        this.tenantId = tenantId;
    }

    public void setProfileId(long profileId) {
        this.profileId = profileId;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public void setWorkedById(long workedById) {
        this.workedById = workedById;
    }

    public void setAssignedTime(long assignedTime) {
        this.assignedTime = assignedTime;
    }
}
