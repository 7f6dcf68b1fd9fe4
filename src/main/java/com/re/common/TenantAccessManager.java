/*
 * Process-wide singleton that owns one configuration pool and wraps connections from it in new
 * ODBCAccess objects. initialize or the deprecated setConfigDataSourceInformation must run first;
 * before that mConfigSource is null, so getODBCAccess logs the exception and returns null. The
 * tenant id and connection type passed to getODBCAccess appear only in log output, because every
 * call borrows from the same pool.
 */
package com.re.common;

import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;
import com.syratec.scc.security.DecryptionSupport;

import java.sql.Connection;
import java.util.Properties;

public final class TenantAccessManager {

    private static final TenantAccessManager INSTANCE = new TenantAccessManager();

    /**
     * These connection types are not read anywhere in this class.
     */
    public static final int READ_CONNECTION = 1;
    public static final int WRITE_CONNECTION = 2;
    public static final int REPORT_CONNECTION = 3;

    /**
     * Stored by setLocation and initialize but not read elsewhere in this class.
     */
    private String location = "Santa Clara";

    private final LoggerI log = Log4jImp.getInstance();

    private ODBCDataSource mConfigSource = null;

    private TenantAccessManager() {
    }

    @Deprecated
    public void setLocation(String location) {
        this.location = location;
    }

    public static TenantAccessManager getInstance() {
        return INSTANCE;
    }

    /**
     * The caller owns the returned object and must call Disconnect on it; that closes the pooled
     * connection, which returns it to the pool.
     */
    public ODBCAccess getODBCAccess(Long tenantId, int connectionType) {
        long start = DbLogUtil.startTimer();
        try {
            Connection conn = mConfigSource.getActiveConnection();
            if (conn == null) {
                log.error("TenantAccessManager::getODBCAccess NO Active Connections avaialble for tenant [%s] and type [%s]", tenantId, connectionType);
                return null;
            }
            ODBCAccess rc = new ODBCAccess();
            rc.setConnection(conn, "Master Database");
            return rc;
        } catch (Exception e) {
            log.exception(e, "Exception getODBCAccess() for tenantId[%d]", tenantId);
            return null;
        } finally {
            DbLogUtil.logQryElapsedTime("ODBCAccess", tenantId, null, start);
        }
    }

    /**
     * @Deprecated @see {@link #initialize(String, Properties)}
     */
    @Deprecated
    public void setConfigDataSourceInformation(String connection, String user, String password, String encryptedPassword) {
        // With a null connection no pool is built, so getActiveConnection on the new source fails
        // and returns null.
        DatabaseAccess config = null;
        if (connection != null) {
            String decrypted = DecryptionSupport.decrypt(encryptedPassword);
            // A non-empty decrypted value takes priority over the plain password; the last two
            // literals evaluate to 30000 and 180000.
            config = new DatabaseAccess(1, connection, user, (decrypted != null && !decrypted.isEmpty()) ? decrypted : password,
                    1, 1, 1, 30 * 1000, 1, 3 * 60 * 1000);
        }
        mConfigSource = new ODBCDataSource();
        if (config != null) {
            mConfigSource.createDataSource(config, ODBCDataSource.CONNECTION_MASTER);
        }
    }

    public void initialize(String location, Properties prop) {
        this.location = location;

        // Each builder setter receives a name with the primary_ prefix, and the source built from
        // it replaces any earlier mConfigSource.
        DataSourceBuilder ds = new DataSourceBuilder(prop, 1);
        mConfigSource = ds.setUrl("primary_connection")
                .setUser("primary_user")
                .setPassword("primary_password")
                .setEncryptedPassword("primary_encrypted_password")
                .setInitialSize("primary_initial_size")
                .setMaxActive("primary_max_active")
                .setMaxIdle("primary_max_idle")
                .setMaxWait("primary_max_wait")
                .setMinIdle("primary_min_idle")
                .setRemoveAbandonedTimeout("primary_remove_abandoned_timeout")
                .build();
    }
}
