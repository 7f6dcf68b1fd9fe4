/*
 * Hands out per-tenant JDBC connections through two layers. A Guava loading cache maps a tenant id
 * to a SchemaHostConnection, which setupPool builds from the subclass's getHost. Cache entries
 * expire a set number of seconds after loading and are released when removed. Below the cache, one
 * Tomcat pool per host and port lives in a concurrent map, so tenants on one server share a pool,
 * while useMain hosts get the main connection. readMetadata must run before a pool is built for
 * that pool to receive driver properties.
 */
package com.syratec.db;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalNotification;
import com.re.common.DatabaseAccess;
import com.re.common.Five9CustDBUrlBuilder;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.tomcat.jdbc.pool.DataSource;
import org.slf4j.Logger;

abstract class BaseConnectionManager {
    
    private static final String JDBC_URL_PREFIX = "jdbc:";

    /**
     * The key has a null database name and useMain false, so tenants on the same host and port
     * share one pool whatever their schema.
     */
    private final Map<DBHostInfo, HostConnection> hostDataSources = new ConcurrentHashMap<>();

    private final LoadingCache<Long, SchemaHostConnection> tenantDataSources;

    protected final HostConnection mainHostConnection;

    private final DatabaseAccess databaseAccess;

    private final Logger logger;

    private volatile Properties connectionProperties;

    BaseConnectionManager(final int customHostRefreshInterval, final HostConnection mainHostConnection,
        final DatabaseAccess databaseAccess, final Logger logger) {

        // Expiry after customHostRefreshInterval seconds forces a fresh getHost lookup. Any
        // removal calls closePool, and each cache miss calls setupPool.
        this.tenantDataSources = CacheBuilder.newBuilder().concurrencyLevel(4)
            .expireAfterWrite(customHostRefreshInterval, TimeUnit.SECONDS).removalListener(this::closePool)
            .build(CacheLoader.from(this::setupPool));

        this.mainHostConnection = mainHostConnection;
        this.databaseAccess = databaseAccess;
        this.logger = logger;
    }

    protected HostConnection getConnection(final DBHostInfo dbHostInfo) {
        if (dbHostInfo.isUseMain()) {
            logger.trace("Returning main database connection");
            return mainHostConnection;
        }

        // Create DBHostInfo instance without schema name
        final DBHostInfo noSchemaHostInfo = createNoSchemaHostInfo(dbHostInfo);

        // Builds at most one pool per key even when threads race; if createConnection throws,
        // nothing is stored and the next call tries again.
        final HostConnection connection = hostDataSources.computeIfAbsent(noSchemaHostInfo, this::createConnection);
        logger.debug("Returning customer host connection: [{}]", dbHostInfo.getDbHostName());
        return connection;
    }

    protected abstract DBHostInfo getHost(final long tenantId);

    private HostConnection createConnection(final DBHostInfo dbHostInfo) {
        // A non-numeric port string makes Integer.parseInt throw NumberFormatException.
        final String connectionUrl = new Five9CustDBUrlBuilder().setHost(dbHostInfo.getDbHostName())
            .setPort(Integer.parseInt(dbHostInfo.getPort())).build();
        // The properties are still null until readMetadata runs; a pool built then gets no extra
        // driver properties.
        final DataSource dataSource = DataSourceFactory.createDataSource(connectionUrl, databaseAccess, connectionProperties);
        logger.debug("Created new DataSource for URL: [{}]", connectionUrl);
        return new ResizeablePoolConnection(dataSource, connectionUrl);
    }

    private void closePool(final RemovalNotification<?, SchemaHostConnection> removalNotification) {
        removalNotification.getValue().release();
    }

    private DBHostInfo createNoSchemaHostInfo(final DBHostInfo hostInfo) {
        return new DBHostInfo(hostInfo.getDbHostName(), hostInfo.getPort(), null, false);
    }

    /**
     * Keeps the full host info, schema included, in the entry so that check can compare against it
     * later. A null host fails the load; the cache wraps that exception, and getConnection(long)
     * logs it and returns null.
     */
    private SchemaHostConnection setupPool(final long tenantId) {
        final DBHostInfo hostInfo = getHost(tenantId);
        logger.debug("Retrieved host info for domain/tenant id [{}]: {}", tenantId, hostInfo);
        if (hostInfo == null) {
            throw new NullPointerException("No host information for domain/tenant: " + tenantId);
        }

        final HostConnection hostConnection = getConnection(hostInfo);

        return new SchemaHostConnection(hostInfo, hostConnection);
    }

    protected void readMetadata(final Connection connection) throws SQLException {
        // Only the first call counts; later URLs never replace the stored properties.
        if (connectionProperties == null) {
            connectionProperties = getPropertiesFromConnectionUrl(connection.getMetaData().getURL());
        }
    }

    private Properties getPropertiesFromConnectionUrl(final String url) {
        if (!url.startsWith(JDBC_URL_PREFIX)) {
            throw new IllegalArgumentException("Unsupported URL: " + url);
        }

        final URI connectionUri;
        try {
            connectionUri = new URI(url.substring(JDBC_URL_PREFIX.length()));
        } catch (final URISyntaxException e) {
            throw new IllegalArgumentException("Failed to parse URL: " + url, e);
        }

        final Properties properties = new Properties(); 
        final String query = connectionUri.getQuery();
        if (!Strings.isNullOrEmpty(query)) {
            // Guava's map splitter throws IllegalArgumentException for an entry without '=' or for
            // a repeated key, and that exception leaves readMetadata.
            Splitter.on('&').withKeyValueSeparator('=').split(query).forEach(properties::setProperty);
        }

        return properties;
    }

    /**
     * Times the cache lookup and the borrow separately. A failed load or any runtime error is
     * logged and yields null, so callers must handle null; an SQLException from borrowing
     * propagates instead.
     */
    public Connection getConnection(final long tenantId) throws SQLException {
        try {
    
            long start = System.nanoTime();
            final SchemaHostConnection hostConnection = tenantDataSources.get(tenantId);

            long afterHostConnectionRetrieved = System.nanoTime();
            
            final Connection connection = hostConnection.getConnection();

            long afterConnectionRetrieved = System.nanoTime();

            if (logger.isDebugEnabled()) {
                // Truncates to whole milliseconds, so a lookup of 900,000 ns logs as 0ms.
                long hostConnectionRetrievalTime = TimeUnit.MILLISECONDS.convert(afterHostConnectionRetrieved
                    - start, TimeUnit.NANOSECONDS);
                long connectionRetrievalTime = TimeUnit.MILLISECONDS.convert(afterConnectionRetrieved
                    - afterHostConnectionRetrieved, TimeUnit.NANOSECONDS);

                logger.debug("Getting connection for domain/tenant id [{}], database info [{}], lookup took {}ms, retrieved connection in {}ms",
                        tenantId, hostConnection.getDbHostInfo(), hostConnectionRetrievalTime, connectionRetrievalTime);
            }
            return connection;

        } catch (ExecutionException | RuntimeException e) {
            logger.error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * DBHostInfo.equals compares host, port, database name and useMain, but not credential or
     * props. On a mismatch the entry is invalidated and released through closePool, so the next
     * getConnection reloads it via getHost; tenants that are not cached are left untouched.
     */
    public void check(final long tenantId, final DBHostInfo dbHostInfo) {
        logger.debug("Checking connection for domain/tenant id [{}]: {}", tenantId, dbHostInfo);
        final SchemaHostConnection connection = tenantDataSources.getIfPresent(tenantId);
        if (connection != null && !connection.getDbHostInfo().equals(dbHostInfo)) {
            logger.debug("Invalidating connection for domain/tenant id [{}]", tenantId);
            tenantDataSources.invalidate(tenantId);
        }
    }

}
