/*
 * Checks a report user's credentials against a tenant schema, using a connection pool that is
 * shared by every instance built with the same host and port. The constructor builds the URL and
 * creates or reuses that pool at once. dbName names the tenant schema, which is pasted into each
 * query as text. verifyPortalToken counts matching launch records. verifyPassword loads a stored
 * hash by joining the main schema with the tenant schema, then checks the password against it.
 * Each method borrows a connection, runs one prepared statement, disconnects in finally, and
 * returns false on any failure.
 */
package com.renbelio.HFNReports;

import com.re.common.DatabaseAccess;
import com.re.common.Five9CustDBUrlBuilder;
import com.re.common.ODBCAccess;
import com.re.common.ODBCDataSource;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import com.syratec.foundation.login.HashUtils;

import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Five9TenantData {
    private static final String REPORTING_ROLE = "Reporting";
    /**
     * Static and keyed by connection URL, so pools outlive instances; computeIfAbsent on a
     * ConcurrentHashMap runs the factory at most once per URL even with concurrent constructors.
     */
    private static final Map<String, ODBCDataSource> databaseConnections = new ConcurrentHashMap<>();
    /**
     * Filled lazily by getMainDbName; volatile so a value written by one thread is seen by others
     * without locking.
     */
    private static volatile String mainDbName;

    private final String connectionUrl;
    private final String dbName;

    public Five9TenantData(String dbHostName, int dbPort, String dbName) {
        // The URL carries only host and port, so tenants on the same server share one pool and are
        // told apart only by dbName.
        this.connectionUrl = new Five9CustDBUrlBuilder()
                .setHost(dbHostName)
                .setPort(dbPort)
                .build();
        // Runs before dbName is set, which is fine because it reads only connectionUrl; the result
        // is discarded, so the call just creates the pool up front.
        this.getDataSource();

        this.dbName = dbName;

    }


    /**
     * Reads the catalog of an active connection from the reports context once and caches it;
     * try-with-resources hands the connection back, and a SQLException reaches verifyPassword's
     * catch.
     */
    private String getMainDbName() throws SQLException {
        if (mainDbName == null) {
            try (Connection connection = Reports.vccDBContext.getActiveConnection()) {
                mainDbName = connection.getCatalog();
            }
        }
        return mainDbName;
    }



    /**
     * The pool always logs in with the main database username and password from the users
     * singleton, never with per-tenant credentials.
     */
    private ODBCDataSource createDataSource() {

        ODBCDataSource odbcDataSource = new ODBCDataSource();

        Five9Users five9Users = Five9Users.getInstance();

        DatabaseAccess databaseAccess = new DatabaseAccess(
                1,
                this.connectionUrl,
                five9Users.getMainDBUsername(),
                five9Users.getMainDBPassword(),
                10,
                5,
                5,
                30000,
                5,
                180000
        );
        odbcDataSource.createDataSource(databaseAccess, 1);
        return odbcDataSource;
    }



    /**
     * Per ConcurrentHashMap rules, if createDataSource returned null nothing would be stored and
     * null would come back, which both verify methods check for; an exception would propagate to
     * the caller.
     */
    private ODBCDataSource getDataSource() {

        return databaseConnections.computeIfAbsent(this.connectionUrl,
                k -> this.createDataSource());
    }

    boolean verifyPortalToken(String tenantName, String userName, String password) {
        LoggerI log = Log4jImp.getInstance();
        log.debug("");
        log.debug("");
        log.debug("Five9TenantData::verifyPortalToken dbname[%s] tenantName[%s]", this.dbName, tenantName);

        ODBCDataSource dataSource = this.getDataSource();
        if (dataSource == null) {
            log.debug("Five9TenantData::verifyPortalToken dbname[%s] No Datasource found", this.dbName);
            return false; // no database found
        }

        ODBCAccess odbcAccess = new ODBCAccess();

        if (!odbcAccess.ConnectToDataSource(dataSource)) {
            log.error("Five9TenantData::verifyPortalToken Error connecting to DB ");
            return false;
        }
        try {
            // 146-128 is 18 and 153-128 is 25, so the mask is (1<<18)|(1<<25) = 33816576; a
            // nonzero AND means the user holds at least one of the two flags.
            String query =
                    "SELECT COUNT(1) as count " +

                            "FROM __SCHEMA_NAME__.user_main u " +
                            " inner join __SCHEMA_NAME__.tenant p on p.id=u.partition_fk " +
                            " inner join __SCHEMA_NAME__.partition_domains on partition_domains.partition_fk=p.id " +
                            " inner join __SCHEMA_NAME__.domain on partition_domains.domain_fk=domain.id " +
                            " inner join __SCHEMA_NAME__.user_launch ul on u.id = ul.user_fk " +
                            " inner join __SCHEMA_NAME__.user_cust uc on uc.id = u.id " +
                            " WHERE u.name= ? AND ul.id = ? AND domain.name = ? AND ul.software_name = 'reportsAndDashboard' " +
                            "     AND uc.flags3 & ((1<< (146-128) /* CAN_VIEW_DASHBOARDS */ ) | (1<< (153-128) /* CAN_VIEW_SOCIAL_REPORTS */ ))";
            // Only the schema name is spliced in as text; the three values are bound as
            // parameters.
            odbcAccess.CreatePrepareStatement(query.replace("__SCHEMA_NAME__", this.dbName));

            // Binding order must match the placeholders: u.name, then ul.id, then domain.name.
            int idx = 1;
            odbcAccess.SetField(idx++, userName);
            odbcAccess.SetField(idx++, password);
            odbcAccess.SetField(idx++, tenantName);

            ResultSet resultSet = odbcAccess.Select();

            // Stays 0 when no row comes back, which counts as a refusal.
            int rowCount = 0;
            if (resultSet.next()) {
                rowCount = resultSet.getInt("count");
            }

            log.debug("Five9TenantData::authorizeAdmin result [%d]", rowCount);
            if (rowCount <= 0) {
                return false; // not in the list
            }
            return true; // user is in the list

        } catch (Exception e) { // catches ANY exception
            // Any failure is logged and falls through to return false after finally has
            // disconnected.
            log.exception(e, "Five9TenantData::authorizeAdmin EXCEPTION select");
        } finally {
            odbcAccess.Disconnect();
        }
        return false;
    }

    public boolean verifyPassword(String user, String password, String domainName) {

        LoggerI log = Log4jImp.getInstance();


        String tid = Thread.currentThread().getName();
        log.debug("");
        log.debug("");
        log.debug("%s - Five9TenantData::verifyPassword  domainName[%s] role[%s]", tid, domainName, REPORTING_ROLE);
        log.debug("");
        log.debug("");


        ODBCDataSource dataSource = this.getDataSource();
        if (dataSource == null) {
            log.debug("Five9TenantData::verifyPassword dbname[%s] No Datasource found", this.dbName);
            return false; // no database found
        }

        ODBCAccess odbcAccess = new ODBCAccess();

        if (!odbcAccess.ConnectToDataSource(dataSource)) {
            log.error("Five9TenantData::verifyPassword Error connecting to DB ");
            return false;
        }

        // Starts empty so every failure path ends at the invalid-user check below.
        String vccHashPass = "";

        try {
            // User, tenant, domain and role come from the main schema, and only user_cust comes
            // from the tenant schema; the same flag mask as in verifyPortalToken applies.
            String query =

                    " SELECT    u.name, u.password, role.name" +

                            " FROM  __MAIN_SCHEMA_NAME__.user_main u    " +

                            " INNER JOIN     __MAIN_SCHEMA_NAME__.tenant p          ON p.id=u.partition_fk  " +

                            " INNER JOIN     __MAIN_SCHEMA_NAME__.partition_domains ON partition_domains.partition_fk=p.id  " +

                            "INNER JOIN     __MAIN_SCHEMA_NAME__.domain            ON partition_domains.domain_fk=domain.id      " +

                            " INNER JOIN     __MAIN_SCHEMA_NAME__.user_roles        ON user_roles.user_fk = u.id        " +

                            " INNER JOIN     __MAIN_SCHEMA_NAME__.role              ON role.id = user_roles.role_fk   " +

                            "INNER JOIN     __SCHEMA_NAME__.user_cust uc on uc.id = u.id " +


                            " WHERE u.name = ? AND role.name = ? AND domain.name = ? " +


                            "         AND uc.flags3 & ((1<< (146-128) /* CAN_VIEW_DASHBOARDS */ ) | (1<< (153-128) /* CAN_VIEW_SOCIAL_REPORTS */ ))";


            log.debug("%s - NAME %s ROLE %s DOMAIN %s", tid, user, REPORTING_ROLE, domainName);

            // Replacement order does not matter, because "__MAIN_SCHEMA_NAME__" has only one
            // underscore before SCHEMA and so never matches "__SCHEMA_NAME__"; getMainDbName may
            // throw, and the outer catch handles that.
            odbcAccess.CreatePrepareStatement(query
                    .replace("__SCHEMA_NAME__", this.dbName)
                    .replace("__MAIN_SCHEMA_NAME__", this.getMainDbName()));
            odbcAccess.SetField(1, user);
            odbcAccess.SetField(2, REPORTING_ROLE);
            odbcAccess.SetField(3, domainName);


            ResultSet resultSet = odbcAccess.Select();

            // Only the first matching row is used; extra rows are ignored.
            if (resultSet.next()) {
                try {
                    vccHashPass = resultSet.getString("u.password");

                    if (vccHashPass == null || vccHashPass.isEmpty()) {
                        // Returning here still runs the finally block, so the connection is
                        // released.
                        return false;
                    }
                } catch (Exception e) {
                    // A read failure leaves vccHashPass empty, so the check after the try rejects
                    // the user.
                    log.exception(e, "EXCEPTION parsing password");
                }
            }
        } catch (Exception e) { // catches ANY exception
            log.exception(e, "%s - Five9TenantData::verifyPassword EXCEPTION select", tid);
        } finally {
            odbcAccess.Disconnect();
        }


        // Also rejects a hash that is only whitespace, which the inner check lets through.
        if (vccHashPass == null || vccHashPass.trim().length() <= 0) {
            log.debug("%s - INVALID USER! returning false for domain[%s] user[%s]", tid, domainName, user);
            return false; // invalid user
        }

        log.debug("%s - Five9TenantData - verifying vcc password for domain[%s] user[%s]", tid, domainName, user);

        try {
            // Compares the plain password with the stored hash; a GeneralSecurityException is
            // logged and ends in false.
            return HashUtils.verifyPassword(vccHashPass, password);
        } catch (GeneralSecurityException e) {
            log.exception(e, "%s - Failed to verify encryption for domain[%s] user[%s]", tid, domainName, user);
        }
        return false;
    }

}
