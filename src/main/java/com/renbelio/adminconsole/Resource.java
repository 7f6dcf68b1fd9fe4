package com.renbelio.adminconsole;

/**
 * One resources_type row: a resource type and the ids of its two servers.
 */
public class Resource {

    /**
     * Fields start at 0 and null, so a new Resource fails check() until id and both server ids are
     * set to positive values.
     */
    private int id;
    private String type;
    private int resource_id_one;
    private int resource_id_two;

    /**
     * A usable type has an id and both of its servers set.
     */
    public boolean check() {
        return id > 0 && resource_id_one > 0 && resource_id_two > 0;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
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
}
