/*
 * Stores and reads per-tenant secrets. Each public method passes a lambda to odbcAccess.execute,
 * which hands it a Connection. The lambda builds a provider for this tenant bound to that
 * connection and converts Strings to and from UTF-8 bytes. The tenantId and odbcAccess set at
 * construction are shared by every call. ensureKeyExists checks the tenant's domain_settings row
 * before it asks the provider to generate a data key.
 */
package com.syratec.db.vault;

import com.syratec.crypto.customer.vault.CustomerVaultProvider;
import com.syratec.crypto.customer.vault.CustomerVaultProviderFactory;
import com.re.common.ODBCAccess;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class CustomerVault {
    private final long tenantId;
    private final ODBCAccess odbcAccess;

    public CustomerVault(long tenantId, ODBCAccess odbcAccess) {
        this.tenantId = tenantId;
        this.odbcAccess = odbcAccess;
    }

    private byte[] toBytes(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    private String fromBytes(byte[] result) {
        return new String(result, StandardCharsets.UTF_8);
    }

    private CustomerVaultProvider createCustomerVault(Connection con) {
        // A fresh provider is built on each call. Its supplier returns the connection passed in,
        // so the provider works on the same connection the surrounding execute lambda received.
        return CustomerVaultProviderFactory.create(tenantId, () -> con);
    }

    public String getSecret(long vaultId) throws Exception {
        // Delegates with a null key; how a null key is handled is left to the provider.
        return getSecret(vaultId, null);
    }

    public String getSecret(long vaultId, byte [] key) throws Exception {
        return (String) odbcAccess.execute(con -> {
            byte[] result = createCustomerVault(con).getSecret(vaultId, key);
            // A null result from the provider maps to a null String instead of reaching fromBytes,
            // whose String constructor would throw on null.
            if (result == null) {
                return null;
            }
            return fromBytes(result);
        });
    }

    public void deleteSecret(long vaultId) throws Exception {
        odbcAccess.execute(con -> {
            createCustomerVault(con).deleteSecret(vaultId);
            return null;
        });
    }

    private boolean tenantKeyExists(Connection con) throws Exception {
        // Returns true only when this tenant's row exists and data_key_fk is set; a missing row
        // and a null key both give false.
        try (PreparedStatement ps = con.prepareStatement("SELECT id FROM domain_settings WHERE id = ? AND data_key_fk IS NOT NULL")) {
            ps.setLong(1, this.tenantId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    public boolean tenantKeyExists() throws Exception {
        return (Boolean) odbcAccess.execute(this::tenantKeyExists);
    }

    /**
     * A data key is generated for an existing domain_settings row that has none, or after this
     * call inserts the row.
     */
    public void ensureKeyExists(String keyName) throws Exception {
        odbcAccess.execute(con -> {
            // Three cases: if a key is already present, nothing happens; if the row exists without
            // a key, a key is generated; if there is no row, one is inserted and a key is
            // generated only when the insert reports at least one affected row.
            if (!tenantKeyExists(con)) {
                try (PreparedStatement ps = con.prepareStatement("SELECT id FROM domain_settings WHERE id = ?")) {
                    ps.setLong(1, this.tenantId);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) {
                            createCustomerVault(con).generateNewDataKey(keyName);
                            // Returning here skips the insert below, which would otherwise try to
                            // add a second row with the same id.
                            return null;
                        }
                    }
                }
                try (PreparedStatement ps = con.prepareStatement("INSERT INTO domain_settings(id) VALUES(?)")) {
                    ps.setLong(1, this.tenantId);
                    if (ps.executeUpdate() > 0) {
                        createCustomerVault(con).generateNewDataKey(keyName);
                    }
                }
            }
            return null;
        });
    }

    public long addNewSecret(String value) throws Exception {
        // A null or empty value stores nothing and returns -1, which VaultValue.hasVaultId treats
        // as no secret because it tests for greater than zero.
        if (value == null || value.isEmpty()) {
            return -1L;
        }
        return (Long) odbcAccess.execute(con -> {
            return createCustomerVault(con).addNewSecret(toBytes(value), null);
        });
    }

    public void updateSecret(long vaultId, String value) throws Exception {
        odbcAccess.execute(con -> {
            // The value is not checked here, so a null value makes toBytes throw
            // NullPointerException.
            createCustomerVault(con).updateSecret(vaultId,toBytes(value), null);
            return null;
        });
    }
}
