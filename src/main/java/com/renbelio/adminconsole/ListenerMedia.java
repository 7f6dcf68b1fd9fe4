/*
 * Pairs a listener id with a media type id and writes both as JSON.
 */
package com.renbelio.adminconsole;

import org.json.JSONObject;

/**
 * One listenersmedia row: a media type a listener supports.
 */
public class ListenerMedia {

    private final int listenerId;
    private final int mediaTypeId;

    public ListenerMedia(int listenerId, int mediaTypeId) {
        this.listenerId = listenerId;
        this.mediaTypeId = mediaTypeId;
    }

    public JSONObject toJSON() {
        try {
            JSONObject jsonobj = new JSONObject();
            jsonobj.put("listenerId", listenerId);
            // The media type id goes out under "id", the same key ProfileActiveMedia uses for it.
            jsonobj.put("id", mediaTypeId);
            return jsonobj;
        } catch (Exception e) {
            return null;
        }
    }
}
