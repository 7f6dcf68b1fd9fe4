/*
 * Builds a Tomcat JDBC connection pool from a DatabaseAccess and serves connections from it.
 * createDataSource must be called with CONNECTION_MASTER before any connection is requested. Until
 * then, getActiveConnection returns null, and a call with any other connection number changes
 * nothing. Only the single master pool is held, so a second createDataSource call replaces it.
 */
package com.re.common;

import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.Connection;

import org.apache.tomcat.jdbc.pool.DataSource;
import org.apache.tomcat.jdbc.pool.PoolProperties;

public class ODBCDataSource
{

    private DataSource mDataSource1 = null;
    /**
     * This field is public and not final, so it can be reassigned at runtime; createDataSource
     * compares against whatever value it holds at the time.
     */
    public static int CONNECTION_MASTER = 1;

    private DataSource setupDataSource(String connectURI, String username, String password, int maxActive, int maxIdle,
            int initialSize, int maxWait, int minIdle, int removeAbandonedTimeout)
    {
        PoolProperties p = new PoolProperties();
        p.setUrl(connectURI);
        p.setDriverClassName("com.mysql.jdbc.Driver");
        p.setUsername(username);
        p.setPassword(password);
        p.setJmxEnabled(true);
        p.setTestWhileIdle(false);
        // Each borrowed connection is checked with the validation query. An interval of 0 means
        // the check runs on every borrow instead of being skipped for connections that were
        // validated recently.
        p.setTestOnBorrow(true);
        p.setValidationQuery("SELECT 1");
        p.setTestOnReturn(false);
        p.setValidationInterval(0);
        p.setTimeBetweenEvictionRunsMillis(30000);
        p.setRemoveAbandonedTimeout(removeAbandonedTimeout);

        p.setMaxActive(maxActive);
        p.setMaxIdle(maxIdle);
        p.setInitialSize(initialSize);
        p.setMaxWait(maxWait);
        p.setMinIdle(minIdle);
        p.setMinEvictableIdleTimeMillis(30000);
        p.setLogAbandoned(true);
        // Connections held longer than removeAbandonedTimeout seconds are taken back by the pool
        // and logged. With the builder default of 18000 that is five hours.
        p.setRemoveAbandoned(true);
        p.setFairQueue(true);
        p.setJdbcInterceptors(
                "org.apache.tomcat.jdbc.pool.interceptor.ConnectionState;"
                + "org.apache.tomcat.jdbc.pool.interceptor.StatementFinalizer");
        DataSource datasource = new DataSource();
        datasource.setPoolProperties(p);
        return datasource;
    }

    public Connection getMasterConnection()
    {
        if (mDataSource1 != null)
        {
            try
            {
                // Blocks for up to maxWait milliseconds when the pool is exhausted. On timeout or
                // any other failure, the exception is swallowed and the method returns null.
                Connection conn = mDataSource1.getConnection();

                return conn;
            } catch (Exception e)
            {
                // no connection available, fall through to null
            }
        }
        return null;
    }

    public ODBCDataSource()
    {
        LoggerI log = Log4jImp.getInstance();

        log.debug("ODBCDataSource InitialContext");

    }

    public boolean isMasterActive()
    {
        return true;
    }

    public Connection getActiveConnection()
    {
        LoggerI log = Log4jImp.getInstance();
        log.debug("ODBCDataSource:: getActiveConnection");

        return getMasterConnection();
    }


    public void createDataSource(DatabaseAccess accessData, int connectionNumber)
    {
        if (connectionNumber == CONNECTION_MASTER)
        {
            // Values are passed by position, so the order of the getters must match the parameter
            // order of setupDataSource.
            mDataSource1 = setupDataSource(accessData.getName(), accessData.getUsername(), accessData.getPassword(),
                                           accessData.getMaxActive(), accessData.getMaxIdle(), accessData.getInitialSize(),
                                           accessData.getMaxWait(), accessData.getMinIdle(), accessData.getRemoveAbandonedTimeout());
        }
    }
}
