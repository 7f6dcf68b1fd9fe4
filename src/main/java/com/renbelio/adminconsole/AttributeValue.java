/*
 * Pairs an attribute value's id with its text; both are fixed at construction and read through
 * getters or as JSON.
 */
package com.renbelio.adminconsole;

import org.json.JSONObject;

/**
 * One attributesvalues row: the value id and its text.
 */
public class AttributeValue {

    private final String id;
    private final String attributeValue;

    public AttributeValue(String id, String attributeValue) {
        this.id = id;
        this.attributeValue = attributeValue;
    }

    /**
     * Returns null if building fails. A null id or text is left out of the object rather than
     * written as null.
     */
    public JSONObject toJSON() {
        try {
            JSONObject jsonobj = new JSONObject();
            jsonobj.put("id", id);
            jsonobj.put("attributeValue", attributeValue);
            return jsonobj;
        } catch (Exception e) {
            return null;
        }
    }

    public String getId() {
        return id;
    }

    public String getAttributeValue() {
        return attributeValue;
    }
}
