/*
 * Stores, reads, updates and deletes one tenant's encrypted secrets, and makes sure that tenant
 * has a data key. Each public operation runs as a callback passed to odbcAccess.execute, which
 * supplies a connection. The callback builds a CustomerVaultProvider for this tenant on that
 * connection and hands the work to it. Strings and keystores are turned into bytes by
 * VaultManagerSerializerDeserializer before storing and back after reading. The overloads without
 * a privateKey pass null. Key handling looks up the tenant's domain_settings row and, when needed,
 * creates that row and then generates a data key.
 */
package com.syratec.db.vault;

import com.syratec.crypto.customer.vault.CustomerVaultProvider;
import com.syratec.crypto.customer.vault.CustomerVaultProviderFactory;
import com.re.common.ODBCAccess;

import java.security.KeyStore;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class CustomerVault implements VaultAccess
{
    /**
     * Used both to build the provider and as the id matched in the domain_settings queries.
     */
    private final long tenantId;
    private final ODBCAccess odbcAccess;

    public CustomerVault(long tenantId, ODBCAccess odbcAccess)
    {
        this.tenantId = tenantId;
        this.odbcAccess = odbcAccess;
    }

    /**
     * A new provider is built on every call; its supplier always returns the connection that
     * execute handed in, so the provider's work runs on that same connection.
     */
    private CustomerVaultProvider createVault(Connection connection)
    {
        return CustomerVaultProviderFactory.create(tenantId, () -> connection);
    }

    @Override
    public long addNewSecret(String text) throws Exception
    {
        return addNewSecret(text, null);
    }

    @Override
    public long addNewSecret(String text, byte[] privateKey) throws Exception
    {
        // Null or empty text returns -1 without opening a connection, so -1 means no secret was
        // stored.
        if (text == null || text.isEmpty())
        {
            return -1;
        }
        return odbcAccess.execute(connection -> createVault(connection)
                .addNewSecret(VaultManagerSerializerDeserializer.stringToBytes(text), privateKey));
    }

    @Override
    public long addNewKeyStore(KeyStore keyStore) throws Exception
    {
        return addNewKeyStore(keyStore, null);
    }

    @Override
    public long addNewKeyStore(KeyStore keyStore, byte[] privateKey) throws Exception
    {
        // A null keystore returns -1 the same way, without any database access.
        if (keyStore == null)
        {
            return -1;
        }
        return odbcAccess.execute(connection -> createVault(connection)
                .addNewSecret(VaultManagerSerializerDeserializer.keystoreToBytes(keyStore), privateKey));
    }

    @Override
    public void updateSecret(long vaultId, String text, byte[] privateKey) throws Exception
    {
        // The callback returns null because execute is used in its value-returning form even for
        // operations that return nothing.
        odbcAccess.execute(connection ->
        {
            createVault(connection).updateSecret(vaultId, VaultManagerSerializerDeserializer.stringToBytes(text),
                    privateKey);
            return null;

        });
    }

    @Override
    public void updateSecret(long vaultId, String text) throws Exception
    {
        updateSecret(vaultId, text, null);
    }

    @Override
    public void updateKeyStore(long vaultId, KeyStore keyStore) throws Exception
    {
        updateKeyStore(vaultId, keyStore, null);
    }

    @Override
    public void updateKeyStore(long vaultId, KeyStore keyStore, byte[] privateKey) throws Exception
    {
        odbcAccess.execute(connection ->
        {
            createVault(connection).updateSecret(vaultId, VaultManagerSerializerDeserializer.keystoreToBytes(keyStore),
                    privateKey);
            return null;
        });
    }

    @Override
    public String getSecret(long vaultId) throws Exception
    {
        return getSecret(vaultId, null);
    }

    @Override
    public String getSecret(long vaultId, byte[] privateKey) throws Exception
    {
        // A null result from the provider is passed back as null rather than raised as an error;
        // otherwise the bytes are decoded as UTF-8.
        return odbcAccess.execute(connection ->
        {
            byte[] bytes = createVault(connection).getSecret(vaultId, privateKey);
            if (bytes == null)
            {
                return null;
            }
            return VaultManagerSerializerDeserializer.bytesToString(bytes);
        });
    }

    @Override
    public KeyStore getKeyStore(long vaultId) throws Exception
    {
        return getKeyStore(vaultId, null);
    }

    @Override
    public KeyStore getKeyStore(long vaultId, byte[] privateKey) throws Exception
    {
        // The stored bytes must start with the keystore marker byte, so reading a text secret
        // through this method is rejected unless its first byte happens to equal that marker.
        return odbcAccess.execute(connection ->
        {
            byte[] bytes = createVault(connection).getSecret(vaultId, privateKey);
            if (bytes == null)
            {
                return null;
            }
            return VaultManagerSerializerDeserializer.bytesToKeyStore(bytes);
        });
    }

    @Override
    public void deleteSecret(long vaultId) throws Exception
    {
        odbcAccess.execute(connection ->
        {
            createVault(connection).deleteSecret(vaultId);
            return null;
        });
    }

    /**
     * Returns true only when domain_settings has a row whose id equals tenantId and whose
     * data_key_fk is set.
     */
    private boolean tenantKeyExists(Connection connection) throws Exception
    {
        try (PreparedStatement preparedStatement =
                connection.prepareStatement("SELECT id FROM domain_settings WHERE id = ? AND data_key_fk IS NOT NULL"))
        {
            preparedStatement.setLong(1, tenantId);
            try(ResultSet resultSet = preparedStatement.executeQuery())
            {
                // At most one row is expected per tenant id.
                return resultSet.next();
            }
        }
    }

    @Override
    public boolean keyExists() throws Exception
    {
        return odbcAccess.execute(this::tenantKeyExists);
    }

    /**
     * There are three outcomes, all on the one connection from a single execute call. With a key
     * already present, nothing happens. With a tenant row but a null data_key_fk, a key is
     * generated. With no tenant row, one is inserted first and the key is generated only if the
     * insert affected a row. For example, a tenant with no row runs the INSERT, gets 1 from
     * executeUpdate, and then generates the key.
     */
    @Override
    public void ensureKeyExists(String originCode) throws Exception
    {
        odbcAccess.execute(connection ->
        {
            if (!tenantKeyExists(connection))
            {
                boolean rowExists;
                try (PreparedStatement selectStatement =
                        connection.prepareStatement("SELECT id FROM domain_settings WHERE id = ?"))
                {
                    selectStatement.setLong(1, tenantId);
                    try (ResultSet resultSet = selectStatement.executeQuery())
                    {
                        rowExists = resultSet.next();
                    }
                }
                // The row exists, but its data_key_fk is null, so only the key is missing.
                if (rowExists)
                {
                    createVault(connection).generateNewDataKey(originCode);
                    return null;
                }
                // The inserted row carries only the id; when executeUpdate reports 0 affected
                // rows, no key is generated and the method still returns normally.
                try (PreparedStatement preparedStatement =
                        connection.prepareStatement("INSERT INTO domain_settings(id) VALUES(?)"))
                {
                    preparedStatement.setLong(1, tenantId);
                    if (preparedStatement.executeUpdate() > 0)
                    {
                        createVault(connection).generateNewDataKey(originCode);
                    }
                }
            }
            return null;
        });
    }
}
