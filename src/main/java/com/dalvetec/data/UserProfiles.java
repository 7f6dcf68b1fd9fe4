/*
 * Works on one user profile in a tenant's domain. It loads the users assigned to that profile and
 * runs each user's own action, then loads the groups linked to the profile and adds every such
 * group to every such user. executeAction fixes the order: users are loaded before either update,
 * and both updates return early when usersList is empty. Load errors are logged and leave the
 * lists partly filled, and the later steps still run.
 */
package com.dalvetec.data;

import com.re.common.ODBCAccess;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class UserProfiles {
	private static final Logger LOGGER = LogManager.getLogger(UserProfiles.class);
	
	private Tenant tenant = null;
	private long id = 0;
	
	/**
	 * This list is never cleared here, so it keeps growing across repeated executeAction calls on
	 * the same instance.
	 */
	private List<Long> usersList = new ArrayList<Long>();
	/**
	 * Maps group id to name. The query returns one row per user per group, so a profile with 3
	 * users and 2 groups yields 6 rows, but the map keeps only 2 entries.
	 */
	private Map<Long, String> groupsList = new HashMap<Long, String>();
	
	public final Tenant getTenant() {
		return tenant;
	}
	public final void setTenant(Tenant tenant) {
		this.tenant = tenant;
	}
	
	public final long getId() {
		return id;
	}
	public final void setId(long id) {
		this.id = id;
	}
	
	public Map<Long, String> getGroupsList() {
		return groupsList;
	}
	public void setGroupsList(Map<Long, String> groupsList) {
		this.groupsList = groupsList;
	}
	
	public final List<Long> getUsersList() {
		return usersList;
	}
	public final void setUsersList(List<Long> usersList) {
		this.usersList = usersList;
	}

	/**
	 * Appends to usersList in result order. A null database access returns without touching the
	 * list.
	 */
	private void loadProfileUsers() {
		
		ODBCAccess odbcAccess = tenant.getVccOdbcAccess();
		if (odbcAccess == null) {
			return;
		}
		
		try {
			
			String lvQuery = "SELECT * FROM user_cust WHERE domain_fk = "
					+ tenant.getDomain_id()+ " AND user_profile_fk = "+this.id;
			
			odbcAccess.CreatePrepareStatement(lvQuery);
			ResultSet r = odbcAccess.Select();

			while (r.next()) {
				long userId = r.getLong("id");
				// JDBC getLong returns 0 for SQL NULL, so rows without an id are dropped here.
				if (userId != 0)
					usersList.add(userId);
			}
		} catch (Exception e) {
			LOGGER.error("Exception loading f9 profile users info", e);
		} finally {
			odbcAccess.Disconnect();
		}		
	}
	
	private void loadProfileGroups() {
		
		ODBCAccess odbcAccess = tenant.getVccOdbcAccess();
		if (odbcAccess == null) {
			return;
		}
		
		LOGGER.debug("Loading GROUPS for this USER PROFILE");
		
		try {
			
			String lvQuery = "SELECT user_group.name AS groupName, user_group.id AS groupId FROM user_cust u  inner join user_profile_user_groups on u.user_profile_fk=user_profile_user_groups.user_profile_fk  inner join user_group on user_group.id=user_profile_user_groups.user_group_fk WHERE u.domain_fk = "
					+ tenant.getDomain_id()+ " AND u.user_profile_fk = "+this.id;
			
			odbcAccess.CreatePrepareStatement(lvQuery);
			ResultSet r = odbcAccess.Select();

			while (r.next()) {
				String groupName = r.getString("groupName");
				Long groupId = r.getLong("groupId");
				// Rows with a null name are skipped. A repeated group id just overwrites the same
				// entry.
				if (groupName != null)  {
					groupsList.put(groupId, groupName);
				}
			}
		} catch (Exception e) {
			LOGGER.error("Exception loading f9 profile groups info", e);
		} finally {
			odbcAccess.Disconnect();
		}			
	}
	
	
	/**
	 * For each user, this builds a fresh User, queues every profile group on it through addGroup,
	 * then calls addUserProfileGroupToMinoNix once. An exception on any user ends the loop for all
	 * remaining users.
	 */
	private void updateProfileGroups() {
		
		if (usersList.isEmpty()) return;
		
		LOGGER.debug("Total users with UserProfile to update {}", usersList.size());
		LOGGER.debug("Total groups in this userProfile {}", groupsList.size());
		try	{
			Iterator i = usersList.iterator();
			
			while (i.hasNext()) {
				Long userid = (Long) i.next();
				LOGGER.debug("userId {} ", userid);
				
				User lvUser = new User();
				lvUser.setId(userid);
				lvUser.setTenant(tenant);
				
				for (Map.Entry<Long, String> entry : groupsList.entrySet()) {
					
					Long lvUProfileGroupId = entry.getKey();
					LOGGER.debug(" group {}",lvUProfileGroupId);
					lvUser.addGroup(lvUProfileGroupId);					
				}
			lvUser.addUserProfileGroupToMinoNix();	
			}
			
		}
		catch(Exception e)
		{
			LOGGER.error("Exception updating profile groups", e);
		}
		
	}
	
	private void updateProfileUsers() {
		
		// When the profile has no users, this returns before any User object is created.
		if (usersList.isEmpty()) return;
		
		LOGGER.debug("  Total users with UserProfile to update {}", usersList.size());
		
		for(Long userid : usersList)  {
			User lvUser = new User();
			LOGGER.debug("UserId {} ", userid);
			lvUser.setId(userid);
			lvUser.setTenant(tenant);		           
			// The boolean result is ignored. Nothing here catches exceptions, so a throw stops the
			// remaining users and escapes executeAction before the groups are loaded.
			lvUser.executeAction(0);
		}
	}
	
	public void executeAction()  {
		loadProfileUsers();
		updateProfileUsers();
		
		//load groups to which the userProfile belong  
		loadProfileGroups();
		updateProfileGroups();
		
	}

	
}
