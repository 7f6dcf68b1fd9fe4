/*
 * Hands out connections from a shared host connection source without changing their database and
 * logs how long each fetch takes. It holds one reference on the source from construction until
 * release, and check accepts any host info.
 */
package com.syratec.db;

import com.re.common.DbLogUtil;

import java.sql.Connection;
import java.sql.SQLException;

public class SchemalessHostConnection implements DatasourceConnection {
  private final HostConnection hostConnection;

  public SchemalessHostConnection(HostConnection hostConnection) {
    this.hostConnection = hostConnection;
    this.hostConnection.incrementRefCount();
  }

  @Override
  public void release() {
    hostConnection.decrementRefCount();
  }

  @Override
  public Connection getConnection() throws SQLException {
    long ts = DbLogUtil.startTimer();
    try {
      return hostConnection.getConnection();
    } finally {
      DbLogUtil.logConnNPElapsedTime("Connection", ts);
    }
  }

  @Override
  public boolean check(DBHostInfo dbHostInfo) {
    return true;
  }
}
