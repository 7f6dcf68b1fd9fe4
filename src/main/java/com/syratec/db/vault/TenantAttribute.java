/*
 * Single tenant attribute that pairs the rnPassword plain-text column with the rnPasswordVaultId
 * vault-reference column.
 */
package com.syratec.db.vault;

public enum TenantAttribute implements EncryptedAttribute {
    TENANT_RN_PASSWORD("rnPasswordVaultId", "rnPassword");


    private final String vaultIdAttribute;
    private final String valueAttribute;

    /**
     * The vault-id column is the first argument.
     */
    TenantAttribute(String vaultIdAttribute, String valueAttribute) {
        this.vaultIdAttribute = vaultIdAttribute;
        this.valueAttribute = valueAttribute;
    }

    @Override
    public String getValueAttribute() {
        return valueAttribute;
    }

    @Override
    public String getVaultIdAttribute() {
        return vaultIdAttribute;
    }
}
