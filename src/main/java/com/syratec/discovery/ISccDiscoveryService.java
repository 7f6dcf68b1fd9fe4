/*
 * Declares the lookup that resolves an EndpointKey to a cluster VirtualEndpoint.
 */
package com.syratec.discovery;

public interface ISccDiscoveryService {

    public VirtualEndpoint getClusterEndpointByTenantId(EndpointKey endpointKey);
}
