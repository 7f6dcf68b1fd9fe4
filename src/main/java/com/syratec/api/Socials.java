package com.syratec.api;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON body that maps social accounts to a campaign of a domain in the messaging configuration
 * service.
 */
public class Socials {
    /**
     * The primitive ids default to 0 when their setters are never called.
     */
    private long tenantId;
    private long campaignId;
    private String tenantName;
    /**
     * This value is held as a long rather than a boolean, and no setter restricts its range.
     */
    private long isInbound;
    /**
     * The list starts empty rather than null, so accounts can be added at once. Duplicates are not
     * checked.
     */
    private List<SocialAccount> socialAccounts = new ArrayList<>();

    public void setTenantId(long tenantId) {
        this.tenantId = tenantId;
    }

    public void setCampaignId(long campaignId) {
        this.campaignId = campaignId;
    }

    public void setTenantName(String tenantName) {
        this.tenantName = tenantName;
    }

    public void setIsInbound(long isInbound) {
        this.isInbound = isInbound;
    }

    public void addSocialAccount(SocialAccount socialAccount) {
        socialAccounts.add(socialAccount);
    }
}
