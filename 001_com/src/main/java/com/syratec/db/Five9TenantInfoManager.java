/*
 * Loads a tenant's name and its partition, domain and account ids from the tenants table by tenant
 * id, and caches them in a static map for the life of the process. getTenantInfo uses the same
 * lock-and-recheck pattern as the host lookup. Null results, whether from no row, no access or an
 * error, are not cached and are retried on the next call.
 */
package com.syratec.db;

import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Five9TenantInfoManager {
	private static String TENANT_INFO_QUERY = "SELECT name, five9domainid, five9partitionid, five9accountid FROM tenants WHERE id = ? ";
	private static LoggerI log = Log4jImp.getInstance();
	private static Map<Long, Five9TenantInfo> tenantInfoMap = new ConcurrentHashMap<>();
	private static final Object MAP_LOCK = new Object();
	private long REFRESH_INTERVAL = 60 * 60 * 1000; // in ms
	/**
	 * LAST_TS is set only when the singleton is created, so isTimeToRefresh turns true about an
	 * hour after creation and stays true from then on.
	 */
	private long LAST_TS = System.currentTimeMillis();
	
	/**
	 * Make this class Singleton
	 */
	private Five9TenantInfoManager() {

	}

	private static class SingletonHolder {
		public static Five9TenantInfoManager INSTANCE = new Five9TenantInfoManager();
	}

	public static Five9TenantInfoManager getInstance() {
		return SingletonHolder.INSTANCE;
	}
	
	/**
	 * A null tenantId throws NullPointerException, because ConcurrentHashMap rejects null keys.
	 */
	public Five9TenantInfo getTenantInfo(Long tenantId) {
		Five9TenantInfo tenantInfo = tenantInfoMap.get(tenantId);
		if (tenantInfo == null) {
			synchronized (MAP_LOCK) {
				if (!tenantInfoMap.containsKey(tenantId)) {
					Five9TenantInfo newInfo = newTenantInfo(tenantId);
					// ConcurrentHashMap rejects null values
					if (newInfo != null) {
						tenantInfoMap.put(tenantId, newInfo);
					}
				}
			}
			tenantInfo = tenantInfoMap.get(tenantId);
		}
		return tenantInfo;
	}
	
	private Five9TenantInfo newTenantInfo(Long tenantId)
	{
		return getTenantInfoFromSccDB(tenantId);
	}
	
	private Five9TenantInfo getTenantInfoFromSccDB(Long tenantId) {
		Five9TenantInfo tenantInfo = null;
		log.debug("getTenantInfoFromSccDB:  tenantId[%s]  ", tenantId);
		ODBCAccess odbcAccess = TenantAccessManager.getInstance()
				.getODBCAccess(-1L, 1);
		if (odbcAccess == null) {
			return tenantInfo;
		}
		try {
			odbcAccess.CreatePrepareStatement(TENANT_INFO_QUERY);
			odbcAccess.SetField(1, tenantId);
			ResultSet rs = odbcAccess.Select();
			if (rs.next()) {
				// Columns are read by name, so the constructor's argument order (partition,
				// domain, account) does not need to match the SELECT column order.
				tenantInfo = new Five9TenantInfo(tenantId, rs.getString("name"),
						rs.getLong("five9partitionid"), rs.getLong("five9domainid"), rs.getLong("five9accountid"));
			}
		} catch (Exception ex) {
			log.exception(ex, "Exception in getTenantInfoFromSccDB for tenantId[%s]", tenantId);
		} finally {
			odbcAccess.Disconnect();
		}
		return tenantInfo;
	}

	public boolean isTimeToRefresh() {
		if (System.currentTimeMillis() > (LAST_TS + REFRESH_INTERVAL)) {
			return true;
		}
		return false;
	}
	
}
