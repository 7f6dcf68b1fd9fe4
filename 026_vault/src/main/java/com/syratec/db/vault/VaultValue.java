/*
 * Holds the state of one encrypted attribute for a single row: the loaded plain value, an optional
 * pending value and a vault id. Callers load value and vaultId, may call setUpdatedValue, then
 * call updateEncrypted or updatePlainText to sync with CustomerVault. They then bind the two
 * columns with addValue and addVaultId. A vault id above zero means a secret exists, and getValue
 * reads it in preference to the plain text.
 */
package com.syratec.db.vault;

import com.re.common.ODBCAccess;

import java.sql.Types;

public class VaultValue {
    private final EncryptedAttribute attribute;
    private String value;
    private String updatedValue;
    /**
     * Separates "no update requested" from an update to an empty value, which deletes the stored
     * secret.
     */
    private boolean updatedValueSet;
    private long vaultId;

    public VaultValue(EncryptedAttribute attribute) {
        this.attribute = attribute;
    }

    public EncryptedAttribute getAttribute() {
        return attribute;
    }

    public boolean hasVaultId() {
        // Zero (the default) and negative ids such as the -1 from addNewSecret all count as no
        // secret.
        return vaultId > 0L;
    }

    public void setValue(String value) {
        this.value = Util.maskNull(value);
    }

    public void setVaultId(long vaultId) {
        this.vaultId = vaultId;
    }

    public void setUpdatedValue(String value) {
        this.updatedValue = Util.maskNull(value);
        updatedValueSet = true;
    }

    private void removeEncrypted(CustomerVault customerVault) throws Exception {
        customerVault.deleteSecret(vaultId);
        // Resetting the id makes addVaultId bind NULL instead of the id of the deleted secret.
        vaultId = 0L;
    }

    private void updateEncrypted(CustomerVault customerVault, String secretValue) throws Exception {
        if (hasVaultId()) {
            customerVault.updateSecret(vaultId, secretValue);
        } else {
            vaultId = customerVault.addNewSecret(secretValue);
        }
    }

    /**
     * Example: a pending "abc" with id 7 updates secret 7, while a pending "" deletes secret 7 and
     * resets the id to 0. With no pending value, a non-empty loaded value is moved into the vault.
     * When postUpdate is false, value is cleared so addValue writes an empty plain column.
     */
    public void updateEncrypted(CustomerVault customerVault, boolean postUpdate) throws Exception {
        if (updatedValueSet) {
            if (!updatedValue.isEmpty()) {
                updateEncrypted(customerVault, updatedValue);
            } else {
                removeEncrypted(customerVault);
            }

            if (postUpdate) {
                value = updatedValue;
            }
        } else {
            if (!Util.maskNull(value).isEmpty()) {
                updateEncrypted(customerVault, value);
            }
        }
        if (!postUpdate) {
            value = "";
        }
    }

    /**
     * Works in the opposite direction: it drops any vault secret and keeps the text in value, so
     * addValue writes it as plain text.
     */
    public void updatePlainText(CustomerVault customerVault) throws Exception {
        if (hasVaultId()) {
            customerVault.deleteSecret(vaultId);
            vaultId = 0L;
        }
        if (updatedValueSet) {
            value = updatedValue;
        }
    }

    public void addValue(int colIndex, ODBCAccess dbAccess) {
        dbAccess.SetField(colIndex, value);
    }

    public void addVaultId(int colIndex, ODBCAccess dbAccess) {
        if (hasVaultId()) {
            dbAccess.SetField(colIndex, vaultId);
        } else {
            dbAccess.SetNull(colIndex, Types.BIGINT);
        }
    }

    public String getValue(CustomerVault customerVault) throws Exception {
        if (hasVaultId()) {
            // A stored vault id takes priority over any plain text in value.
            return Util.maskNull(customerVault.getSecret(vaultId));
        }
        return Util.maskNull(value);
    }

    public boolean hasValue() {
        return hasVaultId() || !Util.maskNull(value).isEmpty();
    }
}
