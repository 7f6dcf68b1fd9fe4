/*
 * Reads one page of authors for a tenant, ordered by modification time and id, and returns it with
 * a cursor placed after the last row. Modification times leave the database as epoch milliseconds
 * and come back into the query through FROM_UNIXTIME, so cursor timestamps stay in milliseconds
 * throughout. An activeFrom instant sets the earliest time a fresh cursor may start from. Unlike
 * the migration strategy, there is no upper bound, so a paging cursor keeps being polled even
 * after an empty page.
 */
package com.soldarex.strategies.authormodification;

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

public class AuthorModificationStrategy implements ChangeTrackingStrategy {

    // Keyset pagination over (modificationTime, id); timestamps are passed in epoch milliseconds
    private static final String UPDATED_AUTHORS_QUERY = "SELECT a.id, a.email, a.deletionTime, UNIX_TIMESTAMP(a.modificationTime) * 1000 AS modificationTime, IF(ad.author_id IS NULL, 0, 1) hasDoc " +
                                                        "                      FROM author a " +
                                                        "                      LEFT JOIN author_docs ad on a.id = ad.author_id AND ad.tenant_id = a.tenantId " +
                                                        "                      WHERE " +
                                                        "                          a.tenantId = ? " +
                                                        "                          AND " +
                                                        "                          (" +
                                                        "                             (a.modificationTime > FROM_UNIXTIME(? / 1000))" +
                                                        "                             OR " +
                                                        "                             (a.modificationTime = FROM_UNIXTIME(? / 1000) AND ? IS NOT NULL AND a.id > ?)" +
                                                        "                         )" +
                                                        "                      ORDER BY a.modificationTime, a.id ASC LIMIT ?";

    /**
     * Page size for the query's LIMIT, read once per instance.
     */
    private final int maxContacts = StartupProperties.getInstance().getMaxNumberOfContacts();

    private final Instant activeFrom;

    /**
     * With Instant.EPOCH the activation time is 0 ms, and the clamp condition can never hold, so
     * this shared instance reads from wherever the cursor points.
     */
    public static final Collection<ChangeTrackingStrategy> DEFAULT_STRATEGIES = Collections.singletonList(new AuthorModificationStrategy(Instant.EPOCH));

    /**
     * Row mapping matches the migration strategy, but the id column is read as "id" and the
     * timestamp comes from the millisecond alias.
     */
    private AuthorData mapAuthorData(ResultSet rs) throws SQLException {
        return new AuthorData(
            rs.getString("id"), rs.getString("email"), rs.getLong("deletionTime") > 0, rs.getLong("modificationTime"), rs.getLong("hasDoc") > 0
        );
    }

    /**
     * Cursors of any other type give null, and loadAuthors returns that null.
     */
    private AuthorModificationCursor convertCursor(Cursor cursor) {
        if (cursor instanceof AuthorModificationCursor) { return (AuthorModificationCursor)cursor; }

        if (cursor instanceof SimpleCursor) { return AuthorModificationCursor.from((SimpleCursor) cursor); }
        return null;
    }

    private Optional<AuthorData> getLastAuthor(List<AuthorData> updatedAuthorsList) {
        return updatedAuthorsList.isEmpty() ? Optional.empty() : Optional.ofNullable(updatedAuthorsList.get(updatedAuthorsList.size() - 1));
    }

    @Override
    public UpdatedAuthors loadAuthors(Cursor originalCursor) throws SQLException {
        AuthorModificationCursor cursor = convertCursor(originalCursor);
        if (cursor == null) { return null; }

        final String lastId = cursor.getId();
        // With no id, the query's equal-time branch is off, so only rows strictly newer than the
        // timestamp match.
        final boolean initialRequest = lastId == null;

        long lastModificationTimestamp = cursor.getTimestamp();
        // Example: with activeFrom at 5000 ms, a fresh cursor at 2000 is moved to 5000. A fresh
        // cursor at 0 is left alone and reads from the start.
        final long activationTimestamp = activeFrom.toEpochMilli();
        // A fresh cursor older than the activation time starts from the activation time
        if (initialRequest && 0 < lastModificationTimestamp && lastModificationTimestamp < activationTimestamp) {
            lastModificationTimestamp = activationTimestamp;
        }

        final long tenantId = cursor.getTenantId();

        List<AuthorData> updatedAuthors = Collections.emptyList();

        try (ODBCAccess dbAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            // The parameters follow the placeholders in order: tenant, the timestamp twice, the id
            // twice, then the limit.
            updatedAuthors = dbAccess.QueryForList(
                    UPDATED_AUTHORS_QUERY, this::mapAuthorData,
                    new Object[] {
                        tenantId, lastModificationTimestamp, lastModificationTimestamp, lastId, lastId, maxContacts
                    }
            );
        }//end try

        // Only a fresh cursor with no rows returns null; paging cursors always get a result, even
        // an empty one.
        if (initialRequest && updatedAuthors.isEmpty()) { return null; }

        final Optional<AuthorData> lastAuthor = getLastAuthor(updatedAuthors);
        // An empty page on a paging cursor keeps the current timestamp and id, so the next call
        // resumes from the same position.
        final long authorTimestamp = lastAuthor.map(AuthorData::getTimestamp).orElse(lastModificationTimestamp);
        final String authorId = lastAuthor.map(AuthorData::getId).orElse(lastId);

        // Math.max stops the cursor from going backwards, for example when the clamped start is
        // later than the last row found.
        AuthorModificationCursor nextCursor = new AuthorModificationCursor(tenantId, Math.max(authorTimestamp, lastModificationTimestamp), authorId);
        return new UpdatedAuthors(nextCursor, updatedAuthors);
    }

    public AuthorModificationStrategy(Instant activeFrom) {
        this.activeFrom = activeFrom;
    }
}//class AuthorModificationStrategy
