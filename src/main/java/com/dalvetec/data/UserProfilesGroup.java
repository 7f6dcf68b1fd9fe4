/*
 * Handles one pairing of a profile and a group. It reloads the ids of all users that have the
 * profile in the tenant's domain and runs each user's executeAction(0). It returns true only when
 * every user call returns true. A query failure is rethrown from the load and caught in
 * executeAction, where it becomes false. A missing database access leaves the list empty, so the
 * result is true with no users processed.
 */
package com.dalvetec.data;

import com.re.common.ODBCAccess;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class UserProfilesGroup {
	private static final Logger LOGGER = LogManager.getLogger(UserProfilesGroup.class);

	private long userProfile = -1;
	private long userGroup = -1;
	private int action = 99;
	private long time = 0;
	
	private Tenant tenant = null;
	
	/**
	 * Cleared at the start of each load, so repeated executeAction calls do not build up duplicate
	 * ids.
	 */
	private List<Long> usersList = new ArrayList<Long>();
	
	public final long getUserProfile() {
		return userProfile;
	}
	public final void setUserProfile(long userProfile) {
		this.userProfile = userProfile;
	}
	public final long getUserGroup() {
		return userGroup;
	}
	public final void setUserGroup(long userGroup) {
		this.userGroup = userGroup;
	}
	public final int getAction() {
		return action;
	}
	public final void setAction(int action) {
		this.action = action;
	}
	public final long getTime() {
		return time;
	}
	public final void setTime(long time) {
		this.time = time;
	}
	public final Tenant getTenant() {
		return tenant;
	}
	public final void setTenant(Tenant tenant) {
		this.tenant = tenant;
	}
	
	public boolean executeAction() {

		LOGGER.debug("   [loading UserProfilesGroupInfo]");
		LOGGER.debug("   [User_Profile {} - Group {}]",
				this.userProfile, this.userGroup);
		// The result is true only if every user syncs. executeAction is called for every user;
		// once status is false it stays false.
		boolean status = true;
		
		try	{
			
			//load the usersId that belong to the UserProfile
			loadUsersForGroup();
			
			Iterator i = usersList.iterator();
			while (i.hasNext()) {
				Long userid = (Long) i.next();
				User lvUser = new User();
				LOGGER.debug("UserId {}", userid);
				lvUser.setId(userid);
				lvUser.setTenant(tenant);
			    status = lvUser.executeAction(0) && status;
				}
		}			
		catch(Exception e)
		{
			LOGGER.error("Error processing UserProfilesGroup", e);
			status = false;
		}
		return status;
	}
	
	
	/**
	 * Only userProfile and the tenant's domain filter the query. The result is one id per matching
	 * user_cust row.
	 */
	private void loadUsersForGroup() {
		
		LOGGER.info("");
		LOGGER.info("     Loading users from UP {}", this.userProfile);
		LOGGER.info("");
		// Clearing before the null check means a tenant without database access leaves an empty
		// list, not the previous run's users.
		usersList.clear();		
		
		ODBCAccess odbcAccess = tenant.getVccOdbcAccess();
		if (odbcAccess == null) {
			return;
		}
		
		try {
			String lvQuery = "SELECT uc.id AS id FROM user_cust uc WHERE uc.user_profile_fk = "
					+ this.userProfile + " AND  uc.domain_fk = "+ getTenant().getDomain_id();
			
			odbcAccess.CreatePrepareStatement(lvQuery);
			ResultSet r = odbcAccess.Select();
		
			while (r.next()) 
				usersList.add(r.getLong("id"));
		} catch (Exception e) {
			LOGGER.error("Exception loading f9 profile info", e);
			// The rethrow lets executeAction's catch set status to false instead of syncing a
			// partial list. The finally block still disconnects first.
			throw new RuntimeException(e);
		} finally {
			odbcAccess.Disconnect();
		}
	}	
}
