/*
 * Maps a JWT algorithm name to a factory that builds an auth0 Algorithm from a public key alone.
 * The table is filled once in the static block, and create looks the name up, applies the factory,
 * and rejects unknown names or null results.
 */
package com.syratec.jwt;

import com.auth0.jwt.algorithms.Algorithm;

import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.lang3.Validate;

public final class Algorithms {
    private static final Map<String, Function<PublicKey, Algorithm>> algorithms;

    public static Algorithm create(String algorithmName, PublicKey publicKey) {
        Validate.notBlank(algorithmName, "Algorithm is required");
        Validate.notNull(publicKey, "Public key is required");
        // The lookup is exact and case-sensitive, so names such as "rs256" or "HS256" find no
        // entry and raise IllegalArgumentException.
        var producer = algorithms.get(algorithmName);
        if (producer == null) {
            throw new IllegalArgumentException("Unsupported algorithm: " + algorithmName);
        }
        var algorithm = producer.apply(publicKey);
        if (algorithm == null) {
            throw new IllegalStateException("Unable to get algorithm: " + algorithmName);
        }
        return algorithm;
    }

    private Algorithms() {
    }

    static {
        algorithms = new HashMap<>();
        // Each factory casts the key to the EC or RSA interface, so an RSA key passed with "ES256"
        // fails with ClassCastException; the private key is always passed as null.
        algorithms.put("ES256", key -> Algorithm.ECDSA256((ECPublicKey) key, null));
        algorithms.put("ES384", key -> Algorithm.ECDSA384((ECPublicKey) key, null));
        algorithms.put("ES512", key -> Algorithm.ECDSA512((ECPublicKey) key, null));
        algorithms.put("RS256", key -> Algorithm.RSA256((RSAPublicKey) key, null));
        algorithms.put("RS384", key -> Algorithm.RSA384((RSAPublicKey) key, null));
        algorithms.put("RS512", key -> Algorithm.RSA512((RSAPublicKey) key, null));
    }
}
