/*
 * Maps a tenant id to host, port and schema through left joins from tenants to
 * tenants_db_connections to db_servers in the configured data center. Each tenant gets a
 * SchemaHostConnection over either the main connection or a per-host shared pool. A tenant with no
 * cluster uses the main connection with its current catalog. A tenant in a main cluster uses the
 * main connection with its own schema. Any other case needs a host row, or the lookup fails.
 */
package com.syratec.db;

import com.re.common.DatabaseAccess;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SCCCustomConnectionManager extends BaseConnectionManager
{
    private static final Logger LOGGER = LoggerFactory.getLogger(SCCCustomConnectionManager.class);

    private Collection<Long> mainClusters;

    SCCCustomConnectionManager(int customHostRefreshInterval,
                               HostConnection mainHostConnection,
                               DatabaseAccess databaseAccess,
                               long dataCenterId,
                               Collection<Long> mainClusters)
    {
        super(customHostRefreshInterval, mainHostConnection, databaseAccess, LOGGER);

        this.dataCenterId = dataCenterId;
        this.mainClusters = mainClusters;
    }

    private static final String SCC_DB_QUERY = "" +
            "SELECT " +
            "ds.`host`, " +
            "    ds.`port`, " +
            "    tdc.`schema`, " +
            "    tdc.`server_cluster_id` " +
            "FROM " +
            "    tenants t " +
            "LEFT JOIN " +
            "    tenants_db_connections tdc " +
            "ON " +
            "    tdc.tenant_id = t.id " +
            "LEFT JOIN " +
            "    db_servers ds " +
            "ON " +
            "    tdc.server_cluster_id = ds.server_cluster_id AND " +
            "ds.data_center_id = ? " +
            "WHERE " +
            "    t.id = ?";

    private final long dataCenterId;

    /**
     * Three cases: a null cluster, from a missing tdc row or a null column, gives main plus
     * connectionCatalog; a cluster in mainClusters gives main plus the tenant schema; otherwise
     * host, port and schema, where host is null if the cluster has no server in this data center.
     */
    private DBHostInfo mapClusterRow(ResultSet rs, String connectionCatalog) throws SQLException
    {
        long serverClusterId = rs.getLong("server_cluster_id");
        if (rs.wasNull()) {
            return new DBHostInfo(null, null, connectionCatalog, true);
        }
        if (mainClusters.contains(serverClusterId)) {
            return new DBHostInfo(null, null, rs.getString("schema"), true);
        }
        return new DBHostInfo(
                rs.getString("host"),
                rs.getString("port"),
                rs.getString("schema"),
                false);
    }

    private RuntimeException createDatasourceLookupFailedException(long tenantId)
    {
        // Built on failure only, as an unchecked IllegalStateException naming the tenant and data
        // center ids.
        return new IllegalStateException(MessageFormat.format(
                "Unable to find database host for tenant id: {0}, data center id {1}",
                tenantId, dataCenterId));
    }

    @Override
    protected DatasourceConnection createDatasourceConnection(DBHostInfo dbHostInfo, HostConnection hostConnection)
    {
        // Unlike the cluster manager, keeps dbHostInfo so the tenant's schema can be applied on
        // its connection.
        return new SchemaHostConnection(dbHostInfo, hostConnection);
    }

    @Override
    protected DBHostInfo getHost(long tenantId)
    {
        // Zero and negative ids fail before any query is run.
        if (tenantId <= 0) {
            throw createDatasourceLookupFailedException(tenantId);
        }

        try (Connection connection = mainHostConnection.getConnection();
             PreparedStatement stmt = connection.prepareStatement(SCC_DB_QUERY))
        {
            // The first lookup on any manager sets the shared connection properties for later host
            // pools.
            readMetadata(connection);

            stmt.setLong(1, dataCenterId);
            stmt.setLong(2, tenantId);

            DBHostInfo result = null;

            try (ResultSet rs = stmt.executeQuery())
            {
                //if the current row count is zero, the cursor is positioned before the first row.
                if (rs.next())
                {
                    // getCatalog is the main connection's current catalog, used as the schema for
                    // tenants without a cluster.
                    result = mapClusterRow(rs, connection.getCatalog());
                    // A tenant whose cluster has no db_servers row in this data center gets a null
                    // host from the left join and is rejected.
                    if (!result.isUseMain() && result.getDbHostName() == null)
                    {
                        // This IllegalStateException is not a SQLException, so it escapes the
                        // catch below rather than being logged there.
                        throw createDatasourceLookupFailedException(tenantId);
                    }
                    LOGGER.debug("Database host information for tenant id [{}]: {}", tenantId, result);
                    return result;
                }
            }
        }
        catch (SQLException e)
        {
            // A SQL error is only logged and then falls through to the same failure as a missing
            // tenant, without carrying it as a cause.
            LOGGER.error(e.getMessage(), e);
        }

        // Reached when no tenants row matches or the query failed.
        throw createDatasourceLookupFailedException(tenantId);
    }
}
