package com.syratec.db.profiling;

import com.google.common.base.Strings;
import com.syratec.db.DSPropertyInfo;

/**
 * Settings of the database timing log, read once from JVM system properties named "dbprofiler.*":
 * profiling is off unless dbprofiler.profileEnable=true; calls faster than
 * dbprofiler.printProfileMillis are not logged; dbprofiler.etFormatSpaceCount is the width of the
 * logged time.
 */
public class DbProfilerInfo {

    private static final String PREFIX = "dbprofiler.";

    private final boolean profileEnable;

    private final long printProfileMillis;

    private final int etFormatSpaceCount;

    /**
     * This is not a dbprofiler property; it is copied from DSPropertyInfo when the object is
     * built.
     */
    private final boolean testWhileIdle;

    public DbProfilerInfo() {
        // Any value other than "true", ignoring case, leaves profiling off.
        profileEnable = Boolean.parseBoolean(getProperty(PREFIX + "profileEnable", "false"));
        // A non-numeric value makes the parse throw, and the constructor then fails.
        printProfileMillis = Long.parseLong(getProperty(PREFIX + "printProfileMillis", "0"));
        etFormatSpaceCount = Integer.parseInt(getProperty(PREFIX + "etFormatSpaceCount", "6"));
        testWhileIdle = new DSPropertyInfo().getTestWhileIdle();
    }

    public boolean isProfileEnable() {
        return profileEnable;
    }

    public long getPrintProfileMillis() {
        return printProfileMillis;
    }

    public int getETFormatSpaceCount() {
        return etFormatSpaceCount;
    }

    public boolean isTestWhileIdle() {
        return testWhileIdle;
    }

    private static String getProperty(final String name, final String defaultValue) {
        String value = System.getProperty(name);
        // An empty property counts as unset and falls back to the default.
        return Strings.isNullOrEmpty(value) ? defaultValue : value;
    }
}
