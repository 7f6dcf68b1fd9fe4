/*
 * A collection of VaultValue objects, one per constant of an encrypted-attribute enum in
 * declaration order, built either empty or from the current row of a ResultSet.
 */
package com.syratec.db.vault;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

public class VaultValues implements Iterable<VaultValue> {

    private List<VaultValue> values;

    {
        values = new ArrayList<>();
    }

    private void add(VaultValue value) {
        values.add(value);
    }

    /**
     * Matching is by identity and returns the first match; an attribute not in this collection
     * throws IllegalStateException.
     */
    public VaultValue get(EncryptedAttribute attribute) {
        return values.stream()
                .filter(value -> value.getAttribute() == attribute)
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("Attribute not found"));
    }

    @Override
    public Iterator<VaultValue> iterator() {
        return values.iterator();
    }

    private static VaultValue mapRowData(EncryptedAttribute attribute, ResultSet resultSet) throws Exception {
        VaultValue encryptedValue = new VaultValue(attribute);
        encryptedValue.setValue(resultSet.getString(attribute.getValueAttribute()));
        // JDBC getLong returns 0 for SQL NULL, so a row without a vault id gives vaultId 0 and
        // hasVaultId false.
        encryptedValue.setVaultId(resultSet.getLong(attribute.getVaultIdAttribute()));
        return encryptedValue;
    }

    /**
     * Reads only the row the ResultSet is positioned on, so the caller must advance it before
     * calling.
     */
    public static <T extends Enum<T> & EncryptedAttribute> VaultValues create(Class<T> clazz, ResultSet resultSet) throws Exception {
        VaultValues result = new VaultValues();
        for (EncryptedAttribute value : EnumSet.allOf(clazz)) {
            result.add(mapRowData(value, resultSet));
        }
        return result;
    }

    public static <T extends Enum<T> & EncryptedAttribute> VaultValues create(Class<T> clazz) {
        VaultValues result = new VaultValues();
        for (EncryptedAttribute att : EnumSet.allOf(clazz)) {
            result.add(new VaultValue(att));
        }
        return result;
    }

}
