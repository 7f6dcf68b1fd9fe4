/*
 * Decides which change-tracking strategies apply to a tenant. A tenant whose database has no
 * author_migration table gets the default modification strategy. Otherwise it gets the list built
 * by reloadStrategies from the contactsync_strategies table, or the default migration strategy
 * when that list is empty. reloadStrategies must have run before getStrategiesForTenant is asked
 * about a tenant that has the table, because strategies stays unset until then.
 */
package com.soldarex.utils;

import com.syratec.db.ODBCAccessFactory;
import com.syratec.sync.SyncException;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.re.common.ODBCAccess;
import com.soldarex.strategies.ChangeTrackingMode;
import com.soldarex.strategies.ChangeTrackingStrategy;
import com.soldarex.strategies.authormigration.AuthorMigrationStrategy;
import com.soldarex.strategies.authormodification.AuthorModificationStrategy;

import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class ChangeTrackingStrategies {

    // Per tenant: whether the author_migration table exists
    private static final CacheLoader<Long, Boolean> tenantsDataLoader = new CacheLoader<Long, Boolean>() {
        @Override
        public Boolean load(Long tenantId) throws Exception {
            try (ODBCAccess dbAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
                // Any result other than TRUE, including null, counts as the table being absent.
                return Boolean.TRUE.equals(dbAccess.Query("show tables like ?", rs -> Boolean.TRUE, new Object[] { "author_migration" }));
            }
        }
    };

    /**
     * Built with no expiry or size bound, so each tenant's answer is computed once and kept for
     * the life of the class.
     */
    private static final LoadingCache<Long, Boolean> tenantsDataMap = CacheBuilder.newBuilder().build(tenantsDataLoader);

    private Collection<ChangeTrackingStrategy> strategies;

    /**
     * Each AUTHOR_MODIFICATION_TIME row adds a pair that switches at the row's creation time:
     * migration rows up to that instant, then modification times from it. Rows of any other mode
     * add nothing. A strategy name that is not an enum constant makes valueOf throw.
     */
    public void reloadStrategies() throws SyncException {
        List<ChangeTrackingStrategy> strategiesList = new ArrayList<>();
        try (ODBCAccess dbAccess = ODBCAccessFactory.createSccMain()) {
            dbAccess.QueryAndProcess(
                    "SELECT strategy, unix_timestamp(creationTime) * 1000 as creationTime FROM contactsync_strategies", (rs) -> {
                        ChangeTrackingMode changeTrackingType = ChangeTrackingMode.valueOf(rs.getString("strategy"));
                        Instant strategySwitchInstant = Instant.ofEpochMilli(rs.getLong("creationTime"));
                        if (changeTrackingType == ChangeTrackingMode.AUTHOR_MODIFICATION_TIME) {
                            strategiesList.add(new AuthorMigrationStrategy(strategySwitchInstant));
                            strategiesList.add(new AuthorModificationStrategy(strategySwitchInstant));
                        }
                    }, new Object[0]
            );
        } catch (SQLException e) {
            // When the query fails, the exception is thrown before the assignment below, so the
            // previously loaded strategies stay in place.
            throw new SyncException(e.getMessage(), e);
        }
        // The field is replaced only after every row has been read, so readers never see a
        // half-filled list.
        this.strategies = strategiesList;
    }

    public Collection<ChangeTrackingStrategy> getStrategiesForTenant(long tenantId) throws SyncException {
        boolean authorMigrationApplicable;
        try {
            // Loader failures, including database errors, arrive wrapped in ExecutionException.
            authorMigrationApplicable = tenantsDataMap.get(tenantId);
        } catch (ExecutionException e) {
            throw new SyncException(e.getMessage(), e);
        }
        if (!authorMigrationApplicable) {
            return AuthorModificationStrategy.DEFAULT_STRATEGIES;
        }
        // When no matching strategy rows were configured, the migration strategy with no upper
        // bound is used.
        return !strategies.isEmpty() ? strategies : AuthorMigrationStrategy.DEFAULT_STRATEGIES;
    }

}//class ChangeTrackingStrategies
