/*
 * Holds one attribute's value, either as plain text in value or as a vault secret referenced by
 * vaultId, along with an optional pending updatedValue. updateEncrypted or updatePlainText applies
 * the pending value and moves the stored value into or out of the vault. addValue and addVaultId
 * then write the plain text and the vault id into ODBCAccess fields. Any vaultId above zero counts
 * as stored, so 0 and the -1 returned for empty input both mean none.
 */
package com.syratec.db.vault;

import com.re.common.ODBCAccess;

/**
 * Stores encrypted values in the underlying database
 */
public class VaultValue
{
    private final EncryptedAttribute attribute;
    private String value;
    private String updatedValue;
    /**
     * This flag separates "no update requested" from "update to empty"; an empty update removes
     * the secret.
     */
    private boolean updatedValueSet;

    private long vaultId;

    public VaultValue(EncryptedAttribute attribute)
    {
        this.attribute = attribute;
    }

    public EncryptedAttribute getAttribute()
    {
        return attribute;
    }

    public boolean hasVaultId()
    {
        return vaultId > 0;
    }

    public void setValue(String value)
    {
        this.value = Util.maskNull(value);
    }

    public void setVaultId(long vaultId)
    {
        this.vaultId = vaultId;
    }

    public void setUpdatedValue(String updatedValue)
    {
        this.updatedValue = Util.maskNull(updatedValue);
        this.updatedValueSet = true;
    }

    private void removeEncrypted(VaultAccess vaultAccess) throws Exception
    {
        vaultAccess.deleteSecret(vaultId);
        vaultId = 0;
    }

    /**
     * Updates the existing secret in place when there is an id; otherwise it adds a new secret and
     * keeps the returned id.
     */
    private void updateEncrypted(VaultAccess vaultAccess, String updatedValue) throws Exception
    {
        if (hasVaultId())
        {
            vaultAccess.updateSecret(vaultId, updatedValue);
        }
        else
        {
            vaultId = vaultAccess.addNewSecret(updatedValue);
        }
    }

    /**
     * Example: with a pending "abc" and keepUnencrypted false, the secret is added or updated and
     * value is cleared to "". With a pending "" the secret is deleted and the id reset to 0. With
     * no pending update, a non-empty plain value is moved into the vault.
     */
    public void updateEncrypted(VaultAccess vaultAccess, boolean keepUnencrypted) throws Exception
    {
        if (updatedValueSet)
        {
            // updatedValue is never null here because setUpdatedValue masks it.
            if (!updatedValue.isEmpty())
            {
                updateEncrypted(vaultAccess, updatedValue);
            }
            else
            {
                removeEncrypted(vaultAccess);
            }
            if (keepUnencrypted)
            {
                value = updatedValue;
            }
        }
        else if (!Util.maskNull(value).isEmpty())
        {
            updateEncrypted(vaultAccess, value);
        }
        if (!keepUnencrypted)
        {
            value = "";
        }
    }

    /**
     * Deletes any vault copy and resets the id, then applies a pending update to the plain value;
     * with no pending update, value keeps its current content.
     */
    public void updatePlainText(VaultAccess vaultAccess) throws Exception
    {
        if (hasVaultId())
        {
            vaultAccess.deleteSecret(vaultId);
            vaultId = 0;
        }
        if (updatedValueSet)
        {
            value = updatedValue;
        }
    }

    public void addValue(int idx, ODBCAccess odbcAccess)
    {
        odbcAccess.SetField(idx, value);
    }

    /**
     * Without a vault id, the column is set to SQL NULL of type BIGINT instead of 0.
     */
    public void addVaultId(int idx, ODBCAccess odbcAccess)
    {
        if (hasVaultId())
        {
            odbcAccess.SetField(idx, Long.valueOf(vaultId));
        }
        else
        {
            odbcAccess.SetNull(idx, java.sql.Types.BIGINT);
        }
    }

    /**
     * Reads from the vault when an id is present and ignores the plain value in that case.
     */
    public String getValue(VaultAccess vaultAccess) throws Exception
    {
        return hasVaultId() ? Util.maskNull(vaultAccess.getSecret(vaultId)) : Util.maskNull(value);
    }

    /**
     * True when there is a vault id or a non-empty plain value; the vault itself is not queried.
     */
    public boolean hasValue()
    {
        return hasVaultId() || !Util.maskNull(value).isEmpty();
    }
}
