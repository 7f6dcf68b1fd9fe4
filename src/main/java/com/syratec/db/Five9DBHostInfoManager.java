/*
 * Resolves a tenant id to the database host, port and schema that hold its data, and caches each
 * result in a static map for the life of the process. A lookup first gets the tenant's name from
 * the tenant-info manager. It then runs one query on the main access connection, keyed on that
 * name, and builds the host info from the first row returned.
 */
package com.syratec.db;

import com.re.common.ODBCAccess;

import java.sql.ResultSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Five9DBHostInfoManager {
    /**
     * The active host is the domain's primary host unless the domain has a backup and its newest
     * HA operation is neither of a TO_PRIMARY type nor missing a timestamp; with no operation
     * rows, coalesce yields 1, which selects the primary. The db server is the partition's primary
     * server, or its backup when high_availability is 1, limited to the data center of the active
     * host's provider. The WHERE clause keeps extents with any of bits 41 to 43 set (7 << 41) and
     * binds the domain name.
     */
    public static final String VCC_TENANTS_QUERY = "SELECT   dbs.host as host, \tdbs.port as port,   \tp.db_name,  \t\tp.id as partition_fk, p.account_fk,  \td.id as domain_fk, d.name as domain_name,   c.email, \t\t\t\tprimary_host.name AS primary_host_name, h.name  AS 'active_host_name', pr.name AS 'active provider name'  FROM tenant as p inner join account as a on a.id = p.account_fk  inner join extents as e on e.account_fk = a.id   inner join partition_domains as pd on pd.partition_fk = p.id   inner join domain as d on d.id = pd.domain_fk   left join contact as c on c.id = a.contact_fk   left join domain_host primary_domain_host on primary_domain_host.id=d.domain_host_fk  left join host as primary_host on primary_domain_host.host_fk=primary_host.id  left join domain_host as dh on dh.id =   case when d.bkp_domain_host_fk is null  then d.domain_host_fk when coalesce(( select case when ot.name like '%TO_PRIMARY%' then 1   when o.timestamp_ms is null then 1    else -1  end from ha_operations as o    inner join ha_operation_domains as od on od.operation_fk = o.id    inner join ha_operation_types as ot on ot.ordinal = o.ha_operation_type_fk  where od.domain_fk = d.id order by o.timestamp_ms desc limit 1   ), 1) = 1     then d.domain_host_fk else d.bkp_domain_host_fk   end   left join host as h   on h.id = dh.host_fk   left join provider as pr   on pr.id = h.provider_fk  left join data_source as ds on ds.name = p.ds_name  left join primary_db_server as pdbs   on pdbs.db_server_fk = ds.primary_db_server_fk  left join db_server as dbs   on (dbs.id = pdbs.db_server_fk  or (dbs.id = pdbs.backup_db_server_fk and pdbs.high_availability = 1)   )    and dbs.data_center_fk = pr.data_center_fk   WHERE " +
            "e.flags & ( 7 << 41) > 0 AND  d.name = ?";
    private static final Logger LOGGER = LogManager.getLogger(Five9DBHostInfoManager.class);
    private static Map<Long, DBHostInfo> dbHostInfoMap = new ConcurrentHashMap<Long, DBHostInfo>();
    private static final Object MAP_LOCK = new Object();

    private Five9DBHostInfoManager() {
    }

    private static class SingletonHolder {
        public static Five9DBHostInfoManager INSTANCE = new Five9DBHostInfoManager();
    }

    public static Five9DBHostInfoManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public DBHostInfo getDBHostInfo(long tenantId) {
        DBHostInfo dbHostInfo = dbHostInfoMap.get(tenantId);
        // Double-checked lookup: the lock stops two threads from both querying the database for
        // the same tenant, while the map reads themselves need no lock.
        if (dbHostInfo == null) {
            synchronized (MAP_LOCK) {
                if (!dbHostInfoMap.containsKey(tenantId)) {
                    DBHostInfo newInfo = newDBHostInfo(tenantId);
                    // ConcurrentHashMap does not accept null values
                    if (newInfo != null) {
                        // A failed lookup stores nothing, so the next call for that tenant queries
                        // the database again.
                        dbHostInfoMap.put(tenantId, newInfo);
                    }
                }
            }
            dbHostInfo = dbHostInfoMap.get(tenantId);
        }
        return dbHostInfo;
    }

    private DBHostInfo newDBHostInfo(long tenantId) {
        return getCustDBHostInfoFromMainVccDB(Five9TenantInfoManager.getInstance().getTenantInfo(tenantId));
    }

    private DBHostInfo getCustDBHostInfoFromMainVccDB(Five9TenantInfo tenantInfo){
        DBHostInfo dbHostInfo = null;
        if (tenantInfo == null)
            return null;
        LOGGER.debug("getCustDBHostInfoFromMainVccDB:  tenantId[{}]  ", tenantInfo.getTenantId());
        ODBCAccess mainVccODBCAccess = Five9DBAccessSvc.getInstance().getMainVccODBCAccess();
        if (mainVccODBCAccess == null)
            return null;

        try {
            mainVccODBCAccess.CreatePrepareStatement(VCC_TENANTS_QUERY);
            mainVccODBCAccess.SetField(1, tenantInfo.getName());
            ResultSet resultSet = mainVccODBCAccess.Select();
            // Only the first row is used; if several rows match, for example a primary and an HA
            // backup server, the rest are left unread.
            if (resultSet.next()) {
                dbHostInfo = new DBHostInfo(resultSet.getString("host"), resultSet.getString("port"), resultSet.getString("db_name"));
            }
        } catch (Exception e) {
            // Any failure, including a missing column, is logged and yields null instead of
            // propagating.
            LOGGER.error("Exception in getDBHostInfoFromMainVccDB for tenantId[{}]", tenantInfo.getTenantId(), e);
        } finally {
            // Runs on success and on failure alike, so the connection is released after every
            // lookup.
            mainVccODBCAccess.Disconnect();
        }
        return dbHostInfo;
    }



}
