/*
 * Holds process-wide OAuth2 settings in static fields with plain getters and setters, which the
 * OAuth2 resources read on each request, so the setters must run before those requests. Unset
 * strings stay null and unset numbers stay 0.
 */
package com.renbelio.adminconsole.oauth2;

public final class OAuth2Configuration {

    private OAuth2Configuration() {}

    private static String clientRedirectUrl;

    public static String getClientRedirectUrl() {
        return clientRedirectUrl;
    }

    public static void setClientRedirectUrl(String clientRedirectUrlArg) {
        clientRedirectUrl = clientRedirectUrlArg;
    }

    /**
     * Number of random bytes in the authorization state before Base64 encoding.
     */
    private static int authorizationStateLength;

    public static int getAuthorizationStateLength() {
        return authorizationStateLength;
    }

    public static void setAuthorizationStateLength(int authorizationStateLengthArg) {
        authorizationStateLength = authorizationStateLengthArg;
    }

    /**
     * Seconds from creation until an authorization state expires.
     */
    private static int authorizationStateValidity;

    public static int getAuthorizationStateValidity() {
        return authorizationStateValidity;
    }

    public static void setAuthorizationStateValidity(int authorizationStateValidityArg) {
        authorizationStateValidity = authorizationStateValidityArg;
    }

    /**
     * Appended after "@" to the state in the authorization URL when non-empty.
     */
    private static String customStateSuffix;

    public static String getCustomStateSuffix() {
        return customStateSuffix;
    }

    public static void setCustomStateSuffix(String customStateSuffixArg) {
        customStateSuffix = customStateSuffixArg;
    }

    private static int tokenRefreshWaitTime;

    public static int getTokenRefreshWaitTime() {
        return tokenRefreshWaitTime;
    }

    public static void setTokenRefreshWaitTime(int tokenRefreshWaitTimeArg) {
        tokenRefreshWaitTime = tokenRefreshWaitTimeArg;
    }
}
