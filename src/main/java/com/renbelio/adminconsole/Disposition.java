/*
 * Holds one disposition's ids, name, close and system markers, and three timestamps. Setters fill
 * it, and toJSON is the only way to read it back, under keys named like the fields.
 */
package com.renbelio.adminconsole;

import org.json.JSONObject;

/**
 * One dispositions row, serialized to JSON. isClose and isSystem are 0 or 1.
 */
public class Disposition {

    private long id;
    private long tenantId;
    private String name;
    /**
     * isClose takes the codes of DispositionCloseType (OPEN_ITEM 0, CLOSE_ITEM 1) and isSystem
     * takes those of DispositionSystemType (NOT_SYSTEM 0, SYSTEM 1). The int setters accept any
     * value.
     */
    private int isClose;
    private int isSystem;
    private long creationtime;
    private long deletionTime;
    private long modificationTime;

    /**
     * Returns null if building fails. A null name is left out, and unset ints and longs appear as
     * 0.
     */
    public JSONObject toJSON() {
        try {
            JSONObject jsonobj = new JSONObject();
            jsonobj.put("id", id);
            jsonobj.put("tenantId", tenantId);
            jsonobj.put("name", name);
            jsonobj.put("isClose", isClose);
            jsonobj.put("isSystem", isSystem);
            jsonobj.put("creationtime", creationtime);
            jsonobj.put("deletionTime", deletionTime);
            jsonobj.put("modificationTime", modificationTime);
            return jsonobj;
        } catch (Exception e) {
            return null;
        }
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setTenantId(long tenantId) {
        this.tenantId = tenantId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIsClose(int isClose) {
        this.isClose = isClose;
    }

    public void setCreationtime(long creationtime) {
        this.creationtime = creationtime;
    }

    public void setDeletionTime(long deletionTime) {
        this.deletionTime = deletionTime;
    }

    public void setModificationTime(long modificationTime) {
        this.modificationTime = modificationTime;
    }

    public void setIsSystem(int isSystem) {
        this.isSystem = isSystem;
    }
}
