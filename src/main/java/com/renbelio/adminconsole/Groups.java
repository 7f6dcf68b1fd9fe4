/*
 * Stores groups and their user memberships in the `groups` and `groupusers` tables. Groups are
 * addressed either by tenant and group name or by external five9 ids, which are mapped onto
 * internal group and user ids. Most methods open a fresh ODBCAccess connection on
 * RESTAPI.mODBCContext and close it themselves, so composite operations such as createFive9Group
 * or updateGroup call other methods that open further connections rather than sharing one
 * transaction. A group is live while deletionTime is 0. Deletion stamps the current time in
 * seconds and removes the group's membership rows, but keeps the group row. Most failures are
 * logged and returned as false, null, -1, -99 or an empty array rather than thrown.
 */
package com.renbelio.adminconsole;

import com.renbelio.adminconsole.data.IdWrapper;
import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

/**
 * Holds only static methods and no fields, so calls share no state other than the database and
 * RESTAPI.mODBCContext.
 */
public class Groups {
	
	/**
	 * Returns a JSON array holding at most one live group matching the name within the named
	 * tenant, with its member user ids attached; returns null when there is no match, the
	 * connection fails or a SQL error occurs.
	 */
	public static JSONArray getGroup(String tenantName, String name) {
		LoggerI log = Log4jImp.getInstance();
		log.debug("getGroup() From Database tenant [%s]  name [%s]", tenantName, name);
		ODBCAccess odbcAccess = new ODBCAccess();
		if(odbcAccess.ConnectToContext(RESTAPI.mODBCContext))
		{
			// The join on tenants resolves the group name inside the given tenant only, because
			// names are only filtered per tenant here; deletionTime = 0 hides soft-deleted groups.
			odbcAccess.CreatePrepareStatement("SELECT groups.id,groups.name,groups.creationTime,groups.deletionTime,"
					+ "groups.modificationTime,groups.tenantId  FROM `groups`,tenants where groups.name = ? AND tenants.name = ? "
					+ "AND groups.deletionTime = 0 AND tenants.id = groups.tenantId");
			odbcAccess.SetField(1, name);
		    odbcAccess.SetField(2, tenantName);
			ResultSet r = odbcAccess.Select();
			
			try 
            {
				// Only the first matching row is used; any further rows are ignored.
				if(r.next()) 
				{
					Group group = new Group();
					JSONArray lvArrayOfGroups= new JSONArray();
					group.setId(r.getLong("id"));
					group.setName(r.getString("name"));
					group.setCreationtime(r.getLong("creationTime"));
					group.setDeletionTime(r.getLong("deletionTime"));
					group.setTenantId(r.getLong("tenantId"));
					// getGroupUsers opens a second connection while this one is still open,
					// because it manages its own ODBCAccess.
					group.setLvArrayOfUsers( getGroupUsers(group.getId()));
					lvArrayOfGroups.put(group.toJSON());
					// Disconnects here because the early return skips the Disconnect call further
					// down.
					odbcAccess.Disconnect();
					return lvArrayOfGroups;
				}
            } 
			catch (java.sql.SQLException e) 
			{
				log.exception(e, "EXCEPTION: getUser");
            }
			
			odbcAccess.Disconnect();
		}
		
		return null;
	}
	
	/**
	 * Soft-deletes a group found by tenant and group name, then removes its memberships; returns
	 * true only if the UPDATE changed at least one row.
	 */
	public static boolean deleteGroup(String tenantName, String name)
	{
		LoggerI log = Log4jImp.getInstance();
		log.debug("deleteGroup() Database [%s] [%s]", tenantName, name);
		Long lvTenantId = Tenants.getTenantId(tenantName);
		// getGroupId yields -1 when the name is not found, and that value is passed to the
		// statements unchanged.
		Long lvGroupId = getGroupId(name, lvTenantId);
		
		ODBCAccess odbcAccess = new ODBCAccess();
		if(odbcAccess.ConnectToContext(RESTAPI.mODBCContext))
		{
			int lvResult = -1;
			
			try 
			{
				// Timestamps in this class are whole seconds, e.g. 5,999 ms divides to 5.
				Long lvNow = System.currentTimeMillis()/1000;
				odbcAccess.CreatePrepareStatement("UPDATE `groups` set deletionTime = ? WHERE id = ?");
				odbcAccess.SetField(1, lvNow);
				odbcAccess.SetField(2, lvGroupId);
				
				// The method's result comes only from this UPDATE count; the membership DELETE
				// count below is not checked.
				lvResult = odbcAccess.InsertUpdate();
				
				odbcAccess.CreatePrepareStatement("DELETE FROM groupusers WHERE  groupId = ?");
				odbcAccess.SetField(1, lvGroupId);
				odbcAccess.InsertUpdate();
				
			}
			catch(Exception e) 
			{
				log.error("Delete group failed", e);
			}
			
			odbcAccess.Disconnect();
			
			// A failed statement leaves lvResult at -1, so exceptions also lead to false.
			if(lvResult < 1)
				return false;
			else
				return true;
		}
		
		return false;
	}
	
	/**
	 * Renames a group, sets its five9id, clears deletionTime and, when pUsers is given, replaces
	 * its whole membership with the comma-separated user ids.
	 */
	public static boolean updateGroup(String id,String name, String pUsers, long five9id)
	{
		LoggerI log = Log4jImp.getInstance();
		log.debug("updateGroup() Database");
		if (id == null || name == null)
		{
			log.debug("ERROR: updateGroup() id , tenantId , five9id are mandatory");
			return false;
		}
		ODBCAccess odbcAccess = new ODBCAccess();
		if(odbcAccess.ConnectToContext(RESTAPI.mODBCContext))
		{
			// Parsed outside the try block, so a non-numeric id throws NumberFormatException out
			// of the method.
			long  lvGroupId = Long.parseLong(id);
			int lvResult = -1;
			try 
			{
				Long lvNow = System.currentTimeMillis()/1000;
				// Setting deletionTime back to 0 makes a soft-deleted group live again, which
				// createFive9Group relies on when it finds an old row.
				odbcAccess.CreatePrepareStatement("UPDATE `groups` SET name = ? , modificationTime = ?, five9id = ?, deletionTime = 0 WHERE id = ?");
				odbcAccess.SetField(1, name);
				odbcAccess.SetField(2, lvNow);
				odbcAccess.SetField(3, five9id);
				odbcAccess.SetField(4, id);
				
				lvResult = odbcAccess.InsertUpdate();
				// Existing members are removed whenever pUsers is non-null, even if the UPDATE
				// changed no row.
				if (pUsers != null)
				{
					//First remove all users from the group and add the new users
					odbcAccess.CreatePrepareStatement("DELETE FROM groupusers WHERE groupId = ?");
					odbcAccess.SetField(1, lvGroupId);
					int lvDeleteGroup = odbcAccess.InsertUpdate();
					log.debug("updateGroup() Deleting all users of group [%d]",lvDeleteGroup);
				}	
			}
			catch(Exception e) 
			{
				log.error( e.getMessage(), e);
			}
			finally {
				// The connection is closed before addGroupUsers runs, since that method opens its
				// own.
				odbcAccess.Disconnect();
			}
			
			if(lvResult < 1)
				return false;
			else 
			{
				// New members are inserted only after a successful update. An empty pUsers clears
				// membership without adding anyone: "" splits to [""], and Integer.parseInt("")
				// throws inside addGroupUsers, where it is caught.
				if (pUsers != null)
				{
					addGroupUsers(lvGroupId, pUsers);
				}
				return true;
			}
			
		}
		
		return false;
	}

	/**
	 * Lists every live group of the named tenant with its member ids; unlike getGroup, it returns
	 * an empty array rather than null when nothing matches or the connection fails.
	 */
	public static JSONArray getTenantsGroups(String pTenantName) {
		LoggerI log = Log4jImp.getInstance();
		log.debug("getTenantsGroups() From Database [%s]", pTenantName);
		JSONArray lvArrayOfUsers= new JSONArray();
		ODBCAccess odbcAccess = new ODBCAccess();
		if(odbcAccess.ConnectToContext(RESTAPI.mODBCContext))
		{
			odbcAccess.CreatePrepareStatement("SELECT groups.id,groups.name,groups.creationTime,groups.deletionTime,"
					+ "groups.modificationTime,groups.tenantId  FROM `groups`,tenants where tenants.name = ? "
					+ "AND groups.deletionTime = 0 AND tenants.id = groups.tenantId");
			odbcAccess.SetField(1, pTenantName);
			ResultSet r = odbcAccess.Select();
			
	        try {
	            Group group = null;
	            while (r.next())
	            {
	            	group = new Group();
					group.setId(r.getLong("id"));
					group.setName(r.getString("name"));
					group.setCreationtime(r.getLong("creationTime"));
					group.setDeletionTime(r.getLong("deletionTime"));
					group.setTenantId(r.getLong("tenantId"));
					// Runs one extra membership query, on its own connection, for each group row.
					group.setLvArrayOfUsers(getGroupUsers(group.getId()));
	            	lvArrayOfUsers.put(group.toJSON());
	            }
	        }catch (java.sql.SQLException e) 
			{
				log.exception(e, "EXCEPTION: getTenantsGroups");
            }
			
			odbcAccess.Disconnect();
		}
		
		return lvArrayOfUsers;
		
	}
	
	
   /**
    * Resolves tenant and group names to ids and returns the member user ids as a JSON array of
    * numbers. An unknown group gives id -1, which normally yields an empty array.
    */
   public static JSONArray getGroupUsers(String pTenantName, String pGroupName) 
   {
	    LoggerI log = Log4jImp.getInstance();
		log.debug("getGroupUsers() From Database [%s] [%s]", pTenantName , pGroupName);
		// Name lookup costs two extra connections, one for the tenant and one for the group,
		// before this query starts.
		Long lvTenantId = Tenants.getTenantId(pTenantName);
		Long lvGroupId = getGroupId(pGroupName, lvTenantId);
		JSONArray lvArrayOfUsers= new JSONArray();
		ODBCAccess odbcAccess = new ODBCAccess();
		if(odbcAccess.ConnectToContext(RESTAPI.mODBCContext))
		{
			odbcAccess.CreatePrepareStatement("SELECT userId FROM groupusers WHERE groupId = ?");
			odbcAccess.SetField(1, lvGroupId);
			ResultSet r = odbcAccess.Select();
			
	        try {
	        	Long userId = null;
	            while (r.next())
	            {
	            	// JDBC getLong returns 0 for a SQL NULL, so a NULL userId would appear as 0.
	            	userId = r.getLong("userId");
	            	lvArrayOfUsers.put(userId);
	             }
	        }catch (java.sql.SQLException e) 
			{
				log.exception(e, "EXCEPTION: getGroupUsers");
            }
			
			odbcAccess.Disconnect();
		}
		
		return lvArrayOfUsers;
	}
   
   
   /**
    * Same query as the name-based overload, but skips the tenant and group lookups; getGroup and
    * getTenantsGroups use this one.
    */
   public static JSONArray getGroupUsers(Long groupId)
   {
	    LoggerI log = Log4jImp.getInstance();
		log.debug("getGroupUsers() From Database [%d]" , groupId);
		JSONArray lvArrayOfUsers= new JSONArray();
		ODBCAccess odbcAccess = new ODBCAccess();
		if(odbcAccess.ConnectToContext(RESTAPI.mODBCContext))
		{
			odbcAccess.CreatePrepareStatement("SELECT userId FROM groupusers WHERE groupId = ?");
			odbcAccess.SetField(1, groupId);
			ResultSet r = odbcAccess.Select();
			
	        try {
	        	Long userId = null;
	            while (r.next())
	            {
	            	userId = r.getLong("userId");
	            	lvArrayOfUsers.put(userId);
	             }
	        }catch (java.sql.SQLException e) 
			{
				log.exception(e, "EXCEPTION: getGroupUsers");
            }
			
			odbcAccess.Disconnect();
		}
		
		return lvArrayOfUsers;
	}
	
   /**
    * Removes one user from a group named within a tenant; returns true only when a membership row
    * was actually deleted, so a user who is not a member gives false.
    */
   public static boolean deleteGroupUser(String pTenantName, String pGroupName , String pUserId)
   {
  		LoggerI log = Log4jImp.getInstance();
		log.debug("deleteGroupUser() From Database [%s] [%s] [%s]" , pTenantName , pGroupName , pUserId);
		Long lvTenantId = Tenants.getTenantId(pTenantName);
		Long lvGroupId = getGroupId(pGroupName, lvTenantId);
		int lvResult = 0;
		ODBCAccess odbcAccess = new ODBCAccess();
		if(odbcAccess.ConnectToContext(RESTAPI.mODBCContext))
		{
			try {
				odbcAccess.CreatePrepareStatement("DELETE FROM groupusers WHERE userId = ? AND groupId = ?");
				odbcAccess.SetField(1, pUserId);
				odbcAccess.SetField(2, lvGroupId);
				lvResult =  odbcAccess.InsertUpdate();
	        }
	        catch (Exception e) 
	        {
				log.exception(e, "EXCEPTION: deleteGroupUser");
            }
			
			odbcAccess.Disconnect();
		}
		
		return (lvResult > 0) ? true : false;
   }
   
   
   /**
    * Adds one user to a group named within a tenant; true means the INSERT reported at least one
    * row.
    */
   public static boolean addGroupUser(String pTenantName, String pGroupName , String pUserId)
   {
		LoggerI log = Log4jImp.getInstance();
		log.debug("addGroupUser() From Database [%s] [%s] [%s]" , pTenantName , pGroupName , pUserId);
		Long lvTenantId = Tenants.getTenantId(pTenantName);
		Long lvGroupId = getGroupId(pGroupName, lvTenantId);
		int lvResult = 0;

		ODBCAccess odbcAccess = new ODBCAccess();
		if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext))
		{
			try {
					odbcAccess.CreatePrepareStatement("INSERT INTO groupusers (groupId, userId) VALUES (?,?)");
					odbcAccess.SetField(1, lvGroupId);
					odbcAccess.SetField(2, pUserId);
					lvResult = odbcAccess.InsertUpdate();
	         }
			catch(Exception e) 
	        {
				log.exception(e, "EXCEPTION: deleteGroupUser");
            }
			finally{
					odbcAccess.Disconnect();
			}
		}
			
		return (lvResult > 0) ? true : false;
			
	}
   
   
   /**
    * Inserts a membership from raw id strings without resolving names or checking that the group
    * or user exists; forceUsersOnGroup uses it after its own lookups.
    */
   public static boolean addGroupUser(String pGroupId, String pUserId)
   {
		LoggerI log = Log4jImp.getInstance();
		log.debug("addGroupUser() From Database [%s] [%s] " , pGroupId , pUserId);
		
		int lvResult = 0;
		ODBCAccess odbcAccess = new ODBCAccess();
		if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext))
		{
			try {
					odbcAccess.CreatePrepareStatement("INSERT INTO groupusers (groupId, userId) VALUES (?,?)");
					odbcAccess.SetField(1, pGroupId);
					odbcAccess.SetField(2, pUserId);
					lvResult = odbcAccess.InsertUpdate();
	         }
			catch(Exception e) 
	        {
				log.exception(e, "EXCEPTION: deleteGroupUser");
            }
			finally{
					odbcAccess.Disconnect();
			}
		}
			
		return (lvResult > 0) ? true : false;
			
	}
   
  
   /**
    * Inserts one membership row per id in a comma-separated list; null input returns false without
    * connecting.
    */
   public static boolean addGroupUsers(Long lvGroupId, String pUsers)
   {
		LoggerI log = Log4jImp.getInstance();
		log.debug("addGroupUser() From Database  [%d] [%s]" , lvGroupId , pUsers);
		if (pUsers == null)
			return false;
		
		int lvResult = 0;
		ODBCAccess odbcAccess = new ODBCAccess();
		if(odbcAccess.ConnectToContext(RESTAPI.mODBCContext))
		{
			try {
					// Spaces are stripped before splitting, so the ", " separator built by
					// createFive9GroupUser works: "12, 15" becomes "12,15" and then [12, 15].
					String auxUsers = pUsers.replace(" ", "");
					pUsers = auxUsers;
					String[] lvTMP = pUsers.split(",");

					int lvUserId = -1;
					for(String el : lvTMP) 
					{
						// A non-numeric element throws here. The catch below then stops the loop,
						// and rows inserted for earlier elements stay.
						lvUserId = Integer.parseInt(el);
	            		odbcAccess.CreatePrepareStatement("INSERT INTO groupusers (groupId, userId) VALUES (?,?)");
	            		odbcAccess.SetField(1, lvGroupId);
	            		odbcAccess.SetField(2, lvUserId);
	            		// lvResult is overwritten on each pass, so the return value reflects only
	            		// the last insert: for "4,7" it depends on the row for 7 alone.
	            		lvResult = odbcAccess.InsertUpdate();
					}
	         }
			catch(Exception e) 
	        {
				log.exception(e, "EXCEPTION: addGroupUsers");
            }
			odbcAccess.Disconnect();
		}
			
		return (lvResult > 0) ? true : false;
			
	}

	/**
	 * Inserts a new group row, then looks up its id by name and adds the listed users. A tenantId
	 * or five9id of -1 is treated as missing.
	 */
	public static boolean createGroup(String name, Long tenantId, String pUsers, long five9id)
	{
		LoggerI log = Log4jImp.getInstance();
		log.debug("createGroup() Database");
		if (name == null || tenantId == -1 || five9id == -1)
		{
			log.debug("ERROR: createGroup() name, tenantId, five9ID are mandatory");
			return false;
		}
		ODBCAccess odbcAccess = new ODBCAccess();
		if(odbcAccess.ConnectToContext(RESTAPI.mODBCContext))
		{
			// Creation and modification times start equal.
			Long lvNow = System.currentTimeMillis()/1000; 
			odbcAccess.CreatePrepareStatement("INSERT INTO `groups` (name, creationTime, modificationTime, tenantId, five9id) "
					+ "                         VALUES (?,?,?,?,?)");
			odbcAccess.SetField(1, name);
			odbcAccess.SetField(2, lvNow);
			odbcAccess.SetField(3, lvNow);
			odbcAccess.SetField(4, tenantId);
			odbcAccess.SetField(5, five9id);
			
			// InsertUpdate returns only a row count, which is why the new id is fetched afterwards
			// by name through getGroupId.
			int lvResult = odbcAccess.InsertUpdate();
        	odbcAccess.Disconnect();
        	// Runs after Disconnect because getGroupId and addGroupUsers open their own
        	// connections. If several live groups share the name in this tenant, the first row
        	// returned is used.
        	long lvGroupId = getGroupId(name, tenantId);
        	// Members are added before the insert result is checked; a null pUsers makes
        	// addGroupUsers return false at once.
        	addGroupUsers(lvGroupId, pUsers);
			if(lvResult < 1) 
				return false;
			else 
				return true;
		}
		else 
			return false;
	}

	

	/**
	 * Returns the id of the first live group with this name in the tenant, or -1 when there is no
	 * match, no connection or a SQL error.
	 */
	public static Long getGroupId(String pGroupName, long pTenantId)
	{
		LoggerI log = Log4jImp.getInstance();
		Long id = -1L;
		ODBCAccess odbcAccess = new ODBCAccess();
		if(odbcAccess.ConnectToContext(RESTAPI.mODBCContext))
		{
			odbcAccess.CreatePrepareStatement("SELECT id FROM `groups` WHERE name = ? AND deletionTime = 0 AND tenantId = ?");
			odbcAccess.SetField(1, pGroupName);
			odbcAccess.SetField(2, pTenantId);
			
			ResultSet r = odbcAccess.Select();
			try
			{
				if(r.next())
				{
					id = r.getLong("id");
				}
            }
			catch (java.sql.SQLException e)
			{
				log.exception(e, "EXCEPTION: getGroupId");
            }
			odbcAccess.Disconnect();
		}
		
		return id;
	}
	
	/**
	 * Upserts a group coming from five9. A row in the tenant with the same five9id or the same
	 * name is updated through updateGroup; otherwise a new one is created through createGroup.
	 */
	public static boolean createFive9Group(String name, long tenantId, String users, long five9partitionId, long five9id) 
	{
		LoggerI log = Log4jImp.getInstance();
		log.debug("");
		log.debug("---------------------------------------");
		log.debug("createFive9Group() Database");
		
		if (name == null || tenantId == -1 || five9id == -1)
		{
			log.debug("ERROR: createFive9Group() Name and tenantId are mandatory");
			return false;
		}
		try {
		
			ODBCAccess odbcAccess = new ODBCAccess();
			if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext))
			{				
				try
				{
					// No deletionTime filter, so a soft-deleted group with the same name or
					// five9id is matched and then revived by updateGroup.
					String lvCheckQuery = "SELECT * FROM `groups` WHERE tenantId = ? AND (five9id = ? OR name = ?) ";
					odbcAccess.CreatePrepareStatement(lvCheckQuery);
					odbcAccess.SetField(1, tenantId);
					odbcAccess.SetField(2, five9id);
					odbcAccess.SetField(3, name);
					ResultSet r = odbcAccess.Select();
					if (r.next())
					{
						 // The returns inside the try still run the finally block, so this
						 // connection stays open while updateGroup or createGroup open their own
						 // and is closed afterwards.
						 return updateGroup(r.getString("id"), name, users, five9id);
					}
					else
					{
						return createGroup(name, tenantId, users, five9id);
					}	
				}
				catch(Exception e) 
				{
					log.exception(e, "EXCEPTION: createFive9Group Database");
					return false;
				}
				finally
				{
					odbcAccess.Disconnect();
				}
			}
			else
			{
				return false;
			}
		}
		
		catch(Exception ex)
		{
			log.exception(ex, "EXCEPTION: createFive9Group Database");
		}
		
		// Reached only when the outer catch handled an exception thrown outside the inner try; the
		// method then returns true.
		return true;

	}
	
	
	/**
	 * Maps a five9 group id to the internal id. Returns null on connection failure or error, and a
	 * wrapper whose id is null when no row matches; callers treat these two cases differently.
	 */
	public static IdWrapper<String> getGroupIdFromFive9GroupId(long tenantId, long five9GroupId)
	{
		LoggerI log = Log4jImp.getInstance();
		
		ODBCAccess odbcAccess = new ODBCAccess();
		
		if (!odbcAccess.ConnectToContext(RESTAPI.mODBCContext)) 
			return null;
		
		try {
			// Unlike getGroupId, this does not filter on deletionTime, so soft-deleted groups are
			// found as well.
			String lvCheckQuery = "SELECT id FROM `groups` WHERE five9id = ? AND tenantId = ? ";
			odbcAccess.CreatePrepareStatement(lvCheckQuery);
			odbcAccess.SetField(1, five9GroupId);
			odbcAccess.SetField(2, tenantId);
			
			ResultSet r = odbcAccess.Select();
			String groupId = null;
			if (r.next())
			{
				groupId = r.getString("id");
			}
			return new IdWrapper<>(groupId);
		}
		catch(Exception e) 
		{
			log.exception(e, "EXCEPTION: getUserIdFromFive9UserId Database");
		}
		finally
		{
			odbcAccess.Disconnect();
		}
		
		return null;
	}
	
	/**
	 * Replaces a group's membership, given by five9 group id, with the internal ids of a
	 * comma-separated list of five9 user ids.
	 */
	public static boolean createFive9GroupUser(long tenantId, long five9GroupId, String users)
	{
		LoggerI log = Log4jImp.getInstance();
		log.debug("");
		log.debug("---------------------------------------");
		log.debug("  createFive9GroupUser() Database");
		log.debug("  five9GroupId %s ", five9GroupId);
		log.debug("  users %s   ", users);
		String SCC_user_list  = "";
		try 
		{
			if(users==null)
				return false;
			// An empty list clears all members, and execution then continues into the lookups
			// below.
			if(users.isEmpty()){
				log.debug("");
				log.debug(" UserList is empty. Delete all the users for this five9group");
				log.debug("");
				deleteAllFive9GroupUsers(tenantId,five9GroupId); 
			}
			
			IdWrapper<String> groupId = getGroupIdFromFive9GroupId(tenantId, five9GroupId);
			if (groupId == null)
			{
				log.error("Error retrieving SCC group id: five9GroupId %s", five9GroupId);
				return false;
			}
			
			// Each five9 user id is mapped through Users.getUserIdFromFive9UserId; ids without a
			// mapping are skipped, and the rest are joined with ", ".
			String[] lvTMP = users.split(",");
			
			for(String lUserId : lvTMP )
			{
				String SCCuserId = Users.getUserIdFromFive9UserId(lUserId, tenantId);
				if(SCCuserId != null)
				{
					if(SCC_user_list.isEmpty())
						SCC_user_list = SCCuserId;
					else
						SCC_user_list = SCC_user_list + ", " + SCCuserId;
				}
			}
			// Members are replaced only when at least one id was mapped; if none map, the existing
			// membership is left untouched and the method still returns true.
			if(!SCC_user_list.isEmpty())
			{
				deleteAllFive9GroupUsers(tenantId,five9GroupId);
				// If the group does not exist, getId() is null and Long.parseLong throws
				// NumberFormatException, which the catch below turns into false.
				addGroupUsers(Long.parseLong(groupId.getId()), SCC_user_list);
			}
			
	    }
		catch(Exception e) 
		{
			log.exception(e, "EXCEPTION: createFive9GroupUser Database");
			return false;
		}
		
		return true;
		
	}
	
	
	/**
	 * Removes all members of the group mapped from a five9 group id. Returns true only when at
	 * least one row was deleted, so an existing group without members also gives false.
	 */
	public static boolean deleteAllFive9GroupUsers(long tenantId, long five9GroupId)
	{
		LoggerI log = Log4jImp.getInstance();
		log.debug("deleteFive9GroupUser() From Database G [%s]   ", five9GroupId );
		
		try {
		
			int lvResult = 0;
			ODBCAccess odbcAccess = new ODBCAccess();
			if(odbcAccess.ConnectToContext(RESTAPI.mODBCContext))
			{
				
				// getGroupIdFromFive9GroupId opens its own second connection, so each early return
				// below must close this one explicitly.
				IdWrapper<String> groupId = getGroupIdFromFive9GroupId(tenantId, five9GroupId);
				if (groupId == null)
				{
					log.error("Error retrieving SCC group id: five9GroupId %s", five9GroupId);
					odbcAccess.Disconnect();
					return false;
				}
				if (groupId.getId() == null)
				{
					log.error("Group does not exist: five9GroupId %s", five9GroupId);
					odbcAccess.Disconnect();
					return false;
				}
				log.debug("SCC Group %s ",groupId);
				try 
				{
					odbcAccess.CreatePrepareStatement("DELETE FROM groupusers WHERE groupId = ?");
					odbcAccess.SetField(1, groupId.getId());
					lvResult =  odbcAccess.InsertUpdate();
		        }
		        catch (Exception e) 
		        {
					log.exception(e, "EXCEPTION: deleteGroupUser");
	            }
				finally{
					odbcAccess.Disconnect();
				}
			}
				
			return (lvResult > 0) ? true : false;
		}
		catch(Exception e) 
		{
			log.error("deleteAllFive9GroupUsers failed", e);
		}
		
		return false;
	}
	
	/**
	 * Removes a user, identified by five9 id within a tenant, from every group in a single
	 * statement; failures are only logged.
	 */
	static void deleteFive9UserFromAllGroups(long tenantId, long five9userId)
	{
		LoggerI log = Log4jImp.getInstance();
		log.debug("deleteFive9UserFromAllGroups() From Database tenantId=[%s] five9userId=[%s]", tenantId , five9userId );
		
		try 
		{
			ODBCAccess odbcAccess = new ODBCAccess();
			if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext))
			{
				// The subquery resolves the internal user id, so no separate lookup call is
				// needed.
				odbcAccess.CreatePrepareStatement("DELETE FROM groupusers WHERE userId IN (SELECT id FROM users WHERE five9userid = ? AND tenantId = ?)");
				odbcAccess.SetField(1, five9userId);
				odbcAccess.SetField(2, tenantId);
				int result = odbcAccess.InsertUpdate();
				log.debug("remove the user from all groups: " + result);
				odbcAccess.Disconnect();
			}
		}
		catch(Exception e) 
		{
			log.error("Exception occurred while deleting a user from all groups", e);
		}
	}
	
	/**
	 * Soft-deletes the group mapped from a five9 group id and removes its memberships.
	 */
	public static boolean deleteFive9Group(long lvTenantId, long five9GroupId)
	{
		LoggerI log = Log4jImp.getInstance();
		log.debug("deleteFive9Group() tenantId [%s] f9id [%s]", lvTenantId , five9GroupId  );
		
		IdWrapper<String> groupId = getGroupIdFromFive9GroupId(lvTenantId, five9GroupId);
		if (groupId == null)
		{
			log.error("error retrieving SCC group id: tenantId [%s] f9id [%s]", lvTenantId , five9GroupId  );
			return false;
		}
		
		if (groupId.getId() == null)
		{
			log.debug("group does not exist: tenantId [%s] f9id [%s]", lvTenantId , five9GroupId  );
			// A group that cannot be found counts as already deleted and returns true, whereas a
			// failed lookup (null wrapper) returns false.
			return true;
		}
		
		ODBCAccess odbcAccess = new ODBCAccess();
		if(odbcAccess.ConnectToContext(RESTAPI.mODBCContext))
		{
			int lvResult = -1;
			
			try 
			{
				Long lvNow = System.currentTimeMillis()/1000; 
				odbcAccess.CreatePrepareStatement("UPDATE `groups` SET deletionTime = ? WHERE id = ?");
				odbcAccess.SetField(1, lvNow);
				odbcAccess.SetField(2, groupId.getId());
				
				lvResult = odbcAccess.InsertUpdate();
				
				odbcAccess.CreatePrepareStatement("DELETE FROM groupusers WHERE groupId = ?");
				odbcAccess.SetField(1, groupId.getId());
				odbcAccess.InsertUpdate();
			}
			catch(Exception e) 
			{
				log.exception(e, "EXCEPTION: deleteFive9Group Database");
			}
			finally
			{
				odbcAccess.Disconnect();
			}
			
			// As in deleteGroup, only the UPDATE count decides the result.
			if (lvResult < 1)
				return false;
			else
				return true;
		}
		
		return false;
	}
	
	/**
	 * Returns the five9id stored for an internal group id, or -99 when the row is missing, the
	 * connection fails or an error occurs.
	 */
	public static long getFive9GroupIdFromId(String id)
	{
		LoggerI log = Log4jImp.getInstance();
		long groupId = -99;
		ODBCAccess odbcAccess = new ODBCAccess();
		if (!odbcAccess.ConnectToContext(RESTAPI.mODBCContext))
			return groupId;
		
		try {
			String lvCheckQuery = "SELECT * FROM `groups` WHERE id = ? ";
			odbcAccess.CreatePrepareStatement(lvCheckQuery);
			odbcAccess.SetField(1, id);
			ResultSet r = odbcAccess.Select();
			if (r.next())
			{
				// getLong gives 0 when five9id is SQL NULL, which is distinct from the -99 meaning
				// not found.
				groupId =  r.getLong("five9id");
			}
		}
		catch(Exception e) 
		{
			log.exception(e, "EXCEPTION: getUserIdFromFive9UserId Database");
		}
		finally
		{
			odbcAccess.Disconnect();
		}
		
		return groupId;
	}
	
	
	/**
	 * Deletes every membership of one internal user id; returns false when the user had none.
	 */
	public static boolean deleteUserGroups(String pUserId)
	{
		LoggerI log = Log4jImp.getInstance();
		log.debug("delete all groups for user [%s]", pUserId );
		
		int lvResult = 0;
		ODBCAccess odbcAccess = new ODBCAccess();
		if(odbcAccess.ConnectToContext(RESTAPI.mODBCContext))
		{
			try 
			{
				odbcAccess.CreatePrepareStatement("DELETE FROM groupusers WHERE userId = ?");
				odbcAccess.SetField(1, pUserId);
				lvResult =  odbcAccess.InsertUpdate();
			}
	        catch (Exception e) 
	        {
				log.exception(e, "EXCEPTION: deleteGroupUser");
	        }
			
			odbcAccess.Disconnect();
		}
		
		return (lvResult > 0) ? true : false;
	}
	
	
	//Delete all the groups allocation for this user and then re-allocate based on provided groups.
	public static boolean forceUsersOnGroup(long tenantId, long five9UserId,String groups)
	{
		// Validates the five9 user, resolves every listed five9 group id first, and only then
		// clears the user's memberships and re-adds them, so a failed group lookup leaves the
		// existing memberships unchanged.
		LoggerI log = Log4jImp.getInstance();
		
		log.debug(" forceUsersOnGroup for tenant %s five9UserId %s groups %s",tenantId,five9UserId ,groups);
		// An unknown five9 user stops the method before any change is made.
		if (Users.checkFive9User(tenantId,String.valueOf(five9UserId)) == false){
			return false;
		}
		
		String[] five9GroupIds = groups.split(",");
		List<IdWrapper<String>> groupIds = new ArrayList<>(five9GroupIds.length);
		for(String five9GroupId: five9GroupIds) {
			// Empty entries are skipped, so "3,,4" yields the groups for 3 and 4.
			if(!StringUtils.isEmpty(five9GroupId)) {
				// A non-numeric entry makes Long.parseLong throw out of this method before
				// anything has been deleted.
				IdWrapper<String> idWrapper = Groups.getGroupIdFromFive9GroupId(tenantId, Long.parseLong(five9GroupId));
				if(idWrapper == null) {
					log.error("error retrieving SCC group id: tenantId [%s] f9id [%s]", tenantId, five9GroupId);
					return false;
				}
				groupIds.add(idWrapper);
			}
		}
		String sccUserId = Users.getUserIdFromFive9UserId(String.valueOf(five9UserId),tenantId);
		// The deleteUserGroups and addGroupUser results are ignored, so true means only that
		// validation and lookups passed.
		Groups.deleteUserGroups(sccUserId);
		for(IdWrapper<String> groupId: groupIds) {
			Groups.addGroupUser(groupId.getId(), sccUserId);
		}
		return true;
		
	}
	
	/**
	 * Returns the tenantId of an internal group id through Utilities.dbQuery, or null if the query
	 * throws.
	 */
	public static Long getGroupTenant(String id){
		LoggerI log = Log4jImp.getInstance();
		try {
			return Utilities.dbQuery("SELECT tenantId FROM groups WHERE id = ?",rs-> Utilities.getObjectOrNull(rs,"tenantId",Long.class),id);
		} catch (Exception e) {
			log.exception(e,e.getMessage());
		}
		return null;
	}
	
	
}
