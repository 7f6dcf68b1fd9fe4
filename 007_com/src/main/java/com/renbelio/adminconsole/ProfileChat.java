package com.renbelio.adminconsole;

import org.json.JSONObject;

public class ProfileChat {

	private String name = "";
	private String welcomeMessage;
	private String waitMessage;
	private String goodbyeMessage;
	private String dynamicWaitMessage;
	private String noServiceMessage;
	private int enableProactiveChat;
	private int consecutivePagesOnly;
	private String chatOfferCondition;
	private String proactiveChatQuestion;
	private int proactiveChatTimeSpent;
	private int proactiveChatHoverDuration;
	private int proactiveChatNumberOfPages;
	private int proactiveChatOfferTimeout;
	private int proactiveChatNumberOfOffer;
	private int proactiveEstimatedWaitTime;
	private int enablePreviewChat;
	private int previewContactEditAllowed;
	private int previewAutoAccept;
	private int previewAutoEngage;
	private String autoEngageMessage;
	private int enableChatRequeue;
	private int chatRequeueIdleTime;
	private int sendChatToCustomer;
	private String sendChatEmailAddresses;
	private int emailRequired;
	
	public ProfileChat(String welcomeMessage, String waitMessage, String goodbyeMessage,
			String dynamicWaitMessage, String noServiceMessage, int enableProactiveChat,
			int consecutivePagesOnly, String chatOfferCondition, String proactiveChatQuestion,
			int proactiveChatTimeSpent, int proactiveChatHoverDuration, int proactiveChatNumberOfPages,
			int proactiveChatOfferTimeout, int proactiveChatNumberOfOffer, int proactiveEstimatedWaitTime,
			int enableChatRequeue, int chatRequeueIdleTime, int sendChatToCustomer, String sendChatEmailAddresses,
			int enablePreviewChat, int previewContactEditAllowed, int previewAutoAccept, int previewAutoEngage,
			String autoEngageMessage, int emailRequired) {
		
		this.welcomeMessage = welcomeMessage;
		this.waitMessage = waitMessage;
		this.goodbyeMessage = goodbyeMessage;
		this.dynamicWaitMessage = dynamicWaitMessage;
		this.noServiceMessage = noServiceMessage;
		this.enableProactiveChat = enableProactiveChat;
		this.consecutivePagesOnly = consecutivePagesOnly;
		this.chatOfferCondition = chatOfferCondition;
		this.proactiveChatQuestion = proactiveChatQuestion;
		this.proactiveChatTimeSpent = proactiveChatTimeSpent;
		this.proactiveChatHoverDuration = proactiveChatHoverDuration;
		this.proactiveChatNumberOfPages = proactiveChatNumberOfPages;
		this.proactiveChatOfferTimeout = proactiveChatOfferTimeout;
		this.proactiveChatNumberOfOffer = proactiveChatNumberOfOffer;
		this.proactiveEstimatedWaitTime = proactiveEstimatedWaitTime;
		this.enablePreviewChat = enablePreviewChat;
		this.previewContactEditAllowed = previewContactEditAllowed;
		this.previewAutoAccept = previewAutoAccept;
		this.previewAutoEngage = previewAutoEngage;
		this.autoEngageMessage = autoEngageMessage;
		this.enableChatRequeue = enableChatRequeue;
		this.chatRequeueIdleTime = chatRequeueIdleTime;
		this.sendChatToCustomer = sendChatToCustomer;
		this.sendChatEmailAddresses = sendChatEmailAddresses;
		this.emailRequired = emailRequired;
	}

	public JSONObject toJSON()
	{
		try {
			JSONObject jsonobj = new JSONObject();
			jsonobj.put("name",name);
			jsonobj.put("welcomeMessage", this.getWelcomeMessage());
			jsonobj.put("waitMessage", this.getWaitMessage());
			jsonobj.put("goodbyeMessage", this.getGoodbyeMessage());
			jsonobj.put("dynamicWaitMessage", this.getDynamicWaitMessage());
			jsonobj.put("noServiceMessage", this.getNoServiceMessage());
			jsonobj.put("enableProactiveChat", this.getEnableProactiveChat());
			jsonobj.put("consecutivePagesOnly", this.getConsecutivePagesOnly());
			jsonobj.put("chatOfferCondition", this.getChatOfferCondition());
			jsonobj.put("proactiveChatQuestion", this.getProactiveChatQuestion());
			jsonobj.put("proactiveChatTimeSpent", this.getProactiveChatTimeSpent());
			jsonobj.put("proactiveChatHoverDuration", this.getProactiveChatHoverDuration());
			jsonobj.put("proactiveChatNumberOfPages", this.getProactiveChatNumberOfPages());
			jsonobj.put("proactiveChatOfferTimeout", this.getProactiveChatOfferTimeout());
			jsonobj.put("proactiveChatNumberOfOffer", this.getProactiveChatNumberOfOffer());
			jsonobj.put("proactiveEstimatedWaitTime", this.getProactiveEstimatedWaitTime());
			jsonobj.put("enablePreviewChat", this.getEnablePreviewChat());
			jsonobj.put("previewContactEditAllowed", this.getPreviewContactEditAllowed());
			jsonobj.put("previewAutoAccept", this.getPreviewAutoAccept());
			jsonobj.put("previewAutoEngage", this.getPreviewAutoEngage());
			jsonobj.put("autoEngageMessage", this.getAutoEngageMessage());
			jsonobj.put("enableChatRequeue", this.getEnableChatRequeue());
			jsonobj.put("chatRequeueIdleTime", this.getChatRequeueIdleTime());
			jsonobj.put("sendChatToCustomer", this.getSendChatToCustomer());
			jsonobj.put("sendChatEmailAddresses", this.getSendChatEmailAddresses());
			jsonobj.put("emailRequired", this.getEmailRequired());
			

			return jsonobj;
		} catch (Exception e) {
			return null;
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getWelcomeMessage() {
		return welcomeMessage;
	}

	public void setWelcomeMessage(String welcomeMessage) {
		this.welcomeMessage = welcomeMessage;
	}

	public String getWaitMessage() {
		return waitMessage;
	}

	public void setWaitMessage(String waitMessage) {
		this.waitMessage = waitMessage;
	}

	public String getGoodbyeMessage() {
		return goodbyeMessage;
	}

	public void setGoodbyeMessage(String goodbyeMessage) {
		this.goodbyeMessage = goodbyeMessage;
	}

	public String getDynamicWaitMessage() {
		return dynamicWaitMessage;
	}

	public void setDynamicWaitMessage(String dynamicWaitMessage) {
		this.dynamicWaitMessage = dynamicWaitMessage;
	}

	public String getNoServiceMessage() {
		return noServiceMessage;
	}

	public void setNoServiceMessage(String noServiceMessage) {
		this.noServiceMessage = noServiceMessage;
	}

	public int getEnableProactiveChat() {
		return enableProactiveChat;
	}

	public void setEnableProactiveChat(int enableProactiveChat) {
		this.enableProactiveChat = enableProactiveChat;
	}

	public int getEnablePreviewChat() {
		return enablePreviewChat;
	}

	public void setEnablePreviewChat(int enablePreviewChat) {
		this.enablePreviewChat = enablePreviewChat;
	}

	public int getPreviewContactEditAllowed() {
		return previewContactEditAllowed;
	}

	public void setPreviewContactEditAllowed(int previewContactEditAllowed) {
		this.previewContactEditAllowed = previewContactEditAllowed;
	}

	public int getPreviewAutoAccept() {
		return previewAutoAccept;
	}

	public void setPreviewAutoAccept(int previewAutoAccept) {
		this.previewAutoAccept = previewAutoAccept;
	}

	public int getPreviewAutoEngage() {
		return previewAutoEngage;
	}

	public void setPreviewAutoEngage(int previewAutoEngage) {
		this.previewAutoEngage = previewAutoEngage;
	}

	public String getAutoEngageMessage() {
		return autoEngageMessage;
	}

	public void setAutoEngageMessage(String autoEngageMessage) {
		this.autoEngageMessage = autoEngageMessage;
	}

	public int getConsecutivePagesOnly() {
		return consecutivePagesOnly;
	}

	public void setConsecutivePagesOnly(int consecutivePagesOnly) {
		this.consecutivePagesOnly = consecutivePagesOnly;
	}

	public String getChatOfferCondition() {
		return chatOfferCondition;
	}

	public void setChatOfferCondition(String chatOfferCondition) {
		this.chatOfferCondition = chatOfferCondition;
	}

	public String getProactiveChatQuestion() {
		return proactiveChatQuestion;
	}

	public void setProactiveChatQuestion(String proactiveChatQuestion) {
		this.proactiveChatQuestion = proactiveChatQuestion;
	}

	public int getProactiveChatTimeSpent() {
		return proactiveChatTimeSpent;
	}

	public void setProactiveChatTimeSpent(int proactiveChatTimeSpent) {
		this.proactiveChatTimeSpent = proactiveChatTimeSpent;
	}

	public int getProactiveChatHoverDuration() {
		return proactiveChatHoverDuration;
	}

	public void setProactiveChatHoverDuration(int proactiveChatHoverDuration) {
		this.proactiveChatHoverDuration = proactiveChatHoverDuration;
	}

	public int getProactiveChatNumberOfPages() {
		return proactiveChatNumberOfPages;
	}

	public void setProactiveChatNumberOfPages(int proactiveChatNumberOfPages) {
		this.proactiveChatNumberOfPages = proactiveChatNumberOfPages;
	}

	public int getProactiveChatOfferTimeout() {
		return proactiveChatOfferTimeout;
	}

	public void setProactiveChatOfferTimeout(int proactiveChatOfferTimeout) {
		this.proactiveChatOfferTimeout = proactiveChatOfferTimeout;
	}

	public int getProactiveChatNumberOfOffer() {
		return proactiveChatNumberOfOffer;
	}

	public void setProactiveChatNumberOfOffer(int proactiveChatNumberOfOffer) {
		this.proactiveChatNumberOfOffer = proactiveChatNumberOfOffer;
	}

	public int getProactiveEstimatedWaitTime() {
		return proactiveEstimatedWaitTime;
	}

	public void setProactiveEstimatedWaitTime(int proactiveEstimatedWaitTime) {
		this.proactiveEstimatedWaitTime = proactiveEstimatedWaitTime;
	}

	public int getEnableChatRequeue() {
		return enableChatRequeue;
	}

	public void setEnableChatRequeue(int enableChatRequeue) {
		this.enableChatRequeue = enableChatRequeue;
	}

	public int getChatRequeueIdleTime() {
		return chatRequeueIdleTime;
	}

	public void setChatRequeueIdleTime(int chatRequeueIdleTime) {
		this.chatRequeueIdleTime = chatRequeueIdleTime;
	}

	public int getSendChatToCustomer() {
		return sendChatToCustomer;
	}

	public void setSendChatToCustomer(int sendChatToCustomer) {
		this.sendChatToCustomer = sendChatToCustomer;
	}

	public String getSendChatEmailAddresses() {
		return sendChatEmailAddresses;
	}

	public void setSendChatEmailAddresses(String sendChatEmailAddresses) {
		this.sendChatEmailAddresses = sendChatEmailAddresses;
	}

	public int getEmailRequired() {
		return emailRequired;
	}

	public void setEmailRequired(int emailRequired) {
		this.emailRequired = emailRequired;
	}

}
