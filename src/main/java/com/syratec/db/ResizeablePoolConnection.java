/*
 * Wraps a Tomcat JDBC pool and ties its minimum idle size to a reference count. While any
 * reference is held, the pool keeps the minIdle it had at construction; when the count falls to
 * zero, minIdle is set to 0 so idle connections need not be kept. Connections come directly from
 * the pool, with the time taken logged.
 */
package com.syratec.db;

import com.re.common.DbLogUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.tomcat.jdbc.pool.DataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("deprecation")
public class ResizeablePoolConnection implements HostConnection {

    private static final Logger LOGGER = LoggerFactory.getLogger(ResizeablePoolConnection.class);
    private final AtomicInteger refCount = new AtomicInteger();

    private final int initialMinIdle;
    private final DataSource dataSource;
    private final String connectionUrl;

    public ResizeablePoolConnection(DataSource dataSource, String connectionUrl) {
        this.dataSource = dataSource;
        this.connectionUrl = connectionUrl;
        // Captured once so it can be restored after the pool was shrunk to 0; a pool created with
        // minIdle 0 is restored to 0.
        this.initialMinIdle = dataSource.getMinIdle();
    }

    private void resizePool(int minIdle) {
        LOGGER.debug("Pool resized for connection [{}]: {}", connectionUrl, minIdle);
        dataSource.setMinIdle(minIdle);
    }

    @Override
    public void incrementRefCount() {
        int newRefCount = refCount.incrementAndGet();
        LOGGER.debug("Ref count incremented for connection [{}]: {}", connectionUrl, newRefCount);
        // The test reads the pool's current setting, not the count, so only the first increment
        // after a shrink restores it. For example, with an initial minIdle of 5, going from 1 to 0
        // sets 0 and the next 0 to 1 sets 5 again.
        if (dataSource.getMinIdle() == 0) {
            resizePool(initialMinIdle);
        }
    }

    @Override
    public void decrementRefCount() {
        int newRefCount = refCount.decrementAndGet();
        LOGGER.debug("Ref count decremented for connnection [{}]: {}", connectionUrl, newRefCount);
        // Only a decrement that lands on exactly zero shrinks the pool.
        if (newRefCount == 0) {
            resizePool(0);
        }
    }

    public Connection getConnection() throws SQLException {
        long ts = DbLogUtil.startTimer();
        try {
            return dataSource.getConnection();
        } finally {
            DbLogUtil.logConnNPElapsedTime("Connection", ts);
        }
    }
}
