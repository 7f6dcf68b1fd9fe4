/*
 * Gives each Restlet request its own tenant data cache, created on first get() and stored as a
 * request attribute, so calls within one request share it and every new request starts with a
 * fresh one.
 */
package com.renbelio.HFNReports;

import com.syratec.foundation.util.AbstractTenantDataCache;

import org.restlet.Request;

class TenantDataCache extends AbstractTenantDataCache {
    private static final String ATTRIBUTE_NAME = TenantDataCache.class.getName();

    private TenantDataCache() {
        super(true);
    }

    static TenantDataCache get() {
        return (TenantDataCache) Request.getCurrent().getAttributes().computeIfAbsent(ATTRIBUTE_NAME, unused -> new TenantDataCache());
    }
}
