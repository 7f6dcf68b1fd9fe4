/*
 * Holds one tenant's settings as mutable fields with plain accessors and turns them into an
 * org.json object for replies. toJSON copies every field under a fixed key and, only when asked,
 * appends the tenant's connection resources. Those resources are fetched by tenant id through
 * Resources the first time the cached list is found empty. Numeric external ids default to 0 and
 * text settings to "". Feature switches are ints defaulting to 0, except
 * ignoreAgentInteractionLimit, which starts at 1.
 */
package com.renbelio.adminconsole;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Tenant
{

	private String id ;
	private String name ;
	private String email ;
	private String URL ;
	private Long creationTime ;
	private Long modificationTime ;
	private Long deletionTime ;
	private String iconURL ;
	private String localFileName ;
	/**
	 * These ids start at 0 rather than null. org.json drops a key whose value is null, so the 0
	 * default keeps these keys present in toJSON output even when never set.
	 */
	Long five9partitionid = Long.valueOf(0) ;
	Long five9domainid = Long.valueOf(0) ;
	Long five9accountid = Long.valueOf(0) ;
	Long five9id = Long.valueOf(0) ;
	/**
	 * Defaulting to "" instead of null keeps each of these keys in the JSON even when the tenant
	 * never set them.
	 */
	String facebook_key = "";
	String facebook_secret = "";
	String twitter_key = "";
	String twitter_secret = "";
	String rnEndPoint = "";
	String rnPassword = "";
	String rnUsername = "";
	String timezone = "" ;
     String emailCustomField = "" ;
     String consolesBaseURL = "" ;
     /**
      * Feature switches are plain ints. Setters accept any value and toJSON writes it back
      * unchanged, so nothing limits them to 0 and 1.
      */
     private int minonixConsoles = 0;

     private int webEnabled = 0;
    private int freedomEnabled = 0;
    private int dashboardsEnabled = 0;
    private int minonixEmailEnabled = 0;
    private int minonixChatEnabled = 0;
     private int externalRoutingEnabled = 0;
     private int chatBotEnabled = 0;
	 /**
	  * This is the only switch that defaults to 1, so a new Tenant reports 1 for it until a setter
	  * changes it.
	  */
	 private int ignoreAgentInteractionLimit = 1;
	 private int vccDispositionOnly = 0;
	 private int allowEmailsOnCall = 0;
	 private int allowChatsOnCall = 0;
	 private int allowCallsOnChat = 0;
	 private int enableDownloadAttachments = 0;
	 private int notificationEnabled = 0;
    
	/**
	 * Caches the connection resources. getResourcesToJSON refills it only while it is empty, so an
	 * explicitly set non-empty list is never replaced by a fetch.
	 */
	ArrayList<TenantConnectionResource> resourcesList = new ArrayList<TenantConnectionResource>() ;

	/**
	 * withResources adds the tenant's connection resources, which are read from the database.
	 */
	public JSONObject toJSON(boolean withResources)
	{
		JSONObject lvJSO;

		try
		{
			lvJSO = new JSONObject();
			// Because org.json removes keys whose value is null, id, name, email, URL, the three
			// times, iconURL and localFileName are simply absent from the output while unset.
			lvJSO.put("id", id);
			lvJSO.put("name",name);
			lvJSO.put("email", email);
			lvJSO.put("URL",URL);
			// The key is spelled "creationtime" in lower case, unlike "deletionTime" and
			// "modificationTime"; readers of this JSON must use that exact spelling.
			lvJSO.put("creationtime",creationTime);
			lvJSO.put("deletionTime",deletionTime);
			lvJSO.put("modificationTime",modificationTime);
			lvJSO.put("iconURL",iconURL);
			lvJSO.put("localFileName",localFileName);
			lvJSO.put("five9partitionid", five9partitionid) ;
			lvJSO.put("five9domainid", five9domainid) ;
			lvJSO.put("five9accountid", five9accountid) ;
			lvJSO.put("five9id", five9id) ;
			lvJSO.put("facebook_key", facebook_key) ;
			lvJSO.put("facebook_secret", facebook_secret) ;
			lvJSO.put("twitter_key", twitter_key) ;
			lvJSO.put("twitter_secret", twitter_secret) ;
			lvJSO.put("rnEndPoint", rnEndPoint) ;
			lvJSO.put("rnPassword", rnPassword) ;
			lvJSO.put("rnUsername", rnUsername) ;
			// The timezone field goes out under the key "time_zone".
			lvJSO.put("time_zone", timezone) ;
			lvJSO.put("emailCustomField", emailCustomField) ;
			lvJSO.put("consolesBaseURL", consolesBaseURL) ;
			lvJSO.put("minonixConsoles", minonixConsoles) ;
			// When withResources is false the "resources" key is left out entirely rather than
			// written as an empty array.
			if (withResources)
				lvJSO.put("resources", getResourcesToJSON());
			lvJSO.put("webEnabled", webEnabled) ;
			lvJSO.put("freedomEnabled", freedomEnabled) ;
			// The dashboardsEnabled field goes out under the shorter key "dashboard".
			lvJSO.put("dashboard", dashboardsEnabled) ;
			lvJSO.put("minonixEmailEnabled", minonixEmailEnabled) ;
			lvJSO.put("minonixChatEnabled", minonixChatEnabled) ;
			lvJSO.put("externalRoutingEnabled", externalRoutingEnabled) ;
			lvJSO.put("ignoreAgentInteractionLimit", ignoreAgentInteractionLimit) ;
			lvJSO.put("vccDispositionOnly", vccDispositionOnly) ;
			lvJSO.put("allowEmailsOnCall", allowEmailsOnCall) ;
			lvJSO.put("allowChatsOnCall", allowChatsOnCall) ;
			lvJSO.put("allowCallsOnChat", allowCallsOnChat) ;
			lvJSO.put("chatBotEnabled", chatBotEnabled) ;
			lvJSO.put("enableDownloadAttachments", enableDownloadAttachments) ;
			lvJSO.put("notificationEnabled", notificationEnabled) ;
	
			return lvJSO;
		} catch (Exception e)
		{

		}

		// Any exception while filling the object is swallowed and null is returned, so callers
		// must be ready for a null result instead of a partial object.
		return null;

	}

	/**
	 * Returns one JSON element per connection resource, in list order. This method never throws;
	 * on any failure it returns whatever it had built so far, at worst an empty array.
	 */
	private JSONArray getResourcesToJSON()
	{

		JSONArray res = new JSONArray() ;

		try { 
			// A tenant with no resources triggers a new lookup on every call, since the empty
			// check cannot tell "not loaded" from "has none". If the lookup yields null, the loop
			// below throws, the catch absorbs it and an empty array is returned.
			if (resourcesList.isEmpty()) resourcesList = Resources.getResourcesForTenant(id);
		
			// If one resource's toJSON throws, the elements added before it stay in the result and
			// the rest are skipped.
			for (TenantConnectionResource lvres : resourcesList ){
					res.put(lvres.toJSON()) ;
			} 
		
		}catch (Exception ex1 ){}

		return res;
	}

	
	public String getRnEndPoint() {
		return rnEndPoint;
	}

	public void setRnEndPoint(String rnEndPoint) {
		this.rnEndPoint = rnEndPoint;
	}

	public String getRnPassword() {
		return rnPassword;
	}

	public void setRnPassword(String rnPassword) {
		this.rnPassword = rnPassword;
	}

	public String getRnUsername() {
		return rnUsername;
	}

	public void setRnUsername(String rnUsername) {
		this.rnUsername = rnUsername;
	}
	
	public String getLocalFileName() {
		return localFileName;
	}

	public void setLocalFileName(String localFileName) {
		this.localFileName = localFileName;
	}

	public String getIconURL() {
		return iconURL;
	}

	public void setIconURL(String iconURL) {
		this.iconURL = iconURL;
	}

	public Long getModificationTime() {
		return modificationTime;
	}

	public void setModificationTime(Long modificationTime) {
		this.modificationTime = modificationTime;
	}

	public Long getDeletionTime() {
		return deletionTime;
	}

	public void setDeletionTime(Long deletionTime) {
		this.deletionTime = deletionTime;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getURL() {
		return URL;
	}

	/**
	 * The parameter name differs from the field, so the assignment needs no "this." qualifier.
	 */
	public void setURL(String uRL) {
		URL = uRL;
	}

	public Long getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(Long creationTime) {
		this.creationTime = creationTime;
	}

	/**
	 * These accessors are final, so subclasses cannot override them.
	 */
	public final Long getFive9partitionid() {
		return five9partitionid;
	}

	public final void setFive9partitionid(Long five9partitionid) {
		this.five9partitionid = five9partitionid;
	}

	public final Long getFive9domainid() {
		return five9domainid;
	}

	public final void setFive9domainid(Long five9domainid) {
		this.five9domainid = five9domainid;
	}

	public final Long getFive9accountid() {
		return five9accountid;
	}

	public final void setFive9accountid(Long five9accountid) {
		this.five9accountid = five9accountid;
	}

	public final Long getFive9id() {
		return five9id;
	}

	public final void setFive9id(Long five9id) {
		this.five9id = five9id;
	}

	public final String getFacebook_key() {
		return facebook_key;
	}

	public final void setFacebook_key(String facebook_key) {
		this.facebook_key = facebook_key;
	}

	public final String getFacebook_secret() {
		return facebook_secret;
	}

	public final void setFacebook_secret(String facebook_secret) {
		this.facebook_secret = facebook_secret;
	}

	public final String getTwitter_key() {
		return twitter_key;
	}

	public final void setTwitter_key(String twitter_key) {
		this.twitter_key = twitter_key;
	}

	public final String getTwitter_secret() {
		return twitter_secret;
	}

	public final void setTwitter_secret(String twitter_secret) {
		this.twitter_secret = twitter_secret;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	public String getEmailCustomField() {
		return emailCustomField;
	}

	public void setEmailCustomField(String emailCustomField) {
		this.emailCustomField = emailCustomField;
	}

	public String getConsolesBaseURL() {
		return consolesBaseURL;
	}

	public void setConsolesBaseURL(String consolesBaseURL) {
		this.consolesBaseURL = consolesBaseURL;
	}

	public int getMinonixConsoles() {
		return minonixConsoles;
	}

	public void setMinonixConsoles(int minonixConsoles) {
		this.minonixConsoles = minonixConsoles;
	}

     public int getWebEnabled() {
        return webEnabled;
    }

    public void setWebEnabled(int webEnabled) {
        this.webEnabled = webEnabled;
    }

    public int getFreedomEnabled() {
        return freedomEnabled;
    }

    public void setFreedomEnabled(int freedomEnabled) {
        this.freedomEnabled = freedomEnabled;
    }

    public int getDashboardsEnabled() {
        return dashboardsEnabled;
    }

    public void setDashboardsEnabled(int dashboardsEnabled) {
        this.dashboardsEnabled = dashboardsEnabled;
    }

    public int getMinonixEmailEnabled() {
        return minonixEmailEnabled;
    }

    public void setMinonixEmailEnabled(int minonixEmailEnabled) {
        this.minonixEmailEnabled = minonixEmailEnabled;
    }

    public int getMinonixChatEnabled() {
        return minonixChatEnabled;
    }

    public void setMinonixChatEnabled(int minonixChatEnabled) {
        this.minonixChatEnabled = minonixChatEnabled;
    }
    
    public int getExternalRoutingEnabled() {
        return externalRoutingEnabled;
    }

    public void setExternalRoutingEnabled(int externalRoutingEnabled) {
        this.externalRoutingEnabled = externalRoutingEnabled;
    }
    
	public int getChatBotEnabled() {
		return chatBotEnabled;
    }

    public void setChatBotEnabled(int chatBotEnabled) {
        this.chatBotEnabled = chatBotEnabled;
    }
    /**
     * Reads back 1 on a fresh instance, matching the field default.
     */
    public int getIgnoreAgentInteractionLimit() {
		return ignoreAgentInteractionLimit;
    }

    public void setIgnoreAgentInteractionLimit(int ignoreAgentInteractionLimit) {
        this.ignoreAgentInteractionLimit = ignoreAgentInteractionLimit;
    }
    
    public int getAllowEmailsOnCall() {
		return allowEmailsOnCall;
    }

    public void setAllowEmailsOnCall(int allowEmailsOnCall) {
        this.allowEmailsOnCall = allowEmailsOnCall;
    }

    public int getAllowChatsOnCall() {
		return allowChatsOnCall;
    }

    public void setAllowChatsOnCall(int allowChatsOnCall) {
        this.allowChatsOnCall = allowChatsOnCall;
    }
    
    public int getAllowCallsOnChat() {
		return allowCallsOnChat;
    }

    public void setAllowCallsOnChat(int allowCallsOnChat) {
        this.allowCallsOnChat = allowCallsOnChat;
    }
    /**
     * The accessor spells the property with upper-case VCC, so bean-style tools see
     * "VCCDispositionOnly", while toJSON writes "vccDispositionOnly".
     */
    public int getVCCDispositionOnly() {
		return vccDispositionOnly;
    }

    public void setVCCDispositionOnly(int vccDispositionOnly) {
        this.vccDispositionOnly = vccDispositionOnly;
    }

    public int getEnableDownloadAttachments() {
        return enableDownloadAttachments;
    }

    public void setEnableDownloadAttachments(int enableDownloadAttachments) {
        this.enableDownloadAttachments = enableDownloadAttachments;
    }

    public int getNotificationEnabled() {
        return notificationEnabled;
    }

    public void setNotificationEnabled(int notificationEnabled) {
        this.notificationEnabled = notificationEnabled;
    }
}
