/*
 * Builds Tomcat JDBC pools for a MySQL URL. Credentials and pool sizes come from the
 * DatabaseAccess argument and driver properties from the caller. Validation and eviction settings
 * come from one DSPropertyInfo that every pool shares.
 */
package com.syratec.db;

import com.re.common.DatabaseAccess;

import java.util.Properties;

import org.apache.logging.log4j.util.Strings;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.apache.tomcat.jdbc.pool.PoolProperties;

class DataSourceFactory {

    /**
     * Created when the class initializes, so system properties set after that never reach new
     * pools.
     */
    private static final DSPropertyInfo defaultPoolProperties = new DSPropertyInfo();

    private DataSourceFactory() {
        // hidden constructor
    }

    private static String getDbName(final String connectionUrl) {
        DBHostInfo dbHostInfo = new DBHostInfo(connectionUrl);
        return dbHostInfo.getDbName();
    }

    static DataSource createDataSource(final String connectionUrl, final DatabaseAccess databaseAccess,
        final Properties connectionProperties) {
        PoolProperties poolProperties = new PoolProperties();
        poolProperties.setUrl(connectionUrl);

        String dbName = getDbName(connectionUrl);
        // log4j's Strings.isEmpty is true for null or "", so a URL ending in '/' sets no default
        // catalog.
        if (!Strings.isEmpty(dbName)) {
            poolProperties.setDefaultCatalog(dbName);
        }

        poolProperties.setDriverClassName("com.mysql.cj.jdbc.Driver");
        poolProperties.setUsername(databaseAccess.getUsername());
        poolProperties.setPassword(databaseAccess.getPassword());

        // Null leaves the driver properties at the pool's own default.
        if (connectionProperties != null) {
            poolProperties.setDbProperties(connectionProperties);
        }

        poolProperties.setJmxEnabled(defaultPoolProperties.getJmxEnabled());

        poolProperties.setTestWhileIdle(defaultPoolProperties.getTestWhileIdle());
        poolProperties.setTestOnBorrow(defaultPoolProperties.getTestOnBorrow());
        poolProperties.setValidationQuery(defaultPoolProperties.getValidationQuery());

        poolProperties.setTestOnReturn(defaultPoolProperties.getTestOnReturn());
        poolProperties.setValidationInterval(defaultPoolProperties.getValidationInterval());

        poolProperties.setTimeBetweenEvictionRunsMillis(defaultPoolProperties.getTimeBetweenEvictionRunsMillis());
        // The abandon timeout and all size limits come from DatabaseAccess, not from
        // DSPropertyInfo.
        poolProperties.setRemoveAbandonedTimeout(databaseAccess.getRemoveAbandonedTimeout());
        poolProperties.setMaxActive(databaseAccess.getMaxActive());
        poolProperties.setMaxIdle(databaseAccess.getMaxIdle());
        poolProperties.setInitialSize(databaseAccess.getInitialSize());
        poolProperties.setMaxWait(databaseAccess.getMaxWait());
        poolProperties.setMinIdle(databaseAccess.getMinIdle());

        poolProperties.setMinEvictableIdleTimeMillis(defaultPoolProperties.getMinEvictableIdleTimeMillis());
        poolProperties.setLogAbandoned(defaultPoolProperties.getLogAbandoned());
        poolProperties.setRemoveAbandoned(defaultPoolProperties.getRemoveAbandoned());
        poolProperties.setFairQueue(defaultPoolProperties.getFairQueue());

        // ConnectionState caches connection state such as autocommit to avoid repeated driver
        // calls, and StatementFinalizer closes statements left open when a connection returns to
        // the pool.
        poolProperties.setJdbcInterceptors("org.apache.tomcat.jdbc.pool.interceptor.ConnectionState;"
            + "org.apache.tomcat.jdbc.pool.interceptor.StatementFinalizer");

        DataSource datasource = new DataSource();
        // The returned DataSource is not yet connected; Tomcat builds the actual pool when it is
        // first used.
        datasource.setPoolProperties(poolProperties);

        return datasource;
    }

}
