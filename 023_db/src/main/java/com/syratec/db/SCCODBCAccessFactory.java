package com.syratec.db;

import com.re.common.DatabaseAccess;
import com.re.common.ODBCAccess;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory producing connections and ODBCAccess objects for SCC backend.
 */
final class SCCODBCAccessFactory extends BaseODBCAccessFactory {
	private static final Logger LOGGER = LoggerFactory.getLogger(SCCODBCAccessFactory.class);

	/**
	 * Passed to the base connection manager as its host refresh interval.
	 */
	private static final int CUSTOM_HOST_REFRESH_INTERVAL = 60;

	private final SCCCustomConnectionManager customConnectionManager;

	/**
	 * Creates new instance of SCC backend ODBC Access Factory.
	 *
	 * @param mainDataSource   data source for main control database
	 * @param databaseAccess   custom database access
	 * @param currentDataCenterId id of current data center
	 */
	public SCCODBCAccessFactory(DataSource mainDataSource, DatabaseAccess databaseAccess, long currentDataCenterId, Collection<Long> mainClusters) {
		super(mainDataSource, LOGGER);
		// Tenant and cluster lookups go through the same main connection the base factory uses.
		customConnectionManager = new SCCCustomConnectionManager(CUSTOM_HOST_REFRESH_INTERVAL, mainConnection, databaseAccess, currentDataCenterId, mainClusters);
	}

	@Override
	protected Connection getCustomerConnection(long tenantId) throws SQLException {
		return customConnectionManager.getConnection(tenantId);
	}

	public void checkCustomer(long customerId, DBHostInfo dbHostInfo) {
		customConnectionManager.check(customerId, dbHostInfo);
	}

	public ODBCAccess createClusterConnection(long clusterId) throws SQLException {
		// A failed lookup surfaces as an IllegalStateException, not a SQLException.
		return new ODBCAccess(customConnectionManager.createClusterConnection(clusterId));
	}
}
