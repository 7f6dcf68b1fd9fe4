/*
 * Exposes a static helper that decrypts a data key ciphertext with its current master key and
 * encrypts the raw key bytes again with the new one, using inherited static methods.
 */
package com.syratec;

import com.syratec.crypto.EncryptionException;
import com.syratec.crypto.customer.vault.impl.MainVaultProviderImpl;

public final class VaultProviderImpl extends MainVaultProviderImpl {

    private VaultProviderImpl() {
        super(() -> null);
    }

    public static String reencryptDataKey(final String encryptedKey, final String masterKeyName,
        final String newMasterKeyName) throws EncryptionException {

        final byte[] dataKey = decryptDataKey(encryptedKey, masterKeyName);
        return encryptDataKey(dataKey, newMasterKeyName);
    }
}
