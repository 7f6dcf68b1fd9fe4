/*
 * Holds one encrypted attribute of a row: the plain value read from the row, the id of its vault
 * secret and an optional replacement value. updateEncrypted pushes whichever value applies into a
 * vault and clears the plain text. After that, addValue and addVaultId bind the column values to a
 * statement.
 */
package com.syratec.db.vault;

import com.re.common.ODBCAccess;

public class VaultValue {

    private final EncryptedAttribute attribute;

    private String value;

    private long vaultId;

    private String updatedValue;

    private boolean updatedValueSet;

    public VaultValue(EncryptedAttribute attribute) {
        this.attribute = attribute;
    }

    public EncryptedAttribute getAttribute() {
        return attribute;
    }

    /**
     * Ids of zero or below, including the -1 the vaults return for empty input, count as no
     * secret.
     */
    public boolean hasVaultId() {
        return vaultId > 0;
    }

    public void setValue(String value) {
        this.value = Util.maskNull(value);
    }

    public void setVaultId(long vaultId) {
        this.vaultId = vaultId;
    }

    public void setUpdatedValue(String updatedValue) {
        this.updatedValue = Util.maskNull(updatedValue);
        // The flag records that a new value was given even when it is empty, which updateEncrypted
        // treats as a request to delete the secret.
        updatedValueSet = true;
    }

    private void removeEncrypted(VaultAccess customerVault) throws Exception {
        customerVault.deleteSecret(vaultId);
        vaultId = 0;
    }

    private void updateEncrypted(VaultAccess customerVault, String secret) throws Exception {
        if (hasVaultId()) {
            customerVault.updateSecret(vaultId, secret);
        } else {
            vaultId = customerVault.addNewSecret(secret);
        }
    }

    /**
     * An empty replacement deletes the secret and resets vaultId to 0, so addVaultId later binds
     * NULL. A non-empty replacement updates the existing secret or adds a new one. With no
     * replacement, a non-empty plain value is moved into the vault.
     */
    public void updateEncrypted(VaultAccess customerVault, boolean keepPlainText) throws Exception {
        if (updatedValueSet) {
            if(!updatedValue.isEmpty()) {
                updateEncrypted(customerVault, updatedValue);
            } else {
                removeEncrypted(customerVault);
            }
        } else if (!Util.maskNull(value).isEmpty()) {
            updateEncrypted(customerVault, value);
        }
        // clean plain text
        value = "";
    }

    public void addValue(int idx, ODBCAccess access) {
        access.SetField(idx, value);
    }

    public void addVaultId(int idx, ODBCAccess access) {
            if (hasVaultId()) {
                access.SetField(idx, vaultId);
            } else {
                access.SetNull(idx);
            }
    }

    public String getValue(VaultAccess vault) throws Exception {
        // With a vault id the secret is read from the vault; the plain column is used only for
        // values not yet moved.
        if (hasVaultId()) {
            return Util.maskNull(vault.getSecret(vaultId));
        } else {
            return Util.maskNull(value);
        }
    }

    public boolean hasValue() {
        return hasVaultId() || !Util.maskNull(value).isEmpty();
    }

}
