/*
 * Fluent builder that reads connection-pool settings from a Properties object and turns them into
 * an ODBCDataSource; each setter takes the property key to look up. The setters may be called in
 * any order before build. A numeric setter that is never called leaves its field at 0.
 */
package com.re.common;

import com.syratec.scc.security.DecryptionSupport;

import java.util.Properties;

final class DataSourceBuilder {

    private Properties properties;
    private int id;
    private String url;
    private String user;
    private String password;
    private String encryptedPassword;
    private int maxActive;
    private int maxIdle;
    private int initialSize;
    private int maxWait;
    private int minIdle;
    private int removeAbandonedTimeout;

    public DataSourceBuilder(Properties properties, int id) {
        this.properties = properties;
        this.id = id;
    }

    public DataSourceBuilder setUrl(String urlPropertyKey) {
        this.url = properties.getProperty(urlPropertyKey);
        return this;
    }

    public DataSourceBuilder setUser(String userPropertyKey) {
        this.user = properties.getProperty(userPropertyKey);
        return this;
    }

    public DataSourceBuilder setPassword(String passwordPropertyKey) {
        this.password = properties.getProperty(passwordPropertyKey);
        return this;
    }

    public DataSourceBuilder setEncryptedPassword(String encryptedPasswordPropertyKey) {
        this.encryptedPassword = properties.getProperty(encryptedPasswordPropertyKey);
        return this;
    }

    public DataSourceBuilder setMaxActive(String maxActivePropertyKey) {
        // A missing key falls back to the default given here (600). A value that is present but
        // not numeric throws NumberFormatException from Integer.parseInt, and the same holds for
        // the other numeric setters.
        maxActive = Integer.parseInt(properties.getProperty(maxActivePropertyKey, "600"));
        return this;
    }

    public DataSourceBuilder setMaxIdle(String maxIdlePropertyKey) {
        maxIdle = Integer.parseInt(properties.getProperty(maxIdlePropertyKey, "30"));
        return this;
    }

    public DataSourceBuilder setInitialSize(String initialSizePropertyKey) {
        initialSize = Integer.parseInt(properties.getProperty(initialSizePropertyKey, "30"));
        return this;
    }

    public DataSourceBuilder setMaxWait(String maxWaitPropertyKey) {
        maxWait = Integer.parseInt(properties.getProperty(maxWaitPropertyKey, "30000"));
        return this;
    }

    public DataSourceBuilder setMinIdle(String minIdlePropertyKey) {
        minIdle = Integer.parseInt(properties.getProperty(minIdlePropertyKey, "30"));
        return this;
    }

    public DataSourceBuilder setRemoveAbandonedTimeout(String removeAbandonedTimeoutPropertyKey) {
        removeAbandonedTimeout = Integer.parseInt(properties.getProperty(removeAbandonedTimeoutPropertyKey, "18000"));
        return this;
    }

    /**
     * Returns value unless it is null or empty; for example, ("", "pw") gives "pw".
     */
    private static final String firstNonEmpty(String value, String defaultValue) {
        return (value != null && !value.isEmpty()) ? value : defaultValue;
    }

    public ODBCDataSource build() {
        DatabaseAccess access = null;
        // Without a URL no DatabaseAccess is built, and the returned data source never has
        // createDataSource called on it.
        if (this.url != null) {
            access = new DatabaseAccess(this.id, this.url, this.user,
                    firstNonEmpty(DecryptionSupport.decrypt(this.encryptedPassword), this.password), this.maxActive, this.maxIdle, this.initialSize,
                    this.maxWait, this.minIdle, this.removeAbandonedTimeout);
        }
        ODBCDataSource dataSource = new ODBCDataSource();
        if (access != null) {
            dataSource.createDataSource(access, ODBCDataSource.CONNECTION_MASTER);
        }

        return dataSource;
    }
}
