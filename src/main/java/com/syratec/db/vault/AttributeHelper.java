package com.syratec.db.vault;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

public final class AttributeHelper {

    private AttributeHelper(){

    }

    /**
     * Joins the chosen column of every constant into one SQL condition, e.g. "a > '' OR b > ''".
     * Each name, the last included, gets " > ''" because the suffix supplies the final one.
     */
    private static <T extends Enum<T> & EncryptedAttribute> String buildValueSetQuery(
            Class<T> clazz,
            Function<EncryptedAttribute, String> attributeFunction) {
        // EnumSet iterates in declaration order, so every helper here lists columns in the same
        // stable order.
        return EnumSet.allOf(clazz).stream()
                .map(attributeFunction)
                .collect(Collectors.joining(" > '' OR ", "", " > ''"));
    }

    /**
     * Lists the plain text columns of every constant in declaration order.
     */
    private static <T extends Enum<T> & EncryptedAttribute> List<String> valueAttributes(final Class<T> clazz) {
        return EnumSet.allOf(clazz).stream()
                .map(EncryptedAttribute::getValueAttribute)
                .collect(Collectors.toList());
    }

    /**
     * Lists the vault id columns of every constant in declaration order.
     */
    private static <T extends Enum<T> & EncryptedAttribute> List<String> vaultIdAttributes(final Class<T> clazz) {
        return EnumSet.allOf(clazz).stream()
                .map(EncryptedAttribute::getVaultIdAttribute)
                .collect(Collectors.toList());
    }

    /**
     * Returns attribute names. For each attribute returns the names of two columns that are used to store
     * attribute values. First column stores attribute counterpart in plain text format. Second column stores the
     * reference to corresponding encrypted attribute stored on vault.
     */
    public static <T extends Enum<T> & EncryptedAttribute> List<String> allAttributes(Class<T> clazz) {
        List<String> list = new ArrayList<>();
        // Value column before vault id column, per constant; callers binding parameters by
        // position must follow this order.
        for(EncryptedAttribute a : EnumSet.allOf(clazz)){
            list.add(a.getValueAttribute());
            list.add(a.getVaultIdAttribute());
        }
        return list;
    }

    /**
     * Condition true when any vault id column of the row is non-empty.
     */
    public static <T extends Enum<T> & EncryptedAttribute> String vaultIdAttributesQuery(Class<T> clazz) {
        return buildValueSetQuery(clazz, EncryptedAttribute::getVaultIdAttribute);
    }

    /**
     * Condition true when any plain text column of the row is non-empty.
     */
    public static <T extends Enum<T> & EncryptedAttribute> String valueAttributesQuery(Class<T> clazz) {
        return buildValueSetQuery(clazz, EncryptedAttribute::getValueAttribute);
    }

    /**
     * Generates string that contains parameter placeholders for each column returned by {@link #allAttributes(Class)}
     * method.
     *
     * Example: "?, ?"
     */
    public static <T extends Enum<T> & EncryptedAttribute> String allAttributeParamsString(Class<T> clazz) {
        return allAttributes(clazz).stream()
                .map(v -> "?")
                .collect(Collectors.joining(", "));
    }

    /**
     * Generates string containing all attribute names that correspond to column names returned by
     * {@link #allAttributes(Class)} method.
     *
     * Example: "username, usernameVaultId"
     */
    public static <T extends Enum<T> & EncryptedAttribute> String allAttributesString(Class<T> clazz) {
        return allAttributes(clazz).stream()
                .collect(Collectors.joining(", "));
    }

    /**
     * Generates string containing parameter placeholders for each column returned by {@link #allAttributes(Class)} method.
     *
     * Example: "username= ?, usernameVaultId = ?"
     */
    public static <T extends Enum<T> & EncryptedAttribute> String allAttributesUpdateString(Class<T> clazz) {
        // The separator leaves no space before "=" on all but the last name, which the suffix
        // adds; two constants give four columns and four "= ?" parts.
        return allAttributes(clazz).stream()
                .collect(Collectors.joining("= ?, ", "", " = ?"));
    }
}
