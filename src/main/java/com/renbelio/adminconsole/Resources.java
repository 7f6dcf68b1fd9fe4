/*
 * Reads and updates which servers each tenant and contact-sync partition uses in a main database,
 * returning Java objects or org.json arrays. Every database method opens its own connection from
 * ODBCAccessFactory.createSccMain in a try-with-resources, prepares a statement, binds parameters
 * by 1-based position and walks the result set. Failures are logged rather than thrown: a failing
 * row is dropped, several methods return null when the connection is unavailable, and other SQL
 * errors return whatever was gathered so far. Sync-server listings fall back in stages, from
 * getSyncResources to getSyncResources_OLD to getDefaultResources. Partition-based methods first
 * turn the partition into tenant and domain ids through Tenants.
 */
package com.renbelio.adminconsole;

import com.syratec.db.ODBCAccessFactory;
import com.syratec.db.exception.DatabaseConnectionUnavailableException;
import com.re.common.ODBCAccess;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Resources {
	private static final Logger LOGGER = LoggerFactory.getLogger(Resources.class);
	private static final String UNEXPECTED_ERROR = "Unexpected error";
	/**
	 * Value of resource_type in system_resources that selects contact-sync servers in
	 * getDefaultResources and getDefaultResourcesMap; it is public and not final, so assigning it
	 * changes both queries.
	 */
	public static int SYNC_RESOURCE_ID = 20;
	

	/**
	 * Get the all the resources for one tenant
	 * 
	 * @param tenantId
	 * @return
	 */
	public static ArrayList<TenantConnectionResource> getResourcesForTenant(String tenantId) {
		// Returned as is: null after a connection failure, and possibly partial after any other
		// SQL error.
		ArrayList<TenantConnectionResource> lvArrayOfResources = new ArrayList<TenantConnectionResource>();
		try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {
			// The LEFT JOIN keeps tenant rows whose resource_type has no resources_type match; for
			// those the "type" column is null, so the resource name is set to null.
			odbcAccess.CreatePrepareStatement("SELECT * FROM tenant_resources"
					+ " LEFT JOIN resources_type ON tenant_resources.resource_type = resources_type.id"
					+ " WHERE tenantid = ? ");
			odbcAccess.SetField(1, tenantId);
			ResultSet r = odbcAccess.Select();
			TenantConnectionResource resource = null;
			// A fresh object per row, so a row whose getters throw is logged and left out without
			// affecting the rows already added.
			while (r.next()) {
				resource = new TenantConnectionResource();
				try {
					resource.setType(r.getInt("resource_type"));
					resource.setName(r.getString("type"));
					resource.setResource_id_one(r.getInt("resource_id_one"));
					resource.setResource_id_two(r.getInt("resource_id_two"));
					resource.setCurrent_server(r.getInt("current_server"));
					lvArrayOfResources.add(resource);
				} catch (SQLException e) {
					LOGGER.error(UNEXPECTED_ERROR, e);
				}
			}
		} catch (DatabaseConnectionUnavailableException e) {
			LOGGER.error("EXCEPTION: getResourcesForTenant, Database connection issue", e);
			lvArrayOfResources = null;
		} catch (SQLException e) {
			LOGGER.error(UNEXPECTED_ERROR, e);
		}
		return lvArrayOfResources;
	}

	/**
	 * Builds a map keyed by vcc_dc_id for the tenant's resource_type 2 rows. The join matches a
	 * system_resources row against either resource id, so a tenant row holding ids 7 and 9 yields
	 * two result rows, one per server. Rows sharing a vcc_dc_id overwrite each other, and the last
	 * one read wins. The map is never null; on an SQL error it holds the rows read before the
	 * failure.
	 */
	public static HashMap<String, TenantConnectionResource> getAgentConsoleResourceForTenant(long tenantId) {
		HashMap<String, TenantConnectionResource> lvRes = new HashMap<String, TenantConnectionResource>();

		try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {

	        odbcAccess.CreatePrepareStatement("SELECT "
	        	+ " tr.resource_id_one \tAS resource_one,"
	        	+ " tr.resource_id_two \tAS resource_two, "
	        	+ " sr.resource_type \tAS type, "
	        	+ " sr.id \t\t\t\tAS id, "
	        	+ " sr.vcc_dc_id  \t\tAS vcc_id"
	            + " FROM tenant_resources tr"
	            + " LEFT JOIN system_resources sr ON (tr.resource_id_one = sr.id OR tr.resource_id_two = sr.id) "
	            + " WHERE tr.resource_type = 2 AND tenantid = ? ");
			odbcAccess.SetField(1, tenantId);
			ResultSet r = odbcAccess.Select();
			TenantConnectionResource resource = null;
			while (r.next()) {
				resource = new TenantConnectionResource();
				try {
					resource.setResource_id_one(r.getInt("resource_one"));
					resource.setResource_id_two(r.getInt("resource_two"));
					resource.setType(r.getInt("type"));
					// current_server is filled from sr.id, the matched server, not from
					// tenant_resources.current_server.
					resource.setCurrent_server(r.getInt("id"));
					// When no server matched the LEFT JOIN, vcc_id is null, and HashMap accepts
					// the null key.
					resource.setVcc_dc_id(r.getString("vcc_id"));
					LOGGER.debug("  adding {} id {}", resource.getVcc_dc_id(), resource.getCurrent_server());
					// Now put it into the map
					lvRes.put(resource.getVcc_dc_id(), resource);

				} catch (SQLException e) {
					LOGGER.error(UNEXPECTED_ERROR, e);
				}
			}
		} catch (SQLException e) {
			LOGGER.error(UNEXPECTED_ERROR, e);
		}

		return lvRes;
	}

	/**
	 * Delete all resources for a specific tenant
	 * 
	 * @param pName
	 */
	public static void deleteResourcesForTenant(String pName) {
		// Look up the tenant id by name
		long tenantid = Tenants.getTenantId(pName);

		// All tenant_resources rows for the tenant are removed in one statement. Any exception,
		// including a connection failure, is only logged, so callers cannot tell whether the
		// delete ran.
		try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {
			odbcAccess.CreatePrepareStatement("DELETE FROM tenant_resources WHERE tenantid = ?");
			odbcAccess.SetField(1, tenantid);
			odbcAccess.InsertUpdate();
		} catch (Exception e) {
			LOGGER.error(UNEXPECTED_ERROR, e);
		}
	}

	/**
	 * Overlays per-server consumer counts onto the known sync servers. Each map entry starts at 0.
	 * Counted rows for servers missing from the map are skipped. Example: map {3, 5} and rows (3,
	 * 4), (8, 2) give server 3 a count of 4, skip server 8 and leave server 5 at 0, so two entries
	 * are returned. If no counted row matches a known server, the method returns
	 * getDefaultResources instead.
	 */
	public static JSONArray getSyncResources() {
		JSONArray lvArrayOfResources = new JSONArray(); // creates array of JSON objects
		HashMap<Long, SyncResource> lvResourcesList = getDefaultResourcesMap();
		String lvQuery = "";

		// Check if there is a list of java resources
		if( lvResourcesList == null || lvResourcesList.isEmpty() ) {
			// The map is empty when no server has type SYNC_RESOURCE_ID or when that lookup
			// failed, and the older query without the type filter is used then.
			return getSyncResources_OLD();
		}
		// Now we know that we have a list of java resources
		lvQuery = "SELECT csr.current_server AS serverId, count(*) AS number"
				+ "  FROM contactsync_resources csr GROUP BY current_server";
		boolean emptyResponse = true;
		try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {
			SyncResource lvResource = null;
			odbcAccess.CreatePrepareStatement(lvQuery);
			ResultSet r = odbcAccess.Select();
			while (r.next()) {
				try {
					long lvServerId = r.getLong("serverId");
					int lvNumber = r.getInt("number");
					// lvServerId is autoboxed to Long, which matches the Long keys built from
					// getLong in getDefaultResourcesMap.
					lvResource = lvResourcesList.get(lvServerId);
					if (lvResource == null) {
						// Unknown server: skip the row
						continue;
					}
					// Record the consumer count for this server
					lvResource.setNumberOfconsumers(lvNumber);
					// And set the flag that we have a sane response
					emptyResponse = false;
				} catch (SQLException e) {
					LOGGER.error(UNEXPECTED_ERROR, e);
				}
			}
		} catch (DatabaseConnectionUnavailableException e) {
			LOGGER.error(UNEXPECTED_ERROR, e);
			// A connection failure returns null here instead of falling back to the default list.
			return null;
		} catch (SQLException e) {
			LOGGER.error(UNEXPECTED_ERROR, e);
		}

		// Now add them to the JSON object
		for (Map.Entry<Long, SyncResource> entry : lvResourcesList.entrySet()) {
			SyncResource lvRes = entry.getValue();
			lvArrayOfResources.put(lvRes.allResourcesToJSON());
		}
		// Check if there was an empty response
		if (lvArrayOfResources.length() == 0
				|| emptyResponse) {
			// emptyResponse also stays true when an SQL error stopped the loop before any match,
			// so that case falls back as well.
			LOGGER.debug("No tenants running, get default resources");
			return getDefaultResources();
		}

		return lvArrayOfResources;
	}

	/**
	 * Produces one entry per server that has contactsync_resources rows, with no filter on
	 * resource type. Servers without rows do not appear, and host is null when the server has no
	 * system_resources row.
	 */
	public static JSONArray getSyncResources_OLD() {
		JSONArray lvArrayOfResources = new JSONArray(); // creates array of JSON objects
		String lvQuery = "SELECT csr.current_server AS serverId, count(*) AS number, host"
				+ "  FROM contactsync_resources csr "
				+ " LEFT JOIN system_resources on csr.current_server = id "
				+ " GROUP BY csr.current_server, host";

		boolean emptyResponse = true;
		try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {
			SyncResource resource = null;
			odbcAccess.CreatePrepareStatement(lvQuery);
			ResultSet r = odbcAccess.Select();
			while (r.next()) {
				resource = new SyncResource();
				try {
					resource.setServerId(r.getLong("serverId"));
					resource.setNumberOfconsumers(r.getInt("number"));
					resource.setHost(r.getString("host"));

					lvArrayOfResources.put(resource.allResourcesToJSON());
					// Set only after the entry was added, so rows that failed do not count as a
					// response.
					emptyResponse = false;
				} catch (SQLException e) {
					LOGGER.error(UNEXPECTED_ERROR, e);
				}
			}
		} catch (DatabaseConnectionUnavailableException e) {
			LOGGER.error("EXCEPTION: getResources, Database Connection unavailable", e);
			return null;
		} catch (SQLException e) {
			LOGGER.error(UNEXPECTED_ERROR, e);
		}

		if (lvArrayOfResources.length() == 0
				|| emptyResponse) {
			LOGGER.debug("No tenants running, get default resources");
			// With no counted rows at all, every sync server is listed with 0 consumers.
			return getDefaultResources();
		}

		return lvArrayOfResources;
	}

	/**
	 * Lists every system_resources row of type SYNC_RESOURCE_ID with a consumer count of 0, in
	 * database order. Returns null after a connection failure and a partial list after other SQL
	 * errors.
	 */
	public static JSONArray getDefaultResources() {
		JSONArray lvArrayOfResources = new JSONArray(); // creates array of JSON objects
		String lvQuery = "SELECT id AS serverId, host FROM system_resources WHERE resource_type = ?";

		try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {
			SyncResource resource = null;
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, SYNC_RESOURCE_ID);
			ResultSet r = odbcAccess.Select();
			while (r.next()) {
				resource = new SyncResource();
				try {
					resource.setServerId(r.getLong("serverId"));
					resource.setNumberOfconsumers(0);
					resource.setHost(r.getString("host"));

					lvArrayOfResources.put(resource.allResourcesToJSON());
				} catch (SQLException e) {
					LOGGER.error(UNEXPECTED_ERROR, e);
				}
			}
		} catch (DatabaseConnectionUnavailableException e) {
			LOGGER.error("EXCEPTION: getResources, Database unavailable", e);
			lvArrayOfResources = null;
		} catch (SQLException e) {
			LOGGER.error(UNEXPECTED_ERROR, e);
		}
		return lvArrayOfResources;
	}

	/**
	 * Uses the same query as getDefaultResources, but keys each server by its id so that
	 * getSyncResources can attach counts by lookup. Rows sharing an id overwrite each other, and
	 * an SQL error returns whatever map was built so far, never null.
	 */
	public static HashMap<Long, SyncResource> getDefaultResourcesMap() {
		HashMap<Long, SyncResource> lvRes = new HashMap<Long, SyncResource>();
		String lvQuery = "SELECT id AS serverId, host FROM system_resources WHERE resource_type = ?";

		try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {
			SyncResource resource = null;
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, SYNC_RESOURCE_ID);
			ResultSet r = odbcAccess.Select();
			while (r.next()) {
				resource = new SyncResource();
				try {
					resource.setServerId(r.getLong("serverId"));
					resource.setNumberOfconsumers(0);
					resource.setHost(r.getString("host"));

					lvRes.put(r.getLong("serverId"), resource);
				} catch (SQLException e) {
					LOGGER.error(UNEXPECTED_ERROR, e);
				}
			}
		} catch (SQLException e) {
			LOGGER.error(UNEXPECTED_ERROR, e);
		}
		return lvRes;
	}
	
	/**
	 * Get JSON with list of datacenters and the hostname for the given tenantId
	 * 
	 * @param tenantId
	 * @return
	 */
	public static JSONArray getCurrentDataCenterForPartition(long tenantId) {

		// Tenant ids that are zero or negative return null before any query runs.
		if (tenantId <= 0) {
			return null;
		}
		
		JSONArray lvArrayOfResources = new JSONArray();
		long current_server = 0;
		// These starting values are overwritten from each row before they are written to JSON, so
		// they never reach the output.
		String dataCenter = "secondary";
		String resource = "";
		String host = "";

		// Both joins are LEFT joins, so type, vcc_dc_id or host can be null. In org.json, put with
		// a null value leaves the key out of the object.
		try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {
			String lvQuery = "SELECT "
					+ " tenant_resources.resource_id_one, "
					+ " tenant_resources.resource_id_two, "
					+ "  tenant_resources.current_server, "
					+ "   resources_type.type, "
					+ " vcc_dc_id, "
					+ " system_resources.host "
					+ " FROM tenant_resources "
					+ " LEFT JOIN resources_type ON tenant_resources.resource_type = resources_type.id "
					+ " LEFT JOIN system_resources ON system_resources.id = tenant_resources.current_server "
					+ " WHERE tenant_resources.tenantid = ?";

			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, tenantId);
			ResultSet r = odbcAccess.Select();
			while (r.next()) {
				try {
					JSONObject jsonobj = new JSONObject();
					current_server = r.getLong("current_server");
					resource = r.getString("type");
					host = r.getString("host");
					dataCenter = r.getString("vcc_dc_id");
					jsonobj.put("resource_id", current_server);
					jsonobj.put("resource_name", resource);
					
					jsonobj.put("dataCenter", dataCenter);
					jsonobj.put("host", host);
					lvArrayOfResources.put(jsonobj);
				} catch (Exception e) {
					LOGGER.error(UNEXPECTED_ERROR, e);
				}
			}
		} catch (DatabaseConnectionUnavailableException e) {
			LOGGER.error(UNEXPECTED_ERROR, e);
			// Only a connection failure gives null. Other SQL errors return the rows collected so
			// far.
			lvArrayOfResources = null;
		} catch (SQLException e) {
			LOGGER.error("EXCEPTION: getJSONObjectCurrentServerForPartition", e);
		}

		return lvArrayOfResources;
	}

	public static JSONObject getJSONObjectCurrentSyncServerForPartition(long partitionId) {

		if (partitionId <= 0) {
			return null;
		}

		long current_server = 0;
		JSONObject jsonobj = null;

		try {
			try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {

				String lvQuery = "SELECT csr.current_server, sr.`host`, csr.resource_id_one, csr.resource_id_two"
						+ " FROM contactsync_resources csr"
						+ " LEFT JOIN system_resources sr ON csr.current_server = sr.id"
						+ " WHERE csr.partitionid = ?";

				odbcAccess.CreatePrepareStatement(lvQuery);
				odbcAccess.SetField(1, partitionId);
				ResultSet r = odbcAccess.Select();
				// If there exists a resource then get the information
				jsonobj = new JSONObject();
				// Only the first matching row is used. With no match the object gets no
				// resource_id or host, and current_server stays 0.
				if (r.next()) {
					current_server = r.getLong("current_server");
					jsonobj.put("resource_id", current_server);
					jsonobj.put("host", r.getString("host"));
				}
			}

			if (jsonobj == null) {
				return null;
			}
			// Runs after the first connection is closed; getTenantsAssignedToServer opens its own.
			// For current_server 0 it returns 0 without a query. The key matches the one written
			// by updateTenantsAssigned.
			jsonobj.put("tenants_assinged", getTenantsAssignedToServer(current_server));

			return jsonobj;
		} catch (Exception e) {
			LOGGER.error("EXCEPTION: getJSONObjectCurrentServerForPartition", e);
			// Any failure, including in the count lookup, makes the whole result null.
			return null;
		}
	}

	/**
	 * Get JSON with list of sync servers and the hostname for the given partitionId
	 * 
	 * @param partitionId
	 * @return
	 */
	public static JSONArray getCurrentSyncServerForPartition(long partitionId) {

		// Only zero is rejected here; negative ids go on to the lookups, unlike the methods above
		// that reject any value of zero or below.
		if (partitionId == 0) {
			return null;
		}

		JSONArray lvArrayOfResourcesWithTenantsAssigned = new JSONArray();
		JSONArray lvArrayOfResources;

		long tenantId = Tenants.getTenantIdFromFive9PartitionId(partitionId);
		// The domain is looked up before a zero tenantId is replaced, so a missing tenant queries
		// with tenantId -1 and the domain found for tenant 0.
		long domainId = Tenants.getFive9domainIdFromTenantId(tenantId);
		if ( tenantId == 0 ) {
			// No tenant found for the partition, so use -1
			tenantId = -1;
		}
		LOGGER.debug("  partition = {}; tenantId = {}; domainId = {}", partitionId, tenantId, domainId);
		try {
			try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {

				String lvQuery = "SELECT current_server, host FROM contactsync_resources c"
						+ " LEFT JOIN system_resources ON c.current_server = id "
						+ " WHERE c.partitionid = ? AND c.domainid = ? AND c.tenantid = ?";
				odbcAccess.CreatePrepareStatement(lvQuery);
				odbcAccess.SetField(1, partitionId);
				odbcAccess.SetField(2, domainId);
				odbcAccess.SetField(3, tenantId);
				ResultSet r = odbcAccess.Select();

				// The result set is read inside the try so that it is consumed before the
				// connection closes.
				lvArrayOfResources = mapResourcesFromResultSet(r);
			}
			// This runs outside the connection block, and each entry then opens another connection
			// for its count.
			lvArrayOfResourcesWithTenantsAssigned = updateTenantsAssigned(lvArrayOfResources);
		} catch (DatabaseConnectionUnavailableException e) {
			LOGGER.error(UNEXPECTED_ERROR, e);
			// Other exceptions leave the empty array set at the start, so callers get [] instead
			// of null.
			lvArrayOfResourcesWithTenantsAssigned = null;
		} catch (Exception e) {
			LOGGER.error(UNEXPECTED_ERROR, e);
		}
		return lvArrayOfResourcesWithTenantsAssigned;
	}

	/**
	 * Adds each entry's server count under tenants_assinged. The same JSONObject instances are
	 * changed and copied across, and entries whose lookup throws are left out.
	 */
	private static JSONArray updateTenantsAssigned(JSONArray lvArrayOfResources) {
		JSONArray lvArrayOfResourcesWithTenantsAssigned = new JSONArray();
		for (int i = 0; i < lvArrayOfResources.length(); i++) {
			try {
				JSONObject jsonobj = lvArrayOfResources.getJSONObject(i);
				long tenantsAssigned = getTenantsAssignedToServer(jsonobj.getLong("resource_id"));
				jsonobj.put("tenants_assinged", tenantsAssigned);
				lvArrayOfResourcesWithTenantsAssigned.put(jsonobj);
			} catch (Exception e) {
				LOGGER.error("EXCEPTION: getCurrentSyncServerForPartition in for loop", e);
			}
		}
		return lvArrayOfResourcesWithTenantsAssigned;
	}

	/**
	 * SQLException thrown by r.next() reaches the caller, while errors inside a row only skip that
	 * row.
	 */
	private static JSONArray mapResourcesFromResultSet(ResultSet r) throws SQLException {
		JSONArray lvArrayOfResources = new JSONArray();
		long current_server = 0;

		while (r.next()) {
			try {
				JSONObject jsonobj = new JSONObject();
				current_server = r.getLong("current_server");
				jsonobj.put("resource_id", current_server);
				jsonobj.put("host", r.getString("host"));
				lvArrayOfResources.put(jsonobj);
			} catch (Exception e) {
				LOGGER.error("EXCEPTION: getCurrentSyncServerForPartition in while loop", e);
			}
		}
		return lvArrayOfResources;
	}

	/**
	 * Counts contactsync_resources rows for one server. The GROUP BY on a single server gives at
	 * most one row, so the first row's count is returned. Example: server 5 with three rows
	 * returns 3. With no rows, or on an error, it returns 0.
	 */
	private static long getTenantsAssignedToServer(long current_server) {
		LOGGER.debug("getTenantsAssignedToServer() {} From server", current_server);
		// Zero means no server, so the query is skipped.
		if (current_server == 0) {
			return 0;
		}

		try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {
			odbcAccess.CreatePrepareStatement("SELECT count(*) AS number FROM contactsync_resources csr "
					+ " LEFT JOIN system_resources on csr.current_server = id "
					+ "  WHERE csr.current_server = ? GROUP BY csr.current_server");
			odbcAccess.SetField(1, current_server);
			ResultSet r = odbcAccess.Select();
			while (r.next()) {
				try {
					return r.getLong("number");
				} catch (Exception e) {
					LOGGER.error(UNEXPECTED_ERROR, e);
				}
			}
		} catch (SQLException e) {
			LOGGER.error(UNEXPECTED_ERROR, e);
		}
		return 0;
	}

	/**
	 * move the tenant with partition partitionId to another datacenter
	 * 
	 * 
	 * @param partitionId
	 * @param dataCenter
	 * @return true/false. if false, something went wrong with the update
	 */

	public static boolean updateDataCenterForPartition(long partitionId, String dataCenter) {

		// check parameters
		if (partitionId == 0 || dataCenter.isEmpty()) {
			LOGGER.error("Invalid partitionid or datacenter ");
			return false;
		}

		// Get the database id from the partition
		long tenantId = Tenants.getTenantIdFromFive9PartitionId(partitionId);

		if (tenantId == 0) {
			LOGGER.error("ERROR! NO SCC TENANT ID FOUND for partitionId[{}]", partitionId);
			// the data is not correct, there is no tenancy for the partition
			return false;
		}

		// check if we have a correct serverId/zookeeperURL based on the dataCenter
		// name
		int resourceId = Tenants.getResourceFromDataCenter(tenantId, dataCenter);
		String zookeeperURL = Tenants.getZooKeeperURLFromDataCenter(dataCenter);

		// Only 1 or 2 pass, and the UPDATE below uses that number to pick resource_id_one or
		// resource_id_two. A null zookeeperURL would throw at isEmpty().
		if (resourceId < 1 || resourceId > 2 || zookeeperURL.isEmpty()) {
			LOGGER.error("Invalid serverId[{}] or zookeeperURL[{}]", resourceId, zookeeperURL);
			return false;
		}

		// Both updates share one connection. If the second throws, the first has already been
		// issued and the method still returns false.
		try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {

			// change the resource in tenants_resource table
			String lvQuery = "UPDATE tenant_resources SET current_server = IF(? = 1, resource_id_one, resource_id_two) WHERE tenantid = ?";
			// Example: resourceId 2 makes IF(2 = 1, ...) choose resource_id_two for every row of
			// the tenant.
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, resourceId);
			odbcAccess.SetField(2, tenantId);
			odbcAccess.InsertUpdate();

			// change the zookeeper hosts in tenants table
			String lvQuery2 = "UPDATE tenants SET contactsZooKeeperHosts = ? WHERE id = ? ";
			// A new statement is prepared on the same ODBCAccess, and its parameters are bound
			// from position 1 again.
			odbcAccess.CreatePrepareStatement(lvQuery2);
			odbcAccess.SetField(1, zookeeperURL);
			odbcAccess.SetField(2, tenantId);
			odbcAccess.InsertUpdate();

			LOGGER.debug("GR DONE.  Moved tenantId[{}], partitionId[{}] to dataCenter[{}] with serverId[{}]", tenantId,
					partitionId, dataCenter, resourceId);

		} catch (Exception e) {
			// Any exception, including a connection failure, is logged and reported as false.
			LOGGER.error("Error while moving tenant", e);
			return false;
		}
		return true;
	}

	/**
	 * assign the contact sync resource resourceId to the partition partitionId
	 * 
	 * 
	 * @param partitionId
	 * @param resourceId
	 * @return always null
	 */
	public static JSONArray setContactSyncForPartition(long partitionId, long resourceId) {
		// A zero partition or resource returns null before Tenants is called.
		if (partitionId == 0 || resourceId == 0) {
			return null;
		}
		long tenantId = Tenants.getTenantIdFromFive9PartitionId(partitionId);
		// The domain is looked up before the tenant check. When no tenant is found, both ids are
		// then set to -1, whereas getCurrentSyncServerForPartition keeps the domain it looked up.
		long domainId = Tenants.getFive9domainIdFromTenantId(tenantId);
		if ( tenantId == 0 ) {
			// No tenant found for the partition, so set the parameters to -1
			tenantId = -1;
			domainId = -1;
		}
		LOGGER.debug("setResource for partitionId[{}], resourceId[{}], tenantId[{}], domainId[{}], resource[{}]",
				partitionId, resourceId, tenantId, domainId, resourceId);

		// The delete runs before enableContactSync, with the same tenant, partition and domain
		// ids. Neither result is checked.
		Tenants.deleteFromContactSyncResource(tenantId, partitionId, domainId);
		Tenants.enableContactSync(tenantId, partitionId, domainId, resourceId);

		// Success and rejected input both return null, so the return value tells callers nothing.
		return null;
	}

	
}
