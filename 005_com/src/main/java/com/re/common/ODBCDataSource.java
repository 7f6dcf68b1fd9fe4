/*
 * Builds a Tomcat JDBC connection pool for the MySQL driver and hands out connections from it.
 * createDataSource must run before getActiveConnection, which returns null on any failure,
 * including when no pool exists yet.
 */
package com.re.common;

import com.syratec.db.DSPropertyInfo;

import java.sql.Connection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.apache.tomcat.jdbc.pool.PoolProperties;

/* This class is responsible for the creation of an ODBC Database source with a method that allow the
 * retrieval of a physical connection by the consumer.  The interfaces will setup a connection pool.
 */
@Deprecated
public class ODBCDataSource {

	private final static Logger LOGGER = LogManager.getLogger(ODBCDataSource.class);
	
	private DataSource mDataSource1 = null;
	/**
	 * Static, so every instance shares the same validation, eviction and abandonment settings;
	 * only credentials and sizing differ per pool.
	 */
	private static DSPropertyInfo DSPROPS = new DSPropertyInfo();

	/**
	 * Combines per-database sizing arguments with the shared DSPROPS settings into one
	 * PoolProperties.
	 */
	private DataSource setupDataSource(String connectURI, String username, String password, int maxActive, int maxIdle, 
			int initialSize, int maxWait, int minIdle, int removeAbandonedTimeout) {
		PoolProperties p = new PoolProperties();
		p.setUrl(connectURI);
		p.setDriverClassName("com.mysql.cj.jdbc.Driver");
		p.setUsername(username);
		p.setPassword(password);
		p.setJmxEnabled(DSPROPS.getJmxEnabled());
		p.setTestWhileIdle(DSPROPS.getTestWhileIdle());
		p.setTestOnBorrow(DSPROPS.getTestOnBorrow());
		p.setValidationQuery(DSPROPS.getValidationQuery());
		p.setTestOnReturn(DSPROPS.getTestOnReturn());
		p.setValidationInterval(DSPROPS.getValidationInterval());
		p.setTimeBetweenEvictionRunsMillis(DSPROPS.getTimeBetweenEvictionRunsMillis());
		p.setRemoveAbandonedTimeout(removeAbandonedTimeout);
		p.setMaxActive(maxActive);
		p.setMaxIdle(maxIdle);
		p.setInitialSize(initialSize);
		p.setMaxWait(maxWait);
		p.setMinIdle(minIdle);
		
		p.setRemoveAbandonedTimeout(removeAbandonedTimeout);
		p.setMinEvictableIdleTimeMillis(DSPROPS.getMinEvictableIdleTimeMillis());
		p.setLogAbandoned(DSPROPS.getLogAbandoned());
		p.setRemoveAbandoned(DSPROPS.getRemoveAbandoned());
		p.setFairQueue(DSPROPS.getFairQueue());
		// ConnectionState keeps connection state such as auto-commit in step across reuse, and
		// StatementFinalizer closes statements a borrower left open when the connection goes back
		// to the pool.
		p.setJdbcInterceptors(
				"org.apache.tomcat.jdbc.pool.interceptor.ConnectionState;"
				+ "org.apache.tomcat.jdbc.pool.interceptor.StatementFinalizer");
		
		DataSource datasource = new DataSource();
		datasource.setPoolProperties(p);
		
		return datasource;
	}
	
	public ODBCDataSource() {
		LOGGER.debug("Creating ODBCDataSource");
	}
	
	public Connection getActiveConnection() {
		Connection conn = null;
		long elapsedTime = DbLogUtil.startTimer();
		// Stays -1 if getPoolSize throws, so the timing log still records a value.
		int poolSize = -1;
		try {
			poolSize = mDataSource1.getPoolSize();
			conn = mDataSource1.getConnection();
			if (conn == null) {
				return null;
			}
			return conn;
		} catch (Exception ex) {
			LOGGER.error("{} ODBCDataSource: Exception in getting DB connection:", Thread.currentThread().getName(), ex);
			return null;
		} finally {
			// Runs on success and failure alike, so every attempt's wait time is logged.
			DbLogUtil.logConnElapsedTime("Connection", elapsedTime, poolSize);
		}
	}

	public void createDataSource(String connectURI, DatabaseAccess db) {
		// Username, password and pool sizes all come from the DatabaseAccess object; only the URL
		// is passed separately.
		mDataSource1 = setupDataSource(
				connectURI, 
				db.getUsername(), 
				db.getPassword(),
				db.getMaxActive(), 
				db.getMaxIdle(), 
				db.getInitialSize(), 
				db.getMaxWait(), 
				db.getMinIdle(), 
				db.getRemoveAbandonedTimeout());
	}
}
