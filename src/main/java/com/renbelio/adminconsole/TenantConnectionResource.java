/*
 * Carries one tenant connection row: setters fill it, getters expose the two server ids, the
 * current server and the data center, and toJSON writes every field under its own name.
 */
package com.renbelio.adminconsole;

import org.json.JSONObject;

/**
 * One tenant_resources row of a tenant: the resource type, its two servers and the one in use,
 * plus the VCC data center of the server where that is known.
 */
public class TenantConnectionResource {

    private String name;
    private int type;
    private int resource_id_one;
    private int resource_id_two;
    /**
     * Holds one of resource_id_one and resource_id_two, telling which server of the pair the
     * tenant uses now.
     */
    private int current_server;
    /**
     * Stays null when the data center is not known; toJSON then leaves the "vcc_dc_id" key out.
     */
    private String vcc_dc_id;

    /**
     * Returns null instead of throwing if building fails.
     */
    public JSONObject toJSON() {
        try {
            JSONObject jsonobj = new JSONObject();
            jsonobj.put("name", name);
            jsonobj.put("type", type);
            jsonobj.put("resource_id_one", resource_id_one);
            jsonobj.put("resource_id_two", resource_id_two);
            jsonobj.put("current_server", current_server);
            jsonobj.put("vcc_dc_id", vcc_dc_id);
            return jsonobj;
        } catch (Exception e) {
            return null;
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getResource_id_one() {
        return resource_id_one;
    }

    public void setResource_id_one(int resource_id_one) {
        this.resource_id_one = resource_id_one;
    }

    public int getResource_id_two() {
        return resource_id_two;
    }

    public void setResource_id_two(int resource_id_two) {
        this.resource_id_two = resource_id_two;
    }

    public int getCurrent_server() {
        return current_server;
    }

    public void setCurrent_server(int current_server) {
        this.current_server = current_server;
    }

    public String getVcc_dc_id() {
        return vcc_dc_id;
    }

    public void setVcc_dc_id(String vcc_dc_id) {
        this.vcc_dc_id = vcc_dc_id;
    }
}
