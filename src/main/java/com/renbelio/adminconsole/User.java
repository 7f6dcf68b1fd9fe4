/*
 * Holds one SCC user's profile columns together with a limit and an ACD type for each of seven
 * channels: chat, e-mail, social, online work item, offline work item, case and SMS. Setters fill
 * it field by field and toJSON turns it into one JSON object. getRole is the only getter, so every
 * other field reaches callers only through that JSON.
 */
package com.renbelio.adminconsole;

import org.json.JSONObject;

/**
 * One SCC user row with its usersfilter settings, serialized to JSON.
 */
public class User {

    /**
     * Both ids stay 0 until set, and toJSON then writes 0 rather than leaving them out.
     */
    private long id;
    private long tenantId;
    /**
     * String fields left null are dropped from the JSON, since JSONObject.put removes a key whose
     * value is null.
     */
    private String email;
    private String fname;
    private String lname;
    private String chatName;
    private int role;
    private String externalId;
    private String URLimage;
    private String localFileName;
    private String chatWelcomeMessage;
    private String chatGoodbyeMessage;
    /**
     * Written under the key "time_zone", not "timezone", the same key SCIMTimezone uses for a
     * zone's name.
     */
    private String timezone;
    /**
     * The three time fields are copied into the JSON unchanged; no unit conversion is done.
     */
    private long creationtime;
    private long deletionTime;
    private long modificationTime;
    /**
     * Per-channel limits; each pairs with the ACD type field of the same channel below.
     */
    private int maxChat;
    private int maxEmail;
    private int maxSocial;
    private int maxOnlineWorkitem;
    private int maxOfflineWorkitem;
    private int maxCase;
    private int maxSMS;
    /**
     * ACD types for the same seven channels, in the same order as the limits above.
     */
    private int chatACDtype;
    private int emailACDtype;
    private int socialACDtype;
    private int onlineWorkitemACDtype;
    private int offlineWorkitemACDtype;
    private int caseACDtype;
    private int SMSACDtype;

    /**
     * Keys match the field names except "time_zone"; any failure while building returns null, so
     * callers need a null check.
     */
    public JSONObject toJSON() {
        try {
            JSONObject jsonobj = new JSONObject();
            jsonobj.put("id", id);
            jsonobj.put("tenantId", tenantId);
            jsonobj.put("email", email);
            jsonobj.put("fname", fname);
            jsonobj.put("lname", lname);
            jsonobj.put("chatName", chatName);
            jsonobj.put("role", role);
            jsonobj.put("externalId", externalId);
            jsonobj.put("URLimage", URLimage);
            jsonobj.put("localFileName", localFileName);
            jsonobj.put("chatWelcomeMessage", chatWelcomeMessage);
            jsonobj.put("chatGoodbyeMessage", chatGoodbyeMessage);
            jsonobj.put("time_zone", timezone);
            jsonobj.put("creationtime", creationtime);
            jsonobj.put("deletionTime", deletionTime);
            jsonobj.put("modificationTime", modificationTime);
            jsonobj.put("maxChat", maxChat);
            jsonobj.put("maxEmail", maxEmail);
            jsonobj.put("maxSocial", maxSocial);
            jsonobj.put("maxOnlineWorkitem", maxOnlineWorkitem);
            jsonobj.put("maxOfflineWorkitem", maxOfflineWorkitem);
            jsonobj.put("maxCase", maxCase);
            jsonobj.put("maxSMS", maxSMS);
            jsonobj.put("chatACDtype", chatACDtype);
            jsonobj.put("emailACDtype", emailACDtype);
            jsonobj.put("socialACDtype", socialACDtype);
            jsonobj.put("onlineWorkitemACDtype", onlineWorkitemACDtype);
            jsonobj.put("offlineWorkitemACDtype", offlineWorkitemACDtype);
            jsonobj.put("caseACDtype", caseACDtype);
            jsonobj.put("SMSACDtype", SMSACDtype);
            return jsonobj;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The only getter of the class.
     */
    public int getRole() {
        return role;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setTenantId(long tenantId) {
        this.tenantId = tenantId;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFname(String fname) {
        this.fname = fname;
    }

    public void setLname(String lname) {
        this.lname = lname;
    }

    public void setChatName(String chatName) {
        this.chatName = chatName;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public void setURLimage(String URLimage) {
        this.URLimage = URLimage;
    }

    public void setLocalFileName(String localFileName) {
        this.localFileName = localFileName;
    }

    public void setChatWelcomeMessage(String chatWelcomeMessage) {
        this.chatWelcomeMessage = chatWelcomeMessage;
    }

    public void setChatGoodbyeMessage(String chatGoodbyeMessage) {
        this.chatGoodbyeMessage = chatGoodbyeMessage;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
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

    public void setMaxChat(int maxChat) {
        this.maxChat = maxChat;
    }

    public void setMaxEmail(int maxEmail) {
        this.maxEmail = maxEmail;
    }

    public void setMaxSocial(int maxSocial) {
        this.maxSocial = maxSocial;
    }

    public void setMaxOnlineWorkitem(int maxOnlineWorkitem) {
        this.maxOnlineWorkitem = maxOnlineWorkitem;
    }

    public void setMaxOfflineWorkitem(int maxOfflineWorkitem) {
        this.maxOfflineWorkitem = maxOfflineWorkitem;
    }

    public void setMaxCase(int maxCase) {
        this.maxCase = maxCase;
    }

    public void setMaxSMS(int maxSMS) {
        this.maxSMS = maxSMS;
    }

    public void setChatACDtype(int chatACDtype) {
        this.chatACDtype = chatACDtype;
    }

    public void setEmailACDtype(int emailACDtype) {
        this.emailACDtype = emailACDtype;
    }

    public void setSocialACDtype(int socialACDtype) {
        this.socialACDtype = socialACDtype;
    }

    public void setOnlineWorkitemACDtype(int onlineWorkitemACDtype) {
        this.onlineWorkitemACDtype = onlineWorkitemACDtype;
    }

    public void setOfflineWorkitemACDtype(int offlineWorkitemACDtype) {
        this.offlineWorkitemACDtype = offlineWorkitemACDtype;
    }

    public void setCaseACDtype(int caseACDtype) {
        this.caseACDtype = caseACDtype;
    }

    public void setSMSACDtype(int SMSACDtype) {
        this.SMSACDtype = SMSACDtype;
    }
}
