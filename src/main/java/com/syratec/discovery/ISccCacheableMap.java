package com.syratec.discovery;

/**
 * Interface for map to hold and cache SCC cluster endpoints
 *
 * @param <T> type of the cached endpoint
 */
public interface ISccCacheableMap<T> {
    /**
     * Get virtual endpoint entry from cache
     * 
     * @param endpointKey
     */
    public T getCacheVirtualEndpoint(EndpointKey endpointKey);
}
