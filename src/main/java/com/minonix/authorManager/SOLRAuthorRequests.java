/*
 * Reads and writes author records in a Solr cloud collection and in a per-tenant SQL database, and
 * fills authors from Facebook and Twitter profiles. Index reads wrap their criteria in a
 * block-join parent query whose results carry account children, and parseDocument turns each hit
 * into an Author with accounts and notes. createSolrInputDocumentFromContact builds the reverse,
 * an index document with child documents. Database saves go through updateContactInDatabase, which
 * asks authorExists and then inserts or updates the author row and its accounts before passing the
 * author to AuthorManagerEx.upsertAuthorDocument. Every method that opens a database connection
 * gets it from TenantAccessManager and disconnects in a finally block, and most failures are
 * logged and turned into null, -1, 0 or false instead of being thrown.
 */
package com.minonix.authorManager;

import com.syratec.contact.AuthorManagerEx;
import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;
import com.restfb.DefaultFacebookClient;
import com.restfb.FacebookClient;
import com.restfb.Parameter;
import com.restfb.Version;
import com.restfb.json.JsonObject;
import com.restfb.types.User;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.client.solrj.request.CoreAdminRequest;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Has only static members, so it is used without an instance and keeps no state between calls
 * beyond its static fields.
 */
public class SOLRAuthorRequests {
	
	/**
	 * Class-wide logger; several methods below take their own instance from the same
	 * Log4jImp.getInstance call instead.
	 */
	private static LoggerI log = Log4jImp.getInstance ();
	private static final Pattern NUMBER =
		    Pattern.compile("^\\d+$");
	/**
	 * Marks a document field as a field id: parseDocument sends fields whose names start with this
	 * prefix to AddFieldId and all others to AddField, so the two kinds are kept apart on the
	 * Author.
	 */
	private static final String FIELD_ID_PREFIX = "FIELD_NAME_ID_";
	/**
	 * Comma-joined list of profile fields sent as the fields parameter by
	 * loadFacebookInformationToAuthor; the _OLD variant sends no fields parameter on its first
	 * request.
	 */
	private static String userFields;
	
	static {
		userFields = "name,"
	    	+"first_name,"
			+"last_name,"
			+"gender,"
			+"locale,"
			+"email,"
			+"birthday,"
			+"bio,"
			+"updated_time,"
			+"middle_name,"
			+"link,"
			+"location,"
			+"picture";
	}
	
	/**
	 * Creates a new client from the ZooKeeper host string and sets its default collection, so
	 * later query, add and commit calls that name no collection go to the author collection. The
	 * caller owns the returned client and releases it with close.
	 */
	public static CloudSolrClient getSOLRConnection (String solr_zkh, String solr_author_coll)  {
		CloudSolrClient server = new CloudSolrClient(solr_zkh);
		server.setDefaultCollection(solr_author_coll);
		return server;
	}
	
	/**
	 * Shuts the client down when one is given; null is ignored and any error is only logged, so
	 * this never throws.
	 */
	public static void close (CloudSolrClient cloudServerSOLR) {
		try {
			if (cloudServerSOLR != null) {
				cloudServerSOLR.shutdown();
			}
		} catch (Exception e) {
			log.exception(e, "SOLRAuthorRequests::close - EXCEPTION select");
		}
	}
	
	/**
	 * Sends a core-admin create request using the same value as core name and instance directory.
	 * Any failure, including a bad host string, is logged and swallowed, so the caller gets no
	 * sign that creation failed.
	 */
	public static void createCollection(String zkh, String coll) {
		
		try {
			
			CloudSolrClient server = new CloudSolrClient(zkh);
			
			CoreAdminRequest.Create creator = new CoreAdminRequest.Create();
			creator.setCoreName(coll);
			creator.setInstanceDir(coll);
			
			creator.process(server);
			
		} catch (Exception e) {
			log.exception(e, "SOLRAuthorRequests:  authorSearch - EXCEPTION select");
			
		}
		
	}

	/**
	 * Makes sure a mapping row from the contact id to this author exists before saving the author.
	 * The mapping is inserted only when getSccContactIdByVccId returns null for the id and domain;
	 * when a mapping is found, no insert is made. Both ids are parsed with Long.parseLong outside
	 * any try block, so a non-numeric tenant or domain id throws NumberFormatException to the
	 * caller.
	 */
	public static void updateContactInDatabaseWithVccId(Author currentAuthor, long contactId) {
		long tid = Long.parseLong(currentAuthor.getTenantId());
		long five9TenantId = Long.parseLong(currentAuthor.getFive9DomainId());
		String contactIdStr = ""+contactId;
		
		String personId = getSccContactIdByVccId(contactIdStr, five9TenantId, tid);
		if(personId == null) {
			insertSccToVccIdMapping(currentAuthor.getId(), contactId, five9TenantId, tid);
		}
		// Runs whether or not a mapping was inserted.
		updateContactInDatabase(currentAuthor);
	}
	
	/**
	 * Chooses between insert and update by asking authorExists for a row with this id under this
	 * tenant. Both branches also write the author's social accounts and pass the author to the
	 * index upsert. authorExists returns false on a missing connection or a query error, so those
	 * cases lead to an insert attempt. Exceptions are logged, never thrown.
	 */
	public static void updateContactInDatabase(Author currentAuthor) {
		try {
			long tid = Long.parseLong(currentAuthor.getTenantId());
			String authorId = currentAuthor.getId();
			if(authorExists(tid, authorId)) {
				log.debug("Updating author for tenantId[%s] email[%s] contactId[%s]",
						currentAuthor.getTenantId(), currentAuthor.getEmail(), currentAuthor.getId());
				updateAuthorInDatabase(currentAuthor);
			}
			else {
				log.debug("Saving author for tenantId[%s] email[%s] contactId[%s]",
						currentAuthor.getTenantId(), currentAuthor.getEmail(), currentAuthor.getId());
				saveNewAuthorInDatabase(currentAuthor);
			}
		}
		 catch (Exception e) {
		 	log.exception(e, "SOLRAuthorRequests:  updateContactInDatabase - EXCEPTION");
		 }
	}

	/**
	 * Writes the author to the database first, then reconciles the index: a new document is added
	 * when getContact finds none; otherwise the stored author is merged with the incoming one and
	 * re-added. A null author or null tenant id returns without doing anything.
	 */
	@Deprecated
	public static void updateContactInSOLR (CloudSolrClient server,  Author author) {

		log.debug ("");
		log.debug ("updateContactInSOLR");
		log.debug ("");
		
		try {
		
			if (author == null) {
				return ;
			}
			
			if (author.getTenantId() == null) {
				return ;
			}
			
			updateContactInDatabase(author);
			Author solrAuthor;
			// getContact returns null both when nothing matches and when the query fails, so an
			// index error also takes the add branch below.
			solrAuthor = getContact(server, author.getTenantId(), author.getId());
			if (solrAuthor == null) {

				solrAuthor = author;
				SolrInputDocument sid = createSolrInputDocumentFromContact(solrAuthor);
				server.add(sid);
				// Committing after the add makes the document visible to the next search; the
				// merge branch commits the same way.
				server.commit();
				
				log.debug ("updateContactInSOLR: Author[%s] SUCCESS ", solrAuthor.getId());
				log.debug ("");
				log.debug ("");
				return ;
			}
			log.debug ("");
			log.debug ("SOLRAuthorRequests: :updateContactInSOLR - Merging with existing contact before  ");
			solrAuthor.printContactInfo ();
			// The copy read from the index is the merge target, and that merged copy, not the
			// argument, is what gets re-added.
			solrAuthor.mergeContact(author);
			log.debug ("");
			log.debug ("SOLRAuthorRequests: :updateContactInSOLR - Merging with existing contact after   ");
			solrAuthor.printContactInfo ();
			SolrInputDocument sid = createSolrInputDocumentFromContact(solrAuthor);
			List<SolrInputDocument> sidList = new ArrayList<SolrInputDocument> ();
			sidList.add(sid);
			server.add(sidList);
			server.commit();
		} catch (Exception e) {
			log.exception(e, "SOLRAuthorRequests:  updateContactInSOLR - EXCEPTION select");
		} 
			return ;
		
	}
	
	/**
	 * Matches contactString as one term against the allFields field and parses each hit into an
	 * Author. Special characters are escaped so the string is not read as query syntax; for
	 * example a:b becomes a\:b. Returns null for a null string, a failed query or an exception, an
	 * empty list when nothing matches, and skips hits that parseDocument rejects. tid is used only
	 * for parsing and logging, not in the query.
	 */
	public static List<Author> searchContacts (CloudSolrClient server,  String tid, String contactString, int maxResults) {

		try {
			if (contactString == null) {
				return null;
			}
			String allField = "allFields";
			
			String regEx = allField + ":"+ClientUtils.escapeQueryChars(contactString);
			
			// tid.toString() throws on a null tid; the catch below then turns that into a null
			// result.
			log.debug ("AuthorManager: searchContacts tenantId[%s] regEx[%s]", tid.toString(), regEx);
			SolrDocumentList resultsList = searchContact(server, regEx, maxResults);

			if (resultsList == null) {
				return null;
			}
			
			List<Author> authors = new LinkedList<Author>();
			Iterator<SolrDocument> iter = resultsList.iterator();
			while (iter.hasNext()) {

				SolrDocument resultDoc = iter.next();
				Author currentAuthor = parseDocument (tid, resultDoc);
				if (currentAuthor == null) {
					continue;
				}	
				authors.add(currentAuthor);
				
			}
			return 	authors;
			
		} catch (Exception e) {
			log.exception(e, "SOLRAuthorRequests:  searchContacts - EXCEPTION select");
		}
		
		return null;
	}
	
	/**
	 * Looks up one author by exact document id and returns the first hit parsed, or null when the
	 * id is null, nothing matches, the hit cannot be parsed or the query fails. Rows is set to 1,
	 * so at most one document is fetched.
	 */
	public static Author getContact (CloudSolrClient server, String tid, String id) {

		try {
			if (id == null) {
				return null;
			}
			String regEx = "id:"+ClientUtils.escapeQueryChars(id);
			log.debug ("AuthorManager: getContact tenantId[%s] searchQuery[%s]", tid, regEx);
			SolrDocumentList resultsList = searchContact( server, regEx , 1);

			if (resultsList == null) {
				return null;
			}

			if  (resultsList.size() > 0) {
				
				SolrDocument resultDoc = resultsList.get(0);
				if (resultDoc != null) {

					return parseDocument(tid, resultDoc);
				}
				
			}
			
		} catch (Exception e) {
			log.exception(e, "SOLRAuthorRequests:  getContact - EXCEPTION select for tenantId[%s] authorId[%s]", tid, id);
		}
		return null;
	}
	
	/**
	 * Fetches many authors in one query by OR-ing their escaped ids into a single id clause and
	 * returns them keyed by author id. A null list, a failed query or an exception gives null.
	 */
	public static Map<String, Author> getContacts (CloudSolrClient server, String tid, List<String> authorIdsList) {
		try {
			if (authorIdsList == null) {
				return null;
			}
			// The clause opens with a fixed first term so that every real id can be appended with
			// a leading OR; ids a and b give id:(<first term> OR a OR b ), and an empty list
			// leaves only that first term.
			String regEx = "id:" + "(-44444444444444444444444446556";
			for (String authorId : authorIdsList) {
				regEx += " OR " + ClientUtils.escapeQueryChars(String.valueOf(authorId))+"";
			}
			
			regEx += " )";

			log.debug ("AuthorManager: getContacts tenantId[%s] searchQuery[%s]", tid, regEx);
			// At most 200 documents come back, however many ids are passed.
			SolrDocumentList resultsList = searchContact(server, regEx, 200);
			if (resultsList == null) {
				return null;
			}
			
			// Duplicate author ids collapse to one entry, the document parsed last winning.
			Map<String, Author> authorsMap = new ConcurrentHashMap<String, Author> ();
			
			Iterator<SolrDocument> iter = resultsList.iterator();
			while (iter.hasNext()) {

				SolrDocument resultDoc = iter.next();
				Author currentAuthor = parseDocument (tid, resultDoc);
				if (currentAuthor == null) {
					continue;
				}
				
				authorsMap.put(currentAuthor.getId(), currentAuthor);
				
			}
			return 	authorsMap;
			
		} catch (Exception e) {
			log.exception(e, "SOLRAuthorRequests:  getContacts - EXCEPTION select");
		}
		return null;
	}
	
	
	/**
	 * Finds an author by the tenant's email field, whose name comes from getEmailField and may be
	 * a custom field, and returns the first hit. Tenant -1 is rejected before any database lookup.
	 * getEmailField parses tid as a long, so a non-numeric tid ends in the catch and gives null,
	 * as do a null email, no hits and query errors.
	 */
	public static Author getAuthorByEmail (CloudSolrClient server, String tid, String email) {
		try {
			if (email == null) {
				return null;
			}
			if (tid.compareToIgnoreCase("-1") == 0) {
				return null;
			}
			
			String emFieldName = getEmailField (tid);
			
			String regEx = emFieldName +":"+ClientUtils.escapeQueryChars(email);
			
			log.debug ("");
			log.debug ("AuthorManager: getAuthorByEmail  tenantId[%s] searchQuery[%s]", tid.toString(), regEx);
			log.debug ("");
			SolrDocumentList resultsList = searchContact(server, regEx, 1);
				
			if (resultsList == null) {
				return null;
			}
			
			if (resultsList.size() <= 0) {
				return null;

			}
			
			log.debug ("");
			log.debug ("RES FOUND %s", resultsList.toString ());
			log.debug ("  item 0 %s", resultsList.get(0).toString ());
			log.debug ("");
			
			return parseDocument (tid, resultsList.get(0));
			
		} catch (Exception e) {
			log.exception(e, "SOLRAuthorRequests:  getAuthorByEmail - EXCEPTION select for tenantId[%s] email[%s]", tid, email);
			return null;
		}
		
	}

	/**
	 * Matches the handle against both handle_id and handle_name and returns the author from the
	 * first hit; a null handle, no hit or any error gives null.
	 */
	@Deprecated
	public static Author getAuthorBySocialAccount (CloudSolrClient server, String tid, String social_handle) {
		
		try {
			if (social_handle == null) {
				return null;
			}

			String escapedHandle = ClientUtils.escapeQueryChars(social_handle);
			// The same escaped handle goes into both clauses, so a handle such as a:b is matched
			// literally in either field.
			String regEx = "handle_id:"+escapedHandle+" OR " + " handle_name:"+escapedHandle;
			
			log.debug ("AuthorManager: getAuthorBySocialAccount  tenantId[%s] searchQuery[%s]", tid.toString(), regEx);
			SolrDocumentList resultsList = searchContactBySocialAccount(server, regEx , 1);
				
			if (resultsList == null) {
				return null;
			}
			
			
			if (resultsList.size() <= 0) {
				log.debug ("");
				log.debug ("Author not found");
				log.debug ("");
				return null;

			}
			return parseDocument (tid, resultsList.get(0));
			
		} catch (Exception e) {
			log.exception(e, "SOLRAuthorRequests:  getAuthorBySocialAccount - EXCEPTION select");
			return null;
		}
		
	}
	
	/**
	 * Wraps regex in a block-join parent query: the criteria, ANDed with objtype:author, go into
	 * the which local parameter, and the [child] transformer in fl attaches each author's account
	 * children allowed by childFilter. Returns the result list, which may be empty, or null when
	 * the response or its result list is missing or the call throws SolrServerException or
	 * IOException. Other runtime exceptions are not caught here and reach the public callers' own
	 * catch blocks.
	 */
	private static SolrDocumentList searchContact (CloudSolrClient server, String regex,  int maxResults) {
		
		try {
			
			// quoteLocalParam escapes the criteria so they can sit inside the double-quoted which
			// value; without it a quote inside an escaped id would end the parameter early. For id
			// a"b, regex is id:a\"b and the quoted form is id:a\\\"b.
			String realQuery = "{!parent which=\"" + quoteLocalParam(regex + " AND objtype:author") + "\"}";
			
			String fieldList =  "*,[child parentFilter=objtype:author childFilter=\"objtype:account AND NOT type:none\"]";
			
			log.debug ("searchContact:: Query [%s]", realQuery);
			log.debug ("searchContact:: fieldList [%s]", fieldList);
			final SolrQuery query = new SolrQuery();
			query.setQuery(realQuery);
			// The query string starts with local parameters, which select the parent parser for
			// the main query even though defType is set to edismax.
			query.set("defType", "edismax");
			query.setParam("fl",  fieldList);
			// Results always start at the first hit; maxResults caps how many documents are
			// returned, not numFound.
			query.setStart(0);
			query.setRows(maxResults);
			
			// Uses the client's default collection, as set by getSOLRConnection.
			final QueryResponse res = server.query(query);
			
			if (res == null) {
				log.debug ("searchContact:: ATTENTION: the response from the server is null.");
				return null;
			}
			
			if (res.getResults() != null) {
				log.debug ("searchContact:: we found [%s] results.", res.getResults().getNumFound());
				return res.getResults();
			}
			else {
				log.debug ("searchContact:: ATTENTION: the response from the server is null.");
				return null;
			}
			
		} catch (final SolrServerException | java.io.IOException solrServerException) {
			log.exception(solrServerException, "EXCEPTION:: solr server");
			return null;
		}

	}
	
	/**
	 * Backslashes are doubled before quotes are escaped; in the other order the backslashes added
	 * for quotes would be doubled too. For a\"b this gives a\\\"b.
	 */
	private static String quoteLocalParam(String value) {
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}
	
	/**
	 * Unlike searchContact, the criteria follow the parent parser as its child query, so the
	 * matched documents are children and their parent authors are returned; which is fixed to
	 * objtype:author. Return rules are the same as in searchContact.
	 */
	@Deprecated
	private static SolrDocumentList searchContactBySocialAccount (CloudSolrClient server, String regex,  int maxResults) {
		
		LoggerI log = Log4jImp.getInstance ();
		log.debug ("");
		
		try {
			
			String realQuery = "{!parent which=\"" + "objtype:author" + "\"}" + regex ;
			
			String fieldList =  "*,[child parentFilter=objtype:author childFilter=\"objtype:account AND NOT type:none\"]";
			
			log.debug ("searchContactBySocialAccount:: Query [%s]", realQuery);
			log.debug ("searchContactBySocialAccount:: fieldList [%s]", fieldList);
			final SolrQuery query = new SolrQuery();
			query.setQuery(realQuery);
			query.set("defType", "edismax");
			query.setParam("fl",  fieldList);
			query.setStart(0);
			query.setRows(maxResults);
			
			final QueryResponse res = server.query(query);
			
			if (res == null) {
				log.debug ("searchContactBySocialAccount:: ATTENTION: the response from the server is null.");
				return null;
			}
			
			if (res.getResults() != null) {
				log.debug ("searchContactBySocialAccount:: we found [%s] results.", res.getResults().getNumFound());
				return res.getResults();
			}
			else {
				log.debug ("searchContactBySocialAccount:: ATTENTION: the response from the server is null.");
				return null;
			}
			
		} catch (final SolrServerException | java.io.IOException solrServerException) {
			log.exception(solrServerException, "EXCEPTION:: solr server");
			return null;
		}

	}
	
	/**
	 * Turns one parent document into an Author: each stored field is copied as a string, into
	 * field ids when its name starts with FIELD_ID_PREFIX and into ordinary fields otherwise, then
	 * account and note children become SOLRAuthorAccount and SOLRNote entries. The author is
	 * created with "-1" as its second constructor argument and is rejected if, after the copy, its
	 * tenant id or id still equals "-1". Also returns null for a null document or any exception
	 * outside the per-field try.
	 */
	public static Author parseDocument (String tenantId, SolrDocument result) {

		LoggerI log = Log4jImp.getInstance ();
		try {
			if (result == null) {
				return null;
			}
			Collection<String> fields = result.getFieldNames();
			if (fields == null) {
				return null;
			}
			/* creating the current author */
			String errorTid = "-1";
			// Queries the database for every parsed document, so a search with n hits makes up to
			// n domain-id lookups.
			String five9TenantId = getDomainIdFromTenantId (tenantId);
			Author  currentAuthor = new Author(tenantId, errorTid, five9TenantId);
			 
			log.debug ("");
			
			String fieldName;
			for (Iterator fnIter = fields.iterator(); fnIter.hasNext();) {
				
				fieldName = (String) fnIter.next();
				// The per-field try lets one unreadable field be logged and skipped while the rest
				// of the document is still parsed.
				try {
					Collection<Object> fieldValuesList = result.getFieldValues(fieldName);
					
					// Each value of a multi-valued field is added in turn under the same field
					// name.
					for (Object fieldValue : fieldValuesList){
						
						log.debug ("  --> fieldName %s fieldValue %s", fieldName, fieldValue);

						if (!fieldName.startsWith(FIELD_ID_PREFIX)) {
							currentAuthor.AddField(fieldName, String.valueOf(fieldValue));
						}
						else {   //FIELD_NAME_ID_
							currentAuthor.AddFieldId (fieldName,  String.valueOf(fieldValue));
							
						}

					}
				} catch (Exception e) {
					log.exception(e, "EXCEPTION::SOLRAuthorRequests parseDocument AUTHOR");
				}
			}
			
			
			log.debug ("");
			// Both checks compare ignoring case and run before the children are read, so a
			// rejected document costs no child parsing.
			if (currentAuthor.getTenantId().equalsIgnoreCase(errorTid)) {
				return null;
			}
			if (currentAuthor.getId().equalsIgnoreCase(errorTid)) {
				return null;
			}
			// Children are present only because the [child] transformer was requested in fl;
			// without it the list is null and the author gets no accounts or notes.
			List<SolrDocument> children = result.getChildDocuments();
			if (children != null) {
				for (SolrDocument child : children) {
						
					String objtype = (String) child.getFieldValue("objtype");
					String id = (String) child.getFieldValue("id");
					// objtype picks the kind: account and note are matched ignoring case, and any
					// other child is ignored.
					if ("account".equalsIgnoreCase(objtype)) {

						String type = (String) child.getFieldValue("type");
						
						// Drops the placeholder account that createSolrInputDocumentFromContact
						// writes for authors without accounts; this test is case-sensitive, so
						// only the exact value None is dropped.
						if ("None".equals(type)) {
							continue;
						}
						SOLRAuthorAccount authorAccount = new SOLRAuthorAccount();
						
						// The account's id is set to the parent author's id, not to the child
						// document's own id.
						authorAccount.putField	(SOLRAuthorAccount.fieldsNames.id.name(), currentAuthor.getId());
						authorAccount.putField (SOLRAuthorAccount.fieldsNames.type.name(), type);
						authorAccount.putField (SOLRAuthorAccount.fieldsNames.handle_name.name(), (String) child.getFieldValue("handle_name"));
						authorAccount.putField (SOLRAuthorAccount.fieldsNames.handle_id.name(), (String) child.getFieldValue("handle_id"));
						authorAccount.putField (SOLRAuthorAccount.fieldsNames.image_url.name(), (String) child.getFieldValue("image_url"));
						
						// update_time and relation are read in their own try blocks, so a value
						// that is not a String leaves that field unset without losing the account;
						// a non-String value in the other fields throws to the outer catch and the
						// whole document yields null.
						try {
							authorAccount.putField (SOLRAuthorAccount.fieldsNames.update_time.name(), (String) child.getFieldValue("update_time"));
						}
						catch (Exception e) {
							
						}
						
						try {
							authorAccount.putField (SOLRAuthorAccount.fieldsNames.relation.name(), (String) child.getFieldValue("relation"));
						}
						catch (Exception e) {
							
						}
						
						authorAccount.putField (SOLRAuthorAccount.fieldsNames.profile_url.name(), (String) child.getFieldValue("profile_url"));
						
						currentAuthor.addAccounts(authorAccount);
					} 
					else {
						if ("note".equalsIgnoreCase(objtype)) {
							SOLRNote solrNote = new SOLRNote();
							// The note keeps its child document id, unlike accounts, which take
							// the author's id.
							solrNote.putField(SOLRNote.fieldsNames.id.name(), id);
							solrNote.putField(SOLRNote.fieldsNames.social_item_id.name(), (String) child.getFieldValue(SOLRNote.fieldsNames.social_item_id.name()));
							solrNote.putField (SOLRNote.fieldsNames.note.name(), (String) child.getFieldValue("note"));
							// The two time fields are guarded the same way as the account times,
							// so a non-String time is skipped; the other note fields are cast
							// without a guard.
							try {
								solrNote.putField(SOLRNote.fieldsNames.creation_time.name(), (String) child.getFieldValue(SOLRNote.fieldsNames.creation_time.name()));
							} catch (Exception e) {
								
							}
							try {
								solrNote.putField(SOLRNote.fieldsNames.modification_time.name(), (String) child.getFieldValue(SOLRNote.fieldsNames.modification_time.name()));
							} catch (Exception e) {
								
							}
							solrNote.putField(SOLRNote.fieldsNames.author_id.name(), (String) child.getFieldValue("author_id"));
							solrNote.putField(SOLRNote.fieldsNames.author.name(), (String) child.getFieldValue("author"));
							solrNote.putField(SOLRNote.fieldsNames.name.name(), (String) child.getFieldValue("name"));
							solrNote.putField(SOLRNote.fieldsNames.agent_id.name(), (String) child.getFieldValue(SOLRNote.fieldsNames.agent_id.name()));
							currentAuthor.addNote(solrNote);
						}
					}
					

				}
			}
			log.debug ("");
			log.debug ("Returning solrauthor [%s]", currentAuthor.toString());
			log.debug ("");
			return currentAuthor;
		} catch (Exception e) {
			log.exception(e, "EXCEPTION::SOLRAuthorRequests parseDocument");
			return null;
		}
		
	}

	/**
	 * Builds the index document for an author: ordinary fields and field ids go on the parent, and
	 * each account and each note with a usable id becomes a child document. Returns null for a
	 * null author or on any exception, so callers must check the result before adding it.
	 */
	public static SolrInputDocument createSolrInputDocumentFromContact(Author author) {

		LoggerI log = Log4jImp.getInstance ();
		try {
			SolrInputDocument sid = new SolrInputDocument();
			if (author == null) {
				return null;
			}
			
			log.debug ("");
			log.debug ("createSolrInputDocumentFromContact: Author[%s]  Fields[%d]", author.getId(), author.getMapOfFields().size());
			log.debug ("");
			
			Set<Entry<String, String>> fieldsSet = author.getMapOfFields().entrySet(); 
			
			for (Entry<String, String> fieldEntry : fieldsSet) {

				String key = fieldEntry.getKey();
				String value = fieldEntry.getValue();
				// The email entry is written under the author's custom email field name; every
				// other entry keeps its key.
				if (key.equalsIgnoreCase(Author.fieldsNames.email.name())) {
					//well need to change the name depending on the email custom field
					key = author.getEmailCustomField();
				}
				sid.setField(key, value);
			}
			
			Set<Entry<String, String>> fieldsIdSet = author.getMapOfFieldsIds().entrySet(); 
			
			for (Entry<String, String> fieldIdEntry : fieldsIdSet) {

				String key = fieldIdEntry.getKey();
				String value = fieldIdEntry.getValue();
				
				// Field-id entries whose key contains email or the custom field name get the
				// custom field's id as value; containment is tested, not equality, so a key such
				// as FIELD_NAME_ID_email matches.
				if ((key.contains(Author.fieldsNames.email.name())) || (key.contains(author.getEmailCustomField()))) {
					//well need to change the name depending on the email custom field
					value = author.getEmailCustomFieldId();
				}
				sid.setField(key, value);
			}
			
			// With accounts present, each one becomes an account child carrying its own stored id,
			// type, handles, URLs, update time and relation.
			if ((author.getAccounts() != null) && (author.getAccounts().size() > 0)) {
				Iterator<SOLRAuthorAccount> iterator = author.getAccounts().iterator();

			    while(iterator.hasNext()){
			    	
			    		SOLRAuthorAccount authorAccount = iterator.next();
			    		SolrInputDocument accountDocument = new SolrInputDocument();
			    		accountDocument.setField("id", authorAccount.getField(SOLRAuthorAccount.fieldsNames.id.name()));
			    		accountDocument.setField("objtype", "account");
			    		accountDocument.setField("type", authorAccount.getField(SOLRAuthorAccount.fieldsNames.type.name()));
			    		accountDocument.setField("handle_name", authorAccount.getField(SOLRAuthorAccount.fieldsNames.handle_name.name()));
			    		accountDocument.setField("handle_id", authorAccount.getField(SOLRAuthorAccount.fieldsNames.handle_id.name()));
			    		accountDocument.setField("image_url", authorAccount.getField(SOLRAuthorAccount.fieldsNames.image_url.name()));
			    		accountDocument.setField("update_time", authorAccount.getField(SOLRAuthorAccount.fieldsNames.update_time.name()));
			    		accountDocument.setField("relation", authorAccount.getField(SOLRAuthorAccount.fieldsNames.relation.name()));
			    		accountDocument.setField("profile_url", authorAccount.getField(SOLRAuthorAccount.fieldsNames.profile_url.name()));
			    		sid.addChildDocument(accountDocument);
			    } 
			}
			else
			{
				// With no accounts, one placeholder account child of type None is added, whose id
				// is the author id plus .0; author 42 gives 42.0. parseDocument drops it when the
				// document is read back.
				SolrInputDocument accountDocument = new SolrInputDocument();
				accountDocument.setField("id", author.getId()+".0");
    			accountDocument.setField("objtype", "account");
    			accountDocument.setField("type", "None");
				sid.addChildDocument(accountDocument);

			}
			
		    // Both note time fields are set to the current epoch seconds (for example
		    // 1700000000123 ms gives 1700000000), and author_id is always the parent author's id,
		    // whatever the note held.
		    Iterator<SOLRNote> noteIterator = author.getNotes().iterator();
		    while (noteIterator.hasNext()) {
		    	SOLRNote note = noteIterator.next();
		    	SolrInputDocument noteDocument = new SolrInputDocument();
		    	String noteId = note.getField(SOLRNote.fieldsNames.id.name());
		    	if (noteId != null && noteId.length() != 0 && !("-1".equals(noteId))) { // skip notes whose ID is missing or -1
		    		noteDocument.setField("id", noteId);
		    		noteDocument.setField("objtype", "note");
		    		noteDocument.setField(SOLRNote.fieldsNames.creation_time.name(), System.currentTimeMillis()/1000);
		    		noteDocument.setField(SOLRNote.fieldsNames.modification_time.name(), System.currentTimeMillis()/1000);
		    		noteDocument.setField(SOLRNote.fieldsNames.note.name(), note.getField(SOLRNote.fieldsNames.note.name()));
		    		noteDocument.setField(SOLRNote.fieldsNames.social_item_id.name(), note.getField(SOLRNote.fieldsNames.social_item_id.name()));
		    		noteDocument.setField(SOLRNote.fieldsNames.author_id.name(), author.getId());
		    		noteDocument.setField(SOLRNote.fieldsNames.name.name(), note.getField(SOLRNote.fieldsNames.name.name()));
		    		noteDocument.setField(SOLRNote.fieldsNames.agent_id.name(), note.getField(SOLRNote.fieldsNames.agent_id.name()));
		    		sid.addChildDocument(noteDocument);
		    	}
		      }
			
			return sid;
		} catch (Exception e) {
			log.exception(e, "EXCEPTION::craeteSolrInputDocumentFromContact parseDocument");
			return null;
		}
	}
	
	/**
	 * Moves all social items of one tenant from the previous person id to the new one in a single
	 * UPDATE. tid is parsed before the connection is opened, so a non-numeric value throws
	 * NumberFormatException to the caller; SQL errors are only logged. Nothing is returned, not
	 * even how many rows changed.
	 */
	public static void updateSocialItemAuthor (String tid, String newAuthorId, String previousAuthorID) {
		LoggerI log = Log4jImp.getInstance ();

		log.debug ("updateSocialItemAuthor:  previous contactId[%s]  current contactId[%s]", previousAuthorID,  newAuthorId);
		long lvTenantId = Long.parseLong(tid);
		ODBCAccess dbAccess = TenantAccessManager.getInstance().getODBCAccess(lvTenantId, TenantAccessManager.WRITE_CONNECTION);
		if (dbAccess == null) {
			return ;
		}
		try {
			String statement = "UPDATE socialitems SET personId = ? WHERE tenantId = ? AND personId = ?";
			dbAccess.CreatePrepareStatement(statement);
			dbAccess.SetField (1, newAuthorId);
			dbAccess.SetField (2, tid);
			dbAccess.SetField (3, previousAuthorID);
			dbAccess.InsertUpdate();
		}
		catch (Exception e) {
			log.exception(e, "EXCEPTION: updateSocialItemAuthor");

		} finally {
			dbAccess.Disconnect();
		}
		return;
	}
	
	/**
	 * Follows the same steps as loadFacebookInformationToAuthor, except that the first profile
	 * request sends no fields parameter. The account built here is added to the author in the
	 * finally block with a random UUID as its id, so it is added even after an early return or an
	 * error, holding whatever was filled in by then.
	 */
	public static void loadFacebookInformationToAuthor_OLD (Author author) {
		LoggerI log = Log4jImp.getInstance ();
		
		log.debug ("");
		log.debug ("LoadFacebookInformation::");
		log.debug ("");
		SOLRAuthorAccount account = new SOLRAuthorAccount();

		try {
			account.putField(SOLRAuthorAccount.fieldsNames.type.name(), SOLRAuthorAccount.ACCOUNT_FACEBOOK);
			account.putField (SOLRAuthorAccount.fieldsNames.handle_id.name(), author.getFacebookUserId());
			account.putField (SOLRAuthorAccount.fieldsNames.handle_name.name(), author.getFacebookUserName());
			// The profile URL uses the stored user name when it is longer than 5 characters, else
			// the user id under the same length rule; for name bob and id 1234567 the URL ends in
			// /1234567, and when neither passes no URL is set at this point.
			if ((author.getFacebookUserName() != null) && (author.getFacebookUserName().length() > 5)) {
				account.putField (SOLRAuthorAccount.fieldsNames.profile_url.name(), "https://www.facebook.com/"+author.getFacebookUserName());
			}
			else {
				if ((author.getFacebookUserId() != null) && (author.getFacebookUserId().length() > 5)) {
					account.putField (SOLRAuthorAccount.fieldsNames.profile_url.name(), "https://www.facebook.com/"+author.getFacebookUserId());
				}
			}
			
			// Without a token, or with both id and name null, no request is made and the account
			// keeps only the stored values set above.
			if ((author.getFacebookAccessToken() == null) || 
					((author.getFacebookUserId() == null) && (author.getFacebookUserName() == null))) {
				log.debug ("LoadFacebookInformation facebookAccessToken or  facebookUserId are NULL");
				return ;
			}
			
			String user = author.getFacebookUserId();
			if (author.getFacebookUserId() == null) {
				user = author.getFacebookUserName();
			}
			log.debug ("FacebookAccount::getUserInformation userId[%s]", user);
			
			log.debug ("");
		
			FacebookClient facebookClient = new DefaultFacebookClient(author.getFacebookAccessToken(), Version.VERSION_2_5);
			User userInformation = facebookClient.fetchObject(user, User.class);
			
			if (userInformation == null) {
				log.debug ("LoadFacebookInformation:: User Not found userId[%s]", user);
				return ;
			}
			else {
				
				log.debug ("  element found : %s", userInformation.toString());
			}

			log.debug ("");
			
			String email = userInformation.getEmail();
			
			if (email == null) {
				log.debug ("  email was empty... trying with field");
				 // A second request asks only for the email field; if it still yields none, email
				 // is stored as an empty string so the field is always set.
				 User userInformationEmail = facebookClient.fetchObject(user, User.class, Parameter.with("fields", "email"));
				 email = userInformationEmail.getEmail();
				 if (email == null) {
					 log.debug ("  unable to get the email");
					 email = "";
				 }
				
			}
			
			author.AddField(Author.fieldsNames.name.name(), userInformation.getName());
			author.AddField(Author.fieldsNames.first_name.name(), userInformation.getFirstName());
			author.AddField(Author.fieldsNames.last_name.name(), userInformation.getLastName());
			author.AddField(Author.fieldsNames.first_name.name(), userInformation.getFirstName());
			author.AddField(Author.fieldsNames.gender.name(), userInformation.getGender());
			author.AddField(Author.fieldsNames.locale.name(), userInformation.getLocale());
			author.AddField(Author.fieldsNames.email.name(), email);
			
			if (userInformation.getTimezone() != null) {
				author.AddField(Author.fieldsNames.timezone.name(), userInformation.getTimezone().toString());
			}
			
			if (userInformation.getLocation() != null) {
				author.AddField(Author.fieldsNames.location_name.name(), userInformation.getLocation().getName());
			}
			
			if (userInformation.getBirthdayAsDate() != null) {
				// The birthday is stored as epoch seconds, so a date at 86400000 ms becomes 86400.
				Long access2 = userInformation.getBirthdayAsDate().getTime() / 1000;
				author.AddField(Author.fieldsNames.birthday.name(), access2.toString());
			}
			
			author.AddField(Author.fieldsNames.bio.name(), userInformation.getBio());
			
			
			account.putField(SOLRAuthorAccount.fieldsNames.type.name(), SOLRAuthorAccount.ACCOUNT_FACEBOOK);

			// Id and user name each fall back to the other when null; the handle id below still
			// takes the raw id, while the handle name and the default URL use the fallbacks.
			String fb_id = userInformation.getId();
			String fb_name = userInformation.getUsername ();
			
			if (fb_id == null) {
				if (fb_name !=  null) {
					fb_id = fb_name;
				}
			}
			
			if (fb_name == null) {
				if (fb_id !=  null) {
					fb_name = fb_id;
				}
			}
			
			account.putField (SOLRAuthorAccount.fieldsNames.handle_id.name(), userInformation.getId());
			account.putField (SOLRAuthorAccount.fieldsNames.handle_name.name(), fb_name);
			
			// The profile's own link replaces the default URL only when it is non-empty and
			// contains facebook.
			String fb_url = "https://www.facebook.com/" + fb_id; 
			try {
				if ((userInformation.getLink() != null) && (!userInformation.getLink().isEmpty())) {
					if (userInformation.getLink().contains("facebook")) {
						fb_url = userInformation.getLink();
					}
				}
			} catch (Exception e) {
				
			}
			
			account.putField (SOLRAuthorAccount.fieldsNames.profile_url.name(), fb_url);
			
			Long access;
			// update_time is the profile's updated time in epoch seconds, or the current time when
			// the profile has none.
			if (userInformation.getUpdatedTime() != null) {
				access = userInformation.getUpdatedTime ().getTime() /1000;
			}
			else {
				access = System.currentTimeMillis() / 1000;
			}
				
			account.putField (SOLRAuthorAccount.fieldsNames.update_time.name(), access.toString());
			
			try {
			// With redirect=false the picture request returns JSON instead of the image; data.url
			// is read with an empty-string default, and any failure here is logged without losing
			// the fields already set.
			JsonObject pictureJson = facebookClient.fetchObject(user+"/picture", JsonObject.class, com.restfb.Parameter.with("redirect", "false"));

			String avatarUrl = pictureJson.get("data").asObject().getString("url","");
			account.putField (SOLRAuthorAccount.fieldsNames.image_url.name(), avatarUrl);
			author.AddField(Author.fieldsNames.avatar.name(), avatarUrl);
			} 
			catch (Exception e) {
				log.exception(e, "EXCEPTION: Author::getUserImformation ImageURL");
			}

			log.debug ("FacebookAccount:: SUCCESS for  userId[%s] ", user);
			/* VERIFICAR: name, first_name, last_name, gender, locale, timezone */
			
		} 
		catch (Exception e) {
			log.exception(e, "EXCEPTION: Author::getUserImformation");
		} finally {
			account.putField(SOLRAuthorAccount.fieldsNames.id.name(), UUID.randomUUID().toString());
			author.addAccounts(account);
		}
}
	
	/**
	 * Fills the author's fields and a Facebook account from the profile of the author's stored
	 * user id or name, fetched with the author's stored access token and the fields listed in
	 * userFields. A null author returns before anything is built. On every later path, including
	 * early returns and errors, the finally block gives the account a random UUID as id and adds
	 * it to the author.
	 */
	public static void loadFacebookInformationToAuthor (Author author) {
		LoggerI log = Log4jImp.getInstance ();
		
		log.debug ("");
		log.debug ("LoadFacebookInformation V2.6::");
		
		SOLRAuthorAccount account = new SOLRAuthorAccount();
		
		// This first try has no finally, so the null-author return adds no account.
		try {
			if (author == null) {
				return ;
			}
			log.debug ("");
			log.debug ("   fbHandleId %s fbHandleName %s", author.getFacebookUserId(), author.getFacebookUserName());
			log.debug ("");
		}
		catch (Exception e) {
			
		}

		try {
			account.putField(SOLRAuthorAccount.fieldsNames.type.name(), SOLRAuthorAccount.ACCOUNT_FACEBOOK);
			account.putField (SOLRAuthorAccount.fieldsNames.handle_id.name(), author.getFacebookUserId());
			account.putField (SOLRAuthorAccount.fieldsNames.handle_name.name(), author.getFacebookUserName());
			// Same URL rule as in the _OLD variant: stored name longer than 5 characters first,
			// then stored id longer than 5 characters.
			if ((author.getFacebookUserName() != null) && (author.getFacebookUserName().length() > 5)) {
				account.putField (SOLRAuthorAccount.fieldsNames.profile_url.name(), "https://www.facebook.com/"+author.getFacebookUserName());
			}
			else {
				if ((author.getFacebookUserId() != null) && (author.getFacebookUserId().length() > 5)) {
					account.putField (SOLRAuthorAccount.fieldsNames.profile_url.name(), "https://www.facebook.com/"+author.getFacebookUserId());
				}
			}
			
			if ((author.getFacebookAccessToken() == null) || 
					((author.getFacebookUserId() == null) && (author.getFacebookUserName() == null))) {
				log.debug ("LoadFacebookInformation facebookAccessToken or  facebookUserId are NULL");
				return ;
			}

			// The user id is the preferred request path; the name is used only when the id is
			// null.
			String user = author.getFacebookUserId();
			if (author.getFacebookUserId() == null) {
				log.debug ("Check this user, ID is null, using name instead");
				user = author.getFacebookUserName();
			}
			log.debug ("FacebookAccount::getUserInformation userId[%s]", user);
			
			log.debug ("");
		
			// A new client is built on every call from the author's own access token.
			FacebookClient facebookClient = new DefaultFacebookClient(author.getFacebookAccessToken(), Version.VERSION_2_5);
			User userInformation = facebookClient.fetchObject(user, User.class, com.restfb.Parameter.with("fields", userFields));
			
			if (userInformation == null) {
				log.debug ("LoadFacebookInformation:: User Not found userId[%s]", user);
				return ;
			}
			else {
				
				log.debug ("  element found : %s", userInformation.toString());
			}

			log.debug ("");
			
			String email = userInformation.getEmail();
			
			if (email == null) {
				log.debug ("  email was empty... trying with field");
				 // Fallback request for the email alone; a still-missing email becomes an empty
				 // string.
				 User userInformationEmail = facebookClient.fetchObject(user, User.class, com.restfb.Parameter.with("fields", "email"));
				 email = userInformationEmail.getEmail();
				 if (email == null) {
					 log.debug ("  unable to get the email");
					 email = "";
				 }
				
			}
			
			author.AddField(Author.fieldsNames.name.name(), userInformation.getName());
			author.AddField(Author.fieldsNames.first_name.name(), userInformation.getFirstName());
			author.AddField(Author.fieldsNames.last_name.name(), userInformation.getLastName());
			author.AddField(Author.fieldsNames.first_name.name(), userInformation.getFirstName());
			author.AddField(Author.fieldsNames.gender.name(), userInformation.getGender());
			author.AddField(Author.fieldsNames.locale.name(), userInformation.getLocale());
			author.AddField(Author.fieldsNames.email.name(), email);
			
			if (userInformation.getTimezone() != null) {
				author.AddField(Author.fieldsNames.timezone.name(), userInformation.getTimezone().toString());
			}
			
			if (userInformation.getLocation() != null) {
				author.AddField(Author.fieldsNames.location_name.name(), userInformation.getLocation().getName());
			}
			
			if (userInformation.getBirthdayAsDate() != null) {
				Long access2 = userInformation.getBirthdayAsDate().getTime() / 1000;
				author.AddField(Author.fieldsNames.birthday.name(), access2.toString());
			}
			
			author.AddField(Author.fieldsNames.bio.name(), userInformation.getBio());
			
			
			account.putField(SOLRAuthorAccount.fieldsNames.type.name(), SOLRAuthorAccount.ACCOUNT_FACEBOOK);

			// Same fallbacks as in the _OLD variant: id and user name fill in for each other, but
			// handle_id below takes the raw id.
			String fb_id = userInformation.getId();
			String fb_name = userInformation.getUsername ();
			
			if (fb_id == null) {
				if (fb_name !=  null) {
					fb_id = fb_name;
				}
			}
			
			if (fb_name == null) {
				if (fb_id !=  null) {
					fb_name = fb_id;
				}
			}
			
			account.putField (SOLRAuthorAccount.fieldsNames.handle_id.name(), userInformation.getId());
			account.putField (SOLRAuthorAccount.fieldsNames.handle_name.name(), fb_name);
			
			String fb_url = "https://www.facebook.com/" + fb_id; 
			try {
				if ((userInformation.getLink() != null) && (!userInformation.getLink().isEmpty())) {
					if (userInformation.getLink().contains("facebook")) {
						fb_url = userInformation.getLink();
					}
				}
			} catch (Exception e) {
				
			}
			
			account.putField (SOLRAuthorAccount.fieldsNames.profile_url.name(), fb_url);
			
			Long access;
			if (userInformation.getUpdatedTime() != null) {
				access = userInformation.getUpdatedTime ().getTime() /1000;
			}
			else {
				access = System.currentTimeMillis() / 1000;
			}
				
			account.putField (SOLRAuthorAccount.fieldsNames.update_time.name(), access.toString());
			
			try {
			// The avatar URL goes both to the account's image_url and to the author's avatar
			// field; a failure here only leaves both unset.
			JsonObject pictureJson = facebookClient.fetchObject(user+"/picture", JsonObject.class, com.restfb.Parameter.with("redirect", "false"));

			String avatarUrl = pictureJson.get("data").asObject().getString("url","");
			account.putField (SOLRAuthorAccount.fieldsNames.image_url.name(), avatarUrl);
			author.AddField(Author.fieldsNames.avatar.name(), avatarUrl);
			} 
			catch (Exception e) {
				log.exception(e, "EXCEPTION: Author::getUserImformation ImageURL");
			}

			log.debug ("FacebookAccount:: SUCCESS for  userId[%s] ", user);
			/* VERIFICAR: name, first_name, last_name, gender, locale, timezone */
			
		} 
		catch (Exception e) {
			log.exception(e, "EXCEPTION: Author::getUserImformation");
		} finally {
			// Runs after the early return for a missing token as well, so the account with its
			// stored values is still added.
			account.putField(SOLRAuthorAccount.fieldsNames.id.name(), UUID.randomUUID().toString());
			author.addAccounts(account);
		}
}
	
	/**
	 * Fills the author's fields and a Twitter account from the user's profile, using the OAuth
	 * keys and tokens held on the author. Returns -2 when the Twitter error reports a rate limit
	 * or status code 88, and -1 when tokens or user name are missing, the client or user cannot be
	 * obtained, or another Twitter error occurs. The finally block adds the account to the author
	 * on every return, so even a failure leaves an account holding whatever was set.
	 */
	public static int loadTwitterInformation (Author author) {
		LoggerI log = Log4jImp.getInstance ();
		Twitter twitter = null;
		
		log.debug ("");
		log.debug ("loadTwitterInformation::");
		log.debug ("");
		SOLRAuthorAccount account = new SOLRAuthorAccount();

		try {
			account.putField(SOLRAuthorAccount.fieldsNames.type.name(), SOLRAuthorAccount.ACCOUNT_TWITTER);
			// The stored user name seeds handle id, handle name and profile URL, so the account
			// still has them if the lookup later fails.
			if (author.twitterUserName != null) {
				account.putField (SOLRAuthorAccount.fieldsNames.handle_id.name(), author.twitterUserName);
				account.putField (SOLRAuthorAccount.fieldsNames.handle_name.name(), author.twitterUserName);
				account.putField (SOLRAuthorAccount.fieldsNames.profile_url.name(), "https://www.twitter.com/"+author.twitterUserName);
			}
			
			
			// Consumer key and secret are not checked here; they go to the builder as they are.
			if ((author.getTwitterAccessToken() == null) || 
					(author.getTwitterAccessTokenSecret() == null) ||
					(author.getTwitterUserName() == null)) {
				log.error ("loadTwitterInformation getTwitterAccessToken or  getTwitterAccessTokenSecret are NULL");
				return -1;
			}
			
			log.debug ("");
			log.debug ("");
			

			ConfigurationBuilder cb = new ConfigurationBuilder();
			  cb.setOAuthConsumerKey(author.getTwitterConsumerKey());
			  cb.setOAuthConsumerSecret(author.getTwitterConsumerSecret());
			  cb.setOAuthAccessToken(author.getTwitterAccessToken());
			  cb.setOAuthAccessTokenSecret(author.getTwitterAccessTokenSecret());
			  
			  // A new factory and client are built on every call from the author's own keys.
			  TwitterFactory tf = new TwitterFactory(cb.build());
			  twitter = tf.getInstance();
			  
			if (twitter == null) {
				log.error ("loadTwitterInformation:: ERROR on setting TwitterFactory");
				return -1;
			}
			
			log.debug ("");
			log.debug (" calling tw show using...");
			log.debug ("");
			
			twitter4j.User userTw = twitter.showUser(author.getTwitterUserName());

			if (userTw == null) {
				log.error ("loadTwitterInformation:: ERROR getting user");
				return -1;
			}
		
			Long userTwitterId = userTw.getId();
			
			log.debug ("User: [%s] id[%s] image url [%s] screenName [%s] url[%s] location[%s]", 
					userTw.getName(), userTwitterId.toString(), userTw.getProfileImageURL(), userTw.getScreenName(), userTw.getURL(), userTw.getLocation());
			log.debug ("loadTwitterInformation loaded username data[%s] ", author.getTwitterUserName());
			
			author.AddField(Author.fieldsNames.name.name(), userTw.getName());
			// first_name takes the full display name, since no split into first and last name is
			// done.
			author.AddField(Author.fieldsNames.first_name.name(), userTw.getName());
			author.AddField(Author.fieldsNames.bio.name(), userTw.getDescription());
			// Values the profile does not supply are set to fixed ones: gender unknown and
			// birthday 0.
			author.AddField(Author.fieldsNames.gender.name(), "unknown");
			author.AddField(Author.fieldsNames.locale.name(), userTw.getLang());
			author.AddField(Author.fieldsNames.timezone.name(), userTw.getTimeZone());
			author.AddField(Author.fieldsNames.location_name.name(), userTw.getLocation());
			author.AddField(Author.fieldsNames.birthday.name(), "0");
			author.AddField(Author.fieldsNames.avatar.name(), userTw.getProfileImageURL());
			
			account.putField (SOLRAuthorAccount.fieldsNames.handle_name.name(), userTw.getScreenName());
			
			// Once the profile is loaded, the numeric id replaces the user name as handle id; id
			// 12345 is stored as "12345".
			Long userTwId = userTw.getId();
			account.putField (SOLRAuthorAccount.fieldsNames.handle_id.name(), userTwId.toString());

			// update_time is the time of this lookup in epoch seconds, not a time taken from the
			// profile.
			Long access =  System.currentTimeMillis() / 1000;

			account.putField (SOLRAuthorAccount.fieldsNames.update_time.name(), access.toString());
			account.putField (SOLRAuthorAccount.fieldsNames.image_url.name(), userTw.getProfileImageURL());
			account.putField (SOLRAuthorAccount.fieldsNames.profile_url.name(), "https://www.twitter.com/"+userTw.getScreenName());
			
		} 
		catch (TwitterException e) {
			if ((e.exceededRateLimitation()) || (e.getStatusCode() == 88)) {
				return -2;
			}
			log.exception(e, "EXCEPTION: Author::getUserImformation");
			// With no user name there is nothing to fall back on; otherwise the user name fills
			// the account and the name fields.
			if (author.twitterUserName == null) {
				return -1;
			}

			log.debug ("");
			log.debug ("we can still add some info");
			log.debug ("");
			account.putField (SOLRAuthorAccount.fieldsNames.type.name(), SOLRAuthorAccount.ACCOUNT_TWITTER);
			account.putField (SOLRAuthorAccount.fieldsNames.handle_id.name(), author.twitterUserName);
			account.putField (SOLRAuthorAccount.fieldsNames.handle_name.name(),  author.twitterUserName);
			account.putField (SOLRAuthorAccount.fieldsNames.profile_url.name(), "https://www.twitter.com/"+author.twitterUserName);
			
			author.AddField(Author.fieldsNames.name.name(), author.twitterUserName);
			author.AddField(Author.fieldsNames.first_name.name(), author.twitterUserName);
			author.AddField(Author.fieldsNames.gender.name(), "unknown");
			author.AddField(Author.fieldsNames.birthday.name(), "0");
			return -1;
		}finally {

			log.debug ("");
			log.debug ("adding account...");
			log.debug ("");
			author.addAccounts(account);
		}
		return -1;
		
	}
	
	/**
	 * Returns the tenant's custom email field name from the tenants table, or the default, which
	 * is the name of the email constant, email, when there is no connection, no row, a null value
	 * or an error. getAuthorByEmail uses it to build its query.
	 */
	public static String getEmailField(String tid) {
		
		LoggerI log = Log4jImp.getInstance ();
		
		log.debug ("");
		log.debug ("getEmailField:  tenantId[%s] ", tid);
		log.debug ("");
		
		String emailField =  Author.fieldsNames.email.name();
		// Parsed outside the try, so a non-numeric tid throws NumberFormatException to the caller.
		long lvTenantId = Long.parseLong(tid);
		
		ODBCAccess dbAccess = TenantAccessManager.getInstance().getODBCAccess(lvTenantId, TenantAccessManager.READ_CONNECTION);
		if (dbAccess == null) {
			return emailField;
		}
		try {	

			String statement = "SELECT emailCustomField FROM tenants WHERE id = ?";
			dbAccess.CreatePrepareStatement(statement);
			dbAccess.SetField (1, tid);
			ResultSet drs = dbAccess.Select();
			
			// Only the first row is read.
			if (drs.next())
			{
				try {
					if(drs.getString("emailCustomField") != null) {
						emailField = drs.getString("emailCustomField");
					}
				}
				catch (Exception e) {
					
				}
			}
		
		} catch (Exception e) {
			log.exception(e, "EXCEPTION: getEmailField");
		} finally {
			dbAccess.Disconnect();
		}
		log.debug ("");
		log.debug (" -> emailField [%s] ",emailField);
		log.debug ("");
		
		return emailField;
	}
	
	/**
	 * Returns the field id stored for the given custom email field within the tenant's domain,
	 * keeping the default when there is no connection, no row, a null value or an error. The
	 * domain id comes first from getDomainIdFromTenantId, which opens and closes its own
	 * connection.
	 */
	public static String getEmailFieldId(String tid, String emailCustomfield) {

		LoggerI log = Log4jImp.getInstance();

		log.debug("");
		log.debug("getEmailFieldId: tenantId[%s] emailCustomField[%s]", tid, emailCustomfield);
		log.debug("");

		String emailFieldId = "113"; // default email field id in VCC
		// Used only in the final log line, to tell whether the value came from the table.
		boolean fieldIdFound = false;
		String domainId = getDomainIdFromTenantId(tid);
		long lvTenantId = Long.parseLong(tid);

		ODBCAccess dbAccess = TenantAccessManager.getInstance().getODBCAccess(lvTenantId, TenantAccessManager.READ_CONNECTION);
		if (dbAccess == null) {
			log.debug("getEmailFieldId:Failed to get odbcAccess");
			return emailFieldId;
		}
		try {

			String statement = "SELECT fieldId FROM vcccontactsids WHERE domainid = ? AND fieldName = ?";
			dbAccess.CreatePrepareStatement(statement);
			dbAccess.SetField(1, domainId);
			dbAccess.SetField(2, emailCustomfield);
			ResultSet drs = dbAccess.Select();

			if (drs.next()) {
				try {
					if (drs.getString("fieldId") != null) {
						emailFieldId = drs.getString("fieldId");
						fieldIdFound = true;
					}
				} catch (Exception e) {
					log.exception(e, "EXCEPTION: getEmailFieldId");
				}
			}

		} catch (Exception e) {
			log.exception(e, "Exception in getEmailFieldId for tenantId[%s] domainId[%s] emailCustomField[%s]", tid,
					domainId, emailCustomfield);

		} finally {
			dbAccess.Disconnect();
		}
		log.debug("getEmailFieldId: Email fieldId %s for tenantId[%s] domainId[%s] emailCustomField[%s]: %s",
				(fieldIdFound ? "found" : "not found"), tid, domainId, emailCustomfield, emailFieldId);

		return emailFieldId;
	}
	
	/**
	 * Same lookup as getEmailField but keyed by domain id; its default is Email with a capital E,
	 * unlike the default of getEmailField. The connection is requested for tenant id -1.
	 */
	public static String getEmailFieldByDomainId(String domainId) {
		
		LoggerI log = Log4jImp.getInstance ();
		
		log.debug ("");
		log.debug ("getEmailFieldByDomainId:  domainId[%s] ", domainId);
		log.debug ("");
		
		String emailField =  "Email";
		long lvTenantId = -1;
		
		ODBCAccess dbAccess = TenantAccessManager.getInstance().getODBCAccess(lvTenantId, TenantAccessManager.READ_CONNECTION);
		if (dbAccess == null) {
			return emailField;
		}
		try {	

			String statement = "SELECT emailCustomField FROM tenants WHERE five9domainid = ?";
			
			dbAccess.CreatePrepareStatement(statement);
			dbAccess.SetField (1, domainId);
			ResultSet drs = dbAccess.Select();
			
			if (drs.next())
			{
				try {
					if(drs.getString("emailCustomField") != null) {
						emailField = drs.getString("emailCustomField");
					}
				}
				catch (Exception e) {
					
				}
			}
		
		} catch (Exception e) {
			log.exception(e, "EXCEPTION: getEmailField");
		} finally {
			dbAccess.Disconnect();
		}
		
		return emailField;
	}
	
	/**
	 * Inserts the author row, then an authoraccounts row for each account, then passes the author
	 * to AuthorManagerEx.upsertAuthorDocument. Returns the insert's row count, or -1 when there is
	 * no connection or anything here throws; an exception from the upsert is caught as well and
	 * also yields -1.
	 */
	public static int saveNewAuthorInDatabase (Author author) {
		LoggerI log = Log4jImp.getInstance ();
		
		long lvTenantId = Long.parseLong(author.getTenantId());
		ODBCAccess dbAccess = TenantAccessManager.getInstance().getODBCAccess(lvTenantId, TenantAccessManager.WRITE_CONNECTION);
		if (dbAccess == null) {
			return -1;
		}
		try {
			String statement = "INSERT INTO author (id,tenantId, name, firstName, middleName, lastName, email, influenceScore, birthday, gender,timezone,locale,locationName,personId,bio) "
			+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			dbAccess.CreatePrepareStatement(statement);
			
			log.debug ("saveNewAuthorInDatabase:  with author Id[%s]  fname[%s] query[%s] ", author.getId(), author.getFname(), statement);
			dbAccess.SetField (1, author.getId());
			dbAccess.SetField (2, author.getTenantId());
			// The name is first and last name joined by one space, so Ann and Lee give Ann Lee.
			dbAccess.SetField (3, author.getFname() + " " + author.getLname());
			dbAccess.SetField (4, author.getFname());
			dbAccess.SetField (5, "");
			dbAccess.SetField (6, author.getLname());
			dbAccess.SetField (7, author.getEmail());
			dbAccess.SetField (8, author.getInfluenceScore());
			// checkIntValue turns the birthday string into an int, with 0 for anything that does
			// not parse.
			dbAccess.SetField (9, checkIntValue(author.getBirthDate()));
			dbAccess.SetField (10, author.getGender());
			dbAccess.SetField (11, author.getTimezone());
			dbAccess.SetField (12, author.getLocale());
			dbAccess.SetField (13, author.getLocationName());
			// personId is set to the author's own id.
			dbAccess.SetField (14, author.getId());
			dbAccess.SetField (15, author.getBio());
			int res = dbAccess.InsertUpdate();
			log.debug ("saveNewAuthorInDatabase:  with author Id[%s] result [%d]", author.getId(), res);
			
			// Updating accounts
			{
				// Each account insert opens and closes its own connection while this one stays
				// open; insertSocialAccount catches its own errors, so a failed account does not
				// stop the loop.
				for (SOLRAuthorAccount account: author.getAccounts()) {
					insertSocialAccount(Long.parseLong(author.getTenantId()), author.getId(), account);
				}
			}
			
			// Updating in SOLR
			{
				AuthorManagerEx.getInstance().upsertAuthorDocument(author);
			}
			
			return res;
		} catch (Exception e) {
			log.exception(e, "EXCEPTION: saveNewAuthorInDatabase");
			return -1;
		} finally {
			dbAccess.Disconnect();
		}
	}
	
	/**
	 * Parses value as a base-10 int and returns 0 for null, non-numeric or out-of-range input:
	 * "631152000" gives 631152000, "3000000000" gives 0.
	 */
	private static int checkIntValue(String value) {
		try{
			return Integer.parseInt(value);	
		}
		catch (Exception e) {
			return 0;
		}
	}
	
	/**
	 * Updates the author row, then upserts each account and passes the author to the index upsert
	 * as saveNewAuthorInDatabase does. Returns the update's row count, or -1 when there is no
	 * connection or anything throws.
	 */
	public static int updateAuthorInDatabase (Author author) {
		long lvTenantId = Long.parseLong(author.getTenantId());
		ODBCAccess dbAccess = TenantAccessManager.getInstance().getODBCAccess(lvTenantId, TenantAccessManager.WRITE_CONNECTION);
		if (dbAccess == null) {
			return -1;
		}
		try {
			// The WHERE clause filters on id only; the tenant id is used just to pick the
			// connection.
			String statement = "UPDATE author set name=?,firstName=?,middleName=?, lastName = ?, email= ?, birthday= ?, gender=?, timezone=?,locale=?, locationName=?,bio=? WHERE id = ?";
			dbAccess.CreatePrepareStatement(statement);
			
			log.debug ("updateAuthorInDatabase:  with tenantId[%s] author Id[%s] fname[%s]...", author.getTenantId(), author.getId(), author.getFname());
			dbAccess.SetField (1, author.getFullName());
			dbAccess.SetField (2, author.getFname());
			dbAccess.SetField (3, "");
			dbAccess.SetField (4, author.getLname());
			dbAccess.SetField (5, author.getEmail());
			dbAccess.SetField (6, checkIntValue(author.getBirthDate()));
			dbAccess.SetField (7, author.getGender());
			dbAccess.SetField (8, author.getTimezone());
			dbAccess.SetField (9, author.getLocale());
			dbAccess.SetField (10, author.getLocationName());
			dbAccess.SetField (11, author.getBio());
			dbAccess.SetField (12, author.getId());
			int res = dbAccess.InsertUpdate();
			log.debug ("updateAuthorInDatabase:  with tenantId[%s] author Id[%s] result [%d]", author.getTenantId(), author.getId(), res);
			
			for (SOLRAuthorAccount account: author.getAccounts()) {
				// An account is inserted only when the update returns 0; updateSocialAccount also
				// returns 0 when its statement throws, so that case leads to an insert too, while
				// a missing connection (-1) skips the insert.
				if (updateSocialAccount(Long.parseLong(author.getTenantId()), author.getId(), account) == 0) {
					insertSocialAccount(Long.parseLong(author.getTenantId()), author.getId(), account);
				}
			}
			
			// Updating in SOLR
			{
				AuthorManagerEx.getInstance().upsertAuthorDocument(author);
			}
			return res;
		} catch (Exception e) {
			log.exception(e, "EXCEPTION: saveNewAuthorInDatabase");
			return -1;
		} finally {
			dbAccess.Disconnect();
		}
	}
	
	/**
	 * Looks up the author row by id and returns true only when its tenantId equals lvTenantID. The
	 * answer comes from the first row alone, and no row, no connection or a query error gives
	 * false, so an id stored under another tenant reads as absent.
	 */
	public static boolean authorExists (Long lvTenantID, String authorId) {
		LoggerI log = Log4jImp.getInstance ();
		
		
		log.debug ("");
		log.debug ("authorExist for tenant %s authorId %s", lvTenantID, authorId);
		log.debug ("");
		
		ODBCAccess dbAccess = TenantAccessManager.getInstance().getODBCAccess(lvTenantID, TenantAccessManager.READ_CONNECTION);
		if (dbAccess == null) {
			return false;
		}
		
		try {	

			String statement = "SELECT tenantId FROM author WHERE  id = ?";
			dbAccess.CreatePrepareStatement(statement);
			dbAccess.SetField (1, authorId);
			ResultSet drs = dbAccess.Select();
			
			while (drs.next())
			{
				// getLong returns 0 for SQL NULL, which matches only a tenant id of 0.
				Long access = drs.getLong("tenantId");
				log.debug ("lvTenantID found %s", access);
				if (access.longValue() == lvTenantID.longValue()) {
					return true;
				}
				else {
					return false;
				}
			}
			
		} catch (Exception e) {
			log.exception(e, "EXCEPTION: authorExists");
		} finally {
			dbAccess.Disconnect();
		}
		return false;
}
	
	
	/**
	 * Updates the account row keyed by author id and account type, so one row is expected per
	 * author per type. Null handle name, image URL and profile URL are written as empty strings,
	 * and updateTime is the current epoch seconds. Returns the affected row count, -1 with no
	 * connection, and 0 when the statement throws.
	 */
	public static int updateSocialAccount (long  tenantId, String authorId, SOLRAuthorAccount account) {
		LoggerI log = Log4jImp.getInstance ();

		log.debug ("AuthorAccount: updateAccount tenantId[%s] contactId[%s]...", tenantId, authorId);
		int result = 0;
		ODBCAccess dbAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
		if (dbAccess == null) {
			return -1;
		}
		try {
			String statement = "UPDATE authoraccounts set user = ? , fullname = ?, imageURL = ? , profileURL = ?,updateTime = ? WHERE id = ? AND type = ?";
			dbAccess.CreatePrepareStatement(statement);
			dbAccess.SetField (1, account.getHandleId());

			if (account.getHandleName() == null) {
				dbAccess.SetField (2, "");
			}
			else {
				dbAccess.SetField (2,  account.getHandleName());
			}

			if (account.getImageURL() == null) {
				dbAccess.SetField (3, "");
			}
			else {
				dbAccess.SetField (3,  account.getImageURL());
			}

			if (account.getProfileURL() == null) {
				dbAccess.SetField (4, "");
			}
			else {
				dbAccess.SetField (4,  account.getProfileURL());
			}

			dbAccess.SetField (5, System.currentTimeMillis()/1000);
			dbAccess.SetField (6, authorId);
			dbAccess.SetField (7, account.getType());
			result = dbAccess.InsertUpdate();
			
			log.debug ("AuthorAccount: updateAccount tenantId[%s]  contactId[%s] handle[%s] result[%d]", tenantId, authorId, account.getHandleName(), result);
			
		} catch (Exception e) {
			log.exception(e, "EXCEPTION: updateFacebookAccount");
		} finally {
			dbAccess.Disconnect();
		}
		
		return result;
	}
	
	/**
	 * Inserts one account row whose id and personId are both the author id, with updateTime set to
	 * the current epoch seconds. Returns the insert result, 0 if the statement throws and -1 with
	 * no connection. Unlike updateSocialAccount, null handle, image and profile values are passed
	 * on as they are.
	 */
	public static int insertSocialAccount (Long tenantId, String authorId, SOLRAuthorAccount account) {
		LoggerI log = Log4jImp.getInstance ();

		log.debug ("AuthorAccount: insertSocailAccount  tenantId [%s]  authorId[%s]", tenantId.toString(), authorId);
		int result = 0;
		ODBCAccess dbAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
		if (dbAccess == null) {
			return -1;
		}
		try {
			String statement = "INSERT INTO authoraccounts (id,tenantId, type, user, fullname, imageURL, updateTime,personId,profileURL)"
								+"VALUES (?, ?, ?, ?, ?, ?, ?,?,?)";
			dbAccess.CreatePrepareStatement(statement);
			dbAccess.SetField (1, authorId);
			dbAccess.SetField (2, tenantId);
			dbAccess.SetField (3, account.getType());
			dbAccess.SetField (4, account.getHandleId());
			dbAccess.SetField (5,  account.getHandleName());
			dbAccess.SetField (6,  account.getImageURL());
			dbAccess.SetField (7, System.currentTimeMillis()/1000);
			dbAccess.SetField (8, authorId);
			dbAccess.SetField (9,  account.getProfileURL());
			return dbAccess.InsertUpdate();
			
		} catch (Exception e) {
			log.exception(e, "EXCEPTION: insertSocailAccount");
		} finally {
			dbAccess.Disconnect();
		}
		
		return result;
	}
	
	/**
	 * Returns the id of the first account row matching the tenant and the user handle, or null for
	 * no match, no connection or an error; further matches are not read.
	 */
	public static String socialAccountExists (Long tenantId, String user) {
		LoggerI log = Log4jImp.getInstance ();
		
		log.debug ("socialAccountExists [%s]", user);
		ODBCAccess dbAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (dbAccess == null) {
			return null;
		}
		
		try {	
			String statement = "SELECT id FROM authoraccounts WHERE tenantId = ? AND user = ?";
			log.debug ("accountExists query [%s] ", statement);
			dbAccess.CreatePrepareStatement(statement);
			dbAccess.SetField (1, tenantId);
			dbAccess.SetField (2, user);
			ResultSet drs = dbAccess.Select();
			
			while (drs.next())
			{
				return drs.getString("id");
			}
			
		} catch (Exception e) {
			log.exception(e, "socialAccountExists - EXCEPTION select");
		} finally {
			dbAccess.Disconnect();
		}
		return null;
	}
	
	/**
	 * Builds a map from field name to field id for one domain. A later row overwrites an earlier
	 * one with the same name, rows that fail to read are skipped, and no rows give an empty map.
	 * Returns null when the tenant id does not parse, there is no connection or the query fails;
	 * here the parse is inside the try, so a bad tid does not throw.
	 */
	public static Map<String,String> getVCCfieldIds(String tid, String domainId) {
		LoggerI log = Log4jImp.getInstance();

		log.debug("getVCCfieldIds:  tenantId[%s] domainId[%s]", tid, domainId);
		
		ODBCAccess dbAccess = null;
		try {
			dbAccess = TenantAccessManager.getInstance().getODBCAccess(Long.parseLong(tid), TenantAccessManager.READ_CONNECTION);
			if (dbAccess == null) {
				return null;
			}

			String statement = "SELECT fieldName, fieldId FROM vcccontactsids WHERE domainId = ?";
			dbAccess.CreatePrepareStatement(statement);
			dbAccess.SetField(1, domainId);
			ResultSet drs = dbAccess.Select();

			Map<String, String> fields = new HashMap<>();
			while (drs.next()) {
				try {
					fields.put(drs.getString("fieldName"), drs.getString("fieldId"));
				} catch (Exception e) {

				}
			}

			return fields;

		} catch (Exception e) {
			log.exception(e, "EXCEPTION: getVCCfieldIds for tenantId[%s] domainId[%s]", tid, domainId);
			return null;

		} finally {
			if (dbAccess != null)
				dbAccess.Disconnect();

		}
	}

	
	/**
	 * Reads the domain id for a tenant; with several rows the last one read wins, and with none,
	 * no connection or an error the result is null. tid is parsed before the try, so a non-numeric
	 * value throws NumberFormatException.
	 */
	public static String getDomainIdFromTenantId (String tid) {
		LoggerI log = Log4jImp.getInstance ();
		
		String domainId = null;
		
		log.debug ("getDomainIdFromTenantId:  tenantid[%s]  ", tid);
		long  lvTenantId = Long.parseLong(tid);
		
		ODBCAccess dbAccess = TenantAccessManager.getInstance().getODBCAccess(lvTenantId, TenantAccessManager.READ_CONNECTION);
		if (dbAccess == null) {
			return domainId;
		}
		try {
			String statement = "SELECT five9domainid FROM tenants WHERE id = ? ";
			dbAccess.CreatePrepareStatement(statement);
			dbAccess.SetField (1, tid);
			
			ResultSet drs = dbAccess.Select();
			while (drs.next())
			{
				domainId = drs.getString("five9domainid");
			}
			
		} catch (Exception e) {
			log.exception(e, "EXCEPTION: getDomainIdFromTenantId");
		} finally {
			dbAccess.Disconnect();
		}
		log.debug ("domainid[%s]", domainId);
		return domainId;
	}
	
	/**
	 * Builds an Author from the first author row with this tenant and email, or returns null when
	 * there is no such row or no connection. Influence score and birth date are fixed at 0, while
	 * spam score, enterprise score and the other fields come from the row. If an exception happens
	 * after the Author was created, that partly filled object is returned; before that, null.
	 */
	public static Author getAuthorByEmailFromDB (String tid, String email, String domainid) {
		LoggerI log = Log4jImp.getInstance ();
		Author  currentAuthor = null;
		
		log.debug ("getAuthorByEmailFromDB:  tenantid[%s] email[%s]  ", tid, email);
		
		long  lvTenantId = Long.parseLong(tid);
		
		ODBCAccess dbAccess = TenantAccessManager.getInstance().getODBCAccess(lvTenantId, TenantAccessManager.READ_CONNECTION);
		if (dbAccess == null) {
			return null;
		}
		try {
			String statement = "SELECT * FROM author WHERE tenantid = ? AND email = ? ";
			dbAccess.CreatePrepareStatement(statement);
			dbAccess.SetField (1, tid);
			dbAccess.SetField (2, email);
			
			ResultSet drs = dbAccess.Select();
			while (drs.next())
			{
			// domainid is passed in by the caller, not read from the row.
			currentAuthor = new Author (tid.toString(), drs.getString("id"), domainid);

			currentAuthor.setFname(drs.getString("firstName"));
			currentAuthor.setLname(drs.getString("lastName"));
			currentAuthor.setEmail(email);
			currentAuthor.setInfluenceScore("0");
			currentAuthor.setSpamScore(drs.getString("SpamScore"));
			currentAuthor.setEnterpriseScore(drs.getString("enterpriseScore"));
			currentAuthor.setGender(drs.getString("gender"));
			currentAuthor.setBirthDate("0");
			currentAuthor.setTimezone(drs.getString("timeZone"));
			currentAuthor.setLocale(drs.getString("locale"));
			currentAuthor.setBio(drs.getString("bio"));
			currentAuthor.setId(drs.getString("id"));

			if ("".equals(currentAuthor.getFname()) && "".equals(currentAuthor.getLname())) {
				currentAuthor.setFname(email);
				log.debug ("Replacing with email: FName: '%s' LName: '%s' Author: '%s'", currentAuthor.getFname(), currentAuthor.getLname(), currentAuthor.getEmail());
			}
			
			currentAuthor.setName(currentAuthor.getFname() + " " + currentAuthor.getLname());
			return currentAuthor;
			}
			
		} catch (Exception e) {
			log.exception(e, "EXCEPTION: getAuthorByEmailFromDB");
			return currentAuthor;
		} finally {
			dbAccess.Disconnect();
		}
		return null;
	}

	/**
	 * Returns the personId mapped to a contact id within a domain, or null for no mapping, no
	 * connection or an error; only the first row is read. updateContactInDatabaseWithVccId uses a
	 * null result to decide whether to insert a mapping.
	 */
	public static String getSccContactIdByVccId(String vccContactId, long domainId, long tenantId) {
		String personId = null;
		log.debug("Getting SCC contact mapping for tenantId[%s] contactId[%s]", tenantId, vccContactId);
		ODBCAccess sccDbAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (sccDbAccess == null) {
			return personId;
		}

		try {
			String query = "select personId from contacts where five9Id=? AND five9domainId=?";
			sccDbAccess.CreatePrepareStatement(query);
			sccDbAccess.SetField(1, vccContactId);
			sccDbAccess.SetField(2, domainId);
			ResultSet drs = sccDbAccess.Select();
			if (drs.next()) {
				personId = drs.getString("personId");
			}
		} catch (Exception e) {
			log.exception(e, "Exception in querying SCC table contacts for domainId[%s] contactId[%s]:", domainId,
					vccContactId);
		} finally {
			sccDbAccess.Disconnect();
		}
		return personId;
	}

	/**
	 * Inserts one mapping row that links the author id to the contact id and domain id. Errors are
	 * only logged and nothing is returned, so the caller cannot tell whether the row was written.
	 */
	public static void insertSccToVccIdMapping(String sccContactId, long vccContactId, long domainId, long tenantId) {
		log.debug("Inserting SCC contact mapping for tenantId[%s] SCC contactId[%s] VCC contactId[%s]", tenantId,
				sccContactId, vccContactId);
		ODBCAccess sccDbAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (sccDbAccess == null) {
			return;
		}
		try {
			String query = "insert into contacts set personId=?, five9domainId=?, five9Id=?";
			sccDbAccess.CreatePrepareStatement(query);
			sccDbAccess.SetField(1, sccContactId);
			sccDbAccess.SetField(2, domainId);
			sccDbAccess.SetField(3, vccContactId);
			sccDbAccess.InsertUpdate();
		} catch (Exception e) {
			log.exception(e, "Exception in inserting query for SCC table contacts for domainId[%s] contactId[%s] vccContactId[%s]:", domainId, sccContactId, vccContactId);
		} finally {
			sccDbAccess.Disconnect();
		}
	}
}
