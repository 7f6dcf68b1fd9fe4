/*
 * Resolves a named setting from the JVM system properties first, then from the environment
 * variables, then from a caller-supplied default, through one shared instance.
 */
package com.syratec.foundation.env;

import com.google.common.base.Strings;

public final class Environment {

    private static final Environment INSTANCE = new Environment();

    private Environment() {
    }

    public static Environment getInstance() {
        return INSTANCE;
    }

    public String getProperty(
            String name,
            Object defaultValue) {
        String value = System.getProperty(name);
        // An empty system property counts as unset, so it falls through to the environment and
        // then to the default.
        if (Strings.isNullOrEmpty(value)) {
            value = System.getenv(name);
        }
        if (Strings.isNullOrEmpty(value)) {
            value = defaultValue != null ? String.valueOf(defaultValue) : null;
        }
        return value;
    }
}
