/*
 * Unchecked discovery exception whose message names the tenant id and service key, and points to
 * the tenant's cluster configuration.
 */
package com.syratec.discovery.exception;

public class EndpointNotFoundException extends SccDiscoveryException {
    private static final long serialVersionUID = -882023583514517062L;

    public EndpointNotFoundException(long tenantId, String serviceKey) {
        super(String.format(
                "SCC cluster endpoint not found for tenantId[%d] serviceKey[%s]. Please check the cluster configuration in SAT tool for this tenant.",
                tenantId, serviceKey));
    }
}
