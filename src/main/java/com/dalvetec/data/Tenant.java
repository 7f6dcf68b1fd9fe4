/*
 * Holds one tenant's settings and runs one sync pass over its change-tracking tables.
 * updateChanges is the entry point. It reads pending tracking rows from the tenant database into
 * in-memory maps and lists, hands each row to the matching User, Group, Profile or profile-group
 * object, then sets ts = -99 on handled rows so later loads skip them. Phone-number (DNIS) changes
 * go to the message-config and order services obtained from the sync singleton, with per-change
 * retry counters kept from pass to pass. The comparison methods and addToMinoNix let callers
 * detect changed settings and register the tenant remotely.
 */
package com.dalvetec.data;

import com.syratec.api.Channel;
import com.syratec.api.MessageConfigService;
import com.syratec.api.OrderRequest;
import com.syratec.api.OrderResponse;
import com.syratec.api.OrderService;
import com.syratec.api.OrderType;
import com.syratec.api.SocialAccount;
import com.syratec.api.Socials;
import com.syratec.db.DBCredential;
import com.syratec.db.DBHostInfo;
import com.re.common.ODBCAccess;
import com.re.common.ODBCDataSource;
import com.dalvetec.utils.Five9Sync;
import com.dalvetec.utils.HTTPConnection;
import com.dalvetec.utils.Keys;
import com.dalvetec.utils.StartupProperties;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The lists, maps and queue below are rebuilt during each updateChanges pass. serverInfo,
 * trackDnisChanges, retryCounters, lastUpdateTimestamp and threadName keep their values between
 * passes.
 */
public class Tenant {
  private static final Logger LOGGER = LogManager.getLogger(Tenant.class);
  /**
   * ******************
   * Data
   ********************
   */
  private long id = 0;
  private String name = "";
  private long modificationTime = 0;
  private long domain_id = 0;
  private long partition_id = 0;
  private long account_id = 0;

  /**
   * Chooses which connection the no-argument getVccOdbcAccess() opens: true uses the shared main
   * data source, false uses the tenant's own database described by db_host, db_port and db_name.
   */
  private boolean use_main = false;
  private String db_name = "";
  private String db_port = "";
  private String db_host = "";
  private boolean sync = false;
  /**
   * Only ever increases; setLastSyncItem ignores values that are not higher than the current one.
   */
  private long lastSyncItem = 0;
  private boolean social = false;
  /**
   * Read at the end of updateChanges to decide whether user profiles are processed a second time.
   * loadTrackings clears it at the start of each pass, but only after it has obtained a
   * connection.
   */
  private boolean callReloadUP = false;
  /**
   * Defaults to "SCL" and is replaced by setLocation from the host name. It is sent to the remote
   * service in addToMinoNix.
   */
  private String location = "SCL";
  /**
   * These int flags are compared field by field in checkIfDomainSettingsWereChanged and sent as
   * decimal strings in addToMinoNix.
   */
  private int isFreedom = 0;
  private int webOnly = 0;
  private int emailEnabled = 0;
  private int chatEnabled = 0;
  private int externalRoutingEnabled = 0;
  private int chatBotEnabled = 0;
  /**
   * Wall-clock milliseconds of the last contactsync write. It starts at 0, so on the first pass
   * the difference checked in updateSCCTimeStamp equals the whole current time.
   */
  private long lastUpdateTimestamp;

  /**
   * Captured from the first thread that calls updateChanges and reused after that as a log prefix.
   */
  private String threadName = null;

  /**
   * Pending tracking rows keyed by table name, such as "user_cust" or "pd_campaign". loadTrackings
   * fills it and the load*Changes handlers read it. The map is concurrent, but the lists stored in
   * it are plain ArrayLists.
   */
  private ConcurrentMap<String, List<Tracking>> trackingTable =
      new ConcurrentHashMap<String, List<Tracking>>();

  private List<UserGroups> userGroups = new ArrayList<>();
  /**
   * Holds one entry per user group with pending membership changes, carrying that group's newest
   * ts. loadUserGroupsTrackingMap fills it and loadUserGroupsChangesMap consumes it.
   */
  private List<GroupChange> groupsChanged = new ArrayList<>();

  /**
   * Holds campaign-to-number changes from the latest DNIS query, one per result row that has a
   * campaign. Their success flags decide which tracking rows are marked processed.
   */
  private List<CampaignDnisChange> campaignDnisChanges = new ArrayList<>();
  /**
   * Keyed by dnis id, so a number appears once even when the join returns several rows for it.
   */
  private Map<Long, SmsSettingDnisChange> smsSettingsDnisChanges = new HashMap<>();
  /**
   * Replaced at the end of each full loadDnisTracking run by a new object that holds counts only
   * for the changes returned in that run.
   */
  private RetryCounters retryCounters = new RetryCounters();

  private List<UserProfilesGroup> userProfileGroups = new ArrayList<>();
  /**
   * Tracking rows that a handler has finished with. deleteProcessedItems marks them in
   * scc_tracking and then empties the queue.
   */
  private ConcurrentLinkedQueue<Tracking> processedItems =
      new ConcurrentLinkedQueue<Tracking>();

  /**
   * Built lazily by getServerInfo and then reused.
   */
  private DBHostInfo serverInfo = null;

  /**
   * Once a check finds the DNIS tracking table this stays true and the SHOW TABLES query is
   * skipped; only an exception during checkIfDnisTrackingEnabled sets it back to false.
   */
  private boolean trackDnisChanges = false;

  /**
   * Passed to the service lookups, and its left part is logged. While it is null, loadDnisTracking
   * skips all DNIS work.
   */
  private ImmutablePair<Long, String> cloudEnvironment;

  /**
   * Builds the connection description once, from the current host, port and name, the configured
   * database user and password, and the time-zone and encoding properties. Later setDb_host,
   * setDb_port or setDb_name calls do not change the cached value.
   */
  public DBHostInfo getServerInfo() {
    if (serverInfo == null) {
      StartupProperties startupProperties = StartupProperties.getInstance();
      DBCredential credential = new DBCredential(startupProperties.getF9DbUser(),
          startupProperties.getF9DbPassword());
      serverInfo = new DBHostInfo(getDb_host(), getDb_port(), getDb_name(), credential);
      final Properties props = new Properties();
      props.setProperty("serverTimezone",
          StartupProperties.getInstance().getServerTimeZone());
      props.setProperty("useUnicode",
          StartupProperties.getInstance().getUseUnicode());
      props.setProperty("characterEncoding",
          StartupProperties.getInstance().getCharacterEncoding());
      serverInfo.setProps(props);
    }
    return serverInfo;
  }

  private ODBCAccess newODBCAccess() {
    return new ODBCAccess();
  }

  public final ODBCAccess getVccOdbcAccess() {
    return getVccOdbcAccess(use_main);
  }

  /**
   * Returns null when the main data source is missing or when opening a connection throws; every
   * caller in this class checks for null before use. Each caller disconnects the returned access
   * in a finally block.
   */
  public final ODBCAccess getVccOdbcAccess(boolean useMainDB) {
    ODBCAccess odbcAccess = null;
    try {
      if (useMainDB) {
        ODBCDataSource odbcDataSource = Five9Sync.getInstance().getDBDataSource();
        if (null != odbcDataSource) {
          odbcAccess = newODBCAccess();
          odbcAccess.ConnectToDataSource(odbcDataSource);
        }
      } else {
        // The tenant database path delegates to getVccCustOdbcAccess, which catches and logs its
        // own failures, so this catch mostly handles the main-database path.
        odbcAccess = getVccCustOdbcAccess();
      }
    } catch (Exception ex) {
      if (useMainDB) {
        LOGGER.error("Exception in retrieving VCC odbcAccess for connection URL: {}",
            StartupProperties.getInstance().getF9DbUrl(), ex);
      } else {
        DBHostInfo serverInfo = getServerInfo();
        LOGGER.error(
            "Exception in retrieving VCC customer odbcAccess for host[{}] dbName[{}]",
            serverInfo.getDbHostName(), serverInfo.getDbName(), ex);
      }
    }
    return odbcAccess;
  }

  /**
   * Asks the sync singleton for a connection to this tenant's database described by
   * getServerInfo(), and returns null after logging if that call throws.
   */
  public final ODBCAccess getVccCustOdbcAccess() {
    ODBCAccess odbcAccess = null;
    try {
      odbcAccess = Five9Sync.getInstance().getCustOdbcAccess(getServerInfo());
    } catch (Exception ex) {
      DBHostInfo serverInfo = getServerInfo();
      LOGGER.error(
          "Exception in retrieving VCC customer odbcAccess for host[{}] dbName[{}]",
          serverInfo.getDbHostName(), serverInfo.getDbName(), ex);
    }
    return odbcAccess;
  }

  public final long getId() {
    return id;
  }

  public final void setId(long id) {
    this.id = id;
  }

  public final String getName() {
    return name;
  }

  public final void setName(String name) {
    this.name = name;
  }

  public final long getModificationTime() {
    return modificationTime;
  }

  public final void setModificationTime(long modificationTime) {
    this.modificationTime = modificationTime;
  }

  public final long getDomain_id() {
    return domain_id;
  }

  public final void setDomain_id(long domain_id) {
    this.domain_id = domain_id;
  }

  public final long getPartition_id() {
    return partition_id;
  }

  public final void setPartition_id(long partition_id) {
    this.partition_id = partition_id;
  }

  public final String getDb_name() {
    return db_name;
  }

  public final void setDb_name(String db_name) {
    this.db_name = db_name;
  }

  public final String getDb_port() {
    return db_port;
  }

  public final void setDb_port(String db_port) {
    this.db_port = db_port;
  }

  public final String getDb_host() {
    return db_host;
  }

  public final void setDb_host(String db_host) {
    this.db_host = db_host;
  }

  public final boolean isUse_main() {
    return use_main;
  }

  public final void setUse_main(boolean use_main) {
    this.use_main = use_main;
  }

  public final long getAccount_id() {
    return account_id;
  }

  public final void setAccount_id(long account_id) {
    this.account_id = account_id;
  }

  public final boolean isSync() {
    return sync;
  }

  public final void setSync(boolean sync) {
    this.sync = sync;
  }

  public final ConcurrentMap<String, List<Tracking>> getTrackingTable() {
    return trackingTable;
  }

  public final void setTrackingTable(ConcurrentMap<String, List<Tracking>> trackingTable) {
    this.trackingTable = trackingTable;
  }

  public final long getLastSyncItem() {
    return lastSyncItem;
  }

  /**
   * For example, with a current value of 50, passing 40 leaves 50 and passing 70 stores 70.
   */
  public final void setLastSyncItem(final long pLastSyncItem) {
    // only change it if is higher than current value
    if (pLastSyncItem > this.lastSyncItem) {
      this.lastSyncItem = pLastSyncItem;
    }
  }

  /**
   * Null items are ignored, so only real tracking rows reach deleteProcessedItems.
   */
  private void addProcessedItem(final Tracking pItem) {
    if (pItem != null) {
      LOGGER.debug("adding item to processed list for tenant {}", getName());
      processedItems.add(pItem);
    }
  }

  public final void enableSocial() {
    this.social = true;
  }

  public final boolean isSocial() {
    return this.social;
  }

  public int getEmailEnabled() {
    return emailEnabled;
  }

  public void setEmailEnabled(int emailEnabled) {
    this.emailEnabled = emailEnabled;
  }

  public int getChatEnabled() {
    return chatEnabled;
  }

  public void setChatEnabled(int chatEnabled) {
    this.chatEnabled = chatEnabled;
  }

  public int getExternalRoutingEnabled() {
    return externalRoutingEnabled;
  }

  public void setExternalRoutingEnabled(int externalRoutingEnabled) {
    this.externalRoutingEnabled = externalRoutingEnabled;
  }

  public int getChatBotEnabled() {
    return chatBotEnabled;
  }

  public void setChatBotEnabled(int chatBotEnabled) {
    this.chatBotEnabled = chatBotEnabled;
  }

  /**
   * Adds a locally built entry with hasid false and the current time in seconds. An itemId already
   * listed for the same table is ignored, so repeated calls do not queue duplicates.
   */
  void addItemToTrackingTable(final String table, final long itemId,
      final int status) {

    List<Tracking> lvTableTrackingList = trackingTable.get(table);

    if (lvTableTrackingList == null) {
      lvTableTrackingList = new ArrayList<>();
    }

    if (arrayHasItem(lvTableTrackingList, itemId)) {
      LOGGER.debug(" Item already in the map");
      return;
    }

    final Tracking lvTrt = new Tracking();
    lvTrt.setItemId(itemId);
    lvTrt.setTable(table);
    lvTrt.setHasid(false);
    lvTrt.setStatus(status);
    lvTrt.setModificationTime(System.currentTimeMillis() / 1000);
    lvTableTrackingList.add(lvTrt);
    // The put is needed when the list was just created. For an existing list it stores the same
    // reference again.
    trackingTable.put(table, lvTableTrackingList);
  }

  /**
   * Linear scan comparing item ids only; status and time are not considered.
   */
  private boolean arrayHasItem(final List<Tracking> pTableTrackingList, final long itemId) {

    for (final Tracking lvTracking : pTableTrackingList) {
      if (lvTracking.getItemId() == itemId) {
        return true;
      }
    }
    return false;
  }

  /**
   * Rebuilds trackingTable from scc_tracking and returns the number of distinct tables with
   * pending rows, not the number of rows. It returns 0 when no connection is available or the
   * tracking table does not exist.
   */
  private int loadTrackings() {
    LOGGER.debug("LoadingTrackings for tenant {}", getName());
    ODBCAccess odbcAccess = getVccOdbcAccess();
    if (odbcAccess == null) {
      return 0;
    }
    ResultSet r;
    // Cleared before loading, so the handlers see only this pass's rows and nothing left over from
    // an earlier pass.
    trackingTable.clear();
    int count = 0;

    // reset the reload user profiles flag
    this.reloadUserProfiles(false);
    try {
      // verify the existence or not of the scc_tracking if table does not exists we skip the processing
      odbcAccess.CreatePrepareStatement("SHOW TABLES LIKE 'scc_tracking'");
      r = odbcAccess.Select();
      if (!r.next()) {
        LOGGER.debug(
            "WARNING: scc_tracking does not exists while social settings are enabled. "
                + "Skipping domain id = {}  name = {} ", this.getDomain_id(),
            this.getName());
        return 0;
      }

      // Rows already marked with ts -99 and rows with object_fk of 0 or less are excluded.
      // Ordering by ts makes each table's list run from oldest to newest change.
      String lvQuery =
          "SELECT " + "object_fk as itemid, " + "deleted as status, "
              + "ts as modificationtime, " + "table_name as tablename, "
              + "tt.id as tableid, " + "has_id_pk as hasid"
              + "   FROM scc_tracking t " + "JOIN scc_tracking_tables tt on t.table_fk = tt.id "
              + "WHERE ts != -99 " + "AND object_fk > 0 " + "ORDER BY modificationtime";

      odbcAccess.CreatePrepareStatement(lvQuery);
      r = odbcAccess.Select();

      while (r.next()) {
        try {
          // The counter is incremented before the skip below, so the logged count includes
          // pd_disposition rows.
          count++;
          final String table = r.getString("tablename");

          // we should skip DISPOSITION right now because we are not using it
          if (table.equalsIgnoreCase("pd_disposition")) {
            continue;
          }

          List<Tracking> lvTableTrackingList = trackingTable.get(table);

          if (lvTableTrackingList == null) {
            lvTableTrackingList = new ArrayList<>();
          }

          final Tracking lvTrt = new Tracking();
          lvTrt.setItemId(r.getLong("itemid"));
          lvTrt.setTableid(r.getLong("tableid"));
          lvTrt.setTable(table);
          // A hasid value of 1 gives true; any other value gives false.
          lvTrt.setHasid(r.getLong("hasid") == 1);
          lvTrt.setStatus(r.getInt("status"));
          lvTrt.setModificationTime(r.getLong("modificationtime"));
          lvTableTrackingList.add(lvTrt);
          trackingTable.put(table, lvTableTrackingList);
        } catch (Exception e) {
          LOGGER.error("Error loading tracking item - {}", getName(), e);
        }
      }
    } catch (Exception e) {
      LOGGER.error(" WARNING: Exception in loadTrackings() for {}", getName(), e);
    } finally {
      // Runs on the early return above as well, so the connection is released on every path after
      // it was obtained.
      odbcAccess.Disconnect();
    }
    LOGGER.debug("Number of records on tracking table for tenant {}: {}", getName(), count);
    // For example, 5 user_cust rows and 2 user_group rows give 7 in the log and a return value of
    // 2.
    return trackingTable.size();
  }

  /**
   * Reads one row per user group with pending membership tracking, keeping the newest ts. That ts
   * is later matched exactly when the change is marked processed. Groups with id 0 are skipped.
   */
  private void loadUserGroupsTrackingMap() { // user group listener
    LOGGER.debug("loadUserGroupsTrackingMAP for tenant {}", getName());
    ODBCAccess odbcAccess = getVccOdbcAccess();
    if (odbcAccess == null) {
      return;
    }
    ResultSet r;
    groupsChanged.clear();
    final String lvQuery =
        "SELECT " + "user_group_fk \tas groupid, " + "max(ts)\t\tas modificationtime "
            + "FROM user_group_users_scc_tracking " + "WHERE ts != -99 " + "GROUP BY user_group_fk";

    try {
      odbcAccess.CreatePrepareStatement(lvQuery);
      r = odbcAccess.Select();
      while (r.next()) {
        try {

          final long groupId = r.getLong("groupid");
          final long groupTs = r.getLong("modificationtime");
          if (groupId == 0) {
            continue;
          }
          GroupChange lvGroupChange = new GroupChange(groupId, groupTs);
          LOGGER.debug("-> adding group to map {}", groupId);
          groupsChanged.add(lvGroupChange);

        } catch (Exception e) {
          LOGGER.error("Error loading tracking item for {}", getName(), e);
        }
      }

    } catch (Exception e) {
      // A query failure ends the method without logging, and groupsChanged keeps whatever rows
      // were added before the failure.
      return;
    } finally {
      odbcAccess.Disconnect();
    }
  }

  /**
   * Copies the current count of each change in changes into updatedCounters. Counts for changes
   * that do not appear in this pass are not carried over.
   */
  public void loadRetries(RetryCounters currentCounters, RetryCounters updatedCounters,
      Iterable<? extends Retryable> changes) {
    changes.forEach(change -> updatedCounters.setRetries(change,
        currentCounters.getRetries(change)));
  }

  /**
   * Sets trackDnisChanges when the table pd_campaign_dnis_scc_tracking exists. The check runs only
   * while the flag is false.
   */
  private void checkIfDnisTrackingEnabled() { // DNIS change listener
    LOGGER.debug("checkIfDnisTrackingEnabled for tenant {}", getName());
    ODBCAccess odbcAccess = getVccOdbcAccess();
    if (odbcAccess == null) {
      return;
    }
    ResultSet r;
    try {
      if (!trackDnisChanges) {
        odbcAccess.CreatePrepareStatement("SHOW TABLES LIKE 'pd_campaign_dnis_scc_tracking'");
        r = odbcAccess.Select();

        if (r.next()) {
          trackDnisChanges = true;
        }
        r.close();
      }
      if (!trackDnisChanges) {
        LOGGER.debug(
            "Table 'pd_campaign_dnis_scc_tracking' not found. "
                + "Set flag trackDnisChanges = false for domain id = [{}], name = [{}]",
            this.getDomain_id(), this.getName());
      } else {
        LOGGER.debug(
            "Table 'pd_campaign_dnis_scc_tracking' was found. "
                + "Set flag trackDnisChanges = true for domain id = [{}], name = [{}]",
            this.getDomain_id(), this.getName());
      }

    } catch (Exception ex) {
      LOGGER.debug("Set trackDnisChanges = false tracking domain id = {} name = {}",
          this.getDomain_id(), this.getName());
      // Any failure turns DNIS tracking off until a later check finds the table.
      trackDnisChanges = false;
    } finally {
      odbcAccess.Disconnect();
    }
  }

  /**
   * Loads pending DNIS changes for this tenant's partition into campaignDnisChanges and
   * smsSettingsDnisChanges. It then swaps stored numbers for E.164 values where available and
   * carries retry counts over. loadDnisChanges depends on both collections being filled here.
   */
  private void loadDnisTracking() { // DNIS change listener
    LOGGER.debug(" loadDnisTracking for tenant {}", getName());
    ODBCAccess odbcAccess = getVccOdbcAccess();
    if (odbcAccess == null) {
      return;
    }
    ResultSet r;
    // The ids are collected so their E.164 numbers can be fetched from the main database in one
    // query after the tenant connection is closed.
    Set<Long> dnisIds = new HashSet<>();
    final RetryCounters updatedCounters = new RetryCounters();
    try {
      // The collections are cleared before the checks below, so an early return leaves both empty
      // and loadDnisChanges then does nothing. The early returns also skip the retry-counter swap
      // at the end.
      campaignDnisChanges.clear();
      smsSettingsDnisChanges.clear();

      if (cloudEnvironment == null) {
        LOGGER.debug("Cloud environment is not configured. "
            + "Skipping DNIS sync for domain id = [{}], name = [{}]",
            this.getDomain_id(), this.getName());
        return;
      }

      if (!trackDnisChanges) {
        LOGGER.debug("Flag trackDnisChanges is false. "
            + "Skipping DNIS sync for domain id = [{}], name = [{}]", this.getDomain_id(),
            this.getName());
        return;
      }

      // A row is selected for each partition number that either has bit 21 of dnis.flags set or
      // has SMS enabled and a pending tracking row. Its campaign comes from the tracking row, or,
      // for bit-21 numbers, from pd_campaign_dnis or pd_campaign.sms_dnis_fk. A number can
      // therefore appear in several rows.
      final String lvQuery = "SELECT "
          + "\tdnis.id as dnisId, "
          + "dnis.name as dnisNumber, "
          + "dnis.sms, "
          + "(dnis.flags & (1 << 21)) > 0 as smsSettingChange, "
          + "\tdnis_changes.deleted > 0 as deleted, "
          + "\tdnis_changes.ts as modificationTime, "
          + "campaign.id as campaignId, "
          + "if(campaign.flags & (1 << 19)>0, 1, 0 ) as inbound "
          + "FROM dnis "
          + "LEFT JOIN pd_campaign_dnis_scc_tracking dnis_changes "
          + "\tON dnis_changes.dnis_fk = dnis.id AND dnis_changes.ts != -99 "
          + "LEFT JOIN pd_campaign_dnis campaign_dnis "
          + "\tON (campaign_dnis.pd_campaign_fk = dnis_changes.pd_campaign_fk "
          + "AND campaign_dnis.dnis_fk = dnis.id) "
          + "OR (dnis.flags & (1 << 21) AND campaign_dnis.dnis_fk = dnis.id) "
          + "LEFT JOIN pd_campaign campaign "
          + "\tON (campaign.id = COALESCE(campaign_dnis.pd_campaign_fk, dnis_changes.pd_campaign_fk)) "
          + "OR (dnis.flags & (1 << 21) AND campaign.sms_dnis_fk = dnis.id) "
          + "WHERE "
          + "\tdnis.partition_fk = ? "
          + "\tAND "
          + "\t( "
          + "\t\tdnis.flags & (1 << 21) "
          + "\t\tOR "
          + "\t\t(dnis.sms AND dnis_changes.dnis_fk IS NOT NULL) "
          + "\t) ";

      odbcAccess.CreatePrepareStatement(lvQuery);
      odbcAccess.SetField(1, getPartition_id());
      r = odbcAccess.Select();

      while (r.next()) {
        try {
          final long dnisId = r.getLong("dnisId");
          dnisIds.add(dnisId);

          // A NULL campaign id reads as 0, so rows with no campaign produce no campaign change but
          // can still produce an SMS-setting change.
          final long campaignId = r.getLong("campaignId");
          if (campaignId > 0) {
            final CampaignDnisChange change = new CampaignDnisChange();
            change.setDnisId(dnisId);
            change.setNumber(r.getString("dnisNumber"));
            change.setSms(r.getBoolean("sms"));
            change.setDeleted(r.getBoolean("deleted"));
            change.setModificationTime(r.getLong("modificationTime"));
            change.setInbound(r.getBoolean("inbound"));
            change.setCampaignId(campaignId);
            campaignDnisChanges.add(change);
            LOGGER.debug("-> adding Dnis to map {}", change);
          }
          // Only the first row for a given dnis creates the setting change; later rows for the
          // same number are ignored here.
          if (r.getBoolean("smsSettingChange")
              && !smsSettingsDnisChanges.containsKey(dnisId)) {
            final SmsSettingDnisChange change = new SmsSettingDnisChange();
            change.setDnisId(dnisId);
            change.setSmsEnabled(r.getBoolean("sms"));
            change.setNumber(r.getString("dnisNumber"));
            smsSettingsDnisChanges.put(dnisId, change);
          }
        } catch (Exception e) {
          LOGGER.error("Error loading tracking item for {}", getName(), e);
        }
      }
    } catch (Exception e) {
      LOGGER.error(e.getMessage(), e);
    } finally {
      odbcAccess.Disconnect();
    }
    // Runs even after a failed query; with no collected ids it returns an empty map and the
    // numbers stay as loaded.
    Map<Long, String> dnisToE164 = loadE164Numbers(dnisIds);
    if (!dnisToE164.isEmpty()) {
      // Each number is replaced by its E.164 value when one was found; otherwise the stored number
      // stays.
      campaignDnisChanges.forEach(
          e -> e.setNumber(dnisToE164.getOrDefault(e.getDnisId(), e.getNumber())));
      smsSettingsDnisChanges.forEach((k, v) -> {
        v.setNumber(dnisToE164.getOrDefault(v.getDnisId(), v.getNumber()));
      });
    }
    // Carries over the counts of this pass's changes only, then installs the new counters.
    // decrementAndSaveRetriesCounter later updates these counters in place.
    loadRetries(this.retryCounters, updatedCounters, this.campaignDnisChanges);
    loadRetries(this.retryCounters, updatedCounters, this.smsSettingsDnisChanges.values());
    this.retryCounters = updatedCounters;
  }

  /**
   * Looks up E.164 numbers in the main database's dnis_info table for the given ids. It returns an
   * empty map for an empty or null set, or when no main connection is available. On a query error
   * it returns whatever rows were read before the error.
   */
  private Map<Long, String> loadE164Numbers(Set<Long> dnisIds) {
    if (!CollectionUtils.isEmpty(dnisIds)) {
      // E164 numbers are read from the main DB
      ODBCAccess odbcAccess = getVccOdbcAccess(true);

      if (odbcAccess == null) {
        return Collections.emptyMap();
      }

      ResultSet r;
      Map<Long, String> result = new HashMap<>();
      try {
        final String mainDbName = StartupProperties.getInstance().getF9DbName();
        // One placeholder per id; three ids give "?,?,?", bound in set iteration order starting at
        // index 1.
        final String palceholders = String.join(",", Collections.nCopies(dnisIds.size(), "?"));

        // The table is qualified with the configured main database name because the connection may
        // be pointed at another schema.
        final String lvQuery = "select dnis_fk, e164number from " + mainDbName + ".dnis_info where dnis_fk in ("
            + palceholders + ")";

        odbcAccess.CreatePrepareStatement(lvQuery);
        int index = 1;
        for (Long v : dnisIds) {
          odbcAccess.SetField(index++, v);
        }
        r = odbcAccess.Select();

        while (r.next()) {
          result.put(r.getLong("dnis_fk"), r.getString("e164number"));
        }
      } catch (Exception e) {
        LOGGER.error(e.getMessage(), e);
        // The finally block still disconnects before this partial result is returned.
        return result;
      } finally {
        odbcAccess.Disconnect();
      }
      return result;
    }
    return Collections.emptyMap();
  }

  /**
   * Pushes each loaded DNIS change out and then settles the tracking state. It pushes campaign
   * mappings to the message-config service, runs SMS profile updates for inbound campaigns and
   * sends enable or disable SMS orders. It then marks tracking rows processed, or counts down
   * retries, for changes that succeeded or ran out of retries.
   */
  private void loadDnisChanges() { // DNIS change listener
    final Five9Sync five9Sync = Five9Sync.getInstance();
    loadDnisTracking();

    if (!campaignDnisChanges.isEmpty() || !smsSettingsDnisChanges.isEmpty()) {
      LOGGER.debug("Get MessageConfigService instance for tenant [{}] environment [{}]",
          getName(), getCloudEnvironment());
      final MessageConfigService messageConfigService = five9Sync.getMessageConfigService(getCloudEnvironment());

      if (null == messageConfigService) {
        LOGGER.warn("Unable to sync DNIS changes - service instance is not available "
            + "for environment [{}]. Skip SMS service processing.", getCloudEnvironment().getLeft());
        // Without a service the campaign changes are treated as successful, so their tracking rows
        // are marked processed below instead of counting down retries.
        campaignDnisChanges.forEach(CampaignDnisChange::markAsSuccess);
      } else {
        for (CampaignDnisChange change : campaignDnisChanges) {
          try {
            // A change is sent as a removal when its tracking row is deleted or when SMS is off
            // for the number; otherwise the campaign's SMS account is created or updated.
            boolean isDelete = change.isDeleted() || !change.isSms();
            final Response<?> response;
            if (isDelete) {
              final Call<?> deleteCall = messageConfigService.deleteSocial(
                  this.getDomain_id(), change.getCampaignId(),
                  Channel.SMS, change.getNumber());
              response = deleteCall.execute();
            } else {
              final Socials socials = new Socials();
              socials.setTenantId(this.getDomain_id());
              socials.setCampaignId(change.getCampaignId());
              socials.addSocialAccount(new SocialAccount(Channel.SMS, change.getNumber()));
              socials.setTenantName(getName());
              socials.setIsInbound(change.isInbound() ? 1L : 0L);
              final Call<?> updateCall = messageConfigService.updateSocials(
                  this.getDomain_id(), change.getCampaignId(), socials);
              response = updateCall.execute();
            }
            LOGGER.debug(
                "MessageConfigService update mapping campaign id [{}]"
                    + " with response code [{}] for tenant {}", change.getCampaignId(), response.code(),
                getName());
            // A 404 on a removal counts as success, since the mapping is then absent either way.
            boolean success = response.isSuccessful() || (isDelete && response.code() == 404);
            if (success) {
              change.markAsSuccess();
            } else {
              LOGGER.warn("Request failed, response code is {} and body is [{}]",
                  response.code(),
                  response.errorBody() != null ? response.errorBody() : "N/A");
            }
          } catch (Exception e) {
            // A change whose call throws stays unmarked and counts down a retry below.
            LOGGER.error(e.getMessage(), e);
          }
        }
      }

      // Only inbound changes are grouped, with one SMS profile update per campaign.
      final Map<Long, List<CampaignDnisChange>> changesByCampaign = campaignDnisChanges.stream()
          .filter(campaignDnisChange -> campaignDnisChange.isInbound())
          .collect(Collectors.groupingBy(CampaignDnisChange::getCampaignId));
      changesByCampaign.entrySet().forEach(entry -> {
        final Long campaignId = entry.getKey();
        final List<CampaignDnisChange> changes = entry.getValue();

        final Profile profile = new Profile();
        profile.setId(campaignId);
        profile.setTenant(this);
        // If the profile update fails, every change of that campaign is marked as failed,
        // including changes the service call had marked successful.
        if (!profile.executeSmsUpdate()) {
          changes.forEach(CampaignDnisChange::markAsFailure);
        }
      });

      campaignDnisChanges.forEach(change -> {
        if (change.hasModificationTime()
            && (change.isSuccess()
            || decrementAndSaveRetriesCounter(this.retryCounters, change) == 0)) {
          try {
            deleteDnisChange(change);
          } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
          }
        }
      });
      LOGGER.debug("Get OrderService instance for tenant [{}] environment [{}]",
          getName(), getCloudEnvironment());
      // Without an order service no SMS-setting change is marked successful, so each one counts
      // down a retry in the final loop.
      final OrderService orderService = five9Sync.getOrderService(getCloudEnvironment());
      if (null == orderService) {
        LOGGER.warn(
            "Unable to create SMS Service orders - OrderService instance is not available. "
                + "Skip SMS service processing.");
      } else {
        // The two lookups decide which of the enable and disable orders are sent. Both can be sent
        // in one pass, each listing only its own numbers.
        final Optional<SmsSettingDnisChange> requireSMSServiceEnabled = smsSettingsDnisChanges.values().stream()
            .filter(change -> change.getSmsEnabled()).findAny();
        final Optional<SmsSettingDnisChange> requireSMSServiceDisabled = smsSettingsDnisChanges.values().stream()
            .filter(change -> !change.getSmsEnabled()).findAny();
        try {
          if (requireSMSServiceEnabled.isPresent()) {
            OrderRequest order = new OrderRequest();
            order.setDomainId(Long.toString(getDomain_id()));
            order.setType(OrderType.ENABLE_SMS);

            final List<SmsSettingDnisChange> changes = smsSettingsDnisChanges.values()
                .stream()
                .filter(change -> change.getSmsEnabled())
                .collect(Collectors.toList());
            order.setPhoneNumbers(changes.stream()
                .map(change -> change.getNumber())
                .collect(Collectors.toList()));
            // The result marks every change in this order at once; one order covers all the
            // numbers in it.
            boolean result = submitOrderRequest(orderService, order);
            if (result) {
              changes.stream().forEach(SmsSettingDnisChange::markAsSuccess);
            } else {
              changes.stream().forEach(SmsSettingDnisChange::markAsFailure);
            }
          } else {
            LOGGER.debug("There are no phone numbers require SMS service enabled.");
          }
          if (requireSMSServiceDisabled.isPresent()) {
            OrderRequest order = new OrderRequest();
            order.setDomainId(Long.toString(getDomain_id()));
            order.setType(OrderType.DISABLE_SMS);

            final List<SmsSettingDnisChange> changes = smsSettingsDnisChanges.values()
                .stream()
                .filter(change -> !change.getSmsEnabled())
                .collect(Collectors.toList());
            order.setPhoneNumbers(changes.stream()
                .map(change -> change.getNumber())
                .collect(Collectors.toList()));
            boolean result = submitOrderRequest(orderService, order);
            if (result) {
              changes.stream().forEach(SmsSettingDnisChange::markAsSuccess);
            } else {
              changes.stream().forEach(SmsSettingDnisChange::markAsFailure);
            }
          } else {
            LOGGER.debug("There are no phone numbers require SMS service disabled.");
          }
        } catch (Exception ex) {
          LOGGER.error("Can't create order to manage SMS service");
          LOGGER.error(ex.getMessage(), ex);
        }
      }
      // Used to require that all campaign changes for a number succeeded before its SMS-setting
      // flag is cleared.
      final Map<Long, List<CampaignDnisChange>> changesByDnis = campaignDnisChanges.stream()
          .collect(Collectors.groupingBy(CampaignDnisChange::getDnisId));
      smsSettingsDnisChanges.values().forEach(change -> {
        // A number with no campaign changes gets an empty list, and allMatch on an empty list is
        // true, so only the setting change's own success counts.
        boolean result = changesByDnis.computeIfAbsent(change.getDnisId(),
                unused -> Collections.emptyList())
            .stream().allMatch(CampaignDnisChange::isSuccess);
        result = result && change.isSuccess();
        // Clearing bit 21 removes the number from the first branch of the DNIS query, so it is not
        // selected again for a setting change.
        if (result || decrementAndSaveRetriesCounter(this.retryCounters, change) == 0) {
          resetSmsSettingChange(change.getDnisId());
        }
      });
    }
  }

  /**
   * Sends one order synchronously and returns true only for a successful HTTP response. Exceptions
   * from execute propagate to the caller's catch.
   */
  private boolean submitOrderRequest(OrderService orderService, OrderRequest order)
      throws Exception {
    final Call<OrderResponse> call = orderService.createOrder(order);
    final Response<OrderResponse> response = call.execute();
    LOGGER.debug("OrderService call finished with response code [{}] for tenant {}",
        response.code(), getName());
    if (response.isSuccessful()) {
      LOGGER.debug("Domain [{}]. OrderService call to {} SMS service "
              + "was created with id [{}] for tenant {}. Processed numbers [{}]",
          this.getDomain_id(),
          order.getType().name(),
          response.body().getId(),
          getName(),
          order.getPhoneNumbers());
      return true;
    } else {
      LOGGER.warn("Domain [{}]. OrderService call to {} SMS service failed with HTTP code [{}] "
              + "and response payload [{}] for tenant {}. Processed numbers [{}]",
          this.getDomain_id(),
          order.getType().name(),
          response.code(),
          response.errorBody() != null ? response.errorBody() : "N/A",
          getName(),
          order.getPhoneNumbers());
      return false;
    }
  }

  /**
   * Runs each pending pd_campaign change through Profile with the tracked status, then queues it
   * for marking. A failing item is logged and the loop continues.
   */
  private void loadProfileChanges() { // profiles listener
    LOGGER.debug("loadProfileChanges for tenant {}", getName());
    final List<Tracking> lvProfileChanges = this.trackingTable.get("pd_campaign");
    if (lvProfileChanges == null || lvProfileChanges.isEmpty()) {
      return;
    }
    for (Tracking lvTrackingProfile : lvProfileChanges) {
      try {
        Profile lvProfile = new Profile();
        LOGGER.debug("profileInfo {} status {}", lvTrackingProfile.getItemId(),
            lvTrackingProfile.getStatus());
        lvProfile.setId(lvTrackingProfile.getItemId());
        lvProfile.setTenant(this);
        lvProfile.executeAction(lvTrackingProfile.getStatus());
        addProcessedItem(lvTrackingProfile);
      } catch (Exception e) {
        LOGGER.error("Exception on profiles loop for tenant {}", getName(), e);
      }
    }
  }

  /**
   * Same pattern as profiles, for user_cust rows handled by User with the tracked status.
   */
  private void loadUsersChanges() { // users listener
    LOGGER.debug("loadUsersChanges for tenant {}", getName());
    final List<Tracking> lvUsersChanges = this.trackingTable.get("user_cust");
    if (lvUsersChanges == null) {
      return;
    }
    for (Tracking lvTrackingUser : lvUsersChanges) {
      try {
        User lvUser = new User();
        LOGGER.debug("UserInfo {} status {}", lvTrackingUser.getItemId(),
            lvTrackingUser.getStatus());
        lvUser.setTenant(this);
        lvUser.setId(lvTrackingUser.getItemId());
        lvUser.executeAction(lvTrackingUser.getStatus());
        addProcessedItem(lvTrackingUser);
      } catch (Exception e) {
        LOGGER.error("Exception on users loop for {}", getName(), e);
      }
    }
  }

  /**
   * The single try around the whole loop means one failing avatar stops the rest, and the items
   * after it are not queued for marking.
   */
  private void loadUsersAvatars() { // users avatars listener
    LOGGER.debug("loadUsersAvatars for tenant {}", getName());
    try {
      final List<Tracking> lvUsersAvatars = this.trackingTable.get("custom_resource");
      if (lvUsersAvatars == null) {
        return;
      }
      for (Tracking lvTrackingUser : lvUsersAvatars) {
        User lvUser = new User();
        LOGGER.debug("UserInfo resourceID {}  LOADING AVATAR...",
            lvTrackingUser.getItemId());
        lvUser.setId(lvTrackingUser.getItemId());
        lvUser.setTenant(this);
        lvUser.executeAvatarAction();
        addProcessedItem(lvTrackingUser);
      }
    } catch (Exception e) {
      LOGGER.error("Exception loading DB name for {}", getName(), e);
    }
  }

  /**
   * The tracked id here is an SCC settings id, so it is set with setSccSettingsId rather than
   * setId before the action runs.
   */
  private void loadUserSettingsChanges() { // users settings listener
    LOGGER.debug("loadUserSettingsChanges for tenant {}", getName());
    final List<Tracking> lvUserSettings = this.trackingTable.get("scc_user_settings");
    if (lvUserSettings == null) {
      return;
    }
    for (Tracking lvTrackingUserSettings : lvUserSettings) {
      try {
        User lvUser = new User();
        LOGGER.debug("UserSccSettingsFk {} {}", lvTrackingUserSettings.getItemId(),
            lvTrackingUserSettings.getStatus());
        lvUser.setTenant(this);
        lvUser.setSccSettingsId(lvTrackingUserSettings.getItemId());
        lvUser.executeAction(lvTrackingUserSettings.getStatus());

        addProcessedItem(lvTrackingUserSettings);
      } catch (Exception e) {
        LOGGER.error("Exception on userssettings loop for {}", getName(), e);
      }
    }
  }

  /**
   * There is no per-item catch here, so an exception propagates to updateChanges and ends the rest
   * of that pass, including deleteProcessedItems.
   */
  private void loadGroupsChanges() { // groups listener
    LOGGER.debug("loadGroupsChanges for tenant {}", getName());
    final List<Tracking> lvGroupChanges = this.trackingTable.get("user_group");
    if (lvGroupChanges == null || lvGroupChanges.isEmpty()) {
      return;
    }
    for (Tracking lvTrackingGroup : lvGroupChanges) {
      Group lvGroup = new Group();
      LOGGER.debug("GroupInfo {} {}", lvTrackingGroup.getItemId(),
          lvTrackingGroup.getStatus());
      lvGroup.setId(lvTrackingGroup.getItemId());
      lvGroup.setTenant(this);
      lvGroup.executeAction(lvTrackingGroup.getStatus());
      addProcessedItem(lvTrackingGroup);
    }
  }

  /**
   * Depends on loadUserGroupsTrackingMap having filled groupsChanged earlier in the same pass.
   * Each group's membership is applied and then marked processed.
   */
  private void loadUserGroupsChangesMap() {
    LOGGER.debug("loadUserGroupsChangesMAP for tenant {}", getName());
    UserGroups lvUg;

    for (GroupChange lvGroup : groupsChanged) {
      lvUg = new UserGroups();
      lvUg.setTenant(this);
      lvUg.setGroupId(lvGroup.getId());
      lvUg.setTime(lvGroup.getTs());
      lvUg.executeAction();
      // Marked right after the action, whatever the action's outcome.
      deleteUserGroupChange(lvUg);
    }
  }

  /**
   * Like loadGroupsChanges, this has no per-item catch. It can run twice in one pass when the
   * reload flag is set.
   */
  private void loadUserProfilesChanges() { // user profiles listener
    LOGGER.debug("loadUserProfiles for tenant {}", getName());
    final List<Tracking> lvUserProfileChanges = this.trackingTable.get("user_profile");
    if (lvUserProfileChanges == null || lvUserProfileChanges.isEmpty()) {
      return;
    }

    for (Tracking lvTrackingUserProfile : lvUserProfileChanges) {
      UserProfiles lvUserProfile = new UserProfiles();
      lvUserProfile.setId(lvTrackingUserProfile.getItemId());
      lvUserProfile.setTenant(this);
      lvUserProfile.executeAction();
      addProcessedItem(lvTrackingUserProfile);
    }
  }

  /**
   * Rebuilds userProfileGroups from the profile-to-group tracking table, one entry per pending
   * row, each carrying its own ts for exact matching when marked.
   */
  private void loadUserProfilesUserGroupsTrackingMap() { // user profiles user groups
    // listener
    LOGGER.debug("load UPUG tracking for tenant {}", getName());
    final ODBCAccess odbcAccess = getVccOdbcAccess();
    if (odbcAccess == null) {
      return;
    }
    ResultSet r;
    userProfileGroups.clear();
    userGroups.clear();

    final String lvQuery =
        "SELECT " + "user_profile_fk \tas userProfile, "
            + "deleted \t\t\tas action, "
            + "ts \t\t\t\tas modificationtime, "
            + "user_group_fk \t\tas userGroup  "
            + "FROM user_profile_user_groups_scc_tracking "
            + "WHERE ts != -99";

    try {
      odbcAccess.CreatePrepareStatement(lvQuery);
      r = odbcAccess.Select();

      while (r.next()) {
        try {
          UserProfilesGroup lvUserProfileGroups = new UserProfilesGroup();

          lvUserProfileGroups.setUserProfile(r.getLong("userProfile"));
          lvUserProfileGroups.setUserGroup(r.getLong("userGroup"));
          lvUserProfileGroups.setAction(r.getInt("action"));
          lvUserProfileGroups.setTime(r.getLong("modificationtime"));
          userProfileGroups.add(lvUserProfileGroups);

        } catch (Exception e) {
          LOGGER.error(" Error retrieving the fields for tracking item for {}",
              getName(), e);
        }
      }

    } catch (Exception e) {
      LOGGER.error(" Error loading tracking item for {}", getName(), e);
      return;
    } finally {
      odbcAccess.Disconnect();
    }
  }

  /**
   * Applies each loaded profile-group pair and marks its tracking row processed straight away, so
   * it must run after loadUserProfilesUserGroupsTrackingMap.
   */
  private void loadUserProfileGroupsChanges() { // user profiles user groups listener
    LOGGER.debug("load UPG Changes for tenant {}", getName());
    for (UserProfilesGroup lvUserProfilesGroup : userProfileGroups) {
      LOGGER.debug("   User Group    group->{} + {}<-profile    - action {}",
          lvUserProfilesGroup.getUserGroup(), lvUserProfilesGroup.getUserProfile(),
          lvUserProfilesGroup.getAction());
      lvUserProfilesGroup.setTenant(this);
      lvUserProfilesGroup.executeAction();
      deleteUserProfilesGroupChange(lvUserProfilesGroup);
    }
  }

  /**
   * Marks the synced user group change as processed in user_group_users_scc_tracking.
   */
  private void deleteUserGroupChange(final UserGroups lvUserGroup) {
    LOGGER.debug("");
    LOGGER.debug("***************************");
    LOGGER.debug(" - Deleting ONE UG info -");
    LOGGER.debug("***************************");
    LOGGER.debug("");
    ODBCAccess odbcAccess = getVccOdbcAccess();
    if (odbcAccess == null) {
      return;
    }
    try {
      // Matching on ts leaves a row pending if it was rewritten after loading. For example, a row
      // loaded with ts 100 and later changed to 105 is not marked and is read again next pass.
      final String lvQuery = "UPDATE user_group_users_scc_tracking "
          + "SET ts = -99 WHERE user_group_fk = ? AND ts = ?   ";
      LOGGER.info("    [ g: {}  ts: {}]", lvUserGroup.getGroupId(),
          lvUserGroup.getTime());

      odbcAccess.CreatePrepareStatement(lvQuery);

      odbcAccess.SetField(1, lvUserGroup.getGroupId());
      odbcAccess.SetField(2, lvUserGroup.getTime());

      int res = odbcAccess.InsertUpdate();
      LOGGER.debug(" RES {}", res);
    } catch (Exception e) {
      LOGGER.error(" Error in delete user group change {}", getName(), e);
      return;
    } finally {
      odbcAccess.Disconnect();
    }
  }

  private void deleteUserProfilesGroupChange(final UserProfilesGroup lvUserProfilesGroup) {
    LOGGER.debug("");
    LOGGER.debug("***************************");
    LOGGER.debug(" - Deleting f9 UPG info -");
    LOGGER.debug("***************************");
    LOGGER.debug("");
    final ODBCAccess odbcAccess = getVccOdbcAccess();
    if (odbcAccess == null) {
      return;
    }
    try {
      // Matches the exact group, profile and ts that were loaded, so newer changes to the same
      // pair stay pending.
      final String lvQuery =
          "UPDATE user_profile_user_groups_scc_tracking " + "SET ts = -99 "
              + "WHERE user_group_fk = ? " + "AND user_profile_fk = ? " + "AND ts = ? ";

      odbcAccess.CreatePrepareStatement(lvQuery);

      odbcAccess.SetField(1, lvUserProfilesGroup.getUserGroup());
      odbcAccess.SetField(2, lvUserProfilesGroup.getUserProfile());
      odbcAccess.SetField(3, lvUserProfilesGroup.getTime());

      final int res = odbcAccess.InsertUpdate();

      LOGGER.debug(" RES {}", res);

    } catch (Exception e) {
      LOGGER.error("Exception updating user profile groups tracking", e);
      return;
    } finally {
      odbcAccess.Disconnect();
    }
  }

  /**
   * Lowers the stored count by one and returns it. For example, 3 becomes 2; reaching exactly 0
   * logs an error, and callers then settle the change as if it had succeeded.
   */
  private int decrementAndSaveRetriesCounter(final RetryCounters counters,
      final Retryable retryable) {
    int remainingRetries = counters.getRetries(retryable) - 1;
    counters.setRetries(retryable, remainingRetries);
    if (remainingRetries == 0) {
      LOGGER.error("Retries exceeded for DNIS change: {}", retryable);
    }
    return remainingRetries;
  }

  /**
   * Clears bit 21 of the number's flags in the main database rather than the tenant database.
   */
  private void resetSmsSettingChange(final Long dnisId) {
    LOGGER.debug("");
    LOGGER.debug("***************************");
    LOGGER.debug(" - Resetting DNIS SMS change -");
    LOGGER.debug("***************************");
    LOGGER.debug("");
    final ODBCAccess odbcAccess = getVccOdbcAccess(true);
    if (odbcAccess == null) {
      return;
    }
    try {
      // Contrary to current table modification this change is related to main DB
      final String mainDbName = StartupProperties.getInstance().getF9DbName();
      // The placeholder is replaced with the configured main database name before the statement is
      // prepared.
      final String lvQuery =
          "UPDATE __SCHEMA__NAME__.dnis SET flags = (flags & ~(1 << 21)) WHERE id = ?".replace(
              "__SCHEMA__NAME__", mainDbName);

      odbcAccess.CreatePrepareStatement(lvQuery);

      odbcAccess.SetField(1, dnisId);

      final int res = odbcAccess.InsertUpdate();

      LOGGER.debug(" RES {}", res);

    } catch (Exception e) {
      LOGGER.error(e.getMessage(), e);
      return;
    } finally {
      odbcAccess.Disconnect();
    }
  }

  /**
   * Marks one campaign-number tracking row processed, matching campaign, number and the loaded ts,
   * so a later rewrite of that row stays pending.
   */
  private void deleteDnisChange(final CampaignDnisChange change) {
    LOGGER.debug("");
    LOGGER.debug("***************************");
    LOGGER.debug(" - Deleting ONE DNIS change -");
    LOGGER.debug("***************************");
    LOGGER.debug("");
    final ODBCAccess odbcAccess = getVccOdbcAccess();
    if (odbcAccess == null) {
      return;
    }
    try {
      final String lvQuery =
          "UPDATE pd_campaign_dnis_scc_tracking SET ts = -99 "
              + "WHERE pd_campaign_fk = ? AND dnis_fk = ? AND ts = ?";

      odbcAccess.CreatePrepareStatement(lvQuery);

      int paramIdx = 1;
      odbcAccess.SetField(paramIdx++, change.getCampaignId());
      odbcAccess.SetField(paramIdx++, change.getDnisId());
      odbcAccess.SetField(paramIdx++, change.getModificationTime());

      int res = odbcAccess.InsertUpdate();
      LOGGER.debug(" RES {}", res);
    } catch (Exception e) {
      LOGGER.error(e.getMessage(), e);
      return;
    } finally {
      odbcAccess.Disconnect();
    }
  }

  /**
   * Marks every queued item processed in scc_tracking using a single connection, then
   * unconditionally marks all table_fk 11 rows.
   */
  private void deleteProcessedItems() {
    LOGGER.debug("Deleting all tracking info on f9 for tenant {}", getName());
    int cont = 0;
    final ODBCAccess odbcAccess = getVccOdbcAccess();
    if (odbcAccess == null) {
      return;
    }
    try {
      for (Tracking lvTrackingItem : processedItems) {
        try {
          // A statement is prepared for each item. A failure is logged and the loop moves on to
          // the next item.
          final String lvQuery = "UPDATE scc_tracking "
              + "SET ts = -99 WHERE table_fk = ? " + "AND object_fk = ? " + "AND ts = ?";
          LOGGER.info("[table: {}  item: {}]", lvTrackingItem.getTableid(),
              lvTrackingItem.getItemId());

          odbcAccess.CreatePrepareStatement(lvQuery);
          odbcAccess.SetField(1, lvTrackingItem.getTableid());
          odbcAccess.SetField(2, lvTrackingItem.getItemId());
          odbcAccess.SetField(3, lvTrackingItem.getModificationTime());

          final int res = odbcAccess.InsertUpdate();
          LOGGER.debug("RES: {} ", res);
          cont++;
        } catch (Exception e) {
          LOGGER.error(" Exception in updating the scc_tracking table for {}",
              getName(), e);
        }
      }

      try {
        LOGGER.debug(
            "Updating fields we are not syncing right now * 11 -> dispositions ");
        // Not limited to queued items: every pending row with table_fk 11 is marked in each pass.
        final String lvQuery = "UPDATE scc_tracking " + "SET ts = -99 "
            + "WHERE table_fk = 11";
        odbcAccess.CreatePrepareStatement(lvQuery);
        final int res = odbcAccess.InsertUpdate();
        LOGGER.debug("update scc_tracking result for tenant {}: {} ", getName(),
            res);
      } catch (Exception e) {
        LOGGER.error(
            "Exception in updating the scc_tracking table table_fk = 11 for {}",
            getName(), e);
      }

    } catch (Exception e) {
      LOGGER.error(" Exception in deleting all tracking info on f9 for tenant {}",
          getName(), e);
      return;
    } finally {
      odbcAccess.Disconnect();
      LOGGER.debug("  Tenant {} TOTAL: {}", getName(), cont);
      // The queue is emptied even if updates failed. Unmarked rows keep their ts and are simply
      // read again by the next loadTrackings.
      processedItems.clear();

    }
  }

  /**
   * Add tenant to minoNix.
   */
  public void addToMinoNix() {

    LOGGER.debug(
        "AddToMinoNix Tenant name [{}] location [{}] webEnabled [{}] webOnly [{}]",
        getName(), location, isFreedom, webOnly);
    // Posts the tenant's ids, location and feature flags as form parameters to the tenants path
    // under the configured server path. Errors are logged, not thrown.
    final String url = Keys.SCC_SERVER_PATH + "/tenants_five9";
    try {
      final HTTPConnection httpConn = new HTTPConnection();

      final List<NameValuePair> params = new ArrayList<NameValuePair>(7);
      params.add(new BasicNameValuePair("name", getName()));
      params.add(new BasicNameValuePair("five9partitionid", String.valueOf(getPartition_id())));
      params.add(new BasicNameValuePair("five9domainid", String.valueOf(getDomain_id())));
      params.add(new BasicNameValuePair("five9accountid", String.valueOf(getAccount_id())));
      params.add(new BasicNameValuePair("email", "syncProgram@sync.example"));
      params.add(new BasicNameValuePair("location", String.valueOf(location)));
      params.add(new BasicNameValuePair("webEnabled", String.valueOf(isFreedom)));
      params.add(new BasicNameValuePair("webOnly", String.valueOf(webOnly)));
      params.add(new BasicNameValuePair("emailEnabled", String.valueOf(emailEnabled)));
      params.add(new BasicNameValuePair("chatEnabled", String.valueOf(chatEnabled)));
      params.add(new BasicNameValuePair("externalRoutingEnabled", String.valueOf(externalRoutingEnabled)));
      params.add(new BasicNameValuePair("chatBotEnabled", String.valueOf(chatBotEnabled)));
      // The flag is set before the POST is sent.
      sync = true;
      LOGGER.debug("Invoking URL[{}] to add tenant {}", url, getName());
      httpConn.httpPost(url, params, null);
    } catch (Exception e) {
      LOGGER.error("Exception in invoking URL[{}] to add tenant {}", url, getName(), e);
    }
  }

  /**
   * Method verify wether the tenant has been updated or not (it is used to check changes on Tenant level)
   *
   * @param pTenant tenant object
   * @return true if there have been a change on the tenant and false if not
   */
  public boolean checkIfDomainSettingsWereChanged(final Tenant pTenant) {
    // The name is compared ignoring case, and cloudEnvironment through Objects.equals, so two null
    // environments count as equal. Database location is compared separately by checkDb.
    if (this.domain_id != pTenant.getDomain_id() ||
        this.partition_id != pTenant.getPartition_id() ||
        this.account_id != pTenant.getAccount_id() ||
        this.isFreedom != pTenant.isFreedom() ||
        this.webOnly != pTenant.getWebOnly() ||
        !this.name.equalsIgnoreCase(pTenant.getName()) ||
        this.emailEnabled != pTenant.getEmailEnabled() ||
        this.chatEnabled != pTenant.getChatEnabled() ||
        this.externalRoutingEnabled != pTenant.getExternalRoutingEnabled() ||
        this.chatBotEnabled != pTenant.getChatBotEnabled() ||
        !Objects.equals(this.cloudEnvironment, pTenant.getCloudEnvironment())) {
      return true;
    }
    return false;
  }

  /**
   * Each comparison ignores case, so "DB1" and "db1" count as the same host.
   */
  public boolean checkDb(final Tenant pTenant) {
    // returns true if the given tenant has a different DB host, name or port
    return !(this.db_host.equalsIgnoreCase(pTenant.getDb_host())
        && this.db_name.equalsIgnoreCase(pTenant.getDb_name())
        && this.db_port.equalsIgnoreCase(pTenant.getDb_port()));
  }

  /**
   * Writes the sync time only when more than the configured throttle has passed since the last
   * write. For example, with a throttle of 60000, a last write at 1000000 and now at 1030000, the
   * difference of 30000 is too small and the write is skipped.
   */
  private void updateSCCTimeStamp() {
    LOGGER.debug("Update SCC with last timestamp for tenant {}", getName());

    try {

      final long timestamp = System.currentTimeMillis();
      final long throttle =
          StartupProperties.getInstance().getUpdateTimestampThrottle();
      if (timestamp - this.lastUpdateTimestamp > throttle) {
        LOGGER.info(
            "Updating timestamp. Current time: {}, last timestamp: {},"
                + " allowed difference: {}, actual difference: {}",
            timestamp, this.lastUpdateTimestamp, throttle,
            (timestamp - this.lastUpdateTimestamp));

        // Stored before the write, so a failed write still delays the next attempt by the
        // throttle.
        this.lastUpdateTimestamp = System.currentTimeMillis();

        // update the SCC database directly
        updateOrInsertTimeStamp();

      } else {
        LOGGER.debug(
            "Skipping update timestamp. Current time: {}, last timestamp: {},"
                + " allowed difference: {}, actual difference: {}",
            timestamp, this.lastUpdateTimestamp, throttle,
            (timestamp - this.lastUpdateTimestamp));
      }

    } catch (Exception e) {
      LOGGER.error(
          "Exception adding timeStamp for tenant {} partition {} domain {}",
          id, partition_id, domain_id, e);
    }
  }

  /**
   * Uses the SCC connection from the sync singleton, not the tenant database. It inserts one row
   * for each of "SCL" and "ATL" for this partition, and on a duplicate key sets the existing row's
   * time to lastUpdateTimestamp.
   */
  private void updateOrInsertTimeStamp() {
    LOGGER.debug("inserting or updateing contactsync with last timestamp");
    ODBCAccess odbcAccess = Five9Sync.getInstance().getSccOdbcAccess();
    if (odbcAccess == null) {
      return;
    }
    try {
      // update both the SCL and ATL locations
      final String lvQuery =
          "Insert into contactsync (partitionId, location, sccConfigSyncedTime) VALUES (?,?,?),"
              + "(?,?,?)ON DUPLICATE KEY UPDATE sccConfigSyncedTime = ?";

      odbcAccess.CreatePrepareStatement(lvQuery);

      odbcAccess.SetField(1, this.partition_id);
      odbcAccess.SetField(2, "SCL");
      odbcAccess.SetField(3, System.currentTimeMillis());

      odbcAccess.SetField(4, this.partition_id);
      odbcAccess.SetField(5, "ATL");
      odbcAccess.SetField(6, System.currentTimeMillis());

      // The duplicate-key branch uses lastUpdateTimestamp rather than the fresh times bound for
      // new rows.
      odbcAccess.SetField(7, this.lastUpdateTimestamp);

      int res = odbcAccess.InsertUpdate();
      LOGGER.debug(" res SCL, ATL {}", res);
    } catch (Exception e) {
      LOGGER.error(
          "Exception inserting timeStamp for tenant {} partition {} domain {}",
          id, partition_id, domain_id, e);
    } finally {
      odbcAccess.Disconnect();
    }
  }

  /*---------------------------------------------------
    Get the changes and apply them.
   ---------------------------------------------------*/
  public void updateChanges() {
    try {
      // Only the first calling thread's name is kept, even if later passes run on other threads.
      if (threadName == null) {
        threadName = Thread.currentThread().getName();
      }
      LOGGER.debug("threadId[{}] - Loading changes for tenant {}", threadName, getName());
      LOGGER.debug("threadId[{}] - dbInfo: HOST={} NAME={} PORT={} useMain={}",
          threadName, this.db_host, this.db_name, this.db_port, this.use_main);
      // Must run first, because it fills trackingTable, which the profile, user, avatar, settings,
      // group and user-profile handlers read, and it clears the reload flag checked below.
      loadTrackings(); // load the trackings from every table we need
      checkIfDnisTrackingEnabled(); // check if flag trackindDnisChange should be enable
      loadProfileChanges(); // load every profile change
      loadUsersChanges(); // load every user change
      loadUsersAvatars(); // load every user avatar change
      loadUserSettingsChanges(); // load every user SCC settings change
      loadGroupsChanges(); // load every group change
      // The tracking map is loaded just before loadUserGroupsChangesMap consumes it; the
      // profile-group pair below follows the same order.
      loadUserGroupsTrackingMap(); // load every usergroups changes
      loadUserGroupsChangesMap();
      LOGGER.debug("regular user profiles call for tenant {}", getName());
      loadUserProfilesChanges(); // user profiles
      loadUserProfilesUserGroupsTrackingMap(); // user profiles user groups
      loadUserProfileGroupsChanges();

      // Update phone numbers changes
      loadDnisChanges();

      // reload user profiles if requested
      if (callReloadUP) {
        LOGGER.debug("reload user profiles call for tenant {}", getName());
        loadUserProfilesChanges(); // user profiles
      }
      // Runs after every handler has queued its items. Items handled after this call would only be
      // marked in the next pass.
      deleteProcessedItems(); // delete from scc tracking
      updateSCCTimeStamp(); // update that the tenant has been updated recently on
      // SCC
    } catch (Exception e) {
      LOGGER.error("Exception in processing this tenant {}", getName(), e);
    }
  }

  /**
   * Sets whether the user profiles are loaded again after the regular sync.
   */
  void reloadUserProfiles(final boolean res) {
    this.callReloadUP = res;
  }

  /**
   * Sets the tenant location from the database host name.
   *
   * @param host info from database
   */
  public void setLocation(final String host) {
    // The first matching fragment wins; for example a host containing ".atl." gives "ATL".
    // Anything unmatched, including a null host whose exception is swallowed, gives "SCL".
    String loc = "SCL";
    try {
      if (host.contains(".atl.")) {
        loc = "ATL";
      }
      else if (host.contains(".lnd.")) {
        loc = "LND";
      }
      else if (host.contains(".ams.")) {
        loc = "AMS";
      }
      else if (host.contains(".nn.lab.example")) {
        loc = "NN";
      }

    } catch (Exception e) {
    }
    this.location = loc;
  }

  /**
   * Package-private accessor read by checkIfDomainSettingsWereChanged on the other tenant.
   */
  int isFreedom() {
    return isFreedom;
  }

  /**
   * Any positive value is logged and stored as is; it is sent as "webEnabled" in addToMinoNix.
   */
  public void setIsFreedom(final int isFreedom) {
    if (isFreedom > 0) {
      LOGGER.debug("This tenant is freedom");
    }
    this.isFreedom = isFreedom;
  }

  public int getWebOnly() {
    return webOnly;
  }

  public void setWebOnly(final int webOnly) {
    if (webOnly > 0) {
      LOGGER.debug("This tenant is webOnly");
    }
    this.webOnly = webOnly;
  }

  /**
   * Reports the state left by the last checkIfDnisTrackingEnabled run.
   */
  public boolean isTrackDnisChanges() {
    return trackDnisChanges;
  }

  public ImmutablePair<Long, String> getCloudEnvironment() {
    return cloudEnvironment;
  }

  /**
   * Setting null makes loadDnisTracking skip DNIS sync on later passes.
   */
  public void setCloudEnvironment(ImmutablePair<Long, String> cloudEnvironment) {
    this.cloudEnvironment = cloudEnvironment;
  }
}
