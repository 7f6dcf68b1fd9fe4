/*
 * Runs MasterKeyUpdater.main against a temporary PKCS12 store holding AES keys mk1 and mk2, found
 * through system properties. The database comes from the updater's own config file. Before each
 * test, a new data key is made under mk1 for the main vault and for every live tenant. Tests then
 * compare snapshots of data_key taken before and after a dry run, a commit run and bad arguments.
 * After all tests, rows with ids above those recorded at start are removed, and the key pointer
 * tables are put back as they were.
 */
package com.syratec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.re.common.ODBCAccess;
import com.syratec.crypto.customer.vault.CustomerVaultProviderFactory;
import com.syratec.crypto.customer.vault.impl.MainVaultProviderImpl;
import com.syratec.db.vault.CustomerVault;
import com.syratec.db.vault.MainVault;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.crypto.KeyGenerator;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * MasterKeyUpdater through main() with the shipped config/masterkeyupdater.properties against the
 * local scc_main (loaded from db/), and a master key store made for the test with keys mk1 and mk2.
 * Every run starts from fresh data keys under mk1 for the main vault and each live tenant; the
 * vault rows the tests make are removed afterwards (other tests share these tables).
 */
class MasterKeyUpdaterTest {

    /**
     * Relative path, so tests must run from the project root; it is both main's first argument and
     * the source of the test's own connection.
     */
    private static final String CONFIG = "config/masterkeyupdater.properties";
    private static final String STORE_PASSWORD = "test-store-password";

    @TempDir
    static Path tempDir;

    private static Properties config;
    /**
     * Highest data_key id before any test; rows above it are the tests' and are removed at the
     * end.
     */
    private static long lastDataKeyId;
    private static long lastSecretId;
    /**
     * Snapshots of id -> data_key_fk taken before the tests, used to undo pointer changes the
     * commit run or the new keys make.
     */
    private static Map<Long, Long> keyHolders;
    private static Map<Long, Long> domainSettings;

    @BeforeAll
    static void createKeyStore() throws Exception {
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // Loading with null makes an empty store to fill.
        keyStore.load(null, null);
        final KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        for (final String alias : new String[] {"mk1", "mk2"}) {
            // Each entry uses the store password, the only password handed to the vault provider
            // below.
            keyStore.setEntry(alias, new KeyStore.SecretKeyEntry(generator.generateKey()),
                new KeyStore.PasswordProtection(STORE_PASSWORD.toCharArray()));
        }
        final Path file = tempDir.resolve("vault.p12");
        try (FileOutputStream os = new FileOutputStream(file.toFile())) {
            keyStore.store(os, STORE_PASSWORD.toCharArray());
        }
        // These properties must be set before any vault is built, in @BeforeEach or inside main,
        // since they locate the store.
        System.setProperty(MainVaultProviderImpl.KEYSTORE_SETTING, file.toString());
        System.setProperty(MainVaultProviderImpl.KEYSTORE_PASSWORD_SETTING, STORE_PASSWORD);
        config = new Properties();
        try (FileInputStream is = new FileInputStream(CONFIG)) {
            config.load(is);
        }
        try (ODBCAccess db = connect()) {
            // COALESCE gives 0 for an empty table, so the later "id > ?" deletes then cover every
            // row.
            lastDataKeyId = db.QueryForList("SELECT COALESCE(MAX(id), 0) FROM data_key", rs -> rs.getLong(1)).get(0);
            lastSecretId = db.QueryForList("SELECT COALESCE(MAX(id), 0) FROM secret_vault", rs -> rs.getLong(1)).get(0);
            keyHolders = dataKeyPointers(db, "key_holder");
            domainSettings = dataKeyPointers(db, "domain_settings");
        }
    }

    private static Map<Long, Long> dataKeyPointers(ODBCAccess db, String table) throws Exception {
        final Map<Long, Long> pointers = new TreeMap<>();
        // Table names come only from the constants in this class.
        try (ResultSet rs = db.Select("SELECT id, data_key_fk FROM " + table)) {
            while (rs.next()) {
                // getObject with Long.class keeps a NULL pointer as null instead of 0, so it is
                // restored as NULL.
                pointers.put(rs.getLong(1), rs.getObject(2, Long.class));
            }
        }
        return pointers;
    }

    private static void restorePointers(ODBCAccess db, String table, Map<Long, Long> before) throws Exception {
        // Drops rows pointing at keys made by the tests; this runs before data_key rows are
        // deleted, so none is left pointing at a removed key.
        db.InsertUpdate("DELETE FROM " + table + " WHERE data_key_fk > ?", lastDataKeyId);
        for (final Map.Entry<Long, Long> row : before.entrySet()) {
            // INSERT IGNORE puts back rows just deleted with their old pointer and skips rows
            // whose id still exists. For example, a row that moved from key 7 to key 12 with
            // lastDataKeyId 10 is deleted and restored at 7.
            db.InsertUpdate("INSERT IGNORE INTO " + table + "(id, data_key_fk) VALUES (?, ?)", row.getKey(), row.getValue());
        }
    }

    @AfterAll
    static void removeTestVaultRows() throws Exception {
        try (ODBCAccess db = connect()) {
            // Secrets made by the tests are removed first, then pointers, then data keys.
            db.InsertUpdate("DELETE FROM secret_vault WHERE id > ?", lastSecretId);
            restorePointers(db, "key_holder", keyHolders);
            restorePointers(db, "domain_settings", domainSettings);
            db.InsertUpdate("DELETE FROM data_key WHERE id > ?", lastDataKeyId);
        }
    }

    private static ODBCAccess connect() throws Exception {
        // The same URL and credentials the updater reads, so both see the same database.
        return new ODBCAccess(DriverManager.getConnection(config.getProperty("connection_url"),
            config.getProperty("username"), config.getProperty("password")));
    }

    private static List<Long> liveTenants(ODBCAccess db) throws Exception {
        // deletionTime 0 marks a tenant as not deleted.
        return db.QueryForList("SELECT id FROM tenants WHERE deletionTime = 0", rs -> rs.getLong(1));
    }

    /** data_key rows: id -> master_key_name + ' ' + key_ciphertext */
    private static Map<Long, String> dataKeys() throws Exception {
        // Opens its own connection per call; each value reads "<master key name> <ciphertext>", so
        // a change of either shows up in equals.
        try (ODBCAccess db = connect();
             ResultSet rs = db.Select("SELECT id, master_key_name, key_ciphertext FROM data_key")) {
            final Map<Long, String> keys = new TreeMap<>();
            while (rs.next()) {
                keys.put(rs.getLong(1), rs.getString(2) + " " + rs.getString(3));
            }
            return keys;
        }
    }

    @BeforeEach
    void freshDataKeys() throws Exception {
        try (ODBCAccess db = connect()) {
            db.execute(c -> {
                // The provider gets the connection that execute hands in; every test thus has a
                // current main-vault data key under mk1.
                CustomerVaultProviderFactory.createMain(() -> c).generateNewDataKey("mk1");
                return null;
            });
            for (final Long tenantId : liveTenants(db)) {
                db.execute(c -> {
                    // One new mk1 data key per live tenant, so the commit run has tenant keys to
                    // rewrap.
                    CustomerVaultProviderFactory.create(tenantId, () -> c).generateNewDataKey("mk1");
                    return null;
                });
            }
        }
    }

    @Test
    void dryRunLeavesEveryDataKeyAsItWas() throws Exception {
        final Map<Long, String> before = dataKeys();

        // A dry run must leave every name and ciphertext as it was.
        MasterKeyUpdater.main(new String[] {CONFIG, "--dryRun", "mk2"});

        assertEquals(before, dataKeys());
    }

    @Test
    void commitRunRewrapsMainAndTenantKeysAndSecretsStillRead() throws Exception {
        final long mainSecret;
        final long tenantSecret;
        final List<Long> tenants;
        try (ODBCAccess db = connect()) {
            // The secrets are written under the current mk1 data keys before the rewrap.
            mainSecret = new MainVault(db).addNewSecret("main secret");
            tenantSecret = new CustomerVault(1L, db).addNewSecret("tenant secret");
            tenants = liveTenants(db);
        }
        final Map<Long, String> before = dataKeys();

        MasterKeyUpdater.main(new String[] {CONFIG, "--commitRun", "mk2"});

        final Map<Long, String> after = dataKeys();
        // Rewrapping keeps the same set of data_key ids; no row is added or removed.
        assertEquals(before.keySet(), after.keySet());
        for (final Map.Entry<Long, String> key : after.entrySet()) {
            // Every row, not only this test's, must end up under mk2 with a different ciphertext.
            assertTrue(key.getValue().startsWith("mk2 "), "data key " + key.getKey() + " not under mk2");
            assertNotEquals(before.get(key.getKey()), key.getValue());
        }
        try (ODBCAccess db = connect()) {
            // A NULL domain_fk marks the main vault and maps to -1, so owners with mk2 keys form
            // one sorted list of ids.
            final List<Long> ownersUnderMk2 = db.QueryForList(
                "SELECT DISTINCT COALESCE(domain_fk, -1) FROM data_key WHERE master_key_name = 'mk2' ORDER BY 1",
                rs -> rs.getLong(1));
            // The expected list is the live tenants plus -1, sorted in natural order to match
            // ORDER BY 1.
            final List<Long> expectedOwners = new ArrayList<>(tenants);
            expectedOwners.add(-1L);
            expectedOwners.sort(null);
            assertEquals(expectedOwners, ownersUnderMk2);
            // Reading back the secrets proves the data keys are unchanged, only rewrapped under
            // the new master key.
            assertEquals("main secret", new MainVault(db).getSecret(mainSecret));
            assertEquals("tenant secret", new CustomerVault(1L, db).getSecret(tenantSecret));
        }
    }

    @Test
    void wrongArgumentsPrintUsageAndChangeNothing() throws Exception {
        final Map<Long, String> before = dataKeys();
        // System.err is swapped to catch the usage text and restored in finally, so later tests
        // print normally even if main throws.
        final PrintStream err = System.err;
        final ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            // Missing new key name.
            MasterKeyUpdater.main(new String[] {CONFIG, "--commitRun"});
            // Unknown mode flag with a valid key name.
            MasterKeyUpdater.main(new String[] {CONFIG, "--commit", "mk2"});
        } finally {
            System.setErr(err);
        }

        final String output = captured.toString(StandardCharsets.UTF_8);
        // Splitting with limit -1 keeps trailing empty pieces, so the count is pieces minus one:
        // two usage lines give three pieces, which gives 2.
        assertEquals(2, output.split("Usage: ", -1).length - 1, output);
        assertTrue(output.contains("(--dryRun | --commitRun) <newMasterKeyName>"), output);
        // Neither bad call may touch any data key.
        assertEquals(before, dataKeys());
    }
}
