/*
 * Value object that pairs a tenant id with a service key and is compared field by field, so it can
 * serve as a map key.
 */
package com.syratec.discovery;

import java.util.Objects;

/**
 * Cache key of a virtual endpoint: one service (an SccDiscoveryConstants *_NAME) of one tenant.
 */
public class EndpointKey {
	private final Long tenantId;
	private final String serviceKey;

	public EndpointKey(Long tenantId, String serviceKey) {
		this.tenantId = tenantId;
		this.serviceKey = serviceKey;
	}

	public Long getTenantId() {
		return tenantId;
	}

	public String getServiceKey() {
		return serviceKey;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof EndpointKey)) {
			return false;
		}
		EndpointKey other = (EndpointKey) o;
		// Objects.equals lets either field be null; two keys with null tenants and the same
		// service key are equal.
		return Objects.equals(tenantId, other.tenantId) && Objects.equals(serviceKey, other.serviceKey);
	}

	@Override
	public int hashCode() {
		// Built from the same two fields as equals, so equal keys hash alike, as hash map lookups
		// require.
		return Objects.hash(tenantId, serviceKey);
	}

	@Override
	public String toString() {
		return "EndpointKey[" + serviceKey + ", tenant " + tenantId + "]";
	}
}
