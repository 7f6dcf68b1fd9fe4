/*
 * Resolves a server cluster id to a database host in the configured data center by querying
 * db_servers over the main connection. Each cluster gets a schemaless connection on a pool shared
 * by host and port. Unlike the tenant manager, it never routes to the main connection: main
 * clusters, clusters with no row, and query failures all become IllegalStateException. That
 * exception is unchecked, so it passes out of the base class's getConnection unchanged.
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

public class SCCCustomClusterConnectionManager extends BaseConnectionManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(SCCCustomClusterConnectionManager.class);

    private Collection<Long> mainClusters;

    SCCCustomClusterConnectionManager(
            int customHostRefreshInterval,
            HostConnection mainHostConnection,
            DatabaseAccess databaseAccess,
            long dataCenterId,
            Collection<Long> mainClusters) {
        super(customHostRefreshInterval, mainHostConnection, databaseAccess, LOGGER);

        this.dataCenterId = dataCenterId;
        this.mainClusters = mainClusters;
    }

    private static final String SCC_CLUSTER_QUERY = "" +
            "SELECT " +
            "ds.`host`, " +
            "    ds.`port`, " +
            "ds.`server_cluster_id` " +
            "FROM " +
            "    db_servers ds " +
            "WHERE " +
            "    ds.data_center_id = ? AND ds.server_cluster_id = ?";

    private final long dataCenterId;

    /**
     * Returns null for a null cluster column or a main cluster; getHost turns null into the lookup
     * failure, so with mainClusters {1, 2} asking for cluster 2 fails.
     */
    private DBHostInfo mapClusterRow(ResultSet rs) throws SQLException {
        long serverClusterId = rs.getLong("server_cluster_id");
        if (rs.wasNull()) {
            return null;
        }
        if (mainClusters.contains(serverClusterId)) {
            return null;
        }
        return new DBHostInfo(
                rs.getString("host"),
                rs.getString("port"),
                null,
                false);
    }

    /**
     * Builds an IllegalStateException naming the cluster and data center ids.
     */
    private RuntimeException createClusterDatasourceLookupFailedException(long clusterId) {
        return new IllegalStateException(MessageFormat.format(
                "Unable to find database host for cluster id: {0}, data center id {1}",
                clusterId, dataCenterId));
    }

    @Override
    protected DatasourceConnection createDatasourceConnection(DBHostInfo dbHostInfo, HostConnection hostConnection) {
        // Schema is not used, matching the null schema set by mapClusterRow.
        return new SchemalessHostConnection(hostConnection);
    }

    @Override
    protected DBHostInfo getHost(long clusterId) {
        try (Connection connection = mainHostConnection.getConnection();
             PreparedStatement stmt = connection.prepareStatement(SCC_CLUSTER_QUERY)) {
            // The first lookup on any manager sets the shared connection properties for later host
            // pools.
            readMetadata(connection);
            stmt.setLong(1, dataCenterId);
            stmt.setLong(2, clusterId);
            DBHostInfo result = null;
            try (ResultSet rs = stmt.executeQuery()) {
                //if the current row count is zero, the cursor is positioned before the first row.
                if (rs.next()) {
                    result = mapClusterRow(rs);
                }
            }
            if (result == null) {
                throw createClusterDatasourceLookupFailedException(clusterId);
            } else {
                return result;
            }
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw createClusterDatasourceLookupFailedException(clusterId);
        }
    }
}
