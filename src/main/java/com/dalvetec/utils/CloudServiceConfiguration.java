/*
 * A mutable holder of one cloud environment's settings and of the clients built from them: ids,
 * URLs and credentials, then the token provider and the message-config and order service clients.
 * No method checks or builds anything, so every getter returns what was last set, or null before
 * that.
 */
package com.dalvetec.utils;

import com.syratec.api.MessageConfigService;
import com.syratec.api.OrderService;
import com.syratec.service.client.auth.AuthTokenProvider;

/**
 * One cloud environment (cloud_env with its cloud_service row) and the clients created for it.
 * Instances are shared through the CloudServicesFactory cache.
 */
public class CloudServiceConfiguration {
	/**
	 * A boxed Long, so it stays null until setId is called, unlike the primitive ids of the change
	 * beans.
	 */
	private Long id;
	private String name;
	private String serviceBaseURL;
	private String authBaseURL;
	private String authenticationMethod;
	private String clientId;
	private String clientSecret;
	/**
	 * The fields are plain and unsynchronized, so a setter call on a shared instance changes what
	 * every holder of that instance sees.
	 */
	private AuthTokenProvider authProvider;
	private MessageConfigService cloudMessageConfigService;
	private OrderService cloudOrderService;

	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getServiceBaseURL() {
		return serviceBaseURL;
	}
	public void setServiceBaseURL(String serviceBaseURL) {
		this.serviceBaseURL = serviceBaseURL;
	}
	public String getAuthBaseURL() {
		return authBaseURL;
	}
	public void setAuthBaseURL(String authBaseURL) {
		this.authBaseURL = authBaseURL;
	}
	public void setAuthenticationMethod(String authenticationMethod) {
		this.authenticationMethod = authenticationMethod;
	}
	public String getClientId() {
		return clientId;
	}
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
	public String getClientSecret() {
		return clientSecret;
	}
	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}
	public AuthTokenProvider getAuthProvider() {
		return authProvider;
	}
	public void setAuthProvider(AuthTokenProvider authProvider) {
		this.authProvider = authProvider;
	}
	public MessageConfigService getCloudMessageConfigService() {
		return cloudMessageConfigService;
	}
	public void setCloudMessageConfigService(MessageConfigService cloudMessageConfigService) {
		this.cloudMessageConfigService = cloudMessageConfigService;
	}
	public OrderService getCloudOrderService() {
		return cloudOrderService;
	}
	public void setCloudOrderService(OrderService cloudOrderService) {
		this.cloudOrderService = cloudOrderService;
	}
}
