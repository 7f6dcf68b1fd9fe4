/*
 * Static data-access layer for tenant rows in the main database. It reads tenants into JSON,
 * creates and updates them, and marks them deleted by stamping deletionTime. It also provisions
 * what a new tenant needs: tenant_resources rows, contact-sync links, FTP folders, an "Abandoned"
 * disposition, a vault encryption key and, on some clusters, a custom schema. Each call opens its
 * own connection through ODBCAccessFactory; the multi-step writes take auto-commit off and commit
 * or roll back themselves. The only shared state is the static set of tenant ids whose key is
 * known to exist. Stored RN passwords are never returned; ten asterisks stand in for a set
 * password, and the same mask on input means "keep the current one".
 */
package com.renbelio.adminconsole;

import com.syratec.db.ODBCAccessFactory;
import com.syratec.db.exception.DatabaseConnectionUnavailableException;
import com.syratec.db.vault.AttributeHelper;
import com.syratec.db.vault.CustomerVault;
import com.syratec.db.vault.TenantAttribute;
import com.syratec.db.vault.VaultAccess;
import com.syratec.db.vault.VaultValue;
import com.syratec.db.vault.VaultValues;
import com.renbelio.adminconsole.flyway.SchemaManager;
import com.re.common.ODBCAccess;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static methods; the private constructor below stops instances from being made.
 */
public class Tenants {

	private static final Logger LOGGER = LoggerFactory.getLogger(Tenants.class);

	private static final String UNEXPECTED_ERROR = "Unexpected error";
	private static final String ROWS_UPDATED = "Rows updated: {}";
	/**
	 * Cache of tenant ids whose vault key was ensured and committed. Only ensureKeyExists adds to
	 * it, and only after a successful commit, so a failed attempt is retried on the next call. The
	 * concurrent backing map lets callers check and add without extra locking.
	 */
	private static final Set<Long> tenantsWithEncryptionKeys = Collections.newSetFromMap(new ConcurrentHashMap<>());
	/**
	 * Column list for the vault-backed attributes, used by the SELECT in getTenantRNAttributes.
	 */
	private static final String TENANT_ATTRIBUTES_STRING = AttributeHelper.allAttributesString(TenantAttribute.class);
	/**
	 * Used by encryptTenantCredentials, which binds two parameters per attribute (value, then
	 * vault id) against this string. Its placeholder order must therefore match the order in which
	 * VaultValues iterates.
	 */
	private static final String TENANT_ATTRIBUTES_UPDATE_STRING = AttributeHelper.allAttributesUpdateString(TenantAttribute.class);
	/**
	 * Serves as both the column name read in mapTenants/getTenant and the text of the matching log
	 * message.
	 */
	private static final String IGNORE_AGENT_INTERACTION_LIMIT = "ignoreAgentInteractionLimit";

	private Tenants() {
	}

	/**
	 * Reads the preferred cluster id and schema version. createFive9Tenant uses them to decide
	 * whether a new tenant gets its own schema. It runs on the caller's connection, so it sees
	 * that connection's uncommitted insert.
	 */
	private static DBServerPreference readDBServerPreference(ODBCAccess odbcAccess) throws SQLException {
		return odbcAccess.Query(
				"SELECT preferred_cluster_id, schema_version FROM `db_servers_preference`",
				rs -> new DBServerPreference(rs.getLong("preferred_cluster_id"), rs.getString("schema_version")));
	}

	/**
	 * Reads return the ten-asterisk mask whenever a password is stored. A caller that sends the
	 * mask back has left it untouched, so only a real new value is set as the updated value of the
	 * RN password attribute.
	 */
	private static void updateEncryptedValuesFromRequest(VaultValues encryptedValues, String rnPassword) {
		// Update original values if not cloaked (not updating)
		if(!"**********".equals(rnPassword)) {
			encryptedValues.get(TenantAttribute.TENANT_RN_PASSWORD).setUpdatedValue(rnPassword);
		}
	}

	/**
	 * Loads the tenant's current vault attributes and applies the new password. It writes the
	 * encrypted values to the customer vault, then rewrites the tenants row with each value and
	 * its vault id. Both the main and customer connections run with auto-commit off and are
	 * committed together. If loading the attributes failed (null), nothing is written.
	 */
	private static void encryptTenantCredentials(String rnPassword, Long tenantId) {
		LOGGER.debug("encryptTenantCredentials()");

		// Runs first so the tenant's vault key is in place before any value is encrypted below.
		ensureKeyExists(tenantId);

		VaultValues vaultValues = getTenantRNAttributes(tenantId);

		if (vaultValues == null)
			return;

		// The finally block keeps the changes only when both flags end up true. Every other
		// outcome sends both connections through rollback.
		boolean commitStatus = false, custCommitStatus = false;
		int res = 0;
		ODBCAccess odbcAccess = null, odbcCustomerAccess = null;

		try {
			odbcAccess = ODBCAccessFactory.createSccMain(); // Write
			odbcCustomerAccess = ODBCAccessFactory.createSccCustomer(tenantId);

			// Auto-commit is switched off on both connections so every write below stays pending
			// until the explicit commits.
			odbcAccess.setAutoCommit(false);
			odbcCustomerAccess.setAutoCommit(false);

			updateEncryptedValuesFromRequest(vaultValues, rnPassword);

			/*
			 * Update secret_vault with encrypted credentials (only RN password)
			 */
			VaultAccess customerVault = new CustomerVault(tenantId, odbcAccess);

			// A vault write failure is only logged; the tenants row update below still runs with
			// whatever the vault values now hold.
			try {
				for (VaultValue vaultValue: vaultValues) {
					vaultValue.updateEncrypted(customerVault, false);
				}
			}
			catch (Exception e) {
				LOGGER.error("Exception: encryptTenantCredentials Updating secret_vault", e);
			}

			/*
			 * Update tenant with encrypted credentials (sccmain - tenants table)
			 * Both connections are committed only if the update succeeds, otherwise both are rolled back
			 */
			int fieldIdx = 0;
			String query = "UPDATE tenants set " + TENANT_ATTRIBUTES_UPDATE_STRING + " where id = ?";
			odbcAccess.CreatePrepareStatement(query);

			// Each value takes two consecutive indexes. With two attributes, for example, the
			// indexes are 1-2 and 3-4, and the tenant id lands at 5.
			for (VaultValue v : vaultValues) {
				v.addValue(++fieldIdx, odbcAccess);
				v.addVaultId(++fieldIdx, odbcAccess);
			}

			odbcAccess.SetField(++fieldIdx, tenantId);
			res = odbcAccess.InsertUpdate();

			LOGGER.debug("encryptTenant result: {}", res);

			// Any non-negative count commits, including 0, when no row has this id.
			if (res >= 0) {
				commitStatus = odbcAccess.commit();
				custCommitStatus = odbcCustomerAccess.commit();
			}

		} catch (Exception e) {
			LOGGER.error("Exception: encryptTenantCredentials", e);
		} finally {
			// Only when both commits report success are the connections returned to auto-commit
			// and closed. An exception or a false commit takes the else branch.
			if (commitStatus && custCommitStatus) {
				odbcCustomerAccess.setAutoCommit(true);
				odbcAccess.setAutoCommit(true);
				odbcAccess.close();
				odbcCustomerAccess.close();
			} else {
				// Either connection may still be null if the exception happened while it was being
				// created.
				if (odbcAccess != null)  {
					odbcAccess.rollback();
					odbcAccess.close();
				}

				if (odbcCustomerAccess != null)  {
					odbcCustomerAccess.rollback();
					odbcCustomerAccess.close();
				}
			}
		}
	}

	/**
	 * Returns the vault attributes read from the tenants row. When no row has the id, it returns a
	 * freshly created empty set. It returns null only when an exception was logged, and
	 * encryptTenantCredentials treats null as "do nothing".
	 */
	private static VaultValues getTenantRNAttributes(Long tenantId) {

		VaultValues vaultValues = null;

		try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {
			odbcAccess.CreatePrepareStatement("SELECT " + TENANT_ATTRIBUTES_STRING + " FROM tenants WHERE id = ?");
			odbcAccess.SetField(1, tenantId);

			try (ResultSet resultSet = odbcAccess.Select()) {
				// An unknown id does not yield null; it falls through to an empty VaultValues, so
				// the caller still proceeds with an update that will match no row.
				if (resultSet.first()) {
					vaultValues = VaultValues.create(TenantAttribute.class, resultSet);
				} else {
					vaultValues = VaultValues.create(TenantAttribute.class);
				}
			}
			catch (Exception e) {
				LOGGER.error("Exception: encryptTenantCredentials", e);
			}
		}
		catch (Exception e) {
			LOGGER.error("Exception: getTenantRNAttributes", e);
		}

		return vaultValues;
	}

	/*
	 * Function that returns the list of tenants available in the db
	 */
	public static JSONArray getTenants() {
		// Returns every tenant whose deletionTime is 0. On any exception the empty array built
		// first is returned, because tenantArray is only replaced after mapTenants finishes.
		LOGGER.debug("getTenants() From Database");

		JSONArray tenantArray = new JSONArray();

		try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {

			odbcAccess.CreatePrepareStatement("SELECT id, name,email,url,creationTime,modificationTime,iconURL,localFileName, deletionTime, rnEndPoint,rnUsername,rnPassword,rnPasswordVaultId,time_zone, emailCustomField, consolesBaseURL, minonixConsoles, webEnabled, freedomEnabled, dashboardsEnabled, emailEnabled, chatEnabled,  externalRoutingEnabled, chatBotEnabled, enableDownloadAttachments, ignoreAgentInteractionLimit, vccDispositionOnly, allowEmailsOnCall, allowChatsOnCall, allowCallsOnChat, notificationEnabled FROM tenants WHERE deletionTime = 0 ");

			ResultSet r = odbcAccess.Select();

			tenantArray = mapTenants(r);
		}
		catch (Exception e)
		{
			LOGGER.error("EXCEPTION: getTenants", e);
		}

		return tenantArray;
	}

	/**
	 * Builds one Tenant per row and adds its toJSON(false) form to the array. Core columns are
	 * read outside any try, so a failure there aborts the whole mapping and reaches getTenants'
	 * catch. Each feature flag has its own try, so a missing or bad column is logged and only that
	 * setter is skipped for that tenant.
	 */
	private static JSONArray mapTenants(ResultSet r) throws Exception {
		JSONArray tenantArray = new JSONArray();

		Tenant tenant = null;
		while (r.next()) {
			VaultValues vaultValues = VaultValues.create(TenantAttribute.class, r);
			// The stored password never leaves this method: a stored value becomes the
			// ten-asterisk mask, no value becomes an empty string.
			String rnPassword = vaultValues.get(TenantAttribute.TENANT_RN_PASSWORD).hasValue() ? "**********" : "";

			tenant = new Tenant();
			tenant.setId(r.getString("id"));
			tenant.setName(r.getString("name"));
			tenant.setEmail(r.getString("email"));
			tenant.setURL(r.getString("url"));
			tenant.setCreationTime(r.getLong("creationTime"));
			tenant.setModificationTime(r.getLong("modificationTime"));
			tenant.setIconURL(r.getString("iconURL"));
			tenant.setDeletionTime(r.getLong("deletionTime"));
			tenant.setLocalFileName(r.getString("localFileName"));
			tenant.setRnEndPoint(r.getString("rnEndPoint"));
			tenant.setRnUsername(r.getString("rnUsername"));
			tenant.setRnPassword(rnPassword);
			tenant.setTimezone(r.getString("time_zone"));
			tenant.setConsolesBaseURL(r.getString("consolesBaseURL"));
			tenant.setMinonixConsoles(r.getInt("minonixConsoles"));
			tenant.setNotificationEnabled(r.getInt("notificationEnabled"));

			try
			{
				tenant.setWebEnabled(r.getInt("webEnabled"));
			}
			catch (Exception e)
			{
				LOGGER.error("Exception getting web enabled", e);
			}

			try
			{
				tenant.setFreedomEnabled(r.getInt("freedomEnabled"));
			}
			catch (Exception e)
			{
				LOGGER.error("Exception getting freedom enabled", e);
			}

			try
			{
				tenant.setEmailCustomField(r.getString("emailCustomField"));
			}
			catch (Exception e)
			{
				LOGGER.error("Exception getting emailCustomField", e);
			}

			try
			{
				// The column is read twice, once for the debug log and once for the setter.
				if (r.getInt("dashboardsEnabled") > 0)
				{
					LOGGER.debug(" THIS DOMAIN HAS THE DASHBOARDS ENABLED");
				}
				tenant.setDashboardsEnabled(r.getInt("dashboardsEnabled"));
			}
			catch (Exception e)
			{
				LOGGER.error("Exception getting dashboardsEnabled", e);
			}

			try
			{
				tenant.setMinonixEmailEnabled(r.getInt("emailEnabled"));
			}
			catch (Exception e)
			{
				LOGGER.error("Exception getting emailEnabled", e);
			}

			try
			{
				tenant.setMinonixChatEnabled(r.getInt("chatEnabled"));
			}
			catch (Exception e)
			{
				LOGGER.error("Exception getting chatEnabled", e);
			}

			try
			{
				tenant.setExternalRoutingEnabled(r.getInt("externalRoutingEnabled"));
			}
			catch (Exception e)
			{
				LOGGER.error("Exception getting externalRoutingEnabled", e);
			}

			try
			{
				tenant.setChatBotEnabled(r.getInt("chatBotEnabled"));
			}
			catch (Exception e)
			{
				LOGGER.error("Exception getting chatBotEnabled", e);
			}

			try
			{
				tenant.setIgnoreAgentInteractionLimit(r.getInt(IGNORE_AGENT_INTERACTION_LIMIT));
			}
			catch (Exception e) {
				LOGGER.error("Exception getting {}", IGNORE_AGENT_INTERACTION_LIMIT, e);
			}

			try {
				tenant.setEnableDownloadAttachments(r.getInt("enableDownloadAttachments"));
			}
			catch (Exception e) {
				LOGGER.error("Exception getting enableDownloadAttachments", e);
			}

			try {
				tenant.setAllowEmailsOnCall(r.getInt("allowEmailsOnCall"));
			}
			catch (Exception e) {
				LOGGER.error("Exception getting allowEmailsOnCall", e);
			}

			try {
				tenant.setAllowChatsOnCall(r.getInt("allowChatsOnCall"));
			}
			catch (Exception e) {
				LOGGER.error("Exception getting allowChatsOnCall", e);
			}

			try {
				tenant.setAllowCallsOnChat(r.getInt("allowCallsOnChat"));
			}
			catch (Exception e) {
				LOGGER.error("Exception getting allowCallsOnChat", e);
			}

			try {
				tenant.setVCCDispositionOnly(r.getInt("vccDispositionOnly"));
			}
			catch (Exception e) {
				LOGGER.error("Exception getting vccDispositionOnly", e);
			}

			// The list uses toJSON(false), whereas getTenant uses toJSON(true) for a single
			// tenant.
			tenantArray.put(tenant.toJSON(false));
		}
		return tenantArray;
	}

	/*
	 * Function that creates a new tenant in the db
	 * Writes RNEndpoint and RNUsername into their tenant table columns only if rnEndPoint is not null;
	 * the RN password is then stored encrypted in the vault
	 */
	public static boolean createTenant(String name, String email, String url, long five9partitionid, long five9domainid, String rnEndPoint, String rnUsername, String rnPassword, String timezone, String consolesBaseURL, int minonixConsoles, int freedomEnabled, int webEnabled)
	{
		// A null name fails at once, and a null email or url is stored as "Not Available". The
		// method returns true as soon as the insert added a row; failures in the follow-up steps
		// (resources, id lookup, credentials, disposition, key) are only logged.
		LOGGER.debug("createTenant() Database");

		String emailValue = null;
		String urlValue = null;

		if (name == null)
		{
			return false;
		}

		if (email == null)
		{
			emailValue = "Not Available";
		}
		else
		{
			emailValue = email;
		}

		if (url == null)
		{
			urlValue = "Not Available";
		}
		else
		{
			urlValue = url;
		}

		LOGGER.debug("createTenant() Name[{}]", name);

		int result = -1;
		int fieldIdx = 0;
		try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {

			// Seconds since the epoch; the same value fills both creationTime and
			// modificationTime.
			Long now = System.currentTimeMillis() / 1000;

			// Two statement shapes. Without an endpoint only 8 placeholders are bound, and
			// consolesBaseURL, minonixConsoles, freedomEnabled and webEnabled are not stored. With
			// an endpoint, fieldIdx runs on to 14.
			if (rnEndPoint == null) {
				odbcAccess.CreatePrepareStatement("INSERT INTO tenants (name, email, url, creationTime, modificationTime, five9partitionid, five9domainid, time_zone)  VALUES (?,?,?,?,?,?,?,?)");
			} else {
				odbcAccess.CreatePrepareStatement("INSERT INTO tenants (name, email, url, creationTime,modificationTime, five9partitionid, five9domainid, time_zone,  rnEndPoint, rnUsername, consolesBaseURL, minonixConsoles, freedomEnabled, webEnabled) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			}

			odbcAccess.SetField(++fieldIdx, name);
			odbcAccess.SetField(++fieldIdx, emailValue);
			odbcAccess.SetField(++fieldIdx, urlValue);
			odbcAccess.SetField(++fieldIdx, now);
			odbcAccess.SetField(++fieldIdx, now);
			odbcAccess.SetField(++fieldIdx, five9partitionid);
			odbcAccess.SetField(++fieldIdx, five9domainid);
			odbcAccess.SetField(++fieldIdx, timezone);

			if (rnEndPoint != null) {
				odbcAccess.SetField(++fieldIdx, rnEndPoint);
				odbcAccess.SetField(++fieldIdx, rnUsername);
				odbcAccess.SetField(++fieldIdx, consolesBaseURL);
				odbcAccess.SetField(++fieldIdx, minonixConsoles);
				odbcAccess.SetField(++fieldIdx, freedomEnabled);
				odbcAccess.SetField(++fieldIdx, webEnabled);
			}

			result = odbcAccess.InsertUpdate();

			LOGGER.debug("RESULT {}", result);

		} catch (DatabaseConnectionUnavailableException e) {
			LOGGER.error(UNEXPECTED_ERROR, e);
			return false;
		} catch (Exception e) {
			LOGGER.error(UNEXPECTED_ERROR, e);
		}

		// A result below 1 means no row was inserted.
		if (result < 1) {
			return false;
		}

		// The fixed "SCL" location makes addSystemResourcesToTenant use each resource's primary id
		// as the current server.
		addSystemResourcesToTenant(name, "SCL");

		try {
			/*
			 * Update tenant with encrypted credentials (sccmain, table tenants)
			 */
			long tenantId = getTenantId(name);

			encryptTenantCredentials(rnPassword, tenantId);

			// encryptTenantCredentials above already called ensureKeyExists. If that call
			// committed, the id is cached and this second call returns without touching the
			// database.
			if (tenantId > 0) {
				Dispositions.create("Abandoned", tenantId, DispositionCloseType.CLOSE_ITEM, DispositionSystemType.SYSTEM, 0L);
				ensureKeyExists(tenantId);
			}
		} catch (Exception e) {
			LOGGER.error(UNEXPECTED_ERROR, e);
		}

		return true;
	}

	/**
	 * Makes sure the tenant's customer vault holds a key derived under the configured master key.
	 * It does nothing when no master key is available or when the id is already cached. Otherwise
	 * the vault check runs with auto-commit off on a customer connection, and the id is cached
	 * only after the commit succeeds.
	 */
	public static void ensureKeyExists(Long tenantId) {
		if (!Configuration.getInstance().isEncryptionKeyAvailable()) {
			LOGGER.debug("ensureKeyExists(): master key is not set, not enabling encryption for tenant [{}]", tenantId);
			return;
		}

		if (tenantsWithEncryptionKeys.contains(tenantId)) {
			LOGGER.debug("ensureKeyExists(): encryption key already exists for tenant [{}]", tenantId);
			return;
		}

		boolean status = false;

		ODBCAccess odbcAccess = null;
		try {
			odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId);
			odbcAccess.setAutoCommit(false);

			String masterKey = Configuration.getInstance().getMasterKey();
			new CustomerVault(tenantId, odbcAccess).ensureKeyExists(masterKey);
			status = true;
		} catch (Exception e) {
			LOGGER.error("EXCEPTION: Tenants::ensureKeyExists", e);
		} finally {
			if (odbcAccess != null) {
				// The status flag is replaced by the commit result, so a failed commit falls into
				// the rollback branch just like an exception.
				if (status) {
					status = odbcAccess.commit();
				}

				if (!status) {
					odbcAccess.rollback();
				} else {
					tenantsWithEncryptionKeys.add(tenantId);
				}

				odbcAccess.setAutoCommit(true);
				odbcAccess.close();
			}
		}
	}

	/*
	 * Function that add the system resources to a tenant
	 */
	private static void addSystemResourcesToTenant(String pName, String location)
	{
		// Resolves the tenant id by name and gives up on a negative id. It copies every valid
		// resources_type row into tenant_resources for that tenant, then hands the tenant's
		// partition and domain to updateContactSync.
		String query;
		LOGGER.debug("addSystemResources to tenant name[{}], location[{}]", pName, location);
		long tenantId = getTenantId(pName);

		if (tenantId < 0)
		{
			LOGGER.error("invalid tenantId");
			return;
		}

		ArrayList<Resource> resourcesList = getResourceTypes();

		boolean usePrimary = false;

		// Case-insensitive match. For example, "scl" or "Lnd" selects resource_id_one as the
		// current server; any other location selects resource_id_two.
		if (location.equalsIgnoreCase("SCL") || location.equalsIgnoreCase("LND"))
		{
			usePrimary = true;
		}

		LOGGER.debug("UsePrimary {}", usePrimary);

		try {
			try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {

				query = "INSERT INTO tenant_resources (tenantid, resource_type, resource_id_one, resource_id_two, current_server) VALUES (?,?,?,?,?) ";

				for (Resource resource : resourcesList) {
					// Each resource is inserted with its own statement. An exception stops the
					// loop and also skips the contact-sync step below, since both share the catch.
					odbcAccess.CreatePrepareStatement(query);

					odbcAccess.SetField(1, tenantId);
					odbcAccess.SetField(2, resource.getId());
					odbcAccess.SetField(3, resource.getResource_id_one());
					odbcAccess.SetField(4, resource.getResource_id_two());

					if (usePrimary) {
						LOGGER.debug("using {}", resource.getResource_id_one());
						odbcAccess.SetField(5, resource.getResource_id_one());
					} else {
						LOGGER.debug("using {}", resource.getResource_id_two());
						odbcAccess.SetField(5, resource.getResource_id_two());
					}

					odbcAccess.InsertUpdate();
				}
			}

			// If the tenant row cannot be read, these lookups return -1, and the contact-sync
			// update then matches rows with partitionid -1.
			long partitionId = getFive9partitionIdFromTenantId(tenantId);
			long domainId = getFive9domainIdFromTenantId(tenantId);

			updateContactSync(tenantId, partitionId, domainId);

		} catch (RuntimeException | SQLException e) {
			LOGGER.error("addSystemResourcesToTenant() EXCEPTION", e);
		}
	}

	/**
	 * Claims unowned contactsync_resources rows for this tenant. Rows whose tenantid is -1 for the
	 * given partition get the tenant and domain filled in. Rows already owned by a tenant are left
	 * as they are, so a second call changes nothing.
	 */
	public static void updateContactSync(long tenantId, long partitionid, long domainid) {
		LOGGER.debug("updateContactSync(): tenant [{}] partition [{}] domain [{}]  ", tenantId, partitionid, domainid);

		try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {

			String query = "UPDATE contactsync_resources SET tenantid = ?, domainid = ? WHERE partitionid = ? AND tenantid = -1  ";

			odbcAccess.CreatePrepareStatement(query);
			odbcAccess.SetField(1, tenantId);
			odbcAccess.SetField(2, domainid);
			odbcAccess.SetField(3, partitionid);

			int res = odbcAccess.InsertUpdate();
			LOGGER.debug(" contactsync_resources - RES dbUpdate: {}", res);

		} catch (Exception e) {
			LOGGER.error("updateContactSync() EXCEPTION", e);
		}
	}

	/**
	 * Uses the resources_type row with id 20 (returning early if it is missing). It first removes
	 * the placeholder row (tenant -1, domain -1) for the partition, then inserts an owned
	 * contactsync_resources row. Finally, if contactsync has no entry for the partition yet, it
	 * adds one per location listed in dbalive.
	 */
	public static void enableContactSync(long tenantId, long partitionid, long domainid, long resourceId) {
		LOGGER.debug("enableContactSync(): tenant [{}] partition [{}] domain [{}] resourceid [{}] ", tenantId, partitionid, domainid, resourceId);

		Resource resource = getSyncResourceInfo();
		String dc;
		if (resource == null) {
			return;
		}

		LOGGER.debug(" ");
		if (deleteFromContactSyncResource(-1, partitionid, -1)) {
			LOGGER.debug("previous vcc domain deleted");
		}

		// Maps the selector 1 or 2 to a real server id, and any other value passes through
		// unchanged. For example, with resource_id_one 5 and resource_id_two 7, resourceId 2
		// becomes 7 and resourceId 7 stays 7.
		if (resourceId == 1) {
			resourceId = resource.getResource_id_one();
		} else if (resourceId == 2) {
			resourceId = resource.getResource_id_two();
		}

		try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {

			String insertQuery = "INSERT INTO contactsync_resources (tenantid, partitionid, domainid, resource_id_one, resource_id_two, current_server) VALUES (?,?,?,?,?,?) ";

			LOGGER.debug("  Inserting tenant [{}] partition [{}] domain [{}] resourceid [{}] query [{}]\n", tenantId, partitionid, domainid, resourceId, insertQuery);

			odbcAccess.CreatePrepareStatement(insertQuery);

			odbcAccess.SetField(1, tenantId);
			odbcAccess.SetField(2, partitionid);
			odbcAccess.SetField(3, domainid);
			odbcAccess.SetField(4, resource.getResource_id_one());
			odbcAccess.SetField(5, resource.getResource_id_two());
			odbcAccess.SetField(6, resourceId);

			int res = odbcAccess.InsertUpdate();
			LOGGER.debug(" contactsync_resources - RES dbInsertUpdate: {}", res);

			// if the dc is not inserted on table yet, then insert it
			boolean hasTenant = Boolean.TRUE.equals(odbcAccess.Query("SELECT COUNT(*) FROM contactsync WHERE partitionId = ?", rs -> rs.getLong(1) > 0, String.valueOf(partitionid)));

			if (hasTenant) {
				return;
			}

			String selectLocationsQuery = "SELECT id FROM dbalive";

			odbcAccess.CreatePrepareStatement(selectLocationsQuery);
			ResultSet rs = odbcAccess.Select();

			List<String> locationList = new ArrayList<>();
			while (rs.next()) {
				locationList.add(rs.getString("id"));
			}

			// Without any dbalive rows there is no location to register, so the contactsync step
			// is skipped while the contactsync_resources row stays inserted.
			if (locationList.isEmpty()) {
				LOGGER.debug("  Could not insert tenant/partitionId/domainId/resourceId - [{}]/[{}]/[{}]/[{}]: table dbalive is empty\n", tenantId, partitionid, domainid, resourceId);
				return;
			}

			// REPLACE INTO inserts a row or, when it clashes with an existing key, replaces that
			// row, so repeating a location does not fail.
			String replaceQuery = "REPLACE INTO contactsync (partitionId, location) VALUES (?, ?) ";

			LOGGER.debug("  Inserting tenant[{}] partition[{}] domain[{}] resourceid[{}] query [{}]\n", tenantId, partitionid, domainid, resourceId, replaceQuery);

			String PID = String.valueOf(partitionid);
			res = -1;

			// Prepared once and rebound on each pass; res keeps only the last row's result.
			odbcAccess.CreatePrepareStatement(replaceQuery);
			for (String id : locationList) {
				dc = id;
				odbcAccess.SetField(1, PID);
				odbcAccess.SetField(2, dc);

				res = odbcAccess.InsertUpdate();
			}

			LOGGER.debug(" contactsync - RES dbInsertUpdate: {}", res);

		} catch (Exception e) {
			LOGGER.error("enableContactSync() EXCEPTION: replace", e);
		}
	}

	/*
	 * Function that gets all the resources types
	 */
	private static ArrayList<Resource> getResourceTypes()
	{
		// Returns every resources_type row that passes Resource.check(). A row that fails to parse
		// is logged and skipped; a query failure leaves the list with whatever was collected so
		// far.
		ArrayList<Resource> resources = new ArrayList<>();

		LOGGER.debug("getResourceTypes():: Database");

		Resource resource;

		try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {
			odbcAccess.CreatePrepareStatement("SELECT * FROM resources_type");

			ResultSet r = odbcAccess.Select();

			while (r.next())
			{
				try
				{
					resource = new Resource();

					resource.setId(r.getInt("id"));
					resource.setType(r.getString("type"));
					resource.setResource_id_one(r.getInt("resource_id_one"));
					resource.setResource_id_two(r.getInt("resource_id_two"));

					LOGGER.debug("getResourceTypes()::Resource {}  {}  {}  {}", resource.getId(), resource.getType(), resource.getResource_id_one(), resource.getResource_id_two());

					if (resource.check())
					{
						resources.add(resource);
					}
				}
				catch (Exception e)
				{
					LOGGER.error("getResourceTypes()::Exception parsing item", e);
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.error("getResourceTypes()::Exception getResources()", e);
		}

		LOGGER.debug("getResourceTypes():: Database results [{}]", resources.size());

		return resources;
	}

	private static Resource getSyncResourceInfo()
	{
		// Returns the resources_type row with id 20 when it exists and passes check(). In every
		// other case, including errors, it logs and returns null, which enableContactSync treats
		// as "do nothing".
		LOGGER.debug("getSyncResourceInfo():: Database");

		Resource syncResource;

		try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {

			odbcAccess.CreatePrepareStatement("SELECT * FROM resources_type WHERE id = 20");

			ResultSet r = odbcAccess.Select();

			if (r.next())
			{
				try {
					syncResource = new Resource();

					syncResource.setId(r.getInt("id"));
					syncResource.setType(r.getString("type"));
					syncResource.setResource_id_one(r.getInt("resource_id_one"));
					syncResource.setResource_id_two(r.getInt("resource_id_two"));

					LOGGER.debug("getSyncResourceInfo()::Resource {}  {}  {}  {}", syncResource.getId(), syncResource.getType(), syncResource.getResource_id_one(), syncResource.getResource_id_two());

					if (syncResource.check()) {
						return syncResource;
					}

				} catch (Exception e) {
					LOGGER.error("getSyncResourceInfo()::Exception parsing item", e);
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.error("getSyncResourceInfo()::Exception getResources()", e);
		}

		LOGGER.error("Failed to find sync resources_type!");

		return null;
	}

	/*
	 * Function that returns the info of a specific tenant
	 */
	public static JSONArray getTenant(String pName)
	{
		// Returns at most one element: the active tenant with this name, with the password masked
		// as in mapTenants. Unlike mapTenants, most flag failures here are swallowed without a
		// log. If an exception strikes after the Tenant object exists, the partly filled tenant is
		// still added below.
		LOGGER.debug("getTenant(): [{}] From Database", pName);

		JSONArray tenantArray = new JSONArray();

		Tenant tenant = null;

		try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {

			odbcAccess.CreatePrepareStatement("SELECT id, name,email,url,creationTime,modificationTime,iconURL, localFileName,deletionTime, rnEndPoint,rnUsername,rnPassword, rnPasswordVaultId, time_zone, emailCustomField, consolesBaseURL, minonixConsoles, freedomEnabled, webEnabled, dashboardsEnabled, emailEnabled, chatEnabled,  externalRoutingEnabled, chatBotEnabled, enableDownloadAttachments, ignoreAgentInteractionLimit, vccDispositionOnly, allowEmailsOnCall, allowChatsOnCall, allowCallsOnChat, notificationEnabled FROM tenants WHERE name = ? AND deletionTime = 0 ");

			odbcAccess.SetField(1, pName);

			ResultSet r = odbcAccess.Select();

			if (r.next())
			{
				VaultValues vaultValues = VaultValues.create(TenantAttribute.class, r);
				String rnPassword = vaultValues.get(TenantAttribute.TENANT_RN_PASSWORD).hasValue() ? "**********" : "";

				tenant = new Tenant();
				tenant.setId(r.getString("id"));
				tenant.setName(r.getString("name"));
				tenant.setEmail(r.getString("email"));
				tenant.setURL(r.getString("url"));
				tenant.setCreationTime(r.getLong("creationTime"));
				tenant.setModificationTime(r.getLong("modificationTime"));
				tenant.setIconURL(r.getString("iconURL"));
				tenant.setDeletionTime(r.getLong("deletionTime"));
				tenant.setLocalFileName(r.getString("localFileName"));
				tenant.setRnEndPoint(r.getString("rnEndPoint"));
				tenant.setRnUsername(r.getString("rnUsername"));
				tenant.setRnPassword(rnPassword);
				tenant.setTimezone(r.getString("time_zone"));

				tenant.setConsolesBaseURL(r.getString("consolesBaseURL"));
				tenant.setMinonixConsoles(r.getInt("minonixConsoles"));
				tenant.setNotificationEnabled(r.getInt("notificationEnabled"));

				// Both flags share one try, so a failed webEnabled read also leaves freedomEnabled
				// unset.
				try
				{
					tenant.setWebEnabled(r.getInt("webEnabled"));
					tenant.setFreedomEnabled(r.getInt("freedomEnabled"));
				}
				catch (Exception e)
				{

				}

				try
				{
					tenant.setEmailCustomField(r.getString("emailCustomField"));
				}
				catch (Exception e)
				{
					LOGGER.error("Exception getting emailCustomField", e);
				}

				try
				{
					if (r.getInt("dashboardsEnabled") > 0)
					{
						LOGGER.debug(" THIS DOMAIN HAS THE DASHBOARDS ENABLED");
					}

					tenant.setDashboardsEnabled(r.getInt("dashboardsEnabled"));
				}
				catch (Exception e)
				{

				}

				try
				{
					tenant.setMinonixEmailEnabled(r.getInt("emailEnabled"));
				}
				catch (Exception e)
				{

				}

				try
				{
					tenant.setMinonixChatEnabled(r.getInt("chatEnabled"));
				}
				catch (Exception e)
				{

				}

				try
				{
					tenant.setExternalRoutingEnabled(r.getInt("externalRoutingEnabled"));
				}
				catch (Exception e)
				{

				}

				try
				{
					tenant.setChatBotEnabled(r.getInt("chatBotEnabled"));
				}
				catch (Exception e)
				{

				}

				try
				{
					tenant.setEnableDownloadAttachments(r.getInt("enableDownloadAttachments"));
				}
				catch (Exception e)
				{

				}

				try {
					tenant.setIgnoreAgentInteractionLimit(r.getInt(IGNORE_AGENT_INTERACTION_LIMIT));
				}
				catch (Exception e) {
				}

				try {
					tenant.setVCCDispositionOnly(r.getInt("vccDispositionOnly"));
				}
				catch (Exception e) {
				}

				try
				{
					tenant.setAllowEmailsOnCall(r.getInt("allowEmailsOnCall"));
				}
				catch (Exception e)
				{

				}

				try
				{
					tenant.setAllowChatsOnCall(r.getInt("allowChatsOnCall"));
				}
				catch (Exception e)
				{

				}

				try
				{
					tenant.setAllowCallsOnChat(r.getInt("allowCallsOnChat"));
				}
				catch (Exception e)
				{

				}
			}
		}
		catch (Exception e)
		{
			LOGGER.error("EXCEPTION: getTenant", e);
		}

		if (tenant != null) {
			tenantArray.put(tenant.toJSON(true));
		}

		return tenantArray;
	}

	/*
	 * Function that updates an existing tenant in the db
	 * RNEndpoint and RNUsername are cleared when rnEndPoint is null; the RN password is stored encrypted
	 * in the vault unless it is the cloaked value
	 */
	public static boolean updateTenant(long id, String name, String email, String url, String rnEndPoint,
			String rnUsername, String rnPassword, String timezone, String emailCustomField, String consolesBaseURL,
			int minonixConsoles, int freedomEnabled, int webEnabled)
	{
		// A null name fails, and a null email or url becomes "Not Available". The freedom flag is
		// read before the update, so a 0→1 change can trigger cleanOldChats and cleanOldEmails.
		// The password is re-encrypted only after the statement ran and only when it is not the
		// mask. The result is true only when a row changed.
		LOGGER.debug("updateTenant() Database");

		String emailValue = null;
		String urlValue = null;
		if (name == null)
		{
			return false;
		}

		if (email == null)
		{
			emailValue = "Not Available";
		}
		else
		{
			emailValue = email;
		}

		if (url == null)
		{
			urlValue = "Not Available";
		}
		else
		{
			urlValue = url;
		}

		int result = -1;
		boolean updated = false;
		long tenantId = id;

		// getFreedomEnabled returns 1 for an unknown tenant, so an unknown id never passes the 0→1
		// check below.
		int wasFreedom = getFreedomEnabled(tenantId);

		try {
			try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {

				int fieldIdx = 0;
				Long now = System.currentTimeMillis() / 1000;
				// The deletionTime = 0 condition makes deleted tenants match nothing, and result
				// stays 0.
				odbcAccess.CreatePrepareStatement("UPDATE tenants SET name = ?, email = ?, url = ?, modificationTime = ?, rnEndPoint = ?, rnUsername = ?, time_zone = ?, emailCustomField = ?, consolesBaseURL = ?, minonixConsoles = ?, freedomEnabled = ?, webEnabled = ?  WHERE id = ? AND deletionTime = 0");
				odbcAccess.SetField(++fieldIdx, name);
				odbcAccess.SetField(++fieldIdx, emailValue);
				odbcAccess.SetField(++fieldIdx, urlValue);
				odbcAccess.SetField(++fieldIdx, now);

				// A null endpoint clears both RN columns to empty strings rather than leaving the
				// old values.
				if (rnEndPoint != null) {
					odbcAccess.SetField(++fieldIdx, rnEndPoint);
					odbcAccess.SetField(++fieldIdx, rnUsername);
				} else {
					odbcAccess.SetField(++fieldIdx, "");
					odbcAccess.SetField(++fieldIdx, "");
				}

				odbcAccess.SetField(++fieldIdx, timezone);
				odbcAccess.SetField(++fieldIdx, emailCustomField);
				odbcAccess.SetField(++fieldIdx, consolesBaseURL);
				odbcAccess.SetField(++fieldIdx, minonixConsoles);
				odbcAccess.SetField(++fieldIdx, freedomEnabled);
				odbcAccess.SetField(++fieldIdx, webEnabled);
				odbcAccess.SetField(++fieldIdx, id);

				result = odbcAccess.InsertUpdate();
				updated = true;
			}

			if (wasFreedom == 0 && freedomEnabled == 1)
			{
				cleanOldChats(tenantId);
				cleanOldEmails(tenantId);
			}

		} catch (DatabaseConnectionUnavailableException e) {
			LOGGER.error("EXCEPTION: updateTenant", e);
		}

		// The updated flag means the statement ran, even if it changed no row. Sending
		// "**********" skips re-encryption, so the stored password stays as it was.
		if (updated && !"**********".equals(rnPassword)) {
			encryptTenantCredentials(rnPassword, id);
		}

		return result > 0;
	}

	public static boolean updateTenantGlobals(Tenant tenant, TenantNotification[] notifications)
	{
		// When getVCCDispositionOnly() is 0, the column is left out entirely, so a 0 never
		// overwrites the stored value. Any other value is written. Notifications are updated after
		// the row, whatever the row count. Only DatabaseConnectionUnavailableException is caught
		// here.
		LOGGER.debug("updateTenant() Database");

		int result = 0;

		try {
			try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {

				int index = 1;
				// Placeholder count differs by branch. In the first shape there are 7 parameters,
				// with the tenant id at index 7; in the second there are 8, with the id at 8.
				if (tenant.getVCCDispositionOnly() == 0) {
					odbcAccess.CreatePrepareStatement("UPDATE tenants SET enableDownloadAttachments = ?, ignoreAgentInteractionLimit = ? , allowEmailsOnCall = ?, allowChatsOnCall = ?, allowCallsOnChat = ?, notificationEnabled = ?  WHERE id = ? AND deletionTime = 0");
					odbcAccess.SetField(index++, tenant.getEnableDownloadAttachments());
					odbcAccess.SetField(index++, tenant.getIgnoreAgentInteractionLimit());
				} else {
					odbcAccess.CreatePrepareStatement("UPDATE tenants SET enableDownloadAttachments = ?, ignoreAgentInteractionLimit = ?, vccDispositionOnly = ? , allowEmailsOnCall = ?, allowChatsOnCall = ?, allowCallsOnChat = ?, notificationEnabled = ?  WHERE id = ? AND deletionTime = 0");
					odbcAccess.SetField(index++, tenant.getEnableDownloadAttachments());
					odbcAccess.SetField(index++, tenant.getIgnoreAgentInteractionLimit());
					odbcAccess.SetField(index++, tenant.getVCCDispositionOnly());
				}

				odbcAccess.SetField(index++, tenant.getAllowEmailsOnCall());
				odbcAccess.SetField(index++, tenant.getAllowChatsOnCall());
				odbcAccess.SetField(index++, tenant.getAllowCallsOnChat());
				odbcAccess.SetField(index++, tenant.getNotificationEnabled());
				odbcAccess.SetField(index++, Long.parseLong(tenant.getId()));

				result = odbcAccess.InsertUpdate();
			}

			NotificationManager.insertDeleteNotifications(notifications, Long.parseLong(tenant.getId()));

			if (result >= 1) {
				return true;
			} else {
				return false;
			}
		} catch (DatabaseConnectionUnavailableException e) {
			LOGGER.error("EXCEPTION: updateTenantGlobals", e);
			// A missing connection reports failure.
			return false;
		}
	}

	/**
	 * Saves the five global switches that the VCC sync sends; false when no row was updated or on
	 * error.
	 */
	public static boolean updateTenantGlobals(Long tenantId, int ignoreAgentInteractionLimit, int vccDispositionOnly, int allowEmailsOnCall, int allowChatsOnCall, int allowCallsOnChat)
	{
		try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {
			// Uses the varargs InsertUpdate, whose arguments bind to the placeholders in order,
			// ending with the tenant id.
			return odbcAccess.InsertUpdate("UPDATE tenants SET ignoreAgentInteractionLimit = ?, vccDispositionOnly = ?, allowEmailsOnCall = ?, allowChatsOnCall = ?, allowCallsOnChat = ? WHERE id = ? AND deletionTime = 0",
					ignoreAgentInteractionLimit, vccDispositionOnly, allowEmailsOnCall, allowChatsOnCall, allowCallsOnChat, tenantId) > 0;
		} catch (Exception e) {
			LOGGER.error("EXCEPTION: updateTenantGlobals", e);
			return false;
		}
	}

	/*
	 * Function that marks a tenant as deleted in the DB
	 */
	public static boolean deleteTenant(String name)
	{
		// Marks a tenant deleted by stamping deletionTime with the current seconds. The WHERE has
		// no deletionTime filter, so every row with this name is stamped. Resources are removed
		// only when at least one row changed, and that happens after the connection is closed.
		LOGGER.debug("deleteTenant() Database");

		int result = -1;
		boolean deleteResources = false;

		try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {

			Long now = System.currentTimeMillis() / 1000;
			odbcAccess.CreatePrepareStatement("UPDATE tenants SET deletionTime = ? WHERE name = ?");
			odbcAccess.SetField(1, now);
			odbcAccess.SetField(2, name);

			result = odbcAccess.InsertUpdate();
			deleteResources = result > 0;

		} catch (DatabaseConnectionUnavailableException e) {
			LOGGER.error("EXCEPTION: deleteTenant", e);
		}

		if (deleteResources) {
			Resources.deleteResourcesForTenant(name);
		}

		return result > 0;
	}

	/*
	 * Function that returns the freedom flag of a tenant, 1 if none is found
	 */
	public static int getFreedomEnabled(long tenantId)
	{
		// Callers compare the result with 0, so both outcomes that return 1 (no row, or an
		// SQLException) count as "freedom already on".
		try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {

			odbcAccess.CreatePrepareStatement("SELECT freedomEnabled FROM tenants WHERE id = ?");

			odbcAccess.SetField(1, tenantId);

			ResultSet r = odbcAccess.Select();

			if (r.next())
			{
				return r.getInt("freedomEnabled");
			}

		} catch (SQLException e) {
			LOGGER.error("EXCEPTION: getTenantId", e);
		}

		return 1;
	}

	/*
	 * Function that creates the tenant folders under the FTP path
	 */
	public static boolean createFolder(String pName) {
		// Resolves the active tenant's id and creates <ftpPath>/tenants/<id>/ and its
		// emailAttachments subfolder. For example, id 42 gives .../tenants/42/emailAttachments.
		// File.mkdirs returns true only when it created something, so the result reflects the
		// second call alone and is false when the folder already existed.
		Long id = -1L;
		boolean res = false;

		LOGGER.debug("Creating tenant folder");

		try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {

			odbcAccess.CreatePrepareStatement("SELECT id FROM tenants WHERE name = ? AND deletionTime = 0");

			odbcAccess.SetField(1, pName);

			ResultSet r = odbcAccess.Select();

			if (r.next()) {
				id = r.getLong("id");
			}

		} catch (SQLException e) {
			LOGGER.error("EXCEPTION: getTenantId", e);
		}

		// The id stays -1 when no active tenant has this name or the lookup failed, and no folder
		// is made.
		if (id < 0) {
			return false;
		}

		String path = Configuration.getInstance().getFtpPath() + "/tenants/" + id + "/";

		try {
			res = new File(path).mkdirs();

			LOGGER.debug(" RES: " + res);

			path = Configuration.getInstance().getFtpPath() + "/tenants/" + id + "/emailAttachments";

			res = new File(path).mkdirs();

			LOGGER.debug(" RES: " + res);

		} catch (Exception e) {
			LOGGER.error("EXCEPTION:: Tenats::createFolder", e);
		}

		return res;
	}

	/**
	 * Returns the first active tenant matching both ids, or 0 when none matches or an exception
	 * was logged.
	 */
	public static long getTenantIdFromFive9Id(Long f9partitionid, Long f9domainid) {
		try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {

			odbcAccess.CreatePrepareStatement("SELECT id FROM tenants WHERE five9partitionid = ? AND five9domainid = ? AND deletionTime = 0");

			odbcAccess.SetField(1, f9partitionid);
			odbcAccess.SetField(2, f9domainid);

			ResultSet r = odbcAccess.Select();
			if (r.next()) {
				return r.getLong("id");
			}

		} catch (Exception e) {
			LOGGER.error("ERROR while looking up id from tenants", e);
		}

		return 0;
	}

	public static long getFive9partitionIdFromTenantId(Long tenantId) {
		// Null or non-positive ids return -1 without opening a connection, and -1 is also the
		// not-found value.
		if (null == tenantId || tenantId <= 0) {
			return -1;
		}

		try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {

			odbcAccess.CreatePrepareStatement("SELECT five9PartitionId FROM tenants WHERE id = ? AND deletionTime = 0");
			odbcAccess.SetField(1, tenantId);

			ResultSet r = odbcAccess.Select();

			if (r.next())
			{
				return r.getLong("five9PartitionId");
			}

		} catch (SQLException e) {
			LOGGER.error("EXCEPTION: getFive9partitionIdFromTenantId", e);
		}

		return -1;
	}

	public static long getFive9domainIdFromTenantId(Long tenantId) {
		if (null == tenantId || tenantId <= 0) {
			return -1;
		}

		try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {

			odbcAccess.CreatePrepareStatement("SELECT five9DomainId FROM tenants WHERE id = ? AND deletionTime = 0");
			odbcAccess.SetField(1, tenantId);

			ResultSet r = odbcAccess.Select();

			if (r.next())
			{
				return r.getLong("five9DomainId");
			}

		} catch (SQLException e) {
			LOGGER.error("EXCEPTION: getFive9domainIdFromTenantId", e);
		}

		return -1;
	}

	/**
	 * LIMIT 2 is enough to tell zero, one or several matches apart. Deleted tenants are included,
	 * so a deleted tenant with this domain is found and updateFive9Tenant later revives it by
	 * resetting deletionTime to 0. Two matches raise IllegalStateException.
	 */
	private static Long getTenantIdByDomainId(long five9DomainId) throws SQLException{
		try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {
			List<Long> ids = odbcAccess.QueryForList(
					"SELECT id FROM tenants WHERE five9domainid = ? LIMIT 2",
					rs -> Utilities.getObjectOrNull(rs, "id", Long.class),
					five9DomainId
			);

			if(ids.size() == 1) {
				return ids.get(0);
			}
			if(ids.isEmpty()) {
				return null;
			}
			throw new IllegalStateException("Duplicated domainId found " + five9DomainId);
		}
	}

	/**
	 * A null or empty name returns false. Otherwise the five9 domain id decides between insert and
	 * update. Any exception, including the duplicate-domain error, is logged and turns into false.
	 */
	public static boolean createOrUpdateFive9Tenant(Five9TenantRequest tenantData) {
		if (StringUtils.isEmpty(tenantData.getName())) {
			LOGGER.info("tenant name was not provided, not creating or updating");
			return false;
		}

		try {
			Long tenantId = getTenantIdByDomainId(tenantData.getFive9DomainId());

			if (tenantId == null) {
				return createFive9Tenant(tenantData);
			} else {
				return updateFive9Tenant(tenantId, tenantData);
			}
		}
		catch (Exception e) {
			LOGGER.error("Unexpected error", e);
		}

		return false;
	}

	private static boolean updateFive9Tenant(long tenantId, Five9TenantRequest tenantData) {

		int result = -1;
		// Read before the update so the freedom rules below compare against the previous value.
		int wasFreedom = getFreedomEnabled(tenantId);

		LOGGER.debug("Updating existing tenantId[{}], webEnabled[{}], webOnly[{}], five9domainId[{}], emailEnabled[{}], chatEnabled[{}], externalRoutingEnabled[{}], chatBotEnabled[{}]", tenantId, tenantData.getWebEnabled(), tenantData.getWebOnly(), tenantData.getFive9DomainId(), tenantData.getEmailEnabled(), tenantData.getChatEnabled(), tenantData.getExternalRoutingEnabled(), tenantData.getChatBotEnabled());

		// The update sets deletionTime back to 0 and binds the email value to both the email and
		// url columns.
		try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {

			long now = System.currentTimeMillis() / 1000;

			odbcAccess.CreatePrepareStatement("UPDATE tenants SET name = ?, email = ?, url = ?, modificationTime = ?, five9partitionid = ?, five9domainid = ?, five9accountid = ?, webEnabled = ?, deletionTime = 0, emailEnabled = ?, chatEnabled = ?, externalRoutingEnabled = ?, chatBotEnabled = ? WHERE id = ? ");
			odbcAccess.SetField(1, tenantData.getName());

			odbcAccess.SetField(2, tenantData.getEmail());
			odbcAccess.SetField(3, tenantData.getEmail() );
			odbcAccess.SetField(4, now);
			odbcAccess.SetField(5, tenantData.getFive9PartitionId());
			odbcAccess.SetField(6, tenantData.getFive9DomainId());
			odbcAccess.SetField(7, tenantData.getFive9AccountId());
			odbcAccess.SetField(8, tenantData.getWebEnabled());
			odbcAccess.SetField(9, tenantData.getEmailEnabled());
			odbcAccess.SetField(10, tenantData.getChatEnabled());
			odbcAccess.SetField(11, tenantData.getExternalRoutingEnabled());
			odbcAccess.SetField(12, tenantData.getChatBotEnabled());
			odbcAccess.SetField(13, tenantId);

			result = odbcAccess.InsertUpdate();

			LOGGER.debug(" Tenant update result " + result);

		} catch (RuntimeException | SQLException e) {
			LOGGER.error("updateFive9Tenant() EXCEPTION", e);

		}

		// These freedom rules run whether or not the update changed a row. Web enabled plus web
		// only on a tenant without freedom turns freedom on and runs both cleanups. Web disabled
		// always turns freedom off.
		if (wasFreedom == 0 && tenantData.getWebEnabled() == 1 && tenantData.getWebOnly() == 1)
		{
			setSCCFreedomEnabled(1, tenantId);
			cleanOldChats(tenantId);
			cleanOldEmails(tenantId);
		}

		if (tenantData.getWebEnabled() == 0) {
			setSCCFreedomEnabled(0, tenantId);
		}

		return result > 0;
	}

	/**
	 * Inserts the tenant inside a transaction on one connection. It reads the new id and the
	 * server preference on that same connection and may create a custom schema there. The finally
	 * block commits only if the insert succeeded. Folders, resources, the "Abandoned" disposition
	 * and the vault key are added only after that commit, and their errors are logged without
	 * changing the result.
	 */
	private static boolean createFive9Tenant(Five9TenantRequest tenantData) {
		boolean status = false;
		long tenantId = -1;

		// The ZooKeeper URL comes from the vccdatacenterinfo row for the request's location. That
		// lookup never returns null, but the URL may be unset when no row matched.
		DataCenterInfo dcInfo = getVCCDataCenterConfigurationFromLocation(tenantData.getLocation());
		String zookeeperURL = dcInfo.getZookeeperUrl();

		LOGGER.debug("Creating new tenant:  webEnabled[{}], webOnly[{}], five9domainId[{}], emailEnabled[{}], chatEnabled[{}], externalRoutingEnabled[{}], chatBotEnabled[{}]", tenantData.getWebEnabled(), tenantData.getWebOnly(), tenantData.getFive9DomainId(), tenantData.getEmailEnabled(), tenantData.getChatEnabled(), tenantData.getExternalRoutingEnabled(), tenantData.getChatBotEnabled());

		ODBCAccess odbcAccess = null;

		try {
			odbcAccess = ODBCAccessFactory.createSccMain();
			long now = System.currentTimeMillis() / 1000;

			odbcAccess.setAutoCommit(false);

			LOGGER.debug(" Inserting new tenant");

			// Fifteen placeholders are bound below. The remaining columns take literals:
			// enableDownloadAttachments 0, ignoreAgentInteractionLimit 0, vccDispositionOnly 1,
			// and all three allow*On* flags 0.
			odbcAccess.CreatePrepareStatement("INSERT INTO tenants (name, email, url, creationTime, modificationTime, five9partitionid, five9domainid, five9accountid, contactsZooKeeperHosts, webEnabled, freedomEnabled, emailEnabled, enableDownloadAttachments, ignoreAgentInteractionLimit, chatEnabled, externalRoutingEnabled, chatBotEnabled, vccDispositionOnly,allowEmailsOnCall, allowChatsOnCall, allowCallsOnChat) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,0,0,?,?,?,1,0,0,0)");

			odbcAccess.SetField(1, tenantData.getName());

			odbcAccess.SetField(2, tenantData.getEmail());
			odbcAccess.SetField(3, tenantData.getEmail());
			odbcAccess.SetField(4, now);
			odbcAccess.SetField(5, now);
			odbcAccess.SetField(6, tenantData.getFive9PartitionId());
			odbcAccess.SetField(7, tenantData.getFive9DomainId());
			odbcAccess.SetField(8, tenantData.getFive9AccountId());
			odbcAccess.SetField(9, zookeeperURL );
			odbcAccess.SetField(10, tenantData.getWebEnabled() );
			// freedomEnabled starts equal to webEnabled.
			odbcAccess.SetField(11, tenantData.getWebEnabled() );
			odbcAccess.SetField(12, tenantData.getEmailEnabled() );
			odbcAccess.SetField(13, tenantData.getChatEnabled() );
			odbcAccess.SetField(14, tenantData.getExternalRoutingEnabled() );
			odbcAccess.SetField(15, tenantData.getChatBotEnabled() );

			int result = odbcAccess.InsertUpdate();
			status = result > 0;

			LOGGER.debug(" Tenant insert result "+ status);

			if (status) {
				// Read on the same connection before commit, so the id belongs to this insert.
				tenantId = Utilities.getLastInsertId(odbcAccess);
				DBServerPreference dbServerPreference = readDBServerPreference(odbcAccess);
				// A custom schema is created only when a preference row exists and its cluster is
				// not one of the main clusters.
				if (dbServerPreference != null
						&& !Configuration.getInstance().getSccMainClusters().contains(dbServerPreference.getClusterId())) {
					// create custom schema
					createCustomSchema(odbcAccess, dbServerPreference, tenantId);
				}
			}
		} catch (SQLIntegrityConstraintViolationException e) {
			// A constraint violation leaves status false, so the finally block rolls back.
			LOGGER.error("Duplicate entry same Name/ID Tenant already exists");
		} catch (Exception e) {
			LOGGER.error("createFive9Tenant() EXCEPTION", e);
		}
		finally {
			if (odbcAccess != null) {

				// The status flag is replaced by the commit result, so a failed commit also rolls
				// back and skips the post-processing below.
				if (status) {
					status = odbcAccess.commit();
				}

				if (!status){
					odbcAccess.rollback();
				}

				odbcAccess.setAutoCommit(true);
				odbcAccess.close();
			}
		}

		if (status) {
			try {
				addSystemResourcesToTenant(tenantData.getName(), tenantData.getLocation());
				createFolder(tenantData.getName());
				if (tenantId > 0) {
					Dispositions.create("Abandoned", tenantId, DispositionCloseType.CLOSE_ITEM, DispositionSystemType.SYSTEM, 0L);
					ensureKeyExists(tenantId);
				}
			}
			catch (Exception e) {
				LOGGER.error("createFive9Tenant() EXCEPTION post-processing created tenant", e);
			}
		}

		return status;
	}

	/**
	 * Looks at all rows, deleted ones included. The result is true only when the returned id
	 * equals the argument; a null result or a logged exception gives false.
	 */
	public static boolean isTenantExist(long tenantId) {
		Long id = null;
		try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {
			id = odbcAccess.Query(
					"SELECT id FROM tenants WHERE id = ?",
					rs -> rs.getLong(1),
					tenantId);
		} catch (Exception e) {
			LOGGER.error("isTenantExist() EXCEPTION", e);
		}
		return id != null && id.equals(tenantId);
	}

	/**
	 * Creates the schema "SCIM_" + tenantId with version "latest" on the given cluster; tenant 42,
	 * for example, gets SCIM_42. A main-cluster id is rejected with IllegalArgumentException. All
	 * exceptions reach the caller.
	 */
	public static void createMigrationSchema(long tenantId, long clusterId) throws Exception {
		LOGGER.debug("createMigrationSchema for tenantId[{}] on clusterId[{}]", tenantId, clusterId);
		DBServerPreference dbServerPreference = new DBServerPreference(clusterId, "latest");
		// validate clusterId, it should not be a main cluster id
		Configuration configuration = Configuration.getInstance();
		if (!configuration.getSccMainClusters().contains(dbServerPreference.getClusterId())) {
			String schemaName = "SCIM_" + tenantId;
			SchemaManager schemaManager = new SchemaManager(configuration.getFlywayCustomerPath(),
					configuration.isFlywayAllowOutOfOrder(),
					schemaName,
					dbServerPreference);
			schemaManager.createSchema();
		} else {
			throw new IllegalArgumentException("Invalid clusterId provided");
		}
	}

	/**
	 * Creates the tenant schema, records it in tenants_db_connections, and stores both the created
	 * and the target version on the tenant row. Both writes use the caller's connection, so they
	 * commit or roll back together with the tenant insert.
	 */
	private static void createCustomSchema(ODBCAccess odbcAccess, DBServerPreference dbServerPreference, long tenantId) throws Exception {
		String schemaName = "SCIM_" + tenantId;
		Configuration configuration = Configuration.getInstance();
		SchemaManager schemaManager = new SchemaManager(configuration.getFlywayCustomerPath(),
				configuration.isFlywayAllowOutOfOrder(),
				schemaName,
				dbServerPreference);
		String schemaVersion = schemaManager.createSchema();
		odbcAccess.InsertUpdate("INSERT INTO `tenants_db_connections`(`tenant_id`,`server_cluster_id`,`schema`) VALUES(?, ?, ?)",
				tenantId, dbServerPreference.getClusterId(), schemaName);
		odbcAccess.InsertUpdate("UPDATE `tenants` SET schemaVersion = ?, targetSchemaVersion = ? WHERE id = ?",
				schemaVersion, dbServerPreference.getSchemaVersion(), tenantId);
	}

	/**
	 * Runs on the tenant's customer database. It assigns every item with mediatype 1000 whose
	 * workedById and dispositionId are both below 2 to the user from Users.getChatUserId and the
	 * disposition from getChatDispositionClosed. It marks them responded and stamps all three
	 * times with now.
	 */
	private static void cleanOldChats(Long tenantId)
	{
		LOGGER.debug("cleanOldChats tenant [{}]", tenantId);

		int r;

		try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
			long bestDisposition = Dispositions.getChatDispositionClosed(tenantId);
			long bestAgentId = Users.getChatUserId(tenantId);

			long now = System.currentTimeMillis() / 1000;

			odbcAccess.CreatePrepareStatement("UPDATE socialitems SET workedById = ?, dispositionId = ?, wasResponded = 1, resDate = ?, assignedTime = ?, dispositionTime = ? WHERE tenantId = ? AND mediatype = 1000 AND workedById < 2 AND dispositionId < 2");

			odbcAccess.SetField(1, bestAgentId);
			odbcAccess.SetField(2, bestDisposition);
			odbcAccess.SetField(3, now);
			odbcAccess.SetField(4, now);
			odbcAccess.SetField(5, now);
			odbcAccess.SetField(6, tenantId);

			r = odbcAccess.InsertUpdate();

			LOGGER.debug(ROWS_UPDATED, r);
		}
		catch (Exception e)
		{
			LOGGER.error(UNEXPECTED_ERROR, e);
		}
	}

	/**
	 * Items with mediatype 2000 and a negative groupid take the groupid of the profile they point
	 * to.
	 */
	private static void cleanOldEmails(Long tenantId)
	{
		LOGGER.debug("cleanOldEmails tenant [{}]", tenantId);

		int r;

		try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {

			odbcAccess.CreatePrepareStatement("UPDATE socialitems s SET groupid = (SELECT groupid FROM profiles p WHERE s.profileid = p.id ) WHERE mediatype = 2000 and tenantid = ? and groupid < 0");

			odbcAccess.SetField(1, tenantId);

			r = odbcAccess.InsertUpdate();

			LOGGER.debug(ROWS_UPDATED, r);
		}
		catch (Exception e)
		{
			LOGGER.error(UNEXPECTED_ERROR, e);
		}
	}

	/*
	 * Function that sets the freedom flag on the tenant
	 */
	public static void setSCCFreedomEnabled(int freedomEnabled, long tenantId)
	{
		// Writes the flag by id without a deletionTime filter, so deleted tenants are changed too.
		LOGGER.debug("setSCCFreedomEnabled [{}]", freedomEnabled);

		int r;

		try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {

			odbcAccess.CreatePrepareStatement("UPDATE tenants SET freedomEnabled = ? WHERE id = ?");

			odbcAccess.SetField(1, freedomEnabled);
			odbcAccess.SetField(2, tenantId);

			r = odbcAccess.InsertUpdate();

			LOGGER.debug(ROWS_UPDATED, r);
		}
		catch (Exception e)
		{
			LOGGER.error(UNEXPECTED_ERROR, e);
		}
	}

	public static JSONArray getForcedSyncTenants() {
		// Collects the active tenants with forceSync = 1 while the connection is open and converts
		// them to JSON afterwards. After an exception, the tenants read before it are still
		// returned.
		LOGGER.debug("getForcedSyncTenants() From Database");

		JSONArray tenantArray = new JSONArray();
		List<Tenant> tenants = new ArrayList<>();

		try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {

			String query = "SELECT id, name, five9partitionid, five9domainid, five9accountid, five9id FROM tenants WHERE deletionTime = 0 AND forceSync = 1";
			odbcAccess.CreatePrepareStatement(query);
			ResultSet r = odbcAccess.Select();

			Tenant tenant = null;

			while (r.next()) {
				LOGGER.debug("one tenant found "+r.getString("name"));
				tenant = new Tenant();
				tenant.setId(r.getString("id"));
				tenant.setName(r.getString("name"));
				tenant.setFive9accountid(r.getLong("five9accountid"));
				tenant.setFive9domainid(r.getLong("five9domainid"));
				tenant.setFive9partitionid(r.getLong("five9partitionid"));
				tenant.setFive9id(r.getLong("five9id"));
				tenants.add(tenant);
			}

		} catch (RuntimeException | SQLException e) {
			LOGGER.error("ERROR", e);
		}

		for (Tenant tenant : tenants) {
			tenantArray.put(tenant.toJSON(true));
		}

		return tenantArray;

	}

	public static boolean updateForcedSyncFlag(long five9partitionid, long five9domainid, long five9accountid, boolean enable) {

		LOGGER.debug("getForcedSyncTenants() From Database");

		// Any zero id returns false without touching the database, so a blank id cannot widen the
		// match.
		if (five9partitionid == 0 || five9domainid == 0 || five9accountid == 0) {
			return false;
		}

		try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {

			int result = -1;

			// The flag is bound as the string "1" or "0".
			String setEnable = "0";

			if (enable) {
				setEnable = "1";
			}

			String query = "UPDATE tenants SET forceSync = ? WHERE deletionTime = 0 AND five9accountid = ? AND five9domainid = ? AND five9partitionid = ? ";
			odbcAccess.CreatePrepareStatement(query);
			odbcAccess.SetField(1, setEnable);
			odbcAccess.SetField(2, five9accountid);
			odbcAccess.SetField(3, five9domainid);
			odbcAccess.SetField(4, five9partitionid);

			result = odbcAccess.InsertUpdate();

			return result > 0 ? true : false;

		} catch (Exception e) {
			LOGGER.error("ERROR", e);
		}

		return false;

	}

	/**
	 * Returns the first active tenant in the partition, or 0 when none matches or an SQLException
	 * was logged.
	 */
	public static long getTenantIdFromFive9PartitionId(Long f9partitionid) {
		try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {

			odbcAccess.CreatePrepareStatement("SELECT id FROM tenants WHERE five9partitionid = ? AND deletionTime = 0");

			odbcAccess.SetField(1, f9partitionid);

			ResultSet r = odbcAccess.Select();

			if (r.next()) {
				return r.getLong("id");
			}

		} catch (SQLException e) {
			LOGGER.error("EXCEPTION: getTenantIdFromFive9PartitionId", e);
		}

		return 0;
	}

	/**
	 * Returns true whenever the delete ran, even if it removed nothing. Only an exception gives
	 * false. enableContactSync passes -1 for tenant and domain to target the partition's unowned
	 * placeholder row.
	 */
	public static boolean deleteFromContactSyncResource(long tenantId, long partitionid, long domainid) {
		LOGGER.debug("deleteFromContactSync_resource(): t [{}] p [{}] d [{}] ", tenantId, partitionid, domainid);

		try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {
			String query = "DELETE FROM contactsync_resources WHERE tenantid = ? AND partitionid = ? AND domainid = ? ";

			odbcAccess.CreatePrepareStatement(query);
			odbcAccess.SetField(1, tenantId);
			odbcAccess.SetField(2, partitionid);
			odbcAccess.SetField(3, domainid);

			int res = odbcAccess.InsertUpdate();

			LOGGER.debug(" RES SYNC - {}", res);

			return true;

		} catch (Exception e) {
			LOGGER.error("deleteFromContactSync_resource() EXCEPTION", e);
		}

		return false;
	}

	public static DataCenterInfo getVCCDataCenterConfigurationFromLocation(String location)
	{
		// Never returns null. A null or empty location, no matching row, or an error all return an
		// empty DataCenterInfo, which createFive9Tenant relies on.
		DataCenterInfo dataCenter = new DataCenterInfo();

		if (location == null || location.isEmpty())
		{
			LOGGER.error("INVALID LOCATION");
			return dataCenter;
		}

		LOGGER.debug("getVCCDataCenterConfigurationFromLocation():: Database");

		try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {
			odbcAccess.CreatePrepareStatement("SELECT * FROM vccdatacenterinfo WHERE location = ?");
			odbcAccess.SetField(1, location);

			ResultSet r = odbcAccess.Select();

			if (r.next())
			{
				try
				{
					dataCenter.setVcc_dc_id(r.getString("vcc_dc_id"));

					dataCenter.setLocation(r.getString("location"));
					dataCenter.setZookeeperUrl(r.getString("zookeeper"));
					LOGGER.debug("     -> DataCenter Information {} - {} - {}", dataCenter.getVcc_dc_id(), dataCenter.getLocation(), dataCenter.getZookeeperUrl());
					return dataCenter;
				}
				catch (Exception e)
				{
					LOGGER.error("getVCCDataCenterConfigurationFromLocation()::Exception parsing item", e);
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.error("getResourceTypes()::Exception getVCCDataCenterConfigurationFromLocation()", e);
		}

		return dataCenter;
	}

	/**
	 * Tells which of the tenant's two servers serves the given data center: 1 when current_server
	 * equals resource_id_one, 2 when it equals resource_id_two, and -1 when the map is empty,
	 * lacks the key or neither id matches. For example, with ids 5 and 7 and current_server 7 the
	 * result is 2. When both ids are equal, 1 wins. An exception returns 1.
	 */
	public static int getResourceFromDataCenter(long sccTenantId, String dataCenter)
	{
		LOGGER.debug("get Resource From DataCenter ");
		LOGGER.debug("  SCC tenantid {}  VCC datacenter id {}", sccTenantId, dataCenter);

		try {
			HashMap<String, TenantConnectionResource> resourceMap = Resources.getAgentConsoleResourceForTenant(sccTenantId);

			if (resourceMap.isEmpty())
			{
				LOGGER.error("Invalid resources map");
				return -1;
			}

			TenantConnectionResource tenantResource = resourceMap.get(dataCenter);

			if (tenantResource == null) {
				LOGGER.error("Invalid resources map");
				return -1;
			}

			int currentServer = tenantResource.getCurrent_server();

			if (currentServer == tenantResource.getResource_id_one())
			{
				return 1;
			}

			if (currentServer == tenantResource.getResource_id_two())
			{
				return 2;
			}

			LOGGER.debug(" NO RESOURCE FOUND THAT MATCHES THE DATACENTER THE GR IS GOING TO");
			return -1;
		}
		catch (Exception e)
		{
			LOGGER.error("getResourceFromDataCenter()::Exception getVCCDataCenterConfigurationFromLocation()", e);
		}

		return 1;
	}

	public static String getZooKeeperURLFromDataCenter(String dataCenterID)
	{
		LOGGER.debug("getZooKeeperURLFromDataCenter ");
		LOGGER.debug("  datacenter id {}", dataCenterID);

		// An empty string stands for no row, a null zookeeper column, or a logged error.
		try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {
			odbcAccess.CreatePrepareStatement("SELECT zookeeper FROM vccdatacenterinfo WHERE vcc_dc_id = ?");
			odbcAccess.SetField(1, dataCenterID);

			ResultSet r = odbcAccess.Select();

			if (r.next())
			{
				if (r.getString("zookeeper") != null)
				{
					return r.getString("zookeeper");
				}
				else
				{
					return "";
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.error("getZooKeeperURLFromDataCenter()::Exception getVCCDataCenterConfigurationFromLocation()", e);
		}

		return "";
	}

	public static long getTenantId(String tenantName)
	{
		// Served from TenantDataCache rather than a query. addSystemResourcesToTenant treats a
		// negative result as "not found".
		return TenantDataCache.get().getTenantId(tenantName);
	}

	public static String getTenantName(long tenantId) {
		// Only active tenants match. An SQLException is logged and gives null.
		try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {
			return odbcAccess.Query(
					"SELECT name FROM tenants WHERE id = ? AND deletionTime = 0",
					rs -> rs.getString(1),
					tenantId
			);
		} catch (SQLException e) {
			LOGGER.error(UNEXPECTED_ERROR, e);
		}
		return null;
	}
}
