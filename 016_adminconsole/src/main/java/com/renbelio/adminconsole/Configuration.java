/*
 * Holds process-wide admin console settings in one eagerly created instance reached through
 * getInstance, and the private constructor keeps it the only one. Start-up code fills it through
 * the setters, and request-handling code reads the same fields back through the getters, so every
 * reader sees whatever was last written. Fields that are never set keep their initial values: the
 * three path strings start empty, the pool size at 10 and the retry count at 3, while fields
 * without an initializer hold null, false or 0.
 */
package com.renbelio.adminconsole;

import java.util.Collection;

/**
 * Singleton holding the admin console settings read at application start-up.
 */
public final class Configuration {

  /**
   * Created when the class is loaded, so getInstance never returns null and needs no lazy
   * construction or locking.
   */
  private static final Configuration INSTANCE = new Configuration();

  private String ftpPath = "";
  private String systemUrl = "";
  private String messagingPath = "";
  private int vccDBPoolSize = 10;
  private String masterKey = "";
  private String syncUser = "";
  private String syncPassword = "";
  private boolean useEWSForExchangeInbound = false;
  private boolean useEWSForExchangeOutbound = false;
  private boolean rightNowCredentialsEncryptionDisabled = false;
  /**
   * From here through sccMainClusters the fields have no initializer, so until set the path and
   * the cluster collection are null, the flag is false and both bulk-disposition values are 0.
   */
  private String flywayCustomerPath;
  private boolean flywayAllowOutOfOrder;
  private int bulkDispositionTimeout;
  private int bulkDispositionInterRequestDelay;
  private Collection<Long> sccMainClusters;
  /**
   * Starts at 3, the same default RESTAPI applies when its parameter is absent or empty, so an
   * unset value and a missing parameter agree.
   */
  private int cloudApiMaxRetries = 3;

  private Configuration() {
  }

  public static Configuration getInstance() {
    return INSTANCE;
  }

  /**
   * True only for a non-null, non-empty key. setMasterKey accepts null, and after that this
   * returns false.
   */
  public boolean isEncryptionKeyAvailable() {
    return masterKey != null && masterKey.isEmpty() == false;
  }

  public void setFtpPath(String ftpPath) {
    this.ftpPath = ftpPath;
  }

  public void setSystemUrl(String systemUrl) {
    this.systemUrl = systemUrl;
  }

  public void setMessagingPath(String messagingPath) {
    this.messagingPath = messagingPath;
  }

  public void setVccDBPoolSize(int vccDBPoolSize) {
    this.vccDBPoolSize = vccDBPoolSize;
  }

  public void setMasterKey(String masterKey) {
    this.masterKey = masterKey;
  }

  public void setSyncUser(String syncUser) {
    this.syncUser = syncUser;
  }

  public void setSyncPassword(String syncPassword) {
    this.syncPassword = syncPassword;
  }

  public void setUseEWSForExchangeInbound(boolean useEWSForExchangeInbound) {
    this.useEWSForExchangeInbound = useEWSForExchangeInbound;
  }

  public void setUseEWSForExchangeOutbound(boolean useEWSForExchangeOutbound) {
    this.useEWSForExchangeOutbound = useEWSForExchangeOutbound;
  }

  public void setRightNowCredentialsEncryptionDisabled(boolean rightNowCredentialsEncryptionDisabled) {
    this.rightNowCredentialsEncryptionDisabled = rightNowCredentialsEncryptionDisabled;
  }

  public void setFlywayCustomerPath(String flywayCustomerPath) {
    this.flywayCustomerPath = flywayCustomerPath;
  }

  public void setFlywayAllowOutOfOrder(boolean flywayAllowOutOfOrder) {
    this.flywayAllowOutOfOrder = flywayAllowOutOfOrder;
  }

  public void setBulkDispositionTimeout(int bulkDispositionTimeout) {
    this.bulkDispositionTimeout = bulkDispositionTimeout;
  }

  public void setBulkDispositionInterRequestDelay(int bulkDispositionInterRequestDelay) {
    this.bulkDispositionInterRequestDelay = bulkDispositionInterRequestDelay;
  }

  /**
   * Stores the caller's collection reference itself, so later changes the caller makes to that
   * collection show through getSccMainClusters.
   */
  public void setSccMainClusters(Collection<Long> sccMainClusters) {
    this.sccMainClusters = sccMainClusters;
  }

  public void setCloudApiMaxRetries(int cloudApiMaxRetries) {
    this.cloudApiMaxRetries = cloudApiMaxRetries;
  }

  public String getFtpPath() {
    return ftpPath;
  }

  public String getSystemUrl() {
    return systemUrl;
  }

  public String getMessagingPath() {
    return messagingPath;
  }

  public int getVccDBPoolSize() {
    return vccDBPoolSize;
  }

  public String getMasterKey() {
    return masterKey;
  }

  public String getSyncUser() {
    return syncUser;
  }

  public String getSyncPassword() {
    return syncPassword;
  }

  public boolean isUseEWSForExchangeInbound() {
    return useEWSForExchangeInbound;
  }

  public boolean isUseEWSForExchangeOutbound() {
    return useEWSForExchangeOutbound;
  }

  public boolean isRightNowCredentialsEncryptionDisabled() {
    return rightNowCredentialsEncryptionDisabled;
  }

  public String getFlywayCustomerPath() {
    return flywayCustomerPath;
  }

  public boolean isFlywayAllowOutOfOrder() {
    return flywayAllowOutOfOrder;
  }

  public int getBulkDispositionTimeout() {
    return bulkDispositionTimeout;
  }

  public int getBulkDispositionInterRequestDelay() {
    return bulkDispositionInterRequestDelay;
  }

  public Collection<Long> getSccMainClusters() {
    return sccMainClusters;
  }

  public int getCloudApiMaxRetries() {
    return cloudApiMaxRetries;
  }
}
