package com.renbelio.HFNReports;

import com.syratec.db.ODBCAccessFactory;
import com.syratec.db.exception.DatabaseConnectionUnavailableException;
import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;

import org.json.JSONArray;

/**
 * Groups class reads the groups of a tenant.
 *
 */
final class Groups {

    /**
     * Static helpers only; the private constructor keeps the class from being instantiated.
     */
    private Groups() {
    }

    /**
     * Get the groups of a tenant that are not deleted.
     *
     * @param tenantId Id of tenant
     * @return JSONArray of id and name rows
     * @throws Exception
     */
    public static JSONArray getTenantsGroups(Long tenantId) throws Exception {
        LoggerI log = Log4jImp.getInstance();
        log.debug("getTenantsGroups() From Database [%s]", tenantId);
        JSONArray result = new JSONArray();
        try {
            // The connection is opened per tenant and closed by try-with-resources even when
            // reading the rows throws.
            try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
                odbcAccess.CreatePrepareStatement("SELECT id, name FROM `groups` where tenantId = ? AND deletionTime = 0");
                odbcAccess.SetField(1, tenantId);
                ResultSet r = odbcAccess.Select();
                while (r.next()) {
                    result.put(IDNameRowMapper.apply(r));
                }
            }
        } catch (DatabaseConnectionUnavailableException e) {
            log.exception(e, "Exception in getTenantsGroup for tenantId [%d]", tenantId);
        }
        // Never null: on no rows or no connection the array is empty.
        return result;
    }

}// Groups
