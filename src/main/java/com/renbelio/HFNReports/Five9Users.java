/*
 * Keeps one process-wide cache of user tokens per tenant, and checks reporting users' credentials
 * against the customer and main databases. addUser stores a token under tenant, then username;
 * authorizeUser later looks that entry up, drops it if it is more than sixty seconds old, and
 * otherwise lets the stored user check the token. verifyPortalToken and verifyPassword each turn
 * the tenant name into a domain id, open a customer connection and run one parameterised query.
 * verifyPassword also joins main-schema tables, whose catalog name is fetched once and then
 * cached.
 */
package com.renbelio.HFNReports;

import com.syratec.db.ODBCAccessFactory;
import com.syratec.db.exception.DatabaseConnectionUnavailableException;
import com.syratec.foundation.login.HashUtils;
import com.syratec.foundation.util.IDConvertor;
import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.security.GeneralSecurityException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Five9Users {

  /**
   * Token lifetime in seconds; authorizeUser compares it against whole seconds since the epoch.
   */
  private static final long EXPIRATION_TIME = 60L;
  private static final String REPORTING_ROLE = "Reporting";

  private static final Five9Users cInstance = new Five9Users();
  /**
   * Maps tenant name to (username to cached user). Both levels are concurrent maps so the shared
   * instance can be read and written from several threads.
   */
  private final Map<String, Map<String, Five9User>> mMapOfFive9Tenants = new ConcurrentHashMap<>();
  /**
   * Null until the first successful lookup. Volatile so a name cached by one thread is visible to
   * the others.
   */
  private volatile String cachedMainDbName;

  private String mainDBUsername;
  private String mainDBPassword;

  public String getMainDBUsername() {
    return mainDBUsername;
  }

  public String getMainDBPassword() {
    return mainDBPassword;
  }

  /**
   * Opens a main connection only while nothing is cached. If getCatalog throws, the field stays
   * null and the next call tries again.
   */
  private String getMainDbName() throws SQLException {
    if (cachedMainDbName == null) {
      try (ODBCAccess odbcAccess = ODBCAccessFactory.createVccMain()) {
        cachedMainDbName = odbcAccess.getCatalog();
      }
    }
    return cachedMainDbName;
  }

  public static Five9Users getInstance() {
    return cInstance;
  }

  private Five9Users() {
  }

  /**
   * Returns without storing anything when any argument is null. Any exception is caught and
   * dropped, so callers never see a failure.
   */
  public void addUser(String tenantName, String username, String token) {
    try {
      if (tenantName == null || username == null || token == null) {
        return;
      }

      Map<String, Five9User> lvMapOfUsers = mMapOfFive9Tenants.get(tenantName);
      Five9User lvUser = new Five9User(token);

      // A tenant's user map is created with its first user. Adding the same username again
      // replaces the earlier token and its time.
      if (lvMapOfUsers == null) {
        lvMapOfUsers = new ConcurrentHashMap<>();
        mMapOfFive9Tenants.put(tenantName, lvMapOfUsers);
      }

      lvMapOfUsers.put(username, lvUser);
    } catch (Exception e) {
    }
  }

  public boolean authorizeUser(String tenantName, String username, String token) {
    LoggerI log = Log4jImp.getInstance();
    try {

      if (tenantName == null || username == null || token == null) {
        return false;
      }

      log.debug("Five9Users::Verify if user is already authorized tenantName[%s] username[%s]", tenantName, username);

      Map<String, Five9User> lvMapOfUsers = mMapOfFive9Tenants.get(tenantName);
      if (lvMapOfUsers == null) {
        return false;
      }

      Five9User lvFive9User = lvMapOfUsers.get(username);

      if (lvFive9User == null) {
        return false;
      }

      // Converts milliseconds to whole seconds to match the unit of EXPIRATION_TIME and
      // getTokenTime.
      long lvNow = System.currentTimeMillis() / 1000L;

      // Expires only when strictly older than the lifetime. With token time 1000, now 1060 gives
      // 1000 > 1000, false, so the token is still checked; now 1061 gives 1001 > 1000, so the
      // entry is removed and false returned.
      if (lvNow - EXPIRATION_TIME > lvFive9User.getTokenTime()) {
        log.debug(" Token Expired");
        lvMapOfUsers.remove(username);
        return false;
      }

      return lvFive9User.authorize(token);
    } catch (Exception e) {
      log.exception(e, "EXCEPTION:: Five9Users::authorizeUser");
      return false;
    }
  }

  private Long getDomainId(String tenantName) {
    // Resolves the tenant id from TenantDataCache, then converts it to the VCC domain id used to
    // open customer connections.
    return IDConvertor.getInstance().getVCCDomainId(TenantDataCache.get().getTenantId(tenantName));
  }

  /**
   * Counts users that match the name, launch id and domain name, have the reportsAndDashboard
   * launch entry, have flags3 bit 18 or 25 set, and have flags bit 15 set with bit 0 clear. Any
   * exception is logged and reported as false.
   */
  boolean verifyPortalToken(String tenantName, String userName, String password) {
    LoggerI log = Log4jImp.getInstance();
    log.debug("");
    log.debug("");

    log.debug("Five9TenantData::verifyPortalToken tenantName[%s]", tenantName);

    Long domainId = getDomainId(tenantName);

    try (ODBCAccess odbcAccess = ODBCAccessFactory.createVccCustomer(domainId)) {

      String lvQuery = "SELECT COUNT(1) as count"
              + " FROM __SCHEMA_NAME__.user_main u "
              + " inner join __SCHEMA_NAME__.tenant p on p.id=u.partition_fk "
              + " inner join __SCHEMA_NAME__.partition_domains on partition_domains.partition_fk=p.id "
              + " inner join __SCHEMA_NAME__.domain on partition_domains.domain_fk=domain.id "
              + " inner join __SCHEMA_NAME__.user_launch ul on u.id = ul.user_fk "
              + " inner join __SCHEMA_NAME__.user_cust uc on uc.id = u.id "
              + " WHERE u.name= ? AND ul.id = ? AND domain.name = ? AND ul.software_name = 'reportsAndDashboard' "
              + "     AND uc.flags3 & ((1<< (146-128) /* CAN_VIEW_DASHBOARDS */ ) | (1<< (153-128) /* CAN_VIEW_SOCIAL_REPORTS */ )) "
              + "    AND (uc.flags & ((1<<15)|1))=(1<<15) /* Is active */"
      ;
      // Every table placeholder is replaced with this customer connection's catalog before the
      // statement is prepared.
      lvQuery = lvQuery.replace("__SCHEMA_NAME__", odbcAccess.getCatalog());
      odbcAccess.CreatePrepareStatement(lvQuery);

      int idx = 1;
      // The binding order must follow the placeholders: user name, then the password as the
      // user_launch id, then the tenant name as domain.name.
      odbcAccess.SetField(idx++, userName);
      odbcAccess.SetField(idx++, password);
      odbcAccess.SetField(idx++, tenantName);

      ResultSet r = odbcAccess.Select();
      int lvCount = 0;
      if (r.next()) {
        lvCount = r.getInt("count");
      }
      log.debug("Five9TenantData::authorizeAdmin result [%d]", lvCount);
      // True when at least one row matches. An empty result leaves the count at 0.
      return lvCount > 0;

    } catch (Exception e) {
      log.exception(e, "Five9TenantData::authorizeAdmin EXCEPTION select");
      return false;
    }
  }

  /**
   * Result order is MIGRATED, then INVALID_PASSWORD, then UNAUTHORIZED, then SUCCESS. The password
   * is checked before permissions, so a wrong password never reports UNAUTHORIZED. Only a failure
   * to read the main catalog name or an unavailable connection is thrown; other query errors end
   * as INVALID_PASSWORD.
   */
  public PasswordValidationResult verifyPassword(String tenantName, String user, String password)
          throws SQLException {
    LoggerI log = Log4jImp.getInstance();
    String tid = Thread.currentThread().getName();
    log.debug("");
    log.debug("");

    log.debug("%s - Five9TenantData::verifyPassword  domainName[%s] role[%s]", tid, tenantName,
            REPORTING_ROLE);

    log.debug("");
    log.debug("");

    final String mainDbName;

    // Read before the customer query, because the main-schema placeholder must be filled before
    // the statement can be prepared.
    try {
      mainDbName = getMainDbName();
    } catch (SQLException e) {
      log.exception(e, "%s - Five9TenantData::verifyPassword EXCEPTION getting main DB name", tid);
      throw e;
    }

    String vccHashPass = "";

    Long domainId = getDomainId(tenantName);
    boolean hasPermissions = false;
    // has_permissions is true only when the LEFT JOIN finds a user_roles row for the Reporting
    // role and flags3 bit 18 or 25 is set. A user without the role still returns a row, so the
    // password can be checked.
    try (ODBCAccess odbcAccess = ODBCAccessFactory.createVccCustomer(domainId)) {

      String lvQuery = " SELECT    u.name, u.password, uc.phoenix_migration_state, "
              + " user_roles.user_fk IS NOT NULL AND (uc.flags3 & ((1<< (146-128) /* CAN_VIEW_DASHBOARDS */ ) | (1<< (153-128) /* CAN_VIEW_SOCIAL_REPORTS */ ))) as has_permissions "
              + " FROM  __MAIN_SCHEMA_NAME__.user_main u "
              + "    INNER JOIN     __MAIN_SCHEMA_NAME__.tenant p"
              + "          ON p.id=u.partition_fk "
              + "  INNER JOIN     __MAIN_SCHEMA_NAME__.partition_domains ON partition_domains.partition_fk=p.id "
              + " INNER JOIN     __MAIN_SCHEMA_NAME__.domain            ON partition_domains.domain_fk=domain.id "
              + "      INNER JOIN     __SCHEMA_NAME__.user_cust uc on uc.id = u.id "
              + " LEFT JOIN      __MAIN_SCHEMA_NAME__.role ON role.name = ? "
              + " LEFT JOIN      __MAIN_SCHEMA_NAME__.user_roles ON user_roles.user_fk = u.id AND user_roles.role_fk = role.id "
              + " WHERE u.name = ? AND domain.id = ? "
              + "         AND (uc.flags & ((1<<15)|1))=(1<<15) /* Is active */"
      ;

      log.debug("%s - NAME %s ROLE %s", tid, user, REPORTING_ROLE);
      // The customer placeholder does not occur inside the main-schema placeholder, so these two
      // replacements give the same query in either order.
      lvQuery = lvQuery.replace("__SCHEMA_NAME__", odbcAccess.getCatalog());
      lvQuery = lvQuery.replace("__MAIN_SCHEMA_NAME__", mainDbName);
      odbcAccess.CreatePrepareStatement(lvQuery);

      // Binding order follows the query: role name in the LEFT JOIN, then user name and domain id
      // in WHERE.
      odbcAccess.SetField(1, REPORTING_ROLE);
      odbcAccess.SetField(2, user);
      odbcAccess.SetField(3, domainId);

      ResultSet r = odbcAccess.Select();
      if (r.next()) {
        // A nonzero migration state ends the check before the password is looked at.
        if (r.getInt("phoenix_migration_state") != 0) {
          log.warn(
                  "Five9TenantData::authorizeAdmin user[%s] has been migrated to Phoenix and unable to use VCC credentials for authentication",
                  r.getString("name"));
          return PasswordValidationResult.MIGRATED;
        }
        hasPermissions = r.getBoolean("has_permissions");
        vccHashPass = r.getString("u.password");
        // An active user with no stored hash is rejected here. When no row matches, vccHashPass
        // stays empty and the same result is reached below.
        if (vccHashPass == null || vccHashPass.isEmpty()) {
          return PasswordValidationResult.INVALID_PASSWORD;
        }
      }
    } catch (DatabaseConnectionUnavailableException e) {
      log.exception(e, "%s - Five9TenantData::verifyPassword EXCEPTION select", tid);
      // Connection unavailability is passed to the caller, while other exceptions below only log
      // and fall through with an empty hash.
      throw e;
    } catch (Exception e) {
      log.exception(e, "%s - Five9TenantData::verifyPassword EXCEPTION select", tid);
    }

    boolean passwordValid = false;

    // Skips hashing for a blank stored value. A GeneralSecurityException from the check leaves
    // passwordValid false.
    if (vccHashPass != null && vccHashPass.trim().length() > 0) {
      log.debug("%s - Five9TenantData - verifying vcc password for user[%s]", tid, user);

      try {
        passwordValid = HashUtils.verifyPassword(vccHashPass, password);
      } catch (GeneralSecurityException e) {
        log.exception(e, "%s - Failed to verify encryption for user[%s]", tid, user);
      }
    }

    if (!passwordValid) {
      return PasswordValidationResult.INVALID_PASSWORD;
    }
    if (!hasPermissions) {
      return PasswordValidationResult.UNAUTHORIZED;
    }
    return PasswordValidationResult.SUCCESS;
  }

}
