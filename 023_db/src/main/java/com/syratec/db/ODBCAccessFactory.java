package com.syratec.db;

import com.syratec.db.exception.DatabaseConnectionUnavailableException;
import com.re.common.DatabaseAccess;
import com.re.common.ODBCAccess;

import java.sql.SQLException;
import java.util.Collection;

import javax.sql.DataSource;

/**
 * Static entry point holding one SCC factory and one VCC factory; each must be set by its
 * initialize method before the matching create or check methods run, which otherwise fail with a
 * NullPointerException on the unset field.
 */
public class ODBCAccessFactory {
	private static SCCODBCAccessFactory sccAccessFactory;
	private static VCCODBCAccessFactory vccAccessFactory;

	private ODBCAccessFactory() {
		//no instances
	}

	/**
	 * Used to initialize ODBC Access factories with given parameters. This initializes only SCC related connection.
	 *
	 * @param dataSourceUrl a JDBC URL for connecting to the master database
	 * @param mainDatabaseAccess main database access information
	 * @param customDatabaseAccess tenant database access information (user, password)
	 * @param currentDataCenterId a data center id for connection which should be used (e.g. connecting to "us4" while
	 *                            serving requests from "us1" would be accomplished using "us4" data center id)
	 * @param mainClusters ids of server clusters that are served through the master database connection
	 */
	public static void initializeScc(String dataSourceUrl,
									 DatabaseAccess mainDatabaseAccess,
									 DatabaseAccess customDatabaseAccess,
									 Long currentDataCenterId,
									 Collection<Long> mainClusters) {
		// The created source is cast to javax.sql.DataSource and handed to the DataSource
		// overload, so both overloads end in the same construction.
		initializeScc((DataSource) DataSourceFactory.createDataSource(dataSourceUrl, mainDatabaseAccess, null), customDatabaseAccess, currentDataCenterId, mainClusters);
	}

	/**
	 * Used to initialize ODBC Access factories with given DataSources. This initializes only SCC related connection.
	 *
	 * @param mainDataSource DataSource for master database
	 * @param customDatabaseAccess tenant database access information (user, password)
	 * @param currentDataCenterId a data center id for connection which should be used (e.g. connecting to "us4" while
	 *                            serving requests from "us1" would be accomplished using "us4" data center id)
	 * @param mainClusters ids of server clusters that are served through the master database connection
	 */
	public static void initializeScc(DataSource mainDataSource,
									 DatabaseAccess customDatabaseAccess,
									 Long currentDataCenterId,
									 Collection<Long> mainClusters) {
		// Calling this again replaces the earlier factory; later calls use the new one.
		sccAccessFactory = new SCCODBCAccessFactory(mainDataSource, customDatabaseAccess, currentDataCenterId, mainClusters);
	}

	/**
	 * Used to initialize ODBC Access factories with given parameters. This initializes only VCC related connection.
	 *
	 * @param dataSourceUrl a JDBC URL for connecting to the master database
	 * @param mainDatabaseAccess main database access information
	 * @param customDatabaseAccess tenant database access information (user, password)
	 */
	public static void initializeVcc(String dataSourceUrl,
									 DatabaseAccess mainDatabaseAccess,
									 DatabaseAccess customDatabaseAccess) {
		initializeVcc((DataSource) DataSourceFactory.createDataSource(dataSourceUrl, mainDatabaseAccess, null), customDatabaseAccess);
	}

	/**
	 * Used to initialize ODBC Access factories with given DataSources. This initializes only VCC related connection.
	 *
	 * @param mainDataSource DataSource for master database
	 * @param customDatabaseAccess tenant database access information (user, password)
	 */
	public static void initializeVcc(DataSource mainDataSource,
									 DatabaseAccess customDatabaseAccess) {
		// Calling this again replaces the earlier factory; later calls use the new one.
		vccAccessFactory = new VCCODBCAccessFactory(mainDataSource, customDatabaseAccess);
	}

	/**
	 * Returns a connection to a master database.
	 * @return ODBCAccess object with connection to a master database
	 * @throws DatabaseConnectionUnavailableException if no connection can be obtained
	 */
	public static ODBCAccess createSccMain() throws DatabaseConnectionUnavailableException {
		return sccAccessFactory.createMain();
	}

	/**
	 * Returns a connection to a customer database of the given tenant id.
	 * @param customerId customer id
	 * @return ODBCAccess object with connection to tenant database
	 * @throws DatabaseConnectionUnavailableException if no connection can be obtained
	 */
	public static ODBCAccess createSccCustomer(long customerId) throws DatabaseConnectionUnavailableException {
		return sccAccessFactory.createCustomer(customerId);
	}

	/**
	 * Returns a connection to a master database.
	 * @return ODBCAccess object with connection to a master database
	 * @throws DatabaseConnectionUnavailableException if no connection can be obtained
	 */
	public static ODBCAccess createVccMain() throws DatabaseConnectionUnavailableException {
		return vccAccessFactory.createMain();
	}

	/**
	 * Returns a connection to a customer database of the given domain id.
	 * @param domainId customer id
	 * @return ODBCAccess object with connection to tenant database
	 * @throws DatabaseConnectionUnavailableException if no connection can be obtained
	 */
	public static ODBCAccess createVccCustomer(long domainId) throws DatabaseConnectionUnavailableException {
		return vccAccessFactory.createCustomer(domainId);
	}

	/**
	 * Opens a connection to a server cluster by id rather than by tenant. A
	 * DatabaseConnectionUnavailableException is passed through unchanged, and any other
	 * SQLException is wrapped in one, so callers see a single checked type.
	 */
	public static ODBCAccess createSccClusterConnection(long clusterId) throws DatabaseConnectionUnavailableException {
		try {
			return sccAccessFactory.createClusterConnection(clusterId);
		} catch (DatabaseConnectionUnavailableException e) {
			// Rethrown as is so it is not wrapped a second time by the SQLException clause below.
			throw e;
		} catch (SQLException e) {
			throw new DatabaseConnectionUnavailableException(e.getMessage(), e);
		}
	}

    /**
     * Ensure that connection has been set up for customer and increment reference count.
	 *
     * @param customerId customer id
     * @param dbHostInfo database host information to check against
     */
    public static void checkSccCustomer(long customerId, DBHostInfo dbHostInfo) {
		// Delegates to the SCC factory, so initializeScc must have run first.
		sccAccessFactory.checkCustomer(customerId, dbHostInfo);
    }

    /**
     * Ensure that connection has been set up for domain and increment reference count.
	 *
     * @param domainId domain id
     * @param dbHostInfo database host information to check against
     */
    public static void checkVccCustomer(long domainId, DBHostInfo dbHostInfo) {
		// Delegates to the VCC factory, so initializeVcc must have run first.
		vccAccessFactory.checkCustomer(domainId, dbHostInfo);
    }
}
