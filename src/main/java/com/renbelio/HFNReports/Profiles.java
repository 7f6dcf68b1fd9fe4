/*
 * Reads the profiles of one tenant that have deletionTime 0 from that tenant's database and
 * returns their id and name rows, each mapped by IDNameRowMapper, as a JSON array.
 */
package com.renbelio.HFNReports;

import com.syratec.db.ODBCAccessFactory;
import com.syratec.db.exception.DatabaseConnectionUnavailableException;
import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;

import org.json.JSONArray;

final class Profiles {
	private static final LoggerI log = Log4jImp.getInstance();

	private Profiles(){

	}

	public static JSONArray getTenantsProfiles(Long tenantId) throws Exception {
		log.debug("");
		log.debug("getTenantsProfiles() From Database tenant[%s]", tenantId);
		log.debug("  starttime %s", System.currentTimeMillis() / 1000);
		log.debug("");
		JSONArray result = new JSONArray();

		// try-with-resources closes the connection after the loop, also when a row fails to map.
		try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
			odbcAccess.CreatePrepareStatement("SELECT profiles.id, profiles.name FROM profiles"
					+ " WHERE profiles.tenantId = ? AND profiles.deletionTime = 0");
			odbcAccess.SetField(1, tenantId);

			ResultSet r = odbcAccess.Select();
			while (r.next()) {
				result.put(IDNameRowMapper.apply(r));
			}
		} catch (DatabaseConnectionUnavailableException e) {
			log.exception(e, "Exception in getTenantsProfile with tenantId [%d]", tenantId);
		}

		log.debug("");
		log.debug("  endtime %s", System.currentTimeMillis() / 1000);
		log.debug("");
		return result;
	}
}
