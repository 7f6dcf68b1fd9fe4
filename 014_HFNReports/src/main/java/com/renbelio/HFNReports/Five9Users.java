/*
 * Keeps a process-wide registry of users, tokens and per-tenant database locations, and answers
 * authorization questions from it. addUser fills a two-level concurrent map keyed by tenant name,
 * then username. authorizeUser looks a user up there, drops any entry whose token time is more
 * than EXPIRATION_TIME seconds old, and otherwise asks the Five9User to check the token.
 * authorizeFive9UserInDB resolves the tenant's database host, port and name once through a query
 * on Reports.vccDBContext, caches the result and hands the check to Five9TenantData.
 * verifyVCCUserOnMainDB reads a stored password hash for a user, role and domain from the same
 * context and checks the password with HashUtils.
 */
package com.renbelio.HFNReports;

import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.sql.ResultSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Five9Users {

    /**
     * Token lifetime in seconds; authorizeUser compares it with the current time converted to
     * seconds, so the stored token time is treated as epoch seconds too.
     */
    private final static long EXPIRATION_TIME = 60; // 1 minute 60 seconds


    /**
     * Single shared instance, created on demand by createInstance.
     */
    private static Five9Users cInstance = null;
    /**
     * Synchronized so that concurrent first calls build only one instance; every later call
     * returns that same object.
     */
    public static synchronized Five9Users createInstance() {
        if (cInstance == null) {
            cInstance = new Five9Users();
        }
        return cInstance;
    }
    /**
     * Never creates the instance, so it returns null until createInstance has run.
     */
    public static Five9Users getInstance() {
        return cInstance;
    }
    
    /**
     * Tenant name to a map of username to user; both levels are concurrent maps, so single lookups
     * and puts from request threads need no extra locking.
     */
    private final Map<String, Map<String, Five9User>> mMapOfFive9Tenants = new ConcurrentHashMap<String, Map<String, Five9User>>();
    /**
     * Datasource details per tenant name, filled lazily by authorizeFive9UserInDB and kept for the
     * life of the instance.
     */
    private final Map<String, Five9TenantData> mMapOfConnections = new ConcurrentHashMap<String, Five9TenantData>();

    private String mainDBUsername;
    private String mainDBPassword;

    public String getMainDBUsername(){
        return  mainDBUsername;
    }

    public void setMainDBUsername(String mainDBUsername){
        this.mainDBUsername = mainDBUsername;
    }

    public String getMainDBPassword(){
        return mainDBPassword;
    }

    public void setMainDBPassword(String mainDBPassword){
        this.mainDBPassword = mainDBPassword;
    }

    
    
    /**
     * Finds where a tenant's data lives from its domain name and returns the host, port and
     * database name from the first matching row. Returns null when there is no context, the
     * connection fails, no row matches or the query throws. Once the connection is open, the
     * finally block disconnects on every path, including the return from inside the try.
     */
    private Five9TenantData loadFive9TenantDatasourceInformation(String tenantName) {
        LoggerI log = Log4jImp.getInstance();
        log.debug("Five9DataManager::loadFive9TenantDatasourceInformation  tenantName[%s]", tenantName  );
        
        if (Reports.vccDBContext == null) {
            log.debug("Five9DataManager::loadFive9TenantDatasourceInformation tenantId[%s] No Datasource found",  tenantName);
            return null;
        }
        ODBCAccess       odbcAccess     = new ODBCAccess();
        if (odbcAccess.ConnectToContext(Reports.vccDBContext) == false) {
            return null;
        }

        try {
            // The domain_host join uses the primary host unless a backup exists and the latest HA
            // operation for the domain is neither a TO_PRIMARY type nor missing its timestamp;
            // with no operation at all, coalesce yields 1 and the primary is used. A backup
            // db_server qualifies only when high_availability is 1, and the server must sit in the
            // provider's data center. The flags test keeps extents with any of bits 41 to 43 set.
            String lvQuery = " SELECT   dbs.host as db_server_host,  dbs.port as db_server_port,  p.db_name,  p.id as partition_fk,  p.account_fk,  d.id as domain_fk,  d.name as domain_name,  c.email  FROM tenant as p  inner join account as a on a.id = p.account_fk  inner join extents as e on e.account_fk = a.id  inner join partition_domains as pd on pd.partition_fk = p.id  inner join domain as d on d.id = pd.domain_fk  left join contact as c on c.id = a.contact_fk  left join domain_host as dh on dh.id =   case  when d.bkp_domain_host_fk is null  then d.domain_host_fk  when coalesce((  select case when ot.name like '%TO_PRIMARY%' then 1  when o.timestamp_ms is null then 1  else -1  end  from ha_operations as o  inner join ha_operation_domains as od  on od.operation_fk = o.id  inner join ha_operation_types as ot  on ot.ordinal = o.ha_operation_type_fk  where od.domain_fk = d.id  order by o.timestamp_ms desc  limit 1  ), 1) = 1  then d.domain_host_fk  else d.bkp_domain_host_fk  end  left join host as h  on h.id = dh.host_fk  left join provider as pr  on pr.id = h.provider_fk  left join data_source as ds on ds.name = p.ds_name  left join primary_db_server as pdbs  on pdbs.db_server_fk = ds.primary_db_server_fk  left join db_server as dbs   on (dbs.id = pdbs.db_server_fk  or (dbs.id = pdbs.backup_db_server_fk and pdbs.high_availability = 1)  )  and dbs.data_center_fk = pr.data_center_fk  WHERE e.flags & ( 7 << 41) > 0 AND d.name = ? ";
            odbcAccess.CreatePrepareStatement(lvQuery);
            // SET QUERY
            odbcAccess.SetField(1, tenantName);
            ResultSet r = odbcAccess.Select();
            // Only the first row is read; any further rows from the joins are ignored.
            if (r.next()) {
                Five9TenantData lvFive9TenantData = new Five9TenantData(
                        r.getString("db_server_host"),
                        r.getInt("db_server_port"),
                        r.getString("db_name"));
                
                return lvFive9TenantData;
            }
        } catch (Exception e) {
            log.exception(e, "Five9DataManager::loadTenantDatasource EXCEPTION select");
        } finally {
            odbcAccess.Disconnect();
        }
        return null;
    }  
    
    
    /**
     * Registers or replaces a user's token under its tenant, and does nothing if any argument is
     * null. Adding the same username again overwrites the earlier Five9User, so only the newest
     * token is kept.
     */
    public void addUser(String tenantName, String username, String token) {
        try {
            if (tenantName == null || username == null || token == null) {
                return;
            }
            Map<String, Five9User> lvMapOfUsers = mMapOfFive9Tenants.get(tenantName);
            Five9User lvUser = new Five9User(tenantName, username, token);
            
            if (lvMapOfUsers == null) {
                lvMapOfUsers = new ConcurrentHashMap<String, Five9User>();
                mMapOfFive9Tenants.put(tenantName, lvMapOfUsers);
            }
            
            lvMapOfUsers.put(username, lvUser);
        } catch (Exception e) {}
    }
    
    

    
    
    /**
     * Same lookup chain as authorizeUser, but the token time is never consulted, so an entry is
     * not removed because of its age.
     */
    public boolean authorizeUser_old(String tenantName, String username, String token) {
        LoggerI log = Log4jImp.getInstance();
        try {
            if (tenantName == null || username == null || token == null) {
                return false;
            }
            log.debug("Five9Users::authorizeUser tenantName[%s] username[%s]",  tenantName, username);
            Map<String, Five9User>  lvMapOfUsers = mMapOfFive9Tenants.get(tenantName);
            // NO TENANT
            if ( lvMapOfUsers == null) {
                return false;
            }
            Five9User lvFive9User = lvMapOfUsers.get(username);
            // NO USER
            if ( lvFive9User == null) {
                return false;                
            }
            
            // AUTHORIZE USER
            return lvFive9User.authorize(token);
        } catch (Exception e) {
            log.exception(e, "EXCEPTION:: Five9Users::authorizeUser");
            return false;            
        }
    }
    
    
   /**
    * Returns false for null input, an unknown tenant or user, or an expired entry; otherwise it
    * returns the result of Five9User.authorize. Exceptions are logged and reported as false.
    */
   public boolean authorizeUser(String tenantName, String username, String token) {
        LoggerI log = Log4jImp.getInstance();

        try {
            if (tenantName == null || username == null || token == null) {
                return false;
            }
            log.debug("Five9Users::Verify if user is already authorized tenantName[%s] username[%s]",  tenantName, username);
            Map<String, Five9User>  lvMapOfUsers = mMapOfFive9Tenants.get(tenantName);

            // NO TENANT
            if ( lvMapOfUsers == null) {
                return false;
            }

            Five9User lvFive9User = lvMapOfUsers.get(username);

            // NO USER
            if ( lvFive9User == null) {
                return false;
            }

            //lets check for if the token is still valid
            long   lvNow = System.currentTimeMillis() / 1000;

            if (lvNow - EXPIRATION_TIME > lvFive9User.getTokenTime()) {
                    log.debug(" Token Expired");
                    lvMapOfUsers.remove(username);
                    return false;
            } else {
                    return lvFive9User.authorize(token);
            }
        } catch (Exception e) {
            log.exception(e, "EXCEPTION:: Five9Users::authorizeUser");
            return false;
        }
    }
    
    
    public boolean authorizeFive9UserInDB(String tenantName, String username, String token) {
        LoggerI log = Log4jImp.getInstance();
        try {
            // TENANT DATASOURCE
            Five9TenantData     lvTenantData = mMapOfConnections.computeIfAbsent       (tenantName, (k) -> {return loadFive9TenantDatasourceInformation   (k); });
            if (lvTenantData == null) {
                return false;
            }
            return lvTenantData.authorizeReports(tenantName, username, token);
        } catch (Exception e) {
            log.exception(e, "EXCEPTION:: Five9Users::authorizeFive9UserInDB");
            return false;            
        }
    }
    
    
    /**
     * Checks a password for a given user, role and domain by reading the stored hash from the main
     * database and comparing it with HashUtils.verifyPassword. Returns false when there is no
     * context, the connection fails, no row matches, the hash is empty, or hashing support is
     * missing.
     */
    public boolean verifyVCCUserOnMainDB(String user, String password , String domainName, String role)
    {
        LoggerI log = Log4jImp.getInstance();
        String tid = Thread.currentThread().getName();
        log.debug("");
        log.debug("");
        log.debug ("%s - Five9DataManager::verifyVCCUserOnMainDB  domainName[%s] role[%s]",  tid, domainName, role);
        log.debug("");
        log.debug("");

        if (Reports.vccDBContext == null) {
            log.debug("Five9DataManager::verifyVCCUserOnMainDB domainName[%s] No Datasource found",  domainName);
            return false;
        }

        ODBCAccess odbcAccess     = new ODBCAccess();
        if (odbcAccess.ConnectToContext(Reports.vccDBContext) == false) {
            return false;
        }
        // Starts empty, so any failure before a hash is read falls through to the final false.
        String vccHashPass = "";

        try {
            String lvQuery = " SELECT    u.name, u.password, role.name FROM  user_main u     INNER JOIN     tenant p \t\t ON p.id=u.partition_fk   INNER JOIN     partition_domains ON partition_domains.partition_fk=p.id  INNER JOIN     domain \t\t\t ON partition_domains.domain_fk=domain.id       INNER JOIN     user_roles \t\t ON user_roles.user_fk = u.id         INNER JOIN     role \t\t\t ON role.id = user_roles.role_fk  WHERE     u.name \t\t= ? AND  role.name \t\t= ? AND    domain.name \t= ?";

            log.debug("%s - NAME %s ROLE %s DOMAIN %s", tid, user, role, domainName);
            odbcAccess.CreatePrepareStatement(lvQuery);
            // SET QUERY
            odbcAccess.SetField(1, user);
            odbcAccess.SetField(2, role);
            odbcAccess.SetField(3, domainName);

            ResultSet r = odbcAccess.Select();
            if (r.next()) {
                try
                {
                    // The column is read by the label u.password; if the driver rejects that
                    // label, the exception is logged and vccHashPass stays empty, which leads to
                    // false.
                    vccHashPass = r.getString("u.password");
                    if(vccHashPass == null || vccHashPass.isEmpty())
                        return false;

                }
                catch (Exception e)
                {
                    log.exception(e,"EXCEPTION parsing password");
                }
            }
        } catch (Exception e) {
            log.exception(e, "%s - Five9DataManager::verifyVCCUserOnMainDB EXCEPTION select",tid);
        } finally {
            odbcAccess.Disconnect();
        }

        // The check runs after the finally block has disconnected, so no database connection is
        // held while the hash is computed.
        if(vccHashPass != null && vccHashPass.trim().length() > 0) {
            log.debug("%s - Five9DataManager - verifying vcc password for domain[%s] user[%s]", tid,domainName, user);
            try {
                return HashUtils.verifyPassword(vccHashPass, password);
            } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
                log.exception(e, "%s - Failed to verify encryption for domain[%s] user[%s]", tid,domainName, user);
                return false;
            }
        }

        log.debug("%s - INVALID USER! returning false for domain[%s] user[%s]", tid,domainName, user);
        return false;
    }
}
