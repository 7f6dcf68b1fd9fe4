/*
 * Static lookups over a tenant's groups. Each method opens a read connection, runs one prepared
 * query, walks the result set and disconnects in finally. A null return means either no connection
 * or a failed query. getGroupIdFromProfileId also returns null for a missing profile.
 * getUsersGroups indexes group ids by user, while getTenantGroups builds Group objects with their
 * member ids.
 */
package com.minonix.data;

import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class GroupManager {



	public static Long getGroupIdFromProfileId(
			Long tenantId, Long profileId) {
		LoggerI log = Log4jImp.getInstance();
		// A null profileId throws here, before any connection is opened. The same holds for the
		// other methods' logged id.
		log.debug("GroupManager::  getGroupIdFromProfileId profileId[%s]",profileId.toString());
		ODBCAccess odbc = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (odbc == null) {
			return null;
		}
		try {
			odbc.CreatePrepareStatement("SELECT groupId FROM profiles WHERE id = ?");
			odbc.SetField(1, profileId);
			ResultSet result = odbc.Select();
			// A missing profile returns null, indistinguishable from a failure.
			if (!result.next()) {
				return null;
			}
			// JDBC getLong returns 0 for SQL NULL, so a profile without a group yields 0, not
			// null.
			return result.getLong("groupId");
		} catch (Exception e) {
			log.exception(e, "GroupManager::  getGroupIdFromProfileId - EXCEPTION select");
		} finally {
			odbc.Disconnect();
		}
		return null;
	}
	
	public static List<String> getUsersEmailFromGroup(Long tenantId,  Long groupId) {
		LoggerI log = Log4jImp.getInstance();
		log.debug("GroupManager::  getUsersEmailFromGroup groupId[%s]",groupId.toString());
		ODBCAccess odbc = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (odbc == null) {
			return null;
		}
		try {
			odbc.CreatePrepareStatement(
				    "SELECT users.email FROM groupusers LEFT JOIN users on users.id = groupusers.userId WHERE groupId = ?");
			odbc.SetField(1, groupId);
			ResultSet result = odbc.Select();
			// An empty list means the group has no member rows, distinct from the null returned on
			// failure.
			List <String> emails = new LinkedList<String>();
			while (result.next()) {
				emails.add(result.getString("email")) ;
			}
			return emails;
		}catch (Exception e) {
			log.exception(e, "GroupManager::  getUsersEmailFromGroup - EXCEPTION select");
		} finally {
			odbc.Disconnect();
		}
		return null;
		
	}




	public static List<Long> getUserGroups(Long tenantId,
			 Long userId) {
		LoggerI log = Log4jImp.getInstance();
		log.debug("GroupManager::  getUserGroups userId[%s]",userId.toString());
		ODBCAccess odbc = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (odbc == null) {
			return null;
		}
		try {
			odbc.CreatePrepareStatement("SELECT groupId FROM groupusers WHERE userId = ?");
			odbc.SetField(1, userId);
			ResultSet result = odbc.Select();
			// Group ids come in result-set order. An empty list means the user belongs to no
			// group.
			List<Long> userGroups = new LinkedList<Long>();
			while(result.next()) {
				userGroups.add(result.getLong("groupId"));
			}
			return userGroups;
		}catch(Exception e) {
			log.exception(e, "GroupManager::  getUsersGroups - EXCEPTION select");
		}  finally {
			odbc.Disconnect();
		}
		return null;
	}
	
	
	public static Map<Long , List<Long>> getUsersGroups(Long tenantId) {
		LoggerI log = Log4jImp.getInstance();
		log.debug("GroupManager::  getUsersGroups tenantId[%s]",tenantId.toString());
		ODBCAccess odbc = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (odbc == null) {
			return null;
		}
		try {
			odbc.CreatePrepareStatement(
				    "SELECT groups.id,groupusers.userId FROM groups left join groupusers on groupusers.groupId = groups.id WHERE groups.tenantId = ? AND groups.deletionTime = 0");
			odbc.SetField(1, tenantId);
			ResultSet result = odbc.Select();
			Map <Long, List<Long>> usersGroups = new HashMap<Long, List<Long>>();
			while(result.next()) {
				// NULL reads as 0, so memberless groups gather under key 0. For example, group 5
				// with users 7 and 8 plus empty group 6 gives {7:[5], 8:[5], 0:[6]}.
				Long userId = result.getLong("userId");
				Long groupId = result.getLong("id");
				List<Long> groups = usersGroups.get(userId);
				if (groups == null) {
					groups = new LinkedList<Long>();
					usersGroups.put(userId, groups);
				}
				groups.add(groupId);
			}
			return usersGroups;
		}catch(Exception e) {
			log.exception(e, "GroupManager::  getUsersGroups - EXCEPTION select");
		}  finally {
			odbc.Disconnect();
		}
		return null;
	}


	public static List<Group> getTenantGroups(Long tenantId) {
		LoggerI log = Log4jImp.getInstance();
		log.debug("GroupManager:: getTenantGroups tenant[%s]",tenantId.toString());
		ODBCAccess odbc = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (odbc == null) {
			return null;
		}
		try {
			// Each row is one (group, member) pair, so a group with several members repeats across
			// rows.
			odbc.CreatePrepareStatement("SELECT groups.id,groups.name,groupusers.userId FROM groups LEFT JOIN groupusers ON groupusers.groupId = groups.id WHERE groups.tenantId = ? AND groups.deletionTime = 0");
			odbc.SetField(1, tenantId);
			ResultSet result = odbc.Select();
			// The map deduplicates rows by group id, while the list keeps the order in which
			// groups first appear.
			Map<Long, Group> tenantGroups= new HashMap<Long, Group>();			
			List<Group> groups = new LinkedList<Group>();
			while(result.next()) {
				Long groupId = result.getLong("id");
				Group group = tenantGroups.get(groupId);
				if (group == null) {
					group = new Group(groupId, result.getString("name") );
					groups.add(group);
					tenantGroups.put(groupId, group);
				} 
				Long userId = result.getLong("userId");
				// A NULL userId reads as 0, which addUser ignores, so an empty group keeps no
				// members and its JSON has no users array.
				group.addUser(userId);
			}
			return groups;
		} catch (Exception e) {
			log.exception(e, "GroupManager:: getTenantGroups - EXCEPTION select");
		}  finally {
			odbc.Disconnect();
		}
		return null;
	}

}
