package com.syratec.foundation.login;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.HexFormat;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Salted PBKDF2 password hashes stored as "iterations:salt:hash" (salt and hash in hex,
 * PBKDF2WithHmacSHA1, hash length = length of the stored hash).
 */
public final class HashUtils {

    private static final String ALGORITHM = "PBKDF2WithHmacSHA1";

    private HashUtils() {
    }

    /**
     * False for a null hash or password; a stored hash that is not "iterations:salt:hash" throws.
     */
    public static boolean verifyPassword(String storedHash, String plainPassword) throws GeneralSecurityException {
        if (storedHash == null || plainPassword == null) {
            return false;
        }
        // split drops trailing empty parts, so "1000:ab:" has two parts and is rejected.
        final String[] parts = storedHash.split(":");
        if (parts.length != 3) {
            throw new GeneralSecurityException("Password hash is not iterations:salt:hash");
        }
        final byte[] salt;
        final byte[] hash;
        final int iterations;
        try {
            iterations = Integer.parseInt(parts[0]);
            salt = HexFormat.of().parseHex(parts[1]);
            hash = HexFormat.of().parseHex(parts[2]);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("Password hash is not iterations:salt:hash", e);
        }
        // Key length follows the stored hash: a 20-byte hash gives 160 bits. An empty salt, an
        // empty hash or a non-positive iteration count makes PBEKeySpec throw
        // IllegalArgumentException here, outside the catch.
        final PBEKeySpec spec = new PBEKeySpec(plainPassword.toCharArray(), salt, iterations, hash.length * 8);
        final byte[] computed = SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).getEncoded();
        return MessageDigest.isEqual(hash, computed);
    }
}
