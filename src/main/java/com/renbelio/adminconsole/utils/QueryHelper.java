package com.renbelio.adminconsole.utils;

import com.re.common.ODBCAccess;
import com.re.common.ResultSetMapper;
import com.syratec.db.ODBCAccessFactory;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the objects related to every profile (or other owner) of a tenant in one query.
 */
public final class QueryHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(QueryHelper.class);

    private QueryHelper() {
    }

    /**
     * Runs sql, whose only parameter is the tenant id, on the tenant's database and groups the
     * mapped rows by the keyColumn value. A failed query gives an empty map, never null.
     */
    public static Map<Long, JSONArray> getRelatedObjectsMap(String sql, String keyColumn, Long tenantId,
            ResultSetMapper<?> value) {
        Map<Long, JSONArray> result = new HashMap<>();
        // There is one tenant connection per call, closed by try-with-resources even when the
        // query fails.
        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            // Rows sharing a key value go into one array, in the order the query returns them.
            // Owners with no rows get no entry, so callers must expect a missing key.
            odbcAccess.QueryAndProcess(sql,
                    r -> result.computeIfAbsent(r.getLong(keyColumn), k -> new JSONArray()).put(value.map(r)),
                    tenantId);
        } catch (SQLException e) {
            // Only SQLException is caught here, and entries added before it was thrown stay in the
            // returned map.
            LOGGER.error("EXCEPTION: getRelatedObjectsMap tenant [{}]", tenantId, e);
        }
        return result;
    }
}
