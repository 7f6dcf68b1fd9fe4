/*
 * Makes a copy of a JSON object for logging, with the values of four credential keys replaced by a
 * fixed mask; the source object is not changed. Only top-level keys are checked.
 */
package com.renbelio.adminconsole.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LogUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(LogUtils.class);
    private static final String[] emptyStringsArray = new String[0];
    private static final Set<String> sensitiveParameterNames = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(new String[] {
        "incomingUsername", "incomingPassword", "outgoingUsername", "outgoingPassword"
    })));

    private LogUtils() {}

    public static JSONObject maskSensitiveParameters(JSONObject src) {
        try {
            String[] names = JSONObject.getNames(src);
            // getNames gives null for an object with no keys; the empty array makes that case
            // yield an empty copy.
            if (names == null) {
                names = emptyStringsArray;
            }
            JSONObject dst = new JSONObject(src, names);
            for (String name : names) {
                if (sensitiveParameterNames.contains(name)) {
                    try {
                        dst.put(name, "********");
                    } catch (JSONException e) {
                        // If the mask cannot be stored, the key is dropped so its real value is
                        // not kept.
                        dst.remove(name);
                    }
                }
            }
            return dst;
        } catch (Exception e) {
            LOGGER.error("Unexpected error", e);

            // Any failure is logged and reported as null, so callers must check for it.
            return null;
        }
    }
}
