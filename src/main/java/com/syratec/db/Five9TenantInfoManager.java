/*
 * Resolves a tenant id to its name and its domain, partition and account ids, and caches each
 * result in a static map for the life of the process. The first request for an id runs one query
 * through a read connection from the tenant access manager and stores the row. isTimeToRefresh
 * reports whether an hour has passed since the singleton was created.
 */
package com.syratec.db;

import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;

import java.sql.ResultSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Five9TenantInfoManager {
    private static String TENANT_INFO_QUERY = "SELECT name, five9domainid, five9partitionid, five9accountid FROM tenants WHERE id = ? ";
    private static final Logger LOGGER = LogManager.getLogger(Five9TenantInfoManager.class);

    private static Map<Long, Five9TenantInfo> tenantInfoMap = new ConcurrentHashMap<Long, Five9TenantInfo>();
    private static final Object MAP_LOCK = new Object();
    /**
     * 3,600,000 ms, measured from LAST_TS, which is set once when the singleton is constructed.
     */
    private long REFRESH_INTERVAL = 1*60*60*1000;
    private long LAST_TS = System.currentTimeMillis();


    private Five9TenantInfoManager() {
    }

    private static class SingletonHolder {
        public static Five9TenantInfoManager INSTANCE = new Five9TenantInfoManager();
    }

    public static Five9TenantInfoManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * The map rejects a null key, so a null tenantId throws; calls from the host-info manager pass
     * a boxed long, which is never null.
     */
    public Five9TenantInfo getTenantInfo(Long tenantId) {
        Five9TenantInfo dbHostInfo = tenantInfoMap.get(tenantId);
        if (dbHostInfo == null) {
            synchronized (MAP_LOCK) {
                if (!tenantInfoMap.containsKey(tenantId)) {
                    Five9TenantInfo newInfo = newTenantInfo(tenantId);
                    // ConcurrentHashMap does not accept null values
                    if (newInfo != null) {
                        // Only tenants that are found get cached; an unknown id or a failed query
                        // is retried on every call.
                        tenantInfoMap.put(tenantId, newInfo);
                    }
                }
            }
            dbHostInfo = tenantInfoMap.get(tenantId);
        }
        return dbHostInfo;
    }

    private Five9TenantInfo newTenantInfo(Long tenantId) {
        return getTenantInfoFromSccDB(tenantId);
    }

    private Five9TenantInfo getTenantInfoFromSccDB(Long tenantId){
        Five9TenantInfo tenantInfo = null;
        LOGGER.debug("getTenantInfoFromSccDB:  tenantId[{}]  ", tenantId);
        ODBCAccess vccODBCAccess =  TenantAccessManager.getInstance().getODBCAccess(-1L, TenantAccessManager.READ_CONNECTION);
        if (vccODBCAccess == null)
            return null;

        try {
            vccODBCAccess.CreatePrepareStatement(TENANT_INFO_QUERY);
            vccODBCAccess.SetField(1, tenantId);
            ResultSet resultSet = vccODBCAccess.Select();
            // Columns are read by name, so the SELECT order does not have to match the
            // constructor's argument order, which takes partition before domain.
            if (resultSet.next()) {
                tenantInfo = new Five9TenantInfo(tenantId, resultSet.getString("name")
                , resultSet.getLong("five9partitionid")
                , resultSet.getLong("five9domainid")
                , resultSet.getLong("five9accountid"));
            }
        } catch (Exception e) {
            LOGGER.error("Exception in getTenantInfoFromSccDB for tenantId[{}]", tenantId, e);
        } finally {
            // Releases the connection whether the query succeeded or threw.
            vccODBCAccess.Disconnect();
        }
        return tenantInfo;
    }

    public boolean isTimeToRefresh() {
        if (System.currentTimeMillis() > LAST_TS + REFRESH_INTERVAL)
            return true;
        return false;
    }

}
