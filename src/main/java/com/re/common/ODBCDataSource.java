/*
 * Wraps a Tomcat JDBC connection pool for MySQL. createDataSource builds the pool from a
 * DatabaseAccess object's URL, credentials and sizing, and it must run before getActiveConnection.
 * getActiveConnection borrows a connection, logs the borrow time along with the pool size, and
 * returns null on any failure. close shuts the pool down, and calling it before createDataSource
 * does nothing.
 */
package com.re.common;

import com.syratec.db.DSPropertyInfo;

import java.sql.Connection;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.apache.tomcat.jdbc.pool.PoolProperties;

public class ODBCDataSource {
  private static final Logger LOGGER = LogManager.getLogger(ODBCDataSource.class);
  public static int CONNECTION_MASTER = 1;
  private DataSource mDataSource1 = null;
  /**
   * Static, so every instance draws the same validation, eviction and abandoned-connection
   * defaults.
   */
  private static DSPropertyInfo DSPROPS = new DSPropertyInfo();
  
  /**
   * The per-database sizes and the abandoned timeout come from the arguments. Validation, eviction
   * and the rest of the abandoned-connection handling come from the shared DSPROPS defaults.
   */
  private DataSource setupDataSource(String dbURL, String dbUser, String dbPassword, int maxActive, int maxIdle, int initialSize, int maxWait, int minIdle, int removeAbandonedTimeout, String serverTimezone, String useUnicode, String characterEncoding) {
    PoolProperties p = new PoolProperties();
    p.setUrl(dbURL);
    p.setDriverClassName("com.mysql.cj.jdbc.Driver");
    p.setUsername(dbUser);
    p.setPassword(dbPassword);
    Properties jdbcProps = new Properties();
    // Each optional driver property is added only when it is non-null and non-empty, so blank
    // settings leave the driver's own defaults in place.
    if(useUnicode != null && !useUnicode.isEmpty()) jdbcProps.put("useUnicode", useUnicode);
    if(serverTimezone != null && !serverTimezone.isEmpty()) jdbcProps.put("serverTimezone", serverTimezone);
    if(characterEncoding != null && !characterEncoding.isEmpty()) jdbcProps.put("characterEncoding", characterEncoding);
    p.setDbProperties(jdbcProps);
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
    // ConnectionState tracks connection state such as autocommit across borrows.
    // StatementFinalizer closes statements that are still open when a connection is returned.
    p.setJdbcInterceptors("org.apache.tomcat.jdbc.pool.interceptor.ConnectionState;"+
           "org.apache.tomcat.jdbc.pool.interceptor.StatementFinalizer");
    // The pool is only configured here. Tomcat creates it, along with its initialSize connections,
    // the first time a connection is requested.
    DataSource datasource = new org.apache.tomcat.jdbc.pool.DataSource();
    datasource.setPoolProperties(p);
    return datasource;
  }

  public ODBCDataSource() {
    LOGGER.debug("Creating ODBCDataSource");
  } // End Cstr

  public Connection getActiveConnection() {
    DataSource currentDS = null;
	  Connection connect = null;
	  long elapsedTime = DbLogUtil.startTimer();
    int numActive = -1;
    
	  try {
      currentDS = mDataSource1;
      // numActive holds getPoolSize, which is the total count of pooled connections. It stays -1
      // if mDataSource1 is null, because this call then throws, and the log line shows -1.
      numActive = currentDS.getPoolSize();
	    connect = currentDS.getConnection();
	    if (connect == null) {
	      connect = null;
	    }
	  } catch (Exception exc) {
		  LOGGER.error("{} ODBCDataSource: Exception in getting DB connection:", Thread.currentThread().getName(), exc);
      connect = null;
	  } finally {
      DbLogUtil.logConnElapsedTime("Connection", elapsedTime, numActive);
    }
	  return connect; 
  }

  public void createDataSource(DatabaseAccess obj, int connectionType) {
    // Each call builds a fresh pool from the current DatabaseAccess values and replaces the
    // reference held in mDataSource1.
    mDataSource1 = setupDataSource(obj.getName(), obj.getUsername(), obj.getPassword(), obj.getMaxActive(), obj.getMaxIdle(), obj.getInitialSize(), obj.getMaxWait(), obj.getMinIdle(), obj.getRemoveAbandonedTimeout(), obj.getServerTimezone(), obj.getUseUnicode(), obj.getCharacterEncoding());
  }

  /**
   * Closes the pool; connections still borrowed are closed when they are given back.
   */
  public void close() {
    if (mDataSource1 != null) {
      mDataSource1.close();
    }
  }
}
