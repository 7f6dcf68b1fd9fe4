package com.syratec.db;

/**
 * A tenant of the SCC main database with the ids of its VCC partition and domain.
 */
public class Five9TenantInfo {

    private final Long tenantId;

    private final String name;

    /**
     * The ids are primitives, so a SQL NULL read from the tenants table arrives here as 0.
     */
    private final long five9partitionid;

    private final long five9domainid;

    /**
     * @param five9accountid the VCC account id; no caller reads it back
     */
    public Five9TenantInfo(final Long tenantId, final String name, final long five9partitionid,
        final long five9domainid, final long five9accountid) {
        // The account id is accepted but not stored; only partition and domain ids are kept.
        this.tenantId = tenantId;
        this.name = name;
        this.five9partitionid = five9partitionid;
        this.five9domainid = five9domainid;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public String getName() {
        return name;
    }

    public long getFive9partitionid() {
        return five9partitionid;
    }

    public long getFive9domainid() {
        return five9domainid;
    }
}
