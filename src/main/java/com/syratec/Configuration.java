/*
 * Holds the tool's settings in static fields. initialize fills them once from a properties file
 * and takes the dry-run flag from the command line; the static getters then read them. initialize
 * must run before any getter is used, because until then every string and the data center id are
 * null and dryRun stays true. logSettings prints the loaded values with the password masked.
 */
package com.syratec;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Configuration {

    private static final Logger LOGGER = LoggerFactory.getLogger(Configuration.class);

    private static String driverClass;
    private static String connectionUrl;
    private static String username;
    private static String password;
    private static Long dataCenterId;

    private Configuration() {}

    /**
     * Starts as true, so isDryRun reports dry-run mode until initialize stores the caller's
     * choice.
     */
    private static boolean dryRun =  true;

    public static String getDriverClass() {
        return driverClass;
    }

    public static String getConnectionUrl() {
        return connectionUrl;
    }

    public static String getUsername() {
        return username;
    }

    public static String getPassword() {
        return password;
    }

    public static boolean isDryRun() {
        return dryRun;
    }

    public static Long getDataCenterId() {
        return dataCenterId;
    }

    /**
     * Rejects a key that is absent, empty or only whitespace, such as "  ". A value that passes is
     * returned untrimmed.
     */
    private static String getRequiredProperty(final Properties properties, final String key) {
        final String value = properties.getProperty(key);
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException("Required property is missing: " + key);
        }
        return value;
    }

    /**
     * Throws IOException if the file cannot be read, IllegalArgumentException for a missing key,
     * and NumberFormatException if data_center_id is not a long. Fields are assigned in order, so
     * a failure leaves the earlier ones already set.
     */
    public static void initialize(String propertiesFilePath, final boolean dryRunArg) throws IOException {
        final Properties properties = new Properties();
        try (FileInputStream is = new FileInputStream(propertiesFilePath)) {
            properties.load(is);
        }

        driverClass = getRequiredProperty(properties, "driver_class");
        connectionUrl = getRequiredProperty(properties, "connection_url");
        username = getRequiredProperty(properties, "username");
        password = getRequiredProperty(properties, "password");
        dryRun = dryRunArg;
        dataCenterId = Long.parseLong(getRequiredProperty(properties, "data_center_id"));
    }

    public static void logSettings() {
        final StringBuilder sb = new StringBuilder();
        sb.append("driver_class").append("=").append(driverClass).append(System.lineSeparator());
        sb.append("connection_url").append("=").append(connectionUrl).append(System.lineSeparator());
        sb.append("username").append("=").append(username).append(System.lineSeparator());
        sb.append("password").append("=").append("*****").append(System.lineSeparator());
        sb.append("data_center_id").append("=").append(dataCenterId).append(System.lineSeparator());

        LOGGER.info("Configuration: {}{}", System.lineSeparator(), sb.toString());
    }
}
