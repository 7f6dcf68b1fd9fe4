/*
 * Pulls changed SCC authors batch by batch from the first change-tracking strategy that returns a
 * result, turns them into Solr deletions or contact upserts, and moves a persisted last-synced
 * timestamp forward. doTask wraps the run in a logging context, and processSccContacts drives the
 * loop. In each pass, checkAndLoadContactDetails sorts the batch and advances syncTimeInfo before
 * Solr is written. The shared syncTimeInfo and lvSolrConnection carry state across passes: the
 * timestamp is persisted only after a pass's Solr writes, and it is rolled back when the
 * connection reports errors. setChangeTrackingStrategies must be called before doTask.
 */
package com.soldarex.data;

import com.syratec.sync.logging.ISoldaRexProcessorLoggingContext;
import com.syratec.sync.logging.LoggingContext;
import com.syratec.sync.services.Task;
import com.soldarex.strategies.ChangeTrackingStrategy;
import com.soldarex.strategies.Cursor;
import com.soldarex.strategies.SimpleCursor;
import com.soldarex.utils.Five9SoldaRex;
import com.soldarex.utils.SolrConnection;
import com.soldarex.utils.UpdatedAuthors;
import com.dalvetec.data.SyncTimeInfo;
import com.dalvetec.utils.StartupProperties;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Migration implements Task, ISoldaRexProcessorLoggingContext {

    private static final Logger LOGGER = LogManager.getLogger(Migration.class);

    /**
     * Volatile so a stop requested from another thread is seen. The loop checks it once per pass,
     * so the batch in progress still finishes.
     */
    private volatile boolean bStopSync = false;
    /**
     * Read once when the class loads and shared by all instances. It caps the accumulated author
     * count, though the last batch can push the total past it.
     */
    private static final int maxBatchSize = StartupProperties.getInstance().getMaxContactBatchSize();
    private static final int maxLoopCount = StartupProperties.getInstance().getMaxLoopCount();
    private static final int maxContact = StartupProperties.getInstance().getMaxNumberOfContacts();
    private final long domainId;
    private final long partitionId;
    private final long tenantId;
    private final String zookeeperURL;
    /**
     * Must be set before doTask; with a null collection, loadUpdatedAuthors throws
     * NullPointerException, which doTask catches and logs.
     */
    private Collection<ChangeTrackingStrategy> changeTrackingStrategies;

    private SyncTimeInfo syncTimeInfo = new SyncTimeInfo();
    /**
     * One connection per instance. Its error count decides rollback after a failed write, and it
     * is released after the loop when any authors were loaded.
     */
    private final SolrConnection lvSolrConnection  = new SolrConnection();

    public Migration(long tenantId, long domainId, long partitionId, String zookeeperUrl) {
        this.tenantId = tenantId;
        this.domainId = domainId;
        this.partitionId = partitionId;
        this.zookeeperURL = zookeeperUrl;
    }

    public void setStopState() {
        bStopSync = true;
    }

    public Long getPartitionId() {
        return partitionId;
    }

    @Override
    public Long getTenantId() { return tenantId; }

    @Override
    public Long getDomainId() { return domainId; }

    private boolean sendContactsToSolr(ConcurrentMap<Long, ContactInfo> mapOfContacts) {
        // An empty map counts as success, so the caller's timestamp handling goes on without a
        // Solr call.
        if (mapOfContacts.isEmpty()) {
            LOGGER.debug(" empty contact list.");;
            return true;
        }

        return lvSolrConnection.insertContacts(tenantId, domainId, zookeeperURL, mapOfContacts, true);
    }

    @Override
    public void init() {}

    @Override
    public void doTask() {
        LOGGER.debug("--- Begin task to load SCC contacts ---");
        try {
            // Context is cleared in finally, so it is removed even when processing throws.
            LoggingContext.injectSoldaRexProcessorLoggingContext(this);
            if(zookeeperURL != null) {
                processSccContacts();
            } else {
                LOGGER.error("Zookeeper instance configuration is missing, Please add zookeeper configuration.");
            }
        } catch (Exception e) {
            LOGGER.error("Exception in migrating changes", e);
        } finally {
            LoggingContext.clearAllContext();
        }
    }

    private void processSccContacts() {

        Five9SoldaRex five9SoldaRex = Five9SoldaRex.getInstance();
        five9SoldaRex.getSccLastContactSyncedTime(syncTimeInfo, tenantId, partitionId);

        // currentTS holds the last value read or persisted; the loop compares against it to tell
        // whether a pass moved the timestamp.
        long currentTS = syncTimeInfo.getLastContactSyncedTime();
        Cursor cursor = new SimpleCursor(tenantId, currentTS);
        ConcurrentHashMap<Long, ContactInfo> mapOfContacts = new ConcurrentHashMap<>();

        List<String> contactListToDelete = new ArrayList<>();
        boolean bGo = true;
        Map<String, String> mapOfVCCFieldIds = null;
        int count = 0;
        int accTotal = 0;

        // Ends when a stop is requested, bGo is cleared, or accTotal exceeds maxBatchSize. With
        // maxBatchSize 500 and batches of 200, passes start at totals 0, 200 and 400, so 600
        // authors load before the check fails.
        while (bGo && !bStopSync && accTotal <= maxBatchSize) {
            ++count;

            UpdatedAuthors updatedAuthors = null;
            try {
                updatedAuthors = loadUpdatedAuthors(cursor);
            } catch (SQLException e) {
                LOGGER.error(e.getMessage(), e);
                // After the reset, updatedAuthors stays null, so the next check leaves the loop.
                syncTimeInfo.resetLastContactSyncedTime();
            }

            if (updatedAuthors == null) {
                break;
            }
            // The result carries the cursor for the next query, so each pass resumes where the
            // previous one stopped.
            cursor = updatedAuthors.getCursor();
            List<AuthorData> authorsData = updatedAuthors.getAuthors();
            if (authorsData.isEmpty()) {
                break;
            }

            // Marks the final pass: with maxLoopCount 3 and maxContact 100, a third batch of 40
            // clears bGo, while a full batch of 100 keeps going whatever the count.
            if (authorsData.size() < maxContact && count >= maxLoopCount) {
                bGo = false;
            }

            LOGGER.debug("Got SCC contactId count:{}", authorsData.size());
            accTotal += authorsData.size();

            // The field id mapping is loaded once per run, on the first non-empty batch, and
            // reused.
            if(mapOfVCCFieldIds == null) {
                mapOfVCCFieldIds = five9SoldaRex.getVCCfieldIdsFromSccDB(domainId);
            }

            // Also moves syncTimeInfo's last-synced time to the newest author timestamp, before
            // any Solr write has succeeded.
            checkAndLoadContactDetails(authorsData, contactListToDelete, mapOfContacts, mapOfVCCFieldIds);

            boolean bSyncSuccess = true;
            // Deletions run first; if they fail, this pass's upserts are skipped.
            if (!contactListToDelete.isEmpty()) {
                bSyncSuccess = deleteContactsFromSOLR(contactListToDelete);
                contactListToDelete.clear();
            }

            if (bSyncSuccess && mapOfContacts.size() > 0) {
                LOGGER.debug("Sending {} SCC contact(s) to SOLR ", mapOfContacts.size());
                bSyncSuccess = sendContactsToSolr(mapOfContacts);
                mapOfContacts.clear();
            }

            // if the contact sync time stamp updated, update the last sync timestamp;
            if (currentTS != syncTimeInfo.getLastContactSyncedTime()) {
                // Rolls back only when the connection has recorded errors. Clearing bGo makes
                // continue end the loop without persisting this pass's timestamp.
                if (!bSyncSuccess && lvSolrConnection.getErrorNum() > 0) {
                    LOGGER.debug("Failed to sync contacts to SOLR ; rollback to lastSyncedTS[{}]", syncTimeInfo.getLastContactSyncedTime());
                    syncTimeInfo.resetLastContactSyncedTime();
                    bGo = false;
                    continue;
                }
                // Remembers the value now persisted, so later checks write only when it moves
                // again.
                currentTS = syncTimeInfo.getLastContactSyncedTime();
                updateSccTS();
            }
        }

        LOGGER.debug("\tCONTACTS LOADED TOTAL: {}" , accTotal);
        // The connection is released only when at least one author was loaded.
        if (accTotal > 0 ) {
            lvSolrConnection.deleteConnection();
        }

        // Update the last contact sync time if it was not yet updated
        if (currentTS != syncTimeInfo.getLastContactSyncedTime()) {
            updateSccTS();
        }
    }

    private UpdatedAuthors loadUpdatedAuthors(Cursor cursor) throws SQLException {
        // Strategies are tried in the collection's iteration order and the first non-null result
        // wins. An SQLException from any strategy propagates without trying the rest.
        for (ChangeTrackingStrategy changeTrackingStrategy : changeTrackingStrategies) {
            UpdatedAuthors updatedAuthors = changeTrackingStrategy.loadAuthors(cursor);
            if (updatedAuthors != null) {
                return updatedAuthors;
            }
        }
        return null;
    }

    private void checkAndLoadContactDetails(List<AuthorData> batchIdList, List<String> contactListToDelete ,
                                            Map<Long, ContactInfo> mapOfContacts, Map<String, String> mapOfVCCFieldIds) {

        LOGGER.debug("SCC - Loading list of contact details ");
        // Both outputs are cleared so each call describes only this batch.
        contactListToDelete.clear();

        mapOfContacts.clear();
        Map<String, Boolean> deleteContacts = new HashMap<>();

        int contactCount = 0;
        // Starts from the current last-synced time so the value never moves backwards: authors at
        // 100 and 250 over a start of 200 leave it at 250.
        long syncTS = syncTimeInfo.getLastContactSyncedTime();
        for (AuthorData author : batchIdList) {
            if (author.getTimestamp() > syncTS) {
                syncTS = author.getTimestamp();
            }

            // Authors with a document are deleted when flagged or already mapped to a vcc contact
            // id; the map drops duplicate ids.
            if (author.hasAuthorDoc() && checkForDeletion(author)) {
                deleteContacts.put(author.getId(), true);
                continue;
            }
            // Authors without a document are skipped when Solr already holds a contact with their
            // id or email. All others are fetched for upsert.
            if ((!author.hasAuthorDoc()) &&
                    lvSolrConnection.hasContactInSolr(tenantId, domainId, zookeeperURL, author.getId(), author.getEmail()) ) {
                continue;
            }

            // contactCount rises for each author passed on to be fetched, even if the fetch yields
            // nothing.
            addContactToList(author, mapOfContacts, mapOfVCCFieldIds, contactCount++);
        }
        // Set whatever was kept, so skipped and deleted authors still advance the timestamp.
        syncTimeInfo.setLastContactSyncedTime(syncTS);

        if (deleteContacts.size() > 0) {
            contactListToDelete.addAll(deleteContacts.keySet());
        }
    }

    private boolean checkForDeletion(AuthorData author) {
        if (author.isDelete()) {
            return true;
        }
        // A positive id means a mapping exists; zero or a negative value means none.
        long vccCID = Five9SoldaRex.getInstance().getFive9IdBySccContactGuid(author.getId(), domainId);
        if (vccCID > 0) {
            LOGGER.debug("SCC contact mapping found for vccContactId[{}] sccContactId[{}] email[******]", vccCID, author.getId());
            return true;
        }

        return false;
    }

    private void addContactToList(AuthorData author, Map<Long, ContactInfo> mapOfContacts, Map<String, String> mapOfVCCFieldIds, int contactCount) {
        try {
            ContactInfo contactInfo = Five9SoldaRex.getInstance().getEachContactForTenant(tenantId, domainId, author.getId(), contactCount, mapOfVCCFieldIds);
            if (contactInfo != null) {
                // Keyed by contact id, so a repeated id keeps the later record.
                mapOfContacts.put(contactInfo.getContactId(), contactInfo);
                contactInfo.setAuthorDoc(author.hasAuthorDoc());
            }
        } catch (Exception ex) {
            LOGGER.error("Exception in querying contact details for SCC authorId[{}]", author.getId(), ex);
            // if ex, continue to next contact
        }
    }

    private void updateSccTS() {
        // The success time is marked before persisting, and a failed persist is only logged, so
        // the loop still treats the timestamp as saved.
        syncTimeInfo.updateContactSuccessTS();
        try {
            Five9SoldaRex.getInstance().updateSccLastContactSyncedTime(tenantId, partitionId, syncTimeInfo.getLastContactSyncedTime());
        } catch (Exception ex) {
            LOGGER.error("Migration.loadAndProcessContact - Exception in updating last contact synced time for SCC tenant", ex);
        }
    }

    @Override
    public String getLogString() {
        return String.format("SCC tenantId[%s] domainId[%s] partitionId[%s] zookeeperHost[%s]",
                getTenantId(), getDomainId(), getPartitionId(), zookeeperURL);
    }

    /**
     * Unlike inserts, deletion is scoped by domain only, with no tenant id passed.
     */
    private boolean deleteContactsFromSOLR(List<String> deleteIdList) {
        return lvSolrConnection.deleteContacts(domainId, zookeeperURL, deleteIdList);
    }

    @Override
    public String getZooKeeperURL() {
        return this.zookeeperURL;
    }

    public void setChangeTrackingStrategies(Collection<ChangeTrackingStrategy> changeTrackingStrategies) {
        this.changeTrackingStrategies = changeTrackingStrategies;
    }
}
