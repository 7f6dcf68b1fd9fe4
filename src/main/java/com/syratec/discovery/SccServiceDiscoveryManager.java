/*
 * Process-wide entry point for endpoint lookups. It owns one cache map, built when the singleton
 * is first created, and sends every request through it. Cache failures are logged and turned into
 * null, so callers only have to handle a missing endpoint.
 */
package com.syratec.discovery;

import com.syratec.discovery.impl.google.SccCacheableMapImpl;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

public final class SccServiceDiscoveryManager {
	private static LoggerI LOGGER = Log4jImp.getInstance();
	private ISccCacheableMap<VirtualEndpoint> sccCacheMap = null;
	/**
	 * Passed as the first SccCacheableMapImpl constructor argument; its effect is set by that
	 * class.
	 */
	private static final int EXPIRED_MIN = 1;
	/**
	 * Passed as the second SccCacheableMapImpl constructor argument.
	 */
	private static final int NUM_OF_ENTRY = 1000;

	private SccServiceDiscoveryManager() {
		LOGGER.debug("%s - Initializing SCC Discovery Manager...", Thread.currentThread().getName());
		this.sccCacheMap = new SccCacheableMapImpl(EXPIRED_MIN, NUM_OF_ENTRY);
	}

	/**
	 * Holder idiom: the JVM builds INSTANCE, and with it the cache, on the first getInstance call,
	 * and class initialization makes that creation thread-safe without locking.
	 */
	private static class SingletonHolder {

		public static final SccServiceDiscoveryManager INSTANCE = new SccServiceDiscoveryManager();
	}

	public static SccServiceDiscoveryManager getInstance() {
		return SingletonHolder.INSTANCE;
	}

	/**
	 * Get the base URL for a SCC cluster service
	 * 
	 * @param endpoint
	 */
	public String getEndpointUrl(EndpointKey endpoint) {
		VirtualEndpoint virtualEndpoint = getClusterEndpointByTenantId(endpoint);
		// Null covers both a cache miss and a cache exception swallowed by
		// getClusterEndpointByTenantId.
		if (virtualEndpoint != null) {
			return virtualEndpoint.getBaseUrl();
		}
		LOGGER.debug("No SCC cluster endpoint found for %s", endpoint);
		return null;
	}

	/**
	 * Get the VirtualEndpoint for a SCC cluster service.
	 * 
	 * @param endpoint
	 */
	public VirtualEndpoint getClusterEndpointByTenantId(EndpointKey endpoint) {
		VirtualEndpoint virtualEndpoint = null;
		// Any exception from the cache, including one raised while it loads a missing entry, is
		// logged here and becomes a null result.
		try {
			virtualEndpoint = sccCacheMap.getCacheVirtualEndpoint(endpoint);
		} catch (Exception e) {
			LOGGER.exception(e, "Exception in retrieving the SCC cluster enpoint for %s", endpoint);
		}
		return virtualEndpoint;
	}
}
