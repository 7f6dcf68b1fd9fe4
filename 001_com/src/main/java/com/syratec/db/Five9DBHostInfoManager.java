/*
 * Resolves a tenant id to the database host, port and database name that hold its data, and caches
 * each result for the life of the process. The tenant id is first turned into a Five9TenantInfo
 * through Five9TenantInfoManager. That tenant's name is then bound to a query against the main VCC
 * database. Lookups that find nothing or fail are not cached, so the next call for the same id
 * repeats both queries.
 */
package com.syratec.db;

import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Five9DBHostInfoManager {
    
    /**
     * Picks the domain's active host. The primary domain host is used when no backup is
     * configured, when the domain has no HA operations, or when its latest operation is a
     * TO_PRIMARY type or has no timestamp; otherwise the backup host is used. The db_server is
     * limited to that host's provider data center, and a backup db server qualifies only when
     * high_availability is 1. The single placeholder takes the domain name.
     */
    public static final String VCC_TENANTS_QUERY = "SELECT   dbs.host as host, \tdbs.port as port,   \tp.db_name,  \t\tp.id as partition_fk, p.account_fk,  \td.id as domain_fk, d.name as domain_name,   c.email, \t\t\t\tprimary_host.name AS primary_host_name, h.name  AS 'active_host_name', pr.name AS 'active provider name'  FROM tenant as p inner join account as a on a.id = p.account_fk  inner join extents as e on e.account_fk = a.id   inner join partition_domains as pd on pd.partition_fk = p.id   inner join domain as d on d.id = pd.domain_fk   left join contact as c on c.id = a.contact_fk   left join domain_host primary_domain_host on primary_domain_host.id=d.domain_host_fk  left join host as primary_host on primary_domain_host.host_fk=primary_host.id  left join domain_host as dh on dh.id =   case when d.bkp_domain_host_fk is null  then d.domain_host_fk when coalesce(( select case when ot.name like '%TO_PRIMARY%' then 1   when o.timestamp_ms is null then 1    else -1  end from ha_operations as o    inner join ha_operation_domains as od on od.operation_fk = o.id    inner join ha_operation_types as ot on ot.ordinal = o.ha_operation_type_fk  where od.domain_fk = d.id order by o.timestamp_ms desc limit 1   ), 1) = 1     then d.domain_host_fk else d.bkp_domain_host_fk   end   left join host as h   on h.id = dh.host_fk   left join provider as pr   on pr.id = h.provider_fk  left join data_source as ds on ds.name = p.ds_name  left join primary_db_server as pdbs   on pdbs.db_server_fk = ds.primary_db_server_fk  left join db_server as dbs   on (dbs.id = pdbs.db_server_fk  or (dbs.id = pdbs.backup_db_server_fk and pdbs.high_availability = 1)   )    and dbs.data_center_fk = pr.data_center_fk   WHERE e.flags & ( 7 << 41) > 0 AND  d.name = ?";
    private static LoggerI log = Log4jImp.getInstance();
    /**
     * Entries are only ever added in this class, never removed.
     */
    private static Map<Long, DBHostInfo> dbHostInfoMap = new ConcurrentHashMap<>();
    private static final Object MAP_LOCK = new Object();
    
    // Make this class Singleton
    private Five9DBHostInfoManager() {}
    
    private static class SingletonHolder {
        public static Five9DBHostInfoManager INSTANCE = new Five9DBHostInfoManager();
    }
    
    public static Five9DBHostInfoManager getInstance() {
        return SingletonHolder.INSTANCE;
    }
    
    public DBHostInfo getDBHostInfo(long tenantId) {
        DBHostInfo dbHostInfo = dbHostInfoMap.get(tenantId);
        if (dbHostInfo == null) {
            // The lock plus the containsKey re-check stops two threads that miss at the same
            // moment from both running the queries for one id. The final get then reads whatever
            // the winning thread stored, or null.
            synchronized (MAP_LOCK) {
                if (!dbHostInfoMap.containsKey(tenantId)) {
                    DBHostInfo newInfo = newDBHostInfo(tenantId);
                    // ConcurrentHashMap rejects null values
                    if (newInfo != null) {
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
    
    private DBHostInfo getCustDBHostInfoFromMainVccDB(Five9TenantInfo tenantInfo) {
        DBHostInfo dbHostInfo = null;
        if (tenantInfo == null) {
            return null;
        }
        log.debug("getCustDBHostInfoFromMainVccDB:  tenantId[%s]  ", tenantInfo.getTenantId());
        ODBCAccess odbcAccess = Five9DBAccessSvc.getInstance().getMainVccODBCAccess();
        if (odbcAccess == null) {
            return null;
        }
        try {
            odbcAccess.CreatePrepareStatement(VCC_TENANTS_QUERY);
            odbcAccess.SetField(1, tenantInfo.getName());
            ResultSet rs = odbcAccess.Select();
            // Only the first row is used; any further matching rows, such as both a primary and an
            // HA backup db server in the same data center, are ignored.
            if (rs.next()) {
                dbHostInfo = new DBHostInfo(rs.getString("host"), rs.getString("port"), rs.getString("db_name"));
            }
        } catch (Exception ex) {
            // The failure is logged and null is returned, which getDBHostInfo leaves uncached.
            log.exception(ex, "Exception in getDBHostInfoFromMainVccDB for tenantId[%s]", tenantInfo.getTenantId());
        } finally {
            // Runs on success and on exception alike, so the access is released after every
            // lookup.
            odbcAccess.Disconnect();
        }
        return dbHostInfo;
    }
    
}
