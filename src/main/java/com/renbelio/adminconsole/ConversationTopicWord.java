/*
 * Holds one word and its weight, set through setters and read only as a JSON object.
 */
package com.renbelio.adminconsole;

import org.json.JSONObject;

/**
 * One word of a conversation topic cloud with its weight.
 */
public class ConversationTopicWord {

    private String text;
    private float weight;

    /**
     * Returns null if building fails, and a null text is left out of the object.
     */
    public JSONObject toJSON() {
        try {
            JSONObject jsonobj = new JSONObject();
            jsonobj.put("text", text);
            jsonobj.put("weight", weight);
            return jsonobj;
        } catch (Exception e) {
            return null;
        }
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }
}
