/*
 * Wraps one ODBCDataSource built from a DatabaseAccess for the database host described by a
 * DBHostInfo, and tracks when the pool was last used so a caller can decide whether to discard it.
 * Callers must keep lastAccessedTS current through setLassAccessedTS. The obsolescence checks
 * compare that timestamp with the clock and a one-hour window.
 */
package com.syratec.db;

import com.re.common.DatabaseAccess;
import com.re.common.ODBCDataSource;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

public class Five9DBConnPool {
    private static LoggerI log = Log4jImp.getInstance();
    private ODBCDataSource dataSource = null;
    private DatabaseAccess databaseAccess = null;
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, so a pool last accessed at time T counts as obsolete from T +
     * 3,600,001 onward.
     */
    private static final long TIME_TO_REMOVE_IN_MS = 60 * 60 * 1000; // 1 HR
    private boolean bToBeRemoved = false; //TODO - Revisit the usage of this
    private boolean bBypassedCleaner = true;
    protected DBHostInfo serverInfo = null;
    /**
     * Starts at -1, so until a caller sets it, checkAndMarkIfObsolete reports the pool obsolete at
     * any current clock time.
     */
    protected long lastAccessedTS = -1;
    
    public static Five9DBConnPool newConnPool(DBHostInfo serverInfo, DatabaseAccess masterAccess, boolean bBypassedCleaner) {
        return new Five9DBConnPool(serverInfo, masterAccess, bBypassedCleaner);
    }
    
    public Five9DBConnPool(DBHostInfo serverInfo, DatabaseAccess masterDbAccess,
                           DatabaseAccess slaveDbAccess, boolean bBypassedCleaner) {
        this.serverInfo = serverInfo;
        this.databaseAccess = masterDbAccess;
        this.bBypassedCleaner = bBypassedCleaner;
        init();
    }
    
    public Five9DBConnPool(DBHostInfo serverInfo, DatabaseAccess masterAccess, boolean bBypassedCleaner) {
        this.serverInfo = serverInfo;
        this.databaseAccess = masterAccess;
        this.bBypassedCleaner = bBypassedCleaner;
        init();
    }
    
    private void init() {
        dataSource = new ODBCDataSource();
        // serverInfo and databaseAccess are both dereferenced here, so they must be non-null when
        // either constructor runs, or construction fails with NullPointerException.
        log.debug("DBConnectionPool: creating connection pool(%s) for %s:%s\n",
                  databaseAccess.getMaxActive(), serverInfo.getDbHostName(), serverInfo.getPort());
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
    
    /**
     * Sets the removal flag once the window has passed and never clears it. While the pool is
     * still fresh it returns false and changes nothing.
     */
    public boolean checkAndMarkIfObsolete() {
        if ( System.currentTimeMillis() > (getLassAccessedTS() + TIME_TO_REMOVE_IN_MS)) {
            bToBeRemoved = true;
            return true;
        }
        return false;
    }
    
    public boolean isToBeRemoved() {
        //Check and see if it is still not accessed too or is it?
        if (bToBeRemoved && checkAndMarkIfObsolete()) {
            return true;
        }
        return false;
    }
    
    public boolean isBypassedCleaner() {
        return bBypassedCleaner;
    }
    
    
    public DBHostInfo getDBHostInfo() {
        return serverInfo;
    }
    
}
