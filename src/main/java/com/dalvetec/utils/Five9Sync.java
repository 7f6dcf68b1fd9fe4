/*
 * Keeps an in-memory registry of tenants keyed by partition id, built by reading the VCC database
 * and filtered by the freedom mode and location from StartupProperties. loadTenants runs the
 * tenant query over a lazily created five9 connection pool. It adds new tenants, replaces changed
 * ones, and moves tenants this instance must skip out of tenants and into tenantsIshouldNotHandle,
 * which the remove and clear methods empty. A second lazy pool, built the same way, serves the scc
 * endpoint through getSccOdbcAccess. The Five9DBAccessSvc pool set up in the constructor hands out
 * per-host access through getCustOdbcAccess.
 */
package com.dalvetec.utils;

import com.syratec.api.CloudServicesFactory;
import com.syratec.api.MessageConfigService;
import com.syratec.api.OrderService;
import com.syratec.db.DBCredential;
import com.syratec.db.DBHostInfo;
import com.syratec.db.Five9DBAccessSvc;
import com.re.common.ODBCAccess;
import com.re.common.ODBCDataSource;
import com.dalvetec.data.Tenant;

import java.sql.ResultSet;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Five9Sync {

	/**
	 * Partition id to the tenant currently synced; loadTenants adds, replaces and removes entries,
	 * and getTenants hands out this same map, so callers see those changes live.
	 */
	private ConcurrentMap< Long, Tenant > tenants = new ConcurrentHashMap< Long, Tenant >();

	/**
	 * Partition ids dropped from tenants during a load because they are disabled, belong to the
	 * other freedom mode, or sit in another location; key and value are the same id.
	 */
	private ConcurrentMap< Long, Long > tenantsIshouldNotHandle = new ConcurrentHashMap< Long, Long >();

	/**
	 * Shared per-host pool service, initialised once in the constructor, so it is ready before any
	 * getCustOdbcAccess call.
	 */
	private Five9DBAccessSvc five9DBSvc = Five9DBAccessSvc.getInstance();

	private static final Logger LOGGER = LogManager.getLogger(Five9Sync.class);

	/**
	 * Created on first use by getDBDataSource and getDB_SCC_DataSource; volatile so the null test
	 * outside the lock sees a fully set connection.
	 */
	private volatile DBConnection VCC_dbConnection = null;
	private volatile DBConnection SCC_dbConnection = null;

	private final Object VCC_DB_LOCK = new Object();
	private final Object SCC_DB_LOCK = new Object();

	// select all tenants with engagement flags or external routing enabled
	private static final String VCC_TENANT_QUERY = "SELECT "
			
			// tenant db_connection information
			+ "  dbs.host as host, "
			+ "   dbs.port as port, " 
			+ "     p.db_name, " 
							
			// tenant info
			+ "        p.id as partition_fk, p.account_fk, " 
			
			// domain info
			+ "     d.id as domain_fk, d.name as domain_name, " 
			+ "  d.cloud_env_fk, c.email, " 
			
			// primary host name
			+ "              primary_host.name AS primary_host_name,"
			
			// active host name
			+ " h.name  AS 'active_host_name', pr.name AS 'active provider name',"
			
			// Flags
			+ " (p.flags & (1 << 0) = 0) as isTenantEnabled,"
			
			+ " if(e.flags & ( 1 << 46 ) > 0, 1, 0)    as isFreedom,"
			+ " if(e.flags & ( 1 << 63 ) > 0, 1, 0)    as webOnly,"
			+ " (e.flags & ( 1 << 42 ) > 0)            as emailEnabled,"
			+ " (e.flags & ( 1 << 41 ) > 0)            as chatEnabled,"
			
			+ " if(exists("
			+ "     select tenant_feature_fk "
			+ "    from partition_tenant_features inner join tenant_feature on tenant_feature.id=partition_tenant_features.tenant_feature_fk "
			+ "  where tenant_feature.name='EXTERNAL_ROUTING' and partition_tenant_features.partition_fk=p.id), 1,0) as externalRoutingEnabled,"
			
			+ " if(exists("
			+ "     select tenant_feature_fk "
			+ "    from partition_tenant_features inner join tenant_feature on tenant_feature.id=partition_tenant_features.tenant_feature_fk "
			+ "  where tenant_feature.name='CHAT_BOT' and partition_tenant_features.partition_fk=p.id), 1,0) as chatBotEnabled,"
			
			+ " ("
			+ " SELECT concat(ce.entity_version, cs.entity_version)"
			+ " from cloud_env ce"
			+ " inner join cloud_service cs on (cs.cloud_env_fk = ce.id and cs.service_type_fk = 2 )"
			+ " where ce.id = d.cloud_env_fk) as cloudEnvironmentVersion "

			// tables, that are joined
			+ " FROM tenant as p inner join account as a on a.id = p.account_fk " 
			+ " inner join extents as e on e.account_fk = a.id  " 
			+ " inner join partition_domains as pd on pd.partition_fk = p.id  "
			+ " inner join domain as d on d.id = pd.domain_fk  " 
			+ " left join contact as c on c.id = a.contact_fk  "
			+ " left join domain_host primary_domain_host on primary_domain_host.id=d.domain_host_fk "
			+ " left join host as primary_host on primary_domain_host.host_fk=primary_host.id "
			+ " left join domain_host as dh on dh.id = "
			+ "  case when d.bkp_domain_host_fk is null "
			+ " then d.domain_host_fk when coalesce(( select case when ot.name like '%TO_PRIMARY%' then 1 "
			+ "  when o.timestamp_ms is null then 1 "
			+ "   else -1 "
			+ " end from ha_operations as o "
			+ "   inner join ha_operation_domains as od on od.operation_fk = o.id "
			+ "   inner join ha_operation_types as ot on ot.ordinal = o.ha_operation_type_fk "
			+ " where od.domain_fk = d.id order by o.timestamp_ms desc limit 1 " 
			+ "  ), 1) = 1 " 
			+ "    then d.domain_host_fk else d.bkp_domain_host_fk "
			+ "  end " 
			+ "  left join host as h "
			+ "  on h.id = dh.host_fk "
			+ "  left join provider as pr "
			+ "  on pr.id = h.provider_fk "
			
			// db_host where the tenant is located			
			+ " left join data_source as ds on ds.name = p.ds_name "
			+ " left join primary_db_server as pdbs "
			+ "  on pdbs.db_server_fk = ds.primary_db_server_fk "
			+ " left join db_server as dbs "
			+ "  on (dbs.id = pdbs.db_server_fk "
			+ " or (dbs.id = pdbs.backup_db_server_fk and pdbs.high_availability = 1) "
			+ "  ) "
			+ "   and dbs.data_center_fk = pr.data_center_fk " 
			
			+ "  WHERE e.flags & ( 7 << 41) > 0 OR ( exists( "
			+ "      select tenant_feature_fk from partition_tenant_features inner join tenant_feature on tenant_feature.id=partition_tenant_features.tenant_feature_fk where tenant_feature.name='EXTERNAL_ROUTING' and partition_tenant_features.partition_fk=p.id ))";

	// private constructor since we're going to create a singleton
	private Five9Sync() {
		// setup db pool			
		StartupProperties startupProperties = StartupProperties.getInstance();
		// Uses the primary (scc) user, password and connection, not the F9 settings that the five9
		// DBConnection uses.
		final DBCredential CREDENTIALS1 = new DBCredential(startupProperties.getPrimary_user(),
				startupProperties.getPrimary_password());
		final DBHostInfo DB_SERVER1 = new DBHostInfo(startupProperties.getPrimary_connection());

		DB_SERVER1.setCredential(CREDENTIALS1);
		
		// Driver properties: server time zone, unicode flag and character encoding, all read from
		// StartupProperties.
		Properties props = new Properties();
		props.setProperty("serverTimezone", StartupProperties.getInstance().getServerTimeZone());
		props.setProperty("useUnicode", StartupProperties.getInstance().getUseUnicode());
		props.setProperty("characterEncoding", StartupProperties.getInstance().getCharacterEncoding());
		DB_SERVER1.setProps(props);

		int poolsize = startupProperties.getPoolSize();		
		// The second argument is twice the configured pool size capped at 100, the third is the
		// pool size itself: poolsize 10 gives (20, 10), poolsize 70 gives (100, 70).
		five9DBSvc.init(DB_SERVER1, Math.min(poolsize * 2, 100), poolsize);

	}

	/**
	 * Holder idiom: INSTANCE, and with it the constructor's pool setup, is built only when
	 * getInstance first touches this class, and JVM class initialisation makes that happen once.
	 */
	private static class SingletonHolder {
		public static final Five9Sync INSTANCE = new Five9Sync();
	}

	public static Five9Sync getInstance() {
		return SingletonHolder.INSTANCE;
	}

	/**
	 * Delegates to the shared service, which resolves an access for the given host's schema.
	 */
	public ODBCAccess getCustOdbcAccess(DBHostInfo pHostInfo) {
		return five9DBSvc.getVccODBCAccessBySchema(pHostInfo);
	}

	/**
	 * Returns the live map, not a copy; any change a caller makes affects the comparison in the
	 * next loadTenants.
	 */
	final public ConcurrentMap< Long, Tenant > getTenants() {
		return tenants;
	}

	final public ConcurrentMap< Long, Long > getTenantsIShouldNotHandle() {
		return tenantsIshouldNotHandle;
	}

	/**
	 * Highest sync value seen so far; starts at 0.
	 */
	private Long lastUserSync = 0L;

	final public Long getLastUserSync() {
		return lastUserSync;
	}

	/**
	 * Only moves forward: with 100 stored, 50 is ignored and 150 replaces it.
	 */
	final public void setLastUserSync(Long pLastUserSync) {
		if (pLastUserSync > this.lastUserSync) {
			this.lastUserSync = pLastUserSync;
		}
	}

	/**
	 * Each call returns a new, unconnected ODBCAccess; loadTenants connects it to getDBDataSource
	 * and disconnects it in its finally block.
	 */
	public ODBCAccess getODBCAccess() {
		return newODBCAccess();
	}

	final public ODBCDataSource getDBDataSource() {

		// Double-checked creation under VCC_DB_LOCK, so concurrent callers build at most one
		// connection per lock; the field is volatile and is set only after setup completes.
		if (VCC_dbConnection == null) {
			synchronized (VCC_DB_LOCK) {
				if (VCC_dbConnection == null) {
					DBConnection lvConnection = new DBConnection();
					lvConnection.createODBCAccessOne("five9");
					VCC_dbConnection = lvConnection;
				}
			}
		}
		return VCC_dbConnection.getDataSource();
	}

	/**
	 * Same double-checked creation as getDBDataSource, but under SCC_DB_LOCK and for the scc
	 * endpoint.
	 */
	private final ODBCDataSource getDB_SCC_DataSource() {
		if (SCC_dbConnection == null) {
			synchronized (SCC_DB_LOCK) {
				if (SCC_dbConnection == null) {
					DBConnection lvConnection = new DBConnection();
					lvConnection.createODBCAccessOne("scc");
					SCC_dbConnection = lvConnection;
				}
			}
		}
		return SCC_dbConnection.getDataSource();
	}

	final private ODBCAccess newODBCAccess() {
		return new ODBCAccess();
	}

	/**
	 * Returns a new access connected to the scc pool, or null when that pool yields no data
	 * source.
	 */
	final public ODBCAccess getSccOdbcAccess() {

		ODBCAccess odbcAccess = null;

		ODBCDataSource odbcDataSource = getDB_SCC_DataSource();
		if (odbcDataSource != null) {
			odbcAccess = newODBCAccess();
			odbcAccess.ConnectToDataSource(odbcDataSource);
		}

		return odbcAccess;
	}

	public void printTenants() {
		LOGGER.debug("");
		LOGGER.debug("List of current domains loaded");
		LOGGER.debug("----------------------------------------------------------------------------------------------------");
		for (Map.Entry< Long, Tenant > value : tenants.entrySet()) {
			// A failure on one entry is logged and the loop goes on with the next entry.
			try {
				Tenant lvTenant = value.getValue();
				LOGGER.debug("{}   - db {}  partition {} domain {}", lvTenant.getName(), lvTenant.getDb_name(),
						lvTenant.getPartition_id(), lvTenant.getDomain_id());
			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
			}
		}
		LOGGER.debug("----------------------------------------------------------------------------------------------------");
		LOGGER.debug("");
	}

	// ******************************************************************************************************************
	// loadTenants()
	// ******************************************************************************************************************
	public void loadTenants() {

		LOGGER.debug("");
		LOGGER.debug("");
		LOGGER.debug("");
		LOGGER.debug("***************************");
		LOGGER.debug(" - load new tenants info -");
		LOGGER.debug("***************************");
		LOGGER.debug("");

		// Freedom mode for this sync as used by the filter below: 0 handles every tenant, 1 only
		// non-freedom tenants, 2 only freedom tenants.
		int startupFreedomConfig = StartupProperties.getInstance().loadFreedomTenants();
		LOGGER.debug(" [startupFreedomConfig {}]", startupFreedomConfig);
		LOGGER.debug("");

		// Connect to MySQL database
		ODBCAccess odbcAccess = getODBCAccess();

		try {

			if (odbcAccess == null) {
				return;
			}

			// A failed connect returns early; the finally block still disconnects.
			if (!odbcAccess.ConnectToDataSource(getDBDataSource())) {
				return;
			}

			int isFreedom = 0;
			int webOnly = 0;
			int emailEnabled = 0;
			int chatEnabled = 0;
			int externalRoutingEnabled = 0;
			int chatBotEnabled = 0;

			// The query returns one row per tenant and domain pair whose extents flags have any of
			// bits 41 to 43 set, or whose partition has the EXTERNAL_ROUTING feature. The active
			// host is the domain's primary host unless a backup exists and the latest HA operation
			// is neither a TO_PRIMARY type nor without a timestamp; a domain with no HA operation
			// stays on primary. host and port come from the primary DB server, or its backup when
			// high availability is on, limited to the active provider's data center.
			odbcAccess.CreatePrepareStatement(VCC_TENANT_QUERY);

			com.dalvetec.data.Tenant lvTenant;
			com.dalvetec.data.Tenant lvTenantEx = null;

			ResultSet r = odbcAccess.Select();
			
			// Location filter; ALL, in any letter case, turns the location check off.
			String lvLocation = StartupProperties.getInstance().getLocation();

			while (r.next()) {

				// ====================================================================================================================
				// tenant information
				// ====================================================================================================================
				try {
					lvTenant = new com.dalvetec.data.Tenant();

					String tenantName = r.getString("domain_name");

					LOGGER.debug("");
					LOGGER.debug("domainname {}", tenantName);

					// Rows without a domain name are skipped before any map change.
					if (null == tenantName || tenantName.isEmpty())
						continue;

					// The partition id is the key in both maps.
					long partitionId = r.getLong("partition_fk");

					lvTenant.setPartition_id(partitionId);

					lvTenant.setDomain_id(r.getLong("domain_fk"));

					// a disabled tenant is dropped and marked as not handled
					if (r.getBoolean("isTenantEnabled") == false) {
						// Only a tenant that was already loaded is recorded as not handled; a
						// disabled tenant never seen before stays out of both maps.
						if (tenants.remove(partitionId) != null) {
							LOGGER.debug("tenant [{}] has been disabled", tenantName);
							tenantsIshouldNotHandle.put(partitionId, partitionId);
						}
						continue;
					}

					// freedom flags; webOnly only applies to freedom tenants
					try {
						// isFreedom and webOnly come back as 0 or 1 from the query's if()
						// expressions.
						isFreedom = r.getInt("isFreedom");						
						webOnly = r.getInt("webOnly");

						LOGGER.debug("   isFreedom {}", isFreedom);
						LOGGER.debug("   webOnly {}", webOnly);
						
						// A webOnly of 1 is cleared for non-freedom tenants, so only freedom
						// tenants are stored with webOnly set.
						if ( isFreedom == 0 ) 
							webOnly = 0; 
												
					} catch (Exception e) {
						LOGGER.error("Exception getting if this tenant is freedom or not!!! by default we assume is not", e);
					}

					// ****************************** ************************************************************************
					// engagement engine
					// ******************************************************************************************************
					try {
						// emailEnabled and chatEnabled are SQL comparisons, and
						// externalRoutingEnabled and chatBotEnabled are if() results, so each one
						// reads as 0 or 1.
						emailEnabled = r.getInt("emailEnabled");
					} catch (Exception e) {
					}

					try {
						chatEnabled = r.getInt("chatEnabled");
					} catch (Exception e) {
					}

					try {
						externalRoutingEnabled = r.getInt("externalRoutingEnabled");
					} catch (Exception e) {
					}

					try {
						chatBotEnabled = r.getInt("chatBotEnabled");
					} catch (Exception e) {
					}

					// Pairs the cloud environment id with the concatenated environment and service
					// versions from the query; a failure here is logged and the row goes on.
					try {
						lvTenant.setCloudEnvironment(new ImmutablePair< Long, String>(r.getLong("cloud_env_fk"), r.getString("cloudEnvironmentVersion")));
					} catch (Exception e) {
						LOGGER.error(e);
					}

					LOGGER.debug("Enable Engagement Workflow: emailEnabled: {}", emailEnabled);
					LOGGER.debug("Enable Engagement Workflow: chatEnabled: {}", chatEnabled);
					LOGGER.debug("Enable Engagement Workflow: externalRoutingEnabled: {}", externalRoutingEnabled);
					LOGGER.debug("Enable Engagement Workflow: chatBotEnabled: {}", chatBotEnabled);

					if (lvTenant.getCloudEnvironment() != null) {
						LOGGER.debug("Cloud configuration : environment [{}] version [{}] for tenant [{}]", lvTenant.getCloudEnvironment().getLeft(), lvTenant.getCloudEnvironment().getRight(), tenantName);
					}
					
					LOGGER.debug("");

					// sync dedicated to freedom or non freedom tenants
					if ( startupFreedomConfig != 0 ) {
												
						// 1 handles only non freedom tenants, 2 only freedom tenants; skip the others
						if ( ( startupFreedomConfig == 1 && isFreedom != 0 ) ||
								( startupFreedomConfig == 2 && isFreedom != 1 ) ) 
						{
							
							// Example: mode 1 skips a tenant with isFreedom 1, mode 2 skips one
							// with isFreedom 0, and mode 3 matches neither test and keeps every
							// tenant. A skipped tenant goes to the not-handled map only if it was
							// loaded before.
							long lvAuxPartitionId = partitionId;
							
							if (tenants.get(lvAuxPartitionId) != null) {
								tenants.remove(lvAuxPartitionId);
								tenantsIshouldNotHandle.put(lvAuxPartitionId, lvAuxPartitionId);
								LOGGER.debug(" Tenant [{}] handled by the other sync. ignore", tenantName);
							}
							continue;
						}					
						
					}
					
					// check that the synced location is ok for this domain					
					if ( !lvLocation.equalsIgnoreCase("ALL") ) {
						// The active host name must contain the location, lowercased and
						// surrounded by dots: location EAST matches host a.east.b but not
						// a.eastern.b, and the host name itself is not lowercased.
						if ( !( r.getString("active_host_name").contains("." + lvLocation.toLowerCase() + ".") ) ) {
							if (tenants.get(partitionId) != null) {
								tenants.remove(partitionId);
								tenantsIshouldNotHandle.put(partitionId, partitionId);
								LOGGER.debug("");
								LOGGER.debug("Invalid location for domain {}", tenantName);
								LOGGER.debug("  Sync location {} domain location {}", lvLocation, r.getString("active_host_name"));
								LOGGER.debug("  --> ignoring");
								LOGGER.debug("");
							}
							continue;
						} else {
							LOGGER.debug("location is valid");
						}
					} else {
						LOGGER.debug(" Global. All locations");
					}
					
					LOGGER.debug("");
					LOGGER.debug("Syncing this domain {}", tenantName);
					LOGGER.debug("");
					
					lvTenant.enableSocial();

					lvTenant.setIsFreedom(isFreedom);
					lvTenant.setWebOnly(webOnly);

					lvTenant.setEmailEnabled(emailEnabled);
					lvTenant.setChatEnabled(chatEnabled);
					lvTenant.setExternalRoutingEnabled(externalRoutingEnabled);
					lvTenant.setChatBotEnabled(chatBotEnabled);

					lvTenant.setName(tenantName);
					lvTenant.setDomain_id(r.getLong("domain_fk"));
					lvTenant.setPartition_id(partitionId);
					lvTenant.setAccount_id(r.getLong("account_fk"));

					String host = "";
					String port = "";
					String dbname = "";
					try {
						host = r.getString("host");
						port = r.getString("port");
						dbname = r.getString("db_name");
					} catch (Exception e) {
						LOGGER.info("Main Connection");
					}

					// The tenant gets its own database only when host, port and db_name are all
					// non-empty; otherwise use_main is set and the db fields stay unset.
					if (host != null && !host.isEmpty() && port != null && !port.isEmpty() && dbname != null
							&& !dbname.isEmpty()) {
						lvTenant.setDb_host(host);
						lvTenant.setDb_name(dbname);
						lvTenant.setDb_port(port);
						lvTenant.setUse_main(false);
					} else {
						lvTenant.setUse_main(true);
					}

					// Stores the full active host name, the same value the location check tested.
					try {
						lvTenant.setLocation(r.getString("active_host_name"));
					} catch (Exception e) {
						LOGGER.info(" NO LOCATION FOUND");
					}

					// An existing tenant is replaced and re-added via addToMinoNix only when its
					// domain settings changed. A DB-only change replaces the entry without
					// addToMinoNix.
					lvTenantEx = tenants.get(lvTenant.getPartition_id());
					// Compared with the stored tenant for the same partition id; if neither check
					// reports a change, the stored object is kept and the one built here is
					// discarded.
					if (lvTenantEx != null ) {						
						
						if (lvTenant.checkIfDomainSettingsWereChanged(lvTenantEx)) {
							
							// domain has changed some properties
							LOGGER.debug("Domain information for tenant[{}] was changed. Update properties", lvTenant.getName());	
							tenants.put(lvTenant.getPartition_id(), lvTenant);
							lvTenant.addToMinoNix();
												
						} else if (lvTenant.checkDb(lvTenantEx)) {
							tenants.put(lvTenant.getPartition_id(), lvTenant);
						}

					} else {

						// A new tenant is stored before addToMinoNix is called.
						tenants.put(lvTenant.getPartition_id(), lvTenant);

						LOGGER.debug("");
						LOGGER.debug("  * TENANT LOADED name [{}] partitionid [{}] domainid [{}] dbname [{}]",
								lvTenant.getName(), lvTenant.getPartition_id(), lvTenant.getDomain_id(),
								lvTenant.getDb_name());
						LOGGER.debug("");

						lvTenant.addToMinoNix();
					}

				} catch (Exception e) {
					// Per-row catch: a bad row is logged and the loop moves on, so one row cannot
					// stop the load.
					LOGGER.error(" Exception parsing F9 Partition tenant", e);
				}
			}
		} catch (Exception e) {
			// The outer catch covers connecting, preparing and selecting, and any error thrown by
			// r.next().
			LOGGER.error("Exception in loadF9_SocialEnabled_tenants()", e);
		} finally {
			// release database resources
			odbcAccess.Disconnect();
			// The count is the map size after this load, including tenants carried over from
			// earlier loads that the query no longer returned.
			LOGGER.debug("  Total number of tenants to be processed: {} ", tenants.size());
		}

	}

	/**
	 * Removes one id from the not-handled map; the emptiness test only skips work, and exceptions
	 * are ignored.
	 */
	public void removeTenantIshouldNotHandle(long tenantId) {
		try {

			if (tenantsIshouldNotHandle != null && tenantsIshouldNotHandle.isEmpty() == false) {
				tenantsIshouldNotHandle.remove(tenantId);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Empties the not-handled map; exceptions are ignored.
	 */
	public void clearTenantsIshouldNotHandle() {
		try {

			if (tenantsIshouldNotHandle != null && tenantsIshouldNotHandle.isEmpty() == false) {
				tenantsIshouldNotHandle.clear();
			}
		} catch (Exception e) {

		}
	}
	
	/**
	 * Both service getters pass the cloud environment pair, shaped as loadTenants stores it on
	 * each tenant, straight to CloudServicesFactory.
	 */
	public MessageConfigService getMessageConfigService(ImmutablePair<Long, String> environment) {
        return CloudServicesFactory.getMessageConfigService(environment);
	}
	
	public OrderService getOrderService(ImmutablePair<Long, String> environment){
		return CloudServicesFactory.getOrderService(environment);
	}
}
