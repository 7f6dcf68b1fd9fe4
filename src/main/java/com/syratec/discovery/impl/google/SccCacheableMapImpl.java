/*
 * Keeps a size-capped cache of virtual endpoints keyed by endpoint key, and entries expire a fixed
 * time after they are written. The constructor builds a Guava LoadingCache whose loader calls
 * createHost, which hands the key to the discovery client. getCacheVirtualEndpoint reads through
 * the cache, so a miss triggers that load. Any failure is logged and turned into a null result.
 */
package com.syratec.discovery.impl.google;

import com.syratec.discovery.EndpointKey;
import com.syratec.discovery.ISccCacheableMap;
import com.syratec.discovery.ISccDiscoveryService;
import com.syratec.discovery.VirtualEndpoint;
import com.syratec.discovery.impl.SccServiceDiscoveryClient;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SccCacheableMapImpl implements ISccCacheableMap<VirtualEndpoint> {
	private LoadingCache<EndpointKey, VirtualEndpoint> hostMap;
	private static LoggerI LOGGER = Log4jImp.getInstance();
	/**
	 * Static but assigned in every constructor call, so all instances share the client created
	 * most recently.
	 */
	private static ISccDiscoveryService sccDiscoverySvc;

	List<String> list = new ArrayList<>();

	public SccCacheableMapImpl(int svcUpdateRetrivalDelay, int maxCacheThreadNumber) {
		sccDiscoverySvc = new SccServiceDiscoveryClient();

		// maximumSize caps the number of cached keys at maxCacheThreadNumber, and expiry is in
		// minutes: with a delay of 5, a key loaded at time t is fetched again on the first get
		// after t+5 minutes.
		hostMap = CacheBuilder.newBuilder().concurrencyLevel(4).maximumSize(maxCacheThreadNumber)
				.expireAfterWrite(svcUpdateRetrivalDelay, TimeUnit.MINUTES)
				.build(new CacheLoader<EndpointKey, VirtualEndpoint>() {
					@Override
					public VirtualEndpoint load(EndpointKey entry) {
						return createHost(entry);
					}
				});
	}

	@Override
	public VirtualEndpoint getCacheVirtualEndpoint(EndpointKey entry) {
		VirtualEndpoint virtualEndpoint;
		try {
			// On a miss this blocks while the loader runs, and concurrent callers for the same key
			// wait for that single load.
			virtualEndpoint = hostMap.get(entry);
			return virtualEndpoint;
		} catch (Exception ex) {
			// A loader exception, or a null from the loader (which Guava rejects), lands here;
			// failed loads are not cached, so the next call for the key retries.
			LOGGER.exception(ex, "Exception in retrieving the SCC cluster enpoint for %s", entry);
		}
		return null;
	}

	private VirtualEndpoint createHost(EndpointKey entry) {
		LOGGER.debug("%s - Adding new virtual endpoint for entry[%s]", Thread.currentThread().getName(), entry);
		return this.getClusterEndpointByTenantId(entry);
	}

	private VirtualEndpoint getClusterEndpointByTenantId(EndpointKey entry) {
		return sccDiscoverySvc.getClusterEndpointByTenantId(entry);
	}

}
