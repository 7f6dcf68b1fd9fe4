/*
 * Implements envelope encryption over JDBC. generateNewDataKey makes a random AES-256 key, wraps
 * it with a master key from the key store, stores it in data_key and makes it current.
 * addNewSecret and updateSecret encrypt under the current data key with a fresh IV and store that
 * key's id next to the ciphertext. getSecret decrypts with the key id stored on the row, so
 * secrets written before a key rotation still read. Subclasses change the owner and the
 * current-key pointer through three protected hooks. Connections come from the supplier and are
 * not closed here; only statements and result sets are.
 */
package com.syratec.crypto.customer.vault.impl;

import com.syratec.crypto.EncryptionException;
import com.syratec.crypto.customer.vault.CustomerVaultProvider;
import com.syratec.crypto.customer.vault.VaultException;
import com.syratec.foundation.env.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Base64;
import java.util.function.Supplier;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Vault provider on the main data key (key_holder.data_key_fk). Data keys are AES-256 keys stored
 * in data_key wrapped (AES-GCM) under a master key; secrets are stored in secret_vault encrypted
 * (AES-GCM) with the data key and the caller's aad. Master keys are secret key entries of a local
 * key store (PKCS12 or JCEKS; alias = master key name) whose path and password are read from the
 * settings VAULT_KEYSTORE and VAULT_KEYSTORE_PASSWORD (system property, then environment variable).
 */
public class MainVaultProviderImpl implements CustomerVaultProvider
{
    public static final String KEYSTORE_SETTING = "VAULT_KEYSTORE";
    public static final String KEYSTORE_PASSWORD_SETTING = "VAULT_KEYSTORE_PASSWORD";

    /**
     * GCM needs no padding, and the stored ciphertext is the input plus a 16-byte tag
     * (TAG_LENGTH_BITS / 8).
     */
    private static final String CIPHER = "AES/GCM/NoPadding";
    /**
     * Each encryption draws a fresh random 12-byte IV. Reusing an IV under the same GCM key would
     * break both confidentiality and the tag check.
     */
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;
    private static final int DATA_KEY_BITS = 256;
    /**
     * One shared generator supplies both the IVs and the data key material.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Supplier<Connection> connectionSupplier;

    public MainVaultProviderImpl(Supplier<Connection> connectionSupplier)
    {
        this.connectionSupplier = connectionSupplier;
    }

    /**
     * Owner of the data keys and secrets: null for the main vault (data_key.domain_fk and
     * secret_vault.tenantId are NULL).
     */
    protected Long getTenantId()
    {
        return null;
    }

    /**
     * @return the id of the current data key, or null when none was generated yet
     */
    protected Long findDataKeyId(Connection connection) throws SQLException
    {
        // With several key_holder rows holding a key, the one with the lowest id wins, and the
        // ordering keeps that pick stable.
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT data_key_fk FROM key_holder WHERE data_key_fk IS NOT NULL ORDER BY id LIMIT 1");
             ResultSet rs = ps.executeQuery())
        {
            return rs.next() ? rs.getLong(1) : null;
        }
    }

    protected void setDataKeyId(Connection connection, long dataKeyId) throws SQLException
    {
        // The update has no WHERE clause, so it points every key_holder row at the new key. The
        // insert below runs only when the table has no rows.
        try (PreparedStatement ps = connection.prepareStatement("UPDATE key_holder SET data_key_fk = ?"))
        {
            ps.setLong(1, dataKeyId);
            if (ps.executeUpdate() > 0)
            {
                return;
            }
        }
        try (PreparedStatement ps = connection.prepareStatement("INSERT INTO key_holder(data_key_fk) VALUES (?)"))
        {
            ps.setLong(1, dataKeyId);
            ps.executeUpdate();
        }
    }

    private void setTenantId(PreparedStatement ps, int index) throws SQLException
    {
        // For the main vault the value is a typed SQL NULL. MySQL's null-safe "<=>" then matches
        // rows whose tenantId is NULL, which a plain "=" would never match.
        if (getTenantId() == null)
        {
            ps.setNull(index, Types.BIGINT);
        }
        else
        {
            ps.setLong(index, getTenantId());
        }
    }

    @Override
    public long addNewSecret(byte[] secret, byte[] aad) throws VaultException
    {
        Connection connection = connectionSupplier.get();
        try
        {
            // If no data key exists yet, this throws a VaultException. The catch below does not
            // list VaultException, so it reaches the caller unwrapped; generateNewDataKey must
            // have run first.
            long dataKeyId = currentDataKeyId(connection);
            byte[] iv = randomIv();
            // The aad is bound into the tag, so getSecret must pass the same bytes (or null both
            // times). For example, a 10-byte secret is stored as 26 bytes: 10 of ciphertext plus
            // the 16-byte tag.
            byte[] ciphertext = crypt(Cipher.ENCRYPT_MODE, loadDataKey(connection, dataKeyId), iv, aad, secret);
            try (PreparedStatement ps = connection.prepareStatement(
                    "INSERT INTO secret_vault(tenantId, data_key_fk, iv, ciphertext) VALUES (?, ?, ?, ?)",
                    Statement.RETURN_GENERATED_KEYS))
            {
                setTenantId(ps, 1);
                ps.setLong(2, dataKeyId);
                ps.setBytes(3, iv);
                ps.setBytes(4, ciphertext);
                ps.executeUpdate();
                // Reading the new id relies on RETURN_GENERATED_KEYS being requested when the
                // statement was prepared.
                try (ResultSet rs = ps.getGeneratedKeys())
                {
                    if (!rs.next())
                    {
                        throw new VaultException("No id returned for the new secret");
                    }
                    return rs.getLong(1);
                }
            }
        }
        catch (SQLException | GeneralSecurityException | EncryptionException e)
        {
            throw new VaultException("Cannot add secret: " + e.getMessage(), e);
        }
    }

    @Override
    public void updateSecret(long id, byte[] secret, byte[] aad) throws VaultException
    {
        Connection connection = connectionSupplier.get();
        try
        {
            // An update always re-encrypts under the current data key. After a key rotation,
            // updating a secret moves it onto the new key and rewrites its data_key_fk.
            long dataKeyId = currentDataKeyId(connection);
            byte[] iv = randomIv();
            byte[] ciphertext = crypt(Cipher.ENCRYPT_MODE, loadDataKey(connection, dataKeyId), iv, aad, secret);
            try (PreparedStatement ps = connection.prepareStatement(
                    "UPDATE secret_vault SET data_key_fk = ?, iv = ?, ciphertext = ? WHERE id = ? AND tenantId <=> ?"))
            {
                ps.setLong(1, dataKeyId);
                ps.setBytes(2, iv);
                ps.setBytes(3, ciphertext);
                ps.setLong(4, id);
                setTenantId(ps, 5);
                // Zero rows means no secret with this id belongs to this owner. Another tenant's
                // secret with the same id counts as missing.
                if (ps.executeUpdate() == 0)
                {
                    throw new VaultException("Secret not found: " + id);
                }
            }
        }
        catch (SQLException | GeneralSecurityException | EncryptionException e)
        {
            throw new VaultException("Cannot update secret " + id + ": " + e.getMessage(), e);
        }
    }

    @Override
    public byte[] getSecret(long id, byte[] aad) throws VaultException
    {
        Connection connection = connectionSupplier.get();
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT data_key_fk, iv, ciphertext FROM secret_vault WHERE id = ? AND tenantId <=> ?"))
        {
            ps.setLong(1, id);
            setTenantId(ps, 2);
            long dataKeyId;
            byte[] iv;
            byte[] ciphertext;
            try (ResultSet rs = ps.executeQuery())
            {
                if (!rs.next())
                {
                    // A missing row gives null instead of an exception, as the interface promises.
                    return null;
                }
                dataKeyId = rs.getLong(1);
                iv = rs.getBytes(2);
                ciphertext = rs.getBytes(3);
            }
            // Decrypts with the key recorded on the row, not the current key. A wrong aad or a
            // changed row fails the tag check with a GeneralSecurityException, which becomes a
            // VaultException.
            return crypt(Cipher.DECRYPT_MODE, loadDataKey(connection, dataKeyId), iv, aad, ciphertext);
        }
        catch (SQLException | GeneralSecurityException | EncryptionException e)
        {
            throw new VaultException("Cannot read secret " + id + ": " + e.getMessage(), e);
        }
    }

    @Override
    public void deleteSecret(long id) throws VaultException
    {
        try (PreparedStatement ps = connectionSupplier.get().prepareStatement(
                "DELETE FROM secret_vault WHERE id = ? AND tenantId <=> ?"))
        {
            ps.setLong(1, id);
            setTenantId(ps, 2);
            // Deleting a missing or foreign id changes no rows and raises no error.
            ps.executeUpdate();
        }
        catch (SQLException e)
        {
            throw new VaultException("Cannot delete secret " + id + ": " + e.getMessage(), e);
        }
    }

    @Override
    public void generateNewDataKey(String masterKeyName) throws VaultException
    {
        Connection connection = connectionSupplier.get();
        try
        {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(DATA_KEY_BITS, RANDOM);
            // Only the base64 wrapped form of the new key reaches the database; the raw key bytes
            // are never stored.
            String wrapped = encryptDataKey(keyGenerator.generateKey().getEncoded(), masterKeyName);
            try (PreparedStatement ps = connection.prepareStatement(
                    "INSERT INTO data_key(domain_fk, key_ciphertext, master_key_name, create_time, update_time) "
                            + "VALUES (?, ?, ?, NOW(), NOW())", Statement.RETURN_GENERATED_KEYS))
            {
                setTenantId(ps, 1);
                ps.setString(2, wrapped);
                ps.setString(3, masterKeyName);
                ps.executeUpdate();
                try (ResultSet rs = ps.getGeneratedKeys())
                {
                    if (!rs.next())
                    {
                        throw new VaultException("No id returned for the new data key");
                    }
                    // Earlier data_key rows are left in place, so secrets that still point to them
                    // keep decrypting after the switch.
                    setDataKeyId(connection, rs.getLong(1));
                }
            }
        }
        catch (SQLException | GeneralSecurityException | EncryptionException e)
        {
            throw new VaultException("Cannot generate data key: " + e.getMessage(), e);
        }
    }

    private long currentDataKeyId(Connection connection) throws SQLException, VaultException
    {
        Long dataKeyId = findDataKeyId(connection);
        if (dataKeyId == null)
        {
            // For the main vault the tenant is null, so the message reads "No data key exists for
            // tenant null".
            throw new VaultException("No data key exists for tenant " + getTenantId());
        }
        return dataKeyId;
    }

    private SecretKey loadDataKey(Connection connection, long dataKeyId)
            throws SQLException, EncryptionException
    {
        // The key is looked up by id only, without the owner filter used on secret_vault.
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT key_ciphertext, master_key_name FROM data_key WHERE id = ?"))
        {
            ps.setLong(1, dataKeyId);
            try (ResultSet rs = ps.executeQuery())
            {
                if (!rs.next())
                {
                    throw new EncryptionException("Data key not found: " + dataKeyId);
                }
                // Nothing is cached: each call reloads the key store and unwraps the data key
                // again.
                return new SecretKeySpec(decryptDataKey(rs.getString(1), rs.getString(2)), "AES");
            }
        }
    }

    private static byte[] randomIv()
    {
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        return iv;
    }

    private static byte[] crypt(int mode, Key key, byte[] iv, byte[] aad, byte[] input) throws GeneralSecurityException
    {
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(mode, key, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
        // Data key wrapping passes a null aad, so no extra data is bound into the tag for it.
        if (aad != null)
        {
            cipher.updateAAD(aad);
        }
        // In decrypt mode, doFinal checks the tag before returning any plaintext, and a mismatch
        // throws.
        return cipher.doFinal(input);
    }

    /**
     * Unwraps a data key stored as base64(iv || AES-GCM ciphertext) under the named master key.
     */
    protected static byte[] decryptDataKey(String encryptedKey, String masterKeyName) throws EncryptionException
    {
        try
        {
            // Layout: 12 IV bytes, then the ciphertext with its tag. A 32-byte data key becomes 12
            // + 32 + 16 = 60 bytes, which is 80 base64 characters.
            ByteBuffer buffer = ByteBuffer.wrap(Base64.getDecoder().decode(encryptedKey));
            byte[] iv = new byte[IV_LENGTH];
            // Input shorter than 12 bytes throws BufferUnderflowException, and bad base64 throws
            // IllegalArgumentException. Both are runtime exceptions and are turned into
            // EncryptionException below.
            buffer.get(iv);
            byte[] ciphertext = new byte[buffer.remaining()];
            buffer.get(ciphertext);
            return crypt(Cipher.DECRYPT_MODE, getMasterKey(masterKeyName), iv, null, ciphertext);
        }
        catch (GeneralSecurityException | RuntimeException e)
        {
            throw new EncryptionException("Cannot decrypt data key with master key " + masterKeyName, e);
        }
    }

    /**
     * Wraps a data key under the named master key as base64(iv || AES-GCM ciphertext).
     */
    protected static String encryptDataKey(byte[] dataKey, String masterKeyName) throws EncryptionException
    {
        try
        {
            // Wrapping uses its own fresh IV, stored in front of the ciphertext so decryptDataKey
            // can split it off again.
            byte[] iv = randomIv();
            byte[] ciphertext = crypt(Cipher.ENCRYPT_MODE, getMasterKey(masterKeyName), iv, null, dataKey);
            return Base64.getEncoder().encodeToString(
                    ByteBuffer.allocate(iv.length + ciphertext.length).put(iv).put(ciphertext).array());
        }
        catch (GeneralSecurityException e)
        {
            throw new EncryptionException("Cannot encrypt data key with master key " + masterKeyName, e);
        }
    }

    private static Key getMasterKey(String masterKeyName) throws EncryptionException
    {
        String path = Environment.getInstance().getProperty(KEYSTORE_SETTING, null);
        // A missing key store path fails before any password is read or any file is opened.
        if (path == null)
        {
            throw new EncryptionException("No master key store: set " + KEYSTORE_SETTING);
        }
        // A missing password defaults to empty. The same password opens both the store and the key
        // entry.
        char[] password = Environment.getInstance().getProperty(KEYSTORE_PASSWORD_SETTING, "").toCharArray();
        try
        {
            // KeyStore.getInstance(File, char[]) detects the store type from the file. getKey
            // returns null for an unknown alias, which fails the check below, and so does a
            // non-secret entry.
            Key key = KeyStore.getInstance(new File(path), password).getKey(masterKeyName, password);
            if (!(key instanceof SecretKey))
            {
                // This EncryptionException is not among the types caught below, so it reaches the
                // caller with its own message.
                throw new EncryptionException("Master key not found in " + path + ": " + masterKeyName);
            }
            // Only the raw encoded bytes are kept, used as an AES key whatever algorithm the entry
            // was stored under.
            return new SecretKeySpec(key.getEncoded(), "AES");
        }
        catch (IOException | GeneralSecurityException e)
        {
            throw new EncryptionException("Cannot read master key " + masterKeyName + " from " + path, e);
        }
    }
}
