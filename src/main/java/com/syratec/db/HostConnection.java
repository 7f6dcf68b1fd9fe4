/*
 * Borrows JDBC connections from a host and counts its users.
 */
package com.syratec.db;

import java.sql.Connection;
import java.sql.SQLException;

public interface HostConnection {

    void incrementRefCount();

    void decrementRefCount();

    Connection getConnection() throws SQLException;

}
