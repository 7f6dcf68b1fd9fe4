/*
 * Sends contact documents to a per-tenant Solr core named "tenant_" followed by the tenant name.
 * The constructor builds an HTTP client for that core, then asks the core admin API whether the
 * core exists and creates it from the "authors_config" config set if it does not. insertContacts
 * turns each ContactInfo into a SolrInputDocument. If no client exists, it rebuilds the client and
 * rechecks the core, then adds and commits the batch. Failures are logged and reported as false
 * rather than thrown.
 */
package com.minonix.authorManager;

import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.BinaryRequestWriter;
import org.apache.solr.client.solrj.impl.BinaryResponseParser;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.client.solrj.request.CoreAdminRequest;
import org.apache.solr.client.solrj.response.CoreAdminResponse;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.util.NamedList;

public class SolrConnection {
	static LoggerI log = Log4jImp.getInstance();
	/**
	 * Socket read timeout in milliseconds (60 seconds), applied to both the core client and the
	 * admin client.
	 */
	static int queryTimeout = 60000;
	
	/**
	 * Client bound to the tenant core's URL. It stays null if building it failed, and
	 * insertContacts treats null as the signal to rebuild.
	 */
	HttpSolrServer server =	null;
	String tenantSocketUrl = "";
	String tenantCollection = "";
	
	//-------------------------------------------------------------------------------------------------------------------
	
	public SolrConnection(String socket, String tenantName) {
		super();
		this.tenantSocketUrl = socket;
		this.tenantCollection = "tenant_" +tenantName;
		getSolrServer();
		// Runs after the client is built; if the core is missing, this creates it so later inserts
		// have a target.
		checkCollection();
	}
	
	//-------------------------------------------------------------------------------------------------------------------

	/**
	 * inserts contacts
	 * @param totalCount
	 * @param contacts
	 * @return
	 */
	public boolean insertContacts(long totalCount, ConcurrentMap<Long, ContactInfo> contacts) {
		try {
			Collection<SolrInputDocument> docs = new ArrayList<>();
			for (Map.Entry<Long, ContactInfo> socialIterator : contacts.entrySet())  {
				Long authorInfoKey 			= socialIterator.getKey();
				ContactInfo authorInfo 		= socialIterator.getValue();
				// ContactInfo decides what gets indexed. Entries for which it returns null are
				// skipped, and totalCount is passed unchanged to each one.
				SolrInputDocument solrDoc 	= authorInfo.getSolrInputDocument(authorInfoKey, totalCount);
				if(solrDoc!=null)
				{
					docs.add(solrDoc);
				}				
			}
			//-----------------------------------------------------------------------------------------------------------
			if(server==null) {
				log.debug(" [loading solr server for this tenant]");
				log.debug("");
				getSolrServer();
				if(checkCollection()==false) return false;				
			}
			//-----------------------------------------------------------------------------------------------------------

			log.debug("INSERT");
			// Returns true only if both the add and the commit finish without an exception.
			return insert(docs);			
		} catch (Exception e) {
			log.exception(e, "Exception insertContacts contacts");
			return false;
		} 
	}	
	
	//-------------------------------------------------------------------------------------------------------------------
	
	private boolean checkCollection() {
		 
		log.debug("");
		log.debug("checking SOLR collection");
		log.debug("");						
		try {
		
			//----Getting the server for the socket specified
			HttpSolrServer solrColection = new HttpSolrServer(String.format("http://%s/solr/", tenantSocketUrl));
			solrColection.setParser(new BinaryResponseParser());
			solrColection.setRequestWriter(new BinaryRequestWriter());
			solrColection.setSoTimeout(queryTimeout);
			//----Checking the collection.
			CoreAdminResponse rr = CoreAdminRequest.getStatus(tenantCollection, solrColection);
			@SuppressWarnings("rawtypes")
			NamedList optionsResult2 =	rr.getCoreStatus(tenantCollection);				
			
			// An empty status list for the tenant core is treated as a missing core, which leads
			// to a create request.
			if (optionsResult2.size()==0) {
				//----Collection does not eist. Create it
				log.debug("");
				log.debug("The collection does not exist");
				log.debug("Creating new collection");
				log.debug("");			
				// Its boolean result is not checked here. Reaching the return below only means the
				// status lookup completed.
				createNewCollection();			
			} else  {
				log.debug("");
				log.debug("The collection %s exist",tenantCollection);
				log.debug("");			
			}
			
			return true;
			
		} catch (Exception e) {
			log.exception(e, "Exception Checking if collection exists");
			return false;				
		}
	}
	
	//-------------------------------------------------------------------------------------------------------------------
	
	private boolean createNewCollection() {
		 
		HTTPConnection connection = new HTTPConnection();
		String socketCleaned = tenantSocketUrl;						
		// Core admin CREATE call that names the new core and its config set; wt=json requests a
		// JSON reply.
		String urlString = String.format("http://%s/solr/admin/cores?action=CREATE&name=%s&configSet=%s&wt=json", socketCleaned, tenantCollection, "authors_config");
		log.debug("CREATING SOLR COLLECTION ");									
		log.debug("socket\t \t%s",tenantSocketUrl);
		log.debug("collection \t%s", tenantCollection);						
		// SOLRPost returns a number, and only 0 is treated as success.
		long result = connection.SOLRPost(urlString);
		log.debug("");
		log.debug("result \t%s", result);
		log.debug("");
		return result==0;						
	}

	//-------------------------------------------------------------------------------------------------------------------
	
	private boolean insert(Collection<SolrInputDocument> docs) {

		// Sends nothing when no client was built.
		if(server==null) return false;
		try {
			UpdateResponse r1 = server.add(docs);
			// Commits after the add so the batch becomes searchable. One add and one commit are
			// made per batch, not per document.
			UpdateResponse r2 = server.commit();
			// Logs the commit status first, then the add status.
			log.debug("  [SOLR status %s - %s]", r2.getStatus(),r1.getStatus());
			return true;
		} catch (SolrServerException | IOException e) {
			log.exception(e,"Exception inserting collection");
			return false;
		}
	}
	
	//-------------------------------------------------------------------------------------------------------------------

	private void getSolrServer() {
		 
		try {
			 
			// URL of the tenant core itself, so add and commit go straight to it.
			String solrURLConnection = String.format("http://%s/solr/%s", tenantSocketUrl, tenantCollection);
			server =	new HttpSolrServer(solrURLConnection);
			server.setParser(new BinaryResponseParser());
			server.setRequestWriter(new BinaryRequestWriter());
			server.setSoTimeout(queryTimeout);
			log.debug("");
			log.debug(" [SOLR Server: Socket URL %s]", server.getBaseURL().toString());
			log.debug("");                  
		} catch (Exception e) {
			// On failure, server keeps its previous value, which is null on first use.
			log.exception(e,"Exception generating the server connection");
		}
	}

}
