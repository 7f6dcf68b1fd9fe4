/*
 * Immutable snapshot of a user's id and lockout state; Lombok generates the getters, equals,
 * hashCode and toString.
 */
package com.syratec.foundation.login;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Value;

@Value
@AllArgsConstructor
public class LoginData {

    private final long userId;

    private final Instant lockoutExpiration;

    private final int lockoutCounter;

    public boolean isLocked() {
        return lockoutExpiration != null && lockoutExpiration.isAfter(Instant.now());
    }
}
