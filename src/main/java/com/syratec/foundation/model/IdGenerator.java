package com.syratec.foundation.model;

import java.util.UUID;

/**
 * Static helper only; each id is a random version 4 UUID.
 */
public final class IdGenerator {

    private IdGenerator() {
    }

    /**
     * A new random unique id (UUID text, 36 characters).
     */
    public static String generate() {
        return UUID.randomUUID().toString();
    }
}
