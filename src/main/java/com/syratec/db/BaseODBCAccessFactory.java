/*
 * Turns connections to the main database or to a tenant's database into ODBCAccess objects. The
 * main DataSource is wrapped once in a SharedConnection, while customer connections come from the
 * subclass's getCustomerConnection. Both paths time the borrow, log the time at debug level, and
 * map a null connection or any SQLException to DatabaseConnectionUnavailableException.
 */
package com.syratec.db;

import com.syratec.db.exception.DatabaseConnectionUnavailableException;
import com.re.common.ODBCAccess;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.slf4j.Logger;

abstract class BaseODBCAccessFactory {

    private final Logger logger;

    protected final HostConnection mainConnection;

    BaseODBCAccessFactory(final DataSource mainDataSource, final Logger logger) {
        mainConnection = new SharedConnection(mainDataSource);
        this.logger = logger;
    }

    /**
     * Null becomes DatabaseConnectionUnavailableException, so callers never receive an access
     * object without a connection.
     */
    private ODBCAccess createAccess(final Connection connection) throws SQLException {
        if (connection == null) {
            throw new DatabaseConnectionUnavailableException("Database connection is unavailable");
        }
        return new ODBCAccess(connection);
    }

    protected abstract Connection getCustomerConnection(long tenantId) throws SQLException;

    public ODBCAccess createMain() throws DatabaseConnectionUnavailableException {
        try {
            long start = System.nanoTime();
            Connection connection = mainConnection.getConnection();
            // The elapsed time is computed even when debug logging is off; only the log call is
            // guarded.
            long elapsedTime = TimeUnit.MILLISECONDS.convert(System.nanoTime() - start, TimeUnit.NANOSECONDS);
            if (logger.isDebugEnabled()) {
                logger.debug("Connection to main database has been retrieved, elapsed time {}ms", elapsedTime);
            }
            return createAccess(connection);
        } catch (final DatabaseConnectionUnavailableException e) {
            throw e;
        } catch (final SQLException e) {
            throw new DatabaseConnectionUnavailableException(e.getMessage(), e);
        }
    }

    public ODBCAccess createCustomer(final long tenantId) throws DatabaseConnectionUnavailableException {
        try {
            long start = System.nanoTime();
            Connection connection = getCustomerConnection(tenantId);
            long elapsedTime = TimeUnit.MILLISECONDS.convert(System.nanoTime() - start, TimeUnit.NANOSECONDS);
            if (logger.isDebugEnabled()) {
                logger.debug("Connection to customer database for tenant/domain [{}] has been retrieved, elapsed time {}ms", tenantId, elapsedTime);
            }
            return createAccess(connection);
        } catch (final DatabaseConnectionUnavailableException e) {
            throw e;
        } catch (final SQLException e) {
            // Any other SQL failure keeps its message and cause inside the new exception.
            throw new DatabaseConnectionUnavailableException(e.getMessage(), e);
        }
    }
}
