/*
 * Reads a startup properties file once into a process-wide singleton and exposes the parsed
 * database, SOLR, sync-loop and deleted-contact cleanup settings through getters. createInstance
 * must run before getInstance returns anything, and the private constructor does all parsing in
 * one pass. Some keys silently keep their field defaults when missing or malformed, while others
 * are parsed with inline defaults and abort construction on bad values. Each password prefers its
 * encrypted property, decrypted through DecryptionSupport, over the plain one. The SOLR instance
 * list feeds a round-robin cursor shared by setSolrInstances and getNextInstance, and the two
 * deleted-contact partition sets are combined by isDeletedContactsCleanupEnabledForPartition.
 */
package com.dalvetec.utils;

import com.syratec.scc.security.DecryptionSupport;
import com.google.common.base.Splitter;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Strings;

public class StartupProperties {

  /**
   * Kept as a string so it can be passed as a getProperty default: 1000 * 15 = 15000 milliseconds.
   */
  private static final String DEFAULT_TIMESTAMP_THROTTLE = Long.toString(1000L * 15);
  /**
   * Used as the property default for the cleanup batch size, and by
   * getDeletedContactsCleanupBatchSize when the configured value is zero or negative.
   */
  private static final int MAX_DELETED_CONTACTS_CLEANUP_BATCH_SIZE = 2000;

  private static final Logger LOGGER = LogManager.getLogger(StartupProperties.class);

  private String primary_connection;
  private String primary_user;
  private String primary_password;
  private String f9ConnectionUrl;
  private String f9ConnectionUser;
  private String f9ConnectionPassword;

  private int serverId;
  private String location;

  private String solr_instance = "";
  private String solr_collection = ""; // obsolete

  private boolean isDebug = false;
  private boolean enableForcedSync = false;
  private boolean loadFreedomTenants = false;

  /**
   * Set once by createInstance and null until then.
   */
  private static StartupProperties cInstance = null;

  private int poolSize = 20;
  private float five9ReleaseVersion = 9.5f;

  //for solr cloud
  private String solr_configName = "";
  private int numberOfReplicas = 1;
  private int NumberOfShards = 1;
  private int MaxShardsPerNode = 1;
  private boolean isCloud = true;
  /**
   * Round-robin state: solrInstances maps positions 0..n-1 to instance strings, instanceCounter is
   * the next position to hand out, and maxInstances is the highest valid position.
   */
  private Map<Integer, String> solrInstances = new HashMap<>();
  private int instanceCounter = 0;
  private int maxInstances = 1;
  private long updateTimestampThrottle;

  private int maxDeleteContactBatchSize = 10000;
  private int maxNumberOfDeleteContacts = 500;

  private int maxNumberOfContacts = 500;
  private int maxContactBatchSize = 10000;
  private int maxLoopCount = 3;

  private boolean bUpdateByModifiedTime = false;
  private long pollIntervalSleepPeriodMs = 10000; //10 seconds
  private boolean bSoldaRexEnabled = true;
  private int maxSolrFailCount = 2;
  private int maxTimeInMinutesToStopSync = 5;
  private int solrHardCommit = 1;

  private String solrCloudUser;
  private String solrCloudPass;

  private boolean deletedContactsCleanupEnabled;
  private Duration deletedContactsCleanupKeepDuration;
  /**
   * Partition ids are kept as strings, so numeric ids are converted with String.valueOf before
   * membership tests.
   */
  private Set<String> deletedContactsCleanupEnabledPartitions;
  private Set<String> deletedContactsCleanupDisabledPartitions;
  private int deletedContactsCleanupBatchSize;
  private int deletedContactsCleanupMaxLoopCount;

  /**
   * Raw loaded properties, kept so callers can read keys that this class does not parse.
   */
  private Properties properties;

  private Long dataCenterId;

  private Collection<Long> sccMainClusters;

  /**
   * Returns null until createInstance has been called.
   */
  public static StartupProperties getInstance() {
    return cInstance;
  }

  /**
   * Synchronized so that concurrent first calls build only one instance. Once it exists, later
   * calls ignore pathName and return the existing instance.
   */
  public static synchronized StartupProperties createInstance(final String pathName) {
    if (cInstance == null) {
      cInstance = new StartupProperties(pathName);
    }
    return cInstance;
  }

  /**
   * Returns s1 unless it is null or empty, so a decrypted password wins only when it has content.
   * Otherwise the plain property is returned, and that may itself be null.
   */
  private static final String firstNonEmpty(String s1, String s2) {
    return s1 != null && !s1.isEmpty() ? s1 : s2;
  }

  /**
   * An absent data_center_id yields Long.MIN_VALUE as a not-configured marker. A present but
   * non-numeric value throws NumberFormatException out of the constructor.
   */
  private static Long getDataCenterId(Properties props) {
    String dataCenterIdString = props.getProperty("data_center_id");
    if (dataCenterIdString == null) {
      return Long.MIN_VALUE;
    }
    return Long.parseLong(dataCenterIdString);
  }

  /**
   * Splits a comma list such as "1,2,3" into the set {1, 2, 3}, and duplicates collapse. Null or
   * empty input gives an empty immutable set. Fragments are not trimmed, so "1, 2" makes
   * Long.parseLong throw on " 2".
   */
  private Collection<Long> getSccMainClusters(Properties props) {
    String sccMainClustersString = props.getProperty("scc_main_clusters");
    if (Strings.isEmpty(sccMainClustersString)) {
      return Collections.emptySet();
    }
    return Splitter.on(',').splitToStream(sccMainClustersString).map(Long::parseLong).collect(Collectors.toSet());
  }

  private StartupProperties(final String pathName) {
    LOGGER.debug("*********************  StartupProperties  *************************");
    LOGGER.debug("StartupProperties - Loading file [{}]", pathName);
    // A missing or unreadable file surfaces as IOException, which is logged and rethrown as
    // IllegalStateException. The finally block still logs whatever fields were already set.
    try (InputStream propertiesInputStream = new FileInputStream(pathName)) {
      properties = new Properties();
      properties.load(propertiesInputStream);

      // serverId is mandatory. A missing or non-numeric value throws NumberFormatException, which
      // is not caught here, so construction fails.
      serverId = Integer.parseInt(properties.getProperty("serverId"));
      location = properties.getProperty("location");

      primary_connection = properties.getProperty("primary_connection");
      primary_user = properties.getProperty("primary_user");
      // The encrypted key takes precedence. The plain primary_password is used only when
      // decryption yields null or an empty string.
      primary_password = firstNonEmpty(DecryptionSupport.decryptProperty(properties, "primary_encrypted_password"), properties.getProperty("primary_password"));
      dataCenterId = getDataCenterId(properties);
      sccMainClusters = getSccMainClusters(properties);

      try {
        // Unlike the field's "" initializer, an absent solr_instance leaves this field null.
        // Trimming applies only to a present value.
        solr_instance = properties.getProperty("solr_instance");
        if (solr_instance != null) {
          solr_instance = solr_instance.trim();
        }
      } catch (Exception ex) {
        LOGGER.error("ERROR reading SCC server configuration", ex);
      }

      try {
        solr_collection = properties.getProperty("solr_collection");
      } catch (Exception ex) {
        LOGGER.error("ERROR reading SCC server configuration", ex);
      }

      try {
        // Each wrapped numeric read keeps its field default when the key is absent or malformed,
        // because Integer.parseInt throws NumberFormatException on both null and bad text, and the
        // catch only logs it. For example, without poolSize the pool stays at 20.
        poolSize = Integer.parseInt(properties.getProperty("poolSize"));
      } catch (Exception ex) {
        LOGGER.error("ERROR reading SCC server configuration", ex);
      }

      try { // for FREEDOM ONLY
        // An absent key makes getProperty return null, so the equalsIgnoreCase call throws and the
        // catch leaves the default false. Only "1" enables the flag.
        loadFreedomTenants = properties.getProperty("loadFreedomTenants").equalsIgnoreCase("1") ? true : false;
      } catch (Exception ex) {
        LOGGER.error("Exception loading settings for freedom tenants, default is false", ex);
      }

      try {
        solr_configName = properties.getProperty("solr_configName");
      } catch (Exception ex) {
        LOGGER.debug("Exception parsing solr_configName. add it to the file ", ex);
      }

      try {
        numberOfReplicas = Integer.parseInt(properties.getProperty("numberOfReplicas"));
      } catch (Exception ex) {
        LOGGER.debug("Exception parsing numberOfReplicas. add it to the file ", ex);
      }

      try {
        NumberOfShards = Integer.parseInt(properties.getProperty("NumberOfShards"));
      } catch (Exception ex) {
        LOGGER.debug("Exception parsing NumberOfShards. add it to the file ", ex);
      }

      try {
        MaxShardsPerNode = Integer.parseInt(properties.getProperty("MaxShardsPerNode"));
      } catch (Exception ex) {
        LOGGER.debug("Exception parsing MaxShardsPerNode. add it to the file ", ex);
      }

      try {
        // Only "1" sets cloud mode, and any other present value clears it. An absent key throws
        // inside the try, so the default true is kept.
        isCloud = properties.getProperty("cloud").equalsIgnoreCase("1") ? true : false;
      } catch (Exception ex) {
        LOGGER.debug("Exception parsing cloud. add it to the file ", ex);
      }

      try {
        // setSolrInstances returns early on null, so a missing key leaves the round-robin list
        // empty.
        setSolrInstances(properties.getProperty("solrInstances"));
      } catch (Exception ex) {
        LOGGER.debug("Exception parsing cloud. add it to the file ", ex);
      }

      // From here on, keys use getProperty defaults instead of try/catch. A missing key takes its
      // default, but a malformed value throws NumberFormatException (or DateTimeParseException for
      // the duration) and aborts construction.
      updateTimestampThrottle = Long.parseLong(properties.getProperty("updateTimestampThrottle", DEFAULT_TIMESTAMP_THROTTLE)); //in millis by default 15s

      maxNumberOfContacts = Integer.parseInt(properties.getProperty("maxNumberOfContacts", "500"));
      pollIntervalSleepPeriodMs = Long.parseLong(properties.getProperty("pollIntervalSleepPeriodMs", "10000")); //10 seconds 
      // These flags compare with "1" exactly, so "true" or "yes" read as false. soldaRexEnabled
      // defaults to on, and updateByModifiedTime, debugMode and forcedSyncEnabled default to off.
      bSoldaRexEnabled = properties.getProperty("soldaRexEnabled", "1").equals("1");
      maxContactBatchSize = Integer.parseInt(properties.getProperty("maxContactBatchSize", "10000"));

      solrHardCommit = Integer.parseInt(properties.getProperty("solrHardCommit", "1"));
      maxLoopCount = Integer.parseInt(properties.getProperty("maxLoopCount", "3"));
      bUpdateByModifiedTime = properties.getProperty("updateByModifiedTime", "0").equals("1");
      maxTimeInMinutesToStopSync = Integer.parseInt(properties.getProperty("maxTimeInMinutesToStopSync", "5"));

      maxSolrFailCount = Integer.parseInt(properties.getProperty("maxSolrFailCount", "2"));

      five9ReleaseVersion = Float.valueOf(properties.getProperty("five9ReleaseVersion", "9.5"));

      maxNumberOfDeleteContacts = Integer.parseInt(properties.getProperty("maxNumberOfDeleteContacts", "500"));
      maxDeleteContactBatchSize = Integer.parseInt(properties.getProperty("maxDeleteContactBatchSize", "10000"));

      solrCloudUser = properties.getProperty("solrCloudUser");
      solrCloudPass = firstNonEmpty(DecryptionSupport.decryptProperty(properties, "solrCloudEncryptedPass"), properties.getProperty("solrCloudPass"));
      
      // Boolean.parseBoolean accepts only "true" in any case; any other present value disables
      // cleanup.
      deletedContactsCleanupEnabled = Boolean.parseBoolean(properties.getProperty("deletedContactsCleanupEnabled", "true"));
      // Takes an ISO-8601 duration. The default P90D is 90 days, and a value such as PT12H would
      // be 12 hours.
      deletedContactsCleanupKeepDuration = Duration.parse(properties.getProperty("deletedContactsCleanupKeepDuration", "P90D"));
      deletedContactsCleanupEnabledPartitions = stringToSet(properties.getProperty("deletedContactsCleanupEnabledPartitions", ""));
      deletedContactsCleanupDisabledPartitions = stringToSet(properties.getProperty("deletedContactsCleanupDisabledPartitions", ""));
      // The property default is the 2000 constant. A configured zero or negative value is still
      // stored here and is replaced only by the getter.
      deletedContactsCleanupBatchSize = Integer.parseInt(properties.getProperty("deletedContactsCleanupBatchSize", String.valueOf(MAX_DELETED_CONTACTS_CLEANUP_BATCH_SIZE)));
      deletedContactsCleanupMaxLoopCount = Integer.parseInt(properties.getProperty("deletedContactsCleanupMaxLoopCount", "5"));
      
      f9ConnectionUrl = properties.getProperty("f9_primaryConnection", "");
      f9ConnectionUser = properties.getProperty("f9_primaryUserName", "");
      // The encrypted f9 password wins over the plain one, the same rule as for the primary
      // password.
      f9ConnectionPassword = firstNonEmpty(DecryptionSupport.decryptProperty(properties, "f9_primaryUserEncryptedPassword"), properties.getProperty("f9_primaryUserPassword"));

      try {
        isDebug = properties.getProperty("debugMode", "0").equals("1");
        enableForcedSync = properties.getProperty("forcedSyncEnabled", "0").equals("1");
      } catch (Exception ex) {
        LOGGER.debug(" E* ForcedSyncEnabled: {}", enableForcedSync);
        LOGGER.debug(" E* IS DEBUG: {}", isDebug);
        LOGGER.error("Exception in setting ForcedSyncEnabled", ex);
      }
    } catch (IOException ex) {
      LOGGER.error("Exception in processing StartupProperties:", ex);
      throw new IllegalStateException("Unable to load startup properties from " + pathName, ex);
    } finally {
      // Runs on success and on failure alike, so the debug log shows which fields were set before
      // any exception.
      printProperties();
    }
  }

  /**
   * Splits on a single whitespace, comma or semicolon and absorbs surrounding whitespace, so "1,
   * 2;3  4" gives {"1","2","3","4"}. A leading separator produces an empty first fragment, which
   * the isEmpty check drops. Null or "" yields an empty immutable set.
   */
  private Set<String> stringToSet(String s) {
    if (s == null || s.isEmpty())
      return Collections.emptySet();

    Set<String> result = new HashSet<>();
    String[] fragments = s.split("\\s*(\\s|,|;)\\s*");
    for (String fragment : fragments) {
      fragment = fragment.trim();
      if (!fragment.isEmpty()) {
        result.add(fragment);
      }
    }
    return result;
  }

  /**
   * Logs the parsed settings at debug level. None of the password fields, and not the SOLR cloud
   * user, is written to the log.
   */
  private void printProperties() {
    LOGGER.debug("StartupProperties - serverId[{}]", serverId);
    LOGGER.debug("StartupProperties - location[{}]", location);
    LOGGER.debug("");

    LOGGER.debug("StartupProperties - solr_instance[{}]", solr_instance);
    LOGGER.debug("StartupProperties - poolSize[{}]", poolSize);
    LOGGER.debug("");
    LOGGER.debug("StartupProperties - solr_configName[{}]", solr_configName);
    LOGGER.debug("StartupProperties - numberOfReplicas[{}]", numberOfReplicas);
    LOGGER.debug("StartupProperties - NumberOfShards[{}]", NumberOfShards);
    LOGGER.debug("StartupProperties - MaxShardsPerNode[{}]", MaxShardsPerNode);
    LOGGER.debug("StartupProperties:: updateTimestampThrottle  [{}]", updateTimestampThrottle);
    LOGGER.debug("");
    LOGGER.debug("StartupProperties - maxContactBatchSize[{}] - # of contacts to process for each run.", maxContactBatchSize);
    LOGGER.debug("StartupProperties - maxNumberOfContacts[{}] - # of contacts to sync from DB to SOLR each time.", maxNumberOfContacts);
    LOGGER.debug("StartupProperties - pollIntervalSleepPeriodMs[{}]", pollIntervalSleepPeriodMs);
    LOGGER.debug("");
    LOGGER.debug("");
    LOGGER.debug("StartupProperties - deletedContactsCleanupEnabled[{}] - whether deleted records cleanup in DB is enabled.", deletedContactsCleanupEnabled);
    LOGGER.debug("StartupProperties - deletedContactsCleanupKeepDuration[{}] - period of time to keep deleted records in DB before they are purged.", deletedContactsCleanupKeepDuration);
    LOGGER.debug("StartupProperties - deletedContactsCleanupEnabledPartitions[{}] - list of partitions for which deleted records cleanup is enabled.", deletedContactsCleanupEnabledPartitions);
    LOGGER.debug("StartupProperties - deletedContactsCleanupDisabledPartitions[{}] - list of partitions for which deleted records cleanup is disabled.", deletedContactsCleanupDisabledPartitions);
    LOGGER.debug("StartupProperties - deletedContactsCleanupBatchSize[{}] - # of DB records to delete for each run.", deletedContactsCleanupBatchSize);
    LOGGER.debug("StartupProperties - deletedContactsCleanupMaxLoopCount[{}] - # of loops to use when cleaning deleted records.", deletedContactsCleanupMaxLoopCount);
    LOGGER.debug("");
    LOGGER.debug("StartupProperties - f9_primaryConnection[{}]", getF9ConnectionUrl());
    LOGGER.debug("StartupProperties - f9_primaryUserName[{}]", getF9ConnectionUser());
    LOGGER.debug("");

    LOGGER.debug("****** StartupProperties OBSOLETE Begins ******");
    LOGGER.debug("StartupProperties - cloud[{}] - OBSOLETE", isCloud);
    LOGGER.debug("StartupProperties - instances[{}] - OBSOLETE", solrInstances);
    LOGGER.debug("StartupProperties - Debug[{}] - OBSOLETE", isDebug);
    LOGGER.debug("StartupProperties - ForcedSyncEnabled[{}] - OBSOLETE", enableForcedSync);
    LOGGER.debug("StartupProperties - LoadFreedomTenants[{}] - OBSOLETE", loadFreedomTenants);
    LOGGER.debug("StartupProperties - solr_collection[{}] - OBSOLETE", solr_collection);
    LOGGER.debug("******* StartupProperties OBSOLETE Ends *******");
  }

  public int getServerId() {
    return serverId;
  }

  public void setServerId(int serverId) {
    this.serverId = serverId;
  }

  public String getLocation() {
    return location;
  }

  public void setLocation(String location) {
    this.location = location;
  }

  /**
   * @return the primary_connection
   */
  public final String getPrimary_connection() {
    return primary_connection;
  }

  /**
   * @return the primary_user
   */
  public final String getPrimary_user() {
    return primary_user;
  }

  /**
   * @return the primary_password
   */
  public final String getPrimary_password() {
    return primary_password;
  }

  /**
   * @return the solr_instance
   */
  public String getSolr_instance() {
    return solr_instance;
  }

  /**
   * @return the solr_collection
   */
  public String getSolr_collection() {
    return solr_collection;
  }

  /**
   * @param solr_collection the solr_collection to set
   */
  public void setSolr_collection(String solr_collection) {
    this.solr_collection = solr_collection;
  }

  /**
   * @return the poolSize
   */
  public int getPoolSize() {
    return poolSize;
  }

  /**
   * @param poolSize the poolSize to set
   */
  public void setPoolSize(int poolSize) {
    this.poolSize = poolSize;
  }

  /**
   * @return the solr_configName
   */
  public String getSolr_configName() {
    return solr_configName;
  }

  /**
   * @return the numberOfReplicas
   */
  public int getNumberOfReplicas() {
    return numberOfReplicas;
  }

  /**
   * @return the NumberOfShards
   */
  public int getNumberOfShards() {
    return NumberOfShards;
  }

  /**
   * @return the MaxShardsPerNode
   */
  public int getMaxShardsPerNode() {
    return MaxShardsPerNode;
  }

  /**
   * @return the isCloud
   */
  public boolean isCloud() {
    return isCloud;
  }

  // fills the round-robin list of solr instances handed out by getNextInstance
  public void setSolrInstances(String pSolrInstances) {

    if (pSolrInstances == null) {
      return;
    }

    // Each comma-separated entry gets the next position, so "a,b,c" stores 0→a, 1→b and 2→c. That
    // leaves instanceCounter at 3 and sets maxInstances to 2 before the cursor is reset to 0.
    // Entries are not trimmed.
    String instances[] = pSolrInstances.split(",");
    for (String instance : instances) {
      solrInstances.put(instanceCounter, instance);
      instanceCounter++;
    }
    maxInstances = instanceCounter - 1;
    instanceCounter = 0; //reset our counter
  }

  /**
   * Returns instances in stored order and wraps around. With a, b, c it yields a, b, c; the
   * counter then reaches 3, exceeds maxInstances 2 and resets, giving a again. With no instances
   * loaded the lookup misses, so null is returned and the counter does not advance.
   */
  public String getNextInstance() {
    String instance;

    if (instanceCounter > maxInstances) {
      instanceCounter = 0;
    }

    instance = solrInstances.get(instanceCounter);

    if (instance != null) {
      instanceCounter++;
      return (instance);
    }

    return (null);
  }

  public int getMaxNumberOfDeleteContacts() {
    return (maxNumberOfDeleteContacts);
  }

  public int getMaxDeleteContactBatchSize() {
    return (maxDeleteContactBatchSize);
  }

  public int getMaxNumberOfContacts() {
    return (maxNumberOfContacts);
  }

  public int getMaxContactBatchSize() {
    return (maxContactBatchSize);
  }

  public long getPollIntervalSleepPeriodMs() {
    return (pollIntervalSleepPeriodMs);
  }

  public void setPollIntervalSleepPeriodMs(long pollIntervalSleepPeriodMs) {
    this.pollIntervalSleepPeriodMs = pollIntervalSleepPeriodMs;

  }

  public String getF9ConnectionUrl() {
    return f9ConnectionUrl;
  }

  public String getF9ConnectionUser() {
    return f9ConnectionUser;
  }

  public String getF9ConnectionPassword() {
    return f9ConnectionPassword;
  }

  public boolean isSoldaRexEnabled() {
    return (bSoldaRexEnabled);
  }

  /**
   * Only the exact value 1 enables hard commits; 0 or any other number disables them.
   */
  public boolean isSolrHardCommitEabled() {
    return (solrHardCommit == 1);
  }

  public int getMaxLoopCount() {
    return (maxLoopCount);
  }

  public boolean isUpdateByModifiedTime() {
    return (bUpdateByModifiedTime);
  }

  public int getMaxSolrFailCount() {
    return (maxSolrFailCount);
  }

  public int getMaxTimeInMinutesToStopSync() {
    return (maxTimeInMinutesToStopSync);
  }

  public float getFive9ReleaseVersion() {
    return five9ReleaseVersion;
  }

  public long getUpdateTimestampThrottle() {
    return updateTimestampThrottle;
  }

  public void setUpdateTimestampThrottle(long updateTimestampThrottle) {
    this.updateTimestampThrottle = updateTimestampThrottle;
  }

  public String getSolrCloudUser() {
    return solrCloudUser;
  }

  public String getSolrCloudPass() {
    return solrCloudPass;
  }

  /**
   * Cleanup must first be enabled globally. A partition in the disabled set is excluded regardless
   * of the enabled set; otherwise an empty enabled set means every partition qualifies. For
   * example, partition 7 with enabled {} and disabled {} is on, with enabled {"3"} it is off, and
   * with disabled {"7"} it is off.
   */
  public boolean isDeletedContactsCleanupEnabledForPartition(long partitionId) {
    if (!deletedContactsCleanupEnabled)
      return false;

    String partitionIdString = String.valueOf(partitionId);
    return !deletedContactsCleanupDisabledPartitions.contains(partitionIdString) &&
            (deletedContactsCleanupEnabledPartitions.isEmpty() ||
                    deletedContactsCleanupEnabledPartitions.contains(partitionIdString));
  }

  public int getDeletedContactsCleanupBatchSize() {
    // Falls back to 2000 when the configured size is zero or negative, so callers never receive a
    // non-positive batch size.
    return deletedContactsCleanupBatchSize > 0 ? deletedContactsCleanupBatchSize :
            MAX_DELETED_CONTACTS_CLEANUP_BATCH_SIZE;
  }

  public Duration getDeletedContactsCleanupKeepDuration() {
    return deletedContactsCleanupKeepDuration;
  }

  public int getDeletedContactsCleanupMaxLoopCount() {
    return deletedContactsCleanupMaxLoopCount;
  }

  /**
   * @return the properties
   */
  public Properties getProperties() {
    return properties;
  }

  /**
   * Holds Long.MIN_VALUE when data_center_id was not configured.
   */
  public Long getDataCenterId() {
    return dataCenterId;
  }

  public Collection<Long> getSccMainClusters() {
    return sccMainClusters;
  }
}
