package com.soldarex.strategies.authormigration;

import com.soldarex.strategies.Cursor;
import com.soldarex.strategies.SimpleCursor;

import lombok.Data;

/**
 * Keyset position (timestamp, author id) of the author migration strategy within one tenant; a null id
 * means no page has been read yet from this timestamp.
 */
@Data
public class AuthorMigrationCursor implements Cursor {
    private final long tenantId;
    private final long timestamp;
    private final String id;

    public AuthorMigrationCursor(long tenantId, long timestamp, String id) {
        this.tenantId = tenantId;
        this.timestamp = timestamp;
        this.id = id;
    }

    /**
     * Starts a new position at the simple cursor's timestamp. The null id marks it as not yet
     * paged.
     */
    public static AuthorMigrationCursor from(SimpleCursor cursor) {
        return new AuthorMigrationCursor(cursor.getTenantId(), cursor.getTimestamp(), null);
    }
}
