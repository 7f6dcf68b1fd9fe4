/*
 * Pairs a DBHostInfo with the HostConnection for its host and holds one reference on that host
 * from construction until release. Every connection it hands out has its catalog switched to the
 * DBHostInfo's database name. Each instance should be released once so the increment in the
 * constructor is balanced.
 */
package com.syratec.db;

import com.re.common.DbLogUtil;

import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchemaHostConnection {

    private static final Logger LOGGER = LoggerFactory.getLogger(SchemaHostConnection.class);

    private final DBHostInfo dbHostInfo;
    private final HostConnection hostConnection;

    public SchemaHostConnection(DBHostInfo dbHostInfo, HostConnection connPool) {
        this.dbHostInfo = dbHostInfo;
        this.hostConnection = connPool;
        this.hostConnection.incrementRefCount();
    }

    public void release() {
        hostConnection.decrementRefCount();
    }

    public Connection getConnection() throws SQLException {
        Connection connection = null;
        long ts = DbLogUtil.startTimer();
        try {
            connection = hostConnection.getConnection();
        } finally {
            DbLogUtil.logConnNPElapsedTime("Connection", ts);
        }

        // A null from the host connection skips the catalog switch and is returned as is.
        if (connection != null) {
            try {
                String catalogName = dbHostInfo.getDbName();
                LOGGER.debug("Changing connection schema to [{}]", catalogName);
                // The catalog is set on every handout because connections come from the host's
                // source and are not tied to this schema.
                connection.setCatalog(catalogName);
            } catch (SQLException e) {
                // The failed connection is closed so it is not leaked, and the original exception
                // is rethrown to the caller.
                closeSilently(connection);
                throw e;
            }
        }
        return connection;
    }

    private void closeSilently(Connection connection) {
        LOGGER.debug("Closing connection");
        try {
            connection.close();
        } catch (SQLException e) {
            LOGGER.debug(e.getMessage(), e);
        }
    }

    DBHostInfo getDbHostInfo() {
        return dbHostInfo;
    }
}
