/*
 * Turns a null string into empty text; other strings pass through unchanged.
 */
package com.syratec.db.vault;

final class Util
{
    private Util()
    {
    }

    static String maskNull(String value)
    {
        return value == null ? "" : value;
    }
}
