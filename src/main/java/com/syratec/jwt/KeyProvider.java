package com.syratec.jwt;

import com.auth0.jwk.JwkException;
import com.auth0.jwk.JwkProvider;
import com.auth0.jwk.JwkProviderBuilder;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.PublicKey;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Public signing keys from a JWKS document, one cached provider per JWKS URI.
 */
public final class KeyProvider {
    /**
     * 120 seconds in milliseconds, 120000, used as both connect and read timeout.
     */
    private static final int TIMEOUT = (int) TimeUnit.SECONDS.toMillis(120L);
    private static final Map<String, JwkProvider> PROVIDERS = new ConcurrentHashMap<>();

    private KeyProvider() {
    }

    private static JwkProvider createProvider(String jwksUri) {
        try {
            // Up to 10 keys kept for 5 minutes; an uncached key id fetches the JWKS again.
            return new JwkProviderBuilder(new URL(jwksUri))
                .cached(10L, 5L, TimeUnit.MINUTES)
                .timeouts(TIMEOUT, TIMEOUT)
                .build();
        } catch (MalformedURLException ex) {
            throw new IllegalArgumentException("Invalid JWKS URI: " + jwksUri, ex);
        }
    }

    /**
     * The RSA or EC public key with the given key id; throws when the JWKS cannot be read or has
     * no such key.
     */
    public static PublicKey get(String jwksUri, String keyId) throws JwkException {
        // If the URI is malformed, the exception leaves the map unchanged, so each later call
        // tries again.
        return PROVIDERS.computeIfAbsent(jwksUri, KeyProvider::createProvider).get(keyId).getPublicKey();
    }
}
