/*
 * Builds the list of supported listeners: one query reads every listener whose deletionTime is 0.
 * After that connection is closed, ListenerMediaManager attaches each listener's media types, and
 * then the listener is added to the JSON array. For N listeners this makes N further queries, each
 * on its own connection.
 */
package com.renbelio.adminconsole;

import com.syratec.db.ODBCAccessFactory;
import com.re.common.ODBCAccess;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListenerManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(ListenerManager.class);

    public static JSONArray getAllListeners() {
        LOGGER.debug("ListenerManager::getAllListeners");

        JSONArray lvArrayOfUsers = new JSONArray();
        List<Listener> listeners = new ArrayList<Listener>();

        // Try-with-resources closes this access before the per-listener media queries below open
        // their own.
        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {
            String query = "SELECT id,name,icon FROM listenerssupported WHERE deletionTime = 0";
            odbcAccess.CreatePrepareStatement(query);

            ResultSet r = odbcAccess.Select();
            while (r.next()) {
                listeners.add(new Listener(r.getInt("id"), r.getString("name"), r.getString("icon")));
            }
        } catch (SQLException e) {
            // On SQLException, the listeners read so far are still processed and returned, so the
            // caller gets a partial or empty array, never null.
            LOGGER.error("EXCEPTION:   getAllListeners", e);
        }

        for (Listener listener : listeners) {
            listener.setMediatypes(ListenerMediaManager.getAllForListener(listener.getId()));
            lvArrayOfUsers.put(listener.toJSON());
        }

        return lvArrayOfUsers;
    }
}
