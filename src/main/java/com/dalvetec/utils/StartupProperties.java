/*
 * Loads the service's settings once from a properties file into a single shared instance that
 * other classes read through getters. createInstance builds that instance under a lock the first
 * time it is called and returns the same one on every later call, ignoring any new path.
 * getInstance only hands it back and yields null until createInstance has succeeded. The
 * constructor parses the file, prefers a decrypted password over its plain one when the decrypted
 * value is non-empty, and rejects incomplete database settings. It falls back to defaults for
 * optional values and passes the server URL to Keys and the pool size to the cloud service
 * configuration.
 */
package com.dalvetec.utils;

import com.syratec.api.CloudServicesStartupConfiguration;
import com.syratec.scc.security.DecryptionSupport;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StartupProperties {

    /**
     * The client name given to the cloud service configuration when cloud_service.client_name is
     * absent or empty.
     */
    public static final String CLIENT_NAME = "scc_usersync";

    // connection to the primary database
    private String primary_connection;
    private String primary_user;
    private String primary_password;

    // connection to the secondary database
    private String secondary_connection;
    private String secondary_user;
    private String secondary_password;

    // server ID
    private int serverId;

    // location
    private String location = "ALL";

    private String minonix_server_url = "";
    private String minonix_server_user = "";
    private String minonix_server_password = "";

    private String f9DbUrl;
    private String f9DbUser;
    private String f9DbPassword;
    private String f9DbName;
    private String f9FileSystem;
    private String serverTimeZone;
    private String useUnicode;
    private String characterEncoding;

    /**
     * Stays 0 when loadFreedomTenants is absent or not an integer; it is read through the
     * package-private loadFreedomTenants().
     */
    private int loadFreedomTenants = 0;

    /**
     * The constructor always overwrites these two, and its defaults for absent keys are the same
     * numbers.
     */
    private int maxNumberOfContacts = 500;
    private long pollIntervalSleepPeriodMs = 10000; //10 seconds


    /**
     * HTTPConnection calls this on every request, so it returns null, and callers that dereference
     * it fail, until createInstance has completed.
     */
    public static StartupProperties getInstance() {
        return cInstance;
    }

    /**
     * Synchronized so two threads calling at the same moment cannot build two instances. If the
     * constructor throws, cInstance stays null and a later call tries again, possibly with another
     * path.
     */
    public static synchronized StartupProperties createInstance(String pathName) {
        if (cInstance == null) {
            cInstance = new StartupProperties(pathName);
        }

        return cInstance;
    }

    /**
     * Returns s2 when s1 is null or empty. For example, ("", "x") gives "x" and (null, null) gives
     * null, so a missing plain password leaves the field null.
     */
    private static final String firstNonEmpty(String s1, String s2) {
        return s1 != null && !s1.isEmpty() ? s1 : s2;
    }

    private static final boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static StartupProperties cInstance = null;

    /**
     * The fallback when poolSize is absent or not an integer; it also becomes the cloud service's
     * maximum connection count.
     */
    private int poolSize = 20;
    /**
     * The constructor always overwrites this, with 60000 again when the key is absent.
     */
    private long updateTimestampThrottle = 60000;

    private CloudServicesStartupConfiguration cloudServicesStartupConfiguration;

    private static final Logger LOGGER = LogManager.getLogger(StartupProperties.class);

    /**
     * If the file cannot be opened or read, the IOException is logged and rethrown as an
     * IllegalStateException. Other failures are not caught here: a missing or non-numeric serverId,
     * missing f9 database settings, or a bad numeric value propagate to createInstance.
     */
    private StartupProperties(String pathName) {
        LOGGER.debug("StartupProperties:: Loading file [{}]", pathName);

        try (InputStream propertiesInputStream = new FileInputStream(pathName);) {
            Properties properties = new Properties();

            properties.load(propertiesInputStream);

            serverId = Integer.parseInt(properties.getProperty("serverId"));
            // An empty location value is treated as absent, so "ALL" is kept.
            if ((properties.getProperty("location") != null) && (!properties.getProperty("location").isEmpty())) {
                this.location = properties.getProperty("location");
            }

            primary_connection = properties.getProperty("primary_connection");
            primary_user = properties.getProperty("primary_user");
            // The decrypted value is used only when it is non-empty; otherwise the plain
            // primary_password is used, which may be null. The secondary, f9 and server passwords
            // below follow the same rule.
            primary_password =
                firstNonEmpty(DecryptionSupport.decryptProperty(properties, "primary_encrypted_password"),
                    properties.getProperty("primary_password"));

            secondary_connection = properties.getProperty("secondary_connection");
            secondary_user = properties.getProperty("secondary_user");
            secondary_password =
                firstNonEmpty(DecryptionSupport.decryptProperty(properties, "secondary_encrypted_password"),
                    properties.getProperty("secondary_password"));

            f9DbUrl = properties.getProperty("f9_primaryConnection");
            f9DbUser = properties.getProperty("f9_primaryUserName");
            f9DbPassword =
                firstNonEmpty(DecryptionSupport.decryptProperty(properties, "f9_primaryUserEncryptedPassword"),
                    properties.getProperty("f9_primaryUserPassword"));
            f9DbName = properties.getProperty("f9_mainDbName");
            f9FileSystem = properties.getProperty("f9_fileSystem");

            // Only the URL, user and password are required; f9DbName and f9FileSystem may be null.
            if (isNullOrEmpty(f9DbUrl) || isNullOrEmpty(f9DbUser) || isNullOrEmpty(f9DbPassword)) {
                throw new IllegalArgumentException("The required DB connection info is missing");
            }

            // A failure here is logged and loading continues. Fields assigned before the failure
            // keep their new values, so if decryption throws, the URL and user are set while the
            // password keeps its initial empty string.
            try {
                minonix_server_url = properties.getProperty("minonix_server_url");
                minonix_server_user = properties.getProperty("minonix_server_user");
                minonix_server_password =
                    firstNonEmpty(DecryptionSupport.decryptProperty(properties, "minonix_server_encrypted_password"),
                        properties.getProperty("minonix_server_password"));
            } catch (Exception ex) {
                LOGGER.error("ERROR reading SCC server configuration", ex);
            }

            try {
                // parseInt(null) throws as well, so an absent key lands in the same catch as a bad
                // number and 20 is kept.
                poolSize = Integer.parseInt(properties.getProperty("poolSize"));
            } catch (Exception ex) {
                // use the default
            }

            try {
                loadFreedomTenants = Integer.parseInt(properties.getProperty("loadFreedomTenants"));
            } catch (Exception e) {
                LOGGER.error("Exception loading settings for freedom tenants, default is false", e);
            }

            // Receives null when minonix_server_url is not in the file, because the initial empty
            // string has been overwritten.
            Keys.setServerPath(this.minonix_server_url);

            // Absent keys give empty strings here, not null.
            serverTimeZone = properties.getProperty("serverTimezone", "");
            useUnicode = properties.getProperty("useUnicode", "");
            characterEncoding = properties.getProperty("characterEncoding", "");

            // The defaults cover only absent keys; a present but empty value such as
            // "updateTimestampThrottle=" still makes parseLong throw out of the constructor.
            updateTimestampThrottle = Long.parseLong(properties.getProperty("updateTimestampThrottle", "60000"));

            maxNumberOfContacts = Integer.parseInt(properties.getProperty("maxNumberOfContacts", "500"));
            pollIntervalSleepPeriodMs = Long.parseLong(properties.getProperty("pollIntervalSleepPeriodMs", "10000")); //10 seconds

            cloudServicesStartupConfiguration = new CloudServicesStartupConfiguration();
            cloudServicesStartupConfiguration.setClientName(firstNonEmpty(
                properties.getProperty("cloud_service.client_name"), CLIENT_NAME));
            // The timeouts and the retry count are set to 0 when their keys are absent.
            cloudServicesStartupConfiguration
                .setConnectionTimeout(Long.parseLong(properties.getProperty("cloud_service.connection_timeout", "0")));
            cloudServicesStartupConfiguration
                .setReadTimeout(Long.parseLong(properties.getProperty("cloud_service.read_timeout", "0")));
            cloudServicesStartupConfiguration
                .setPooledConnectionTimeout(Long.parseLong(properties.getProperty(
                    "cloud_service.pooled_connection_timeout", "0")));
            cloudServicesStartupConfiguration
                .setMaxRetries(Integer.parseInt(properties.getProperty("cloud_service.max_retries", "0")));
            // This must come after poolSize has been parsed, so that the configured value, or 20,
            // is passed on.
            cloudServicesStartupConfiguration.setMaxConnections(poolSize);

            LOGGER.debug("StartupProperties:: serverId  \t[{}]", serverId);
            LOGGER.debug("StartupProperties:: location     [{}]", location);
            LOGGER.debug("StartupProperties:: primary_connection   \t[{}]", primary_connection);
            LOGGER.debug("StartupProperties:: primary_user \t    \t[{}]", primary_user);
            LOGGER.debug("StartupProperties:: secondary_connection \t[{}]", secondary_connection);
            LOGGER.debug("StartupProperties:: secondary_user\t\t[{}]", secondary_user);
            LOGGER.debug("StartupProperties:: VCC DB User\t\t[{}]", f9DbUser);
            LOGGER.debug("StartupProperties:: minonix_server_url\t[{}]", minonix_server_url);
            LOGGER.debug("StartupProperties - minonix_server_user[{}]", minonix_server_user);
            // Only whether a password exists is shown, masked as asterisks; the other passwords
            // are not logged at all.
            LOGGER.debug("StartupProperties - minonix_server_password[{}]",
                isNullOrEmpty(minonix_server_password) ? "" : "*******");
            LOGGER.debug("StartupProperties:: poolSize\t[{}]", poolSize);

            LOGGER.debug("");

            LOGGER.debug("StartupProperties:: updateTimestampThrottle\t[{}]", updateTimestampThrottle);

            LOGGER.debug("");
            LOGGER.debug("*************************************");
            LOGGER.debug("*************************************");
        } catch (IOException ex) {
            LOGGER.error("EXCEPTION: StartupProperties ", ex);
            throw new IllegalStateException("Unable to load startup properties from " + pathName, ex);
        }
    }

    public int getServerId() {
        return serverId;
    }

    /**
     * This setter and the others change the single shared instance for every reader, without any
     * synchronization.
     */
    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public final String getPrimary_connection() {
        return primary_connection;
    }

    public final void setPrimary_connection(String primary_connection) {
        this.primary_connection = primary_connection;
    }

    public final String getPrimary_user() {
        return primary_user;
    }

    public final void setPrimary_user(String primary_user) {
        this.primary_user = primary_user;
    }

    public final String getPrimary_password() {
        return primary_password;
    }

    public final void setPrimary_password(String primary_password) {
        this.primary_password = primary_password;
    }

    public final String getSecondary_connection() {
        return secondary_connection;
    }

    public final void setSecondary_connection(String secondary_connection) {
        this.secondary_connection = secondary_connection;
    }

    public final String getSecondary_user() {
        return secondary_user;
    }

    public final void setSecondary_user(String secondary_user) {
        this.secondary_user = secondary_user;
    }

    public final String getSecondary_password() {
        return secondary_password;
    }

    public final void setSecondary_password(String secondary_password) {
        this.secondary_password = secondary_password;
    }

    public final String getMinonix_server_url() {
        return minonix_server_url;
    }

    public String getMinonix_server_user() {
        return minonix_server_user;
    }

    public String getMinonix_server_password() {
        return minonix_server_password;
    }

    public int getPoolSize() {
        return poolSize;
    }

    public void setPoolSize(int poolSize) {
        this.poolSize = poolSize;
    }

    int loadFreedomTenants() {
        return loadFreedomTenants;
    }

    public long getUpdateTimestampThrottle() {
        return updateTimestampThrottle;
    }

    public void setUpdateTimestampThrottle(long updateTimestampThrottle) {
        this.updateTimestampThrottle = updateTimestampThrottle;
    }

    public int getMaxNumberOfContacts() {
        return maxNumberOfContacts;
    }

    public long getPollIntervalSleepPeriodMs() {
        return pollIntervalSleepPeriodMs;
    }

    public String getF9DbUrl() {
        return f9DbUrl;
    }

    public String getF9DbUser() {
        return f9DbUser;
    }

    public String getF9DbPassword() {
        return f9DbPassword;
    }

    public String getF9DbName() {
        return f9DbName;
    }

    public String getF9FileSystem() {
        return f9FileSystem;
    }

    /**
     * Built once in the constructor, so every caller gets the same object.
     */
    public CloudServicesStartupConfiguration getCloudServicesStartupConfiguration() {
        return cloudServicesStartupConfiguration;
    }

    public String getServerTimeZone() {
        return serverTimeZone;
    }

    public String getUseUnicode() {
        return useUnicode;
    }

    public String getCharacterEncoding() {
        return characterEncoding;
    }
}
