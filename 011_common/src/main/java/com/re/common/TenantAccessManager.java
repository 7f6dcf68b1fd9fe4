/*
 * Holds one process-wide pool for the configuration database and wraps connections from it in
 * ODBCAccess objects. initialize, or the deprecated setConfigDataSourceInformation, must run
 * before getODBCAccess, because getODBCAccess needs mConfigSource to be set. Every tenant and
 * connection type receives a connection from the same master pool.
 */
package com.re.common;

import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.Connection;
import java.util.Properties;

public class TenantAccessManager
{
    public static final int READ_CONNECTION = 1;
    public static final int WRITE_CONNECTION = 2;
    public static final int REPORT_CONNECTION = 3;


    private static TenantAccessManager cInstance = null;

    private String location = "San Diego";

    private ODBCDataSource mConfigSource = null;

    private LoggerI log = Log4jImp.getInstance();


    public static TenantAccessManager getInstance()
    {
        if (cInstance == null)
        {
            cInstance = new TenantAccessManager();
        }
        return cInstance;
    }

    public ODBCAccess getODBCAccess(Long tenantId, int connectionType)
    {
         // If no pool was built or the pool fails, conn is null and the caller gets null instead
         // of an ODBCAccess.
         Connection conn = mConfigSource.getActiveConnection();

         if (conn == null)
         {
            log.error("TenantAccessManager::getODBCAccess NO Active Connections avaialble for tenant [%s]", tenantId.toString());
            return null;
         }

         ODBCAccess odbcAccess = new ODBCAccess();

         odbcAccess.setConnection(conn, "Master Database");


        return odbcAccess;
    }
    private TenantAccessManager()
    {
    }

    @Deprecated
    public void setLocation(String location)
    {
        this.location = location;
    }

    @Deprecated
    public void setConfigDataSourceInformation(String masterURI, String backupURI, String username, String password)
    {
        DatabaseAccess masterAccess = null;

        if (masterURI != null)
        {
            // Pool settings passed by position: one active, one idle, one initial and one minimum
            // idle connection, a 30000 ms wait, and a 180000 s abandon timeout.
            masterAccess = new DatabaseAccess(1, masterURI, username, password, 1, 1, 1, 30000, 1, 180000);
        }

        mConfigSource = new ODBCDataSource();

        if (masterAccess != null)
        {
            mConfigSource.createDataSource(masterAccess, ODBCDataSource.CONNECTION_MASTER);
        }
    }

    public void initialize(final String atLocation, final Properties fromProperties)
    {
      this.location = atLocation;

      // Missing numeric properties fall back to the builder defaults. A missing primary_connection
      // yields a source with no pool, so getODBCAccess then always returns null. The decrypted
      // encrypted password is used unless decryption gives null or empty, in which case the plain
      // password is used.
      mConfigSource =
          new DataSourceBuilder(fromProperties, 1).setUrl("primary_connection")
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
