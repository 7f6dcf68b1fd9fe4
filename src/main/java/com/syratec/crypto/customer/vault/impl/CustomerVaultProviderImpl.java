/*
 * Narrows the main vault provider to one tenant by overriding its three hooks. getTenantId stamps
 * each new data key and secret with the tenant, and limits secret reads, updates and deletes to
 * that tenant's rows. findDataKeyId and setDataKeyId read and write the tenant's current-key
 * pointer in its domain_settings row. Encryption and storage stay in the parent.
 */
package com.syratec.crypto.customer.vault.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.function.Supplier;

/**
 * Vault provider on a tenant's data key (domain_settings.data_key_fk, domain_settings.id = tenant
 * id); data keys and secrets carry the tenant id.
 */
public class CustomerVaultProviderImpl extends MainVaultProviderImpl
{
    private final long tenantId;

    public CustomerVaultProviderImpl(long tenantId, Supplier<Connection> connectionSupplier)
    {
        super(connectionSupplier);
        this.tenantId = tenantId;
    }

    @Override
    protected Long getTenantId()
    {
        return tenantId;
    }

    @Override
    protected Long findDataKeyId(Connection connection) throws SQLException
    {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT data_key_fk FROM domain_settings WHERE id = ? AND data_key_fk IS NOT NULL"))
        {
            ps.setLong(1, tenantId);
            try (ResultSet rs = ps.executeQuery())
            {
                // A row whose data_key_fk is NULL is filtered out, so it reads as having no key,
                // the same as a missing row.
                return rs.next() ? rs.getLong(1) : null;
            }
        }
    }

    @Override
    protected void setDataKeyId(Connection connection, long dataKeyId) throws SQLException
    {
        try (PreparedStatement ps = connection.prepareStatement("UPDATE domain_settings SET data_key_fk = ? WHERE id = ?"))
        {
            ps.setLong(1, dataKeyId);
            ps.setLong(2, tenantId);
            // The update runs first. Only when no domain_settings row exists for the tenant is one
            // inserted, holding just the id and the key pointer.
            if (ps.executeUpdate() > 0)
            {
                return;
            }
        }
        try (PreparedStatement ps = connection.prepareStatement("INSERT INTO domain_settings(id, data_key_fk) VALUES (?, ?)"))
        {
            ps.setLong(1, tenantId);
            ps.setLong(2, dataKeyId);
            ps.executeUpdate();
        }
    }
}
