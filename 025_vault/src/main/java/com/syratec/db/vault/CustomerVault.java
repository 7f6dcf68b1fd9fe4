/*
 * A tenant-scoped VaultAccess that stores strings and PKCS12 keystores as byte secrets through a
 * provider from CustomerVaultProviderFactory.create for this tenant. Each operation runs inside
 * odbcAccess.execute, and the provider gets a supplier returning that same connection. Adding a
 * secret also stamps the new secret_vault row with the tenant id. When auto-commit is reported as
 * "true", the add and the stamp are wrapped in one manual transaction. Key checks and creation go
 * through the domain_settings row whose id equals the tenant id.
 */
package com.syratec.db.vault;

import com.syratec.crypto.customer.vault.CustomerVaultProvider;
import com.syratec.crypto.customer.vault.CustomerVaultProviderFactory;
import com.re.common.ODBCAccess;

import java.security.KeyStore;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class CustomerVault implements VaultAccess {

    private final long tenantId;

    private final ODBCAccess odbcAccess;

    public CustomerVault(long tenantId, ODBCAccess odbcAccess) {
        this.tenantId = tenantId;
        this.odbcAccess = odbcAccess;
    }

    /**
     * A new provider is made for every call and bound to the connection that execute supplied, so
     * the vault work and the tenant-id update share one connection.
     */
    private CustomerVaultProvider createVault(Connection connection) {
        return CustomerVaultProviderFactory.create(tenantId, () -> connection);
    }

    @Override
    public long addNewSecret(String secret) throws Exception {
        return addNewSecret(secret, null);
    }

    @Override
    public long addNewSecret(String secret, byte[] aad) throws Exception {
        // Null or empty input stores nothing and yields -1, the same value the transactional path
        // returns on failure.
        if (secret == null || secret.isEmpty()) {
            return -1;
        }
        // getAutoCommit returns a string, and only the exact text "true" selects the transactional
        // path; any other value, including null, runs the plain path.
        String commit = odbcAccess.getAutoCommit();
        long vaultId;
        if("true".equals(commit)) {
            vaultId = addNewSecretInTransaction(VaultManagerSerializerDeserializer.stringToBytes(secret), aad);
        } else {
            vaultId = addNewSecretWithoutTransaction(VaultManagerSerializerDeserializer.stringToBytes(secret), aad);
        }
        return vaultId;
    }

    /**
     * Used when auto-commit is not reported as "true": the provider's id is returned whether or
     * not the tenant-id update changed a row.
     */
    private long addNewSecretWithoutTransaction(byte[] secret, byte[] aad) throws Exception {
        return (long) odbcAccess.execute(conn -> {
            long id = createVault(conn).addNewSecret(secret, aad);
            updateTenantId(conn, id);
            return id;
        });
    }

    /**
     * Turns auto-commit off, adds the secret and stamps the tenant id, and yields -1 unless both
     * steps succeed. The finally block commits only for a positive id and rolls back when the
     * commit was skipped or returned false. It then restores auto-commit to true and closes
     * odbcAccess. If execute throws, vaultId stays -1, so the work is rolled back before the
     * exception propagates.
     */
    private long addNewSecretInTransaction(byte[] secret, byte[] aad) throws Exception {
        long vaultId = -1;
        try {
            odbcAccess.setAutoCommit(false);
            vaultId = (long) odbcAccess.execute(conn -> {
                long id = createVault(conn).addNewSecret(secret, aad);
                boolean result = false;
                // A non-positive id from the provider skips the update, so result stays false and
                // -1 is returned.
                if(id>0){
                    result = updateTenantId(conn, id);
                }
                if(result){
                    return id;
                }
                return -1l;
            });
        } finally {
            boolean status = false;
            if(vaultId > 0){
                status = odbcAccess.commit();
            }
            if(!status) {
                odbcAccess.rollback();
            }
            odbcAccess.setAutoCommit(true);
            odbcAccess.close();
        }
        return vaultId;
    }

    @Override
    public long addNewKeyStore(KeyStore keyStore) throws Exception {
        return addNewKeyStore(keyStore, null);
    }

    @Override
    public long addNewKeyStore(KeyStore keyStore, byte[] aad) throws Exception {
        if (keyStore == null) {
            return -1;
        }
        // Keystores take the same auto-commit decision as strings, after keystoreToBytes has
        // prefixed the marker byte.
        String commit = odbcAccess.getAutoCommit();
        long vaultId;
        if("true".equals(commit)) {
            vaultId = addNewSecretInTransaction(VaultManagerSerializerDeserializer.keystoreToBytes(keyStore), aad);
        } else {
            vaultId = addNewSecretWithoutTransaction(VaultManagerSerializerDeserializer.keystoreToBytes(keyStore), aad);
        }
        return vaultId;
    }

    @Override
    public void updateSecret(long secretId, String secret, byte[] aad) throws Exception {
        // Replaces the stored bytes for secretId; unlike adds, this does no tenant-id update and
        // no transaction handling.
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
        // A missing secret (null bytes from the provider) comes back as null rather than an empty
        // string.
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
        // Null bytes give null; non-null bytes must start with the PKCS12 marker, or
        // bytesToKeyStore throws.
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
     * True when this tenant's settings row exists and already references a data key; a missing row
     * and a null data_key_fk both give false.
     */
    private boolean tenantKeyExists(Connection conn) throws Exception {
        try (PreparedStatement stmt = conn.prepareStatement("SELECT id FROM domain_settings WHERE id = ? AND data_key_fk IS NOT NULL")) {
            stmt.setLong(1, tenantId);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next();
            }
        }
    }

    @Override
    public boolean keyExists() throws Exception {
        return (boolean) odbcAccess.execute(this::tenantKeyExists);
    }

    @Override
    public void ensureKeyExists(String masterKeyName) throws Exception {
        // The existence check and insert run on one connection; the key is generated for an existing
        // settings row that has none, or when the insert actually added the row.
        odbcAccess.execute(conn -> {
            if (tenantKeyExists(conn)) {
                return null;
            }
            try (PreparedStatement stmt = conn.prepareStatement("SELECT id FROM domain_settings WHERE id = ?")) {
                stmt.setLong(1, tenantId);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        createVault(conn).generateNewDataKey(masterKeyName);
                        return null;
                    }
                }
            }
            try (PreparedStatement stmt = conn.prepareStatement("INSERT INTO domain_settings(id) VALUES(?)")) {
                stmt.setLong(1, tenantId);
                if (stmt.executeUpdate() > 0) {
                    createVault(conn).generateNewDataKey(masterKeyName);
                }
            }
            return null;
        });
    }

    /**
     * Sets tenantId on the secret_vault row with the given id and returns true when at least one
     * row changed, so an unknown id gives false.
     */
    private boolean updateTenantId(Connection conn, long vaultId) throws SQLException {
        try (PreparedStatement stmt = conn.prepareStatement("UPDATE secret_vault s SET s.tenantId = ? where s.id = ?")) {
            stmt.setLong(1, tenantId);
            stmt.setLong(2, vaultId);
            return stmt.executeUpdate() > 0;
        }
    }
}
