/*
 * Holds one time zone's id, name and zone data and writes them as JSON.
 */
package com.renbelio.adminconsole;

import org.json.JSONObject;

/**
 * One time_zones row.
 */
public class SCIMTimezone {

    private final int id;
    private final String name;
    private final String zoneData;

    public SCIMTimezone(int id, String name, String zoneData) {
        this.id = id;
        this.name = name;
        this.zoneData = zoneData;
    }

    public JSONObject toJSON() {
        try {
            JSONObject jsonobj = new JSONObject();
            jsonobj.put("id", id);
            // The name goes out under "time_zone", the key User.toJSON also uses for a user's
            // zone, and the zone data under "zone_data".
            jsonobj.put("time_zone", name);
            jsonobj.put("zone_data", zoneData);
            return jsonobj;
        } catch (Exception e) {
            return null;
        }
    }
}
