/*
 * Carries one domain's cloud connection data: endpoints, client credentials, auth type, and the
 * environment id and version that make up the factory's cache key.
 */
package com.renbelio.adminconsole.cloud;

import com.syratec.service.client.auth.AuthType;

import org.apache.commons.lang3.StringUtils;

public class CloudSettings {
    Long envId;
    AuthType authType;
    String serviceUri;
    String authUri;
    String clientId;
    String secret;
    String envVersion;

    public Long getEnvId() {
        return envId;
    }

    public void setEnvId(Long envId) {
        this.envId = envId;
    }

    public AuthType getAuthType() {
        return authType;
    }

    public void setAuthType(AuthType authType) {
        this.authType = authType;
    }

    public String getServiceUri() {
        return serviceUri;
    }

    public void setServiceUri(String serviceUri) {
        this.serviceUri = serviceUri;
    }

    public String getAuthUri() {
        return authUri;
    }

    public void setAuthUri(String authUri) {
        this.authUri = authUri;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getEnvVersion() {
        return envVersion;
    }

    public void setEnvVersion(String envVersion) {
        this.envVersion = envVersion;
    }

    /**
     * Requires the service URI, auth URI, client id and secret to be non-null and not only
     * whitespace. Env id, version and auth type are not checked, so a valid object can still carry
     * a null cache-key part.
     */
    public boolean isValid() {
        if (StringUtils.isAnyBlank(getServiceUri(), getAuthUri(), getClientId(), getSecret())) {
            return false;
        }
        return true;
    }
}
