/*
 * Checks a user's admin credentials against a customer database reached by host and port.
 * Connection pools live in a static map keyed by the built connection URL, so every instance that
 * points at the same host and port shares one pool. The main schema name is read once from the
 * main connection and cached for all instances. authorizeAdmin fills the tenant schema and main
 * schema into a query template, loads the user's stored hash and admin flag, verifies the
 * password, and returns 4 for an admin, 0 for a valid user without the admin role, and -1 in every
 * other case.
 */
package com.renbelio.adminconsole;

import com.syratec.foundation.login.HashUtils;
import com.re.common.DatabaseAccess;
import com.re.common.Five9CustDBUrlBuilder;
import com.re.common.ODBCAccess;
import com.re.common.ODBCDataSource;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Five9TenantData {
    /**
     * computeIfAbsent on a ConcurrentHashMap creates at most one pool per URL, even when threads
     * race.
     */
    private static final Map<String, ODBCDataSource> databaseConnections = new ConcurrentHashMap<>();
    /**
     * volatile makes the cached name visible across threads; two first callers may both read the
     * catalog, but they store the same value.
     */
    private static volatile String mainDbName = null; // as the same schema name will be used in each request - lets cache it

    private final String dbName;

    private final String connectionUrl;

    public Five9TenantData(String dbHostName, int dbPort, String dbName) {
        this.connectionUrl = new Five9CustDBUrlBuilder().setHost(dbHostName).setPort(dbPort).build();
        // Called after connectionUrl is assigned because the pool key comes from it, so the pool
        // exists before the first query.
        getDataSource(); // force to create db connection here
        this.dbName = dbName;
    }

    private String getMainDbName() throws SQLException {
        if (mainDbName == null) {
            // try-with-resources closes the borrowed connection once its catalog name has been
            // read.
            try (Connection connection = RESTAPI.mODBCContextVCC.getActiveConnection()) {
                mainDbName = connection.getCatalog();
            }
        }
        return mainDbName;
    }

    private ODBCDataSource createDataSource() {
        ODBCDataSource lvODBCDataSource = new ODBCDataSource();
        Five9Users five9Users = Five9Users.getInstance();
        DatabaseAccess lvDatabaseAccess1 = new DatabaseAccess(1, connectionUrl, five9Users.getCustDBUsername(), five9Users.getCustDBPassword(), 10, 5, 5, 30000,5,180000);
        lvODBCDataSource.createDataSource(lvDatabaseAccess1, 1);
        return lvODBCDataSource;
    }

    private ODBCDataSource getDataSource() {
        return databaseConnections.computeIfAbsent(connectionUrl, k -> createDataSource());
    }

    int authorizeAdmin(String userName, String password) {
        LoggerI log = Log4jImp.getInstance();
        log.debug("");
        log.debug("");
        log.debug("Five9TenantData::authorizeAdmin dbname[%s] userName[%s]", dbName, userName);
        ODBCDataSource lvODBCDataSource = getDataSource();
        
        if (lvODBCDataSource == null) {
            log.debug("Five9TenantData::authorizeAdmin dbname[%s] No Datasource found", dbName);
            return (-1);
        }

        ODBCAccess lvODBCAccess = new ODBCAccess();

        if (!lvODBCAccess.ConnectToDataSource(lvODBCDataSource)) {
            log.error("Five9TenantData::authorizeAdmin Error connecting to DB ");
            return (-1);
        }

        try {
            // The admin column is true when the user holds the DomainAdmin role directly (counted
            // only when the user has no user profile) or through their user profile's roles.
            String lvQuery = "select user_cust.name, user_main.password, COALESCE(user_roles.role_fk, user_profile_roles.user_profile_fk) IS NOT NULL AS `admin` " +
                    "from __SCHEMA_NAME__.user_cust " +
                    "join __MAIN_SCHEMA_NAME__.user_main on user_cust.id=user_main.id " +
                    "  join __MAIN_SCHEMA_NAME__.role on role.name = 'DomainAdmin' " +
                    "  left join __SCHEMA_NAME__.user_roles on (user_roles.user_fk=user_cust.id and user_roles.role_fk = role.id and user_cust.user_profile_fk is null) " +
                    "  left join __SCHEMA_NAME__.user_profile on user_profile.id=user_cust.user_profile_fk " +
                    "  left join __SCHEMA_NAME__.user_profile_roles on (user_profile_roles.user_profile_fk=user_cust.user_profile_fk and user_profile_roles.role_fk=role.id) " +
                    "where user_cust.name = ?";
            // The placeholders are replaced with the tenant schema and the cached main schema,
            // while the user name stays a bound parameter.
            lvQuery = lvQuery.replace("__SCHEMA_NAME__", dbName).replace("__MAIN_SCHEMA_NAME__", getMainDbName());
            log.debug("Five9TenantData::authorizeAdmin query[%s]", lvQuery);

            lvODBCAccess.CreatePrepareStatement(lvQuery);
            lvODBCAccess.SetField(1, userName);

            ResultSet r = lvODBCAccess.Select();

            final String vccHashPass;

            // Only the first matching row is checked; no row gives -1.
            if (r.next()) {
                log.debug("Five9TenantData::authorizeAdmin result name[%s] - admin[%s]", r.getString("name"), r.getInt("admin"));
                vccHashPass = r.getString("password");

                // A missing or empty stored hash fails before any verification is tried.
                if (vccHashPass == null || vccHashPass.isEmpty()) {
                    log.debug("authorizeAdmin - failed to retrieve password");
                    return (-1);
                }
                log.debug("authorizeAdmin - verifying vcc password");
                if (!HashUtils.verifyPassword(vccHashPass, password)) {
                    log.debug("authorizeAdmin - verifying vcc password failed");
                    return (-1);
                }
                // The boolean admin column is read as an int, and any value above zero counts as
                // admin.
                if (r.getInt("admin") > 0) {
                    log.debug("authorizeAdmin - user validated with admin role");
                    return (4);
                } else {
                    log.debug("authorizeAdmin - user do not have admin role");
                    return (0);
                }
            } else {
                return (-1);
            }
        } catch (Exception e) {
            log.exception(e, "Five9TenantData::authorizeAdmin EXCEPTION select");
        } finally {
            // Runs on every exit from the try, including the early returns of -1, 0 and 4.
            lvODBCAccess.Disconnect();
        }

        // Reached only after a caught exception.
        return (-1);
    }
}
