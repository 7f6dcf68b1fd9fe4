/*
 * Hands out ODBCAccess connections to VCC databases from pooled data sources held by one
 * process-wide instance. init calls setup, which closes and rebuilds the main pools.
 * getMainVccODBCAccess reads those pools under the instance lock and tries the primary, then the
 * secondary. Customer pools live in schemaPools keyed by host:port; getVccODBCAccessBySchema
 * creates them lazily and stamps each use, and a background task scans that map under its lock and
 * closes pools that report themselves ready for removal. Both paths end in connect, which opens a
 * connection and selects the host's database.
 */
package com.syratec.db;

import com.re.common.DatabaseAccess;
import com.re.common.Five9CustDBUrlBuilder;
import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Connection pools of the VCC databases: one pool for the VCC main database (set up by init) and
 * one pool per customer database host (host:port), created on first use. A daemon cleaner closes
 * customer pools that have not been used for an hour.
 */
public class Five9DBAccessSvc {
    private static LoggerI log = Log4jImp.getInstance();

    /**
     * Delay before the first scan, and between the end of one scan and the start of the next.
     */
    private static final long CLEANER_PERIOD_MINUTES = 10;

    private DBHostInfo primaryHostInfo = null;
    private DBHostInfo secondaryHostInfo = null;
    private Five9DBConnPool primaryPool = null;
    private Five9DBConnPool secondaryPool = null;
    /**
     * newPool uses these sizes for every pool it builds, including customer pools made before init
     * runs; setup changes them only for pools created afterwards.
     */
    private int maxActive = 10;
    private int minIdle = 1;
    /**
     * Guarded by its own monitor, not by the instance lock, so customer lookups do not wait on
     * setup.
     */
    private final Map<String, Five9DBConnPool> schemaPools = new HashMap<String, Five9DBConnPool>();

    /**
     * Initialization-on-demand holder: the instance, and with it the cleaner thread, is created on
     * the first getInstance call, and class initialization makes that thread-safe.
     */
    private static class SingletonHolder {
        public static final Five9DBAccessSvc INSTANCE = new Five9DBAccessSvc();
    }

    public static Five9DBAccessSvc getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private Five9DBAccessSvc() {
        // A daemon thread, so pending scans never keep the JVM from exiting.
        ScheduledExecutorService cleaner = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "Five9DBAccessSvc-cleaner");
            t.setDaemon(true);
            return t;
        });
        cleaner.scheduleWithFixedDelay(this::removeObsoletePools, CLEANER_PERIOD_MINUTES, CLEANER_PERIOD_MINUTES, TimeUnit.MINUTES);
    }

    /**
     * @param option accepted for the callers' sake; it selects nothing here
     */
    public void init(DBHostInfo primary, DBHostInfo secondary, int maxPoolSize, int option) {
        setup(primary, secondary, maxPoolSize, 1);
    }

    public void init(DBHostInfo primary, int maxActive, int minIdle) {
        setup(primary, null, maxActive, minIdle);
    }

    /**
     * Synchronized with the snapshot in getMainVccODBCAccess, so readers never see a new primary
     * pool paired with old host info; a null secondary closes any earlier secondary pool and
     * leaves none.
     */
    private synchronized void setup(DBHostInfo primary, DBHostInfo secondary, int maxActive, int minIdle) {
        this.maxActive = maxActive;
        this.minIdle = minIdle;
        this.primaryHostInfo = primary;
        this.secondaryHostInfo = secondary;
        primaryPool = replacePool(primaryPool, primary);
        secondaryPool = replacePool(secondaryPool, secondary);
    }

    /**
     * Closes the previous pool first; a null hostInfo yields no pool.
     */
    private Five9DBConnPool replacePool(Five9DBConnPool oldPool, DBHostInfo hostInfo) {
        if (oldPool != null) {
            oldPool.getDataSource().close();
        }
        // Main pools are flagged to bypass the cleaner and are never put in schemaPools.
        return hostInfo == null ? null : newPool(hostInfo, true);
    }

    /**
     * A non-numeric port throws NumberFormatException and a missing credential throws
     * IllegalArgumentException, both before any data source exists.
     */
    private Five9DBConnPool newPool(DBHostInfo hostInfo, boolean bypassCleaner) {
        DBCredential credential = hostInfo.getCredential();
        if (credential == null) {
            throw new IllegalArgumentException("no credential for " + hostInfo);
        }
        String url = new Five9CustDBUrlBuilder().setHost(hostInfo.getDbHostName())
            .setPort(Integer.parseInt(hostInfo.getPort())).build();
        log.debug("Five9DBAccessSvc: new connection pool for %s:%s", hostInfo.getDbHostName(), hostInfo.getPort());
        return Five9DBConnPool.newConnPool(hostInfo, new DatabaseAccess(1, url, credential.getUser(),
            credential.getPassword(), maxActive, maxActive, minIdle, 30000, minIdle, 60), bypassCleaner);
    }

    /**
     * ODBCAccess on the VCC main database (the secondary host when the primary gives no
     * connection); null when init has not run or no connection is available. The caller
     * disconnects it.
     */
    public ODBCAccess getMainVccODBCAccess() {
        Five9DBConnPool primary;
        Five9DBConnPool secondary;
        DBHostInfo primaryInfo;
        DBHostInfo secondaryInfo;
        // Copies the fields under the lock, then connects outside it, so a slow connect does not
        // block setup.
        synchronized (this) {
            primary = primaryPool;
            secondary = secondaryPool;
            primaryInfo = primaryHostInfo;
            secondaryInfo = secondaryHostInfo;
        }
        ODBCAccess access = connect(primary, primaryInfo);
        // The secondary is tried only when the primary connect returned null, which covers both a
        // failed connection and a failed database switch.
        if (access == null && secondary != null) {
            log.warn("Five9DBAccessSvc: primary VCC main database unavailable, trying the secondary");
            access = connect(secondary, secondaryInfo);
        }
        return access;
    }

    /**
     * ODBCAccess on the database hostInfo names, through the pool of its host:port; null when no
     * connection is available. The caller disconnects it.
     */
    public ODBCAccess getVccODBCAccessBySchema(DBHostInfo hostInfo) {
        Five9DBConnPool pool;
        try {
            // Pools are shared per server, so schemas db1 and db2 on host h port 3306 both map to
            // key h:3306 and differ only in the catalog that connect sets.
            String key = hostInfo.getDbHostName() + ":" + hostInfo.getPort();
            synchronized (schemaPools) {
                pool = schemaPools.get(key);
                if (pool == null) {
                    // The map is written only after newPool succeeds, so a failed creation leaves
                    // no entry and the next call tries again.
                    pool = newPool(hostInfo, false);
                    schemaPools.put(key, pool);
                }
                // The stamp is set under the map lock on every lookup, and the cleaner holds the
                // same lock, so it never sees a new pool before its first stamp.
                pool.setLassAccessedTS(System.currentTimeMillis());
            }
        } catch (Exception ex) {
            log.exception(ex, "Five9DBAccessSvc: no connection pool for %s", hostInfo);
            return null;
        }
        return connect(pool, hostInfo);
    }

    /**
     * A null pool (init not run, or no secondary) gives null rather than throwing.
     */
    private ODBCAccess connect(Five9DBConnPool pool, DBHostInfo hostInfo) {
        if (pool == null) {
            return null;
        }
        ODBCAccess access = new ODBCAccess();
        if (!access.ConnectToDataSource(pool.getDataSource())) {
            log.error("Five9DBAccessSvc: no connection to %s", hostInfo);
            return null;
        }
        String dbName = hostInfo.getDbName();
        // A null or empty dbName keeps the connection's default catalog.
        if (dbName != null && !dbName.isEmpty()) {
            try {
                access.execute(c -> {
                    c.setCatalog(dbName);
                    return null;
                });
            } catch (Exception ex) {
                log.exception(ex, "Five9DBAccessSvc: cannot use database %s on %s", dbName, hostInfo);
                // Disconnects before returning null so the borrowed connection is not left open.
                access.Disconnect();
                return null;
            }
        }
        return access;
    }

    private void removeObsoletePools() {
        // Holding the map lock for the whole scan blocks getVccODBCAccessBySchema meanwhile, so no
        // caller can fetch a pool between its removal and its close.
        synchronized (schemaPools) {
            Iterator<Five9DBConnPool> it = schemaPools.values().iterator();
            while (it.hasNext()) {
                Five9DBConnPool pool = it.next();
                if (pool.isBypassedCleaner()) {
                    continue;
                }
                // A pool is closed only on a scan where isToBeRemoved is already true; otherwise
                // checkAndMarkIfObsolete decides whether a later scan removes it.
                if (pool.isToBeRemoved()) {
                    log.info("Five9DBAccessSvc: closing idle connection pool %s", pool);
                    // Removed through the iterator before closing, so the iteration stays valid
                    // and no later lookup finds the closed pool.
                    it.remove();
                    pool.getDataSource().close();
                } else {
                    pool.checkAndMarkIfObsolete();
                }
            }
        }
    }
}
