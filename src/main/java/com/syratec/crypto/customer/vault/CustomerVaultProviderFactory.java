/*
 * Builds vault providers. create binds a provider to one tenant's data key and secrets, and
 * createMain binds one to the shared main key. Each public provider method asks the supplier for a
 * connection once per call.
 */
package com.syratec.crypto.customer.vault;

import com.syratec.crypto.customer.vault.impl.CustomerVaultProviderImpl;
import com.syratec.crypto.customer.vault.impl.MainVaultProviderImpl;

import java.sql.Connection;
import java.util.function.Supplier;

public final class CustomerVaultProviderFactory
{
    private CustomerVaultProviderFactory()
    {
    }

    /**
     * Provider using the tenant's data key (domain_settings.data_key_fk).
     */
    public static CustomerVaultProvider create(long tenantId, Supplier<Connection> connectionSupplier)
    {
        return new CustomerVaultProviderImpl(tenantId, connectionSupplier);
    }

    /**
     * Provider using the main data key (key_holder.data_key_fk).
     */
    public static CustomerVaultProvider createMain(Supplier<Connection> connectionSupplier)
    {
        return new MainVaultProviderImpl(connectionSupplier);
    }
}
