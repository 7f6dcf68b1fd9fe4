/*
 * Holds SMS opt-out settings: keyword, instruction text and frequency.
 */
package com.syratec.foundation.model;

import lombok.Data;

@Data
public class ChatSmsOptoutOptions {

    private String optOutKeyword;
    private String optOutInstruction;
    private int optOutFrequency;
}
