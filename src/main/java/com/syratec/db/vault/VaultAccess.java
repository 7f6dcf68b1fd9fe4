package com.syratec.db.vault;

import java.security.KeyStore;

/**
 * Encrypted secret storage. Text and keystores share one id space, and ids returned by the add
 * methods are later passed back to update, get and delete.
 */
public interface VaultAccess
{
    /**
     * Adds new text secret, which is encrypted on the database secured storage
     * @param text secret to save
     * @return the id of the encrypted attribute in the database
     * @throws Exception
     */
    long addNewSecret(String text) throws Exception;

    /**
     * Adds new text secret, which is encrypted on the database secured storage
     * @param text secret to save
     * @param privateKey secondary key used for encryption
     * @return the id of the encrypted attribute in the database
     * @throws Exception
     */
    long addNewSecret(String text, byte[] privateKey) throws Exception;

    /**
     * Adds new keystore secret, which is encrypted on the database secured storage
     * @param keyStore secret to save
     * @return the id of the encrypted attribute in the database
     * @throws Exception
     */
    long addNewKeyStore(KeyStore keyStore) throws Exception;

    /**
     * Adds new keystore secret, which is encrypted on the database secured storage
     * @param keyStore secret to save
     * @param privateKey secondary key used for encryption
     * @return the id of the encrypted attribute in the database
     * @throws Exception
     */
    long addNewKeyStore(KeyStore keyStore, byte[] privateKey) throws Exception;

    /**
     * Updates text secret, which is encrypted on the database secured storage
     * @param vaultId is secret id in the vault
     * @param text secret to save
     * @throws Exception
     */
    void updateSecret(long vaultId, String text) throws Exception;

    /**
     * Updates text secret, which is encrypted on the database secured storage
     * @param vaultId is secret id in the vault
     * @param text secret to save
     * @param privateKey secondary key used for encryption
     * @throws Exception
     */
    void updateSecret(long vaultId, String text, byte[] privateKey) throws Exception;

    /**
     * Updates keystore secret, which is encrypted on the database secured storage
     * @param vaultId is secret id in the vault
     * @param keyStore secret to save
     * @throws Exception
     */
    void updateKeyStore(long vaultId, KeyStore keyStore) throws Exception;

    /**
     * Updates keystore secret, which is encrypted on the database secured storage
     * @param vaultId is secret id in the vault
     * @param keyStore secret to save
     * @param privateKey secondary key used for encryption
     * @throws Exception
     */
    void updateKeyStore(long vaultId, KeyStore keyStore, byte[] privateKey) throws Exception;

    /**
     * Gets an existing text secret, which is encrypted on the database secured storage
     * @param vaultId is secret id in the vault
     * @return secret string
     * @throws Exception
     */
    String getSecret(long vaultId) throws Exception;

    /**
     * Gets an existing text secret, which is encrypted on the database secured storage
     * @param vaultId is secret id in the vault
     * @param privateKey secondary key used for encryption
     * @return secret string
     * @throws Exception
     */
    String getSecret(long vaultId, byte[] privateKey) throws Exception;

    /**
     * Gets an existing keystore secret, which is encrypted on the database secured storage
     * @param vaultId is secret id in the vault
     * @return secret key store
     * @throws Exception
     */
    KeyStore getKeyStore(long vaultId) throws Exception;

    /**
     * Gets an existing keystore secret, which is encrypted on the database secured storage
     * @param vaultId is secret id in the vault
     * @param privateKey secondary key used for encryption
     * @return secret key store
     * @throws Exception
     */
    KeyStore getKeyStore(long vaultId, byte[] privateKey) throws Exception;

    /**
     * Deletes an existing secret
     * @param vaultId is secret id in the vault
     * @throws Exception
     */
    void deleteSecret(long vaultId) throws Exception;

    /**
     * Checks whether the key exists in the vault
     * @return true, if the key exists, false otherwise
     * @throws Exception
     */
    boolean keyExists() throws Exception;

    /**
     * Ensures that a key exists in the vault, creating a new one if it is missing
     * @param originCode is the associated origin code
     * @throws Exception
     */
    void ensureKeyExists(String originCode) throws Exception;
}
