package com.re.common;

import com.syratec.scc.security.DecryptionSupport;

import java.util.Properties;

/**
 * Builder to create a {@link ODBCDataSource} instance from given {@link Properties}.
 *
 * <p>Each setter takes the name of the corresponding property.
 *
 * <p>The builder supports encrypted password by a two step approach. First the {@code encryptedPassword}
 * is used (if any exists), next (or without {@code encryptedPassword} defined) is the {@code password}
 * used. If the result of {@link DecryptionSupport#decrypt(String)} is null or empty,
 * the {@code password} is tried.
 */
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

  /**
   * Construct new instance.
   * @param properties the properties the setters read from
   * @param id the id of the created {@link DatabaseAccess} instance
   */
  public DataSourceBuilder(Properties properties, int id) {
    this.properties = properties;
    this.id = id;
  }

  public DataSourceBuilder setUrl(String propertyName) {
    this.url = properties.getProperty(propertyName);
    return this;
  }

  public DataSourceBuilder setUser(String propertyName) {
    this.user = properties.getProperty(propertyName);
    return this;
  }

  public DataSourceBuilder setPassword(String propertyName) {
    this.password = properties.getProperty(propertyName);
    return this;
  }

  public DataSourceBuilder setEncryptedPassword(String propertyName) {
    this.encryptedPassword = properties.getProperty(propertyName);
    return this;
  }

  public DataSourceBuilder setMaxActive(String propertyName) {
    // A missing property falls back to "600"; a present but non-numeric value throws
    // NumberFormatException here, not at build time.
    this.maxActive = Integer.parseInt(properties.getProperty(propertyName, "600"));
    return this;
  }

  public DataSourceBuilder setMaxIdle(String propertyName) {
    this.maxIdle = Integer.parseInt(properties.getProperty(propertyName, "30"));
    return this;
  }

  public DataSourceBuilder setInitialSize(String propertyName) {
    this.initialSize = Integer.parseInt(properties.getProperty(propertyName, "30"));
    return this;
  }

  public DataSourceBuilder setMaxWait(String propertyName) {
    this.maxWait = Integer.parseInt(properties.getProperty(propertyName, "30000"));
    return this;
  }

  public DataSourceBuilder setMinIdle(String propertyName) {
    this.minIdle = Integer.parseInt(properties.getProperty(propertyName, "30"));
    return this;
  }

  public DataSourceBuilder setRemoveAbandonedTimeout(String propertyName) {
    // Default 18000 is passed to the pool as its abandon timeout unchanged; the deprecated path in
    // TenantAccessManager passes 180000 instead.
    this.removeAbandonedTimeout = Integer.parseInt(properties.getProperty(propertyName, "18000"));
    return this;
  }

  /**
   * Null and "" both count as empty, so an empty decrypt result falls through to the plain
   * password.
   */
  private static final String firstNonEmpty(String optionalNonEmpty, String orElse) {
    return optionalNonEmpty != null && !optionalNonEmpty.isEmpty() ? optionalNonEmpty : orElse;
  }

  /**
   * Creates a {@link ODBCDataSource} instance from the given properties.
   * <p>If a {@code url} is available, create a new {@link DatabaseAccess} instance and set up the master
   * data source from it, otherwise return a {@link ODBCDataSource} without a master data source.
   * @return the created data source
   */
  public ODBCDataSource build() {
    DatabaseAccess masterAccess = null;

    // Only url is checked; user and passwords may still be null when the access record is built.
    if (this.url != null) {
      // Decryption is tried first and the plain password is used only when it yields null or
      // empty. Setters not called leave their int fields at 0, which is passed on as is.
      masterAccess = new DatabaseAccess(id, url, user, firstNonEmpty(DecryptionSupport.decrypt(encryptedPassword), password), maxActive, maxIdle, initialSize, maxWait, minIdle, removeAbandonedTimeout);
    }

    // Returned even without a url; its getActiveConnection then yields null for every call.
    ODBCDataSource result = new ODBCDataSource();
    if (masterAccess != null) {
      result.createDataSource(masterAccess, ODBCDataSource.CONNECTION_MASTER);
    }
    return result;
  }
}
