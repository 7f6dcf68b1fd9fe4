/*
 * Maps each opt-out frequency to the integer stored in the database and back.
 */
package com.renbelio.adminconsole;

/**
 * How often the SMS opt-out instruction is sent, as stored in
 * chatsmsoptoutoptions.sms_optout_instruction_frequency.
 */
public enum OptOutFrequency {
    FIRST_MESSAGE(0),
    EVERY_MESSAGE(1),
    NEVER(2);

    private final int intVal;

    OptOutFrequency(int intVal) {
        this.intVal = intVal;
    }

    public int getIntVal() {
        return intVal;
    }

    /**
     * Linear search over the three values: fromInt(1) gives EVERY_MESSAGE, while fromInt(3) throws
     * IllegalArgumentException.
     */
    public static OptOutFrequency fromInt(int value) {
        for (OptOutFrequency frequency : values()) {
            if (frequency.intVal == value) {
                return frequency;
            }
        }
        throw new IllegalArgumentException("Unknown opt-out frequency: " + value);
    }
}
