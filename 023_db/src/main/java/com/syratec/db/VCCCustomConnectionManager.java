/*
 * Looks up the database server host, port and database name for one domain id and returns them as
 * a DBHostInfo, or null. It does this by overriding getHost from BaseConnectionManager. The work
 * is a single parameterised query run over the main host connection, which is closed after each
 * lookup.
 */
package com.syratec.db;

import com.re.common.DatabaseAccess;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class VCCCustomConnectionManager extends BaseConnectionManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(VCCCustomConnectionManager.class);
  /**
   * The domain host is the primary one when the domain has no backup host, has no HA operations,
   * or its latest operation has a type name containing TO_PRIMARY or a null timestamp; otherwise
   * it is the backup host. A db_server row qualifies if it is the tenant's primary server, or its
   * backup when high_availability is 1, and it must be in the data center of that host's provider.
   * Only tenants qualify whose extents flags have any of bits 41 to 43 or bit 46 set, or which
   * have the EXTERNAL_ROUTING feature.
   */
  private static final String VCC_DB_QUERY = "SELECT dbs.host as db_server_host, dbs.port as db_server_port, p.db_name FROM tenant as p "
      + "inner join account as a on a.id = p.account_fk "
      + "inner join extents as e on e.account_fk = a.id "
      + "inner join partition_domains as pd on pd.partition_fk = p.id "
      + "inner join domain as d on d.id = pd.domain_fk "
      + "left join domain_host as dh on dh.id = case when d.bkp_domain_host_fk is null then d.domain_host_fk when coalesce(( select case when ot.name like '%TO_PRIMARY%' then 1 when o.timestamp_ms is null then 1 else -1 end from ha_operations as o inner join ha_operation_domains as od on od.operation_fk = o.id inner join ha_operation_types as ot on ot.ordinal = o.ha_operation_type_fk where od.domain_fk = d.id order by o.timestamp_ms desc limit 1 ), 1) = 1 then d.domain_host_fk else d.bkp_domain_host_fk end "
      + "left join host as h on h.id = dh.host_fk "
      + "left join provider as pr on pr.id = h.provider_fk "
      + "left join data_source as ds on ds.name = p.ds_name "
      + "left join primary_db_server as pdbs on pdbs.db_server_fk = ds.primary_db_server_fk "
      + "left join db_server as dbs on (dbs.id = pdbs.db_server_fk or (dbs.id = pdbs.backup_db_server_fk and pdbs.high_availability = 1) ) and dbs.data_center_fk = pr.data_center_fk "
      + "WHERE (e.flags & ( 7 << 41) > 0 OR e.flags & ( 1 << 46) > 0 OR exists(select tenant_feature_fk from partition_tenant_features inner join tenant_feature on tenant_feature.id=partition_tenant_features.tenant_feature_fk where tenant_feature.name='EXTERNAL_ROUTING' and partition_tenant_features.partition_fk=p.id)) AND d.id = ? ";

  VCCCustomConnectionManager(int customHostRefreshInterval, HostConnection mainHostConnection, DatabaseAccess databaseAccess) {
    super(customHostRefreshInterval, mainHostConnection, databaseAccess, LOGGER);
  }

  @Override
  protected DBHostInfo getHost(long domainId) {
    try {
      try (final Connection connection = mainHostConnection.getConnection();
          final PreparedStatement stmt = connection.prepareStatement(VCC_DB_QUERY)) {

        readMetadata(connection);
        stmt.setLong(1, domainId);

        DBHostInfo result = null;
        try (ResultSet rs = stmt.executeQuery()) {
          // Only the first row is read; with no ORDER BY, the database decides which row comes
          // first when several match. No row leaves result null.
          if (rs.next()) {
            result = new DBHostInfo(rs.getString("db_server_host"), rs.getString("db_server_port"), rs.getString("db_name"), false);
          }
        }
        LOGGER.debug("Database host information for domain id [{}]: {}", domainId, result);
        return result;
      }
    } catch (SQLException sqlException) {
      LOGGER.error(sqlException.getMessage(), sqlException);
      return null;
    }
  }

}
