/*
 * Holds the two objects the factory caches for each environment: an auth token provider, set when
 * the entry is created, and a messaging config client, which stays null until the first request
 * builds it.
 */
package com.renbelio.adminconsole.cloud;

import com.syratec.service.client.auth.AuthTokenProvider;

public class CloudServiceConfiguration {
    private MessagingConfigClient messagingConfigClient;
    private AuthTokenProvider authProvider;

    public MessagingConfigClient getCloudMessageConfigService() {
        return messagingConfigClient;
    }

    public void setCloudMessageConfigClient(MessagingConfigClient cloudMessageConfigService) {
        this.messagingConfigClient = cloudMessageConfigService;
    }

    public AuthTokenProvider getAuthProvider() {
        return authProvider;
    }

    public void setAuthProvider(AuthTokenProvider authProvider) {
        this.authProvider = authProvider;
    }
}
