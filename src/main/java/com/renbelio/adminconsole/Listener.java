/*
 * Builds the JSON for one listener: its id, name and icon plus one "mediaTypes" array that holds
 * the media types the listener supports, the profile media entries added, or both. Callers fill it
 * through setMediatypes and addProfileActiveMedia before calling toJSON.
 */
package com.renbelio.adminconsole;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One listenerssupported row with its media types: either the media types the listener
 * supports (setMediatypes) or the media entries of a profile (addProfileActiveMedia).
 */
public class Listener {

    private final int id;
    private final String name;
    private final String icon;
    private JSONArray mediatypes;
    private final List<ProfileActiveMedia> profileMedia = new ArrayList<ProfileActiveMedia>();

    public Listener(int id, String name, String icon) {
        this.id = id;
        this.name = name;
        this.icon = icon;
    }

    public JSONObject toJSON() {
        try {
            JSONObject jsonobj = new JSONObject();
            jsonobj.put("id", id);
            jsonobj.put("name", name);
            jsonobj.put("icon", icon);
            // With mediatypes set, the profile entries are put into that same stored array, not
            // into a copy; without it a new empty array collects them.
            JSONArray lvMedia = mediatypes != null ? mediatypes : new JSONArray();
            for (ProfileActiveMedia media : profileMedia) {
                lvMedia.put(media.toJSON());
            }
            jsonobj.put("mediaTypes", lvMedia);
            return jsonobj;
        } catch (Exception e) {
            // Returns null instead of throwing if building fails.
            return null;
        }
    }

    public int getId() {
        return id;
    }

    public void setMediatypes(JSONArray mediatypes) {
        this.mediatypes = mediatypes;
    }

    public void addProfileActiveMedia(ProfileActiveMedia media) {
        profileMedia.add(media);
    }
}
