/*
 * Records failed logins and clears lockout state in the users_lockout table. Both methods use the
 * tenant's customer database when tenantId is above zero and the main database otherwise.
 * Increasing first ensures a row exists, then a single UPDATE derives the counter, the last
 * increment time and the expiration from the row's current values and the configured limits.
 * Neither method touches LoginDataCache, so cached LoginData keeps its old state until it is
 * evicted or expires.
 */
package com.syratec.foundation.login;

import com.syratec.db.ODBCAccessFactory;
import com.re.common.ODBCAccess;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The API for keeping track of user login lockouts.
 */
public final class LoginLockouts {

    private static final Logger log = LoggerFactory.getLogger(LoginLockouts.class);

    /**
     * Creates the row on a user's first failure; with INSERT IGNORE, an insert that would
     * duplicate a key is skipped instead of raising an error.
     */
    private static final String INSERT_REQUISITE_LOCKOUT_RECORD_QUERY = "INSERT IGNORE INTO users_lockout(tenant_id, user_id) VALUES(?, ?)";

    /**
     * While not locked (expiration NULL or past), each failure stamps the increment time and sets
     * the counter to 1 if it had reached maxAttempts or its last increment is older than the
     * failure window, else adds 1. During an active lockout all three columns are kept. COALESCE
     * turns a NULL counter, as left by a reset, into 1. MySQL applies SET assignments left to
     * right, so the expiration branch sees the new counter: with maxAttempts 5, counter 4 becomes
     * 5, and 5 >= 5 sets expiration to now plus the lockout duration.
     */
    private static final String UPDATE_LOCKOUTS_QUERY = "UPDATE users_lockout SET "
            + "    lockout_counter = COALESCE( "
            + "        CASE "
            + "            WHEN COALESCE(lockout_expiration, FROM_UNIXTIME(0)) < NOW() THEN "
            + "                CASE "
            + "                    WHEN lockout_counter >= ? /* @maxAttempts */ THEN "
            + "                        1 "
            + "                    WHEN DATE_ADD(COALESCE(last_lockout_counter_increment_time, FROM_UNIXTIME(0)), INTERVAL ? /* @lockoutFailureExpirationInterval */ SECOND) < NOW() THEN "
            + "                        1 "
            + "                    ELSE "
            + "                        lockout_counter + 1 "
            + "                    END "
            + "            ELSE "
            + "                lockout_counter "
            + "        END, "
            + "    1), "
            + "     last_lockout_counter_increment_time = "
            + "        CASE "
            + "            WHEN COALESCE(lockout_expiration, FROM_UNIXTIME(0)) < NOW() THEN "
            + "                NOW() "
            + "            ELSE "
            + "                last_lockout_counter_increment_time "
            + "        END, "
            + "      lockout_expiration = "
            + "        CASE "
            + "            WHEN COALESCE(lockout_expiration, '1970-01-01 00:00:01') < NOW() THEN "
            + "                CASE "
            + "                    WHEN lockout_counter >= ? /* @maxAttempts */ THEN "
            + "                        DATE_ADD(NOW(), INTERVAL ? /* @lockoutDuration */ SECOND) "
            + "                    ELSE "
            + "                        NULL "
            + "                END "
            + "            ELSE "
            + "                lockout_expiration "
            + "        END WHERE tenant_id = ? AND user_id = ?";

    /**
     * Clearing all three columns returns the user to the state of never having failed; the next
     * failure then starts the counter at 1.
     */
    private static final String RESET_LOCKOUTS_QUERY = "UPDATE users_lockout SET "
            + "last_lockout_counter_increment_time = NULL, "
            + "lockout_counter = NULL, "
            + "lockout_expiration = NULL "
            + "WHERE tenant_id = ? AND user_id = ?";

    private LoginLockouts() {
    }

    public static void increaseLockoutsCounter(long tenantId, long userId) throws SQLException {
        log.debug("Increase lockouts counter: tenantId[{}], userId[{}]", tenantId, userId);

        final int maxAttempts = LoginConfiguration.LOGIN_LOCKOUT_MAX_ATTEMPTS;
        final int lockoutDuration = LoginConfiguration.LOGIN_LOCKOUT_DURATION_IN_SECONDS;
        final int lockoutFailureExpirationInterval = LoginConfiguration.LOGIN_FAILURE_EXPIRATION_IN_SECONDS;

        try (ODBCAccess odbcAccess = (tenantId > 0 ? ODBCAccessFactory.createSccCustomer(tenantId) : ODBCAccessFactory.createSccMain())) {
            odbcAccess.InsertUpdate(INSERT_REQUISITE_LOCKOUT_RECORD_QUERY,
                    tenantId,
                    userId);
            // Arguments follow the placeholder order: maxAttempts and the failure window for the
            // counter, maxAttempts and the duration for the expiration, then the row key.
            odbcAccess.InsertUpdate(UPDATE_LOCKOUTS_QUERY,
                    maxAttempts,
                    lockoutFailureExpirationInterval,
                    maxAttempts,
                    lockoutDuration,
                    tenantId,
                    userId);
        }
    }

    public static void resetLockoutsCounter(long tenantId, long userId)
            throws SQLException {

        log.debug("Reset lockouts counter: tenantId[{}], userId[{}]", tenantId, userId);
        try (ODBCAccess odbcAccess = (tenantId > 0 ? ODBCAccessFactory.createSccCustomer(tenantId) : ODBCAccessFactory.createSccMain())) {
            odbcAccess.InsertUpdate(RESET_LOCKOUTS_QUERY, tenantId, userId);
        }
    }
}
