/*
 * Single profile attribute: its plain text is stored in rn_chat_password and its vault reference
 * in rn_chat_password_vault_id.
 */
package com.syratec.db.vault;

public enum ProfileAttribute implements EncryptedAttribute {
    PROFILE_RN_CHAT_PASSWORD("rn_chat_password_vault_id", "rn_chat_password");


    private final String vaultIdAttribute;
    private final String valueAttribute;

    /**
     * The vault-id column is the first argument.
     */
    ProfileAttribute(String vaultIdAttribute, String valueAttribute) {
        this.vaultIdAttribute = vaultIdAttribute;
        this.valueAttribute = valueAttribute;
    }

    @Override
    public String getValueAttribute() {
        return this.valueAttribute;
    }

    @Override
    public String getVaultIdAttribute() {
        return this.vaultIdAttribute;
    }
}
