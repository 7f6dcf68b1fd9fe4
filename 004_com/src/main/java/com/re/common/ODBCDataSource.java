/*
 * Builds a Tomcat JDBC connection pool for a MySQL URL and hands out connections from it.
 * createDataSource reads the URL, credentials and pool sizes from a DatabaseAccess and passes them
 * to setupDataSource, which adds the shared DSPropertyInfo settings; the pool is kept in
 * mDataSource1. getActiveConnection borrows from that pool, so createDataSource must run first,
 * and each borrow is timed and logged with the pool size.
 */
package com.re.common;

import com.syratec.db.DSPropertyInfo;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.Connection;
import java.time.ZoneId;
import java.util.Properties;

import org.apache.tomcat.jdbc.pool.DataSource;
import org.apache.tomcat.jdbc.pool.PoolProperties;

public class ODBCDataSource
{
	protected LoggerI log = Log4jImp.getInstance();

	  public static int CONNECTION_MASTER = 1;

	  private DataSource mDataSource1 = null;

	  /**
	   * Static, so every instance takes validation, eviction, abandon and fairness settings from
	   * the same DSPropertyInfo.
	   */
	  private static DSPropertyInfo DSPROPS = new DSPropertyInfo();

	  /**
	   * m1 to m6 are maxActive, maxIdle, initialSize, maxWait, minIdle and removeAbandonedTimeout,
	   * in the order createDataSource passes them.
	   */
	  private DataSource setupDataSource(String connectURI, String DBUserName, String DBPassword, int m1, int m2,
	      int m3, int m4, int m5, int m6)
	  {
	    PoolProperties p = new PoolProperties();

	    p.setUrl(connectURI);
	    p.setDriverClassName("com.mysql.jdbc.Driver");
	    p.setUsername(DBUserName);
	    p.setPassword(DBPassword);

	    Properties props = new Properties();
	    props.put("useUnicode", "true");
	    // Passes the JVM's default zone id to the driver as serverTimezone.
	    props.put("serverTimezone", ZoneId.systemDefault().getId());
	    p.setDbProperties(props);

		  p.setJmxEnabled(DSPROPS.getJmxEnabled());
		  p.setTestWhileIdle(DSPROPS.getTestWhileIdle());
		  p.setTestOnBorrow(DSPROPS.getTestOnBorrow());
		  p.setValidationQuery(DSPROPS.getValidationQuery());
		  p.setTestOnReturn(DSPROPS.getTestOnReturn());
		  p.setValidationInterval(DSPROPS.getValidationInterval());
		  p.setTimeBetweenEvictionRunsMillis(DSPROPS.getTimeBetweenEvictionRunsMillis());

	    p.setRemoveAbandonedTimeout(m6);

	    p.setMaxActive(m1);
	    p.setMaxIdle(m2);
	    p.setInitialSize(m3);
	    p.setMaxWait(m4);
	    p.setMinIdle(m5);
	    p.setRemoveAbandonedTimeout(m6);
	    p.setMinEvictableIdleTimeMillis(DSPROPS.getMinEvictableIdleTimeMillis());
	    p.setLogAbandoned(DSPROPS.getLogAbandoned());
	    p.setRemoveAbandoned(DSPROPS.getRemoveAbandoned());
	    p.setFairQueue(DSPROPS.getFairQueue());

	    p.setJdbcInterceptors("org.apache.tomcat.jdbc.pool.interceptor.ConnectionState;"
	        + "org.apache.tomcat.jdbc.pool.interceptor.StatementFinalizer");

	    DataSource datasource = new DataSource();
	    datasource.setPoolProperties(p);
	    return datasource;

	  }// end method

	  public ODBCDataSource()
	  {
	    log.debug("Creating ODBCDataSource");
	  }

	  public Connection getActiveConnection()
	  {
	    long _nStartTimer = 0;
	    int _nMasterActive = -1;
	    Connection _connection = null;

	    _nStartTimer = DbLogUtil.startTimer();
		
	    try
	    {
	      // Read before borrowing so the log shows the pool size when the request began; stays -1
	      // if this read throws.
	      _nMasterActive = mDataSource1.getPoolSize();

	      _connection = mDataSource1.getConnection();
	      if (_connection == null)
	      {
	        return null;
	      }

	    }// end try
	    catch (Exception ex)
	    {
	    	// Any failure, including mDataSource1 still null because createDataSource has not run,
	    	// is logged and becomes a null return.
	    	log.exception(ex, "%s ODBCDataSource: Exception in getting DB connection:", Thread.currentThread().getName());
			
			return null;
	    }
	    finally
	    {	
	    	// Runs on every path, including the null returns, so the elapsed time is always
	    	// logged.
	    	DbLogUtil.logConnElapsedTime("Connection", _nStartTimer, _nMasterActive);
	    }
		
	    return _connection;
	  }

	  /**
	   * Each call replaces mDataSource1 with a new pool built from da's settings.
	   */
	  public void createDataSource(DatabaseAccess da, int connectionType)
	  {
	    String connectURI = da.getName();
	    String DBUserName = da.getUsername();
	    String DBPassword = da.getPassword();
	    int maxActive = da.getMaxActive();

	    int maxIdle = da.getMaxIdle();
	    int initialSize = da.getInitialSize();
	    int maxWait = da.getMaxWait();
	    int minIdle = da.getMinIdle();
	    int nRemoveAbandonTime = da.getRemoveAbandonedTimeout();

	    mDataSource1 = setupDataSource(connectURI, DBUserName, DBPassword, maxActive, maxIdle, initialSize, maxWait,
	        minIdle, nRemoveAbandonTime);

	  }
}
