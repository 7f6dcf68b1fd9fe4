/*
 * Holds the process-wide settings in one eagerly created instance that every caller reaches
 * through getInstance, since the private constructor allows no other. Code elsewhere fills the
 * values through the setters and later reads them through the getters; until a setter runs, each
 * field keeps its declared default or the Java default (null, 0 or false). The RabbitMQ hostname,
 * username and password set here are read by BackendRPCService when it opens its connection.
 */
package com.renbelio.adminconsole;

import java.util.Collection;

public final class Configuration {
   
    /**
     * Built when the class loads, so getInstance never returns null and all callers share the same
     * values.
     */
    private static final Configuration INSTANCE = new Configuration();
   
    // config values
    private String ftpPath = "";

    private String systemUrl = "";

    /**
     * BackendRPCService splits this on ';' and then each entry on ':', so it must look like
     * "h1:5672;h2:5673"; these fields stay null or 0 until set.
     */
    private String rmqHostname;
    private String rmqUsername;
    private String rmqPassword;
    private int rmqPort;

    /**
     * Stays 10 unless setVccDBPoolSize replaces it.
     */
    private int vccDBPoolSize = 10;

    /**
     * An empty string here makes isEncryptionKeyAvailable report false until a real key is set.
     */
    private String masterKey = "";

    private String syncUser = "";
    private String syncPassword = "";
    
    private boolean rightNowCredentialsEncryptionDisabled = false;
    
    private String flywayCustomerPath;
    private boolean flywayAllowOutOfOrder;
    
    private int bulkDispositionTimeout;
    private int bulkDispositionInterRequestDelay;
    private Collection<Long> sccMainClusters;

    /**
     * Stays 3 unless setCloudApiMaxRetries replaces it.
     */
    private int cloudApiMaxRetries = 3;
    
    private Configuration() {
    }
    
    public static Configuration getInstance() {
        return INSTANCE;
    }
       
    /**
     * True only for a non-null, non-empty key: both null and "" give false.
     */
    public boolean isEncryptionKeyAvailable() {
        return (masterKey != null && !masterKey.isEmpty());
    }
    
    //
    // Setters
    //
    
    public void setFtpPath(String ftpPath) {
        this.ftpPath = ftpPath;
    }
    
    public void setSystemUrl(String systemUrl) {
        this.systemUrl = systemUrl;
    }

    public void setRmqHostname(String rmqHostname) {
        this.rmqHostname = rmqHostname;
    }

    public void setRmqUsername(String rmqUsername) {
        this.rmqUsername = rmqUsername;
    }

    public void setRmqPassword(String rmqPassword) {
        this.rmqPassword = rmqPassword;
    }

    public void setRmqPort(int rmqPort) {
        this.rmqPort = rmqPort;
    }

    public void setVccDBPoolSize(int vccDBPoolSize) {
        this.vccDBPoolSize = vccDBPoolSize;
    }

    /**
     * Accepts null; isEncryptionKeyAvailable treats null the same as an empty key.
     */
    public void setMasterKey(String masterKey) {
        this.masterKey = masterKey;
    }

    public void setSyncUser(String syncUser) {
        this.syncUser = syncUser;
    }

    public void setSyncPassword(String syncPassword) {
        this.syncPassword = syncPassword;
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
     * Keeps the reference it is given with no copy, so later changes to that collection show
     * through getSccMainClusters.
     */
    public void setSccMainClusters(Collection<Long> sccMainClusters) {
        this.sccMainClusters = sccMainClusters;
    }

    public void setCloudApiMaxRetries(int cloudApiMaxRetries) {
        this.cloudApiMaxRetries = cloudApiMaxRetries;
    }
    
    //
    // Getters
    //

    public String getFtpPath() {
        return ftpPath;
    }

    public String getSystemUrl() {
        return systemUrl;
    }

    public String getRmqHostname() {
        return rmqHostname;
    }

    public String getRmqUsername() {
        return rmqUsername;
    }

    public String getRmqPassword() {
        return rmqPassword;
    }

    public int getRmqPort() {
        return rmqPort;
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

    /**
     * Null until setSccMainClusters has been called, because the field has no initializer.
     */
    public Collection<Long> getSccMainClusters() {
        return sccMainClusters;
    }

    public int getCloudApiMaxRetries() {
        return cloudApiMaxRetries;
    }

}// end of class
