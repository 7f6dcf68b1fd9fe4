/*
 * Collects the ids of users in one group within the tenant's domain and posts them, joined by
 * commas, to a tenant-specific HTTP endpoint. executeAction runs the database load first and posts
 * only if the load succeeded, so users is filled before it is sent. groupId and tenant must be set
 * before executeAction, since loadUsersForGroup uses tenant before its try block.
 */
package com.dalvetec.data;

import com.re.common.ODBCAccess;
import com.dalvetec.utils.HTTPConnection;
import com.dalvetec.utils.Keys;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class UserGroups {
	private static final Logger LOGGER = LogManager.getLogger(UserGroups.class);

	/**
	 * Stays -1 until set; nothing here checks it, so an unset id queries group -1.
	 */
	private long groupId = -1;
	private long userId = -1;
	private long time = 0;
	
	private Tenant tenant = null;
	/**
	 * Filled by loadUsersForGroup and sent as the users parameter; it stays empty when the group
	 * has no matching rows.
	 */
	private String users = "";
	
	public final long getGroupId() {
		return groupId;
	}
	public final void setGroupId(long groupId) {
		this.groupId = groupId;
	}
	public final long getUserId() {
		return userId;
	}
	public final void setUserId(long userId) {
		this.userId = userId;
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

	public final String getUsers() {
		return users;
	}
	public final void setUsers(String users) {
		this.users = users;
	}

	
	/**
	 * Returns false when the tenant has no database access or the query throws, and true
	 * otherwise, even with zero rows. The finally block disconnects on both the success and error
	 * paths, but the early null return never opens a connection.
	 */
	private boolean loadUsersForGroup() {
		
		LOGGER.info("");
		LOGGER.info("Loading users from group {}", groupId);
		LOGGER.info("");
		
		ODBCAccess odbcAccess = tenant.getVccOdbcAccess();
		if (odbcAccess == null) {
			return false;
		}
		
		try {
			String lvQuery = "SELECT * FROM user_group_users ugu LEFT JOIN user_cust uc ON uc.id = ugu.user_fk WHERE ugu.user_group_fk = "
					+ groupId + " AND  uc.domain_fk = "+ tenant.getDomain_id();
			
			odbcAccess.CreatePrepareStatement(lvQuery);
			ResultSet r = odbcAccess.Select();
			StringBuilder res = new StringBuilder();
			while (r.next()) {
				// Puts a comma before every id but the first, so ids 4, 9 and 12 give "4,9,12".
				if (res.length() != 0) {
					res.append(",");
				}
				res.append(r.getString("id"));
			}
			
			users = res.toString();
			LOGGER.debug("[users: {}]", users);
			
			return true;
		} catch (Exception e) {
			LOGGER.error("Exception loading f9 profile info", e);
		} finally {
			odbcAccess.Disconnect();
		}
		
		return false;
	}
	
	
	/**
	 * Sends partition id, domain id, group id and the joined user list as form parameters. The
	 * result of httpPost is not checked, so true only means no exception was thrown; any exception
	 * is logged and yields false.
	 */
	private boolean addToMinoNix() {

		try {			
			
			HTTPConnection httpConn = new HTTPConnection();
			String url = Keys.SCC_SERVER_PATH + "/tenants/" + tenant.getName() + "/user_group_five9";
			
			List<NameValuePair> params = new ArrayList<NameValuePair>(4);
			params.add(
					new BasicNameValuePair("five9partitionId", String.valueOf(tenant.getPartition_id())));
			params.add(
					new BasicNameValuePair("five9domainId", String.valueOf(tenant.getDomain_id())));

			params.add(new BasicNameValuePair("five9GroupId", String.valueOf(groupId)));
			params.add(new BasicNameValuePair("users", users));
			
			httpConn.httpPost(url, params, null);

			LOGGER.debug("Inserted group {}/users {}", groupId, users);
			return true;
		} catch (Exception e) {
			LOGGER.error("Exception in inserting users {} for tenant[{}]", users, tenant.getName(), e);
		}
		
		return false;
	}	
	
	/**
	 * Because of the short-circuit, the post happens only after a successful load.
	 */
	boolean executeAction() {
	
		if(loadUsersForGroup())
			return addToMinoNix();
		return false;
	}

}
