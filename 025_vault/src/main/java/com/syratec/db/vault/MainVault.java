/*
 * A VaultAccess that is not tied to a tenant, backed by the provider from
 * CustomerVaultProviderFactory.createMain, with every operation run on the connection that
 * odbcAccess.execute supplies. Strings and PKCS12 keystores are turned into bytes by
 * VaultManagerSerializerDeserializer before storage and turned back after reading. Unlike the
 * tenant vault, adds stamp no row and handle no transaction; the provider's id is returned
 * directly. Key checks look at the key_holder table as a whole rather than at one row.
 */
package com.syratec.db.vault;

import com.syratec.crypto.customer.vault.CustomerVaultProvider;
import com.syratec.crypto.customer.vault.CustomerVaultProviderFactory;
import com.re.common.ODBCAccess;

import java.security.KeyStore;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class MainVault implements VaultAccess {

    private final ODBCAccess odbcAccess;

    public MainVault(ODBCAccess odbcAccess) {
        this.odbcAccess = odbcAccess;
    }

    /**
     * Bound to the connection that execute provides for the current call.
     */
    private CustomerVaultProvider createVault(Connection connection) {
        return CustomerVaultProviderFactory.createMain(() -> connection);
    }

    @Override
    public long addNewSecret(String secret) throws Exception {
        return addNewSecret(secret, null);
    }

    @Override
    public long addNewSecret(String secret, byte[] aad) throws Exception {
        // Null or empty secrets are not stored and return -1 without touching the database.
        if (secret == null || secret.isEmpty()) {
            return -1;
        }
        return (long) odbcAccess.execute(conn -> createVault(conn).addNewSecret(VaultManagerSerializerDeserializer.stringToBytes(secret), aad));
    }

    @Override
    public long addNewKeyStore(KeyStore keyStore) throws Exception {
        return addNewKeyStore(keyStore, null);
    }

    @Override
    public long addNewKeyStore(KeyStore keyStore, byte[] aad) throws Exception {
        // A null keystore returns -1; a keystore whose type is not PKCS12 makes keystoreToBytes
        // throw IllegalArgumentException.
        if (keyStore == null) {
            return -1;
        }
        return (long) odbcAccess.execute(conn -> createVault(conn).addNewSecret(VaultManagerSerializerDeserializer.keystoreToBytes(keyStore), aad));
    }

    @Override
    public void updateSecret(long secretId, String secret, byte[] aad) throws Exception {
        // Overwrites the bytes stored under secretId after encoding the string as UTF-8.
        odbcAccess.execute(conn -> {
            createVault(conn).updateSecret(secretId, VaultManagerSerializerDeserializer.stringToBytes(secret), aad);
            return null;
        });
    }

    @Override
    public void updateSecret(long secretId, String secret) throws Exception {
        updateSecret(secretId, secret, null);
    }

    @Override
    public void updateKeyStore(long vaultId, KeyStore keyStore) throws Exception {
        updateKeyStore(vaultId, keyStore, null);
    }

    @Override
    public void updateKeyStore(long vaultId, KeyStore keyStore, byte[] aad) throws Exception {
        odbcAccess.execute(conn -> {
            createVault(conn).updateSecret(vaultId, VaultManagerSerializerDeserializer.keystoreToBytes(keyStore), aad);
            return null;
        });
    }

    @Override
    public String getSecret(long vaultId) throws Exception {
        return getSecret(vaultId, null);
    }

    @Override
    public String getSecret(long vaultId, byte[] aad) throws Exception {
        // Null bytes from the provider give null; otherwise the bytes are decoded as UTF-8.
        return (String) odbcAccess.execute(conn -> {
            byte[] bytes = createVault(conn).getSecret(vaultId, aad);
            if (bytes == null) {
                return null;
            }
            return VaultManagerSerializerDeserializer.bytesToString(bytes);
        });
    }

    @Override
    public KeyStore getKeyStore(long vaultId) throws Exception {
        return getKeyStore(vaultId, null);
    }

    @Override
    public KeyStore getKeyStore(long vaultId, byte[] aad) throws Exception {
        // Null bytes give null; non-empty bytes must begin with the keystore marker byte.
        return (KeyStore) odbcAccess.execute(conn -> {
            byte[] bytes = createVault(conn).getSecret(vaultId, aad);
            if (bytes == null) {
                return null;
            }
            return VaultManagerSerializerDeserializer.bytesToKeyStore(bytes);
        });
    }

    @Override
    public void deleteSecret(long vaultId) throws Exception {
        odbcAccess.execute(conn -> {
            createVault(conn).deleteSecret(vaultId);
            return null;
        });
    }

    /**
     * True when any key_holder row has a non-null data_key_fk; no parameter is bound because the
     * check is not scoped to a tenant.
     */
    private boolean masterKeyExists(Connection conn) throws Exception {
        try (PreparedStatement stmt = conn.prepareStatement("SELECT id FROM key_holder WHERE data_key_fk IS NOT NULL");
             ResultSet rs = stmt.executeQuery()) {
            return rs.next();
        }
    }

    @Override
    public boolean keyExists() throws Exception {
        return (boolean) odbcAccess.execute(this::masterKeyExists);
    }

    @Override
    public void ensureKeyExists(String masterKeyName) throws Exception {
        // The check and the generation share one connection, and a key is generated only when no
        // key_holder row references one at check time.
        odbcAccess.execute(conn -> {
            if (!masterKeyExists(conn)) {
                createVault(conn).generateNewDataKey(masterKeyName);
            }
            return null;
        });
    }
}
