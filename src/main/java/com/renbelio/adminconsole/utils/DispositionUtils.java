package com.renbelio.adminconsole.utils;

import com.renbelio.adminconsole.DispositionCloseType;
import com.renbelio.adminconsole.DispositionSystemType;

import org.restlet.data.Form;

/**
 * Reads the isClose / isSystem form fields (0 or 1) of the disposition resources.
 */
public final class DispositionUtils {

    private DispositionUtils() {
    }

    /**
     * CLOSE_ITEM when the field holds 1, OPEN_ITEM otherwise.
     */
    public static DispositionCloseType getCloseType(Form form, String fieldName) {
        return getCode(form, fieldName) == DispositionCloseType.CLOSE_ITEM.code()
                ? DispositionCloseType.CLOSE_ITEM : DispositionCloseType.OPEN_ITEM;
    }

    /**
     * SYSTEM when the field holds 1, NOT_SYSTEM otherwise.
     */
    public static DispositionSystemType getSystemType(Form form, String fieldName) {
        return getCode(form, fieldName) == DispositionSystemType.SYSTEM.code()
                ? DispositionSystemType.SYSTEM : DispositionSystemType.NOT_SYSTEM;
    }

    /**
     * A missing field, or text that does not parse as an integer (including an empty value), reads
     * as 0. The field name is matched ignoring case, and surrounding spaces are trimmed, so " 1 "
     * counts as 1.
     */
    private static int getCode(Form form, String fieldName) {
        String value = form.getFirstValue(fieldName, true);
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
