package com.syratec.foundation.login;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.GeneralSecurityException;

import org.junit.jupiter.api.Test;

class HashUtilsTest {

    /** PBKDF2WithHmacSHA1("secret1", salt, 1000 iterations, 24 bytes), made with Python's hashlib. */
    private static final String HASH = "1000:f2a85661f43b53e6bc49a6782ced5c34:"
        + "61b0fc2f0580087f267a182f7593a1b52081c2787aef82f1";

    @Test
    void verifiesSaltedPbkdf2Hash() throws Exception {
        assertTrue(HashUtils.verifyPassword(HASH, "secret1"));
        assertFalse(HashUtils.verifyPassword(HASH, "secret2"));
        assertThrows(GeneralSecurityException.class, () -> HashUtils.verifyPassword("plain-text", "secret1"));
    }
}
