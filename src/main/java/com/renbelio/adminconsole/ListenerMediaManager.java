/*
 * Reads the listener-to-media-type table and returns its rows as a JSON array of ListenerMedia
 * objects. getAll returns every row with no filter, and getAllForListener returns the rows for one
 * listener id; ListenerManager calls getAllForListener once per listener. Each call opens and
 * closes its own access from ODBCAccessFactory.
 */
package com.renbelio.adminconsole;

import com.syratec.db.ODBCAccessFactory;
import com.re.common.ODBCAccess;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListenerMediaManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(ListenerMediaManager.class);

    public static JSONArray getAll() {
        LOGGER.debug("ListenerMediaManager::getAll");
        JSONArray lvArrayOfUsers = new JSONArray();

        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {
            // There is no WHERE clause, so the result includes rows for listeners that
            // ListenerManager leaves out because their deletionTime is not 0.
            String query = "SELECT listenerId,mediaTypeId FROM listenersmedia";
            odbcAccess.CreatePrepareStatement(query);
            ResultSet r = odbcAccess.Select();
            while (r.next()) {
                ListenerMedia listener = new ListenerMedia(
                                                            r.getInt("listenerId"),
                                                            r.getInt("mediaTypeId"));
                lvArrayOfUsers.put( listener.toJSON() );
            }
        } catch (SQLException e) {
            // On SQLException, the rows collected so far are returned, so the result is never
            // null.
            LOGGER.error("EXCEPTION:   ListenerMediaManager::getAll", e);
        }

        return lvArrayOfUsers;
    }

    public static JSONArray getAllForListener(int listenerId) {
        LOGGER.debug("ListenerMediaManager::getAll");
        JSONArray lvArrayOfUsers = new JSONArray();

        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {
            String query = "SELECT mediaTypeId FROM listenersmedia WHERE listenerId = ?";
            odbcAccess.CreatePrepareStatement(query);
            // Index 1 binds the single ? placeholder in the query.
            odbcAccess.SetField(1, listenerId);
            ResultSet r = odbcAccess.Select();
            while (r.next()) {
                ListenerMedia listener = new ListenerMedia(
                        listenerId,
                        r.getInt("mediaTypeId"));
                lvArrayOfUsers.put( listener.toJSON() );
            }
        } catch (SQLException e) {
            // Errors leave a partial or empty array, which ListenerManager then sets as that
            // listener's media types.
            LOGGER.error("EXCEPTION:   getAllForListener::getAll", e);
        }

        return lvArrayOfUsers;
    }
}
