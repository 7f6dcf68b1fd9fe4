/*
 * Re-encrypts the data keys of one scope under newMasterKey inside a single transaction: the main
 * database when tenantId is null, or one tenant otherwise. A test secret is written through the
 * vault before the updates and must read back unchanged afterwards, or the task throws. The
 * finally block commits only on success outside dry-run mode, rolls back in every other case, and
 * always closes the connection it was given.
 */
package com.syratec;

import com.syratec.db.vault.CustomerVault;
import com.syratec.db.vault.MainVault;
import com.syratec.db.vault.VaultAccess;
import com.re.common.ODBCAccess;

import java.util.List;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class UpdateKeyTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(MasterKeyUpdater.class);
    
    private static final String TEST_VALUE = "test value";

    private final Long tenantId;
    private final ODBCAccess access;
    private final String newMasterKey;

    private VaultAccess createVaultAccess() {
        return tenantId == null
            ? new MainVault(access)
            : new CustomerVault(tenantId, access);
    }

    public void execute() throws Exception {
        LOGGER.info("Processing tenant {}", tenantId);
        boolean status = false;

        try {
            // The whole task will be processed in one transaction
            access.setAutoCommit(false);

            final VaultAccess vaultAccess = createVaultAccess();
            final long testValueVaultId = vaultAccess.addNewSecret(TEST_VALUE);
            // COALESCE maps both a null domain_fk and a null tenantId to -1. A null tenantId
            // therefore selects only rows with no domain, while tenantId 7 selects domain_fk 7.
            // Keys already under newMasterKey are skipped.
            final List<DataKey> dataKeys = access.QueryForList(
                "SELECT id, key_ciphertext, master_key_name FROM data_key "
                    + "WHERE COALESCE(domain_fk, -1) = COALESCE(?, -1) AND master_key_name != ?",
                rs -> new DataKey(rs.getLong("id"), rs.getString("key_ciphertext"), rs.getString("master_key_name")),
                new Object[] {tenantId, newMasterKey });

            for (final DataKey dataKey : dataKeys) {
                final String reencryptedKey = VaultProviderImpl.reencryptDataKey(dataKey.getEncryptedKey(),
                    dataKey.getMasterKeyName(), newMasterKey);
                access.InsertUpdate("UPDATE data_key SET key_ciphertext = ?, master_key_name = ? , update_time = NOW() " +
                        "WHERE id = ?",
                        new Object[] {reencryptedKey, newMasterKey, dataKey.getId() });
                LOGGER.info("Re-encrypting data key {}", dataKey.getId());
            }

            final String decryptedValue = vaultAccess.getSecret(testValueVaultId);
            vaultAccess.deleteSecret(testValueVaultId);
            if (!TEST_VALUE.equals(decryptedValue)) {
                throw new IllegalStateException("Test value decryption failed!");
            }

            status = true;
        } finally {
            // The boolean returned by commit replaces status, so a commit that returns false falls
            // through to the rollback below.
            if (status && !Configuration.isDryRun()) {
                status = access.commit();
            }
            if (!status || Configuration.isDryRun()) {
                access.rollback();
            }
            access.setAutoCommit(true);
            access.close();
        }
    }
}
