package com.syratec.crypto.customer.vault;

/**
 * Envelope encryption of secrets: each secret is encrypted with a data key, which is stored
 * wrapped under a named master key.
 */
public interface CustomerVaultProvider
{
    /**
     * Returns the new id. The same aad bytes must be passed when the secret is read back.
     */
    long addNewSecret(byte[] secret, byte[] aad) throws VaultException;

    void updateSecret(long id, byte[] secret, byte[] aad) throws VaultException;

    /**
     * @return the secret, or null when no secret is stored under this id
     */
    byte[] getSecret(long id, byte[] aad) throws VaultException;

    void deleteSecret(long id) throws VaultException;

    /**
     * Creates a new data key wrapped under the named master key and makes it the current one.
     */
    void generateNewDataKey(String masterKeyName) throws VaultException;
}
