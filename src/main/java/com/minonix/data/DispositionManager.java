/*
 * Reads the tenant's dispositions whose deletionTime is 0 over the read connection and returns
 * them as a JSON array of Disposition.toJSON objects. When the query completes, one fixed default
 * entry with id 0 and isClose 0 is appended last.
 */
package com.minonix.data;

import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;

import org.json.JSONArray;

public class DispositionManager {
	private static String DEDFAULT_DISPOSITION = "Review - No Action Taken";
	public static Long DEFAULT_DISPOSITIONID = 0L;
	
	

	public static JSONArray getDispositions(String agent, Long tenantId) {
		LoggerI log = Log4jImp.getInstance();
		JSONArray dispositions = new JSONArray();
		ODBCAccess odbc = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		// Without a connection the result is an empty array, with no default entry either.
		if (odbc == null) {
			return dispositions;
		}
		try {
			String query =
					"SELECT id,disposition,isClose FROM dispositions WHERE deletionTime = 0 and tenantId = ?";
			log.debug("Agent[%s]:  getDisposition query [%s] ", agent,query);
			
			odbc.CreatePrepareStatement(query);
			odbc.SetField(1, tenantId);
			ResultSet result = odbc.Select();

			while (result.next()) {
				dispositions.put(new Disposition(result.getLong("id"),
						result.getString("disposition"),result.getInt("isClose")).toJSON());
			}
			// Added after the loop, so the default always comes last. A stored row with id 0 would
			// also appear, giving two entries with that id.
			dispositions.put(new Disposition(DEFAULT_DISPOSITIONID,DEDFAULT_DISPOSITION,0).toJSON());
			log.debug("Agent[%s]:  getDisposition Added default disposition ", agent);
			return dispositions;
		} catch (Exception e) {
			log.exception(e, "Agent[%s]:  getDisposition - EXCEPTION select",agent);
		} finally {
			// Runs on both success and failure, so the connection is released even when the select
			// throws.
			odbc.Disconnect();
		}

		// Reached only after an exception, returning whatever rows were read before it and no
		// default entry.
		return dispositions;

	}

}
