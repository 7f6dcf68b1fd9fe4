/*
 * Per-id connection source cached by the managers, checked against host info and released on
 * removal.
 */
package com.syratec.db;

import java.sql.Connection;
import java.sql.SQLException;

public interface DatasourceConnection
{
    boolean check(DBHostInfo dbHostInfo);

    Connection getConnection() throws SQLException;

    void release();
}
