/*
 * Cursor holding a final tenant id and timestamp; Lombok @Data supplies getters, equals, hashCode
 * and toString.
 */
package com.soldarex.strategies;

import lombok.Data;

@Data
public class SimpleCursor implements Cursor {
    private final long tenantId;
    private final long timestamp;

    public SimpleCursor(long tenantId, long timestamp) {
        this.tenantId = tenantId;
        this.timestamp = timestamp;
    }
}
