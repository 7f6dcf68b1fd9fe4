/*
 * Builds and holds one Tomcat JDBC connection pool for a MySQL database and hands out connections
 * from it. createDataSource must run before getActiveConnection; until then the pool field is
 * null, and each request logs the resulting exception and returns null. Pool sizes, waits and the
 * abandoned timeout come from a DatabaseAccess object, while validation, eviction and abandonment
 * flags come from a DSPropertyInfo instance shared by all objects of this class.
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

    /**
     * Passed as connectionType to createDataSource, which does not read that argument.
     */
    public static int CONNECTION_MASTER = 1;

    private DataSource mDataSource1 = null; 
	private static DSPropertyInfo DSPROPS = new DSPropertyInfo();
	
	/**
	 * Pool sizes, waits and the abandoned timeout come from the arguments, the remaining pool settings from the shared
	 * DSPropertyInfo.
	 */
	private DataSource setupDataSource(String connectionURI, String username, String password, int maxActive, int maxIdle, int initialSize, int maxWait, int minIdle, int removeAbandonedTimeout) 
	{ 		
	    
        PoolProperties p = new PoolProperties(); 
        p.setUrl(connectionURI); 
        p.setDriverClassName("com.mysql.cj.jdbc.Driver"); 
        p.setUsername(username); 
        p.setPassword(password); 

		// These properties are handed to the driver as connection properties on each new physical
		// connection.
		Properties prop = new Properties();
		String useUnicode = "true";
		prop.put("useUnicode", useUnicode);
		
		prop.put("serverTimezone", ZoneId.systemDefault().getId()); // pass the tz so the jdbc is happy to continue with the internal check of the time zone
		
		p.setDbProperties(prop);

		p.setJmxEnabled(DSPROPS.getJmxEnabled());
		p.setTestWhileIdle(DSPROPS.getTestWhileIdle());
		p.setTestOnBorrow(DSPROPS.getTestOnBorrow());
		p.setValidationQuery(DSPROPS.getValidationQuery());
		p.setTestOnReturn(DSPROPS.getTestOnReturn());
		p.setValidationInterval(DSPROPS.getValidationInterval());
		p.setTimeBetweenEvictionRunsMillis(DSPROPS.getTimeBetweenEvictionRunsMillis());
		
		// The removeAbandonedTimeout argument is applied again at the later
		// setRemoveAbandonedTimeout call.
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
		
		// ConnectionState caches auto-commit, read-only, catalog and isolation values to save
		// driver round trips; StatementFinalizer closes statements left open when a pooled
		// connection is closed.
		p.setJdbcInterceptors("org.apache.tomcat.jdbc.pool.interceptor.ConnectionState;" + "org.apache.tomcat.jdbc.pool.interceptor.StatementFinalizer");
		
		// The pool's physical connections are opened on the first getConnection call, not when
		// this object is built.
		DataSource dataSource = new DataSource(); 
		
		dataSource.setPoolProperties(p);
	    
	    return dataSource;
	}

	public ODBCDataSource()
	{
		log.debug("Creating ODBCDataSource");
	}
	
	
	public Connection getActiveConnection() 
	{
		long start = DbLogUtil.startTimer();
		int poolSize = -1;
		try {
			// The pool size is read before borrowing, so the logged size excludes this borrow; it
			// stays -1 if the pool is missing and the call throws.
			poolSize = mDataSource1.getPoolSize();
			Connection conn = mDataSource1.getConnection();
			
			if(conn == null) {
				return null;
			}
			
			return conn;
		} catch (Exception e) {
			log.exception(e, "%s ODBCDataSource: Exception in getting DB connection:",Thread.currentThread().getName());
			return null;
		} finally {
			DbLogUtil.logConnElapsedTime("Connection", start, poolSize);
		}
	}

	public void createDataSource(DatabaseAccess dbAcc, int connectionType)
	{
		// dbAcc.getName() is used as the JDBC URL, and connectionType plays no part in building
		// the pool.
		mDataSource1 = setupDataSource(dbAcc.getName(), dbAcc.getUsername(), dbAcc.getPassword(), dbAcc.getMaxActive(), dbAcc.getMaxIdle(), dbAcc.getInitialSize(), dbAcc.getMaxWait(), dbAcc.getMinIdle() , dbAcc.getRemoveAbandonedTimeout());
	}
}
