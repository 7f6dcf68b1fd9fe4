package com.syratec.db.vault;

/**
 * Attributes that implement this interface define the references to two table columns. One column stores plain text
 * value of a particular attribute and another column stores the reference to corresponding encrypted attribute stored
 * on customer vault. If the later is available, only it will be used. Otherwise, plain text provided in value
 * attribute will be returned to the caller.
 */
public interface EncryptedAttribute {
    /**
     * Returns the name of the column that stores plain text value of the attribute.
     */
    String getValueAttribute();

    /**
     * Returns the name of the column that stores the reference to corresponding encrypted attribute stored
     * on customer vault.
     */
    String getVaultIdAttribute();
}
