/*
 * Lists every disposition of a tenant that has not been deleted, given the tenant's name. The name
 * is resolved to an id through TenantDataCache, and that id opens the tenant's database connection
 * and is bound into the query. Each row is copied into a Disposition and added to the array as
 * JSON.
 */
package com.renbelio.HFNReports;

import com.syratec.db.ODBCAccessFactory;
import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.json.JSONArray;

public class Dispositions 
{
	public static JSONArray getAll(String pTenantName) 
	{

	  LoggerI log = Log4jImp.getInstance();
		
    log.debug("getAll Dispositions From Database [%s]", pTenantName);
		JSONArray lvArrayOfUsers = new JSONArray();
		// Resolved before the connection opens, since both createSccCustomer and the query
		// parameter need the id.
		long tenantId = TenantDataCache.get().getTenantId(pTenantName);
		try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId))
		{
    	odbcAccess.CreatePrepareStatement("SELECT dispositions.id," +
    												"dispositions.tenantId," +
    												"dispositions.disposition," +
    												"dispositions.isClose," +
    												"dispositions.isSystem," +
    												"dispositions.creationTime," +
    												"dispositions.deletionTime," +
    												"dispositions.modificationTime " + 
    												"FROM dispositions " +
    												"WHERE dispositions.deletionTime = 0 AND dispositions.tenantId = ?");

    	odbcAccess.SetField(1, tenantId);
    	ResultSet r = odbcAccess.Select();
      while (r.next())
    	{
    	  Disposition disposition = new Disposition();
    		disposition.setId(r.getLong("id"));
    		disposition.setTenantId(r.getLong("tenantId"));
    		// The column is named disposition, but its value is stored as the Disposition's name.
    		disposition.setName(r.getString("disposition")); 
    		disposition.setIsClose(r.getInt("isClose"));
    		disposition.setCreationtime(r.getLong("creationTime")); 
    		disposition.setDeletionTime((r.getLong("deletionTime")));
    		disposition.setModificationTime((r.getLong("modificationTime")));
    		disposition.setIsSystem((r.getInt("isSystem")));
    		
    		lvArrayOfUsers.put(disposition.toJSON());
    	}
		}
		catch (SQLException e ) 
		{
		  log.exception(e, "EXCEPTION: getAll  Dispositions");
		}
		return lvArrayOfUsers;
	}
}
