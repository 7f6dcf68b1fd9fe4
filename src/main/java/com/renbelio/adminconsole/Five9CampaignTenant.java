package com.renbelio.adminconsole;

/**
 * The VCC domain (tenant) and campaign a profile is linked to, as the cloud messaging
 * configuration service addresses them.
 */
public class Five9CampaignTenant {

    /**
     * Both ids start at 0 until set. This class does no checking of its own.
     */
    private long tenantId;
    private long campaignId;

    public long getTenantId() {
        return tenantId;
    }

    public void setTenantId(long tenantId) {
        this.tenantId = tenantId;
    }

    public long getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(long campaignId) {
        this.campaignId = campaignId;
    }
}
