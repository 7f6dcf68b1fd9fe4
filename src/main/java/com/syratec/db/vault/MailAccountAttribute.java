/*
 * Lists four mail-account credentials. Each one maps a plain-text column to a vault-id column, and
 * the password flag marks which entries are passwords.
 */
package com.syratec.db.vault;

/**
 * Represents each mail account attribute that has to be encrypted.
 */
public enum MailAccountAttribute implements EncryptedAttribute {
    USERNAME("usernameVaultId", "username", false),
    PASSWORD("passwordVaultId", "password", true),

    SMTP_USERNAME("smtpusernameVaultId", "smtpusername", false),
    SMTP_PASSWORD("smtppasswordVaultId", "smtppassword", true);

    private final String valueAttribute;
    private final String vaultIdAttribute;
    private final boolean password;

    /**
     * The vault-id column name comes first here, which is the reverse of the getter order, so keep
     * the constant arguments in this order.
     */
    MailAccountAttribute(String vaultIdAttribute, String valueAttribute, boolean password) {
        this.vaultIdAttribute = vaultIdAttribute;
        this.valueAttribute = valueAttribute;
        this.password = password;
    }

    @Override
    public String getValueAttribute() {
        return valueAttribute;
    }

    @Override
    public String getVaultIdAttribute() {
        return vaultIdAttribute;
    }

    public boolean isPassword() {
        return password;
    }
}
