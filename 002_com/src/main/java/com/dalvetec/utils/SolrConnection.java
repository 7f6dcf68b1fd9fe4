/*
 * Wraps a SolrCloud client bound to one tenant collection and uses it to add, look up, count and
 * delete contact documents. The client is built lazily by initSolrServer from a ZooKeeper host
 * string, and the other request methods reuse that shared server field, so initSolrServer must run
 * first and deleteConnection ends it. Contacts become parent documents that may carry child
 * documents, and deletes remove both the parents by id and their child blocks by root. Listing,
 * update and query requests pass through setCredentials. Most failures are logged and reported as
 * false, null, -1 or a status code rather than thrown, with getErrorNum exposing the last write
 * failure.
 */
package com.dalvetec.utils;

import com.dalvetec.data.ContactInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.BinaryRequestWriter;
import org.apache.solr.client.solrj.impl.BinaryResponseParser;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.client.solrj.request.AbstractUpdateRequest;
import org.apache.solr.client.solrj.request.CollectionAdminRequest;
import org.apache.solr.client.solrj.request.QueryRequest;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.client.solrj.response.CollectionAdminResponse;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.SolrInputDocument;

public class SolrConnection {
    private final static Logger LOGGER = LogManager.getLogger(SolrConnection.class);
    /**
     * Shared client, null until initSolrServer succeeds; it is reset to null when collection
     * creation fails or the connection is shut down, so later calls need initSolrServer again.
     */
    private CloudSolrClient server = null;

    private String solrCloudUser;
    private String solrCloudPass;
    /**
     * When true, each update commit waits both for flush and for a new searcher, as it is passed
     * as both flags of setAction.
     */
    private boolean hardCommit;
    /**
     * Last write error: -1 means none recorded, 2 a Solr error during insert, 3 any other failure
     * in insert or delete.
     */
    private int nErrorNum = -1;
    private String tenantSocketUrl = "";  // exp: socket1:2181,socket2:2181/solr
    /**
     * Collection name built from the domain id, used as the client's default collection and also
     * set explicitly on each query.
     */
    private String tenantCollection = "";

    /**
     * Leaves host and collection unset, so the setters must be called before initSolrServer, which
     * otherwise logs an error and leaves server null.
     */
    public SolrConnection() { this.nErrorNum = -1; }

    public SolrConnection(String domainId, String zookeeperHost, String solrCloudUser, String solrCloudPass, boolean hardCommit)
    {
        setTenantCollecion(domainId);
        setTenantZookeeperHost(zookeeperHost); // exp: solrA:2181,solrB:2181/solr
        setConnectionParams(solrCloudUser, solrCloudPass, hardCommit);
    }

    public void setTenantCollecion(String domainId) {
        this.tenantCollection = "tenant_" + domainId;  // exp: tenant_16
    }

    public void setTenantZookeeperHost(String zookeeperHost) {
        this.tenantSocketUrl = zookeeperHost;   // exp: socket1:2181,socket2:2181/solr
    }

    private void setConnectionParams(String solrCloudUser, String solrCloudPass, boolean hardCommit) {
        this.solrCloudUser = solrCloudUser;
        this.solrCloudPass = solrCloudPass;
        this.hardCommit = hardCommit;
    }

    /**
     * Set once the collection has been found or created, so checkAndCreateCollection contacts the
     * cluster only until its first success.
     */
    private boolean collectionChecked = false;

    /**
     * Attaches basic auth to the given request and returns the same object, so callers can
     * reassign it while keeping its concrete request type.
     */
    private <T extends SolrRequest<?>> T setCredentials(T request) {
        // basic auth is applied only when both user and password are set
        if (solrCloudUser != null && !solrCloudUser.isEmpty() && solrCloudPass != null && !solrCloudPass.isEmpty()) {
            request.setBasicAuthCredentials(solrCloudUser, solrCloudPass);
        }
        return request;
    }

    /**
     * An existing client is kept as is, so repeated calls are harmless; creation errors are logged
     * and leave server null instead of being thrown.
     */
    public void initSolrServer()
    {
        try {
            nErrorNum = -1;
            if (server != null) {
                return;
            }
            // Without a host no client can be built, so the method returns and server stays null.
            if (tenantSocketUrl == null || tenantSocketUrl.isEmpty()) {
                LOGGER.error("Solr connection host URL cannot be empty for collection[{}]!", tenantCollection);
                return;
            }; // end if

            nErrorNum = -1;
            // The string is read as the ZooKeeper host list, from which the client discovers the
            // Solr nodes.
            server = new CloudSolrClient(tenantSocketUrl);
            server.setDefaultCollection(tenantCollection);
            server.setZkClientTimeout(1000);
            // Responses and requests both use the binary format.
            server.setParser(new BinaryResponseParser());
            server.setRequestWriter(new BinaryRequestWriter());
            LOGGER.debug(" Started SOLR connection for collection[{}] using zk[{}]", tenantCollection, tenantSocketUrl);
        } catch (Exception e) {
            LOGGER.error("Exception in starting SOLR connection for collection[{}]!", tenantCollection, e);
            server = null;
        };
    }

    /**
     * Converts each map entry into one input document and sends them all in a single batch;
     * entries whose contact yields null are skipped. Returns true when nothing is left to send,
     * otherwise the result of insert, and false on any exception.
     */
    public boolean insertContacts(long domainId, String zookeeperURL, ConcurrentMap<Long,ContactInfo> mapOfContacts, boolean withChilds)
    {
        try {
            LOGGER.debug(" TOTAL VCC CONTACTS TO INSERT for collection[{}]: {}", tenantCollection, mapOfContacts.size());

            Collection<SolrInputDocument> newCollection = new ArrayList<SolrInputDocument>();
            // Looked up once per batch and passed to every document conversion and to the insert
            // log line.
            final String emailCustomField = Five9Sync.getInstance().getEmailCustomField(domainId);

            long contactId;
            SolrInputDocument newDoc;

            for (Map.Entry<Long, ContactInfo> entry : mapOfContacts.entrySet())
            {
                contactId = entry.getKey();
                ContactInfo lvContact = entry.getValue();

                newDoc = lvContact.getSolrInputDocument(contactId, domainId, emailCustomField, withChilds);
                if (newDoc != null)
                    newCollection.add(newDoc);
            } // end for
            // Example: three entries that all convert to null leave the batch empty, which counts
            // as success without any Solr call.
            if (newCollection.size() <= 0) {
                LOGGER.debug("This domain has no document to insert.");
                return true;
            }
            LOGGER.debug("# of documents to INSERT for collection[{}]: {}", tenantCollection, newCollection.size());
            return this.insert(domainId, emailCustomField, newCollection);
        }
        catch (Exception e)
        {
            LOGGER.error("Exception inserting VCC contacts for collection[{}]", tenantCollection, e);
        }
        return false;
    }

    /**
     * Returns 0 when listing or creating fails, 1 when the collection already existed or was
     * checked earlier, and 2 when it was just created. Requires server from initSolrServer; a
     * failed creation sets server to null.
     */
    public int checkAndCreateCollection() {
        final int NOCOLLECTION_RET = 0, COLLECTION_ALREADYEXISTS = 1, CREATEDCOLLECTITION =2;
        int nRet = COLLECTION_ALREADYEXISTS;
        // After one successful check, the cluster is not asked again for the life of this
        // instance.
        if (collectionChecked)
            return nRet;

        try{
            CollectionAdminRequest.List listCollectionsRequest = new CollectionAdminRequest.List();
            listCollectionsRequest = setCredentials(listCollectionsRequest);

            CollectionAdminResponse collectionAdminResponse = listCollectionsRequest.process(server);
            // The list response carries the collection names under the collections key.
            ArrayList<String> namedListResponse = (ArrayList<String>)collectionAdminResponse.getResponse().get("collections");
            boolean collectionExists = false;
            for (String collection: namedListResponse) {
                if (tenantCollection.equals(collection)) {
                    collectionExists = true;
                    break;
                }
            }
            LOGGER.debug(" COLLECTION[{}] {} IN SOLR", tenantCollection, (collectionExists)?"ALREADY EXISTED":"DOES NOT EXIST");

            if (!collectionExists) {
                try {
                    // Shard count, replica count, max shards per node and config set name all come
                    // from the startup properties.
                    CollectionAdminRequest.Create createCollectionRequest = new CollectionAdminRequest.Create();
                    createCollectionRequest.setCollectionName(tenantCollection);
                    createCollectionRequest.setConfigName(StartupProperties.getInstance().getSolr_configName());
                    createCollectionRequest.setReplicationFactor(StartupProperties.getInstance().getNumberOfReplicas());
                    createCollectionRequest.setNumShards(StartupProperties.getInstance().getNumberOfShards());
                    createCollectionRequest.setMaxShardsPerNode(StartupProperties.getInstance().getMaxShardsPerNode());

                    collectionAdminResponse = createCollectionRequest.process(server);
                    // A non-success response drops the client, so initSolrServer must run again
                    // before further requests.
                    if (!collectionAdminResponse.isSuccess()) {
                        LOGGER.debug("Unable to create collection[{}]", tenantCollection);
                        server = null;
                        return NOCOLLECTION_RET;
                    };
                    nRet = CREATEDCOLLECTITION;

                } catch (Exception ex)
                {
                    LOGGER.error("Exception in creating collection[{}]", tenantCollection, ex);
                    server = null;
                    return NOCOLLECTION_RET;
                }
            };

            // Only reached when the collection exists or was created, so failed checks are retried
            // on the next call.
            collectionChecked = true;
            return nRet;
        }catch (Exception e) {
            LOGGER.error("Exception checking if collection exists", e);
            return NOCOLLECTION_RET;
        }
    }

    /**
     * Sends all documents with a commit in one update request. A Solr error whose message contains
     * missing content stream is logged as a warning, other Solr errors set error 2 and anything
     * else sets error 3.
     */
    private boolean insert(long domainId, String customEmailField, Collection<SolrInputDocument> documents)
    {
        nErrorNum = -1;
        try {
            UpdateRequest updateRequest = new UpdateRequest();
            updateRequest = setCredentials(updateRequest);
            // The commit is bundled with the add, and both wait flags follow hardCommit.
            updateRequest.setAction(AbstractUpdateRequest.ACTION.COMMIT, hardCommit, hardCommit);

            updateRequest.add(documents);
            UpdateResponse addResponse = updateRequest.process(server);
            LOGGER.debug("  VCC Sync - SOLR STATUS INSERT for collection[{}] customEmailField[{}] count[{}]: {}", tenantCollection, customEmailField, documents.size(), addResponse.getStatus());
            return true;
        } catch (SolrServerException | SolrException mcs) {
            String errorMsg = mcs.getMessage();
            // The message text is the only thing used to tell an empty add apart from other Solr
            // failures.
            if (errorMsg.indexOf("missing content stream") > -1) {
                LOGGER.debug("Warning: SOLR complains about empty inserted collection[{}]  emailCustomField[{}]:", tenantCollection, customEmailField );
            } else  {
                nErrorNum = 2;
                LOGGER.error("Exception in VCC Sync SOLR insert collection[{}] emailCustomField[{}]:", tenantCollection, customEmailField );
                return false;
            }
        }
        catch (Exception e)
        {
            nErrorNum = 3;
            LOGGER.error("Exception inserting collection[{}] emailCustomField[******]:", tenantCollection, e);
            return false;
        }
        return false;
    }

    /**
     * Ensures the collection first, then returns the first matching parent document with its
     * children, or null when none is found or on any error.
     */
    public SolrDocument checkContactInSolr(long domainId, String zookeeperURL, long contactId) {
        try {
            this.checkAndCreateCollection();
            boolean bFound = false;
            SolrDocumentList existingContacts = get(domainId, contactId);
            // get returns null when the query fails, which is treated the same as no match.
            if (existingContacts != null && existingContacts.size() > 0) bFound = true;
            LOGGER.debug(" Contact with contactId[{}] is {} IN SOLR", contactId, (bFound)?"FOUND":"NOT FOUND");
            if  (!bFound) return null;
            return existingContacts.get(0);
        }
        catch (Exception e)
        {
            LOGGER.error("Exception while checking SOLR for Contact with contactId[{}]", contactId, e);
            return null;
        }
    }

    /**
     * Returns at most one matching document, or null if the query throws.
     */
    private SolrDocumentList get(long domainId, long contactId) {

        // Example: contactId 42 gives {!parent which="id:42 AND objtype:author"}.
        String query = String.format("{!parent which=\"id:%s AND objtype:author\"}", contactId);
        // The child transformer nests the author's account and note children inside the returned
        // document.
        String fieldList = "*,[child parentFilter=objtype:author childFilter=\"objtype: account OR note\"]";
        SolrDocumentList docs = null;
        try {
            SolrQuery solrQuery = new SolrQuery();
            LOGGER.debug(query);
            solrQuery.setQuery(query);
            solrQuery.set("defType", "edismax");
            solrQuery.setParam("fl", fieldList);	// getting list of fields
            solrQuery.setStart(0);
            solrQuery.setRows(1);
            // The collection is named on the request as well as being the client's default.
            solrQuery.set("collection", this.tenantCollection);

            QueryRequest queryRequest = new QueryRequest(solrQuery);
            queryRequest = setCredentials(queryRequest);

            QueryResponse response = queryRequest.process(server);
            docs = response.getResults();

        } catch (Exception e) {
            LOGGER.error("Exception while querying SOLR contactId[{}]", contactId, e);
        };

        return docs;
    }

    /**
     * Returns the document count of the tenant collection, or -1 on any failure.
     */
    public long getTotalRecords()
    {
        String fieldList = "*,[child parentFilter=objtype:author childFilter=\"objtype: account OR note\"]";
        try {
            SolrQuery solrQuery = new SolrQuery();
            solrQuery.setQuery("*:*");
            solrQuery.set("defType", "edismax");
            solrQuery.setParam("fl", fieldList);	// getting list of fields
            solrQuery.setStart(0);
            solrQuery.set("collection", this.tenantCollection);
            solrQuery.setRows(0);	// just to get number of records only

            QueryRequest queryRequest = new QueryRequest(solrQuery);
            queryRequest = setCredentials(queryRequest);

            QueryResponse response = queryRequest.process(server);
            SolrDocumentList results = response.getResults();
            long res = results.getNumFound();
            LOGGER.debug("Collection[{}] number of records in SOLR: {}", tenantCollection, res);
            return res;

        } catch (Exception e) {
            LOGGER.error("Exception in retrieving record count from SOLR for collection[{}] on zookeeperhost[{}]", tenantCollection, tenantSocketUrl, e);
        }
        return -1L;
    }

    /**
     * Deletes in two requests: first the parent documents by id, then every document whose _root_
     * is one of the ids, which removes their child blocks too. An empty list succeeds without
     * contacting Solr; any exception sets error 3 and returns false.
     */
    public boolean deleteContacts(long domainId, List<String> ids)
    {
        LOGGER.debug("");
        LOGGER.debug(" Deleting contacts in SOLR - count: {}", ids.size());
        LOGGER.debug("");
        // The size log above needs a non-null list; an empty one returns true here without
        // touching nErrorNum.
        if (ids.isEmpty()) return true;
        nErrorNum = -1;
        try {
            UpdateRequest updateByIdRequest = new UpdateRequest();
            updateByIdRequest = setCredentials(updateByIdRequest);
            updateByIdRequest.setAction(AbstractUpdateRequest.ACTION.COMMIT, hardCommit, hardCommit);
            updateByIdRequest.deleteById(ids);
            UpdateResponse deleteResponse = updateByIdRequest.process(server);
            LOGGER.debug("  SOLR contact list deleteById status : {}", deleteResponse.getStatus());

            String strList = createSpacedQueryString(ids);
            if  (strList != null && strList.length() > 0)
            {
                // Example: ids 7 and 9 give _root_:(7 9), matching any document in either block.
                String query = String.format("_root_:(%s)", strList);
                UpdateRequest updateByQueryRequest = new UpdateRequest();
                updateByQueryRequest = setCredentials(updateByQueryRequest);
                updateByQueryRequest.setAction(AbstractUpdateRequest.ACTION.COMMIT, hardCommit, hardCommit);
                updateByQueryRequest.deleteByQuery(query);
                deleteResponse = updateByQueryRequest.process(server);
                LOGGER.debug("  SOLR contact list deleteByQuery for (child) status : {}", deleteResponse.getStatus());
            }
            ;

        } catch (Exception e) {
            nErrorNum = 3;
            LOGGER.error("Exception deleting contacts for collection[{}]", tenantCollection, e);
            return false;
        };
        return true;
    }

    /**
     * Joins ids with single spaces and trims the trailing one, e.g. [7, 9] gives 7 9; an empty
     * list gives a zero-length string, which deleteContacts skips.
     */
    private String createSpacedQueryString(List<String> idList)
    {
        StringBuilder sb = new StringBuilder();
        for (int i=0; i<idList.size(); i++)
        {
            sb.append(idList.get(i)).append(" ");
        }
        return sb.toString().trim();
    }

    /**
     * Shuts down and forgets the client so that initSolrServer can create a new one; does nothing
     * when there is no client.
     */
    public void deleteConnection() {
        try {
            if (server == null) return;
            server.shutdown();
            server = null;
            LOGGER.debug(" Shutdown SOLR connection for collection[{}] using zk[{}]", tenantCollection, tenantSocketUrl);

        } catch(Exception e)
        {
            LOGGER.error("Exception in closing SOLR connection for collection[{}]", tenantCollection, e);
        };
    }

    /**
     * Code left by the last insert, delete or initSolrServer call; -1 means no error was recorded.
     */
    public int getErrorNum() {
        return this.nErrorNum;
    }

}
