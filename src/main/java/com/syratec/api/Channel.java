package com.syratec.api;

/**
 * Social channel of a campaign mapping in the messaging configuration service.
 */
public enum Channel {
    /**
     * The only channel defined here. SocialAccount carries one of these values as its type.
     */
    SMS
}
