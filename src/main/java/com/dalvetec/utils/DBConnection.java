/*
 * Builds one pooled ODBCDataSource for a named endpoint, choosing the database user, password and
 * connection string from StartupProperties by that name. createODBCAccessOne must run before
 * getDataSource, which returns null until then.
 */
package com.dalvetec.utils;

import com.re.common.DatabaseAccess;
import com.re.common.ODBCDataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class DBConnection {

	/**
	 * Null until createODBCAccessOne runs; each later call replaces it with a new data source.
	 */
	private ODBCDataSource lvDataSource = null;

	private static final Logger LOGGER = LogManager.getLogger(DBConnection.class);

	/**
	 * Pool size is the configured size plus one, capped at 20: a configured 8 gives 9, a
	 * configured 30 gives 20.
	 */
	private static final int CONN_MAX = Math.min(20, StartupProperties.getInstance().getPoolSize() + 1);

	void createODBCAccessOne(String endPoint) {
		
		LOGGER.debug("createODBCAccessOne() -> {}", endPoint); 
		
		// open connection to our database always 1
		lvDataSource = new ODBCDataSource();
		
		String primaryUser = "";
		String primaryPass = "";
		String primaryConnection = "";
		
		// Endpoint names are matched ignoring case; any name other than five9 or scc leaves user,
		// password and connection string empty.
		if (endPoint.equalsIgnoreCase("five9")) {
			LOGGER.debug("  Five9 DbInfo ");
			primaryUser = StartupProperties.getInstance().getF9DbUser();
			primaryPass = StartupProperties.getInstance().getF9DbPassword();
			primaryConnection = StartupProperties.getInstance().getF9DbUrl();
		} 
		
		
		if (endPoint.equalsIgnoreCase("scc")) {
			LOGGER.debug("  SCC DbInfo ");
			primaryUser = StartupProperties.getInstance().getPrimary_user();
			primaryPass = StartupProperties.getInstance().getPrimary_password();
			primaryConnection = StartupProperties.getInstance().getPrimary_connection();
		}
		
		
		LOGGER.debug("  creating DatabaseAccess1");
		
		DatabaseAccess lvDatabaseAccess1 = new DatabaseAccess(1,														//Id
																primaryConnection,										//ConnectionString
																primaryUser,											//UserName
																primaryPass,											//Password
																CONN_MAX,												//PoolSize
																2,														//LoginTimeout
																1,														//Timeout
																30000,													//MaxLifeTime
																1,														//MinConnectionsToUse
																3600);													//InActivityTimeoutSecs

		
		// Passes the same 1 that was given as the DatabaseAccess id.
		lvDataSource.createDataSource(lvDatabaseAccess1, 1);
	}

	public ODBCDataSource getDataSource() {
		return lvDataSource;
	}

}
