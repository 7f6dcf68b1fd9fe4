/*
 * Unchecked discovery exception whose message records the domain id and service key that could not
 * be resolved.
 */
package com.syratec.discovery.exception;

public class DomainNotFoundException extends SccDiscoveryException {

    private static final long serialVersionUID = -4451645774110964652L;

    public DomainNotFoundException(long domainId, String serviceKey) {
        super(String.format("Domain not found for domainId[%d] serviceKey[%s]", domainId, serviceKey));
    }
}
