package com.syratec.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.re.common.ODBCAccess;
import com.syratec.crypto.customer.vault.CustomerVaultProvider;
import com.syratec.crypto.customer.vault.CustomerVaultProviderFactory;
import com.syratec.crypto.customer.vault.VaultException;
import com.syratec.crypto.customer.vault.impl.MainVaultProviderImpl;
import com.syratec.db.vault.CustomerVault;
import com.syratec.db.vault.MailAccountAttribute;
import com.syratec.db.vault.VaultValue;
import com.syratec.db.vault.VaultValues;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import javax.crypto.KeyGenerator;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Rules of the envelope-encryption provider on the local scc_main vault tables: the aad binds a
 * secret, secrets are scoped to their tenant, and a data key needs its master key; and the tenant
 * vault on top of it (CustomerVault, VaultValue).
 */
class VaultProviderTest {

    private static final byte[] SECRET = "s3cret".getBytes(StandardCharsets.UTF_8);
    private static final byte[] AAD = "row-7".getBytes(StandardCharsets.UTF_8);

    @TempDir
    static Path tempDir;

    private static Connection connection;

    @BeforeAll
    static void setUp() throws Exception {
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        final KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        keyStore.setEntry("vault-test", new KeyStore.SecretKeyEntry(generator.generateKey()),
            new KeyStore.PasswordProtection("pw-vault-test".toCharArray()));
        final Path file = tempDir.resolve("vault-test.p12");
        try (FileOutputStream os = new FileOutputStream(file.toFile())) {
            keyStore.store(os, "pw-vault-test".toCharArray());
        }
        System.setProperty(MainVaultProviderImpl.KEYSTORE_SETTING, file.toString());
        System.setProperty(MainVaultProviderImpl.KEYSTORE_PASSWORD_SETTING, "pw-vault-test");
        connection = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/scc_main", "root", "");
        // everything the tests write is rolled back: other tests share these vault tables
        connection.setAutoCommit(false);
    }

    @AfterAll
    static void tearDown() throws Exception {
        connection.rollback();
        connection.close();
    }

    @Test
    void secretReadsBackOnlyWithItsAadAndTenant() throws Exception {
        final CustomerVaultProvider tenant = CustomerVaultProviderFactory.create(1L, () -> connection);
        tenant.generateNewDataKey("vault-test");
        final long id = tenant.addNewSecret(SECRET, AAD);

        assertArrayEquals(SECRET, tenant.getSecret(id, AAD));
        assertThrows(VaultException.class, () -> tenant.getSecret(id, "row-8".getBytes(StandardCharsets.UTF_8)));
        assertNull(CustomerVaultProviderFactory.create(2L, () -> connection).getSecret(id, AAD));
        assertNull(CustomerVaultProviderFactory.createMain(() -> connection).getSecret(id, AAD));

        tenant.deleteSecret(id);
        assertNull(tenant.getSecret(id, AAD));
    }

    @Test
    void unknownMasterKeyIsRefused() {
        assertThrows(VaultException.class,
            () -> CustomerVaultProviderFactory.createMain(() -> connection).generateNewDataKey("no-such-key"));
    }

    @Test
    void ensureKeyExistsCreatesTheKeyOfASettingsRowWithoutOne() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/scc_main", "root", "")) {
            final ODBCAccess db = new ODBCAccess(c);
            c.setAutoCommit(false);
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO domain_settings(id) VALUES (9001)")) {
                ps.executeUpdate();
            }
            final CustomerVault vault = new CustomerVault(9001L, db);
            vault.ensureKeyExists("vault-test");
            assertTrue(vault.keyExists());
            c.rollback();
        }
    }

    @Test
    void newValuesWithoutAnUpdateStoreNothing() throws Exception {
        for (final VaultValue value : VaultValues.create(MailAccountAttribute.class)) {
            value.updateEncrypted(new CustomerVault(1L, new ODBCAccess()), false);
            assertFalse(value.hasValue());
        }
    }
}
