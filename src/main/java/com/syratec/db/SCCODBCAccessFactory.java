/*
 * Binds the base factory's main connection to a tenant connection manager with a 60-second host
 * refresh. Tenant connections come from that manager's per-tenant cache. checkCustomer drops a
 * cached tenant entry once its host info no longer matches, so the next request looks it up again.
 */
package com.syratec.db;

import com.re.common.DatabaseAccess;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class SCCODBCAccessFactory extends BaseODBCAccessFactory
{
    private static final Logger LOGGER = LoggerFactory.getLogger(SCCODBCAccessFactory.class);

    private static final int CUSTOM_HOST_REFRESH_INTERVAL = 60;

    private final SCCCustomConnectionManager customConnectionManager;

    public SCCODBCAccessFactory(DataSource  mainDataSource,
                                DatabaseAccess databaseAccess,
                                long dataCenterId,
                                Collection<Long> mainClusters)
    {
        super(mainDataSource, LOGGER);

        // mainConnection, inherited from the base factory, serves both main access and the tenant
        // host queries.
        customConnectionManager = new SCCCustomConnectionManager(
                CUSTOM_HOST_REFRESH_INTERVAL,
                mainConnection,
                databaseAccess,
                dataCenterId,
                mainClusters);
    }

    @Override
    protected Connection getCustomerConnection(long tenantId) throws SQLException
    {
        return customConnectionManager.getConnection(tenantId);
    }

    public void checkCustomer(long tenantId, DBHostInfo dbHostInfo)
    {
        customConnectionManager.check(tenantId, dbHostInfo);
    }
}
