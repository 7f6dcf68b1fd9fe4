/*
 * Wraps one database host's connection settings and the data source built from them, and tracks
 * when it was last used so a cleaner can decide whether to drop it. A constructor copies the
 * host's timezone, Unicode and encoding properties into the access settings, then init builds the
 * data source. Callers update the last-access time, and checkAndMarkIfObsolete and isToBeRemoved
 * compare that time against a one-hour limit.
 */
package com.syratec.db;

import com.re.common.DatabaseAccess;
import com.re.common.ODBCDataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class   Five9DBConnPool {
    private static final Logger LOGGER = LogManager.getLogger(Five9DBConnPool.class);
    private ODBCDataSource dataSource = null;
    private DatabaseAccess databaseAccess = null;
    /**
     * 3,600,000 ms; a pool left untouched for longer than this counts as obsolete.
     */
    private static final long TIME_TO_REMOVE_IN_MS = (long)1*60*60*1000; // 1h
    private boolean bToBeRemoved = false;
    private boolean bBypassedCleaner = true;
    protected DBHostInfo serverInfo = null;
    /**
     * Starts at -1, so until a caller sets it the pool already reads as obsolete, because -1 +
     * 3,600,000 is far below any current clock value.
     */
    protected long lastAccessedTS = -1;

    public static Five9DBConnPool newConnPool(DBHostInfo serverInfo, DatabaseAccess databaseAccess, boolean bBypassedCleaner ) {
        return new Five9DBConnPool(serverInfo, databaseAccess, bBypassedCleaner);
    }

    public Five9DBConnPool (DBHostInfo dbHostInfo, DatabaseAccess databaseAccess, boolean bBypassedCleaner ) {
        this.serverInfo = dbHostInfo;
        this.databaseAccess = databaseAccess;
        this.bBypassedCleaner = bBypassedCleaner;

        // Runs before init so the data source is created with these settings; this constructor
        // dereferences databaseAccess here, so it needs a non-null access object.
        this.databaseAccess.setServerTimezone(serverInfo.getProps().getProperty("serverTimezone"));
        this.databaseAccess.setUseUnicode(serverInfo.getProps().getProperty("useUnicode"));
        this.databaseAccess.setCharacterEncoding(serverInfo.getProps().getProperty("characterEncoding"));

        init();
    }

    /**
     * Unlike the other constructor, this one copies no connection properties from the host info
     * before building the data source.
     */
    public Five9DBConnPool (DBHostInfo dbHostInfo, DatabaseAccess mainDBAccsess, DatabaseAccess sharedDBAccess, boolean bBypassedCleaner) {
        this.serverInfo = dbHostInfo;
        this.databaseAccess = mainDBAccsess;
        this.bBypassedCleaner = bBypassedCleaner;

        init();
    }

    private void init () {
        dataSource = new ODBCDataSource();
        LOGGER.debug("DBConnectionPool: creating connection pool({}) for {}:{}",  databaseAccess != null ? databaseAccess.getMaxActive() : null, serverInfo.getDbHostName(), serverInfo.getPort());
        // With a null access object, the pool keeps an empty data source and the log shows null
        // for the pool size.
        if (databaseAccess != null)
            dataSource.createDataSource(databaseAccess, 1);
    }

    public ODBCDataSource getDataSource() {
        return dataSource;
    }

    @Override
    public String toString() {
        return String.format("host:%s,port:%s", serverInfo.getDbHostName(), serverInfo.getPort());
    }

    public long getLassAccessedTS() {
        return lastAccessedTS;
    }

    public void setLassAccessedTS(long lastAccessedTS) {
        this.lastAccessedTS = lastAccessedTS;
    }

    public boolean checkAndMarkIfObsolete () {
        if ( System.currentTimeMillis() > getLassAccessedTS() + TIME_TO_REMOVE_IN_MS) {
            bToBeRemoved = true;
            return true;
        } else {
            return false;
        }
    }
    public boolean isToBeRemoved () {
        // True only when an earlier check already marked the pool and it is still stale now; the
        // recheck runs only if the flag is set.
        if (bToBeRemoved == true && checkAndMarkIfObsolete()){
            return true;
        }else{
            return false;
        }
    }

    public boolean isBypassedCleaner() {
        return bBypassedCleaner;
    }


    public DBHostInfo getDBHostInfo() {
        return serverInfo;
    }
}
