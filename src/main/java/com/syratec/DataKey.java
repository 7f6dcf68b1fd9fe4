/*
 * One data_key row: id, key ciphertext and the master key that encrypted it.
 */
package com.syratec;

import lombok.Data;

@Data
public class DataKey {

    private final long id;
    private final String encryptedKey;
    private final String masterKeyName;
}
