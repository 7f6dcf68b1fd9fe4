/*
 * Keeps one tenant's contacts in step between its partition tables in the VCC customer database, a
 * per-domain Solr collection reached through ZooKeeper, and linked SCC people. A pass loads custom
 * field definitions and compares them with SCC. It then pages changed contacts by (modified, id)
 * and by note (last_update_time, crm_fk), sorts them into new or existing with a Solr lookup,
 * fills them from the data, numbers and comments tables and sends them to Solr. Last, it pages
 * rows of the deleted table, removes them from Solr and SCC, and may purge old deleted rows.
 * Paging cursors live in syncTimeInfo and the last*Synced ids; each batch snapshots where it began
 * so a failed Solr write can rewind them. Repeated Solr failures make doTask skip passes for a
 * configured time.
 */
package com.dalvetec.data;

import com.syratec.db.DBHostInfo;
import com.syratec.db.ODBCAccessFactory;
import com.syratec.foundation.model.IdGenerator;
import com.syratec.foundation.util.IDConvertor;
import com.syratec.sync.data.VccCrmContact;
import com.syratec.sync.logging.IVccSyncProcessorLoggingContext;
import com.syratec.sync.logging.LoggingContext;
import com.syratec.sync.services.Task;
import com.re.common.ODBCAccess;
import com.soldarex.utils.Five9SoldaRex;
import com.dalvetec.utils.Five9Sync;
import com.dalvetec.utils.SolrConnection;
import com.dalvetec.utils.StartupProperties;
import com.dalvetec.utils.Utilities;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.StringUtils;

/**
 * init and doTask are the Task hooks that drive the sync. getLogString and the id getters feed the
 * logging context that doTask injects, so log lines carry this tenant's name, domain, partition
 * and ZooKeeper host.
 */
public class Tenant implements Task, IVccSyncProcessorLoggingContext {

    private static final Logger LOGGER = LogManager.getLogger(Tenant.class);

    /**
     * Read once when the class loads and shared by every tenant; a blank value makes init fall
     * back to a per-domain lookup.
     */
    private static final String ZK_INST = StartupProperties.getInstance().getSolr_instance();
    private static final boolean HAS_UPDATE_BY_TIME = StartupProperties.getInstance().isUpdateByModifiedTime();
    /**
     * The configured minutes become milliseconds, e.g. 5 minutes gives 5 * 60 * 1000 = 300000 ms
     * of skipped passes after too many Solr failures.
     */
    private static final long MAX_TIME_IN_MS_TO_STOP_SYNC = StartupProperties.getInstance().getMaxTimeInMinutesToStopSync() * 60 * 1000;
    private static final int MAX_SOLR_FAIL_COUNT = StartupProperties.getInstance().getMaxSolrFailCount();
    private static final boolean HARDCOMMIT = StartupProperties.getInstance().isSolrHardCommitEabled();
    private static final String SOLR_USER = StartupProperties.getInstance().getSolrCloudUser();
    private static final String SOLR_PASS = StartupProperties.getInstance().getSolrCloudPass();

    /**
     * Shared by all Tenant objects and keyed by partition id, as written by
     * updateTenantLastSyncContactId. It holds the last contact id read or UNKNOWN_CONTACT_ID, and
     * addTenantToMapOfLastSyncedContactId copies it into tenant objects.
     */
    private static ConcurrentMap<Long, Long> mapOfLastSyncedContactId = new ConcurrentHashMap<>();
    private static final long UNKNOWN_CONTACT_ID = -1L;

    /**
     * Set before the ZooKeeper URL is resolved, so init resolves it at most once per instance.
     */
    private boolean bZKChecked = false;
    private String name = "";
    private long modificationTime = 0;
    private long domain_id = 0;
    private long partition_id = 0;
    private long account_id = 0;
    private boolean use_main = false;
    private String db_name = "";
    private String db_port = "";
    private String db_host = "";
    private boolean sync = false;
    private long lastSyncItem = 0;
    private String main_db_name = "";
    private String file_system = "";
    private boolean social = false;
    /**
     * Per-batch working maps: new, existing, deleted and SCC-linked contacts plus field
     * definitions. They are cleared at the start of a pass, after each loop iteration and at the
     * end of a pass.
     */
    private Contacts tenantContacts = new Contacts();
    /**
     * Holds the contact, notes and deleted time cursors. It is replaced from the sync store only
     * while bRefreshSyncTime is true, which is just the first pass, since processVccContacts then
     * sets the flag to false.
     */
    private SyncTimeInfo syncTimeInfo = new SyncTimeInfo();
    private boolean bRefreshSyncTime = true;
    /**
     * Created lazily by getSolrConnection and kept for the life of the tenant.
     */
    private SolrConnection lvSolrConnection = null;
    private String zookeeperURL = null;
    /**
     * hasCollection turns true once checkAndCreateCollection reports a positive result, which
     * stops further create checks. hasRecord picks between a per-contact Solr lookup and treating
     * every contact as new.
     */
    private boolean hasCollection = false;
    private boolean hasRecord = false;
    /**
     * Reset at the start of each main-contacts loop and set after its first iteration, so the Solr
     * record count is probed only once per loop.
     */
    private boolean loopStarted = false;
    private boolean bCustomFieldLoaded = false;
    /**
     * Counts rows read by loadContactsByIDs during a pass, including skipped negative ids; it is
     * compared with the maximum contact batch size and stored as the last committed batch size.
     */
    private int batchCount = 0;
    private boolean goNext = true;
    /**
     * Volatile so a setStopState call made on another thread is seen by the running loops.
     */
    private volatile boolean bStopSync = false;

    /**
     * -1 means no SCC tenant id is known; while it stays -1, every SCC step is skipped.
     */
    private long sccTenantId = -1;
    /**
     * The *Synced ids are the id halves of the keyset cursors and move as rows are read. The
     * *SuccessSynced copies are taken when a batch query starts and are used to rewind after a
     * failure.
     */
    private long lastIdSynced = -1;
    private long lastDeletedIdSynced = -1;
    private long lastIdSuccessSynced = -1;
    private long lastDeletedIdSuccessSynced = -1;
    private long lastNotesIdSynced = -1;
    private long lastNotesIdSuccessSynced = -1;
    /**
     * The first time and the number of consecutive failed Solr writes, for contacts and deletes
     * separately; doTask sums the counts to decide whether to skip a pass.
     */
    private long previousFailedDeleteSyncedTime = -1;
    private long previousFailedSyncedTime = -1;
    private int previousFailedDeleteCount = 0;
    private int previousFailedCount = 0;
    /**
     * Starts at 0, so the first updateSyncTimeInfoEx call passes the throttle check as long as the
     * throttle is smaller than the current epoch milliseconds.
     */
    private long lastUpdateTimestamp;

    public SolrConnection getSolrConnection(){
        // The ZooKeeper URL is passed to the constructor only on the first call, so a call made
        // before init fixes a null URL into this connection.
        if(lvSolrConnection == null){
            lvSolrConnection = new SolrConnection(String.valueOf(getDomain_id()), zookeeperURL, SOLR_USER, SOLR_PASS, HARDCOMMIT);
        }
        return lvSolrConnection;
    }

    public final String getName() {
        return name;
    }

    public final void setName(final String name) {
        this.name = name;
    }

    public final long getModificationTime() {
        return modificationTime;
    }

    public final void setModificationTime(final long modificationTime) {
        this.modificationTime = modificationTime;
    }

    public final long getDomain_id() {
        return domain_id;
    }

    public final void setDomain_id(final long domain_id) {
        this.domain_id = domain_id;
    }

    public final long getPartition_id() {
        return partition_id;
    }

    public final void setPartition_id(final long partition_id) {
        this.partition_id = partition_id;
    }

    public final String getDb_name() {
        return db_name;
    }

    public final void setDb_name(final String db_name) {
        this.db_name = db_name;
    }

    public final String getDb_port() {
        return db_port;
    }

    public final void setDb_port(final String db_port) {
        this.db_port = db_port;
    }

    public final String getDb_host() {
        return db_host;
    }

    public final void setDb_host(final String db_host) {
        this.db_host = db_host;
    }

    public final boolean isUse_main() {
        return use_main;
    }

    public final void setUse_main(final boolean use_main) {
        this.use_main = use_main;
    }

    public final long getAccount_id() {
        return account_id;
    }

    public final void setAccount_id(final long account_id) {
        this.account_id = account_id;
    }

    public final boolean isSync() {
        return sync;
    }

    public final void setSync(final boolean sync) {
        this.sync = sync;
    }

    public final long getLastSyncItem() {
        return lastSyncItem;
    }

    public final void setLastSyncItem(final long pLastSyncItem) {
        // Only moves forward: with a stored value of 10, a call with 7 keeps 10, and a call with
        // 12 stores 12.
        if (pLastSyncItem > this.lastSyncItem) {
            this.lastSyncItem = pLastSyncItem;
        }
    }

    public final String getMain_db_name() {
        return main_db_name;
    }

    public final void setMain_db_name(final String main_db_name) {
        this.main_db_name = main_db_name;
    }

    public final String getFile_system() {
        return file_system;
    }

    public final void setFile_system(final String file_system) {
        this.file_system = file_system;
    }

    public final boolean isSocial() {
        return social;
    }

    private void setLastIdSynced(final long contactId) {
        this.lastIdSynced = contactId;
    }


    public static void addTenantToMapOfLastSyncedContactId(final ConcurrentMap<Long,
        Tenant> tenantMap) {
        // Seeds each listed tenant's contact id cursor from the shared map. The second loop
        // removes keys that are no longer listed; a ConcurrentHashMap key set tolerates removal
        // while it is being iterated.
        for (Long key : tenantMap.keySet()) {
            if (mapOfLastSyncedContactId.containsKey(key)) {
                Tenant tenant = tenantMap.get(key);
                tenant.setLastIdSynced(mapOfLastSyncedContactId.get(key));
            }
        }
        // keep it clean of removed tenants
        for (Long key : mapOfLastSyncedContactId.keySet()) {
            if (!tenantMap.containsKey(key)) {
                mapOfLastSyncedContactId.remove(key);
            }
        }
    }

    private void updateTenantLastSyncContactId(final long lastContactSyncId) {
        // Keyed by partition_id, which is the key addTenantToMapOfLastSyncedContactId looks up.
        mapOfLastSyncedContactId.put(partition_id, lastContactSyncId);
    }

    /**
     * Opens a connection to the VCC customer database; returns null when the
     * tenant uses the main database.
     *
     * @return
     * @throws SQLException
     */
    public ODBCAccess getVccCustomerODBCAccess() throws SQLException {
        // Callers open this in try-with-resources, which skips close when the resource is null, as
        // it is for a main-database tenant.
        ODBCAccess odbcAccess = null;
        if (!use_main) {
            return ODBCAccessFactory.createVccCustomer(this.getDomain_id());
        }
        return odbcAccess;
    }

    /**
     * Removes the contacts linked to SCC from SOLR.
     */
    private void deleteLinkedContactsFromSOLR() {
        // The map values are SCC person ids gathered by getSCCGuidForLinkedContact, and Solr
        // documents with those ids are deleted for this domain. The field is used directly, so
        // getSolrConnection must already have created it.
        if(tenantContacts.getMapOfSccContacts().isEmpty()){
            return;
        }
        LOGGER.debug("deleteLinkedContactsFromSOLR count: {}", tenantContacts.getMapOfSccContacts().size());
        Collection<String> deleteIdList = tenantContacts.getMapOfSccContacts().values();
        lvSolrConnection.deleteContacts(domain_id,new ArrayList<>(deleteIdList));
    }

    public DBHostInfo getServerInfo(){
        return new DBHostInfo(getDb_host(), getDb_port(), getDb_name(), use_main);
    }

    /**
     * Loads the custom field and number field definitions of this tenant from
     * crm_field_info and crm_number_info. Skipped when crm_field_info does not exist.
     */
    private void loadContactsCustomFieldsFromVCC() {
        // Field definitions are stored by their type column, which loadContactInformation later
        // uses to name each crm_data and crm_numbers row. A bad row is logged and skipped without
        // stopping the rest.
        LOGGER.debug("");
        LOGGER.debug(" Loading Contacts Custom Fields for this tenant from VCC");
        LOGGER.debug("");

        try (ODBCAccess odbcAccess = this.getVccCustomerODBCAccess();) {
            // check existence of table: crm_field_info
            odbcAccess.CreatePrepareStatement("SHOW TABLES LIKE 'crm_field_info'");
            ResultSet r = odbcAccess.Select();
            if (r == null || !r.next()) {
                if (null != r) {
                    r.close();
                }
                LOGGER.debug("WARNING: crm_field_info does not exists while social settings are enabled. Skipping contacts for this tenant {}", this.getName());
                return;
            }

            // LOAD crm_field_info
            String lvQuery = "SELECT * FROM crm_field_info WHERE partition_fk = ?";
            LOGGER.info("      Vcc field info quuery[{}]", lvQuery);
            odbcAccess.CreatePrepareStatement(lvQuery);
            odbcAccess.SetField(1, partition_id);
            r = odbcAccess.Select();
            while (r.next()) {
                try {
                    long type = r.getLong("type");
                    String name = r.getString("name");
                    String id = r.getString("id");
                    tenantContacts.addCustomField(type, name, id);
                } catch (Exception e) {
                    LOGGER.error(" Error loading custom fields", e);
                }
            }
            r.close();

            // LOAD crm_number_info
            lvQuery = "SELECT * FROM crm_number_info WHERE partition_fk = ?";
            LOGGER.info("      Vcc number info query[{}]", lvQuery);
            odbcAccess.CreatePrepareStatement(lvQuery);
            odbcAccess.SetField(1, partition_id);
            r = odbcAccess.Select();
            while (r.next()) {
                try {
                    long type = r.getLong("type");
                    String name = r.getString("name");
                    String id = r.getString("id");
                    tenantContacts.addContactNumber(type, name, id);
                } catch (Exception e) {
                    LOGGER.error("Error loading custom fields", e);
                }
            }
        } catch (Exception e) {
            LOGGER.error("Exception in loadContactsCustomFieldsFromVCC", e);
        }

        LOGGER.debug("Vcc custom fields loaded crm count: {} results: {}", new Object[]{tenantContacts.getMapOfCustomFields().size(), tenantContacts.getMapOfCustomFields()});
    }


    /**
     * Loads the next batch of contact ids from the main crm table, ordered by
     * modification time and id, starting after the last synced position.
     * @return
     */
    private List<VccCrmContact> loadContactsByIDs() {
        // Keyset paging on (modified, id). With a cursor of modified 1000 and id 42, the query
        // returns rows at modified 1000 with id above 42 and all rows modified after 1000, oldest
        // first. If the batch ends at (1005, 77), the next call resumes there.
        long timeStamp = syncTimeInfo.getLastContactSyncedTime();
        List<VccCrmContact> mainCIDList = new ArrayList<>();

        // A main-database tenant has no partition crm table, so it yields no contacts.
        if (use_main) {
            return mainCIDList;
        }

        // Load from table only, and insert to list
        String tableId = "";
        tableId = "partition_" + this.partition_id + "_crm";
        LOGGER.debug("");
        LOGGER.debug(" - tableid for this tenant {}", tableId);
        String limit = "500";

        // Keeps the 500 default when the configured maximum cannot be read.
        try {
            limit = String.valueOf(StartupProperties.getInstance().getMaxNumberOfContacts());
        } catch (Exception e) {
            LOGGER.error("Exception in loadContactsByIDs",e);
        }
        try (ODBCAccess odbcAccess = this.getVccCustomerODBCAccess()) {
            // Snapshot of the id cursor before this batch, used by setFailureTS and the catch in
            // loadAllContactIdsByTimeStamp to rewind.
            lastIdSuccessSynced = lastIdSynced;
            String lvQuery = "SELECT id AS contactID, modified, created_time  FROM " + tableId + " WHERE (modified = ? AND id > ?) OR (modified > ?) ORDER BY modified ASC, id LIMIT " + limit;
            LOGGER.debug("old lastIdSynced/lastContactSyncedTS[{}/{}]", lastIdSynced, syncTimeInfo.getLastContactSyncedTime());
            LOGGER.debug("");
            LOGGER.info("Vcc contact ids query[{}]", lvQuery);
            odbcAccess.CreatePrepareStatement(lvQuery);
            odbcAccess.SetField(1, timeStamp);
            odbcAccess.SetField(2, lastIdSynced);
            odbcAccess.SetField(3, timeStamp);
            ResultSet r = odbcAccess.Select();
            long modified = -1;
            long contactId = -1;
            long createdTime = -1;
            while (r.next()) {
                batchCount++;
                try {
                    modified = r.getLong("modified");
                    contactId = r.getLong("contactID");
                    createdTime = r.getLong("created_time");
                    // The time cursor follows the largest modified value seen. A negative id still
                    // moves the time cursor and still counts in batchCount, but does not move
                    // lastIdSynced.
                    if (timeStamp < modified) {
                        timeStamp = modified;
                    }
                    if (contactId < 0) {
                        LOGGER.debug(" -> Ignore contactId[{}] from Vcc table[{}]", contactId, tableId);
                        continue;
                    }
                    LOGGER.debug(" -> Loading contactId[{}] modified[{}] createdTime[{}] from Vcc table[{}]", contactId, modified, createdTime,tableId);
                    lastIdSynced = contactId;
                    mainCIDList.add( new VccCrmContact(contactId, createdTime, modified) );
                } catch (Exception e) {
                    LOGGER.error(" Exception in loading contact ", e);
                }
            }
            // The shared map keeps the id only when the time cursor did not move. With a start at
            // 1000, a batch where every row is at 1000 stores the last id, while a batch reaching
            // 1001 stores -1.
            if(timeStamp == syncTimeInfo.getLastContactSyncedTime()) {
                updateTenantLastSyncContactId(lastIdSynced);
            } else {
                updateTenantLastSyncContactId(UNKNOWN_CONTACT_ID);
            }
            syncTimeInfo.setLastContactSyncedTime(timeStamp);
            LOGGER.debug("new lastIdSynced/lastContactSyncedTS[{}/{}]", lastIdSynced, syncTimeInfo.getLastContactSyncedTime());
        } catch (Exception e) {
            LOGGER.error("Exception in loadContactsByIDs",e);
        }
        LOGGER.debug(" -> New contacts loaded from Vcc main table[{}]: size: {}",tableId , mainCIDList.size());
        return mainCIDList;
    }


    private void loadAllContactIdsByTimeStamp() {

        List<VccCrmContact> mainCIDList = loadContactsByIDs();
        List<VccCrmContact> notesCIDList = loadContactsByNotes();

        boolean hasContacts = mainCIDList != null && mainCIDList.size() > 0;
        boolean hasContactNotes = notesCIDList != null && notesCIDList.size() > 0;

        if (hasContacts || hasContactNotes) {
            startSolrConnection(true);
        }
        try {
            if (hasContacts) {

                // collect linked SCC contacts
                getSCCGuidForLinkedContact(mainCIDList);

                // CHECK SOLR and add to contacts
                combineAndCheckSOLR(mainCIDList);

                // release memory of main list.
                mainCIDList.clear();
                mainCIDList = null;
            }

            if (hasContactNotes) {
                // CHECK SOLR and add to contacts
                combineAndCheckSOLR(notesCIDList);

                // release memory of notes list.
                notesCIDList.clear();
                notesCIDList = null;
            }

        } catch (Exception e) {
            LOGGER.error("WARNING: Exception in loadAllContactIdsByTimeStamp()",e);
            // Rewinds both id cursors to the batch start and the time cursors through
            // resetQuerySyncedTime, so the same rows are read again on the next call.
            lastIdSynced = lastIdSuccessSynced;
            lastNotesIdSynced = lastNotesIdSuccessSynced;
            syncTimeInfo.resetQuerySyncedTime();
        }

        LOGGER.debug(" -> Total new contacts loaded : {}", tenantContacts.getMapOfContacts().size());
        LOGGER.debug(" -> Total existing contacts loaded : {}", tenantContacts.getMapOfExistingContacts().size());
    }


    private void combineAndCheckSOLR(List<VccCrmContact> cidList) {

        if (hasRecord) {
            for (VccCrmContact vccContact : cidList) {
                checkSOLRAndAddContact(vccContact);
            }

        } else {
            for (VccCrmContact vccContact : cidList) {
                checkAndAddContact(vccContact);
            }
        }
    }

    private void getSCCGuidForLinkedContact(List<VccCrmContact> cidList) {
        // One SCC lookup per contact. Only contacts with a linked SCC person are recorded, and
        // processMainContactsByTimeStamp then deletes those SCC ids from Solr.
        if(cidList == null || cidList.size() == 0){
            return;
        }
        if(sccTenantId == -1){
           LOGGER.debug("Scc tenantId not available");
           return;
        }
        for (VccCrmContact contact : cidList) {
            long vccContactId = contact.getContactId();
            String sccContactId = Five9SoldaRex.getInstance().getSCCPersonIdByVCCContactId(vccContactId, getDomain_id());
            if(sccContactId != null){
                tenantContacts.addSccContactId(vccContactId, sccContactId);
            }
        }
    }


   /**
    * Used when the collection already has records.
    * 1. skip the contact if it is already added
    * 2. add it as new contact if it is not in solr, otherwise as existing contact
    *    (unless the modification time is unchanged when update by time is enabled)
    * @param vccContact
    */
    private void checkSOLRAndAddContact(VccCrmContact vccContact) {
        // The duplicate check lets a contact found through both the main table and the notes table
        // be handled once. With update-by-time on, a VCC time of 5000 against a Solr
        // modification_time of 5000 is skipped, while 5001 becomes an existing contact. Notes
        // entries carry the note's last_update_time where main entries carry modified.
        if (tenantContacts.getMapOfContacts().containsKey(vccContact.getContactId())
                || tenantContacts.getExistingContacts().containsKey(vccContact.getContactId())) {
            return;
        }

        SolrDocument existingContact = this.getSolrConnection().checkContactInSolr(domain_id, zookeeperURL,
            vccContact.getContactId());
        if (existingContact == null) {
            tenantContacts.addContact(vccContact);
        } else {
            if(HAS_UPDATE_BY_TIME) {
                long modifiedTS = Utilities.longVal(existingContact.getFieldValue("modification_time"));
                boolean bSame = vccContact.getModifiedTime() == modifiedTS;
                LOGGER.debug("Contact modified TS for contactId[{}] - Vcc_ts{}SOLR_ts [{}/{}]", vccContact.getContactId(), (bSame ? "==" : "!="), vccContact.getModifiedTime(), modifiedTS);
                if (bSame) {
                    return;
                }
            }
            tenantContacts.addExistingContact(vccContact, existingContact);
        }
    }
    /**
    * Used when the collection has no records yet; adds the contact unless it
    * is already added.
    * @param vccContact
    */
    private void checkAndAddContact(VccCrmContact vccContact){
        // Only the new-contacts map is checked, because this path never fills the existing map.
        if (tenantContacts.getMapOfContacts().containsKey(vccContact.getContactId())) {
            return;
        }

        tenantContacts.addContact(vccContact);
    }

    /**
     * Load data, numbers and notes for the contacts in tenantContacts
     *
     */
    private void loadContactInformation() {
        // Works on whatever ids are in the contacts map at call time: new contacts on the first
        // call, and existing ones after loadExistingContactInformation merges them in. Three
        // queries share one IN list: field data, phone numbers and session comments with their
        // author.
        if (use_main) {
            return;
        }
        try (ODBCAccess odbcAccess = this.getVccCustomerODBCAccess()) {
            String tableId = "partition_" + this.partition_id + "_crm_data";

            LOGGER.debug(" - Loading contact data with table[{}]",tableId);
            String lvContactIds = getContactsIdsFromContactsMap();
            // No ids means no query at all; an empty IN list would not be valid SQL.
            if (lvContactIds.isEmpty()) {
                return;
            }

            String lvQuery = "SELECT * FROM " + tableId + " WHERE crm_fk IN ( " + lvContactIds + " ) ORDER BY crm_fk";
            LOGGER.debug("");
            LOGGER.info("      lvQuery [{}]", lvQuery);
            odbcAccess.CreatePrepareStatement(lvQuery);
            ResultSet r = odbcAccess.Select();
            while (r.next()) {
                try {
                    long contactId = r.getLong("crm_fk");
                    String fieldType = r.getString("type");
                    String fieldValue = r.getString("data");
                    // The type column is read as text for storage and as a number to look up its
                    // field definition.
                    FieldData lvData = tenantContacts.getCustomField(r.getLong("type"));
                    if (lvData == null) {
                        // An unknown type clears the loaded flag so the definitions are reloaded
                        // and compared again, and the lookup is retried. A type still unknown
                        // after the reload is skipped.
                        bCustomFieldLoaded = false;
                        loadAndCheckCustomFields();
                        lvData = tenantContacts.getCustomField(r.getLong("type"));
                    }

                    if (lvData == null) {
                        continue;
                    }
                    String fieldName = lvData.getFieldName();
                    String fieldId = lvData.getFieldId();
                    tenantContacts.addContactInfo(contactId, fieldType, fieldName, fieldValue, fieldId);
                    LOGGER.debug("{}_crm_data - contactId[{}] TYPE[{}] NAME[{}] ID[{}] DATA[******]", partition_id, contactId, fieldType, fieldName, fieldId);
                } catch (Exception e) {
                    LOGGER.error(" Exception in loading contact data from table[{}].", tableId, e);
                    continue;
                }
            }
            r.close();

            // LOAD record from crm_numbers
            tableId = "partition_" + this.partition_id + "_crm_numbers";
            LOGGER.debug(" - Loading contact numbers for table[{}]", tableId);
            lvQuery = "SELECT * FROM " + tableId + " WHERE crm_fk IN ( " + lvContactIds + " ) ORDER BY crm_fk";
            LOGGER.debug("");
            LOGGER.info("      lvQuery [{}]", lvQuery);
            odbcAccess.CreatePrepareStatement(lvQuery);
            r = odbcAccess.Select();
            while (r.next()) {

                try {
                    long contactId = r.getLong("crm_fk");
                    String fieldType = r.getString("type");
                    String fieldValue = r.getString("number");

                    // Number rows with an unknown type are skipped without reloading definitions.
                    FieldData lvData = tenantContacts.getNumberField(r.getLong("type"));
                    if(lvData == null){
                        continue;
                    }

                    String fieldName = lvData.getFieldName();
                    String fieldId = lvData.getFieldId();
                    tenantContacts.addContactInfo(contactId, fieldType, fieldName, fieldValue, fieldId);
                    LOGGER.debug("{}_crm_numbers - CID[{}] TYPE[{}] NAME[{}] DATA[******]", partition_id, contactId, fieldType, fieldName);

                } catch (Exception e) {
                    LOGGER.error(" Exception in loading contact numbers from table[{}] ", tableId, e);
                }
            }
            r.close();

            tableId = "account_" + this.account_id + "_session_comments";
            LOGGER.debug(" - Loading contact notes for table[{}]", tableId);
            // Joins user_cust on user_fk so each note carries the author's id and full name; a
            // comment without a matching user row is left out.
            lvQuery = "SELECT cmt.crm_fk, cmt.comments_text, cmt.last_update_time, user.id, user.full_name FROM " + tableId + " as cmt, user_cust as user " + " WHERE cmt.user_fk=user.id AND crm_fk IN ( " + lvContactIds + " ) " + " ORDER BY crm_fk";
            LOGGER.debug("");
            LOGGER.info("      lvQuery [{}]", lvQuery);
            odbcAccess.CreatePrepareStatement(lvQuery);
            r = odbcAccess.Select();
            while (r.next()) {
                try {
                    long noteContactId = r.getLong("crm_fk");
                    String noteText = r.getString("comments_text");
                    String userName = r.getString("full_name");
                    long user_id = r.getLong("id");
                    long updatedTime = r.getLong("last_update_time");

                    // Each comment row becomes a Note with a freshly generated id, the current
                    // time and the row's last_update_time, linked to its contact by the crm_fk
                    // value as text.
                    Note note = new Note(IdGenerator.generate(), domain_id, "",
                            noteText, System.currentTimeMillis(), updatedTime, String.valueOf(noteContactId), userName);
                    note.setAgentId(String.valueOf(user_id));
                    // add note to ContactInfo object
                    tenantContacts.addNoteToContact(noteContactId, note);
                } catch (Exception e) {
                    LOGGER.error(" Exception in loading contact notes from table[{}]",tableId, e);
                }

            }

        } catch (Exception e) {
            LOGGER.error("Exception in loadContactInformation ", e);
        }
    }

    // comma separated list of the contact ids in the contacts map
    private String getContactsIdsFromContactsMap() {
        // Joins the map keys with ", ", e.g. keys 7, 12 and 30 give "7, 12, 30", for the IN lists
        // in loadContactInformation.
        StringBuilder lvRes = new StringBuilder();
        if (tenantContacts.getMapOfContacts().isEmpty()) {
            return "";
        }
        boolean bStarted = false;
        for (Map.Entry<Long, ContactInfo> entry : tenantContacts.getMapOfContacts().entrySet()) {
            if (!bStarted) {
                lvRes.append(entry.getKey().toString());
                bStarted = true;
            } else {
                lvRes.append(", ").append(entry.getKey().toString());
            }
        }
        return lvRes.toString();
    }

    /**
     * send contacts to solr
     */
    private boolean sendContactsToSOLR() {
        // Sends the whole new-contacts map in one call. The last argument is false here and true
        // for existing contacts in sendExistingContactsToSOLR.
        LOGGER.debug("->SendingContactsToSOLR<- count: {}", tenantContacts.getMapOfContacts().size());
        return this.getSolrConnection().insertContacts(domain_id, zookeeperURL, tenantContacts.getMapOfContacts(), false);
    }

    private void deleteSolrConnection(){
        this.getSolrConnection().deleteConnection();
    }

    /**
     * Deletes the contacts in the deleted contacts map from SOLR.
     */
    private boolean deleteContactsInSOLR() {
        // No deletions counts as success, so processDeletedContacts does not rewind. Passing false
        // starts the connection without refreshing hasRecord.
        if (tenantContacts.getMapOfDeletedContacts().isEmpty()) {
            return true;
        }

        this.startSolrConnection(false);
        LOGGER.debug("->deleteContactsInSOLR<- count: {}", tenantContacts.getMapOfDeletedContacts().size());
        List<String> ids = new ArrayList<>();
        // Solr ids are the VCC contact ids as decimal strings.
        for (Map.Entry<Long, Long> entry : tenantContacts.getMapOfDeletedContacts().entrySet()) {
            try {
                String contactId = entry.getKey().toString();
                ids.add(contactId);
            } catch (Exception e) {
                LOGGER.error(" Deleting contacts cannot retrieve deleted contacts :", e);
            }
        }
        return this.getSolrConnection().deleteContacts(domain_id, ids);
    }


    /**
     * Send Existing contacts, contacts that already in the solr
     */
    private boolean sendExistingContactsToSOLR() {

        // The new contacts were already sent, so the map is emptied and refilled with the existing
        // ones, which lets loadContactInformation and the SCC update reuse the same map.
        tenantContacts.clearMapOfContacts();
        // load existing contact information from VCC and update SCC
        // regardless of successful insertion into SOLR or not.
        loadExistingContactInformation();
        updateExistingContactInSCC();

        if(tenantContacts.getMapOfContacts().isEmpty()){
           LOGGER.debug("NO EXISTING CONTACTS TO UPDATE");
           return true;
        }
        LOGGER.debug("");
        LOGGER.debug(" ->SendingExistingContactsToSOLR<- count: {}", tenantContacts.getMapOfContacts().size());
        return this.getSolrConnection().insertContacts(domain_id, zookeeperURL, tenantContacts.getMapOfContacts(), true);
    }


    private void loadExistingContactInformation() {
        // Copying the existing contacts into the main map is what puts their ids into the IN list
        // built by loadContactInformation.
        tenantContacts.getMapOfContacts().putAll(tenantContacts.getExistingContacts());
        loadContactInformation();

        // load account information from the existing solr document
        for (Map.Entry<Long, ContactInfo> storedDoc : tenantContacts.getMapOfContacts().entrySet()) {
            long contactId = storedDoc.getKey();
            ContactInfo contactInfo = storedDoc.getValue();
            SolrDocument solrDoc = contactInfo.getExistingSolrDoc();
            List<SolrDocument> childDocs = solrDoc.getChildDocuments();
            if (childDocs == null){
                continue;
            }
            for (SolrDocument childDoc : childDocs){
                String objtype = Utilities.stringVal(childDoc.getFieldValue("objtype"));
                if ("account".equalsIgnoreCase(objtype)) {
                    String type = Utilities.stringVal(childDoc.getFieldValue("type"));
                    if("None".equals(type)){
                        continue;
                    }
                    AuthorAccount account = new AuthorAccount();
                    account.setAuthorId(Utilities.stringVal(solrDoc.getFieldValue("id")));
                    account.setType(type);
                    account.setHandleName(Utilities.stringVal(childDoc.getFieldValue("handle_name")));
                    account.setHandleId(Utilities.stringVal(childDoc.getFieldValue("handle_id")));
                    account.setImageURL(Utilities.stringVal(childDoc.getFieldValue("image_url")));
                    // A bad update_time or relation value is logged and the account is still added
                    // without it.
                    try {
                        account.setUpdateTime(Utilities.longVal(childDoc.getFieldValue("update_time")));
                    } catch (Exception e) {
                        LOGGER.error(e.getMessage(), e);
                    }
                    try {
                        account.setRelation(Utilities.intVal(childDoc.getFieldValue("relation")));
                    } catch (Exception e) {
                        LOGGER.error(e.getMessage(),e);
                    }
                    account.setProfileURL(Utilities.stringVal(childDoc.getFieldValue("profile_url")));
                    tenantContacts.addAccountToContact(contactId, account);
                }
            }

        }

    }


    private void updateExistingContactInSCC(){
        // The email custom field is fetched once per call, and then each contact costs one SCC
        // lookup; contacts without a linked SCC person are only logged.
        if(tenantContacts.getMapOfContacts().isEmpty()){
           LOGGER.debug("NO EXISTING CONTACTS TO UPDATE in SCC");
           return;
        }
        if(sccTenantId == -1){
           LOGGER.debug("Scc tenantId not available");
           return;
        }

        String emailCustomField = Five9Sync.getInstance().getEmailCustomField(getDomain_id());

        for (Map.Entry<Long, ContactInfo> entry : tenantContacts.getMapOfContacts().entrySet()) {
            long contactId = entry.getKey();
            ContactInfo lvContact = entry.getValue();
            String sccContactId = Five9SoldaRex.getInstance().getSCCPersonIdByVCCContactId(contactId, getDomain_id());
            if(!StringUtils.isEmpty(sccContactId)) {
                Five9SoldaRex.getInstance().updateSccContactById(sccContactId, lvContact.getContactInfoList(), emailCustomField, getDomain_id(),tenantContacts.getMapOfCustomFieldsForSCC());
            } else {
                LOGGER.debug("SCC personId not found VCC contact Id : {}", contactId);
            }
        }
    }

    // returns the crm_deleted table name if it exists, otherwise null
    private String getDeletedContactsTableName() {
        // A main-database tenant has no partition tables, so there is nothing to check.
        if (use_main) {
            return null;
        }
        String tableId = null;
        try (ODBCAccess odbcAccess = this.getVccCustomerODBCAccess()) {
            tableId = "partition_" + this.partition_id + "_crm_deleted";
            // Check if crm_deleted exist
            odbcAccess.CreatePrepareStatement("SHOW TABLES LIKE '" + tableId + "'");
            ResultSet r = odbcAccess.Select();
            if (r == null || !r.next()) {
                LOGGER.debug("WARNING: {} does not exists for this tableId[{}] tenantName[{}]", tableId, this.getName());
                tableId = null;
            }
        } catch (Exception e) {
            LOGGER.error("Exception getting deleted contacts.", e);
        }

        return tableId;
    }

    /**
     * Loads the next batch of deleted contacts after the last synced position.
     * @param tableId
     */
    private void loadDeletedContact(final String tableId) {
        // Clearing first makes the map hold only this batch. A null table leaves it empty, which
        // ends the processDeletedContacts loop.
        tenantContacts.getMapOfDeletedContacts().clear();
        if (tableId == null) {
            return;
        }
        long timeStamp = syncTimeInfo.getLastDeletedSyncedTime();
        LOGGER.debug("");
        LOGGER.debug("Loading deleted contacts where TS > {}", timeStamp);
        long maxBatchSize = StartupProperties.getInstance().getMaxNumberOfDeleteContacts();
        // A missing or non-positive setting falls back to batches of 500 rows.
        if (maxBatchSize <= 0) {
            maxBatchSize = 500;
        }

        try (ODBCAccess odbcAccess = this.getVccCustomerODBCAccess()) {
            lastDeletedIdSuccessSynced = lastDeletedIdSynced;
            String lvQuery = null;
            // Once an id cursor exists, paging is keyset on (deleted, id): cursor (2000, 15)
            // returns rows at 2000 with id above 15, then later ones. Without it, rows strictly
            // after the time cursor are read.
            if (lastDeletedIdSynced > 0) {
                lvQuery = "SELECT id, deleted  FROM " + tableId + " WHERE (id > ? AND deleted = ?) OR (deleted > ?)  ORDER BY deleted,id" + " ASC LIMIT " + maxBatchSize;
            } else {
                lvQuery = "SELECT id, deleted  FROM " + tableId + " WHERE deleted > ?  ORDER BY deleted,id" + " ASC LIMIT " + maxBatchSize;
            }

            LOGGER.info("Delete contact query[{}]", lvQuery);
            odbcAccess.CreatePrepareStatement(lvQuery);
            if (lastDeletedIdSynced > -1) {
                odbcAccess.SetField(1, lastDeletedIdSynced);
                odbcAccess.SetField(2, timeStamp);
                odbcAccess.SetField(3, timeStamp);
            } else {
                odbcAccess.SetField(1, timeStamp);
            }
            ResultSet r = odbcAccess.Select();
            while (r.next()) {
                try {
                    long deleteTS = r.getLong("deleted");
                    long contactId = r.getLong("id");
                    // Here the id cursor moves even for negative ids that are then skipped.
                    lastDeletedIdSynced = contactId;
                    if (deleteTS > timeStamp) {
                        timeStamp = deleteTS;
                    }

                    if (contactId < 0) {
                        LOGGER.debug(" -> Ignore deleted contactId[{}] - deleteTS[{}]", contactId, deleteTS);
                        continue;
                    }
                    LOGGER.debug(" -> Loading deleted contactId[{}] - deleteTS[{}]", contactId, deleteTS);
                    tenantContacts.addDeletedContact(contactId);
                } catch (Exception e) {
                    LOGGER.error(" Exception in loading deleted contact", e);
                }
            }
            syncTimeInfo.setLastDeletedSyncedTime(timeStamp);
            LOGGER.debug("");
            LOGGER.debug("new lastDeletedSyncedTime: {}, lastDeletedIdSynced: {}", syncTimeInfo.getLastDeletedSyncedTime(), lastDeletedIdSynced);

        } catch (Exception e) {
            LOGGER.error("Exception in loading deleted contacts",e);
        }
        LOGGER.debug("");
        LOGGER.debug(" -> Total deleted contacts loaded : {}", tenantContacts.getMapOfDeletedContacts().size());
    }

    private boolean checkCustomFields() {
        LOGGER.debug("");
        LOGGER.debug(" Checking custom fields");
        LOGGER.debug("");
        boolean res;
        try {
            // if scc map is empty, reload from vcc
            if(tenantContacts.checkSccMap()){
               LOGGER.debug(" scc table is empty for this tenant, reload all the data from vcc");
               return true;
            }
            res = tenantContacts.checkFields();
        } catch (Exception e) {
            LOGGER.error("EXCEPTION CHECKING CUSTOM FIELDS",e);
            res = true;
        }
        return res;
    }



    /**
     * Runs one sync pass: custom fields, changed contacts, deleted contacts and
     * cleanup; the sync time is stored and the solr connection released at the end.
     */
    private void processVccContacts() {
        // The finally block saves the cursors (subject to the throttle), clears the maps and
        // releases the Solr connection whatever happened in the steps.
        batchCount = 0;
        bCustomFieldLoaded = false;

        tenantContacts.clearMaps();
        if (bRefreshSyncTime) {
            LOGGER.debug(" Retrieving info from contactsync table.");
            syncTimeInfo = Five9Sync.getInstance().getLastSyncedTime(partition_id);
            bRefreshSyncTime = false;
        }

        try {
            // Runs before any customer query; if it throws, the pass goes straight to the finally
            // block.
            ODBCAccessFactory.checkVccCustomer(this.getDomain_id(), this.getServerInfo());

            // 1) load custom fields first
            loadAndCheckCustomFields();

            // 2) load contacts iDs with timestamp
            LOGGER.debug("Start loading contacts - TIMESTAMP[{}]",syncTimeInfo.getLastContactSyncedTime());

            processMainContactsByTimeStamp();
            LOGGER.debug(" CONTACTS LOADED {}",batchCount);


            // 3) load deleted contacts with timestamp and delete them
            String tableId = this.getDeletedContactsTableName();
            // A null table is still passed on: processDeletedContacts then finds no rows, and
            // cleanupDeletedContacts returns at once.
            if(tableId == null){
               LOGGER.debug("Deleted contacts table does not exist");
            }
            processDeletedContacts(tableId);

            //4) Process deletion for deleted contacts
            cleanupDeletedContacts(tableId);

        } catch (Exception ex) {
            LOGGER.error("Exception in processing",ex);
        } finally {
           // update sync table with timestamp
            updateSyncTimeInfoEx();
            tenantContacts.clearMaps();
            deleteSolrConnection();
        }

    }

    private boolean isActiveDataCenter() {
        // The comparison ignores case, and an unknown active location counts as not active, so
        // only a matching data center purges deleted rows.
        String activeLocation = Five9Sync.getInstance().getTenantLocation(getDomain_id(), getPartition_id());
        String location = StartupProperties.getInstance().getLocation();
        boolean result = false;
        if(activeLocation != null){
            result = activeLocation.equalsIgnoreCase(location);
        }
        LOGGER.debug("Checking if active provider is in the same datacenter: location=[{}], activeLocation=[{}]. Result=[{}]",location, activeLocation, result);
        return result;
    }

    private void processDeletedContacts(final String tableId) {
        // The loop stops on the stop flag, once the accumulated rows reach the batch cap, on an
        // empty batch, or on a Solr failure after rewinding. It also stops after the loop-count
        // limit when the last batch was short. With limit 500 and 3 loops, full 500-row batches
        // keep going past loop 3, while a 200-row batch on loop 3 ends it.
        long limit = StartupProperties.getInstance().getMaxNumberOfDeleteContacts();
        long maxBatchSize = StartupProperties.getInstance().getMaxDeleteContactBatchSize();
        int maxLoopPass = StartupProperties.getInstance().getMaxLoopCount();
        int loopCount = 0;

        int deleteBatchCount = 0;
        boolean bSolrUpdate = true;

        while (!bStopSync) {
            if (deleteBatchCount >= maxBatchSize) {
                LOGGER.debug(" Deleted contact processing reaches limit of {}", maxBatchSize);
                break;
            }

            // load deleted contacts with timestamp
            loadDeletedContact(tableId);

            int curCount = tenantContacts.getMapOfDeletedContacts().size();
            if (curCount <= 0) {
                LOGGER.debug(" There is no deleted contact to process!");
                break;
            }
            bSolrUpdate = deleteContactsInSOLR();
            // SCC deletions are attempted even when the Solr deletion failed.
            deleteLinkedContactFromSCC();
            if(!bSolrUpdate){
               setFailureDeleteTS();
               LOGGER.debug("Failed to remove deleted contacts from SOLR ; rollback to lastDeletedSyncedTime[{}]",syncTimeInfo.getLastDeletedSyncedTime());
               break;
            }
            resetFailureDeleteTS();

            deleteBatchCount += curCount;
            loopCount++;

            if ((loopCount >= maxLoopPass) && (curCount < limit)) {
                LOGGER.debug(" Stop deleted contact processing loop due to delete contacts max loop[{}]", maxLoopPass);
                break;
            }
        }
    }



    /**
     * Cleanup deleted contacts from VCC side once all the data centers have
     * synced this data.
     */
    private void cleanupDeletedContacts(final String tableId) {

        // Purging needs, in order: no stop signal, an existing deleted table, cleanup enabled for
        // this partition, this data center active, and a partition database.
        if (bStopSync) {
            LOGGER.debug("Synchronization has been signaled to stop, not processing deleted contacts");
            return;
        }

        if (tableId == null) {
            return;
        }

        StartupProperties startupProperties = StartupProperties.getInstance();
        if(!startupProperties.isDeletedContactsCleanupEnabledForPartition(getPartition_id())){
            LOGGER.debug("Deleted contacts cleanup is disabled");
            return;
        }
        if(!isActiveDataCenter()){
            return;
        }

        if (use_main) {
            return;
        }

        try (ODBCAccess odbcAccess = this.getVccCustomerODBCAccess();) {
            // A non-positive least synced time is treated as unknown, and nothing is removed.
            long leastSyncedTime = Five9Sync.getInstance().getLeastSyncedTimeForAllDataCenters(getPartition_id());
            if(leastSyncedTime <= 0){
               LOGGER.warn("Failed to identify safe deletion interval.");
               return;
            }

            long maxBatchSize = startupProperties.getDeletedContactsCleanupBatchSize();
            // Removes at most the batch size per statement, oldest deleted first, and never
            // touches the row with id -1.
            String lvQuery = "DELETE FROM " + tableId + " WHERE id != -1 AND (modified < ? AND created_time < ? AND deleted < ?)  ORDER BY deleted LIMIT ?";

            LOGGER.info("Delete contact query[{}]", lvQuery);

            // The bound is the least synced time across data centers minus the keep duration. A
            // least synced time of 1000000000 ms and a one-hour keep give 996400000; a row goes
            // only when its modified, created_time and deleted values are all below that.
            long purgeWindowUpperBound = Instant.ofEpochMilli(leastSyncedTime)
                    .minus(startupProperties.getDeletedContactsCleanupKeepDuration())
                    .toEpochMilli();

            // The counter starts at 1 and increases after each statement, so a loop limit of 3
            // allows exactly three DELETEs. A statement removing fewer rows than the batch size
            // means nothing older remains, and the loop ends.
            int loopCounter = 1;
            boolean continueProcessing = true;
            do {
                odbcAccess.CreatePrepareStatement(lvQuery);
                odbcAccess.SetField(1, purgeWindowUpperBound);
                odbcAccess.SetField(2, purgeWindowUpperBound);
                odbcAccess.SetField(3, purgeWindowUpperBound);
                odbcAccess.SetField(4, maxBatchSize);
                int numRows = odbcAccess.InsertUpdate();
                LOGGER.debug("Cleaned up {} deleted rows in loop {}.", numRows, loopCounter);
                ++loopCounter;

                if (bStopSync) {
                    LOGGER.debug("Synchronization has been signaled to stop, exiting");
                    continueProcessing = false;
                } else if (numRows < maxBatchSize) {
                    continueProcessing = false;
                } else if (loopCounter > startupProperties.getDeletedContactsCleanupMaxLoopCount()) {
                    LOGGER.debug("Reached maximum loop count limit for deleted rows cleanup");
                    continueProcessing = false;
                }
            } while (continueProcessing);

        } catch (Exception e) {
            LOGGER.error("Exception in loading deleted contacts.");
        }
    }

    private void updateSyncTimeInfo() {
        // The batch size is written only when non-zero and different from the stored one, so
        // passes that read nothing keep the last real size. The record is saved by partition id.
        syncTimeInfo.setLastBatchCommittedTime(System.currentTimeMillis());
        syncTimeInfo.updateSuccessTS();
        if (batchCount > 0 && syncTimeInfo.getLastBatchSizeCommitted() != batchCount) {
            syncTimeInfo.setLastBatchSizeCommitted(batchCount);
        }
        Five9Sync.getInstance().updateLastSynced(partition_id, syncTimeInfo);
    }

    private void updateSyncTimeInfoEx() {
        // Limits writes to the sync store. With a throttle of 60000, a last update at 100000 and a
        // call at 130000, the write is skipped; a call at 170000 writes. It runs after every loop
        // iteration and again at the end of a pass.
        long timestamp = System.currentTimeMillis();
        long throttle = StartupProperties.getInstance().getUpdateTimestampThrottle();
        if(timestamp - lastUpdateTimestamp > throttle) {
            LOGGER.info("Updating timestamp. Current time: {}, last timestamp: {}, allowed difference: {}, actual difference: {}",
                    timestamp, lastUpdateTimestamp, throttle, timestamp - lastUpdateTimestamp);
            lastUpdateTimestamp = System.currentTimeMillis();
            updateSyncTimeInfo();
        }
        else {
            LOGGER.warn("Skipping update timestamp. Current time: {}, last timestamp: {}, allowed difference: {}, actual difference: {}",
                    timestamp, lastUpdateTimestamp, throttle, timestamp - lastUpdateTimestamp);
        }
    }

    private void deleteLinkedContactFromSCC(){
       // Each deleted id is removed from SCC separately, so one failure is logged and the rest
       // still go.
       if (sccTenantId == -1) {
          return;
       }
       for (Map.Entry<Long, Long> entry : tenantContacts.getMapOfDeletedContacts().entrySet()) {
        try {
            Long contactId = entry.getKey();
            Five9SoldaRex.getInstance().deleteContactFromScc(contactId, getDomain_id());
            LOGGER.debug("Linked Scc contact deleted {}", contactId);
        } catch (Exception e) {
            LOGGER.error(" Deleting contacts cannot retrieve deleted contacts :", e);
        }
    }
    }

    private void loadAndCheckCustomFields(){
        // Runs once per pass unless the flag is cleared, which processVccContacts does at the
        // start and loadContactInformation does on an unknown type. SCC fields are loaded before
        // the VCC ones so checkCustomFields can compare them.
        if (bCustomFieldLoaded) {
            return;
        }
        LOGGER.debug("** loading SCC custom fields.");
        ConcurrentMap<Long, String> sccFieldsMap = Five9Sync.getInstance().loadContactsCustomFieldsFromSCC(domain_id);
        tenantContacts.setMapOfSccFields(sccFieldsMap);

        LOGGER.debug("** loading VCC custom fields.");
        this.loadContactsCustomFieldsFromVCC();

        LOGGER.debug("** Check VCC custom fields against SCC custom fields.");
        boolean needUpdate = checkCustomFields();
        if (needUpdate) {
            LOGGER.debug("  Need to update SCC custom fields.");
            Five9Sync.getInstance().updateSccCustomFields(domain_id, tenantContacts.getMapOfCustomFields());
        } else {
           LOGGER.debug("  No need to update SCC custom fields.");
        }
        bCustomFieldLoaded = true;
    }

    private boolean processMainContactsByTimeStamp() {
        // The loop ends on the stop flag, when batchCount reaches the cap, on an empty batch,
        // after a batch that hits the limit or loop rules, or on a Solr failure that reports
        // errors. Each iteration's finally clears the maps and saves the cursors.
        int count = 0;
        boolean bSuccess = false;

        long limit = StartupProperties.getInstance().getMaxNumberOfContacts();
        long maxBatchSize = StartupProperties.getInstance().getMaxContactBatchSize();
        int maxLoopPass = StartupProperties.getInstance().getMaxLoopCount();

        goNext = true;
        int newContacts = 0;
        int existingContacts = 0;
        int totalCount = 0;
        loopStarted = false;

        while (goNext && !bStopSync) {

            if (batchCount >= maxBatchSize) {
                LOGGER.debug(" Contact processing reaches limit of {} ", maxBatchSize);
                return true;
            }
            count++;
            try {
                LOGGER.debug("** Loading contacts loopCount[{}] mainTS/noteTS[{}/{}]",count, syncTimeInfo.getLastContactSyncedTime(), syncTimeInfo.getLastNotesSyncedTime());

                this.loadAllContactIdsByTimeStamp();
                newContacts = tenantContacts.getMapOfContacts().size();
                existingContacts = tenantContacts.getMapOfExistingContacts().size();
                totalCount = newContacts + existingContacts;
                // Runs before the empty check, so Solr documents for linked SCC people found in
                // this batch are removed even when nothing else is sent.
                deleteLinkedContactsFromSOLR();
                if (totalCount <= 0) {
                    LOGGER.debug(" There is no contact found. No sync needed!");
                    bSuccess = true;
                    return bSuccess;
                }
                // The total can pass the limit because the main and notes queries each return up
                // to the limit. With limit 500 and 3 loops: a total of 600 stops after this batch,
                // a total of 200 on loop 3 stops, and exactly 500 on loop 3 continues.
                if(totalCount > limit || (count >= maxLoopPass && totalCount < limit)) {
                    LOGGER.debug(" Stop contact processing loop  due to contacts limit[{}], or max loop[{}]",totalCount,maxLoopPass);
                    goNext= false;
                    bSuccess =true;
                }
                LOGGER.debug(" Total items loaded {}",totalCount);
                boolean bSyncSuccess = true;

                if(newContacts > 0) {
                    LOGGER.debug(" Loading contact details for new ones ");
                    this.loadContactInformation();
                    bSyncSuccess = this.sendContactsToSOLR();
                    // Once a limit stop has set bSuccess to true, a send result no longer changes
                    // it.
                    if(!bSuccess) {
                        bSuccess = bSyncSuccess;
                    }
                    // rollback ts
                    if(!bSyncSuccess && this.getSolrConnection().getErrorNum() > 0){
                       setFailureTS();
                       LOGGER.debug("Failed to sync contacts(N) to SOLR rollback to lastIdSynced[{}] and syncTS[{}]",lastIdSynced,syncTimeInfo.getLastContactSyncedTime());
                       return bSuccess;
                    }
                }

                if(existingContacts > 0) {
                   LOGGER.debug(" Loading contact details for existing ones...");
                    bSyncSuccess = this.sendExistingContactsToSOLR();
                    if (!bSuccess) {
                        bSuccess = bSyncSuccess;
                    }
                   // rollback ts
                    if(!bSyncSuccess && this.getSolrConnection().getErrorNum() > 0){
                       setFailureTS();
                       LOGGER.debug("Failed to sync contacts(E) to SOLR rollback to lastIdSynced[{}] and syncTS[{}]",lastIdSynced,syncTimeInfo.getLastContactSyncedTime());
                       return bSuccess;
                    }
                }
                // bSyncSuccess holds the last send's result, so the failure streak is cleared only
                // when that send succeeded.
                if(bSyncSuccess) {
                   resetFailureTS();
                }

            } catch (Exception ex) {
                LOGGER.error("Exception in VCC contact processing loop.",ex);
            } finally {
               tenantContacts.clearMaps();
               updateSyncTimeInfoEx();
            }
            // After the first iteration, startSolrConnection stops probing the record count, so
            // hasRecord stays as it was first found.
            loopStarted = true;
        }
        return bSuccess;
    }

    private void resetFailureTS(){
        // Ends a failure streak so doTask no longer counts it toward skipping passes.
        previousFailedCount = 0;
        previousFailedSyncedTime = -1;
    }
    private void resetFailureDeleteTS(){
        previousFailedDeleteCount = 0;
        previousFailedDeleteSyncedTime = -1;
    }

    private void setFailureTS(){
       // Only the first failure of a streak records its time, so doTask's skip window runs from
       // the start of the streak.
       previousFailedCount++;
       if(previousFailedSyncedTime <= 0){
          previousFailedSyncedTime = System.currentTimeMillis();
       }
       // Rewinds the id cursors to where this batch began. resetQuerySyncedTime rewinds the stored
       // time cursors.
       lastIdSynced = lastIdSuccessSynced;
       lastNotesIdSynced = lastNotesIdSuccessSynced;
       syncTimeInfo.resetQuerySyncedTime();
    }
    private void setFailureDeleteTS(){
       // Counts toward doTask's skip threshold together with contact failures.
       previousFailedDeleteCount++;
       if(previousFailedDeleteSyncedTime <= 0){
          previousFailedDeleteSyncedTime = System.currentTimeMillis();
       }
       // Rewinds the deleted-time cursor and lastDeletedIdSynced to where this batch began.
       syncTimeInfo.resetLastDeletedSyncedTime();
       lastDeletedIdSynced = lastDeletedIdSuccessSynced;
    }


    private List<VccCrmContact> loadContactsByNotes() {
        // Contacts whose notes changed are found the same way main rows are, with the comment time
        // as the cursor. A contact with several new notes appears several times, and the later add
        // checks keep only one.
        long timeStamp = syncTimeInfo.getLastNotesSyncedTime();
        List<VccCrmContact> notesCIDList = new ArrayList<>();
        String limit = "500";
        try {
            // Keeps the 500 default when the configured maximum cannot be read.
            limit = String.valueOf(StartupProperties.getInstance().getMaxNumberOfContacts());
        } catch (Exception e) {
            LOGGER.error(e.getMessage(),e);
        }
        String tableId = null;
        try (ODBCAccess odbcAccess = this.getVccCustomerODBCAccess()) {

            long contactID = -1;
            lastNotesIdSuccessSynced = lastNotesIdSynced;
            tableId = "account_" + this.account_id + "_session_comments";
            // Keyset paging on (last_update_time, crm_fk): rows that share the last timestamp but
            // fall beyond the LIMIT are resumed after lastNotesIdSynced in the next batch.
            String lvQuery = "SELECT crm_fk, last_update_time FROM  " + tableId + "  WHERE (last_update_time = ? AND crm_fk > ?) OR (last_update_time > ?) ORDER BY last_update_time ASC, crm_fk ASC LIMIT " + limit;

            LOGGER.debug("");
            LOGGER.info("Vcc contact notes ids query[{}]", lvQuery);

            odbcAccess.CreatePrepareStatement(lvQuery);
            odbcAccess.SetField(1, timeStamp);
            odbcAccess.SetField(2, lastNotesIdSynced);
            odbcAccess.SetField(3, timeStamp);
            ResultSet r = odbcAccess.Select();

            long notesTS = -1;
            while (r.next()) {
                try {

                    contactID = r.getLong("crm_fk");
                    notesTS = r.getLong("last_update_time");
                    // Unlike the main loader, the id cursor moves even for negative ids.
                    lastNotesIdSynced = contactID;
                    if (timeStamp < notesTS) {
                        timeStamp = notesTS;
                    }
                    if (contactID < 0) {
                        LOGGER.debug(" -> Ignore note contactId[{}] from Vcc table[{}]", contactID, tableId);
                        continue;
                    }
                    LOGGER.debug(" -> Loading note contactId[{}] from Vcc table[{}]", contactID, tableId);
                    // this is to peek at the notes table to get the contacts.
                    notesCIDList.add(new VccCrmContact(contactID, System.currentTimeMillis(), notesTS));
                } catch (Exception e) {
                    LOGGER.error("EXCEPTION READING CONTACTID[{}]", contactID, e);
                    continue;
                }
            }

            syncTimeInfo.setLastNotesSyncedTime(timeStamp);
            LOGGER.debug("new lastNotesSyncedTS: {}", syncTimeInfo.getLastNotesSyncedTime());

        } catch (Exception e) {
            LOGGER.error("Exception in loadContactsByNotes",e);
        }
        LOGGER.debug(" -> New contacts loaded from Vcc notes table[{}]: {}",tableId, notesCIDList.size());
        return notesCIDList;
    }


    /**
     * The SCC tenant id is looked up while it is -1, so a failed lookup is retried on the next
     * init. The ZooKeeper URL is resolved only once because bZKChecked is set first; if both
     * sources are blank, the URL stays null and doTask only logs an error.
     */
    @Override
    public void init() {
        if (sccTenantId == -1) {
            sccTenantId = IDConvertor.getInstance().getSCCTenantId(getDomainId());
            LOGGER.debug("SCC TenantId for the tenant is {}", sccTenantId);
        }

        if (!bZKChecked) {
            bZKChecked = true;

            // a configured solr instance takes precedence
            if (ZK_INST != null && ZK_INST.trim().length() > 0) {
                zookeeperURL = ZK_INST;
                LOGGER.debug("Setting zookeeper URL for {}",getLogString());
            }

            //otherwise use the zookeeper instance from its tenant lookup
            if( zookeeperURL == null || zookeeperURL.trim().length() == 0 ) {
                zookeeperURL = Five9Sync.getInstance().loadSolrInstance(domain_id);
            }
        }
    }


    /**
     * With a threshold of 3 and a 300000 ms window: two contact failures and one delete failure
     * skip every pass until 5 minutes after the first contact failure, still saving the cursors.
     * After that, both streaks reset and the pass runs. The finally block clears the injected
     * logging context.
     */
    @Override
    public void doTask() {
        LOGGER.debug("   Begin task to load VCC contacts...");
        LoggingContext.injectVccSyncProcessorLoggingContext(this);
        try {
            int failureCount = (previousFailedCount + previousFailedDeleteCount);
            if (failureCount >= MAX_SOLR_FAIL_COUNT) {
               long ts = System.currentTimeMillis();
               if( ts <= previousFailedSyncedTime + MAX_TIME_IN_MS_TO_STOP_SYNC){
                  LOGGER.debug("Skip task to load VCC contacts. Zookeeper/SOLR might not be available.");
                  batchCount = 0;
                  this.updateSyncTimeInfoEx();
                  return;
               } else {
                  resetFailureTS();
                  resetFailureDeleteTS();
               }

            }
            if (this.zookeeperURL != null) {
                this.processVccContacts();
            } else {
                LOGGER.error("Exception: Zookeeper instance configuration is missing Please add zookeeper configuration.");
            }

        } catch (Exception e2) {
            LOGGER.error("Exception updating changes",e2);
        } finally {
            LoggingContext.clearAllContext();
        }
    }

    private long getCollectionRecord() {
        // Used only when a batch starts the connection, to decide whether per-contact Solr lookups
        // are needed.
        return this.getSolrConnection().getTotalRecords();
    }

    private void startSolrConnection(boolean bGetRecord) {
        // initSolrServer runs on every call, including after a previous pass released the
        // connection.
        this.getSolrConnection().initSolrServer();
        if (!hasCollection) {
            int nRet = this.getSolrConnection().checkAndCreateCollection();
            if (nRet > 0) {
                hasCollection = true;
            }
        }

        // Only batches that read contacts ask for the count, and only on the first iteration of
        // the main loop.
        if (bGetRecord && !loopStarted ){
            // check collection
            hasRecord = getCollectionRecord() > 0;
        }
    }

    @Override
    public String getLogString(){
       return String.format("VCC tenantName[%s] domainId[%s] partitionId[%s] zookeeperHost[%s]",getName(),getDomain_id(),getPartition_id(),this.zookeeperURL);
    }

    public void setStopState(){
        // Loops check the flag between batches, so a batch already running finishes first.
        bStopSync = true;
    }

    @Override
    public Long getPartitionId() {
        return this.partition_id;
    }

    @Override
    public Long getDomainId() {
        return this.domain_id;
    }

    @Override
    public String getZooKeeperURL() {
        return this.zookeeperURL;
    }

}
