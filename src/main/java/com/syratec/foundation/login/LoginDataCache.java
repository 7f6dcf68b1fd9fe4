/*
 * Caches each user's id and lockout state per tenant and login name, loading misses from the
 * database through a Guava LoadingCache. getLoginData builds a key and lets the cache call
 * loadLoginData on a miss. It maps the EMPTY_DATA marker to null. evict drops one entry so that
 * the next lookup reloads it. A tenant id above zero queries that tenant's customer database; any
 * other id queries the main database.
 */
package com.syratec.foundation.login;

import com.syratec.db.ODBCAccessFactory;
import com.syratec.foundation.model.CompositeKey;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.re.common.ODBCAccess;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LoginDataCache {
    private static final Logger log = LoggerFactory.getLogger(LoginDataCache.class);
    /**
     * Marker for "no such user", because a Guava loader may not return null; it is recognised by
     * reference comparison, not by equals.
     */
    private static final LoginData EMPTY_DATA =
            new LoginData(Long.MIN_VALUE, null, 0);

    private final LoadingCache<CompositeKey<String>, LoginData> cache;

    /**
     * Creates instance of {@code LoginDataCache}.
     *
     * @param cacheExpiration cache expiration period
     * @param maximumSize maximum cache size
     */
    public LoginDataCache(final Duration cacheExpiration, final int maximumSize) {
        // Entries expire a fixed time after being loaded, whether or not they are read, and Guava
        // evicts less recently used entries to stay within maximumSize.
        this.cache =
                CacheBuilder.newBuilder()
                        .expireAfterWrite(cacheExpiration)
                        .maximumSize(maximumSize)
                        .build(
                                new CacheLoader<CompositeKey<String>, LoginData>() {
                                    @Override
                                    public LoginData load(CompositeKey<String> key) throws Exception {
                                        return loadLoginData(key);
                                    }
                                });
    }

    private LoginData mapToLoginData(ResultSet rs)
            throws SQLException {
        // A NULL lockout_expiration becomes a null Instant, which isLocked treats as unlocked;
        // this includes the case where the LEFT JOIN finds no users_lockout row. A NULL counter
        // reads as 0 from getInt.
        final Instant lockoutExpiration = Optional.ofNullable(rs.getTimestamp("lockout_expiration"))
                .map(Timestamp::toInstant).orElse(null);
        return new LoginData(
                rs.getLong("id"),
                lockoutExpiration,
                rs.getInt("lockout_counter"));
    }

    private LoginData loadLoginData(CompositeKey<String> userKey) throws SQLException {
        LoginData userData = null;
        // Tenant users match by email or externalId within that tenant. Otherwise only
        // main-database users with a null or -1 tenant match, by email alone, and their lockout
        // rows are joined on tenant_id -1.
        if (userKey.getTenantId() > 0) {
            try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(userKey.getTenantId())) {
                userData = odbcAccess.Query(
                        "SELECT users.id, users_lockout.lockout_expiration, users_lockout.lockout_counter "
                                + " from users "
                                + "LEFT JOIN users_lockout ON users.id = users_lockout.user_id AND users.tenantId = users_lockout.tenant_id "
                                + " WHERE (users.email = ? OR users.externalId = ?) AND users.tenantId = ? AND users.deletionTime = 0",
                        this::mapToLoginData,
                        userKey.getObjectId(), userKey.getObjectId(), userKey.getTenantId());
            }
        }
        else {
            try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()){
                userData = odbcAccess.Query(
                        "SELECT users.id, users_lockout.lockout_expiration, users_lockout.lockout_counter "
                                + " from users "
                                + "LEFT JOIN users_lockout ON users.id = users_lockout.user_id AND users_lockout.tenant_id = -1 "
                                + " WHERE users.email = ? AND " +
                                "     (users.tenantId IS NULL OR users.tenantId = -1) AND users.deletionTime = 0",
                        this::mapToLoginData,
                        userKey.getObjectId());
            }
        }
        // A null result from Query becomes EMPTY_DATA so the cache has a non-null value to store.
        return (userData != null ? userData : EMPTY_DATA);
    }

    public LoginData getLoginData(long tenantId, String username) throws ExecutionException {
        final CompositeKey<String> key = new CompositeKey<>(tenantId, username);
        // On a miss this blocks while loadLoginData runs; a SQLException thrown there arrives
        // wrapped in ExecutionException.
        LoginData loginData = cache.get(key);
        if (loginData == EMPTY_DATA) {
            log.debug("No user found: tenantId[{}], username[{}]", tenantId, username);
            // Dropping the marker right away means an unknown user is not cached, so a user
            // created later is found on the next lookup instead of after expiration.
            cache.invalidate(key);
        } else {
            log.debug("Login data for tenantId[{}, username[{}]:  [{}]", tenantId, username, loginData);
        }
        return (loginData != EMPTY_DATA ? loginData : null);
    }

    /**
     * Removes the entry so the next getLoginData reloads it from the database instead of serving
     * the cached state.
     */
    public void evict(long tenantId, String username) {
        log.debug("Evicting login data: tenantId[{}], username[{}]", tenantId, username);
        final CompositeKey<String> key = new CompositeKey<>(tenantId, username);
        cache.invalidate(key);
    }
}
