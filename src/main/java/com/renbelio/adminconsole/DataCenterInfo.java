/*
 * Plain bean for one data center's id, location and zookeeperUrl, with a getter and a setter per
 * field and no checks.
 */
package com.renbelio.adminconsole;

/**
 * One vccdatacenterinfo row: a VCC data center, its location and its ZooKeeper hosts.
 */
public class DataCenterInfo {

    /**
     * The underscore spelling carries into getVcc_dc_id and setVcc_dc_id, which callers use under
     * that name.
     */
    private String vcc_dc_id;
    private String location;
    private String zookeeperUrl;

    public String getVcc_dc_id() {
        return vcc_dc_id;
    }

    public void setVcc_dc_id(String vcc_dc_id) {
        this.vcc_dc_id = vcc_dc_id;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getZookeeperUrl() {
        return zookeeperUrl;
    }

    public void setZookeeperUrl(String zookeeperUrl) {
        this.zookeeperUrl = zookeeperUrl;
    }
}
