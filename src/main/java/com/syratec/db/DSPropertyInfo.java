/*
 * Collects connection pool settings from JVM system properties named datasources.<setting>,
 * falling back to built-in defaults. The constructor reads every property once through init and
 * getProperty; after that, values change only through the setters. An unset or empty property
 * takes its default. A boolean setting becomes true only for the text true in any case. An integer
 * setting that is not a valid int makes construction fail with NumberFormatException.
 */
package com.syratec.db;

import com.google.common.base.Strings;

public class DSPropertyInfo {

    /**
     * The prefix of every key; for example, fairQueue is read from datasources.fairQueue.
     */
    private static final String PREFIX = "datasources.";

    private static final String JMX = PREFIX + "jmxEnabled";

    private static final String TEST_WHILE_IDLE = PREFIX + "testWhileIdle";

    private static final String TEST_ON_BORROW = PREFIX + "testOnBorrow";

    private static final String TEST_ON_RETURN = PREFIX + "testOnReturn";

    /**
     * Key datasources.validationInterval, parsed as an int number of milliseconds.
     */
    private static final String VALIDAITON_INTERVAL = PREFIX + "validationInterval";

    private static final String MINIMUM_EVICTABLE_IDLE_TIME_MILLIS = PREFIX + "minEvictableIdleTimeMillis";

    private static final String TIME_BETWEEN_EVICTION_RUNS_MILLIS = PREFIX + "timeBetweenEvictionRunsMillis";

    private static final String REMOVE_ABANDONED = PREFIX + "removeAbandoned";

    private static final String REMOVE_ABANDONED_TIMEOUT = PREFIX + "removeAbandonedTimeout";

    private static final String LOG_ABANDONED = PREFIX + "logAbandoned";

    private static final String FAIR_QUEUE = PREFIX + "fairQueue";

    private static final String VALIDATION_QUERY = PREFIX + "validationQuery";

    /**
     * Fields start at Java defaults and are filled by init in the constructor; callers can
     * override them afterwards through the setters.
     */
    private boolean jmxEnabled;

    private boolean testWhileIdle;

    private boolean testOnBorrow;

    private boolean testOnReturn;

    private int validationInterval;

    private int minEvictableIdleTimeMillis;

    private int timeBetweenEvictionRunsMillis;

    /**
     * Seconds, default 60. DataSourceFactory takes its abandon timeout from DatabaseAccess rather
     * than from this value.
     */
    private int removeAbandonedTimeout;

    private boolean removeAbandoned;

    /**
     * Default true; in the Tomcat pool this logs the stack trace of the code that abandoned a
     * connection.
     */
    private boolean logAbandoned;

    private boolean fairQueue;

    /**
     * Defaults to SELECT 1 when the property is unset or empty, so after init it is never empty
     * unless a setter changes it.
     */
    private String validationQuery;

    /**
     * System properties are read only here, so later changes to them do not reach this instance.
     */
    public DSPropertyInfo() {
        init();
    }

    public boolean getTestWhileIdle() {
        return testWhileIdle;
    }

    public boolean getTestOnBorrow() {
        return testOnBorrow;
    }

    public boolean getTestOnReturn() {
        return testOnReturn;
    }

    public int getValidationInterval() {
        return validationInterval;
    }

    public int getTimeBetweenEvictionRunsMillis() {
        return timeBetweenEvictionRunsMillis;
    }

    public boolean getRemoveAbandoned() {
        return removeAbandoned;
    }

    public int getRemoveAbandonedTimeout() {
        return removeAbandonedTimeout;
    }

    public boolean getLogAbandoned() {
        return logAbandoned;
    }

    public boolean getFairQueue() {
        return fairQueue;
    }

    public String getValidationQuery() {
        return validationQuery;
    }

    public boolean getJmxEnabled() {
        return jmxEnabled;
    }

    public void setJmxEnabled(boolean jmxEnabled) {
        this.jmxEnabled = jmxEnabled;
    }

    public void setTestWhileIdle(boolean testWhileIdle) {
        this.testWhileIdle = testWhileIdle;
    }

    public void setTestOnBorrow(boolean testOnBorrow) {
        this.testOnBorrow = testOnBorrow;
    }

    public void setTestOnReturn(boolean testOnReturn) {
        this.testOnReturn = testOnReturn;
    }

    public void setValidationInterval(int validationInterval) {
        this.validationInterval = validationInterval;
    }

    public void setMinEvictableIdleTimeMillis(int minEvictableIdleTimeMillis) {
        this.minEvictableIdleTimeMillis = minEvictableIdleTimeMillis;
    }

    public void setTimeBetweenEvictionRunsMillis(int timeBetweenEvictionRunsMillis) {
        this.timeBetweenEvictionRunsMillis = timeBetweenEvictionRunsMillis;
    }

    public void setRemoveAbandonedTimeout(int removeAbandonedTimeout) {
        this.removeAbandonedTimeout = removeAbandonedTimeout;
    }

    public void setRemoveAbandoned(boolean removeAbandoned) {
        this.removeAbandoned = removeAbandoned;
    }

    public void setLogAbandoned(boolean logAbandoned) {
        this.logAbandoned = logAbandoned;
    }

    public void setFairQueue(boolean fairQueue) {
        this.fairQueue = fairQueue;
    }

    public void setValidationQuery(String validationQuery) {
        this.validationQuery = validationQuery;
    }

    public int getMinEvictableIdleTimeMillis() {
        return minEvictableIdleTimeMillis;
    }

    /**
     * Each call reads one key on its own, so the order of the settings does not change the result.
     */
    private void init() {
        // true if the pool cleaner is JMX enabled
        setJmxEnabled(Boolean.parseBoolean(getProperty(JMX, "true")));
        
        // true if connections ought to be validated whilst idle
        setTestWhileIdle(Boolean.parseBoolean(getProperty(TEST_WHILE_IDLE, "true")));

        // true if connections ought to be validated before being returned from the pool
        setTestOnBorrow(Boolean.parseBoolean(getProperty(TEST_ON_BORROW, "true")));

        // true if connections ought to be validated on return to the pool
        setTestOnReturn(Boolean.parseBoolean(getProperty(TEST_ON_RETURN, "false")));

        // avoid excess validation, only run validation at most at this frequency - time in milliseconds
        setValidationInterval(Integer.parseInt(getProperty(VALIDAITON_INTERVAL, "3000")));

        // The minimum amount of time an object may sit idle in the pool before it is eligable for eviction - default value is 30 seconds
        setMinEvictableIdleTimeMillis(Integer.parseInt(getProperty(MINIMUM_EVICTABLE_IDLE_TIME_MILLIS, "30000")));

         // The number of milliseconds to sleep between runs of the idle connection validation) cleaner thread - By default 30 seconds
        setTimeBetweenEvictionRunsMillis(Integer.parseInt(getProperty(TIME_BETWEEN_EVICTION_RUNS_MILLIS, "30000")));

        // Defaults to true, as do jmxEnabled, testWhileIdle, testOnBorrow, logAbandoned and
        // fairQueue; only testOnReturn defaults to false.
        setRemoveAbandoned(Boolean.parseBoolean(getProperty(REMOVE_ABANDONED, "true")));

        setLogAbandoned(Boolean.parseBoolean(getProperty(LOG_ABANDONED, "true")));

        // Default true; in the Tomcat pool this serves waiting borrowers in the order they arrive.
        setFairQueue(Boolean.parseBoolean(getProperty(FAIR_QUEUE, "true")));

        // The query used by the validation checks; default SELECT 1.
        setValidationQuery(getProperty(VALIDATION_QUERY, "SELECT 1"));

        // The threshold by whih the connection is considered abandonded, By default in seconds - 60 seconds
        setRemoveAbandonedTimeout(Integer.parseInt(getProperty(REMOVE_ABANDONED_TIMEOUT, "60")));

    }

    /**
     * Returns the system property unless it is null or empty. Whitespace is not trimmed, so a
     * value of ' 5000' for datasources.validationInterval reaches Integer.parseInt and throws,
     * while an empty value yields 3000.
     */
    private String getProperty(final String name, final String defaultValue) {
        String value;
        value = System.getProperty(name);
        if (Strings.isNullOrEmpty(value)) {
            value = defaultValue;
        }

        return value;
    }

    @Override
    public String toString() {
        // Lists each setting except validationQuery and removeAbandonedTimeout.
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append(" jmxEnabled:").append(getJmxEnabled());
        sb.append(", testWhileIdle:").append(getTestWhileIdle());
        sb.append(", testOnBorrow:").append(getTestOnBorrow());
        sb.append(", testOnReturn:").append(getTestOnReturn());
        sb.append(", validationInterval:").append(getValidationInterval());
        sb.append(", minEvictableIdleTimeMillis:").append(getMinEvictableIdleTimeMillis());
        sb.append(", timeBetweenEvictionRunsMillis:").append(getTimeBetweenEvictionRunsMillis());
        sb.append(", removeAbandoned:").append(getRemoveAbandoned());
        sb.append(", logAbandoned:").append(getLogAbandoned());
        sb.append(", fairQueue:").append(getFairQueue());
        sb.append("]");
        return sb.toString();
    }
}
