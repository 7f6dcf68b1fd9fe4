/*
 * Reads one page of migrated authors for a tenant, ordered by migration timestamp and author id,
 * and hands back the page with a cursor that points just past its last row. A caller's cursor is
 * first turned into an AuthorMigrationCursor, and its timestamp and id become the keyset bounds of
 * the SQL query. An optional activeUntil instant caps the timestamps read, so the strategy stops
 * once the cursor moves past it. Returning null instead of a page tells the caller that this
 * strategy has nothing to deliver for that cursor.
 */
package com.soldarex.strategies.authormigration;

import com.syratec.db.ODBCAccessFactory;
import com.re.common.ODBCAccess;
import com.soldarex.data.AuthorData;
import com.soldarex.strategies.ChangeTrackingStrategy;
import com.soldarex.strategies.Cursor;
import com.soldarex.strategies.SimpleCursor;
import com.soldarex.utils.UpdatedAuthors;
import com.dalvetec.utils.StartupProperties;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class AuthorMigrationStrategy implements ChangeTrackingStrategy{

    // Keyset pagination over (ts, authorId); an upper bound of -1 means no upper bound on ts
    private static final String AUTHOR_MIGRATION_QUERY = "SELECT am.authorId, a.email, a.deletionTime, am.ts, IF(ad.author_id IS NULL, 0, 1) hasDoc " +
                                 "                      FROM author_migration am " +
                                 "                      INNER JOIN author a on am.authorId = a.id AND a.tenantId = am.tenantId " +
                                 "                      LEFT JOIN author_docs ad on am.authorId = ad.author_id AND ad.tenant_id = am.tenantId " +
                                 "                      WHERE " +
                                 "                          am.tenantId = ? " +
                                 "                          AND " +
                                 "                          (" +
                                 "                             (am.ts > ?)" +
                                 "                             OR " +
                                 "                             (am.ts = ? AND ? IS NOT NULL AND am.authorId > ?)" +
                                 "                         )" +
                                 "                         AND" +
                                 "                         (" +
                                 "                             ? = -1 OR am.ts <= ?" +
                                 "                         )" +
                                 "                      ORDER BY am.ts, am.authorId ASC LIMIT ?";
    /**
     * Page size, used as the query's LIMIT; it is read from the startup properties once, when each
     * instance is built.
     */
    private final int maxContacts = StartupProperties.getInstance().getMaxNumberOfContacts();

    /**
     * Null means the query has no upper bound on ts.
     */
    private final Instant activeUntil;

    /**
     * Shared instance with no active window, so it reads every migration row.
     */
    public static final Collection<ChangeTrackingStrategy> DEFAULT_STRATEGIES = Collections.singletonList(new AuthorMigrationStrategy(null));

    /**
     * A positive deletionTime marks the author as deleted, and hasDoc is 1 when the left join
     * found an author_docs row.
     */
    private AuthorData mapAuthorData(ResultSet rs) throws SQLException {
        return new AuthorData(
                rs.getString("authorId"), rs.getString("email"), rs.getLong("deletionTime") > 0, rs.getLong("ts"), rs.getLong("hasDoc") > 0
        );
    }

    /**
     * Any cursor type other than these two gives null, which loadAuthors passes on as a null
     * result.
     */
    private AuthorMigrationCursor convertCursor(Cursor cursor) {
        if (cursor instanceof AuthorMigrationCursor) {
            return (AuthorMigrationCursor)cursor;
        }
        if (cursor instanceof SimpleCursor) {
            return AuthorMigrationCursor.from((SimpleCursor) cursor);
        }
        return null;
    }

    /**
     * Because of the ORDER BY, the last row holds the largest (ts, authorId) pair of the page.
     */
    private Optional<AuthorData> getLastAuthor(List<AuthorData> updatedAuthorsList) {
        return updatedAuthorsList.isEmpty() ? Optional.empty() : Optional.ofNullable(updatedAuthorsList.get(updatedAuthorsList.size() - 1));
    }

    @Override
    public UpdatedAuthors loadAuthors(Cursor originalCursor) throws SQLException {
        AuthorMigrationCursor cursor = convertCursor(originalCursor);
        if (cursor == null) { return null; }

        final String lastId = cursor.getId();
        // A cursor without an id has not paged yet; the query then drops its equal-timestamp
        // branch and matches only rows with ts strictly greater.
        final boolean initialRequest = lastId == null;

        final long lastMigrationTimestamp = cursor.getTimestamp();
        // The strategy no longer applies once the cursor starts past its active window
        if (initialRequest && activeUntil != null && activeUntil.toEpochMilli() < lastMigrationTimestamp) { return null; }

        final long tenantId = cursor.getTenantId();
        // The -1 sentinel matches the query's "? = -1" test, which turns the upper bound off.
        final long activeUntilTimestamp = activeUntil != null ? activeUntil.toEpochMilli() : -1;

        List<AuthorData> updatedAuthors = Collections.emptyList();

        try (ODBCAccess dbAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            // The parameters follow the placeholders in order: tenant, the cursor timestamp twice,
            // the cursor id twice, the upper bound twice, then the limit.
            updatedAuthors = dbAccess.QueryForList(
                    AUTHOR_MIGRATION_QUERY, this::mapAuthorData,
                    new Object[] { 
                        tenantId, lastMigrationTimestamp, lastMigrationTimestamp, lastId, lastId, activeUntilTimestamp, activeUntilTimestamp, maxContacts 
                    }
            );
        }//end try

        // A paging cursor that gets an empty page still yields a result; only a fresh cursor with
        // no rows counts as nothing to do.
        if (initialRequest && updatedAuthors.isEmpty()) { return null; }

        final Optional<AuthorData> lastAuthor = getLastAuthor(updatedAuthors);
        // On an empty page the timestamp jumps to Long.MAX_VALUE and the id becomes null, giving a
        // fresh cursor. On the next call, a set activeUntil is below that timestamp and returns
        // null at once; without one, the query finds nothing above it and the empty-result check
        // returns null.
        final long authorTimestamp = lastAuthor.map(AuthorData::getTimestamp).orElse(Long.MAX_VALUE);
        final String authorId = lastAuthor.map(AuthorData::getId).orElse(null);

        // Math.max keeps the cursor from ever moving back in time.
        final AuthorMigrationCursor nextCursor = new AuthorMigrationCursor(tenantId, Math.max(authorTimestamp, lastMigrationTimestamp), authorId);
        return new UpdatedAuthors(nextCursor, updatedAuthors);
    }//loadAuthors

    public AuthorMigrationStrategy(Instant activeUntil) {
        this.activeUntil = activeUntil;
    }
}//class AuthorMigrationStrategy
