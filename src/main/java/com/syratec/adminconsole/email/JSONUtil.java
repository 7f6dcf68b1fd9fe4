package com.syratec.adminconsole.email;

import org.json.JSONObject;

/**
 * Reads request fields that may be missing: a missing or null key gives null for strings and 0
 * for numbers, and numbers may also arrive as strings.
 */
public final class JSONUtil {

    private JSONUtil() {
    }

    public static String getString(JSONObject json, String key) {
        // Missing keys and JSON null both give null; any other value, numbers included, comes back
        // as its string form.
        return json.isNull(key) ? null : json.get(key).toString();
    }

    public static int getInt(JSONObject json, String key) {
        // A numeric string is parsed as a number; anything else that is not a number gives 0.
        return json.optInt(key, 0);
    }

    public static long getLong(JSONObject json, String key) {
        return json.optLong(key, 0L);
    }
}
