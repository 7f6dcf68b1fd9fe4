/*
 * Hands out JDBC connections by numeric id, caching one DatasourceConnection per id in a Guava
 * loading cache whose entries expire a set number of seconds after being written. On a miss,
 * setupPool asks the subclass's getHost for host details and then calls getConnection(DBHostInfo).
 * That call returns either the main host connection or a pool shared by every id on the same host
 * and port, and the subclass wraps the result in a DatasourceConnection. Entries that are expired
 * or invalidated are released by the removal listener. Connection properties parsed once from the
 * main connection's URL by readMetadata go to DataSourceFactory for every per-host pool built
 * after they are set.
 */
package com.syratec.db;

import com.syratec.db.exception.DatabaseConnectionUnavailableException;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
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

import static java.lang.System.nanoTime;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.NANOSECONDS;

abstract class BaseConnectionManager
{
    private static final String JDBC_URL_PREFIX = "jdbc:";

    /**
     * Keyed by host and port only, because the schema is cleared and useMain is false, so several
     * ids on one server share a pool; nothing in this class removes entries, so pools outlive the
     * cache entries that use them.
     */
    private final Map<DBHostInfo, HostConnection> hostDataSources = new ConcurrentHashMap<>();
    /**
     * Maps an id to its DatasourceConnection; expiry forces a fresh getHost lookup, so host
     * changes are picked up within the refresh interval.
     */
    private final LoadingCache<Long, DatasourceConnection> dataSources;

    protected final HostConnection mainHostConnection;

    private final DatabaseAccess databaseAccess;
    private final Logger logger;

    /**
     * Null until readMetadata first runs; volatile so the value set on one thread is seen by
     * threads creating pools.
     */
    private volatile Properties connectionProperties;

    BaseConnectionManager(int customHostRefreshInterval, HostConnection mainHostConnection, DatabaseAccess databaseAccess, Logger logger)
    {
        dataSources = CacheBuilder.newBuilder()
            .concurrencyLevel(4)
                .expireAfterWrite(customHostRefreshInterval, TimeUnit.SECONDS)
            .removalListener(this::closePool)
            .build(new CacheLoader<Long, DatasourceConnection>()
            {
                @Override
                public DatasourceConnection load(Long key) throws Exception
                {
                    return setupPool(key);
                }
            });
        // Guava only evicts expired entries during cache activity or cleanUp, so registering lets
        // idle entries still be released.
        CacheCleaner.addCache(dataSources);

        this.mainHostConnection = mainHostConnection;
        this.databaseAccess = databaseAccess;

        this.logger = logger;
    }

    protected HostConnection getConnection(DBHostInfo dbHostInfo)
    {
        if (dbHostInfo.isUseMain()) {
            logger.trace("Returning main database connection");
            return mainHostConnection;
        }

        // Dropping the schema makes, for example, two tenants on host h port 3306 with schemas a
        // and b produce equal keys, so both use one pool.
        final DBHostInfo noSchemaHostInfo = createNoSchemaHostInfo(dbHostInfo);
        // ConcurrentHashMap applies createConnection at most once per key, so concurrent callers
        // never build duplicate pools for a host.
        final HostConnection connection = hostDataSources.computeIfAbsent(noSchemaHostInfo, this::createConnection);

        logger.debug("Returning customer host connection: [{}]", dbHostInfo.getDbHostName());

        return connection;
    }

    protected abstract DBHostInfo getHost(long id);

    protected abstract DatasourceConnection createDatasourceConnection(DBHostInfo dbHostInfo, HostConnection hostConnection);

    private HostConnection createConnection(DBHostInfo dbHostInfo)
    {
        // A null or non-numeric port throws NumberFormatException here, which reaches
        // getConnection(long) through the cache load and is rethrown as is.
        final String connectionUrl = new Five9CustDBUrlBuilder()
                .setHost(dbHostInfo.getDbHostName())
                .setPort(Integer.parseInt(dbHostInfo.getPort()))
                .build();

        final DataSource dataSource = DataSourceFactory.createDataSource(connectionUrl, databaseAccess, connectionProperties);

        logger.debug("Created new DataSource for URL: [{}]", connectionUrl);

        return new ResizeablePoolConnection(dataSource, connectionUrl);
    }

    /**
     * Runs for every removal cause, including expiry and invalidate calls from check.
     */
    private void closePool(RemovalNotification<?, DatasourceConnection> removalNotification)
    {
        removalNotification.getValue().release();
    }

    private DBHostInfo createNoSchemaHostInfo(DBHostInfo hostInfo)
    {
        return new DBHostInfo(hostInfo.getDbHostName(), hostInfo.getPort(), null, false);
    }

    /**
     * Cache loader: an id with no host information fails the load, so nothing is cached for it and
     * the next request tries the lookup again.
     */
    private DatasourceConnection setupPool(long id) throws SQLException
    {
        final DBHostInfo hostInfo = getHost(id);
        logger.debug("Retrieved host info for id [{}]: {}", id, hostInfo);
        if (hostInfo == null) {
            throw new DatabaseConnectionUnavailableException("No host information for: " + id);
        }

        final HostConnection hostConnection = getConnection(hostInfo);
        return createDatasourceConnection(hostInfo, hostConnection);
    }

    protected void readMetadata(Connection connection) throws SQLException
    {
        // Only the first call parses; later calls keep the first result even if given another
        // connection.
        if (connectionProperties == null) {
            connectionProperties = getPropertiesFromConnectionUrl(connection.getMetaData().getURL());
        }
    }

    private Properties getPropertiesFromConnectionUrl(String url)
    {
        if (!url.startsWith(JDBC_URL_PREFIX)) {
            throw new IllegalArgumentException("Unsupported URL: " + url);
        }

        URI connectionUri;
        try {
            connectionUri = new URI(url.substring(JDBC_URL_PREFIX.length()));
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Failed to parse URL: " + url, e);
        }

        final Properties properties = new Properties();
        // Null when the URL has no query, which yields empty properties.
        final String query = connectionUri.getQuery();

        if (!Strings.isNullOrEmpty(query)) {
            Splitter.on('&')
                    .withKeyValueSeparator('=')
                    .split(query)
                    .forEach(properties::setProperty);
        }

        return properties;
    }

    public Connection getConnection(long id) throws SQLException
    {
        try {
            final long start = nanoTime();
            // May run setupPool on this thread when the id is not cached, so the first lookup
            // includes the database query.
            final DatasourceConnection hostConnection = dataSources.get(id);
            final long afterHostConnectionRetrieved = nanoTime();

            final Connection connection = hostConnection.getConnection();
            final long afterConnectionRetrieved = nanoTime();

            if (logger.isDebugEnabled()) {
                final long hostConnectionRetrievalTime = MILLISECONDS.convert(afterHostConnectionRetrieved - start, NANOSECONDS);
                final long connectionRetrievalTime = MILLISECONDS.convert(afterConnectionRetrieved - afterHostConnectionRetrieved, NANOSECONDS);
                logger.debug("Getting connection for id [{}], connection info [{}], lookup took {}ms, retrieved connection in {}ms",
                        id, hostConnection, hostConnectionRetrievalTime, connectionRetrievalTime);
            }

            return connection;
        } catch (ExecutionException | RuntimeException e) {
            // A checked loader failure arrives wrapped in ExecutionException and an unchecked one
            // in a RuntimeException; the cause is unwrapped and rethrown if it is a SQLException,
            // RuntimeException or Error, so only other checked causes reach the next line.
            Throwables.propagateIfPossible(e.getCause() != null ? e.getCause() : e, SQLException.class);
            throw new DatabaseConnectionUnavailableException("Connection is not available: " + id);
        }
    }

    /**
     * Only ids already cached are compared; when the cached entry rejects the new host info it is
     * invalidated, which releases it, and the next getConnection reloads through getHost.
     */
    public void check(long id, DBHostInfo dbHostInfo)
    {
        logger.debug("Checking connection for id [{}]: {}", id, dbHostInfo);
        final DatasourceConnection connection = dataSources.getIfPresent(id);
        if (connection != null && !connection.check(dbHostInfo)) {
            logger.debug("Invalidating connection for id [{}]", id);
            dataSources.invalidate(id);
        }
    }
}
