package com.syratec.api;

/**
 * What an SMS service order asks for.
 */
public enum OrderType {
    /**
     * Only these two kinds are defined. OrderRequest carries one of them as its type.
     */
    ENABLE_SMS,
    DISABLE_SMS
}
