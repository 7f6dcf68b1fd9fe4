package com.renbelio.adminconsole;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object that writes itself as a JSON object.
 */
public interface JSONSerializable {

    /**
     * Returns this object's fields as a JSON object; may throw JSONException.
     */
    JSONObject toJSON() throws JSONException;
}
