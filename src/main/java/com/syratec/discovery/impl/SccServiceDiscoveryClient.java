/*
 * Looks up a tenant's cluster endpoint for a service in the main database.
 * getClusterEndpointByTenantId first checks that the tenant is known. It then calls the
 * EndpointKey overload of getClusterEndpointByDomainId, which runs two queries in turn:
 * getDataCenterId finds the data center that hosts the tenant's domain now, and that id filters
 * the cluster lookup across the domain's pdc and bdc farms. Each query gets its own connection
 * from Five9DBAccessSvc and disconnects it in a finally block. Query failures are logged and
 * become a null endpoint or a -1 data center id.
 */
package com.syratec.discovery.impl;

import com.syratec.db.Five9DBAccessSvc;
import com.syratec.db.Five9TenantInfo;
import com.syratec.db.Five9TenantInfoManager;
import com.syratec.discovery.EndpointKey;
import com.syratec.discovery.ISccDiscoveryService;
import com.syratec.discovery.VirtualEndpoint;
import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;

/**
 * SCC service discovery client querying the main VCC DB to get cluster endpoint information for a domain
 */
public class SccServiceDiscoveryClient implements ISccDiscoveryService {
	private static LoggerI LOGGER = Log4jImp.getInstance();
	/**
	 * Searches only the domain's pdc farm, with no data center filter, and takes two parameters:
	 * the role short name, then the domain id.
	 */
	@Deprecated
	public static final String SQL_GET_CLUSTER_ENDPOINT = "select cr.name servicename, f.name farm, c.virtual_host, c.virtual_ip, c.port from cluster c join cluster_role cr on c.cluster_role_fk = cr.id join farm_cluster fc on c.id = fc.cluster_fk join domain d on fc.farm_fk = d.pdc_text_farm_fk join farm f on f.id = fc.farm_fk where cr.short_name = ? and c.state='enabled' and d.id = ?";
	/**
	 * Picks the domain host this way. With no backup host it uses the primary. Otherwise it takes
	 * the domain's latest ha_operations row. If that row's type name ends in TO_PRIMARY, its
	 * timestamp is null, or there is no row at all (coalesce gives 1), it uses the primary host;
	 * otherwise it uses the backup. The host then leads through provider to the data center. The
	 * LEFT JOINs still return a row when that chain breaks, and getLong reads the resulting NULL
	 * as 0, not -1.
	 */
	public static final String SQL_GET_CLUSTER_ENDPOINT_DC_ID = "SELECT pr.data_center_fk as data_center_id "
			+ "  FROM domain d "
			+ "  LEFT JOIN domain_host dh ON "
			+ "\t  CASE WHEN d.bkp_domain_host_fk is null "
			+ "\t\t  THEN d.domain_host_fk "
			+ "\t\t  WHEN coalesce(( SELECT case WHEN ot.name like '%TO_PRIMARY' "
			+ "\t\t\t  THEN 1 WHEN o.timestamp_ms is null "
			+ "\t\t\t  THEN 1 ELSE -1 "
			+ "\t\t\t  END "
			+ "\t\t\t  FROM ha_operations as o "
			+ "\t\t\t\t\t  INNER JOIN ha_operation_domains as hod ON hod.operation_fk=o.id "
			+ "\t\t\t\t\t  INNER JOIN ha_operation_types as ot ON ot.ordinal = o.ha_operation_type_fk "
			+ "\t\t\t  WHERE hod.domain_fk=d.id "
			+ "\t\t\t  ORDER BY o.timestamp_ms desc limit 1), 1) = 1 "
			+ "\t\t\t  THEN d.domain_host_fk ELSE d.bkp_domain_host_fk end = dh.id "
			+ "  LEFT JOIN host h on h.id = dh.host_fk "
			+ "  LEFT JOIN provider pr on pr.id=h.provider_fk "
			+ "  WHERE d.id = ? ";
	/**
	 * The UNION joins enabled clusters of the requested role found through the domain's pdc farm
	 * and through its bdc farm. Both halves keep only cluster members in the given data center,
	 * and UNION drops duplicate rows. The six parameters are key, domain id and data center id,
	 * then the same three again.
	 */
	public static final String SQL_GET_CLUSTER_ENDPOINT_DETAILS = "SELECT  cr.name servicename, f.name farm, c.virtual_host, c.virtual_ip, c.port "
			+ " FROM cluster c "
			+ "  JOIN cluster_role cr ON c.cluster_role_fk = cr.id "
			+ "  JOIN cluster_member cm ON cm.cluster_fk = c.id "
			+ "  JOIN farm_cluster fc ON c.id = fc.cluster_fk "
			+ "  JOIN domain d ON fc.farm_fk = d.pdc_text_farm_fk "
			+ "  JOIN farm f ON f.id = fc.farm_fk "
			+ " WHERE cr.short_name = ? "
			+ "       AND c.state = 'enabled' "
			+ "       AND d.id = ? "
			+ "       AND cm.data_center_fk = ? "
			+ "UNION SELECT cr.name servicename, f.name farm, c.virtual_host, c.virtual_ip, c.port "
			+ " FROM cluster c "
			+ "  JOIN cluster_role cr ON c.cluster_role_fk = cr.id "
			+ "  JOIN cluster_member cm ON cm.cluster_fk = c.id "
			+ "  JOIN farm_cluster fc ON c.id = fc.cluster_fk "
			+ "  JOIN domain d ON fc.farm_fk = d.bdc_text_farm_fk "
			+ "  JOIN farm f ON f.id = fc.farm_fk "
			+ " WHERE cr.short_name = ? "
			+ "       AND c.state = 'enabled' "
			+ "       AND d.id = ? "
			+ "       AND cm.data_center_fk = ?";

	@Deprecated
	private VirtualEndpoint getClusterEndpointByDomainId(Long domainId, String serviceKey) {
		VirtualEndpoint virtualEndpoint = null;
		LOGGER.debug("Get SCC cluster endpoint for domainId[%d] serviceKey[%s]", domainId, serviceKey);
		// With no connection available, the lookup returns null without logging.
		ODBCAccess sqlAccess = Five9DBAccessSvc.getInstance().getMainVccODBCAccess();
		if (sqlAccess == null) {
			return null;
		}
		try {
			sqlAccess.CreatePrepareStatement(SQL_GET_CLUSTER_ENDPOINT);

			sqlAccess.SetField(1, serviceKey);
			sqlAccess.SetField(2, domainId);
			ResultSet resultSet = sqlAccess.Select();
			// Reads only the first row. The query has no ORDER BY, so which matching cluster wins
			// is not fixed.
			while (resultSet.next()) {
				virtualEndpoint = new VirtualEndpoint(serviceKey, resultSet.getString("servicename"),
						resultSet.getString("farm"), resultSet.getString("virtual_host"),
						resultSet.getString("virtual_ip"), resultSet.getInt("port"));
				break;
			}
		} catch (Exception e) {
			LOGGER.exception(e, "Exception in retrieving SCC cluster endpoint for domainId[%s] serviceKey[%s]",
					domainId, serviceKey);
		} finally {
			sqlAccess.Disconnect();
		}
		return virtualEndpoint;
	}

	@Override
	public VirtualEndpoint getClusterEndpointByTenantId(EndpointKey endpointKey) {
		VirtualEndpoint virtualEndpoint = null;
		Five9TenantInfo tenantInfo = Five9TenantInfoManager.getInstance().getTenantInfo(endpointKey.getTenantId());
		if (tenantInfo != null) {
			// Overload resolution picks the EndpointKey version, which filters by data center, not
			// the deprecated Long/String one.
			virtualEndpoint = getClusterEndpointByDomainId(endpointKey);
			if (virtualEndpoint != null) {
				LOGGER.debug("SCC cluster endpoint found for domainId[%d] key[%s] endpoint[%s]",
						tenantInfo.getFive9domainid(), endpointKey, virtualEndpoint);
			} else {
				LOGGER.error("SCC cluster endpoint not found for %s", endpointKey);
			}
		} else {
			LOGGER.error("Tenant info could not be found for %s", endpointKey);
		}
		return virtualEndpoint;
	}
	/*
	 * Get the tenant's data center id for multi datacenter support and domain fail
	 * over support; ha_operations decides whether the primary or the backup domain
	 * host is in use. Returns -1 if the data center id could not be determined.
	 */
	private long getDataCenterId(EndpointKey endpointKey) {
		// Stays -1 when no connection is available, when no row comes back, or when the query
		// throws.
		long dataCenterId = -1;
		ODBCAccess sqlAccess = Five9DBAccessSvc.getInstance().getMainVccODBCAccess();
		if (sqlAccess == null) {
			return dataCenterId;
		}
		// A null tenantInfo makes the getFive9domainid call inside the try throw. That exception
		// is logged and -1 is returned.
		Five9TenantInfo tenantInfo = Five9TenantInfoManager.getInstance().getTenantInfo(endpointKey.getTenantId());
		try {
			sqlAccess.CreatePrepareStatement(SQL_GET_CLUSTER_ENDPOINT_DC_ID);
			sqlAccess.SetField(1, tenantInfo.getFive9domainid());

			ResultSet resultSet = sqlAccess.Select();
			// The domain id matches one domain row and the LEFT JOINs keep it, so this takes the
			// first row only.
			while (resultSet.next()) {
				dataCenterId = resultSet.getLong("data_center_id");
				break;
			}
		} catch (Exception e) {
			LOGGER.exception(e, "Exception in retrieving SCC cluster endpoint for %s", endpointKey);
		} finally {
			// Runs on success and on failure, so this connection is released before the caller
			// opens its own for the endpoint query.
			sqlAccess.Disconnect();
		}
		return dataCenterId;
	}
	private VirtualEndpoint getClusterEndpointByDomainId(EndpointKey endpointKey) {
		// Runs first, on a separate connection. A -1 or 0 result is bound as it stands below, with
		// no special handling.
		long dataCenterId = getDataCenterId(endpointKey);
		VirtualEndpoint virtualEndpoint = null;
		LOGGER.debug("Get SCC cluster endpoint for %s", endpointKey);
		ODBCAccess sqlAccess = Five9DBAccessSvc.getInstance().getMainVccODBCAccess();
		if (sqlAccess == null) {
			return null;
		}
		Five9TenantInfo tenantInfo = Five9TenantInfoManager.getInstance().getTenantInfo(endpointKey.getTenantId());
		try {
			sqlAccess.CreatePrepareStatement(SQL_GET_CLUSTER_ENDPOINT_DETAILS);
			// Bind order must follow the UNION's placeholders: positions 1–3 serve the pdc half
			// and 4–6 repeat the same values for the bdc half.
			sqlAccess.SetField(1, endpointKey.getServiceKey());
			sqlAccess.SetField(2, tenantInfo.getFive9domainid());
			sqlAccess.SetField(3, dataCenterId);
			sqlAccess.SetField(4, endpointKey.getServiceKey());
			sqlAccess.SetField(5, tenantInfo.getFive9domainid());
			sqlAccess.SetField(6, dataCenterId);

			ResultSet resultSet = sqlAccess.Select();
			// Only the first row becomes the endpoint. When both farms match, the query does not
			// decide which one comes back first.
			while (resultSet.next()) {
				virtualEndpoint = new VirtualEndpoint(endpointKey.getServiceKey(), resultSet.getString("servicename"),
						resultSet.getString("farm"), resultSet.getString("virtual_host"),
						resultSet.getString("virtual_ip"), resultSet.getInt("port"));
				break;
			}
		} catch (Exception e) {
			LOGGER.exception(e, "Exception in retrieving SCC cluster endpoint for %s", endpointKey);
		} finally {
			// Releases the connection even when binding or the query throws, for example on a null
			// tenantInfo.
			sqlAccess.Disconnect();
		}
		return virtualEndpoint;
	}
}
