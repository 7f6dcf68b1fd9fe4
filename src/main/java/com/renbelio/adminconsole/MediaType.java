/*
 * Holds one media type's id, type, icon and url and writes them under the same names in a JSON
 * object.
 */
package com.renbelio.adminconsole;

import org.json.JSONObject;

/**
 * One mediatypes row.
 */
public class MediaType {

    private final int id;
    private final String type;
    private final String icon;
    private final String url;

    public MediaType(int id, String type, String icon, String url) {
        this.id = id;
        this.type = type;
        this.icon = icon;
        this.url = url;
    }

    /**
     * Null strings are left out, as JSONObject.put drops a key whose value is null; any failure
     * returns null.
     */
    public JSONObject toJSON() {
        try {
            JSONObject jsonobj = new JSONObject();
            jsonobj.put("id", id);
            jsonobj.put("type", type);
            jsonobj.put("icon", icon);
            jsonobj.put("url", url);
            return jsonobj;
        } catch (Exception e) {
            return null;
        }
    }
}
