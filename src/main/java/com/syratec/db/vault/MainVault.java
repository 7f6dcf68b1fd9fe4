/*
 * Provides the same secret operations as the tenant vault, but on the main vault provider created
 * by createMain, with no tenant id involved. Every operation runs as a callback inside
 * odbcAccess.execute on the connection it supplies. Strings and keystores are converted to bytes
 * by VaultManagerSerializerDeserializer. The overloads without a privateKey pass null. The key
 * check looks at key_holder, and ensureKeyExists generates a data key from the given pass phrase
 * only when that check finds none.
 */
package com.syratec.db.vault;

import com.syratec.crypto.customer.vault.CustomerVaultProvider;
import com.syratec.crypto.customer.vault.CustomerVaultProviderFactory;
import com.re.common.ODBCAccess;

import java.security.KeyStore;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class MainVault implements VaultAccess
{
    private final ODBCAccess odbcAccess;

    public MainVault(ODBCAccess odbcAccess)
    {
        this.odbcAccess = odbcAccess;
    }

    /**
     * A new main-vault provider is built on every call and bound to the connection that execute
     * supplied; unlike the tenant version, no tenant id is passed.
     */
    private CustomerVaultProvider createVault(Connection connection)
    {
        return CustomerVaultProviderFactory.createMain(() -> connection);
    }

    @Override
    public long addNewSecret(String text) throws Exception
    {
        return addNewSecret(text, null);
    }

    @Override
    public long addNewSecret(String text, byte[] privateKey) throws Exception
    {
        // Null or empty text returns -1 without any database access.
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
        // A null keystore also yields -1 and skips the database.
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
        // The callback returns null only to fit execute's value-returning form.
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
        // A null byte array from the provider becomes a null string instead of an error.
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
        // The bytes are rebuilt into a PKCS12 keystore; a null result from the provider returns
        // null.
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
     * The query does not filter by id, so any single key_holder row with a non-null data_key_fk
     * makes this true.
     */
    private boolean masterKeyExists(Connection connection) throws Exception
    {
        try(PreparedStatement preparedStatement =
                connection.prepareStatement("SELECT id FROM key_holder WHERE data_key_fk IS NOT NULL"))
        {
            try(ResultSet resultSet = preparedStatement.executeQuery())
            {
                return resultSet.next();
            }
        }
    }

    @Override
    public boolean keyExists() throws Exception
    {
        return odbcAccess.execute(this::masterKeyExists);
    }

    /**
     * The argument is passed to generateNewDataKey as a pass phrase. The existence check and the
     * generation share one connection within a single execute call.
     */
    @Override
    public void ensureKeyExists(String passPhrase) throws Exception
    {
        odbcAccess.execute(connection ->
        {
            if (!masterKeyExists(connection))
            {
                createVault(connection).generateNewDataKey(passPhrase);
            }
            return null;
        });
    }
}
