/*
 * Reports whether a tenant has the freedom setting, using one of three lookups. These read the
 * profiles flag by tenant id, the tenants flag by tenant id, or the profiles flag reached from a
 * tenants domain id. Each lookup gets a read connection, uses only the first row, treats a value
 * above zero as true, and disconnects in finally. A zero id, no connection, no row or any
 * exception gives false. The shared instance holds no state.
 */
package com.minonix.authorManager;

import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;

public class AuthorManagerSCCDataBaseConnection
{
	private static AuthorManagerSCCDataBaseConnection cInstance = null;
/**
 * get an instance of AuthorManagerSCCDataBaseConnection
 */
public AuthorManagerSCCDataBaseConnection() {}

	/**
	 * single thread the singleton
	 **/
	static synchronized public AuthorManagerSCCDataBaseConnection getInstance()
	{
		if(cInstance == null)
		{
			cInstance = new AuthorManagerSCCDataBaseConnection();
		}	
		return cInstance;
	}

	public boolean checkFreedomTenantByTenantId(long tenantId)
	{
		LoggerI log = Log4jImp.getInstance();
		log.debug("");
		log.debug("Check if tenant %s is freedom", tenantId);
		log.debug("");
		// A zero id returns before any connection is requested.
		if (tenantId == 0) return false;
		
		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if(odbcAccess == null)
		{
			return false;
		}
		
		try
		{
			String query = "SELECT tenantid, loadSocialIn90 FROM profiles " +
					"WHERE tenantid = ? GROUP BY tenantid ";

			log.debug("checkFreedomTenant:  checkFreedomTenant query [%s] ", query);
			odbcAccess.CreatePrepareStatement(query);
			odbcAccess.SetField(1, tenantId);

			ResultSet rs = odbcAccess.Select();

			// GROUP BY tenantid leaves one row per tenant, and the loop returns on it. When
			// several profiles exist, the database decides which loadSocialIn90 is read. A NULL
			// value reads as 0 and so gives false.
			while (rs.next()) {
				int freedom = rs.getInt("loadSocialIn90");
				log.debug("");
				log.debug("   loadSocialIn90 %s", freedom);
				log.debug("");
				return freedom > 0;
			}
			return false;
		}
		catch(Exception e)
		{
			log.exception(e, "DBConnection:  checkFreedomTenant - EXCEPTION select");
			return false;
		}
		finally
		{
			odbcAccess.Disconnect();
		}
	}

	public boolean isFreedomTenant(Long tenantId)
	{		
		LoggerI log = Log4jImp.getInstance();
		// The null check must come before tenantId == 0, because that comparison unboxes the Long
		// and would throw on null.
		if (tenantId == null) return false;
		log.debug("");
		log.debug("Checking if tenant %s is freedom", tenantId);
		log.debug("");
		if (tenantId == 0) return false;
		
		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if(odbcAccess == null)
		{
			return false;
		}
		
		try
		{
			String query = "SELECT freedomEnabled FROM tenants " +
					"WHERE id = ? AND deletiontime = 0  ";

			log.debug("checkFreedomTenant:  checkFreedomTenant query [%s] ", query);
			odbcAccess.CreatePrepareStatement(query);
			odbcAccess.SetField(1, tenantId);

			ResultSet rs = odbcAccess.Select();

			while (rs.next()) {
				int freedom = rs.getInt("freedomEnabled");
				log.debug("");
				log.debug("   freedomEnabled %s", freedom);
				log.debug("");
				return freedom > 0;
			}
			return false;
		}
		catch(Exception e)
		{
			log.exception(e, "DBConnection:  checkFreedomTenant - EXCEPTION select");
			return false;
		}
		finally
		{
			odbcAccess.Disconnect();
		}
	}

	public boolean checkFreedomTenantByDomainId(long domainId)
	{

		LoggerI log = Log4jImp.getInstance();
		log.debug("");
		log.debug("Check if tenant with domainid %s is freedom", domainId);
		log.debug("");
		if (domainId == 0) return false;
		
		// The tenant is not known yet, so -1L is passed, and TenantAccessManager decides which
		// database that reaches.
		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(-1L, TenantAccessManager.READ_CONNECTION);
		if(odbcAccess == null)
		{
			return false;
		}
		
		try
		{
			// The WHERE clause filters on a tenants column, so profiles without a matching tenant
			// drop out despite the LEFT JOIN.
			String query = "SELECT tenantid, loadSocialIn90 FROM profiles " +
					"LEFT JOIN tenants on profiles.tenantid = tenants.id " +
					"WHERE tenants.five9domainid = ? GROUP BY profiles.tenantid ";

			log.debug("checkFreedomTenant:  checkFreedomTenant query [%s] ", query);
			odbcAccess.CreatePrepareStatement(query);
			odbcAccess.SetField(1, domainId);

			ResultSet rs = odbcAccess.Select();

			while (rs.next()) {
				int freedom = rs.getInt("loadSocialIn90");
				log.debug("   loadSocialIn90 %s", freedom);
				return freedom > 0;
			}
			return false;
		}
		catch(Exception e)
		{
			log.exception(e, "DBConnection:  checkFreedomTenant - EXCEPTION select");
			return false;
		}
		finally
		{
			odbcAccess.Disconnect();
		}
	}
}
