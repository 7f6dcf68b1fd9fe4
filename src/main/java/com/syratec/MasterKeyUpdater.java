/*
 * Command-line entry point that re-encrypts stored data keys under a new master key. main checks
 * the three arguments, loads Configuration, sets up database access and verifies connectivity. It
 * then runs one UpdateKeyTask for the main database with a null tenant, followed by one per tenant
 * that loadTenants returns. Each task gets its own connection and finishes its own transaction, so
 * an exception from a later tenant ends the run while tenants already committed stay committed.
 */
package com.syratec;

import com.syratec.db.ODBCAccessFactory;
import com.re.common.DatabaseAccess;
import com.re.common.ODBCAccess;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MasterKeyUpdater {

    private static final Logger LOGGER = LoggerFactory.getLogger(MasterKeyUpdater.class);

    static final String DRY_RUN_TYPE = "--dryRun";
    static final String COMMIT_RUN_TYPE = "--commitRun";

    /**
     * Connectivity check: runs SELECT 1 on the main database and throws IllegalStateException if
     * no row comes back. Try-with-resources closes both the connection and the result set.
     */
    private void initialize() throws Exception {
        try (final ODBCAccess dbAccess = ODBCAccessFactory.createSccMain();
             final ResultSet rs = dbAccess.Select("SELECT 1")) {
            if (!rs.first()) {
                throw new IllegalStateException("Cannot select data");
            }
        }
    }

    /**
     * Collects the ids of tenants whose deletionTime is 0. The connection is closed before the
     * list is returned.
     */
    private List<Long> loadTenants() throws SQLException {
        final List<Long> result = new ArrayList<>();
        try (final ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain();
             final ResultSet resultSet = odbcAccess.Select("SELECT id FROM tenants WHERE deletionTime = 0")) {
            while (resultSet.next()) {
                result.add(resultSet.getLong("id"));
            }
            LOGGER.info("Found {} tenants", result.size());
            return result;
        }
    }

    private static boolean isValidRunTypeArgument(final String runType) {
        return DRY_RUN_TYPE.equals(runType) || COMMIT_RUN_TYPE.equals(runType);
    }

    /**
     * Reads credentials from Configuration, so it must run after Configuration.initialize.
     */
    private static DatabaseAccess createDatabaseAccess() {
        return new DatabaseAccess(
                Configuration.getUsername(),
                Configuration.getPassword(),
                1,
                0,
                1,
                60_000,
                0,
                180_000
        );
    }

    public static void main(final String[] args) throws Exception {
        if (args.length != 3) {
            usage();
            return;
        }
        final String propertiesFilePath = args[0];
        final String runType = args[1];
        final String keyName = args[2];
        if (!isValidRunTypeArgument(runType) || keyName == null) {
            usage();
            return;
        }

        // Dry run unless the argument is exactly --commitRun, so --dryRun yields true.
        Configuration.initialize(propertiesFilePath, !COMMIT_RUN_TYPE.equals(runType));
        if (Configuration.isDryRun()) {
            LOGGER.warn("***** Executing in dry run mode - changes will NOT be persisted *****");
        } else {
            LOGGER.info("+++++ Executing in commit run mode +++++");
        }
        Configuration.logSettings();

        final DatabaseAccess databaseAccess = createDatabaseAccess();
        ODBCAccessFactory.initializeScc(Configuration.getConnectionUrl(), databaseAccess, databaseAccess,
                Configuration.getDataCenterId(), Collections.emptySet());
        final MasterKeyUpdater rotator = new MasterKeyUpdater();
        rotator.initialize();
        // The main database is processed first, with a null tenant id.
        new UpdateKeyTask(null, ODBCAccessFactory.createSccMain(), keyName).execute();

        final List<Long> tenants = rotator.loadTenants();
        for (final Long tenantId : tenants) {
            new UpdateKeyTask(tenantId, ODBCAccessFactory.createSccCustomer(tenantId), keyName).execute();
        }
    }

    private static void usage() {
        System.err.println(MessageFormat.format("Usage: java -jar EncryptionKeyRotator.jar <propertiesFilePath> ({0} | {1}) <newMasterKeyName>",
                DRY_RUN_TYPE, COMMIT_RUN_TYPE));
    }
}
