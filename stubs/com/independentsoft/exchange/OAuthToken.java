/*
 * Local stand-in for the commercial Exchange Web Services client (com.independentsoft.exchange),
 * which no registry serves. Only the calls this project makes; it speaks EWS SOAP over HTTPS.
 */
package com.independentsoft.exchange;

/**
 * An OAuth 2 access token, sent as a bearer token.
 */
public class OAuthToken {

    private final String accessToken;

    public OAuthToken(String accessToken) {
        this.accessToken = accessToken;
    }

    String getAccessToken() {
        return accessToken;
    }
}
