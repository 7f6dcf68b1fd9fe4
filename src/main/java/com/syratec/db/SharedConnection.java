package com.syratec.db;

import com.re.common.DbLogUtil;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * HostConnection over one shared DataSource; reference counting does nothing, so the source is
 * never resized by its users, and getConnection only times the call to the DataSource.
 */
public class SharedConnection implements HostConnection {

    private final DataSource contextDataSource;

    public SharedConnection(DataSource contextDataSource) {
        this.contextDataSource = contextDataSource;
    }

    @Override
    public void incrementRefCount() {
        //do nothing
    }

    @Override
    public void decrementRefCount() {
        //do nothing
    }

    public Connection getConnection() throws SQLException {
        long ts = DbLogUtil.startTimer();
        try {
            return contextDataSource.getConnection();
        } finally {
            DbLogUtil.logConnNPElapsedTime("Connection", ts);
        }
    }
}
