/*
 * Finds authors of a tenant and merges duplicates, using either a Solr cloud client or per-tenant
 * SQL connections from TenantAccessManager. It also keeps one shared instance that owns a worker
 * thread for queued Author requests. Each static lookup opens its own connection, runs one query
 * and maps rows to Author objects with createAuthorFromResultSet85. The SQL search then attaches
 * accounts to those authors, and every lookup releases its connection in a finally block. The only
 * instance state is the worker thread, which starts in the constructor and is fed by addRequest
 * and stopped by terminate.
 */
package com.minonix.authorManager;

import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AuthorManager
	{

	// singelton pattern
	private static AuthorManager cInstance = null;
	
	/**
	 * worker thread that processes queued author requests
	 * 
	 */
	private AuthorManagerThread authorManagerThread = new AuthorManagerThread();

	/**
	 * singelton
	 * 
	 * @return instance of AuthorManager
	 */
	static synchronized public AuthorManager getInstance()
		{

			// The instance is built lazily on the first call, and synchronized keeps concurrent
			// first calls from building two instances through this path.
			if(cInstance == null)
			{
				cInstance = new AuthorManager();
			}

			return cInstance;

		}

	/**
	 * create an AuthorManager and start its worker thread
	 */
	public AuthorManager()
		{

			// Every instance starts its worker thread as soon as it is constructed, so callers
			// never start it themselves.
			authorManagerThread.start();

		}

	public AuthorManager(boolean kill)
		{

			// The thread is set up with the given flag before it is started.
			authorManagerThread.makeMeDaemon(kill);
			authorManagerThread.start();

		}

	public void terminate()
		{

			// getInstance keeps returning this same instance after the thread has been stopped.
			authorManagerThread.stopThread();

		}

	/**
 * add the new request to the author manager thread
 */
	public void addRequest(Author r)
		{

			// The request is handed to the worker thread's queue, and this returns without waiting
			// for it to be processed.
			authorManagerThread.putRequest(r);

		}

	/**
	 * The Solr search asks for at most 50 matches. It returns null when regEx is null or when
	 * anything throws.
	 */
	public static List<Author> searchAuthors(String host, String tenantId, String regEx)
		{

			LoggerI log = Log4jImp.getInstance();
			org.apache.solr.client.solrj.impl.CloudSolrClient cloudSolarConn = null;
			try
				{
					log.debug("AuthorManager: searchAuthors tenantId[%s] regEx[%s]", tenantId.toString(), regEx);
					if(regEx == null)
						return null;
					// Each call opens its own client, and the finally block shuts it down on every
					// path, including after a successful return.
					cloudSolarConn = SOLRAuthorRequests.getSOLRConnection(host, tenantId);

					return SOLRAuthorRequests.searchContacts(cloudSolarConn, tenantId, regEx, 50);

				}
			catch(Exception e)
				{
					log.exception(e, "AuthorManager:  authorSearch - EXCEPTION select");
				}
			finally
				{
					if(cloudSolarConn != null)
						cloudSolarConn.shutdown();

				}
			return null;
		}

	/**
	 * This works like searchAuthors but fetches a single contact by id, returning null for a null
	 * id or on any exception.
	 */
	public static Author getAuthor(String host, String tenantId, String authorId)
		{

			LoggerI log = Log4jImp.getInstance();
			org.apache.solr.client.solrj.impl.CloudSolrClient cloudSolarConn = null;
			try
				{
					log.debug("AuthorManager: getAuthor tenantId[%s] authorId[%s]", tenantId.toString(), authorId);
					if(authorId == null)
						return null;
					cloudSolarConn = SOLRAuthorRequests.getSOLRConnection(host, tenantId);

					return SOLRAuthorRequests.getContact(cloudSolarConn, tenantId, authorId);

				}
			catch(Exception e)
				{
					log.exception(e, "AuthorManager:  authorSearch - EXCEPTION select");
				}
			finally
				{
					if(cloudSolarConn != null)
						cloudSolarConn.shutdown();

				}
			return null;
		}

	
	/**
	 * The SQL search matches names with REGEXP, skips soft-deleted rows (deletionTime = 0), sorts
	 * by name and stops at 50. It then loads all their accounts in one batch. It returns null for
	 * a null regEx or when no connection is available, but after an exception it returns the
	 * authors collected so far.
	 */
	public static List<Author> searchAuthors85(Long tenantId, String regEx)
		{

			LoggerI log = Log4jImp.getInstance();
			log.debug("AuthorManager: searchAuthors tenantId[%s] regEx[%s]", tenantId.toString(), regEx);
			if(regEx == null)
				return null;

			// authorMap indexes authors by id so accounts can be attached to them, while authors
			// keeps the query's name order for the result.
			Map<String, Author> authorMap = new HashMap<String, Author>();
			List<Author> authors = new LinkedList<Author>();

			ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
			if(odbcAccess == null)
				{
					return null;
				}
			try
				{

					// find authors by regEx
					String query = "SELECT id,name, firstName, middleName,lastName,email,influenceScore,enterpriseScore,spamScore,gender,birthday,timezone,locale,locationName,bio  "
							+ " FROM author  WHERE author.tenantId = ? AND deletionTime = 0 AND name REGEXP ? "
							+ " order by name  LIMIT 50";

					log.debug("AuthorManager:  searchAuthors query [%s] ", query);
					odbcAccess.CreatePrepareStatement(query);
					odbcAccess.SetField(1, tenantId);
					odbcAccess.SetField(2, regEx);

					ResultSet rs = odbcAccess.Select();
					// The list is seeded with one entry so it is never empty; for example, ids a1
					// and a2 give "'-100','a1','a2'".
					String authorIdList = "'-100'";
					while(rs.next())
						{
							Author author = createAuthorFromResultSet85(rs, tenantId, rs.getString("id"));
							// Rows that fail to map are skipped rather than ending the search.
							if(author == null)
								continue;

							authorIdList = authorIdList + ",'" + author.getId() + "'";
							authorMap.put(author.getId(), author);

							authors.add(author);
						}

					// get all social accounts
					Map<String, List<AuthorAccount>> authorAccountsMap = AuthorAccount.getAccounts("", tenantId, authorIdList);

					// Accounts come back keyed by author id, and keys with no author in authorMap
					// are ignored.
					for(Map.Entry<String, List<AuthorAccount>> entry : authorAccountsMap.entrySet())
						{
							List<AuthorAccount> sAccounts = entry.getValue();
							
							Author author = authorMap.get(entry.getKey());
							if(author == null)
								continue;
							
							for(AuthorAccount sAccount : sAccounts)
								{
									author.addAccount85(sAccount);

								}
						}

				}
			catch(Exception e)
				{
					log.exception(e, "AuthorManager:  authorSearch - EXCEPTION select");
					return authors;
				}
			finally
				{
					// Disconnect runs on every path once a connection has been obtained, including
					// the early return in the catch block.
					odbcAccess.Disconnect();

				}
			return authors;
		}

	/**
	 * Fetches one non-deleted author by id with its accounts. It returns null for a null id, no
	 * connection, no matching row, or an exception.
	 */
	public static Author getAuthor(Long tenantId, String authorId)
		{

			LoggerI log = Log4jImp.getInstance();
			log.debug("");
			log.debug("AuthorManager: getAuthor tenantId[%s] authorId[%s]", tenantId.toString(), authorId);
			log.debug("");
			if(authorId == null)
				return null;

			ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
			if(odbcAccess == null)
				{
					return null;
				}
			try
				{
					// find author by id
					String query = "SELECT id,name, firstName, middleName,lastName,email,influenceScore,enterpriseScore,spamScore,gender,birthday,timezone,locale,locationName,bio  "
							+ " FROM author  WHERE author.tenantId = ? AND id =? AND deletionTime = 0";

					log.debug("AuthorManager:  getAuthor query [%s] ", query);
					odbcAccess.CreatePrepareStatement(query);
					odbcAccess.SetField(1, tenantId);
					odbcAccess.SetField(2, authorId);

					ResultSet rs = odbcAccess.Select();
					while(rs.next())
						{
							// The authorId argument is used rather than the id column, which is
							// the same value because the query filters on it.
							Author author = createAuthorFromResultSet85(rs, tenantId, authorId);
							if(author != null)
								AuthorAccount.getAccountsOfAuthor(tenantId, author);
							// Only the first row is used.
							return author;

							// return the first one
						}

					log.debug("AuthorManager: ERROR  getAuthor not found tenantId[%s] authorId[%s]", tenantId.toString(), authorId);

				}
			catch(Exception e)
				{
					log.exception(e, "AuthorManager:  authorSearch - EXCEPTION select");
					return null;
				}
			finally
				{
					odbcAccess.Disconnect();

				}
			return null;
		}

	
	// build an author from the current result set row
			public static Author createAuthorFromResultSet85(ResultSet rs,Long tenantId, String authorId)
				{

					LoggerI log = Log4jImp.getInstance();
					log.debug("AuthorManager: createAuthorFromResultSet tenantId[%s] authorId[%s]", tenantId.toString(), authorId);
					
					if(rs == null)
						return null;

					try
						{
							// Only the current row is read, so the caller must already have moved
							// rs onto a row with next(). getDouble, getInt and getLong return 0
							// for SQL NULL, so missing scores and birthday become 0 while missing
							// text stays null.
							Author author = new Author();
							author.setTenantId(tenantId);
							author.setId(authorId);
							author.setName(rs.getString("name"));
							author.setFname(rs.getString("firstName"));
							author.setMname(rs.getString("middleName"));
							author.setLname(rs.getString("lastName"));
							author.setEmail(rs.getString("email"));
							author.setInfluenceScore(rs.getDouble("influenceScore"));

							author.setEnterpriseScore(rs.getInt("enterpriseScore"));

							author.setSpamScore(rs.getInt("spamScore"));

							author.setGender(rs.getString("gender"));
							author.setBirthDate(rs.getLong("birthday"));
							author.setTimezone(rs.getString("timezone"));

							author.setLocale(rs.getString("locale"));

							author.setLocationName(rs.getString("locationName"));
							author.setBio(rs.getString("bio"));

							return author;
						}
					catch(Exception e)
						{
							log.exception(e, "AuthorManager:   EXCEPTION createAuthorFromResultSet");
							// A failure on any column gives null, which the callers above treat as
							// "no author".
							return null;
						}

				}
	
	/**
	 * Merges author 2 into author 1: its socialitems are reassigned to author 1, then author 2 is
	 * soft-deleted. The two updates run one after the other on the same connection, so a failure
	 * in the second leaves the first already issued and returns false.
	 */
	public static boolean assignAuthorId85(Long tenantId, String authorId1, String authorId2)
		{

			LoggerI log = Log4jImp.getInstance();
			log.debug("AuthorManager: assignAuthorId tenantId[%s] authorId1[%s] authorId2[%s]", tenantId.toString(), authorId1, authorId2);
			if(authorId1 == null || authorId2 == null)
				return false;

			ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
			if(odbcAccess == null)
				{
					return false;
				}
			try
				{
					
					// assign all socialitems of authorId2 to authorId1
					String query = "UPDATE socialitems set personId = ? WHERE   tenantId = ? AND personId = ?";

					log.debug("AuthorManager:  assignAuthorId query [%s] ", query);
					odbcAccess.CreatePrepareStatement(query);
					odbcAccess.SetField(1, authorId1);
					odbcAccess.SetField(2, tenantId);
					odbcAccess.SetField(3, authorId2);

					odbcAccess.InsertUpdate();

					// mark author with authorId2 as deleted
					query = "UPDATE author set deletionTime = ? WHERE   tenantId = ? AND id = ? ";

					odbcAccess.CreatePrepareStatement(query);
					// The deletion time is seconds since the epoch and is nonzero, so the row no
					// longer matches deletionTime = 0 in the lookups above.
					odbcAccess.SetField(1, (System.currentTimeMillis() / 1000));
					odbcAccess.SetField(2, tenantId);
					odbcAccess.SetField(3, authorId2);

					odbcAccess.InsertUpdate();
					return true;
				}
			catch(Exception e)
				{
					log.exception(e, "AuthorManager:  assignAuthorId - EXCEPTION select");
					return false;
				}
			finally
				{
					odbcAccess.Disconnect();

				}
			
		}

	}
