package com.syratec.foundation.model;

import lombok.Data;

/**
 * Data Object Class for composite keys (tenantId, X)
 */
@Data
public class CompositeKey<T> {
    private final long tenantId;
    private final T objectId;

    public CompositeKey(long tenantId, T objectId) {
        this.tenantId = tenantId;
        this.objectId = objectId;
    }
}
