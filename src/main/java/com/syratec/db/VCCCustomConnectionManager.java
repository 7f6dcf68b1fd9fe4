/*
 * Finds the database server and database name for a domain id by querying through the main host
 * connection, and wraps each host found in a connection that switches catalogs. getHost runs one
 * parameterized query and returns the first row as host info, or null when there is no row or an
 * SQL error occurs. The base manager receives the refresh interval, the main connection and the
 * database access.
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
   * The domain host is the primary one unless a backup host is set and the latest HA operation for
   * the domain is neither a TO_PRIMARY type nor missing its timestamp; with no operation, coalesce
   * gives 1, which means primary. Database servers are kept only in that host's provider data
   * center, either the primary server or, when high availability is on, the backup. Only tenants
   * with the listed extent flag bits or the EXTERNAL_ROUTING feature match.
   */
  private static final String VCC_DB_QUERY =
      "SELECT dbs.host as db_server_host, dbs.port as db_server_port, " +
          "p.db_name FROM tenant as p " +

          "inner join account as a on a.id = p.account_fk " +

          "inner join extents as e on e.account_fk = a.id " +

          "inner join partition_domains as pd on pd.partition_fk = p.id " +
          "inner join domain as d on d.id = pd.domain_fk " +
          "left join domain_host as dh on dh.id = case when d.bkp_domain_host_fk is null then d.domain_host_fk " +
          "when coalesce(( select case when ot.name like '%TO_PRIMARY%' then 1 when o.timestamp_ms is null then 1 else -1 end " +
          "from ha_operations as o " +
          "inner join ha_operation_domains as od on od.operation_fk = o.id " +
          "inner join ha_operation_types as ot on ot.ordinal = o.ha_operation_type_fk " +
          "where od.domain_fk = d.id " +
          "order by o.timestamp_ms desc limit 1 ), 1) = 1 then d.domain_host_fk " +
          "else d.bkp_domain_host_fk " +
          "end " +
          "left join host as h on h.id = dh.host_fk " +
          "left join provider as pr on pr.id = h.provider_fk " +


          "left join data_source as ds on ds.name = p.ds_name " +
          "left join primary_db_server as pdbs on pdbs.db_server_fk = ds.primary_db_server_fk " +

          "left join db_server as dbs on (dbs.id = pdbs.db_server_fk or " +
          "(dbs.id = pdbs.backup_db_server_fk and pdbs.high_availability = 1) ) and " +
          "dbs.data_center_fk = pr.data_center_fk " +

          "WHERE (e.flags & ( 7 << 41) > 0 OR e.flags & ( 1 << 46) > 0 OR " +
          "exists(select tenant_feature_fk from partition_tenant_features inner join tenant_feature on tenant_feature.id=partition_tenant_features" +
          ".tenant_feature_fk where tenant_feature.name='EXTERNAL_ROUTING' and partition_tenant_features.partition_fk=p.id)) AND " +
          "d.id = ? ";


  VCCCustomConnectionManager(int customHostRefreshInterval, HostConnection mainHostConnection,
                             DatabaseAccess databaseAccess) {
    super(customHostRefreshInterval, mainHostConnection, databaseAccess, LOGGER);
  }

  @Override
  protected DatasourceConnection createDatasourceConnection(DBHostInfo dbHostInfo, HostConnection hostConnection) {
    return new SchemaHostConnection(dbHostInfo, hostConnection);
  }

  @Override
  protected DBHostInfo getHost(long domainId) {
    try (Connection connection = mainHostConnection.getConnection()) {
      try (PreparedStatement stmt =
               connection.prepareStatement(VCC_DB_QUERY)) {
        readMetadata(connection);
        stmt.setLong(1, domainId);
        DBHostInfo result = null;
        try (ResultSet rs = stmt.executeQuery()) {
          // Only the first row is read; when there are no rows, the result stays null.
          if (rs.next()) {
            result =
                new DBHostInfo(rs.getString("db_server_host"), rs.getString("db_server_port"), rs.getString("db_name"), false);
          }
        }
        LOGGER.debug("Database host information for domain id [{}]: {}", domainId, result);
        return result;
      }
    } catch (SQLException e) {
      // SQL failures are logged and return null, the same result as a domain with no match.
      LOGGER.error(e.getMessage(), e);
      return null;
    }
  }
}
