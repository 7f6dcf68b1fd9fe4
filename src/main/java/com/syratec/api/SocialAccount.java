package com.syratec.api;

/**
 * One social identity (for SMS, the phone number) mapped to a campaign.
 */
public class SocialAccount {
    /**
     * Both fields are final and set only by the constructor, and no getters exist.
     */
    private final Channel type;
    private final String socialId;

    public SocialAccount(Channel type, String socialId) {
        this.type = type;
        this.socialId = socialId;
    }
}
