/*
 * Represents one social or messaging account of an author and stores it in the tenant's
 * authoraccounts table. Instance methods insert, update or look up the row that matches the
 * object's current fields. Static methods read rows for one or many author ids, change a row's
 * relation, or find an author id from a handle. Each database method first gets a per-tenant read
 * or write ODBCAccess from TenantAccessManager. If none is available it returns a sentinel such as
 * null, -1 or -2; otherwise it runs one prepared statement and disconnects in a finally block.
 */
package com.minonix.authorManager;

import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class AuthorAccount 
{
	/**
	 * These type names are stored in the type column and are what getTypeFromString matches and
	 * returns. They are not final, so reassigning one changes both what that method accepts and
	 * what it hands back.
	 */
	public static String ACCOUNT_UNKNOWN ="Unknown";
	public static String ACCOUNT_FACEBOOK ="Facebook";
	public static String ACCOUNT_TWITTER ="Twitter";
	public static String ACCOUNT_BEDO ="debo";
	public static String ACCOUNT_BLOGGER ="blogger";
	public static String ACCOUNT_DELICIOUS ="delicious";
	public static String ACCOUNT_DEVIANART ="devianart";
	public static String ACCOUNT_DIGG ="digg";
	public static String ACCOUNT_EMAIL ="Email";
	public static String ACCOUNT_FLICKR ="flickr";
	public static String ACCOUNT_FRIENDFEED ="friendfee";
	public static String ACCOUNT_GOOGLEPLUS ="googleplus";
	public static String ACCOUNT_GOOGLE ="google";
	public static String ACCOUNT_LASTFM ="last.fm";
	public static String ACCOUNT_LINKEDIN ="linkedin";
	public static String ACCOUNT_MYSPACE ="myspace";
	public static String ACCOUNT_NEWSVINE ="newsvine";
	public static String ACCOUNT_NING ="ning";
	public static String ACCOUNT_ORKUT ="orkut";
	public static String ACCOUNT_PINTEREST ="pinterest";
	public static String ACCOUNT_REDDIT ="reddit";
	public static String ACCOUNT_RSS ="rss";
	public static String ACCOUNT_STUMBLEUPON ="stumbleupon";
	public static String ACCOUNT_TECHNORATI ="technoratir";
	public static String ACCOUNT_TUMBLR ="tumblr";
	public static String ACCOUNT_VIMEO ="vimeo";
	public static String ACCOUNT_WORDPRESS ="wordpress";
	public static String ACCOUNT_YAHOO ="yahoo";
	public static String ACCOUNT_YOUTUBE ="youtube";
	public static String ACCOUNT_ARTICLE ="article";
	public static String ACCOUNT_NOTE ="note";
	public static String ACCOUNT_TWDM ="twitter direct";
	public static String ACCOUNT_TELLIGENT_WIKI ="Telligent WiKi";
	public static String ACCOUNT_TELLIGENT_BLOG ="Telligent Blog";
	public static String ACCOUNT_TELLIGENT_FORUM ="Telligent Forum";
	public static String ACCOUNT_TELLIGENT_STATUS ="Telligent Status";
	public static String ACCOUNT_VOXEO ="Twitter Voxeo";
	public static String ACCOUNT_FACEBOOK_PM ="Facebook PM";
	public static String ACCOUNT_CHAT ="Chat";

	/**
	 * This is the owning author's id, null until set. saveAccount writes the authorId argument,
	 * not this field, to both the id and personId columns.
	 */
	private String authorId;
	private String type = ACCOUNT_UNKNOWN;
	private String handleName = "";
	private String handleId = "";
	private String imageURL = "";
	/**
	 * When this is 0 (the default), saveAccount and updateAccount stamp the row with the current
	 * epoch seconds instead of this value.
	 */
	private Long updateTime = (long) 0;
	/**
	 * The constructor sets this to -1. getAccounts and getAccountsOfAuthor overwrite it with the
	 * stored column value.
	 */
	private int relation ;
	private String profileURL;
	
	
	/**
	 * authorId and profileURL are set here, not at their declarations. A new account therefore has
	 * a null id, relation -1 and an empty profile URL.
	 */
	public AuthorAccount()
	{
		authorId = null;
		relation = -1;
		profileURL = "";
	}
	
	public String getProfileURL()
	{
		return profileURL;
	}
	
	public void setProfileURL(String url)
	{
		profileURL = url;
	}
	
	public int getRelation()
	{
		return relation;
	}
	
	public void setRelation(int r)
	{
		relation = r;
	}
	
	/**
	 * The JSON is built through the getters, so handleName carries handleId whenever the stored
	 * name is null or one character long. Any exception from put yields null rather than a
	 * partially filled object.
	 */
	public JSONObject toJSON()
	{
		try
		{
			JSONObject json = new JSONObject();

			json.put("type", getType());
			json.put("handleName", getHandleName());
			json.put("handleId", getHandleId());
			json.put("imageURL",getImageURL());
			json.put("updateTime", getUpdateTime());
			json.put("relation", getRelation());
			json.put("profileURL", getProfileURL());
			
			return json;
		}
		catch(Exception xe)
		{
			return null;
		}
	}
	
	/**
	 * Matching is case-insensitive and returns the canonical constant, so "TWITTER" or "twitter"
	 * both become "Twitter". Each constant is compared with equalsIgnoreCase, so the order of the
	 * checks does not decide the result.
	 */
	static public String getTypeFromString(String st)
	{
		if (st == null)
			return null;
		
		if (st.equalsIgnoreCase(ACCOUNT_TWITTER))
			return ACCOUNT_TWITTER;
		else if (st.equalsIgnoreCase(ACCOUNT_FACEBOOK))
			return ACCOUNT_FACEBOOK;
		else if (st.equalsIgnoreCase(ACCOUNT_BEDO))
			return ACCOUNT_BEDO;
		else if (st.equalsIgnoreCase(ACCOUNT_BLOGGER))
			return ACCOUNT_BLOGGER;
		else if (st.equalsIgnoreCase(ACCOUNT_DELICIOUS))
			return ACCOUNT_DELICIOUS;
		else if (st.equalsIgnoreCase(ACCOUNT_DEVIANART))
			return ACCOUNT_DEVIANART;
		else if (st.equalsIgnoreCase(ACCOUNT_DIGG))
			return ACCOUNT_DIGG;
		else if (st.equalsIgnoreCase(ACCOUNT_EMAIL))
			return ACCOUNT_EMAIL;
		else if (st.equalsIgnoreCase(ACCOUNT_FLICKR))
			return ACCOUNT_FLICKR;
		else if (st.equalsIgnoreCase(ACCOUNT_FRIENDFEED))
			return ACCOUNT_FRIENDFEED;
		else if (st.equalsIgnoreCase(ACCOUNT_GOOGLEPLUS))
			return ACCOUNT_GOOGLEPLUS;
		else if (st.equalsIgnoreCase(ACCOUNT_GOOGLE))
			return ACCOUNT_GOOGLE;
		else if (st.equalsIgnoreCase(ACCOUNT_LASTFM))
			return ACCOUNT_LASTFM;
		else if (st.equalsIgnoreCase(ACCOUNT_LINKEDIN))
			return ACCOUNT_LINKEDIN;
		else if (st.equalsIgnoreCase(ACCOUNT_MYSPACE))
			return ACCOUNT_MYSPACE;
		else if (st.equalsIgnoreCase(ACCOUNT_NEWSVINE))
			return ACCOUNT_NEWSVINE;
		else if (st.equalsIgnoreCase(ACCOUNT_NING))
			return ACCOUNT_NING;
		else if (st.equalsIgnoreCase(ACCOUNT_ORKUT))
			return ACCOUNT_ORKUT;
		else if (st.equalsIgnoreCase(ACCOUNT_PINTEREST))
			return ACCOUNT_PINTEREST;
		else if (st.equalsIgnoreCase(ACCOUNT_REDDIT))
			return ACCOUNT_REDDIT;
		else if (st.equalsIgnoreCase(ACCOUNT_RSS))
			return ACCOUNT_RSS;
		else if (st.equalsIgnoreCase(ACCOUNT_STUMBLEUPON))
			return ACCOUNT_STUMBLEUPON;
		else if (st.equalsIgnoreCase(ACCOUNT_TECHNORATI))
			return ACCOUNT_TECHNORATI;
		else if (st.equalsIgnoreCase(ACCOUNT_TUMBLR))
			return ACCOUNT_TUMBLR;
		else if (st.equalsIgnoreCase(ACCOUNT_VIMEO))
			return ACCOUNT_VIMEO;
		else if (st.equalsIgnoreCase(ACCOUNT_WORDPRESS))
			return ACCOUNT_WORDPRESS;
		else if (st.equalsIgnoreCase(ACCOUNT_YAHOO))
			return ACCOUNT_YAHOO;
		else if (st.equalsIgnoreCase(ACCOUNT_YOUTUBE))
			return ACCOUNT_YOUTUBE;
		else if (st.equalsIgnoreCase(ACCOUNT_ARTICLE))
			return ACCOUNT_ARTICLE;
		else if (st.equalsIgnoreCase(ACCOUNT_NOTE))
			return ACCOUNT_NOTE;
		else if (st.equalsIgnoreCase(ACCOUNT_TWDM))
			return ACCOUNT_TWDM;	
		else if (st.equalsIgnoreCase(ACCOUNT_TELLIGENT_WIKI))
			return ACCOUNT_TELLIGENT_WIKI;
		else if (st.equalsIgnoreCase(ACCOUNT_TELLIGENT_BLOG))
			return ACCOUNT_TELLIGENT_BLOG;
		else if (st.equalsIgnoreCase(ACCOUNT_TELLIGENT_FORUM))
			return ACCOUNT_TELLIGENT_FORUM;
		else if (st.equalsIgnoreCase(ACCOUNT_TELLIGENT_STATUS))
			return ACCOUNT_TELLIGENT_STATUS;
		else if (st.equalsIgnoreCase(ACCOUNT_VOXEO))
			return ACCOUNT_VOXEO;
		else if (st.equalsIgnoreCase(ACCOUNT_FACEBOOK_PM))
			return ACCOUNT_FACEBOOK_PM;
		else if (st.equalsIgnoreCase(ACCOUNT_CHAT))
			return ACCOUNT_CHAT;
		else if (st.equalsIgnoreCase(ACCOUNT_EMAIL))
			return ACCOUNT_EMAIL;
		// Text matching no constant gives null, not ACCOUNT_UNKNOWN, so callers must be ready for
		// null.
		return null;
	}

	public String getAuthorId() 
	{
		return authorId;
	}

	public void setAuthorId(String _authorId) 
	{
		authorId = _authorId;
	}
	
	public Long getUpdateTime()
	{
		return updateTime;
	}
	
	public void setUpdateTime(Long time)
	{
		updateTime = time;
	}
	
	public String getType() 
	{
		return type;
	}

	public void setType(String _type) 
	{
		type = _type;
	}

	/**
	 * A null or one-character name falls back to handleId; for example "A" returns the id.
	 * updateAccount and saveAccount write this getter's value to fullname, so the fallback is also
	 * what reaches the database.
	 */
	public String getHandleName() 
	{
		if(handleName == null || handleName.length() <= 1)
			return getHandleId();
		return handleName;
	}

	public void setHandleName(String _handle) 
	{
		handleName = _handle;
	}

	public String getHandleId() 
	{
		return handleId;
	}

	public void setHandleId(String _handle) 
	{
		handleId = _handle;
	}

	public String getImageURL() 
	{
		return imageURL;
	}

	public void setImageURL(String _imageURL) 
	{
		imageURL = _imageURL;
	}

	/**
	 * Returns -2 when authorId is null or the image URL is missing, -1 when no write connection is
	 * available, and otherwise the count from InsertUpdate. The count stays 0 if the statement
	 * throws. The row is located by the authorId argument plus this object's type.
	 */
	public int updateAccount(long tenantId, String authorId)
	{
		LoggerI log = Log4jImp.getInstance();	
		
		log.debug("AuthorAccount: updateAccount for tenantId[%s]  authorId[%s] user[%s] fullname[%s]" , tenantId,authorId,handleId,handleName);	
		
		if(authorId == null)
			return -2;
		
		// An image URL shorter than five characters, such as "" or "none", counts as unavailable,
		// and the update is skipped before any connection is opened.
		if(getImageURL() == null || getImageURL().length() < 5)
		{
			log.debug("AuthorAccount: ignore updateAccount for tenantId[%s]  authorId[%s] user[%s] fullname[%s] - IMAGE NOT AVAILABLE" , tenantId,authorId,handleId,handleName);	
			return -2;
		}
		
		int result = 0;
		ODBCAccess access = null;
		
		access = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
		
		if(access == null)
			return -1;
		
		try 
		{
			// The positions 1 to 7 bound below must follow this placeholder order: user, fullname,
			// imageURL, profileURL, updateTime, then the id and type used in the WHERE clause.
			access.CreatePrepareStatement("UPDATE authoraccounts set user = ? , fullname = ?, imageURL = ? , profileURL = ?,updateTime = ? WHERE id = ? AND type = ?");
			
			access.SetField(1, getHandleId());			
			access.SetField(2, getHandleName());			
			access.SetField(3, getImageURL());
			access.SetField(4, getProfileURL());
			
			// Epoch milliseconds divided by 1000 gives seconds; for example 1700000000123 becomes
			// 1700000000. A positive stored updateTime overrides this.
			Long updateTime = System.currentTimeMillis()/1000;
			if(getUpdateTime() > 0)
				updateTime = getUpdateTime();
			
			access.SetField(5, updateTime);
			
			access.SetField(6, authorId);
			access.SetField(7, getType());		
			
			result = access.InsertUpdate();

			log.debug("AuthorAccount: updateAccount[%s]  handle [%s] result [%d]" , authorId, getHandleName(), result);
		} 
		catch(Exception e) 
		{
			log.exception(e, "EXCEPTION: updateFacebookAccount");
		}
		finally 
		{
			// This runs after success and after a caught exception alike, so the write connection
			// is always released before result is returned.
			access.Disconnect();
		}
		
		return result;
	}

	/**
	 * The insert returns -2 when authorId is null and -1 when no write connection is available;
	 * otherwise it returns the InsertUpdate count, which stays 0 if an exception is logged. The
	 * log call dereferences tenantId before any check.
	 */
	public int saveAccount(Long tenantId, String authorId)
	{
		LoggerI log = Log4jImp.getInstance();		
		
		log.debug("AuthorAccount: saveAccount for tenantId[%s]  authorId[%s] user[%s] fullname[%s]" , tenantId.toString(),authorId,handleId,handleName);			
		
		if(authorId == null)
			return -2;
		
		int result = 0;
		ODBCAccess access = null;
		
		access = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
		
		if(access == null)
			return - 1;
		
		try 
		{
			// There are nine placeholders, bound in column order; personId at position 8 receives
			// the same authorId as id at position 1.
			access.CreatePrepareStatement("INSERT INTO authoraccounts (id,tenantId, type, user, fullname, imageURL, updateTime,personId,profileURL)" +
					"VALUES (?, ?, ?, ?, ?, ?, ?,?,?)");
			
			access.SetField(1, authorId);
			access.SetField(2, tenantId);			
			access.SetField(3, getType());
			access.SetField(4, getHandleId());
			access.SetField(5, getHandleName());			
			access.SetField(6, getImageURL());
			
			Long updateTime = System.currentTimeMillis()/1000;
			if(getUpdateTime() > 0)
				updateTime = getUpdateTime();
			
			access.SetField(7, updateTime);
			access.SetField(8, authorId);			
			access.SetField(9, getProfileURL());	
			result = access.InsertUpdate();
		} 
		catch(Exception e) 
		{
			log.exception(e, "EXCEPTION: saveFacebookAccount");
		}
		finally 
		{
			access.Disconnect();
		}
		
		return result;
	}

	/**
	 * Looks up the author id by matching either handleId or handleName against both the user and
	 * fullname columns, limited to this tenant and this account type.
	 */
	public String getContactIdFromAccount(Long tenantId)
	{
		LoggerI log = Log4jImp.getInstance();

		ODBCAccess access = null;
		
		access = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		
		if(access == null)
			return null;
		
		try 
		{
			// Positions 2 and 3 take handleId and positions 4 and 5 take getHandleName(), which
			// may itself equal handleId through the fallback.
			access.CreatePrepareStatement("SELECT id FROM authoraccounts WHERE tenantId = ? AND (user = ? OR fullname = ? OR user = ? OR fullname = ?) AND type = ?");
			
			access.SetField(1, tenantId);
			access.SetField(2, getHandleId());			
			access.SetField(3, getHandleId());			
			access.SetField(4, getHandleName());
			access.SetField(5, getHandleName());			
			access.SetField(6, getType());			
			
			ResultSet result = access.Select();
		        
			// Only the first row is read; the id it carries is returned, and the method returns
			// null when there are no rows or an exception occurs.
			while(result.next()) 
				return result.getString("id");
		} 
		catch(Exception e) 
		{
			log.exception(e, "EXCEPTION: getContactIdFromAccount");
			return null;
		}
		finally 
		{
			access.Disconnect();
		}
		
		return null;
	}
	
	/**
	 * Returns accounts keyed by author id for a comma-separated list of ids. It returns null when
	 * no connection is available or the select throws. Ids with no rows are simply absent from the
	 * map.
	 */
	public static Map<String,List<AuthorAccount>> getAccounts(String agent, Long tenantId, String authors)
	{
		LoggerI log = Log4jImp.getInstance();
		
		log.debug("Agent[%s]: getAccounts [%s]" ,agent, authors);		
			
		ODBCAccess access = null;
		access = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		
		if(access == null)
			return null;
		
		try 
		{
			// For example, "'a1', \"b2\" ,c3" splits into [a1, b2, c3], builds "?,?,?" and binds
			// those ids at positions 2 to 4 after the tenant id.
			List<String> authorIds = splitAuthorIds(authors);
			StringBuilder placeholders = new StringBuilder();
			for(int i = 0; i < authorIds.size(); i++)
				placeholders.append(i == 0 ? "?" : ",?");
			
			// Only the generated placeholders are concatenated into the SQL, while the ids
			// themselves are bound as parameters through SetField.
			String query = "SELECT id,type,user as handleId,fullname as handleName,imageURL,profileURL,relation FROM authoraccounts WHERE tenantId = ? and id in ( " + placeholders + " )";
			log.debug("Agent[%s]:  getAccounts query [%s] " ,agent,query);
			
			access.CreatePrepareStatement(query);
			access.SetField(1, tenantId);
			for(int i = 0; i < authorIds.size(); i++)
				access.SetField(i + 2, authorIds.get(i));
			ResultSet result = access.Select();
		        
			// Rows for the same author id are appended to one LinkedList in result-set order, so
			// an author with several account types gets several entries.
			Map<String,List<AuthorAccount>> list = new ConcurrentHashMap<String,List<AuthorAccount>>();
			
			while(result.next()) 
			{
				AuthorAccount account = new AuthorAccount();
				String authorId = result.getString("id");
				account.setAuthorId(authorId);
				account.setType(result.getString("type"));
				account.setHandleId(result.getString("handleId"));
				account.setHandleName(result.getString("handleName"));
				account.setImageURL(result.getString("imageURL"));
				account.setProfileURL(result.getString("profileURL"));
				// JDBC getInt returns 0 for an SQL NULL, so a missing relation arrives as 0 here
				// rather than the constructor's -1.
				account.setRelation(result.getInt("relation"));				
				
				List<AuthorAccount> alist = list.get(authorId);
				if(alist == null)
				{
					alist = new LinkedList<AuthorAccount>();
					alist.add(account);
					list.put(authorId, alist);
				}
				else
					alist.add(account);
			}			
			
			log.debug("Agent[%s]:  getAccounts" ,agent);
			
			return list;
		} 
		catch(Exception e) 
		{
			log.exception(e, "Agent[%s]:  getAccounts - EXCEPTION select", agent);
			return null;
		}
		finally 
		{
			access.Disconnect();
		}
	}

	/**
	 * Trims each comma-separated piece, removes one matching pair of surrounding single or double
	 * quotes, and drops empty results. For example, "''" becomes "" and is skipped, while a lone
	 * "'" is kept because it is shorter than two characters. Null input gives an empty list.
	 */
	private static List<String> splitAuthorIds(String authors)
	{
		List<String> ids = new LinkedList<String>();
		if(authors == null)
			return ids;
		for(String part : authors.split(","))
		{
			String id = part.trim();
			if(id.length() >= 2 && ((id.startsWith("'") && id.endsWith("'")) || (id.startsWith("\"") && id.endsWith("\""))))
				id = id.substring(1, id.length() - 1);
			if(id.length() > 0)
				ids.add(id);
		}
		return ids;
	}

	/**
	 * Sets only the relation column for the row with this id and type. It returns -2 for a null id
	 * and -1 without a connection.
	 */
	public static int updateAccountRelation(long tenantId, String authorId, int relation, String type)
	{
		LoggerI log = Log4jImp.getInstance();
			
		log.debug("updateAccountRelation: updateAccount[%s]" , authorId);	
		
		if(authorId == null)
			return -2;
		
		int result = 0;
		ODBCAccess access = null;
		
		access = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
		
		if(access == null)
			return -1;
		
		try 
		{
			access.CreatePrepareStatement("UPDATE authoraccounts set relation = ? WHERE id = ? AND type = ?");
			
			access.SetField(1, relation);			
			access.SetField(2, authorId);					
			access.SetField(3, type);					
			
			// The finally block still disconnects after this return; the 0 below is reached only
			// when the update threw.
			return access.InsertUpdate();
		} 
		catch(Exception e) 
		{
			log.exception(e, "EXCEPTION: updateAccountRelation");
		}
		finally 
		{
			access.Disconnect();
		}
		
		return result;
	}

	/**
	 * Returns the id of the first row whose fullname equals handleName and whose tenantId equals
	 * the given tenant, or null.
	 */
	static public String accountExistsFromHandleName(Long tenantId, String handleName)
	{
		LoggerI log = Log4jImp.getInstance();
		
		log.debug("accountExistsFromHandleName [%s]", handleName);

		// Handles containing "null" in any case are rejected, so "Nullify" or "NULL" return null
		// without a query, as do handles shorter than two characters.
		if(handleName == null || handleName.toLowerCase().contains("null") || handleName.length() < 2) 
			return null;

		ODBCAccess access = null;
		
		access = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		
		if(access == null)
			return null;
		
		try 
		{
			// The SQL does not filter by tenant; each row's tenantId column is compared with the
			// argument in the loop below, and rows from other tenants are skipped.
			String query = "SELECT id,tenantId FROM authoraccounts WHERE fullname = ?";
			log.debug("accountExistsFromHandleName query [%s] " ,query);
			
			access.CreatePrepareStatement(query);
			access.SetField(1, handleName);

			ResultSet result = access.Select();
			
			while(result.next()) 
			{	
				long authorTenantId = result.getLong("tenantId");
				if(authorTenantId == tenantId)
					return result.getString("id");
			}			
			
			return null;
		} 
		catch(Exception e) 
		{
			log.exception(e, "accountExistsFromHandleName - EXCEPTION select");
			return null;
		}
		finally 
		{
			access.Disconnect();
		}
	}

	/**
	 * This method changes the object's own fields: an invalid handleName is overwritten with
	 * handleId, or an invalid handleId with handleName, before the lookup. The effect persists
	 * after the call. It returns null when both are invalid.
	 */
	public String accountExists(Long tenantId)
	{
		LoggerI log = Log4jImp.getInstance();
		
		log.debug("accountExists [%s] [%s]", handleId, handleName);

		boolean validHandleId = true, validHandleName = true;

		if(handleId == null || handleId.toLowerCase().contains("null") || handleId.length() < 2) 
			validHandleId = false;
		if(handleName == null || handleName.toLowerCase().contains("null") || handleName.length() < 2) 
			validHandleName = false;

		if(!validHandleId && !validHandleName)
			return null;
		
		//Use the valid id/name if the other is invalid
		if(validHandleId && !validHandleName)
			handleName = handleId;

		if(!validHandleId && validHandleName)
			handleId = handleName;
		
		// Whenever the name is valid, the lookup goes through accountExistsFromHandleName. The
		// query below therefore runs only when handleName was invalid and has been replaced by
		// handleId, so both columns are compared to handleId.
		if( validHandleName)
			return accountExistsFromHandleName(tenantId, handleName);
		

		ODBCAccess access = null;
		
		access = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		
		if(access == null)
			return null;
		
		try 
		{
			String query = "SELECT id FROM authoraccounts WHERE tenantId = ? AND (user = ? OR fullname = ?)";
			log.debug("accountExists query [%s] " ,query);
			
			access.CreatePrepareStatement(query);
			access.SetField(1, tenantId);
			access.SetField(2, handleId);			
			access.SetField(3, handleName);			
		
			ResultSet result = access.Select();
		        
			while(result.next()) 
				return result.getString("id");
			
			return null;
		} 
		catch(Exception e) 
		{
			log.exception(e, "accountExists - EXCEPTION select");
			return null;
		}
		finally 
		{
			access.Disconnect();
		}
	}

	/**
	 * This has the same validation and fallback as accountExists, but it works on its parameters.
	 * The swap of handleId and handleName affects only local copies and changes no object state.
	 */
	static public String authorAccountExistsInDB(Long tenantId, String handleId, String handleName)
	{
		LoggerI log = Log4jImp.getInstance();
		log.debug("authorAccountExistsInDB");
		
		boolean validHandleId = true, validHandleName = true;

		if(handleId == null || handleId.toLowerCase().contains("null") || handleId.length() < 2) 
			validHandleId = false;
		if(handleName == null || handleName.toLowerCase().contains("null") || handleName.length() < 2) 
			validHandleName = false;

		if(!validHandleId && !validHandleName)
			return null;
		
		//Use the valid id/name if the other is invalid
		if(validHandleId && !validHandleName)
			handleName = handleId;

		if(!validHandleId && validHandleName)
			handleId = handleName;
		
		// As in accountExists, a valid name short-circuits to the fullname lookup, so the query
		// below only runs with handleName equal to handleId.
		if( validHandleName)
			return accountExistsFromHandleName(tenantId, handleName);

		ODBCAccess access = null;
		
		access = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		
		if(access == null)
			return null;
		
		try 
		{
			String query = "SELECT id FROM authoraccounts WHERE tenantId = ? AND (user = ? OR fullname = ?)";
			log.debug("accountExists query [%s] " ,query);
			
			access.CreatePrepareStatement(query);
			access.SetField(1, tenantId);
			access.SetField(2, handleId);			
			access.SetField(3, handleName);			
		
			ResultSet result = access.Select();
		        
			while(result.next()) 
				return result.getString("id");
			
			return null;
		} 
		catch(Exception e) 
		{
			log.exception(e, "accountExists - EXCEPTION select");
			return null;
		}
		finally 
		{
			access.Disconnect();
		}
	}
	
	
	
	/**
	 * Loads every account row for author.getId() in this tenant and appends each to the author
	 * through addAccount85. Nothing is returned. An unavailable connection or an exception leaves
	 * the author with only the accounts added so far.
	 */
	public static void getAccountsOfAuthor(Long tenantId, Author author)
	{
		LoggerI log = Log4jImp.getInstance();
		
		log.debug("AuthorAccount::getAccountsOfAuthor [%s]",author.getId());		
			
		ODBCAccess access = null;
		access = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		
		if(access == null)
			return;
		
		try 
		{
			String query = "SELECT id,type,user as handleId,fullname as handleName,imageURL,profileURL,relation FROM authoraccounts WHERE tenantId = ? and id = ?";
			log.debug("AuthorAccount::getAccountsOfAuthor getAccounts query [%s] " ,query);
			
			access.CreatePrepareStatement(query);
			access.SetField(1, tenantId);
			access.SetField(2, author.getId());
			ResultSet result = access.Select();		        
			
			while(result.next()) 
			{
				AuthorAccount account = new AuthorAccount();
				String authorId = result.getString("id");
				account.setAuthorId(authorId);
				account.setType(result.getString("type"));
				account.setHandleId(result.getString("handleId"));
				account.setHandleName(result.getString("handleName"));
				account.setImageURL(result.getString("imageURL"));
				account.setProfileURL(result.getString("profileURL"));
				account.setRelation(result.getInt("relation"));
				// Each row is added as soon as it is read, so a failure partway through the loop
				// leaves the earlier rows already attached.
				author.addAccount85(account);
			}			
			
			log.debug("AuthorAccount::getAccountsOfAuthor Success");
		} 
		catch(Exception e) 
		{
			log.exception(e, "AuthorAccount::getAccountsOfAuthor - EXCEPTION select");
			return ;
		}
		finally 
		{
			access.Disconnect();
		}
	}
	
	
	
	/**
	 * Finds the first row in this tenant whose user or fullname equals handleId, then loads the
	 * full Author for that row's id through AuthorManager.getAuthor. It returns null when nothing
	 * matches, no connection is available, or an exception occurs.
	 */
	public static Author gotAccountImageURLInDatabase85(Long tenantId, String handleId, String handleName)
	{
		LoggerI log = Log4jImp.getInstance();

		log.debug("gotAccountInforamtionInDatabase [%s]", handleId);

		ODBCAccess access = null;
		
		access = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		
		if(access == null)
			return null;
		
		try 
		{
			String query = "SELECT id,imageURL FROM authoraccounts WHERE tenantId = ? AND (user = ? OR fullname = ?)";
			log.debug("gotAccountInforamtionInDatabase query [%s] " ,query);
			
			access.CreatePrepareStatement(query);
			access.SetField(1, tenantId);
			// Both placeholders take handleId, so the handleName argument does not influence which
			// row is found.
			access.SetField(2, handleId);			
			access.SetField(3, handleId);			
		
			ResultSet result = access.Select();
		        
			while(result.next()) 
			{
				AuthorAccount account = new AuthorAccount();
				
				account.setImageURL(result.getString("imageURL"));
				account.setAuthorId(result.getString("id"));
				
				// Only the first matching row is used; its id is passed to
				// AuthorManager.getAuthor, and that method's result is returned as is.
				return AuthorManager.getAuthor(tenantId, result.getString("id") );
			}
			
			return null;
		} 
		catch(Exception e) 
		{
			log.exception(e, "gotAccountInforamtionInDatabase - EXCEPTION select");
			return null;
		}
		finally 
		{
			access.Disconnect();
		}
		
	}	
}
