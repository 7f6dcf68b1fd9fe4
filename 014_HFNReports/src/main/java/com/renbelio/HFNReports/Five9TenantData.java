/*
 * Checks report logins against a tenant database and shares one pooled data source per host and
 * port across all instances. The constructor builds a MySQL JDBC URL with no database name and
 * creates or reuses the pool for it. The database name is kept separately and put into each query
 * as the schema. authorizeReports takes a connection from that pool, runs one count query and
 * returns whether any row matched.
 */
package com.renbelio.HFNReports;

import com.re.common.DatabaseAccess;
import com.re.common.ODBCAccess;
import com.re.common.ODBCDataSource;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Five9TenantData {

    /**
     * Static and keyed by URL, so instances that point at the same host and port share one pool.
     * computeIfAbsent creates each pool at most once, even when constructors run concurrently.
     */
    private static final Map<String, ODBCDataSource> databaseConnections = new ConcurrentHashMap<>();
    private final String connectionUrl;
    private final String dbName;

    public Five9TenantData(String dbHostName, int dbPort, String dbName) {
        connectionUrl = "jdbc:mysql://" + dbHostName + ":" + dbPort + "/";
        // Called before dbName is set, which works because creating the pool only reads
        // connectionUrl.
        getDataSource();
        this.dbName = dbName;
    }

    private ODBCDataSource createDataSource() {
        ODBCDataSource odbcDataSource = new ODBCDataSource();
        Five9Users five9Users = Five9Users.getInstance();
        DatabaseAccess lvDatabaseAccess1 = new DatabaseAccess(1, connectionUrl,
                five9Users.getMainDBUsername(),
                five9Users.getMainDBPassword(), 10, 5, 5, 30000, 5, 180000);
        odbcDataSource.createDataSource(lvDatabaseAccess1, 1);
        return odbcDataSource;
    }

    private ODBCDataSource getDataSource() {
        // The pool's login comes from the shared user settings object, so every schema reached
        // through this URL uses the same database account.
        return databaseConnections.computeIfAbsent(connectionUrl, unused -> createDataSource());
    }

    /**
     * Returns false on a missing data source, a connection failure, a zero count or any exception;
     * it returns true only when at least one row matches.
     */
    boolean authorizeReports(String tenantName, String userName, String password) {
        LoggerI log = Log4jImp.getInstance();
        log.debug("");
        log.debug("");
        log.debug("Five9DataManager::authorizeReports dbname[%s] tenantName[%s]",  dbName, tenantName);
        ODBCDataSource dataSource = getDataSource();
        if (dataSource == null) {
            log.debug("Five9DataManager::authorizeReports dbname[%s] No Datasource found",  dbName);
            return false;
        }

        ODBCAccess odbcAccess = new ODBCAccess();
        if (!odbcAccess.ConnectToDataSource(dataSource)) {
            log.error("Five9DataManager::authorizeReports Error connecting to DB ");
            return false;
        }

        try {
            String lvQuery = "SELECT COUNT(1) as count FROM __SCHEMA_NAME__.user_main u "
                    + " inner join __SCHEMA_NAME__.tenant p on p.id=u.partition_fk "
                    + " inner join __SCHEMA_NAME__.partition_domains on partition_domains.partition_fk=p.id "
                    + " inner join __SCHEMA_NAME__.domain on partition_domains.domain_fk=domain.id "
                    + " inner join __SCHEMA_NAME__.user_launch ul on u.id = ul.user_fk "
                    + " WHERE u.name= ? AND  ul.id = ? AND domain.name = ? AND ul.software_name = 'reportsAndDashboard' ";

            // Schema names cannot be bound as statement parameters, so dbName is written into the
            // SQL text, while the three user values are bound.
            odbcAccess.CreatePrepareStatement(lvQuery.replace("__SCHEMA_NAME__", this.dbName));
            int idx = 1;
            // Binds userName to the user's name, the password argument to the user_launch id and
            // tenantName to the domain name. The order must match the three placeholders.
            odbcAccess.SetField(idx++, userName);
            odbcAccess.SetField(idx++, password);
            odbcAccess.SetField(idx++, tenantName);
            ResultSet r = odbcAccess.Select();
            int lvCount = 0;
            if (r.next()) {
                lvCount = r.getInt("count");
            }
            log.debug("Five9DataManager::authorizeAdmin result [%d]", lvCount);

            // A count of 1 or more grants access. If there is no result row, lvCount stays 0 and
            // the call returns false.
            if (lvCount <= 0) {
                return false;
            }
            return true;
        } catch (Exception e) {
            log.exception(e, "five9DataManager::authorizeAdmin EXCEPTION select");
        } finally {
            odbcAccess.Disconnect();
        }
        return false;
    }
}
