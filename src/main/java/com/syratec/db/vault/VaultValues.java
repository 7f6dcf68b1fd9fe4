/*
 * Holds one VaultValue for each constant of an EncryptedAttribute enum, either read from the
 * current ResultSet row or left empty for a new record.
 */
package com.syratec.db.vault;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

public class VaultValues implements Iterable<VaultValue> {
    private List<VaultValue> values = new ArrayList<>();

    private void add(VaultValue value) {
        values.add(value);
    }

    public VaultValue get(EncryptedAttribute attribute) {
        // Compares by identity, which works because enum constants are singletons. It throws if
        // the attribute is not from the enum this instance was created with.
        return values.stream()
                .filter(vaultValue -> vaultValue.getAttribute() == attribute)
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("Attribute not found"));
    }

    @Override
    public Iterator<VaultValue> iterator() {
        return values.iterator();
    }

    private static VaultValue mapRowData(EncryptedAttribute attribute, ResultSet rs) throws Exception {
        VaultValue value = new VaultValue(attribute);
        value.setValue(rs.getString(attribute.getValueAttribute()));
        // getLong returns 0 for SQL NULL, and hasVaultId treats 0 as no secret.
        value.setVaultId(rs.getLong(attribute.getVaultIdAttribute()));
        return value;
    }

    /**
     * Reads the row rs currently points to, so the caller must already have called next().
     */
    public static <T extends Enum<T> & EncryptedAttribute> VaultValues create(Class<T> clazz, ResultSet rs) throws Exception {
        VaultValues vaultValues = new VaultValues();
        // EnumSet iterates in declaration order, so the values keep the enum's order.
        for (EncryptedAttribute a : EnumSet.allOf(clazz)) {
            vaultValues.add(mapRowData(a, rs));
        }
        return vaultValues;
    }

    /**
     * Each value starts with no text and vault id 0, as for a new record.
     */
    public static <T extends Enum<T> & EncryptedAttribute> VaultValues create(Class<T> clazz) {
        VaultValues vaultValues = new VaultValues();
        for (EncryptedAttribute a : EnumSet.allOf(clazz)) {
            vaultValues.add(new VaultValue(a));
        }
        return vaultValues;
    }
}
