/*
 * Writes, looks up and deletes contact documents in a per-domain SolrCloud collection named
 * "tenant_" plus the domain id, through one lazily built CloudSolrClient. Each public operation
 * first connects if no client exists, taking the collection name and ZooKeeper address from that
 * call. Inserts and lookups then make sure the collection exists, creating it if needed. Whether
 * the collection exists is asked once and cached together with a checked flag, and
 * deleteConnection shuts the client down and clears both so the next call starts over. Failures
 * are logged and turned into boolean results, with a numeric code left for getErrorNum.
 */
package com.soldarex.utils;

import com.soldarex.data.ContactInfo;
import com.dalvetec.utils.StartupProperties;

import java.io.IOException;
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
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.client.solrj.request.AbstractUpdateRequest;
import org.apache.solr.client.solrj.request.CollectionAdminRequest;
import org.apache.solr.client.solrj.request.QueryRequest;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.client.solrj.response.CollectionAdminResponse;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.SolrInputDocument;

public class SolrConnection {

	/**
	 * Read once when the class loads and passed as both waitFlush and waitSearcher to each commit
	 * action in this class. It decides whether update requests block until the commit is flushed
	 * and searchable; the commit itself is requested either way.
	 */
	private static final boolean HARDCOMMIT = StartupProperties.getInstance().isSolrHardCommitEabled();
	private static final String SOLR_USER = StartupProperties.getInstance().getSolrCloudUser();
	private static final String SOLR_PASS = StartupProperties.getInstance().getSolrCloudPass();

	private static final Logger LOGGER = LogManager.getLogger(SolrConnection.class);

	private CloudSolrClient server = null;
	/**
	 * Error code of the last failed step: -1 means none, 2 a Solr error during insert, 3 any other
	 * failure (003 is an octal literal equal to 3).
	 */
	private int nErrorNum = -1;

	/**
	 * ZooKeeper address saved from the call that connects; while the client is open, later calls
	 * with another address reuse it.
	 */
	private String tenantSocketUrl = "";
	private String tenantCollection = "";
	
	
	/**
	 * Attaches basic-auth credentials only when both user and password are non-empty, and returns
	 * the same request so the call can be chained. With either one missing, the request is left
	 * unchanged.
	 */
	private static <T extends SolrRequest<?>> T setCredentials(T request) {
		if ((SOLR_USER != null && !SOLR_USER.isEmpty()) && (SOLR_PASS != null && !SOLR_PASS.isEmpty())) {
			request.setBasicAuthCredentials(SOLR_USER, SOLR_PASS);
		}
		return request;
	}

	/**
	 * Escapes query syntax characters, then escapes backslashes and double quotes once more so the
	 * term survives inside the quoted which="..." local parameter. Example: a"b becomes a\"b after
	 * escapeQueryChars, then a\\"b, then a\\\"b.
	 */
	private static String escapeLocalParamTerm(String term) {
		return ClientUtils.escapeQueryChars(term).replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * Only changes the name used by later connects and inserts; an existing client keeps its old
	 * default collection until insert resets it.
	 */
	public void setTenantCollecion(String domainId) {
		tenantCollection = "tenant_" + domainId;
	}
	
	/**
	 * Set only after checkCollection succeeds, so a failed check or create is retried on the next
	 * insert or lookup.
	 */
	private boolean collectionChecked = false;
	/**
	 * Null means not yet asked. The list request runs once and the answer is cached until
	 * deleteConnection clears the client.
	 */
	private Boolean collectionExists = null;
	
	public SolrConnection() {}

	/**
	 * Callers must set tenantCollection first, since it becomes the client's default collection
	 * here. A null or empty host, or any exception, leaves server null and is only logged;
	 * nErrorNum is reset to -1 at the start.
	 */
	private void getSolrServer(String zkHost) {

		try {
			this.nErrorNum = -1;
			if (zkHost == null || zkHost.isEmpty()) {
				LOGGER.error("HOST CAN NOT BE NULL");
				return;
			}

			server = new CloudSolrClient(zkHost);

			server.setDefaultCollection(tenantCollection);

			LOGGER.debug("GetSolrServer function with zk {} and collection {}", zkHost, tenantCollection);

		} catch (Exception e) {
			LOGGER.error("SolrConnection.getSolrServer - Exception in creating SOLR instance for {}", zkHost, e);
		}	
	}

	/**
	 * Use to insert Arraylist  Documents into a Collection from Solr - On Premise.
	 * @param tenantId
	 * @param domainId
	 * @param zookeeperURL
	 * @param mapOfContacts
	 * @param withChilds (Accounts,Notes)
	 * @return boolean if it was successfull
	 * 
	 */
	

	public boolean insertContacts(long tenantId, long domainId, String zookeeperURL, ConcurrentMap<Long, ContactInfo> mapOfContacts,
			boolean withChilds ) {

		try {

			LOGGER.debug("");
			LOGGER.debug(" TOTAL SCC CONTACTS TO INSERT for collection[{}]",mapOfContacts.size());
			LOGGER.debug("");

			Collection<SolrInputDocument> newCollection = new ArrayList<SolrInputDocument>();

			// The email field name is looked up once per batch and passed both to each document
			// build and to insert for logging.
			final String emailCustomField = Five9SoldaRex.getInstance().getEmailCustomField(tenantId, domainId);
			
			for (Map.Entry<Long,ContactInfo> entry : mapOfContacts.entrySet()) {
				long contactId = entry.getKey();
				ContactInfo lvContact =  entry.getValue();
				// Contacts whose document builds to null are skipped rather than sent.
				SolrInputDocument newDoc = lvContact.getSolrInputDocument(tenantId, contactId, domainId, emailCustomField, withChilds);
				if (newDoc != null) {
					newCollection.add(newDoc);
				}
			}
			
			// Returns before connecting, so an empty batch never opens a client or creates a
			// collection.
			if ( newCollection.size() <= 0 ) {
				LOGGER.debug("This tenant has no document to insert.");
				return true;
			}
			
			// Collection and address come from this call only when no client exists; while a
			// client is open, the domainId and zookeeperURL of later calls do not change where
			// documents go.
			if (server == null) {
				tenantCollection = "tenant_" + domainId;
				this.tenantSocketUrl = zookeeperURL;
				this.getSolrServer(tenantSocketUrl);
			}

			if( !collectionChecked) {
				if( !checkCollection()) {
					return false;
				}
			}
			
			LOGGER.debug("INSERT");
			return insert(tenantId, domainId, emailCustomField, newCollection);

		} catch (Exception e) {
			LOGGER.error("Exception insertContacts contacts to SOLR", e);
		}

		return false;
	}
	
	private boolean checkCollection() {
		try {
			checkCollectionExists();
			if (!collectionExists) {
				LOGGER.debug(" COLLECTION DOES NOT EXIST");
				LOGGER.debug("Creating collection [{}]", tenantCollection);
	
				try {
					CollectionAdminRequest.Create createCollectionRequest = new CollectionAdminRequest.Create();
					setCredentials(createCollectionRequest);
					createCollectionRequest.setCollectionName(tenantCollection);
					createCollectionRequest.setConfigName(StartupProperties.getInstance().getSolr_configName());
					createCollectionRequest.setReplicationFactor(StartupProperties.getInstance().getNumberOfReplicas());
					createCollectionRequest.setNumShards(StartupProperties.getInstance().getNumberOfShards());
					createCollectionRequest.setMaxShardsPerNode(StartupProperties.getInstance().getMaxShardsPerNode());
	
					// Shards, replicas and max shards per node come from startup properties. A
					// response that is not a success returns false without setting
					// collectionChecked, and collectionExists stays false, so the next call tries
					// to create the collection again.
					CollectionAdminResponse collectionAdminResponse = createCollectionRequest.process(server);
					if (collectionAdminResponse.isSuccess()) {
						collectionExists = true;
					} else {
						LOGGER.debug("Unable to create collection [{}]", tenantCollection);
						return false;
					}
				} catch (Exception ex) {
					LOGGER.error("Exception in creating collection[{}]", tenantCollection, ex);
					return false;
				}
			}
			collectionChecked = true;
			return true;
			
		} catch(Exception ex) {
			// Only exceptions from listing collections set a code here; create failures above
			// return false with nErrorNum unchanged.
			nErrorNum = 003;
			LOGGER.error("Exception in checking for collection[{}]", tenantCollection, ex);
			return false;
		}
	}
	
	private void checkCollectionExists() throws SolrServerException, IOException {
		// Runs the list request only while the cached answer is null; exceptions propagate to the
		// caller, which logs them.
		if (collectionExists == null) {
			CollectionAdminRequest.List listCollectionsRequest = new CollectionAdminRequest.List();
			setCredentials(listCollectionsRequest);
			CollectionAdminResponse collectionAdminResponse = listCollectionsRequest.process(server);
			@SuppressWarnings("unchecked")
			Collection<String> collectionNames = (Collection<String>) collectionAdminResponse.getResponse().get("collections");
			collectionExists = collectionNames.contains(tenantCollection);
			LOGGER.debug("Collection [{}] {}", tenantCollection, collectionExists ? "exists" : "does not exist");
		}
	}

	
	/**
	 * Use to insert Arraylist  Documents into a Collection from Solr - On Premise.
	 * @param tenantId
	 * @param domainId
	 * @param customEmailField
	 * @param documents
	 * @return boolean if it was successfull
	 * 
	 */

	
	private boolean insert(long tenantId, long domainId, String customEmailField, Collection<SolrInputDocument> documents) {

		if (server == null)
			return false;

		this.nErrorNum = -1;

		try {
			// Reset on every insert because the client's default collection can lag behind a
			// tenantCollection changed through setTenantCollecion.
			server.setDefaultCollection(tenantCollection);

			final UpdateRequest updateRequest = new UpdateRequest();
			setCredentials(updateRequest);
			// The commit rides on the same request as the added documents, so each batch is
			// committed when it is processed.
			updateRequest.setAction(AbstractUpdateRequest.ACTION.COMMIT, HARDCOMMIT, HARDCOMMIT);
			updateRequest.add(documents);
			UpdateResponse addResponse = updateRequest.process(server);

			LOGGER.debug("  SCC Sync - SOLR STATUS INSERT for collection[{}] customEmailField[{}] count[{}]: {}  ", tenantCollection,
					customEmailField, documents.size(), addResponse.getStatus());
			return true;

		} catch(SolrServerException | SolrException mcs) {
			// A "missing content stream" error only warns and leaves nErrorNum at -1, yet the
			// method still returns false; any other Solr error sets code 2.
			if (mcs.getMessage().indexOf("missing content stream") > -1) {
				//Solr complains about empty postings
				LOGGER.warn("Warning: SOLR complains about empty inserted collection[{}] for emailCustomField[{}]:", tenantCollection, customEmailField);
			} else {
				this.nErrorNum = 2;
				LOGGER.error("Exception in SCC Sync SOLR insert for collection[{}] customEmailField[{}]:", tenantCollection, customEmailField);
			}
		} catch (Exception e) { 
			this.nErrorNum = 003;
			LOGGER.error("Exception inserting collection[{}] for emailCustomField[{}]:", tenantCollection, customEmailField, e);
		}

		return false;
	}

	/**
	 * Checks contact by id or email if exists in solr
	 * 
	 * Returns true if found else false. 
	 * 
	 * @param id contactId
	 * @param email
	 * @return boolean function
	 */
	
	
	public boolean hasContactInSolr(long tenantId, long domainId, String zookeeperURL, String id, String email) {

		try {

			LOGGER.debug("Check if SCC contactId[{}] email[******] exists in SOLR...", id);

			if (server == null) {
				tenantCollection = "tenant_" + domainId;
				this.tenantSocketUrl = zookeeperURL;
				getSolrServer(tenantSocketUrl);
			}

			// If the collection cannot be confirmed or created, true is returned, so callers treat
			// the contact as already present; an exception elsewhere in this method returns false.
			if( !collectionChecked) {
				if( !checkCollection()) {
					return true;
				}
			}
			

			SolrDocumentList existingContacts = null;

			// Id lookup comes first; the email query runs only when it finds nothing and the email
			// is not blank. A null result from either lookup, which is what a query error gives,
			// counts as not found.
			existingContacts = getById(tenantId, domainId, id);
			boolean bFound = (existingContacts != null && (existingContacts.size() > 0));
			if (!bFound) {
				boolean bHasEmail = (email != null && !email.trim().isEmpty());
				if (bHasEmail) {
					existingContacts = getByEmail(tenantId, domainId, email);
					bFound = (existingContacts != null && (existingContacts.size() > 0));
				}
			}
			LOGGER.debug("SCC contact {} in SOLR contactId[{}] email[******]", (bFound?"found":"not found"), id);
			return bFound;

		} catch (Exception e) {
			LOGGER.error("SolrConnection.hasContactInSolr - Exception due to", e);
		}

		return false;
	}
	
    private SolrDocumentList getByEmail(long tenantId, long domainId, String email) {
        final String emailCustomField = Five9SoldaRex.getInstance().getEmailCustomField(tenantId, domainId);
        // Block-join query selecting author parent documents whose email field equals the escaped
        // email; the child transformer in fl attaches account children except those with
        // type:none. Only one row is fetched because callers only test for presence.
        String query = String.format("{!parent which=\"%s:%s AND objtype:author\"}", emailCustomField, escapeLocalParamTerm(email));
        String fieldList = "*,[child parentFilter=objtype:author childFilter=\"objtype:account AND NOT type:none\"]";
        SolrDocumentList docs = null;
        try {
            SolrQuery solrQuery = new SolrQuery();
            LOGGER.debug("Search SOLR by email");
            solrQuery.setQuery(query);
            solrQuery.set("defType", "edismax");
            solrQuery.setParam("fl", fieldList);
            solrQuery.setStart(0);
            solrQuery.setRows(1);
            // The collection is named on each request, so lookups do not depend on the client's
            // default collection.
            solrQuery.set("collection", tenantCollection);
            final QueryRequest queryRequest = new QueryRequest(solrQuery);
			setCredentials(queryRequest);
            QueryResponse response = queryRequest.process(server);
            docs = response.getResults();
        } catch (Exception e) {
            LOGGER.error("Exception solr server while querying email[******]", e);
        }
        return docs;
    }	

	private SolrDocumentList getById(long tenantId, long domainId, String contactId) {
	        // Same block-join shape as getByEmail, but the parent is matched on id; errors are
	        // logged and yield null.
	        String query = String.format("{!parent which=\"id:%s AND objtype:author\"}", escapeLocalParamTerm(contactId));
	        String fieldList = "*,[child parentFilter=objtype:author childFilter=\"objtype: account OR note\"]";
	        SolrDocumentList docs = null;
	        try {
	            SolrQuery solrQuery = new SolrQuery();
	            LOGGER.debug("Search SOLR by id");
	            solrQuery.setQuery(query);
	            solrQuery.set("defType", "edismax");
	            solrQuery.setParam("fl", fieldList);
	            solrQuery.setStart(0);
	            solrQuery.setRows(1);
	            solrQuery.set("collection", tenantCollection);
	            final QueryRequest queryRequest = new QueryRequest(solrQuery);
				setCredentials(queryRequest);
	            QueryResponse response = queryRequest.process(server);
	            docs = response.getResults();
	        } catch (Exception e) {
	            LOGGER.error("Exception solr server while querying contactId[{}]", contactId, e);
	        }
	        return docs;
	}

	/**
	 * Shuts down the Solr client, if one was created.
	 */
	public void deleteConnection() {
		try {

			if (server == null)
				return;
			// Clearing both cache fields makes the next operation reconnect, list collections
			// again and re-check before writing.
			server.shutdown();
			server = null;
			collectionChecked = false;
			collectionExists = null;

		} catch (Exception e) {
			LOGGER.error("Exception in closing SOLR connection for collection", e);
		}
	}

	public int getErrorNum() {
		return this.nErrorNum;
	}
	
	

	public boolean deleteContacts(long domainId, String zookeeperURL, List<String> mapOfDeletedIds) {

		LOGGER.debug("SCC - Deleting SCC contacts  in SOLR - count: {}", mapOfDeletedIds.size());

		// An empty list returns true before connecting; unlike inserts, this path never creates
		// the collection.
		if (mapOfDeletedIds.isEmpty())
			return true;

		this.nErrorNum = -1;
		try {
			
			if (server == null) {
				tenantCollection = "tenant_" + domainId;
				this.tenantSocketUrl = zookeeperURL;
				this.getSolrServer(tenantSocketUrl);
			}

			checkCollectionExists();
			// A missing collection counts as success with nothing deleted.
			if (collectionExists) {
				final UpdateRequest updateByIdRequest = new UpdateRequest();
				setCredentials(updateByIdRequest);
				updateByIdRequest.setAction(AbstractUpdateRequest.ACTION.COMMIT, HARDCOMMIT, HARDCOMMIT);
				updateByIdRequest.deleteById(mapOfDeletedIds);
	
				UpdateResponse deleteResponse = updateByIdRequest.process(server);
	
				LOGGER.debug("SCC - SOLR contact list deleteById status : {}", deleteResponse.getStatus());
	
				// Deletes child documents whose root is one of the deleted contacts
				String strList = createSpacedQueryString(mapOfDeletedIds);
	
				if (strList != null && strList.length() > 0) {
					String query = String.format("_root_:(%s)", strList); 
	
					final UpdateRequest updateByQueryRequest = new UpdateRequest();
					setCredentials(updateByQueryRequest);
					updateByQueryRequest.setAction(AbstractUpdateRequest.ACTION.COMMIT, HARDCOMMIT, HARDCOMMIT);
					updateByQueryRequest.deleteByQuery(query);
	
					deleteResponse = updateByQueryRequest.process(server);
	
					LOGGER.debug("SCC - SOLR contact list deleteByQuery for (child) status : {}", deleteResponse.getStatus());
				}
			}
			return true;

		} catch (Exception e) {
			this.nErrorNum = 003;
			LOGGER.error("Exception deleting SCC contacts for collection[{}]", tenantCollection, e);
		}

		return false;
	}
	
	/**
	 * Escapes each id (escapeQueryChars also escapes spaces, so an id stays one term), joins the
	 * ids with spaces and trims the trailing one. An empty list yields an empty string, which the
	 * caller skips.
	 */
	private String createSpacedQueryString(List<String> idList) {

		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < idList.size(); i++) {
			sb.append(ClientUtils.escapeQueryChars(idList.get(i))).append(" ");
		}

		return sb.toString().trim();
	}

}
