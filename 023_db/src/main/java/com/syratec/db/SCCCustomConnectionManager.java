/*
 * Finds which database host serves a tenant or a server cluster by querying the main host
 * connection for the current data center. Each result row becomes a DBHostInfo that either reuses
 * the main connection with a given catalog or names a separate host, port and schema. getHost
 * answers tenant lookups for the base class, while createClusterConnection resolves a cluster and
 * opens a connection through the base class's getConnection(DBHostInfo). Failed lookups, including
 * SQL errors, which are logged first, end in an IllegalStateException naming the id and data
 * center.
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

public class SCCCustomConnectionManager extends BaseConnectionManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(SCCCustomConnectionManager.class);

	/**
	 * Cluster ids whose schemas live on the main connection's host; a row whose cluster id is in
	 * this collection is mapped to useMain instead of its own host.
	 */
	private Collection<Long> mainClusters;

	private static final String SCC_DB_QUERY =
		"SELECT ds.`host`,     ds.`port`,     tdc.`schema`,     tdc.`server_cluster_id` FROM     tenants t LEFT JOIN     tenants_db_connections tdc ON     tdc.tenant_id = t.id LEFT JOIN     db_servers ds ON     tdc.server_cluster_id = ds.server_cluster_id AND ds.data_center_id = ? WHERE     t.id = ?";

	private static final String SCC_CLUSTER_QUERY =
		"SELECT ds.`host`,     ds.`port`, ds.`server_cluster_id`, NULL AS `schema` FROM     db_servers ds WHERE     ds.data_center_id = ? AND ds.server_cluster_id = ?";

	/**
	 * A null cluster id, as the tenant query's LEFT JOIN gives when no connection row exists,
	 * keeps the main connection's current catalog. With mainClusters {1, 2}, a row for cluster 2
	 * with schema "t_42" maps to the main connection with catalog "t_42", while cluster 5 takes
	 * its host and port from the row. The cluster query always yields a null schema.
	 */
	private DBHostInfo mapClusterRow(ResultSet rs, String connectionCatalog) throws SQLException {
		long serverClusterId = rs.getLong("server_cluster_id");
		if (rs.wasNull()) {
			// no cluster assigned: stay on the current catalog of the main connection
			return new DBHostInfo(null, null, connectionCatalog, true);
		}
		if (mainClusters.contains(serverClusterId)) {
			return new DBHostInfo(null, null, rs.getString("schema"), true);
		} 

		return new DBHostInfo(rs.getString("host"), rs.getString("port"), rs.getString("schema"), false); 
	}

	private final long dataCenterId;

	SCCCustomConnectionManager(int hostRefreshInterval, HostConnection mainHostConnection, DatabaseAccess databaseAccess, long dataCenterId, Collection<Long> mainClusters) {
		super(hostRefreshInterval, mainHostConnection, databaseAccess, LOGGER);
		this.dataCenterId = dataCenterId;
		this.mainClusters = mainClusters;
	}

	private RuntimeException createDatasourceLookupFailedException(long customerId) {
		return new IllegalStateException(MessageFormat.format("Unable to find database host for tenant id: {0}, data center id {1}", customerId, dataCenterId));
	}

	private RuntimeException createClusterDatasourceLookupFailedException(long clusterId) {
		return new IllegalStateException(MessageFormat.format("Unable to find database host for cluster id: {0}, data center id {1}", clusterId, dataCenterId));
	}

	@Override
	protected DBHostInfo getHost(long tenantId) {
		// Ids of zero or below are rejected without querying.
		if (tenantId <= 0) {
			throw createDatasourceLookupFailedException(tenantId);
		}
		try (
			Connection connection = mainHostConnection.getConnection();
			PreparedStatement stmt = connection.prepareStatement(SCC_DB_QUERY)
		) {
			readMetadata(connection);
			// The data center id fills the join condition on db_servers and the tenant id fills
			// the WHERE clause, matching the placeholder order.
			stmt.setLong(1, dataCenterId);
			stmt.setLong(2, tenantId);
			DBHostInfo result = null;
			try (ResultSet rs = stmt.executeQuery()) {
				// Only the first row is used; any further rows are ignored.
				if (rs.next()) {
					result = mapClusterRow(rs, connection.getCatalog());
					// A non-main cluster with no db_servers row in this data center leaves the
					// host null through the LEFT JOIN, which counts as a lookup failure.
					if (!result.isUseMain() && result.getDbHostName() == null) {
						throw createDatasourceLookupFailedException(tenantId);
					}
					LOGGER.debug("Database host information for tenant id [{}]: {}", tenantId, result);
					return result;
				}
			}
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
		}
		// Reached when no row matched the tenant or after an SQLException was logged.
		throw createDatasourceLookupFailedException(tenantId);
	}

	public Connection createClusterConnection(long clusterId) {
		// The main connection closes when this block ends; the cluster connection returned from
		// inside it stays open and belongs to the caller.
		try (
			Connection connection = mainHostConnection.getConnection();
			PreparedStatement stmt = connection.prepareStatement(SCC_CLUSTER_QUERY)
		) {
			readMetadata(connection);
			stmt.setLong(1, dataCenterId);
			stmt.setLong(2, clusterId);
			DBHostInfo result = null;
			try (ResultSet rs = stmt.executeQuery()) {
				if (rs.next()) {
					result = mapClusterRow(rs, connection.getCatalog());
				}
			}
			if (result == null) {
				throw createClusterDatasourceLookupFailedException(clusterId);
			}
			// If opening the cluster connection throws SQLException, it is logged and replaced by
			// the cluster lookup exception below.
			HostConnection hostConnection = getConnection(result);
			return hostConnection.getConnection();
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
		}
		throw createClusterDatasourceLookupFailedException(clusterId);
	}
}
