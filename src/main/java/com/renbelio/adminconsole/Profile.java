/*
 * Holds one profile's settings and renders them as a single flat JSONObject. Setters fill the
 * scalar fields, the JSON arrays and three optional parts: chat, survey and email account. toJSON
 * copies all of it into one object and writes default texts or values where a part is missing.
 * toString builds on toJSON and removes the three password keys before rendering, so only toJSON
 * output carries them. Nothing in this class checks values or ranges; whatever a setter receives
 * is what toJSON emits.
 */
package com.renbelio.adminconsole;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields with no access modifier are package-private, so other classes in this package can read
 * and write them directly. toJSON reads ProfileEmailAccount's fields the same way rather than
 * through getters.
 */
public class Profile {
    private long id;
    private long tenantId;
    private String name;
    private int period;
    private long creationTime;
    private long deletionTime;
    private long modificationTime;
    private String rulesFile;
    private String nbaFile;
    /**
     * Written to JSON under the key "userassist", not under this field's name.
     */
    private JSONArray listOfProfiles;
    private JSONArray dispositions;
    /**
     * Boxed Long, so it can be null. org.json's put removes the key when the value is null, so a
     * null groupId gives no "groupId" key at all rather than a JSON null.
     */
    private Long groupId;
    /**
     * These three arrays start null. Until they are set, toJSON leaves their keys out entirely, by
     * the same null rule as groupId.
     */
    private JSONArray listeners = null;
    private JSONArray attributes = null;
    private JSONArray rules = null;
    String externalId;
    String avatarName;
    String avatarURL;
    /**
     * This int and the flags below default to 0 and are emitted unchanged, so an unset value reads
     * as 0 in the JSON.
     */
    private int emailStarvation;
    private int chatStarvation;
    private int socialStarvation;
    private int chatAutoAccept;
    private int emailAutoAccept;
    private int socialAutoAccept;
    private int chatTimeToAccept;
    private int emailTimeToAccept;
    private int socialTimeToAccept;
    private int enableEW4Email;
    private int enableEW4Chat;
    private int enableEW4Case;
    private int vccDispositionOnly;
	/**
	 * Starts as "" rather than null, so its key is present in toJSON output even when it has never
	 * been set.
	 */
	String profileConsolesBaseURL = "";
	/**
	 * These fields start with non-zero defaults, so a fresh profile already carries usable values.
	 * Examples are 1 minute for chat and 60 for email.
	 */
	int ASenable = 0;
	int ASbackToQueueTimeInMinutesForChat = 1;
	/**
	 * 10080 minutes is 7 × 24 × 60, which is seven days.
	 */
	int ASbackToQueueTimeInMinutesForSocial = 10080;
	int ASbackToQueueTimeInMinutesForEmail = 60;
	/**
	 * Measured in days, unlike the three minute-based values above.
	 */
	int AShistoricalAgeForAgentMatchInDays = 30;
	/**
	 * Defaults to 0. The string fields below default to "", so all five keys appear in the JSON
	 * even when unset.
	 */
	int enableRNChat = 0;
	String rn_chat_endpoint = "";
	String rn_appId = "";
	String rn_chat_username = "";
	String rn_chat_password = "";
	String nlpTrainFileStatus = "";

	/**
	 * Strips the two email passwords and rn_chat_password from toJSON's object before rendering.
	 * JSONObject.remove on an absent key does nothing, so this works the same when no email
	 * account is attached.
	 */
	public String toString() {
		JSONObject jsonobj = toJSON();
		jsonobj.remove("incomingPassword");
		jsonobj.remove("outgoingPassword");
		jsonobj.remove("rn_chat_password");
		return jsonobj.toString();
	}	
	
    
    
	public String getNlpTrainFileStatus() {
		return nlpTrainFileStatus;
	}



	public void setNlpTrainFileStatus(String nlpTrainFileStatus) {
		this.nlpTrainFileStatus = nlpTrainFileStatus;
	}





	public int getEnableRNChat() {
		return enableRNChat;
	}



	public void setEnableRNChat(int enableRNChat) {
		this.enableRNChat = enableRNChat;
	}



	public String getRn_chat_endpoint() {
		return rn_chat_endpoint;
	}



	public void setRn_chat_endpoint(String rn_chat_endpoint) {
		this.rn_chat_endpoint = rn_chat_endpoint;
	}



	public String getRn_appId() {
		return rn_appId;
	}



	public void setRn_appId(String rn_appId) {
		this.rn_appId = rn_appId;
	}



	public String getRn_chat_username() {
		return rn_chat_username;
	}



	public void setRn_chat_username(String rn_chat_username) {
		this.rn_chat_username = rn_chat_username;
	}



	public String getRn_chat_password() {
		return rn_chat_password;
	}



	public void setRn_chat_password(String rn_chat_password) {
		this.rn_chat_password = rn_chat_password;
	}



	/**
	 * Returns null until setProfileChat is called. toJSON then writes only the default chat texts.
	 */
	public ProfileChat getProfileChat() {
		return profileChat;
	}



	public void setProfileChat(ProfileChat profileChat) {
		this.profileChat = profileChat;
	}

	/**
	 * Each of these three parts is null until set. toJSON branches on each one separately, and a
	 * missing part leaves its keys out or fills defaults.
	 */
	ProfileEmailAccount profileEmailAccount=null;
	ProfileSurvey profileSurvey=null;
	 ProfileChat profileChat=null;

	/**
	 * Builds the object in a fixed order: scalar fields, then the chat part or its default texts,
	 * then the survey part, then the email part or a default interval, then the remaining
	 * settings. Any null value passed to put leaves that key out.
	 */
	public JSONObject toJSON()
	{
		// Every exception raised while building, including one thrown by a part's getter, falls
		// through to the catch below. The method then returns null instead of a partly filled
		// object.
		try {
			JSONObject jsonobj=new JSONObject();

			 	jsonobj.put("id",id);
		        jsonobj.put("name", name);
		        jsonobj.put("period",period);
		        jsonobj.put("groupId",groupId);
		        jsonobj.put("tenantId",tenantId);
		        // The key is spelled "creationtime" with a lowercase t. The other two time keys
		        // are camel case, so readers must use this exact spelling.
		        jsonobj.put("creationtime", creationTime);
		        jsonobj.put("deletionTime", deletionTime);
		        jsonobj.put("modificationTime", modificationTime);
		        jsonobj.put("rulesFile", rulesFile);
		        jsonobj.put("nbaFile", nbaFile);
		        // Key name differs from the field name: listOfProfiles is written as "userassist".
		        jsonobj.put("userassist", listOfProfiles);
		        jsonobj.put("dispositions", dispositions);
		        jsonobj.put("listeners", listeners);
		        jsonobj.put("attributes", attributes);
		        jsonobj.put("rules", rules);
		        jsonobj.put("externalId", externalId);
		        jsonobj.put("avatarName", avatarName);
		        jsonobj.put("avatarURL", avatarURL);
		        jsonobj.put("emailStarvation", emailStarvation);
		        jsonobj.put("chatStarvation",  chatStarvation);
		        jsonobj.put("socialStarvation", socialStarvation);
		        jsonobj.put("profileConsolesBaseURL", profileConsolesBaseURL);
		        jsonobj.put("chatAutoAccept", chatAutoAccept);
		        jsonobj.put("emailAutoAccept", emailAutoAccept);
		        jsonobj.put("socialAutoAccept", socialAutoAccept);
		        jsonobj.put("chatTimeToAccept", chatTimeToAccept);
		        jsonobj.put("emailTimeToAccept", emailTimeToAccept);
		        jsonobj.put("socialTimeToAccept", socialTimeToAccept);
		        jsonobj.put("enableEW4Email", enableEW4Email);
		        jsonobj.put("enableEW4Chat", enableEW4Chat);
		        jsonobj.put("enableEW4Case", enableEW4Case);
		        jsonobj.put("vccDispositionOnly", vccDispositionOnly);
		        // With a chat part, every chat key comes from its getters. Without one, only the
		        // five default texts in the else branch are written and all other chat keys are
		        // absent.
		        if (profileChat != null)
		        {

		        	jsonobj.put("welcomeMessage", profileChat.getWelcomeMessage());
		        	jsonobj.put("waitMessage", profileChat.getWaitMessage());
		        	jsonobj.put("goodbyeMessage",  profileChat.getGoodbyeMessage());
		        	jsonobj.put("chatbotTimeoutMessage", profileChat.getChatbotTimeoutMessage());
		        	jsonobj.put("transferMessage", profileChat.getTransferMessage());
		        	jsonobj.put("dynamicWaitMessage",  profileChat.getDynamicWaitMessage());
		        	jsonobj.put("noServiceMessage", profileChat.getNoServiceMessage());
		        	jsonobj.put("enableProactiveChat",  profileChat.getEnableProactiveChat());
		        	jsonobj.put("consecutivePagesOnly",  profileChat.getConsecutivePagesOnly());
		        	jsonobj.put("chatOfferCondition", profileChat.getChatOfferCondition());
		        	jsonobj.put("proactiveChatQuestion",  profileChat.getProactiveChatQuestion());
		        	jsonobj.put("proactiveChatTimeSpent",  profileChat.getProactiveChatTimeSpent());
		        	jsonobj.put("proactiveChatHoverDuration", profileChat.getProactiveChatHoverDuration());
		        	jsonobj.put("proactiveChatNumberOfPages", profileChat.getProactiveChatNumberOfPages());
		        	jsonobj.put("proactiveChatOfferTimeout",  profileChat.getProactiveChatOfferTimeout());
		        	jsonobj.put("proactiveChatNumberOfOffer",  profileChat.getProactiveChatNumberOfOffer());
		        	jsonobj.put("proactiveEstimatedWaitTime",  profileChat.getProactiveEstimatedWaitTime());
		        	jsonobj.put("enableChatRequeue",  profileChat.getEnableChatRequeue());
		        	jsonobj.put("chatRequeueIdleTime",  profileChat.getChatRequeueIdleTime());
		        	jsonobj.put("sendChatToCustomer", profileChat.getSendChatToCustomer());
		        	jsonobj.put("enableCustomerRequestChatTranscript",  profileChat.getEnableCustomerRequestChatTranscript());
		        	jsonobj.put("sendChatEmailAddresses", profileChat.getSendChatEmailAddresses());
		        	jsonobj.put("enablePreviewChat",  profileChat.getEnablePreviewChat());
		        	jsonobj.put("previewContactEditAllowed", profileChat.getPreviewContactEditAllowed());
		        	jsonobj.put("previewAutoAccept",  profileChat.getPreviewAutoAccept());

		        	jsonobj.put("previewAutoEngage",  profileChat.getPreviewAutoEngage());
		        	// Falls back to the fixed text when the getter returns null or "". For
		        	// example, an empty autoEngageMessage still produces "An Agent is ready to
		        	// chat with you.".
		        	if (profileChat.getAutoEngageMessage() != null && !profileChat.getAutoEngageMessage().isEmpty())
		        	jsonobj.put("autoEngageMessage",  profileChat.getAutoEngageMessage());
		        	else
		        	jsonobj.put("autoEngageMessage",  "An Agent is ready to chat with you.");

		        	jsonobj.put("emailRequired",  profileChat.getEmailRequired());
		        	jsonobj.put("enableComfortMessage",  profileChat.getEnableComfortMessage());
		        	jsonobj.put("comfortMessage",  profileChat.getComfortMessage());
		        	jsonobj.put("comfortMessageTimeOut",  profileChat.getComfortMessageTimeOut());
		        	jsonobj.put("enableAutoClose",  profileChat.getEnableAutoClose());
		        	jsonobj.put("customerIdleTimeout", profileChat.getCustomerIdleTimeout());
		        	jsonobj.put("autoCloseWarnMessage",  profileChat.getAutoCloseWarnMessage());
		        	jsonobj.put("autoCloseMessage",  profileChat.getAutoCloseMessage());
		        	jsonobj.put("enableChatBot",  profileChat.getEnableChatBot());
		        	jsonobj.put("smsEnabled", profileChat.getSmsEnabled());
		        	jsonobj.put("smsOptoutInstruction", profileChat.getSmsOptoutInstruction());
		        	jsonobj.put("smsOptoutKeyword", profileChat.getSmsOptoutKeyword());
		        	jsonobj.put("smsOptoutFrequency", profileChat.getSmsOptoutFrequency());
		        	}
		        else
		        {
			        // The "<wait>" token is written literally. Nothing in this class replaces it
			        // with an actual time.
			        jsonobj.put("dynamicWaitMessage",  "Your expected wait time to be serviced by an agent is <wait>");
				    jsonobj.put("noServiceMessage", "We are currently unable to service your request. Please contact us during normal business hours.");
				    jsonobj.put("chatbotTimeoutMessage", "The session with the virtual agent has timed out. To continue the conversation, start another session.");
				    jsonobj.put("proactiveChatQuestion","Do you need help?");
				    // Same fallback text as the null-or-empty case above, so "autoEngageMessage"
				    // is present whether or not a chat part exists.
				    jsonobj.put("autoEngageMessage",  "An Agent is ready to chat with you.");

		        }
		        // With no survey part, none of the four survey keys are written and no defaults
		        // are filled in.
		        if (profileSurvey!= null)
		        {
		        	jsonobj.put("enableSurvey", profileSurvey.getEnableSurvey());
		        	// Key names differ from the getters: the template question goes out as
		        	// "surveyQuestion" and the template id as "surveyTemplate".
		        	jsonobj.put("surveyQuestion", profileSurvey.getTemplateQuestion());
		        	jsonobj.put("surveyTemplate", profileSurvey.getTemplateId());
		        	jsonobj.put("surveyThankYouMessage", profileSurvey.getTemplateThankyouMessage());
		        }
		        // Reads the account's package-private fields directly. The mail server fields are
		        // renamed on output: host and port become incoming*, and the smtp* fields become
		        // outgoing*.
		        if ( profileEmailAccount!=null){
		        	jsonobj.put("enableEmail",profileEmailAccount.enableEmail);
		        	jsonobj.put("enableSaveProcessedEmail", profileEmailAccount.enableSaveProcessedEmail);
		        	// replyEmailAddress is written under the plain key "emailAddress".
		        	// emailAddressOutbound keeps its own name further down.
		        	jsonobj.put("emailAddress", profileEmailAccount.replyEmailAddress);
		        	jsonobj.put("emailAccountType", profileEmailAccount.accountType);
		        	jsonobj.put("enableAutoPushback", profileEmailAccount.enableAutoPushback);
		        	jsonobj.put("autoPushback4LoggedinUsers", profileEmailAccount.autoPushback4LoggedinUsers);
		        	jsonobj.put("autoPushbackInterval", profileEmailAccount.autoPushbackInterval);
		        	jsonobj.put("incomingHost", profileEmailAccount.host);
		        	jsonobj.put("incomingPort", profileEmailAccount.port);
		        	jsonobj.put("incomingUsername", profileEmailAccount.username);
					// The password goes into the object unchanged. Only toString removes this key
					// and "outgoingPassword".
					jsonobj.put("incomingPassword", (profileEmailAccount.password) );
		        	jsonobj.put("outgoingHost", profileEmailAccount.smtpHost);
		        	jsonobj.put("outgoingPort", profileEmailAccount.smtpPort);
		        	jsonobj.put("outgoingUsername", profileEmailAccount.smtpusername);
		        	jsonobj.put("outgoingPassword", (profileEmailAccount.smtppassword) );
		        	jsonobj.put("smtpOutbound", profileEmailAccount.smtpOutbound);
		        	jsonobj.put("enableReplyToHeader", profileEmailAccount.enableReplyToHeader);
		        	jsonobj.put("emailAddressOutbound", profileEmailAccount.emailAddressOutbound);
		        	// putOpt skips the key when the token id is null. The two token keys therefore
		        	// appear only when the account holds them.
		        	jsonobj.putOpt("incomingTokenId", profileEmailAccount.getIncomingTokenId());
		        	jsonobj.putOpt("outgoingTokenId", profileEmailAccount.getOutgoingTokenId());
		        }
		        else
		        {
		        	// Without an email account, only this one value of 30 is written. enableEmail,
		        	// the host, port and username keys, and the other email settings are all
		        	// absent.
		        	jsonobj.put("autoPushbackInterval", 30);
		        }
		        // Written whether or not any part is attached. When unset they carry the field
		        // defaults, e.g. 1, 10080, 60 and 30.
		        jsonobj.put("ASenable", ASenable);
		        jsonobj.put("ASbackToQueueTimeInMinutesForChat", ASbackToQueueTimeInMinutesForChat);
		        jsonobj.put("ASbackToQueueTimeInMinutesForSocial",  ASbackToQueueTimeInMinutesForSocial);
		        jsonobj.put("ASbackToQueueTimeInMinutesForEmail",  ASbackToQueueTimeInMinutesForEmail);
		        jsonobj.put("AShistoricalAgeForAgentMatchInDays", AShistoricalAgeForAgentMatchInDays);
		        jsonobj.put("enableRNChat", enableRNChat);
		        jsonobj.put("rn_chat_endpoint", rn_chat_endpoint);
		        jsonobj.put("rn_appId", rn_appId);
		        jsonobj.put("rn_chat_username", rn_chat_username);
		        // Present in toJSON output. toString removes it together with the two email
		        // passwords.
		        jsonobj.put("rn_chat_password", rn_chat_password);

		        jsonobj.put("nlpTrainFileStatus", nlpTrainFileStatus);

		        return jsonobj;
		} catch (Exception e) {
			// A null result means building failed. Callers that use toJSON directly have to handle
			// null.
			return null;
		}

	}
	/**
	 * @return the aSenable
	 */
	public int getASenable() {
		return ASenable;
	}


	/**
	 * @param aSenable the aSenable to set
	 */
	public void setASenable(int aSenable) {
		ASenable = aSenable;
	}


	/**
	 * @return the aSbackToQueueTimeInMinutesForChat
	 */
	public int getASbackToQueueTimeInMinutesForChat() {
		return ASbackToQueueTimeInMinutesForChat;
	}

	/**
	 * @param aSbackToQueueTimeInMinutesForChat the aSbackToQueueTimeInMinutesForChat to set
	 */
	public void setASbackToQueueTimeInMinutesForChat(int aSbackToQueueTimeInMinutesForChat) {
		ASbackToQueueTimeInMinutesForChat = aSbackToQueueTimeInMinutesForChat;
	}

	/**
	 * @return the aSbackToQueueTimeInMinutesForSocial
	 */
	public int getASbackToQueueTimeInMinutesForSocial() {
		return ASbackToQueueTimeInMinutesForSocial;
	}

	/**
	 * @param aSbackToQueueTimeInMinutesForSocial the aSbackToQueueTimeInMinutesForSocial to set
	 */
	public void setASbackToQueueTimeInMinutesForSocial(int aSbackToQueueTimeInMinutesForSocial) {
		ASbackToQueueTimeInMinutesForSocial = aSbackToQueueTimeInMinutesForSocial;
	}


	/**
	 * @return the aSbackToQueueTimeInMinutesForEmail
	 */
	public int getASbackToQueueTimeInMinutesForEmail() {
		return ASbackToQueueTimeInMinutesForEmail;
	}


	/**
	 * @param aSbackToQueueTimeInMinutesForEmail the aSbackToQueueTimeInMinutesForEmail to set
	 */
	public void setASbackToQueueTimeInMinutesForEmail(int aSbackToQueueTimeInMinutesForEmail) {
		ASbackToQueueTimeInMinutesForEmail = aSbackToQueueTimeInMinutesForEmail;
	}


	/**
	 * @return the aShistoricalAgeForAgentMatchInDays
	 */
	public int getAShistoricalAgeForAgentMatchInDays() {
		return AShistoricalAgeForAgentMatchInDays;
	}


	/**
	 * @param aShistoricalAgeForAgentMatchInDays the aShistoricalAgeForAgentMatchInDays to set
	 */
	public void setAShistoricalAgeForAgentMatchInDays(int aShistoricalAgeForAgentMatchInDays) {
		AShistoricalAgeForAgentMatchInDays = aShistoricalAgeForAgentMatchInDays;
	}


	public String getRulesFile() {
		return rulesFile;
	}

	public void setRulesFile(String rulesFile) {
		this.rulesFile = rulesFile;
	}

	public String getNbaFile() {
		return nbaFile;
	}

	public void setNbaFile(String nbaFile) {
		this.nbaFile = nbaFile;
	}

	public void setListOfProfiles(JSONArray listOfProfiles) {
		this.listOfProfiles = listOfProfiles;
	}

	public void setDispositions(JSONArray dispositions) {
		this.dispositions = dispositions;
	}

	public final String getExternalId() {
		return externalId;
	}

	public final void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public final int getEmailStarvation() {
		return emailStarvation;
	}

	public final void setEmailStarvation(int emailStarvation) {
		this.emailStarvation = emailStarvation;
	}

	public final int getChatStarvation() {
		return chatStarvation;
	}

	public final void setChatStarvation(int chatStarvation) {
		this.chatStarvation = chatStarvation;
	}

	public final int getSocialStarvation() {
		return socialStarvation;
	}

	public final void setSocialStarvation(int socialStarvation) {
		this.socialStarvation = socialStarvation;
	}

	public final int getChatAutoAccept() {
		return chatAutoAccept;
	}

	public final void setChatAutoAccept(int chatAutoAccept) {
		this.chatAutoAccept = chatAutoAccept;
	}

	public final int getEmailAutoAccept() {
		return emailAutoAccept;
	}

	public final void setEmailAutoAccept(int emailAutoAccept) {
		this.emailAutoAccept = emailAutoAccept;
	}

	public final int getSocialAutoAccept() {
		return socialAutoAccept;
	}

	public final void setSocialAutoAccept(int socialAutoAccept) {
		this.socialAutoAccept = socialAutoAccept;
	}

	public final int getChatTimeToAccept() {
		return chatTimeToAccept;
	}

	public final void setChatTimeToAccept(int chatTimeToAccept) {
		this.chatTimeToAccept = chatTimeToAccept;
	}

	public final int getEmailTimeToAccept() {
		return emailTimeToAccept;
	}

	public final void setEmailTimeToAccept(int emailTimeToAccept) {
		this.emailTimeToAccept = emailTimeToAccept;
	}

	public final int getSocialTimeToAccept() {
		return socialTimeToAccept;
	}

	public final void setSocialTimeToAccept(int socialTimeToAccept) {
		this.socialTimeToAccept = socialTimeToAccept;
	}

	public final int getEnableEW4Email() {
		return enableEW4Email;
	}

	public final void setEnableEW4Email(int enableEW4Email) {
		this.enableEW4Email = enableEW4Email;
	}

	public final int getEnableEW4Chat() {
		return enableEW4Chat;
	}

	public final void setEnableEW4Chat(int enableEW4Chat) {
		this.enableEW4Chat = enableEW4Chat;
	}

	public final int getEnableEW4Case() {
		return enableEW4Case;
	}

	public final void setEnableEW4Case(int enableEW4Case) {
		this.enableEW4Case = enableEW4Case;
	}

	/**
	 * Accessor names use "VCC" while the field and the JSON key use "vcc".
	 */
	public final int getVCCDispositionOnly() {
		return vccDispositionOnly;
	}

	public final void setVCCDispositionOnly(int vccDispositionOnly) {
		this.vccDispositionOnly = vccDispositionOnly;
	}

	public final String getProfileConsolesBaseURL() {
		return profileConsolesBaseURL;
	}

	public final void setProfileConsolesBaseURL(String profileConsolesBaseURL) {
		this.profileConsolesBaseURL = profileConsolesBaseURL;
	}

	public void setAttributes(JSONArray attributes) {
        this.attributes = attributes;
    }

    public void setListeners(JSONArray listeners) {
    	this.listeners = listeners;
    }
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public long getTenantId() {
        return tenantId;
    }

    public void setTenantId(long tenantId) {
        this.tenantId = tenantId;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    public long getDeletionTime() {
        return deletionTime;
    }

    public void setDeletionTime(long deletionTime) {
        this.deletionTime = deletionTime;
    }

    public long getModificationTime() {
        return modificationTime;
    }

    public void setModificationTime(long modificationTime) {
        this.modificationTime = modificationTime;
    }

    /**
     * Can return null, because groupId is a boxed Long that starts unset.
     */
    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    /**
     * Returns the held array, not a copy. Changes made through it change this profile's state and
     * what toJSON later writes.
     */
    public final JSONArray getListOfProfiles() {
        return listOfProfiles;
    }

    public final JSONArray getDispositions() {
        return dispositions;
    }

    public final JSONArray getListeners() {
        return listeners;
    }
    public final JSONArray getAttributes() {
        return attributes;
    }


    public JSONArray getRules() {
        return rules;
    }

    public void setRules(JSONArray rules) {
        this.rules = rules;
    }

	public final String getAvatarName() {
		return avatarName;
	}

	public final void setAvatarName(String avatarName) {
		this.avatarName = avatarName;
	}

	/**
	 * Reads avatarURL, which toJSON writes under the key "avatarURL" even though these accessors
	 * say "Url".
	 */
	public final String getAvatarUrl() {
		return avatarURL;
	}


	public final void setAvatarUrl(String avatarUrl) {
		this.avatarURL = avatarUrl;
	}

	/**
	 * Returns null until setProfileEmailAccount is called. toJSON then writes only the default
	 * autoPushbackInterval.
	 */
	public ProfileEmailAccount getProfileEmailAccount() {
		return profileEmailAccount;
	}

	public void setProfileEmailAccount(ProfileEmailAccount profileEmailAccount) {
		this.profileEmailAccount = profileEmailAccount;
	}

	public ProfileSurvey getProfileSurvey() {
		return profileSurvey;
	}

	public void setProfileSurvey(ProfileSurvey profileSurvey) {
		this.profileSurvey = profileSurvey;
	}


}
