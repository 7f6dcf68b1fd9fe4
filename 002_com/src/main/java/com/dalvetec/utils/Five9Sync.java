/*
 * Tracks which tenant partitions this server handles and reads or writes their sync state in two
 * databases through one shared instance. The SCC main database lists the partitions assigned to
 * this server id. Tenant rows from the VCC main database are then filtered by that list into the
 * tenants map, so loadSCCTenants must run before loadFreedomTenants. Later, verifyTenants stops
 * and drops any loaded tenant no longer in the assigned set. The remaining methods are per-tenant
 * helpers for sync timestamps, custom field ids, a cached email field name, a search host string
 * and the tenant's active data center, each opening its own connection.
 */
package com.dalvetec.utils;

import com.syratec.db.ODBCAccessFactory;
import com.syratec.foundation.model.IdGenerator;
import com.re.common.ODBCAccess;
import com.dalvetec.data.SyncTimeInfo;
import com.dalvetec.data.Tenant;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Five9Sync {

    private static final Logger LOGGER = LogManager.getLogger(Five9Sync.class);
    /**
     * Created eagerly when the class loads and returned by getInstance; the private constructor
     * blocks any other instance, so the tenants map and sccTenants set are shared by every caller.
     */
    private static final Five9Sync INSTANCE = new Five9Sync();

    //Tenant lists
    private final ConcurrentMap<Long, Tenant> tenants = new ConcurrentHashMap<>();

    //Email custom field list
    private static ConcurrentMap<Long, String> emailCustomFieldList = new ConcurrentHashMap<>();
    /**
     * Held only while a cache miss in getEmailCustomField is filled. The cache and lock are
     * static, unlike the tenants map and sccTenants set.
     */
    private static final Object emailLock = new Object();

    //SCC Tenant list
    private Set<Long> sccTenants = new HashSet<>();

    /**
     * Returns one row per partition assigned to the server id bound as the single parameter.
     * loadSCCTenants reads these rows into sccTenants.
     */
    private final static String CONTACTSYNC_RESOURCES_QUERY = "SELECT partitionid FROM contactsync_resources WHERE current_server = ?";

    //List of Freedom Tenants for this specific process
    private final static String VCC_TENANTS_QUERY = "SELECT "
            + "dbs.host as host, dbs.port as port, p.db_name, p.id as partition_fk, p.account_fk, d.id as domain_fk, d.name as domain_name, c.email "
            + "FROM tenant as p "
            + "inner join account as a on a.id = p.account_fk "
            + " inner join extents as e on e.account_fk = a.id "
            + "  inner join partition_domains as pd on pd.partition_fk = p.id "
            + "  inner join domain as d on d.id = pd.domain_fk "
            + "  left join contact as c on c.id = a.contact_fk "

            + "  left join domain_host as dh on dh.id =  "
            + " case "
            + "when d.bkp_domain_host_fk is null "
            + " then d.domain_host_fk "
            + "when coalesce(( select case when ot.name like '%TO_PRIMARY%' then 1 "
            + "  when o.timestamp_ms is null then 1 "
            + "   else -1 "
            + " end from ha_operations as o "
            + "   inner join ha_operation_domains as od on od.operation_fk = o.id "
            + "   inner join ha_operation_types as ot on ot.ordinal = o.ha_operation_type_fk "
            + " where od.domain_fk = d.id order by o.timestamp_ms desc limit 1 "
            + "  ), 1) = 1 "
            + "    then d.domain_host_fk else d.bkp_domain_host_fk "
            + "  end "

            + "  left join host as h "
            + "  on h.id = dh.host_fk "
            + "  left join provider as pr "
            + "  on pr.id = h.provider_fk "
            + " left join data_source as ds on ds.name = p.ds_name "
            + " left join primary_db_server as pdbs "
            + "  on pdbs.db_server_fk = ds.primary_db_server_fk "
            + " left join db_server as dbs "
            + "  on (dbs.id = pdbs.db_server_fk "
            + " or (dbs.id = pdbs.backup_db_server_fk and pdbs.high_availability = 1) "
            + "  ) "
            + "   and dbs.data_center_fk = pr.data_center_fk "
            + "  WHERE e.flags & ( 1 << 46) > 0 and (p.flags & (1 << 0) = 0)";

    /**
     * Chooses the active domain host with the same rule as VCC_TENANTS_QUERY, then returns that
     * host's provider's data center name. Because data_center is an inner join, a domain whose
     * host or provider is missing gives no row.
     */
    private static final String TENANT_ACTIVE_LOCATION_QUERY = "SELECT  "
            + " dc.name as name FROM partition_domains as pd "
            + " inner join domain as d on d.id = pd.domain_fk  "
            + " left join domain_host as dh on dh.id =  "
            + " case when d.bkp_domain_host_fk is null  then d.domain_host_fk"
            + " when coalesce(( select case when ot.name like '%TO_PRIMARY%' then 1   when o.timestamp_ms is null then 1    else -1  end from ha_operations as o "
            + "   inner join ha_operation_domains as od on od.operation_fk = o.id "
            + "   inner join ha_operation_types as ot on ot.ordinal = o.ha_operation_type_fk "
            + " where od.domain_fk = d.id order by o.timestamp_ms desc limit 1 "
            + "  ), 1) = 1     then d.domain_host_fk else d.bkp_domain_host_fk   end "
            + "  left join host as h   on h.id = dh.host_fk   left join provider as pr   on pr.id = h.provider_fk  join data_center dc on pr.data_center_fk = dc.id"
            + " WHERE pd.domain_fk=? AND pd.partition_fk=?";
    
    private Five9Sync() {};

    public static Five9Sync getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the live map, not a copy, so callers see later reloads and removals made by
     * loadFreedomTenants and verifyTenants.
     */
    public final ConcurrentMap<Long, Tenant> getTenants() {
        return tenants;
    }

    /**
     * Only moves forward through setLastUserSync. It starts at 0, so the first positive value is
     * always accepted.
     */
    private Long lastUserSync = 0L;

    public final Long getLastUserSync() {
        return lastUserSync;
    }

    public final void setLastUserSync(Long pLastUserSync) {
        // Rejects older or equal values. Example: stored 100, passing 90 leaves 100, passing 150
        // stores 150.
        if (pLastUserSync > this.lastUserSync) {
            this.lastUserSync = pLastUserSync;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    public boolean loadFive9DbInfo()
    {
        LOGGER.debug("");
        LOGGER.debug("  Loading F9 Info from properties");
        LOGGER.debug("");

        final StartupProperties props = StartupProperties.getInstance();

        // Reports true when at least one of the URL, user or password properties is non-empty.
        // Example: URL empty, user set, password empty gives true.
        return !props.getF9ConnectionUrl().isEmpty()
                || !props.getF9ConnectionUser().isEmpty()
                || !props.getF9ConnectionPassword().isEmpty();
    }

    public void loadFreedomTenants()
    {
        LOGGER.debug("Loading tenant's info from main Vcc DB for serverId/location:{}/{}", StartupProperties.getInstance().getServerId(), StartupProperties.getInstance().getLocation());
        // Runs against the VCC main database. The tenant map is cleared before the assignment
        // check, so an empty sccTenants leaves the map empty rather than keeping old tenants.
        try ( ODBCAccess odbcAccess = ODBCAccessFactory.createVccMain()) {

            tenants.clear();

            if (sccTenants.isEmpty()) {
                LOGGER.debug("No tenants assigned to this resource for serverId/location:{}/{}", StartupProperties.getInstance().getServerId(), StartupProperties.getInstance().getLocation());
                return;
            }

            // The query takes no parameters and returns tenants for every server. Rows where
            // extent flag bit 46 is clear or partition flag bit 0 is set are excluded in SQL, and
            // assignment is filtered in Java below. The backup domain host is chosen only when one
            // exists and the newest HA operation for the domain has a type name without TO_PRIMARY
            // and a non-null timestamp. With no HA operation, coalesce yields 1 and the primary
            // host is used. The db_server join can match both the primary and the HA backup server
            // in the host's data center, giving two rows for one partition.
            odbcAccess.CreatePrepareStatement(VCC_TENANTS_QUERY);
            ResultSet r = odbcAccess.Select();

            Tenant lvTenant = null;
            long parititionId = -1;
            String tenantName = null;
            String host = null;
            String port = null;
            String dbname = null;

            while (r.next()) {
                try {
                    parititionId = r.getLong("partition_fk");
                    tenantName = r.getString("domain_name");

                    // Skips partitions not assigned to this server id. This is why sccTenants must
                    // already be loaded.
                    if (!this.sccTenants.contains(parititionId)) {
                        LOGGER.trace("  I should not handle this tenant name[{}]...", tenantName);
                        continue;
                    }

                    lvTenant = new Tenant();

                    lvTenant.setName(tenantName);
                    lvTenant.setDomain_id(r.getLong("domain_fk"));
                    lvTenant.setPartition_id(parititionId);
                    lvTenant.setAccount_id(r.getLong("account_fk"));

                    LOGGER.trace("  Adding this VCC tenant name[{}] to Vcc processor list", tenantName);

                    try {
                        host = r.getString("host");
                        port = r.getString("port");
                        dbname = r.getString("db_name");

                    } catch (Exception hostException) {
                        LOGGER.error("Exception in retrieving host info for {}", tenantName, hostException);
                    }

                    // Any missing or empty value among host, port and db name sends the tenant to
                    // the main database. Example: host "db1", port "" gives use_main true and no
                    // db fields are set.
                    if (host == null || host.isEmpty() || port == null || port.isEmpty() || dbname == null || dbname.isEmpty()) {
                        LOGGER.trace(" Using main Vcc DB for this tenant.");
                        lvTenant.setUse_main(true);
                    } 
                    else {
                        lvTenant.setDb_host(host);
                        lvTenant.setDb_name(dbname);
                        lvTenant.setDb_port(port);
                    }
                    
                    // Keyed by partition id, so when the join returns several rows for one
                    // partition, the last row read replaces the earlier ones.
                    tenants.put(lvTenant.getPartition_id(), lvTenant);

                    LOGGER.debug("  * FREEDOM TENANT LOADED name {}   partitionid {}", lvTenant.getName(), lvTenant.getPartition_id());

                } catch (Exception rowException) {
                    LOGGER.error(" Exception parsing F9 Partition tenant", rowException);
                }
            }

        } catch (Exception e) {
            LOGGER.error("Exception in loadFreedomTenants() for serverId/location:{}/{}", StartupProperties.getInstance().getServerId(), StartupProperties.getInstance().getLocation(), e);

        } finally {
            LOGGER.debug("Total tenant's info from main Vcc DB for serverId[{}] location[{}]: {}", StartupProperties.getInstance().getServerId(), StartupProperties.getInstance().getLocation(), tenants.size());
        }
    }

    /**
     * Logs one debug line per loaded tenant. An error on one entry is logged and the remaining
     * entries are still printed.
     */
    public void printTenants() {
        Tenant tenant;

        for (Map.Entry<Long, Tenant> value : tenants.entrySet()) {
            try {
                tenant = value.getValue();
                LOGGER.debug("Vcc tenant to be processed: name[{}] partition[{}] domain[{}] useMain[{}] dbHost[{}] dbPort[{}] dbName[{}]",
                        tenant.getName(), tenant.getPartition_id(), tenant.getDomain_id(), tenant.isUse_main(), tenant.getDb_host(), tenant.getDb_port(), tenant.getDb_name());
            } catch (Exception e) {
                LOGGER.error("Exception in getting tenant value", e);
            }
        }
    }

    /**
     * Hands the current live tenants map to Tenant's static helper. Call it after
     * loadFreedomTenants so it sees the loaded set.
     */
    public void addVccTenantLastContactSyncId() {
        Tenant.addTenantToMapOfLastSyncedContactId(this.tenants);
    }

    /**
     * This functions is used to get the tenants assigned to this running
     * process.
     *
     */
    public void loadSCCTenants()
    {
        LOGGER.debug("Loading domain/partition ids from SCC contactsync_resources for serverId/location:{}/{}", StartupProperties.getInstance().getServerId(), StartupProperties.getInstance().getLocation());
        // Filled in a local set and copied into sccTenants only after every row is read. A
        // connection or query failure therefore keeps the previous assignment set.
        final Set<Long> loadedTenants = new HashSet<>();
        try ( ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {
            odbcAccess.CreatePrepareStatement(CONTACTSYNC_RESOURCES_QUERY);

            odbcAccess.SetField(1, StartupProperties.getInstance().getServerId());

            ResultSet r = odbcAccess.Select();

            while (r.next()) {
                try {
                    // JDBC getLong returns 0 for a SQL NULL, so a null partitionid becomes
                    // partition 0 in the set.
                    Long partitionId = r.getLong("partitionid");
                    loadedTenants.add(partitionId);
                } catch (Exception e1) {
                    LOGGER.error(" Error getting the domain id", e1);
                }
            }

            this.sccTenants.clear();
            this.sccTenants.addAll(loadedTenants);

        } catch (Exception e) {
            LOGGER.error("Exception in loading tenant ids from contactsync_resources:", e);
        } finally {
            LOGGER.debug("Total domain/partition ids from SCC contactsync_resources for serverId[{}] location[{}]: {}", StartupProperties.getInstance().getServerId(), StartupProperties.getInstance().getLocation(), this.sccTenants.size());
        }
    }

    /**
     * Compares the loaded tenants against a freshly loaded sccTenants. Tenants whose partition is
     * no longer assigned are stopped and removed, and assigned ones are left untouched. It never
     * adds tenants, so newly assigned partitions appear only after loadFreedomTenants runs again.
     */
    public void verifyTenants() {
        long five9PartitionId;

        Tenant tenant = null;
        for (Map.Entry<Long, Tenant> f9tenants : this.tenants.entrySet()) {
            five9PartitionId = f9tenants.getKey();

            /*
             * Now we need to validate if the contactsync_resources has
             * assigned this F9 partition to this vccprocess. If not; then we
             * should terminate the contact sync
             *
             */
            if (this.sccTenants.contains(five9PartitionId)) {
                continue;
            }

            tenant = f9tenants.getValue();

            try {

                LOGGER.debug("VccProcessor: remove tenant name[{}] domainId[{}] partitionId[{}] from VCC contact sync process",
                        tenant.getName(), tenant.getDomain_id(), tenant.getPartition_id());

                // Stops the tenant before removing it from the map. Removing during iteration is
                // allowed because ConcurrentHashMap iterators tolerate concurrent modification.
                f9tenants.getValue().setStopState();
                tenants.remove(five9PartitionId);
            } catch (Exception ex) {
                LOGGER.error("VccProcessor: EXCEPTION in remove tenant name[{}] domainId[{}] partitionId[{}] from VCC contact sync process",
                        tenant.getName(), tenant.getDomain_id(), tenant.getPartition_id(), ex);
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////
    public String getEmailCustomField(long domainId) {
        // Lock-free cache read. On a miss, the lookup and put run under emailLock, so concurrent
        // misses are serialized, though two threads that both missed can each query the DB. A
        // blank or missing DB value is cached as "email" and is never reloaded. A failed query
        // returns "email" without caching it.
        String emailField = emailCustomFieldList.get(domainId);

        if (emailField == null) {
            synchronized (emailLock) {
                emailField = getEmailCustomFieldFromSccDB(domainId);

                if (emailField == null) {
                    return "email";
                }

                if (emailField == null || emailField.length() == 0) {
                    emailField = "email";
                }

                LOGGER.debug("Five9Sync.getEmailCustomField - Adding emailCustomField[******] to cache for domainId[{}]", domainId);
                emailCustomFieldList.put(domainId, emailField);
            }
        }

        return emailField;
    }

    private String getEmailCustomFieldFromSccDB(long domainId) {
        LOGGER.debug("Five9Sync.getEmailCustomField - Loading tenant's emailCustomField for domainId[{}]", domainId);
        String emailField = null;

        final String lvQuery = "SELECT emailCustomField from tenants where five9domainid=?";

        try ( ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {
            odbcAccess.CreatePrepareStatement(lvQuery);
            odbcAccess.SetField(1, domainId);

            ResultSet r = odbcAccess.Select();

            // Only the first matching row is used. No row or a missing value gives an empty
            // string and an exception gives null; the caller maps both to "email".
            if (r.next()) {
                emailField = r.getString("emailCustomField");
            }
            if (emailField == null) {
                emailField = "";
            }

        } catch (Exception e) {
            LOGGER.error("EXCEPTION: Five9Sync.getEmailCustomField", e);

        }

        return emailField;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////
    public long getLeastSyncedTimeForAllDataCenters(long tenantPartitionId) {
        // Takes the smallest lastDeletedSyncedTime across every location row of the partition.
        // Example: rows with 500 and 300 give 300. MIN always yields one row, and with no rows its
        // NULL reads as 0 through getLong. Only a failure leaves the initial -1.
        LOGGER.debug("Loading information about deleted synced contacts from DB: partition {}", tenantPartitionId);

        long leastSyncTime = -1;

        final String lvQuery = "SELECT MIN(lastDeletedSyncedTime) AS leastSyncTime FROM contactsync WHERE partitionId = ?";

        try ( ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {
            odbcAccess.CreatePrepareStatement(lvQuery);
            odbcAccess.SetField(1, tenantPartitionId);
            ResultSet r = odbcAccess.Select();

            while (r.next()) {
                leastSyncTime = r.getLong("leastSyncTime");
                break; //There should be only one record for the aggregation
            }

        } catch (Exception e) {
            LOGGER.error("Exception retrieving/information about SCC deleted synced contacts for partitition[{}]:", tenantPartitionId, e);
        }

        return leastSyncTime;
    }

    /**
     * Reads the contactsync row for this partition and the configured location. Each stored
     * timestamp fills both its synced and success-synced fields of SyncTimeInfo. When no row
     * exists, rows are inserted and the SyncTimeInfo is returned with its own defaults. Only
     * SQLException is caught at the outer level.
     */
    public SyncTimeInfo getLastSyncedTime(long tenantPartitionId) {
        LOGGER.debug("");
        LOGGER.debug("----------------------------------------------------------------------------------------------------");
        LOGGER.debug("  Loading timestamp for contacts from DB");
        LOGGER.debug("");
        LOGGER.debug("    partition {}", tenantPartitionId);

        final String location = StartupProperties.getInstance().getLocation();
        final SyncTimeInfo syncTimeInfo = new SyncTimeInfo();

        try ( ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {
            final String lvQuery = "SELECT lastContactSyncedTime, lastNotesSyncedTime, "
                    + " lastDeletedSyncedTime, lastBatchSizeCommitted "
                    + " FROM contactsync WHERE partitionId = ? AND location = ?";

            odbcAccess.CreatePrepareStatement(lvQuery);
            odbcAccess.SetField(1, tenantPartitionId);
            odbcAccess.SetField(2, location);

            ResultSet r = odbcAccess.Select();

            if (r.next()) {
                try {
                    long mainTS = r.getLong("lastContactSyncedTime");
                    long notesTS = r.getLong("lastNotesSyncedTime");
                    long deletedTS = r.getLong("lastDeletedSyncedTime");
                    long batchSize = r.getLong("lastBatchSizeCommitted");

                    syncTimeInfo.setLastContactSyncedTime(mainTS);
                    syncTimeInfo.setLastContactSuccessSyncedTime(mainTS);

                    syncTimeInfo.setLastNotesSyncedTime(notesTS);
                    syncTimeInfo.setLastNotesSuccessSyncedTime(notesTS);

                    syncTimeInfo.setLastDeletedSyncedTime(deletedTS);
                    syncTimeInfo.setLastDeletedSuccessSyncedTime(deletedTS);

                    syncTimeInfo.setLastBatchSizeCommitted(batchSize);
                } catch (Exception e1) {
                    LOGGER.error("Exception retrieving/parsing SCC contactsync table for partitition[{}] location[{}]:", tenantPartitionId, location, e1);
                }
            } else {
                // Creates the row that updateLastSynced later updates. Because updateLastSynced
                // only updates, it changes nothing for a partition and location until this insert
                // has happened.
                this.insertContactSync(tenantPartitionId, location);
            }

        } catch (SQLException e) {
            LOGGER.error("Exception in refreshing from SCC contactsync table for partitition[{}] location[{}]:", tenantPartitionId, location, e);
        }

        return syncTimeInfo;
    }

    /**
     * Inserts one contactsync row per dbalive id equal to the location. If the location has no
     * dbalive row, nothing is inserted, and the next getLastSyncedTime call tries again.
     */
    private void insertContactSync(long PID, final String location) {
        List<String> locationList = new ArrayList<>();

        final String dcQuery = "SELECT id FROM dbalive where id = ?";

        try ( ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {
            odbcAccess.CreatePrepareStatement(dcQuery);
            odbcAccess.SetField(1, location);
            ResultSet rs = odbcAccess.Select();

            while (rs.next()) {
                locationList.add(rs.getString("id"));
            }

        } catch (SQLException e) {
            LOGGER.error("Exception reading data from dbalive table", e);
            // A failed lookup returns before any insert is attempted.
            return;
        }

        try ( ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {
            final String insertSql = "INSERT INTO contactsync(partitionId, location) VALUES (?,?)";

            // Prepared once and rebound for each location, so each loop pass inserts one row.
            odbcAccess.CreatePrepareStatement(insertSql);

            for (String dc : locationList) {
                odbcAccess.SetField(1, PID);
                odbcAccess.SetField(2, dc);
                odbcAccess.InsertUpdate();
            }

        } catch (SQLException e) {
            LOGGER.error("Exception inserting new row into contactsync table for partitition[{}] location[{}]:", PID, location, e);

        }
    }

    /**
     * Writes all five sync fields to the row matching the partition and the configured location.
     * Failures are logged and not rethrown.
     */
    public long updateLastSynced(long tenantPartitionId, SyncTimeInfo syncTimeInfo) {
        long lastSyncedTime;
        final String location = StartupProperties.getInstance().getLocation();

        LOGGER.debug("  Update VccSYNC timestamp for partition[{}] in location[{}]: lastContactTS[{}] lastNotesTS[{}] lastDeletedTS[{}] lastBatchCommittedTS[{}] lastBatchSizeCommitted[{}]",
                tenantPartitionId,
                location,
                syncTimeInfo.getLastContactSyncedTime(),
                syncTimeInfo.getLastNotesSyncedTime(),
                syncTimeInfo.getLastDeletedSyncedTime(),
                syncTimeInfo.getLastBatchCommittedTime(),
                syncTimeInfo.getLastBatchSizeCommitted());

        final String lvQuery = "UPDATE contactsync SET lastContactSyncedTime = ?,"
                + "\t\t\tlastNotesSyncedTime = ?, "
                + "\t\t\tlastDeletedSyncedTime = ?,"
                + "            lastBatchCommittedTime = ?,"
                + "            lastBatchSizeCommitted = ?"
                + "          WHERE partitionId = ? AND location = ?";

        try ( ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {
            odbcAccess.CreatePrepareStatement(lvQuery);

            odbcAccess.SetField(1, syncTimeInfo.getLastContactSyncedTime());
            odbcAccess.SetField(2, syncTimeInfo.getLastNotesSyncedTime());
            odbcAccess.SetField(3, syncTimeInfo.getLastDeletedSyncedTime());
            odbcAccess.SetField(4, syncTimeInfo.getLastBatchCommittedTime());
            odbcAccess.SetField(5, syncTimeInfo.getLastBatchSizeCommitted());
            odbcAccess.SetField(6, tenantPartitionId);
            odbcAccess.SetField(7, location);

            odbcAccess.InsertUpdate();

        } catch (Exception e) {
            LOGGER.error("Exception in updating VccSYNC timestamp for partition[{}] in location[{}]", tenantPartitionId, location, e);
        }

        lastSyncedTime = 0;
        return lastSyncedTime;
    }

    /**
     * Replaces the stored custom field mapping for a domain. All existing vcccontactsids rows for
     * the domain are deleted, then one row is inserted per map entry. A null or empty map returns
     * before the delete, so existing rows are kept.
     */
    public void updateSccCustomFields(long domain_id, ConcurrentHashMap<String, String> mapOfCustomFields) {
        if (mapOfCustomFields == null || mapOfCustomFields.isEmpty()) {
            return;
        }

        LOGGER.debug("");
        LOGGER.debug("----------------------------------------------------------------------------------------------------");
        LOGGER.debug("  Updating SCC with the contactfields for domain {}", domain_id);
        LOGGER.debug("");

        try ( ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {
            // The domain id is bound as a string in the delete and the inserts, matching the
            // string bound by loadContactsCustomFieldsFromSCC.
            String PID = String.valueOf(domain_id);
            String lvQuery = "DELETE FROM vcccontactsids WHERE domainId = ?";

            odbcAccess.CreatePrepareStatement(lvQuery);

            //Clearing data
            odbcAccess.SetField(1, PID);
            odbcAccess.InsertUpdate();

            //Now inserting data
            lvQuery = "INSERT INTO vcccontactsids (id, domainid, fieldName, fieldId) VALUES (?,?,?,?)";

            for (Map.Entry<String, String> value : mapOfCustomFields.entrySet()) {
                // The map is keyed by field id with the field name as value. This is the reverse
                // of the map that loadContactsCustomFieldsFromSCC returns.
                String fieldId = value.getKey();
                String fieldName = value.getValue();

                odbcAccess.CreatePrepareStatement(lvQuery);

                // Each inserted row gets a new id from IdGenerator.generate().
                odbcAccess.SetField(1, IdGenerator.generate());
                odbcAccess.SetField(2, PID);
                odbcAccess.SetField(3, fieldName);
                odbcAccess.SetField(4, fieldId);
                odbcAccess.InsertUpdate();
            }

        } catch (Exception e) {
            LOGGER.error("WARNING: Exception in updateSccCustomFields for domainId[{}]", domain_id, e);
        }
    }

    /**
     * Returns the tenant's contactsZooKeeperHosts value when it is non-empty, otherwise the
     * startup property value. Example: a null or empty column returns the property. If the
     * connection cannot be created, the property is never read and null is returned.
     */
    public String loadSolrInstance(long domain_id) {
        String zookeeper;

        LOGGER.debug("");
        LOGGER.debug(" Loading ZooKeeper URL for tenant with domainID {}", domain_id);
        LOGGER.debug("");

        String solrInstance = null;

        try ( ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {
            solrInstance = StartupProperties.getInstance().getSolr_instance();

            String lvQuery = "SELECT contactsZooKeeperHosts FROM tenants WHERE five9domainid = ?";

            odbcAccess.CreatePrepareStatement(lvQuery);
            odbcAccess.SetField(1, domain_id);

            ResultSet r = odbcAccess.Select();

            if (r.next()) {
                zookeeper = r.getString("contactsZooKeeperHosts");

                if (zookeeper != null && !zookeeper.isEmpty()) {
                    solrInstance = zookeeper;
                }
            }

        } catch (Exception e) {
            LOGGER.error("EXCEPTION: loadSolrInstance for domainId[{}]", domain_id, e);
        }

        return solrInstance;
    }
    
    /**
     * Builds a field id to field name map from vcccontactsids for the domain. The result is null
     * only when the connection fails before the map is created. Later errors return whatever rows
     * were already read. Duplicate field ids keep the last name read.
     */
    public ConcurrentMap<Long, String> loadContactsCustomFieldsFromSCC(long domainId) {
        ConcurrentMap<Long, String> mapOfSccFields = null;
        
        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {
            mapOfSccFields = new ConcurrentHashMap<>();

            String lvQuery = "SELECT fieldName, fieldId FROM vcccontactsids WHERE domainId = ?";

            LOGGER.debug("domainId[{}] - Vcc lookup vcccontactsids query[{}]", domainId, lvQuery);

            odbcAccess.CreatePrepareStatement(lvQuery);
            odbcAccess.SetField(1, String.valueOf(domainId));

            ResultSet r = odbcAccess.Select();

            String name = null;
            long id = -1;

            while (r.next()) {
                try {
                    name = r.getString("fieldName");
                    id = r.getLong("fieldId");
                    // A row whose fieldId cannot be read as a long throws here, and the row is
                    // logged and skipped.
                    mapOfSccFields.put(id, name);

                } catch (Exception e1) {
                    LOGGER.error(" Error loading custom fields for domainId[{}]", domainId, e1);
                }
            }

        } catch (Exception e) {
            LOGGER.error("Exception in loadContactsCustomFieldsFromSCC for domainId[{}]", domainId, e);
        }

        LOGGER.debug("Vcc custom fields loaded for domainId[{}] vcccontactsids count: {} results: {}", domainId, mapOfSccFields == null ? 0 : mapOfSccFields.size(), mapOfSccFields);
        return mapOfSccFields;
    }

    /**
     * Returns the data center name of the tenant's active host, or null when there is no row or
     * the query fails. If several rows match, the last one read is returned.
     */
    public String getTenantLocation(long domainId, long partitionId) {
        String location = null;
        try ( ODBCAccess odbcAccess = ODBCAccessFactory.createVccMain()) {
            odbcAccess.CreatePrepareStatement(TENANT_ACTIVE_LOCATION_QUERY);
            odbcAccess.SetField(1, domainId);
            odbcAccess.SetField(2, partitionId);
            final ResultSet r = odbcAccess.Select();
            while (r.next()) {
                location = r.getString("name");
            }
        } catch (Exception e) {
            LOGGER.error(" Error getting tenant location for domainId[{}] partitionId[{}]", domainId, partitionId, e);
        }
        LOGGER.info("domainId[{}] partitionId[{}] - getTenantLocation, result[{}]", domainId, partitionId, location);
        return location;
    }
}
