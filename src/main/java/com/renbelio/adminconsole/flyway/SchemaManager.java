/*
 * Migrates one tenant schema on one database cluster with Flyway and returns the version the
 * schema ends up at. createSchema opens a connection to the cluster through the factory and runs
 * all Flyway work inside that connection's execute callback. singleConnection wraps the borrowed
 * connection as a DataSource, so Flyway uses it instead of opening connections of its own. The
 * four constructor values are fixed, so one instance serves one schema on one cluster.
 */
package com.renbelio.adminconsole.flyway;

import com.renbelio.adminconsole.DBServerPreference;
import com.re.common.ODBCAccess;
import com.syratec.db.ODBCAccessFactory;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLFeatureNotSupportedException;

import javax.sql.DataSource;

import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.MigrationInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates a tenant's own schema on a database cluster and migrates it with Flyway up to the
 * cluster's schema version ("latest" for the newest migration).
 */
public class SchemaManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(SchemaManager.class);

    private final String flywayLocation;
    private final boolean outOfOrder;
    private final String schemaName;
    private final DBServerPreference dbServerPreference;

    public SchemaManager(String flywayLocation, boolean outOfOrder, String schemaName, DBServerPreference dbServerPreference) {
        this.flywayLocation = flywayLocation;
        this.outOfOrder = outOfOrder;
        this.schemaName = schemaName;
        this.dbServerPreference = dbServerPreference;
    }

    /**
     * Creates the schema if it is missing, applies the pending migrations on the preferred
     * cluster and returns the schema's version.
     */
    public String createSchema() throws Exception {
        LOGGER.debug("createSchema [{}] on cluster [{}] at [{}]", schemaName, dbServerPreference.getClusterId(),
                dbServerPreference.getSchemaVersion());
        // The ODBCAccess is closed when the try block ends, so the connection handed to Flyway is
        // only valid while the callback runs.
        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccClusterConnection(dbServerPreference.getClusterId())) {
            return odbcAccess.execute(connection -> {
                // createSchemas(true) lets Flyway create the missing schema. target stops
                // migration at the cluster's schema version. outOfOrder allows migrations older
                // than the newest applied one to be applied late.
                Flyway flyway = Flyway.configure()
                        .dataSource(singleConnection(connection))
                        .schemas(schemaName)
                        .createSchemas(true)
                        .locations(flywayLocation)
                        .outOfOrder(outOfOrder)
                        .target(dbServerPreference.getSchemaVersion())
                        .load();
                flyway.migrate();
                // current() is the newest applied migration. If it is null, or has no version (as
                // with repeatable-only migrations), the result is an IllegalStateException, never
                // a null version.
                MigrationInfo current = flyway.info().current();
                if (current == null || current.getVersion() == null) {
                    throw new IllegalStateException("No migration applied to schema " + schemaName);
                }
                // Returns the dotted version string; for example, a migration named V3_2__init
                // gives "3.2".
                return current.getVersion().getVersion();
            });
        }
    }

    /**
     * A data source that hands out the given (not closable) connection.
     */
    private static DataSource singleConnection(Connection connection) {
        // Only the methods handled below are supported. Both getConnection overloads match by
        // name, so each returns the same connection and ignores any user and password.
        return (DataSource) Proxy.newProxyInstance(SchemaManager.class.getClassLoader(), new Class<?>[] {DataSource.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getConnection":
                            return connection;
                        case "getLoginTimeout":
                            // A login timeout of 0 means no timeout.
                            return 0;
                        case "isWrapperFor":
                            return false;
                        // hashCode and equals use identity, so the proxy behaves consistently if
                        // it is put in sets or maps.
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        case "toString":
                            return "SchemaManager data source";
                        default:
                            // Any other DataSource call fails loudly rather than handing out a
                            // second connection.
                            throw new SQLFeatureNotSupportedException(method.getName());
                    }
                });
    }
}
