/*
 * Builds SQL fragments from the column names carried by an enum of encrypted attributes. Each
 * method walks EnumSet.allOf, so constants appear in enum declaration order, and allAttributes
 * puts each constant's value column before its vault-id column. The column list, the placeholder
 * list and the update assignments all derive from that one list, so their positions line up when
 * they are used together in one statement.
 */
package com.syratec.db.vault;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

public final class AttributeHelper {

    private AttributeHelper() {

    }

    /**
     * Maps each constant to one column and joins a non-empty test per column with OR; with columns
     * a and b the result is "a > '' OR b > ''".
     */
    private static <T extends Enum<T> & EncryptedAttribute> String buildValueSetQuery(Class<T> clazz,
                                                                                      Function<EncryptedAttribute, String> attributeMapper) {
        return EnumSet.allOf(clazz)
                .stream()
                .map(attributeMapper)
                .collect(Collectors.joining(" > '' OR ", "", " > ''"));
    }

    private static <T extends Enum<T> & EncryptedAttribute> List<String> valueAttributes(Class<T> clazz) {
        return EnumSet.allOf(clazz)
                .stream()
                .map(EncryptedAttribute::getValueAttribute)
                .collect(Collectors.toList());
    }

    private static <T extends Enum<T> & EncryptedAttribute> List<String> vaultIdAttributes(Class<T> clazz) {
        return EnumSet.allOf(clazz)
                .stream()
                .map(EncryptedAttribute::getVaultIdAttribute)
                .collect(Collectors.toList());
    }

    /**
     * For constants with columns (x, x_id) and (y, y_id) the list is x, x_id, y, y_id; callers
     * binding parameters by index depend on this order.
     */
    public static <T extends Enum<T> & EncryptedAttribute> List<String> allAttributes(Class<T> clazz) {
        List<String> allAttrs = new ArrayList<>();
        for(EncryptedAttribute e : EnumSet.allOf(clazz)) {
            allAttrs.add(e.getValueAttribute());
            allAttrs.add(e.getVaultIdAttribute());
        }
        return allAttrs;
    }

    public static <T extends Enum<T> & EncryptedAttribute> String vaultIdAttributesQuery(Class<T> clazz) {
        return buildValueSetQuery(clazz, EncryptedAttribute::getVaultIdAttribute);
    }

    public static <T extends Enum<T> & EncryptedAttribute> String valueAttributesQuery(Class<T> clazz) {
        return buildValueSetQuery(clazz, EncryptedAttribute::getValueAttribute);
    }

    /**
     * Emits one "?" per entry of allAttributes, so four columns give "?, ?, ?, ?".
     */
    public static <T extends Enum<T> & EncryptedAttribute> String allAttributeParamsString(Class<T> clazz) {
        return allAttributes(clazz)
                .stream()
                .map(v -> "?")
                .collect(Collectors.joining(", "));
    }

    public static <T extends Enum<T> & EncryptedAttribute> String allAttributesString(Class<T> clazz) {
        return allAttributes(clazz)
                .stream()
                .collect(Collectors.joining(", "));
    }

    /**
     * With columns x and x_id the result is "x= ?, x_id = ?", with values to be bound in
     * allAttributes order.
     */
    public static <T extends Enum<T> & EncryptedAttribute> String allAttributesUpdateString(Class<T> clazz) {
        return allAttributes(clazz)
                .stream()
                .collect(Collectors.joining("= ?, ", "", " = ?"));
    }

}
