/*
 * Carries the fields of one tenant create-or-update request. These are the name, email, url and
 * location strings, three optional numeric ids and six int feature switches. It is filled through
 * setters and read through getters, with no checks or derived values of its own.
 */
package com.renbelio.adminconsole;

/**
 * A tenant create-or-update request from the VCC sync API (/tenants_five9).
 */
public class Five9TenantRequest {

    /**
     * The strings stay null until set, and nothing here checks for blank or malformed values.
     */
    private String name;
    private String email;
    private String url;
    private String location;
    /**
     * The three ids are boxed Longs, so an id that was never supplied stays null and can be told
     * apart from 0. Code that unboxes such a getter result into a long throws NullPointerException
     * in that case.
     */
    private Long five9PartitionId;
    private Long five9DomainId;
    private Long five9AccountId;
    /**
     * The six feature switches are primitive ints, so a switch that was never supplied reads as 0,
     * exactly like one explicitly set to 0.
     */
    private int webEnabled;
    private int webOnly;
    private int emailEnabled;
    private int chatEnabled;
    private int externalRoutingEnabled;
    private int chatBotEnabled;

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getLocation() {
        return location;
    }

    public Long getFive9PartitionId() {
        return five9PartitionId;
    }

    public Long getFive9DomainId() {
        return five9DomainId;
    }

    public Long getFive9AccountId() {
        return five9AccountId;
    }

    public int getWebEnabled() {
        return webEnabled;
    }

    public int getWebOnly() {
        return webOnly;
    }

    public int getEmailEnabled() {
        return emailEnabled;
    }

    public int getChatEnabled() {
        return chatEnabled;
    }

    public int getExternalRoutingEnabled() {
        return externalRoutingEnabled;
    }

    public int getChatBotEnabled() {
        return chatBotEnabled;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setFive9PartitionId(Long five9PartitionId) {
        this.five9PartitionId = five9PartitionId;
    }

    public void setFive9DomainId(Long five9DomainId) {
        this.five9DomainId = five9DomainId;
    }

    public void setFive9AccountId(Long five9AccountId) {
        this.five9AccountId = five9AccountId;
    }

    public void setWebEnabled(int webEnabled) {
        this.webEnabled = webEnabled;
    }

    public void setWebOnly(int webOnly) {
        this.webOnly = webOnly;
    }

    public void setEmailEnabled(int emailEnabled) {
        this.emailEnabled = emailEnabled;
    }

    public void setChatEnabled(int chatEnabled) {
        this.chatEnabled = chatEnabled;
    }

    public void setExternalRoutingEnabled(int externalRoutingEnabled) {
        this.externalRoutingEnabled = externalRoutingEnabled;
    }

    public void setChatBotEnabled(int chatBotEnabled) {
        this.chatBotEnabled = chatBotEnabled;
    }
}
