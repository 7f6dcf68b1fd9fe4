/*
 * Wraps a shared host connection source and switches each connection it hands out to the catalog
 * named in its host info. The constructor adds one reference on the shared source and release
 * removes it, so the two pair up for each instance.
 */
package com.syratec.db;

import com.re.common.DbLogUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Datasource connection that returns connections from connection pool and sets proper database
 * after connection is returned.
 * 
 */
public class SchemaHostConnection implements DatasourceConnection {
  private static final Logger LOGGER = LoggerFactory.getLogger(SchemaHostConnection.class);

  private final DBHostInfo dbHostInfo;
  private final HostConnection hostConnection;

  public SchemaHostConnection(DBHostInfo dbHostInfo, HostConnection connPool) {
    this.dbHostInfo = dbHostInfo;
    this.hostConnection = connPool;
    this.hostConnection.incrementRefCount();
  }

  @Override
  public void release() {
    hostConnection.decrementRefCount();
  }

  @Override
  public Connection getConnection() throws SQLException {
    Connection connection = null;
    long ts = DbLogUtil.startTimer();
    try {
      connection = hostConnection.getConnection();
    } finally {
      // The timing is logged in finally, so a fetch that throws is recorded too.
      DbLogUtil.logConnNPElapsedTime("Connection", ts);
    }
    if (connection != null) {
      try {
        String catalogName = dbHostInfo.getDbName();
        LOGGER.debug("Changing connection schema to [{}]", catalogName);
        connection.setCatalog(catalogName);
      } catch (SQLException e) {
        // If the catalog cannot be set, the connection is closed before the exception is rethrown,
        // so the caller gets no connection pointing at the wrong database and the connection is
        // not left open.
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

  @Override
  public boolean check(DBHostInfo dbHostInfo) {
    // Matches only when the given host info equals the one this wrapper was built with.
    return this.dbHostInfo.equals(dbHostInfo);
  }

  @Override
  public String toString() {
    return Objects.toString(dbHostInfo);
  }
}
