/*
 * Caches per-tenant details (name, partition, domain and account ids) read from the tenants table.
 * getTenantInfo checks the ConcurrentHashMap first and, on a miss, loads under MAP_LOCK through
 * newTenantInfo and getTenantInfoFromSccDB, which runs a prepared query over an ODBCAccess from
 * TenantAccessManager. The single instance comes from getInstance.
 */
package com.syratec.db;

import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Five9TenantInfoManager
{
	private static String TENANT_INFO_QUERY =
			"SELECT " + 
			"name, " + 
			"five9domainid, " + 
			"five9partitionid, " + 
			"five9accountid " + 
			"FROM tenants WHERE id = ? ";
	
	private static LoggerI log = Log4jImp.getInstance();

	/**
	 * Holds only successfully loaded tenants, so a tenant with no row is queried again on every
	 * request.
	 */
	private static Map<Long, Five9TenantInfo> tenantInfoMap = new ConcurrentHashMap<Long, Five9TenantInfo>();
	static private final Object MAP_LOCK = new Object();
	
	//LAST_TS and REFRESH_INTERVAL tell isTimeToRefresh() when tenantInfoMap is due for a refresh
	private long REFRESH_INTERVAL = 60 * 60 * 1000;
	/**
	 * With REFRESH_INTERVAL = 60 × 60 × 1000 = 3,600,000 ms, isTimeToRefresh turns true one hour
	 * after the instance was created.
	 */
	private long LAST_TS = System.currentTimeMillis();

	
	private Five9TenantInfoManager()
	{
		
	}
	
	/**
	 * SingletonHolder is loaded on the first execution of Five9TenantInfoManager.getInstance() 
	 * or the first access to SingletonHolder.INSTANCE, not before.
	 */
	private static class SingletonHolder
	{
		public static Five9TenantInfoManager INSTANCE = new Five9TenantInfoManager();
	}

	public static Five9TenantInfoManager getInstance()
	{
		return SingletonHolder.INSTANCE;
	}
	
	public Five9TenantInfo getTenantInfo(Long tenantId)
	{
		Five9TenantInfo tenantInfo = tenantInfoMap.get(tenantId);
		if (tenantInfo == null)
		{
			synchronized(MAP_LOCK)
			{
				// Re-checked inside the lock so threads that missed together run the query only
				// once.
				if (tenantInfoMap.containsKey(tenantId) == false)
				{
					Five9TenantInfo loadedInfo = newTenantInfo(tenantId);
					// ConcurrentHashMap does not accept null values
					if (loadedInfo != null)
					{
						tenantInfoMap.put(tenantId, loadedInfo);
					}
				}
			}
			// Still null when the load failed or found no row.
			tenantInfo = tenantInfoMap.get(tenantId);
		}
		return tenantInfo;
	}
	
	private Five9TenantInfo newTenantInfo(Long tenantId)
	{
		Five9TenantInfo newTenantInfo = null;
		newTenantInfo = getTenantInfoFromSccDB(tenantId);
		return newTenantInfo;
	}
	

	private Five9TenantInfo getTenantInfoFromSccDB(final Long tenantId)
	{
		Five9TenantInfo five9TenantInfo = null;
		
		log.debug("getTenantInfoFromSccDB:  tenantId[%s]  ", tenantId);
		
	    try
	    {
	      Class.forName("com.mysql.jdbc.Driver");
	    }
	    catch (ClassNotFoundException e)
	    {						
	    	return five9TenantInfo;
	    }

		ODBCAccess scc = TenantAccessManager.getInstance().getODBCAccess(-1l, 1);
		
		if (scc == null)
		{
			return five9TenantInfo;
		}
		try
		{
			scc.CreatePrepareStatement(TENANT_INFO_QUERY);

			scc.SetField(1, tenantId);
			ResultSet rs = scc.Select();
			
			// Only the first row is used; columns are read by name, so the constructor's argument
			// order need not match the SELECT list.
			if (rs.next())
			{
				five9TenantInfo = new Five9TenantInfo(tenantId,
													rs.getString("name"),
													rs.getLong("five9partitionid"),
													rs.getLong("five9domainid"),
													rs.getLong("five9accountid"));
			}
		}
		catch (Exception e)
		{
			log.exception(e, "Exception in getTenantInfoFromSccDB for tenantId[%s]", tenantId);
		}
		finally
		{
			// Runs after a failed query too, so the access is always disconnected.
			scc.Disconnect();
		}

		return five9TenantInfo;
	}
	
	public boolean isTimeToRefresh()
	{
		if (System.currentTimeMillis() > LAST_TS + REFRESH_INTERVAL)
		{
			return true;			
		}
		return false;
	}
	
}
