package com.syratec.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.re.common.LocalHost;
import com.syratec.db.Five9DBAccessSvc;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Service discovery as an outside host calls it (README), against db/: testdomain's primary farm has an SIS
 * cluster on port 8443 and an SGS cluster on port 8080, both in the data center of the domain's host.
 */
class SccServiceDiscoveryManagerTest {

    @BeforeAll
    static void host() {
        LocalHost.initializeTenantAccess();
        Five9DBAccessSvc.getInstance().init(LocalHost.vccMain(), 2, 1);
    }

    @Test
    void endpointUrlOfATenantsService() {
        SccServiceDiscoveryManager discovery = SccServiceDiscoveryManager.getInstance();
        assertEquals("https://sis.testfarm.localhost:8443", discovery.getEndpointUrl(new EndpointKey(1L, SccDiscoveryConstants.INTSVC_NAME)));
        assertEquals("http://sgs.testfarm.localhost:8080", discovery.getEndpointUrl(new EndpointKey(1L, SccDiscoveryConstants.SFGWSVC_NAME)));
        assertEquals("Social Gateway Service", discovery.getClusterEndpointByTenantId(new EndpointKey(1L, "SGS")).getServiceName());
        assertNull(discovery.getEndpointUrl(new EndpointKey(1L, SccDiscoveryConstants.NLPSVC_NAME)));    // no such cluster
        assertNull(discovery.getEndpointUrl(new EndpointKey(2L, "SIS")));    // othertenant's domain has no farm
        assertNull(discovery.getEndpointUrl(new EndpointKey(-42L, "SIS")));    // unknown tenant
    }
}
