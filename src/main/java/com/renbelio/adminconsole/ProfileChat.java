/*
 * Holds one chat profile's settings as plain fields and turns them into an org.json JSONObject for
 * output. The settings cover greeting and wait texts, proactive-offer thresholds, preview,
 * requeue, transcript email, comfort and auto-close messages, chatbot and SMS opt-out values. The
 * longer constructor delegates to the shorter one and then sets six routing and abandon values,
 * which the shorter one leaves at 0. The name field is set by neither constructor, so call setName
 * before toJSON if the output needs a name. Some fields have setters, some only getters, and the
 * six routing values can only be read through toJSON.
 */
package com.renbelio.adminconsole;

import org.json.JSONObject;

/**
 * Fields with getters only, from chatbotTimeoutMessage through enableChatBot, cannot change after
 * construction. The six routing fields declared last have neither getter nor setter, so toJSON is
 * the only way to read them from outside the class.
 */
public class ProfileChat {

	/**
	 * Neither constructor assigns this field, so it keeps this initializer until setName runs.
	 * toJSON always writes it under the "name" key.
	 */
	private String name = "";
	private String welcomeMessage;
	private String waitMessage;
	private String goodbyeMessage;
	private String dynamicWaitMessage;
	private String noServiceMessage;
	/**
	 * Settings such as this enable flag are ints, not booleans, and no method checks their range.
	 * Whatever number a caller passes is stored and later written to JSON unchanged.
	 */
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
	private String chatbotTimeoutMessage;
	private String transferMessage;
	private int enableCustomerRequestChatTranscript;
	private int enableComfortMessage;
	private String comfortMessage;
	private int comfortMessageTimeOut;
	private int enableAutoClose;
	private int customerIdleTimeout;
	private String autoCloseWarnMessage;
	private String autoCloseMessage;
	private int enableChatBot;
	private int smsEnabled;
	private String smsOptoutInstruction;
	private String smsOptoutKeyword;
	private int smsOptoutFrequency;
	/**
	 * This field and the five after it are assigned only by the longer constructor. An object
	 * built with the shorter constructor keeps Java's default of 0 in all six, and toJSON emits
	 * those zeros.
	 */
	private int enableRoutingAfterBusinessHours;
	private int autoAbandonTimeout;
	private int enableRoutingWhenNoAgentsAreLoggedIn;
	private int asynchronousMessagesAutoAbandonTimeout;
	private int enableRoutingABHAsyncMessages;
	private int enableRoutingNoAgentsAsyncMessages;
	
	/**
	 * Assigns every field except name and the six routing fields. The parameter order differs from
	 * the field order: chatbotTimeoutMessage and transferMessage come right after goodbyeMessage,
	 * and enableCustomerRequestChatTranscript sits between sendChatToCustomer and
	 * sendChatEmailAddresses. Arguments are positional, so swapping two neighbours of the same
	 * type compiles and stores the values in the wrong fields.
	 */
	public ProfileChat(String welcomeMessage, String waitMessage, String goodbyeMessage,
			String chatbotTimeoutMessage, String transferMessage,
			String dynamicWaitMessage, String noServiceMessage, int enableProactiveChat,
			int consecutivePagesOnly, String chatOfferCondition, String proactiveChatQuestion,
			int proactiveChatTimeSpent, int proactiveChatHoverDuration, int proactiveChatNumberOfPages,
			int proactiveChatOfferTimeout, int proactiveChatNumberOfOffer, int proactiveEstimatedWaitTime,
			int enableChatRequeue, int chatRequeueIdleTime, int sendChatToCustomer,
			int enableCustomerRequestChatTranscript, String sendChatEmailAddresses,
			int enablePreviewChat, int previewContactEditAllowed, int previewAutoAccept, int previewAutoEngage,
			String autoEngageMessage, int emailRequired, int enableComfortMessage, String comfortMessage,
			int comfortMessageTimeOut, int enableAutoClose, int customerIdleTimeout, String autoCloseWarnMessage,
			String autoCloseMessage, int enableChatBot, int smsEnabled, String smsOptoutInstruction,
			String smsOptoutKeyword, int smsOptoutFrequency) {
		
		// Plain reference and value copies with no null checks. A null String stays null and
		// affects only what toJSON emits for that key.
		this.welcomeMessage = welcomeMessage;
		this.waitMessage = waitMessage;
		this.goodbyeMessage = goodbyeMessage;
		this.chatbotTimeoutMessage = chatbotTimeoutMessage;
		this.transferMessage = transferMessage;
		this.enableCustomerRequestChatTranscript = enableCustomerRequestChatTranscript;
		this.enableComfortMessage = enableComfortMessage;
		this.comfortMessage = comfortMessage;
		this.comfortMessageTimeOut = comfortMessageTimeOut;
		this.enableAutoClose = enableAutoClose;
		this.customerIdleTimeout = customerIdleTimeout;
		this.autoCloseWarnMessage = autoCloseWarnMessage;
		this.autoCloseMessage = autoCloseMessage;
		this.enableChatBot = enableChatBot;
		this.smsEnabled = smsEnabled;
		this.smsOptoutInstruction = smsOptoutInstruction;
		this.smsOptoutKeyword = smsOptoutKeyword;
		this.smsOptoutFrequency = smsOptoutFrequency;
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

	/**
	 * Takes the same arguments as the shorter constructor plus six more.
	 * enableRoutingAfterBusinessHours and autoAbandonTimeout are inserted between
	 * chatRequeueIdleTime and sendChatToCustomer. The other four are appended after
	 * smsOptoutFrequency, so callers moving between the two constructors must shift those
	 * positions.
	 */
	public ProfileChat(String welcomeMessage, String waitMessage, String goodbyeMessage,
			String chatbotTimeoutMessage, String transferMessage,
			String dynamicWaitMessage, String noServiceMessage, int enableProactiveChat,
			int consecutivePagesOnly, String chatOfferCondition, String proactiveChatQuestion,
			int proactiveChatTimeSpent, int proactiveChatHoverDuration, int proactiveChatNumberOfPages,
			int proactiveChatOfferTimeout, int proactiveChatNumberOfOffer, int proactiveEstimatedWaitTime,
			int enableChatRequeue, int chatRequeueIdleTime, int enableRoutingAfterBusinessHours,
			int autoAbandonTimeout, int sendChatToCustomer,
			int enableCustomerRequestChatTranscript, String sendChatEmailAddresses,
			int enablePreviewChat, int previewContactEditAllowed, int previewAutoAccept, int previewAutoEngage,
			String autoEngageMessage, int emailRequired, int enableComfortMessage, String comfortMessage,
			int comfortMessageTimeOut, int enableAutoClose, int customerIdleTimeout, String autoCloseWarnMessage,
			String autoCloseMessage, int enableChatBot, int smsEnabled, String smsOptoutInstruction,
			String smsOptoutKeyword, int smsOptoutFrequency, int enableRoutingWhenNoAgentsAreLoggedIn,
			int asynchronousMessagesAutoAbandonTimeout, int enableRoutingABHAsyncMessages,
			int enableRoutingNoAgentsAsyncMessages) {
		// The delegating call must be the first statement. It passes the shared arguments in the
		// shorter constructor's order, so the two routing values taken mid-list are skipped here
		// and assigned below.
		this(welcomeMessage, waitMessage, goodbyeMessage, chatbotTimeoutMessage, transferMessage,
				dynamicWaitMessage, noServiceMessage, enableProactiveChat, consecutivePagesOnly,
				chatOfferCondition, proactiveChatQuestion, proactiveChatTimeSpent, proactiveChatHoverDuration,
				proactiveChatNumberOfPages, proactiveChatOfferTimeout, proactiveChatNumberOfOffer,
				proactiveEstimatedWaitTime, enableChatRequeue, chatRequeueIdleTime, sendChatToCustomer,
				enableCustomerRequestChatTranscript, sendChatEmailAddresses, enablePreviewChat,
				previewContactEditAllowed, previewAutoAccept, previewAutoEngage, autoEngageMessage, emailRequired,
				enableComfortMessage, comfortMessage, comfortMessageTimeOut, enableAutoClose, customerIdleTimeout,
				autoCloseWarnMessage, autoCloseMessage, enableChatBot, smsEnabled, smsOptoutInstruction,
				smsOptoutKeyword, smsOptoutFrequency);
		// These assignments run after the shorter constructor has finished and overwrite the 0
		// defaults it left. Nothing else in the class writes these six fields.
		this.enableRoutingAfterBusinessHours = enableRoutingAfterBusinessHours;
		this.autoAbandonTimeout = autoAbandonTimeout;
		this.enableRoutingWhenNoAgentsAreLoggedIn = enableRoutingWhenNoAgentsAreLoggedIn;
		this.asynchronousMessagesAutoAbandonTimeout = asynchronousMessagesAutoAbandonTimeout;
		this.enableRoutingABHAsyncMessages = enableRoutingABHAsyncMessages;
		this.enableRoutingNoAgentsAsyncMessages = enableRoutingNoAgentsAsyncMessages;
	}

	/**
	 * Builds a new JSONObject on every call whose keys spell the field names exactly, so renaming
	 * a key changes the output format. Under org.json, putting a null value removes the key
	 * instead of storing JSON null. For example, if goodbyeMessage is null, the result has no
	 * "goodbyeMessage" entry at all. Int fields are always present.
	 */
	public JSONObject toJSON()
	{
		try {
			JSONObject jsonobj = new JSONObject();
			// Reads the field directly rather than through getName. Either way it yields the
			// current name, or the initial value if setName was never called.
			jsonobj.put("name",name);
			// Entries from here through emailRequired go through the public getters. Each getter
			// returns its field unchanged, so the values match a direct field read.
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
			// From this key onward the fields are read directly. Several of them have no setter,
			// so their output is fixed by the constructor arguments.
			jsonobj.put("chatbotTimeoutMessage", chatbotTimeoutMessage);
			jsonobj.put("transferMessage", transferMessage);
			jsonobj.put("enableCustomerRequestChatTranscript", enableCustomerRequestChatTranscript);
			jsonobj.put("enableComfortMessage", enableComfortMessage);
			jsonobj.put("comfortMessage", comfortMessage);
			jsonobj.put("comfortMessageTimeOut", comfortMessageTimeOut);
			jsonobj.put("enableAutoClose", enableAutoClose);
			jsonobj.put("customerIdleTimeout", customerIdleTimeout);
			jsonobj.put("autoCloseWarnMessage", autoCloseWarnMessage);
			jsonobj.put("autoCloseMessage", autoCloseMessage);
			jsonobj.put("enableChatBot", enableChatBot);
			jsonobj.put("smsEnabled", smsEnabled);
			jsonobj.put("smsOptoutInstruction", smsOptoutInstruction);
			jsonobj.put("smsOptoutKeyword", smsOptoutKeyword);
			jsonobj.put("smsOptoutFrequency", smsOptoutFrequency);
			// The six routing and abandon values appear only here. A profile built with the
			// shorter constructor reports 0 for each.
			jsonobj.put("enableRoutingAfterBusinessHours", enableRoutingAfterBusinessHours);
			jsonobj.put("autoAbandonTimeout", autoAbandonTimeout);
			jsonobj.put("enableRoutingWhenNoAgentsAreLoggedIn", enableRoutingWhenNoAgentsAreLoggedIn);
			jsonobj.put("asynchronousMessagesAutoAbandonTimeout", asynchronousMessagesAutoAbandonTimeout);
			jsonobj.put("enableRoutingABHAsyncMessages", enableRoutingABHAsyncMessages);
			jsonobj.put("enableRoutingNoAgentsAsyncMessages", enableRoutingNoAgentsAsyncMessages);
			

			// The caller receives a new object that later edits to this profile do not affect. The
			// String values put into it are the same references held by the fields.
			return jsonobj;
		} catch (Exception e) {
			// Any exception thrown while building the object is swallowed and turned into null, so
			// callers must check the result for null before use.
			return null;
		}
	}

	public String getName() {
		return name;
	}

	/**
	 * The only way to give name a value other than its initializer. Neither constructor takes a
	 * name argument.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The accessors below return and assign fields as they are, with no validation, trimming or
	 * null handling.
	 */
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

	/**
	 * The stored int is passed through untouched. toJSON writes the same number under
	 * "enableProactiveChat".
	 */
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

	/**
	 * Stored as an int like the other flags. Any value the caller sets is kept and later
	 * serialized as given.
	 */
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

	/**
	 * The set of addresses in sendChatEmailAddresses is a single String. No method here splits or
	 * checks it.
	 */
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

	/**
	 * Getters from here through getEnableChatBot have no matching setters. The fields they return
	 * can only be set through a constructor.
	 */
	public String getChatbotTimeoutMessage() {
		return chatbotTimeoutMessage;
	}

	public String getTransferMessage() {
		return transferMessage;
	}

	public int getEnableCustomerRequestChatTranscript() {
		return enableCustomerRequestChatTranscript;
	}

	public int getEnableComfortMessage() {
		return enableComfortMessage;
	}

	public String getComfortMessage() {
		return comfortMessage;
	}

	public int getComfortMessageTimeOut() {
		return comfortMessageTimeOut;
	}

	public int getEnableAutoClose() {
		return enableAutoClose;
	}

	public int getCustomerIdleTimeout() {
		return customerIdleTimeout;
	}

	public String getAutoCloseWarnMessage() {
		return autoCloseWarnMessage;
	}

	public String getAutoCloseMessage() {
		return autoCloseMessage;
	}

	public int getEnableChatBot() {
		return enableChatBot;
	}

	/**
	 * Setters resume from smsEnabled through smsOptoutFrequency. Unlike the comfort, auto-close
	 * and chatbot fields above, the SMS opt-out settings can be changed after construction.
	 */
	public int getSmsEnabled() {
		return smsEnabled;
	}

	public void setSmsEnabled(int smsEnabled) {
		this.smsEnabled = smsEnabled;
	}

	public String getSmsOptoutInstruction() {
		return smsOptoutInstruction;
	}

	public void setSmsOptoutInstruction(String smsOptoutInstruction) {
		this.smsOptoutInstruction = smsOptoutInstruction;
	}

	public String getSmsOptoutKeyword() {
		return smsOptoutKeyword;
	}

	public void setSmsOptoutKeyword(String smsOptoutKeyword) {
		this.smsOptoutKeyword = smsOptoutKeyword;
	}

	public int getSmsOptoutFrequency() {
		return smsOptoutFrequency;
	}

	/**
	 * Changes take effect in JSON only on the next toJSON call. Objects returned earlier keep the
	 * old value.
	 */
	public void setSmsOptoutFrequency(int smsOptoutFrequency) {
		this.smsOptoutFrequency = smsOptoutFrequency;
	}
}
