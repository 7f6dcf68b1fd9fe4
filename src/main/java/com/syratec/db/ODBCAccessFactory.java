/*
 * Static entry point holding three components: an SCC access factory, an SCC cluster connection
 * manager and a VCC access factory. Each is set by its initialize method and replaced on a repeat
 * call. The create and check methods forward to them. Only createSccClusterConnection tests for a
 * missing component; the others dereference the field directly, so calling them before the
 * matching initialize throws NullPointerException.
 */
package com.syratec.db;

import com.syratec.db.exception.DatabaseConnectionUnavailableException;
import com.re.common.DatabaseAccess;
import com.re.common.ODBCAccess;

import java.sql.SQLException;
import java.util.Collection;

import javax.sql.DataSource;

public class ODBCAccessFactory
{
    private static SCCODBCAccessFactory sccAccessFactory;
    private static SCCCustomClusterConnectionManager sccClusterConnectionManager;

    private static VCCODBCAccessFactory vccAccessFactory;

    private ODBCAccessFactory() { }

    public static void initializeScc(
            String connectionUrl,
            DatabaseAccess mainDatabaseAccess,
            DatabaseAccess customDatabaseAccess,
            Long dataCenterId,
            Collection<Long> mainClusters)
    {
        // The String overloads build the main pool through DataSourceFactory with null properties,
        // then delegate to the DataSource overload.
        initializeScc(
                DataSourceFactory.createDataSource(connectionUrl, mainDatabaseAccess, null),
                customDatabaseAccess,
                dataCenterId,
                mainClusters);
    }

    public static void initializeScc(
            DataSource mainDataSource,
            DatabaseAccess customDatabaseAccess,
            Long dataCenterId,
            Collection<Long> mainClusters)
    {
        // dataCenterId is unboxed into the long constructor parameter, so a null value throws
        // NullPointerException here; the same holds at the cluster manager below.
        sccAccessFactory = new SCCODBCAccessFactory(mainDataSource, customDatabaseAccess, dataCenterId, mainClusters);
    }

    public static void initializeSccCustomCluster(
            DataSource mainDataSource,
            DatabaseAccess customDatabaseAccess,
            Long dataCenterId,
            Collection<Long> mainClusters)
    {
        // Uses a 60-second host refresh interval and wraps the main DataSource as a
        // SharedConnection to serve as the manager's main host connection.
        sccClusterConnectionManager = new SCCCustomClusterConnectionManager(
                60,
                new SharedConnection(mainDataSource),
                customDatabaseAccess,
                dataCenterId,
                mainClusters);
    }

    public static void initializeVcc(
            String connectionUrl,
            DatabaseAccess mainDatabaseAccess,
            DatabaseAccess customDatabaseAccess)
    {
        initializeVcc(DataSourceFactory.createDataSource(connectionUrl, mainDatabaseAccess, null), customDatabaseAccess);
    }

    public static void initializeVcc(DataSource mainDataSource, DatabaseAccess customDatabaseAccess)
    {
        vccAccessFactory = new VCCODBCAccessFactory(mainDataSource, customDatabaseAccess);
    }

    public static ODBCAccess createSccMain() throws DatabaseConnectionUnavailableException
    {
        return sccAccessFactory.createMain();
    }

    public static ODBCAccess createSccCustomer(long tenantId) throws DatabaseConnectionUnavailableException
    {
        return sccAccessFactory.createCustomer(tenantId);
    }

    public static ODBCAccess createVccMain() throws DatabaseConnectionUnavailableException
    {
        return vccAccessFactory.createMain();
    }

    public static ODBCAccess createVccCustomer(long domainId) throws DatabaseConnectionUnavailableException
    {
        return vccAccessFactory.createCustomer(domainId);
    }

    public static ODBCAccess createSccClusterConnection(long clusterId) throws DatabaseConnectionUnavailableException
    {
        if (sccClusterConnectionManager == null) {
            throw new DatabaseConnectionUnavailableException("SCC cluster connection has not been initialized");
        }
        try {
            // Lookup failures from the cache come out of getConnection as SQLException or runtime
            // exceptions; a runtime exception such as the manager's IllegalStateException passes
            // through both catches unchanged.
            return new ODBCAccess(sccClusterConnectionManager.getConnection(clusterId));
        } catch (DatabaseConnectionUnavailableException e) {
            throw e;
        } catch (SQLException e) {
            // Any other SQLException is wrapped, keeping its message and cause.
            throw new DatabaseConnectionUnavailableException(e.getMessage(), e);
        }
    }

    /**
     * Drops a cached tenant entry whose host no longer matches dbHostInfo; ids with no cached
     * entry are unaffected.
     */
    public static void checkSccCustomer(long tenantId, DBHostInfo dbHostInfo)
    {
        sccAccessFactory.checkCustomer(tenantId, dbHostInfo);
    }

    public static void checkVccCustomer(long domainId, DBHostInfo dbHostInfo)
    {
        vccAccessFactory.checkCustomer(domainId, dbHostInfo);
    }
}
