package com.renbelio.adminconsole;

import org.json.JSONObject;

/**
 * One profileslistenersmedia row: whether a media type of a listener is active for a profile.
 */
public class ProfileActiveMedia {

    private final Long profileId;
    private final int listenerId;
    private final int mediaTypeId;
    private final int isActive;

    public ProfileActiveMedia(Long profileId, int listenerId, int mediaTypeId, int isActive) {
        this.profileId = profileId;
        this.listenerId = listenerId;
        this.mediaTypeId = mediaTypeId;
        this.isActive = isActive;
    }

    /**
     * Same keys as the "mediaTypes" entries that ProfileResource and ProfilesResource read back.
     */
    public JSONObject toJSON() {
        // Any exception while building yields null, not a partial object, so callers must check
        // for null.
        try {
            JSONObject jsonobj = new JSONObject();
            jsonobj.put("id", mediaTypeId);
            jsonobj.put("isActive", isActive);
            // A null profileId leaves the "profileId" key out, since org.json drops any key put
            // with null. listenerId is never written.
            jsonobj.put("profileId", profileId);
            return jsonobj;
        } catch (Exception e) {
            return null;
        }
    }

    public int getListenerId() {
        return listenerId;
    }

    public int getMediaTypeId() {
        return mediaTypeId;
    }

    public int getIsActive() {
        return isActive;
    }
}
