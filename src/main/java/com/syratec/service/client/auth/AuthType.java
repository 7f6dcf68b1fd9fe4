package com.syratec.service.client.auth;

/**
 * Authorization scheme a service client sends its token with.
 */
public enum AuthType {
    BASIC("Basic"),
    BEARER("Bearer");

    private final String scheme;

    AuthType(String scheme) {
        this.scheme = scheme;
    }

    /**
     * The value of the Authorization header for the given token.
     */
    public String header(String token) {
        // One space separates scheme and token; for BASIC the token must already be the Base64
        // user:password pair.
        return scheme + " " + token;
    }
}
