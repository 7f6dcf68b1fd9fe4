package com.soldarex.strategies.authormodification;

import com.soldarex.strategies.Cursor;
import com.soldarex.strategies.SimpleCursor;

import lombok.Data;

/**
 * Keyset position (timestamp, author id) of the author modification strategy within one tenant; a null id
 * means no page has been read yet from this timestamp.
 */
@Data
public class AuthorModificationCursor implements Cursor {
    private final long tenantId;
    private final long timestamp;
    private final String id;

    public AuthorModificationCursor(long tenantId, long timestamp, String id) {
        this.tenantId = tenantId;
        this.timestamp = timestamp;
        this.id = id;
    }

    /**
     * The null id makes AuthorModificationStrategy treat the next call as an initial request,
     * which can raise its timestamp to activeFrom.
     */
    public static AuthorModificationCursor from(SimpleCursor cursor) {
        return new AuthorModificationCursor(cursor.getTenantId(), cursor.getTimestamp(), null);
    }
}
