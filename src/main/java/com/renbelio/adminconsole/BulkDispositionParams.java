/*
 * Holds the filter and outcome of one bulk disposition. Tenant, profile and media type are fixed
 * when the object is constructed. Time range, users, disposition, close flag, groups, reference
 * number and action id are set afterwards. toJSON writes every field under its own name, and
 * toString returns that JSON text.
 */
package com.renbelio.adminconsole;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The filter and disposition of one bulk disposition request of a tenant's profile. Stored with
 * the request in system_actions.parameters and sent to the agent backend as JSON.
 */
public class BulkDispositionParams {

    /**
     * These three fields are final, so an instance always stays tied to the tenant, profile and
     * media type it was built with.
     */
    private final long tenantId;
    private final long profileId;
    private final int mediaType;
    private long startTime;
    private long endTime;
    private long userId;
    private long closingUserId;
    private long dispositionId;
    private boolean close;
    private boolean unifiedDisposition;
    private JSONArray groupsIds;
    private String srNumber;
    /**
     * This is a boxed Long, so it stays null until setSystemActionId is called. While it is null
     * it drops out of toJSON instead of reading 0 like the long fields.
     */
    private Long systemActionId;

    public BulkDispositionParams(long tenantId, long profileId, int mediaType) {
        this.tenantId = tenantId;
        this.profileId = profileId;
        this.mediaType = mediaType;
    }

    /**
     * Builds a fresh JSONObject on each call. Unset longs give 0 and unset booleans give false. A
     * null groupsIds, srNumber or systemActionId is left out, because org.json's put removes null
     * values.
     */
    public JSONObject toJSON() {
        JSONObject jsonobj = new JSONObject();
        jsonobj.put("tenantId", tenantId);
        jsonobj.put("profileId", profileId);
        jsonobj.put("mediaType", mediaType);
        jsonobj.put("startTime", startTime);
        jsonobj.put("endTime", endTime);
        jsonobj.put("userId", userId);
        jsonobj.put("closingUserId", closingUserId);
        jsonobj.put("dispositionId", dispositionId);
        jsonobj.put("close", close);
        jsonobj.put("unifiedDisposition", unifiedDisposition);
        jsonobj.put("groupsIds", groupsIds);
        jsonobj.put("srNumber", srNumber);
        jsonobj.put("systemActionId", systemActionId);
        return jsonobj;
    }

    /**
     * Returns the compact JSON text, so logging or concatenating this object shows all of its
     * fields.
     */
    @Override
    public String toString() {
        return toJSON().toString();
    }

    public long getTenantId() {
        return tenantId;
    }

    public long getProfileId() {
        return profileId;
    }

    public int getMediaType() {
        return mediaType;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getClosingUserId() {
        return closingUserId;
    }

    public void setClosingUserId(long closingUserId) {
        this.closingUserId = closingUserId;
    }

    public long getDispositionId() {
        return dispositionId;
    }

    public void setDispositionId(long dispositionId) {
        this.dispositionId = dispositionId;
    }

    public boolean isClose() {
        return close;
    }

    public void setClose(boolean close) {
        this.close = close;
    }

    public void setUnifiedDisposition(boolean unifiedDisposition) {
        this.unifiedDisposition = unifiedDisposition;
    }

    public JSONArray getGroupsIds() {
        return groupsIds;
    }

    /**
     * Keeps the caller's array itself, not a copy, so later changes to that array show up in
     * getGroupsIds and toJSON.
     */
    public void setGroupsIds(JSONArray groupsIds) {
        this.groupsIds = groupsIds;
    }

    public String getSrNumber() {
        return srNumber;
    }

    public void setSrNumber(String srNumber) {
        this.srNumber = srNumber;
    }

    public Long getSystemActionId() {
        return systemActionId;
    }

    public void setSystemActionId(Long systemActionId) {
        this.systemActionId = systemActionId;
    }
}
