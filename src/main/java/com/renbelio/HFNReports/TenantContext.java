/*
 * Holds which tenant a request may reach, stored as an attribute of the current Restlet request.
 * An initialize method must run earlier in the same request than get(), which otherwise throws
 * IllegalStateException. checkTenantAccess admits any tenant for a sysadmin context and only the
 * matching tenant id otherwise; each refusal is logged and thrown as a 403 ResourceException.
 */
package com.renbelio.HFNReports;

import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import org.restlet.Request;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;

public class TenantContext {
    private static final LoggerI LOGGER = Log4jImp.getInstance();
    private static final String ATTRIBUTE_NAME = TenantContext.class.getName();

    private final boolean canAccessAllTenants;
    private final Long tenantId;

    public TenantContext(boolean canAccessAllTenants, Long tenantId) {
        this.canAccessAllTenants = canAccessAllTenants;
        this.tenantId = tenantId;
    }

    private static Object setTenantContext(TenantContext tenantContext) {
        // Request.getCurrent() is the request bound to this thread; any earlier context is
        // replaced, and the old value is returned.
        return Request.getCurrent().getAttributes().put(ATTRIBUTE_NAME, tenantContext);
    }

    public static void initializeSysadminContext() {
        // The -1 id is never compared, because canAccessAllTenants returns before the id checks.
        setTenantContext(new TenantContext(true, -1L));
    }

    public static void initializeAdminContext(Long tenantId) {
        setTenantContext(new TenantContext(false, tenantId));
    }

    public static final TenantContext get() {
        Request request = Request.getCurrent();
        TenantContext tenantContext = (TenantContext) request.getAttributes().get(ATTRIBUTE_NAME);

        if (tenantContext == null) {
            throw new IllegalStateException("Tenant context is unavailable");
        }

        return tenantContext;
    }

    public void checkTenantAccess(String tenantName) {
        if (tenantName == null) {
            LOGGER.error("Request tenant name is null");
            throwInvalidAccessException();
        }

        // The name is resolved through the per-request cache; a null id from that lookup is
        // rejected by the overload.
        checkTenantAccess(TenantDataCache.get().getTenantId(tenantName));
    }

    public void checkTenantAccess(Long tenantId) {
        if (tenantId == null) {
            LOGGER.error("Request tenant id is null");
            throwInvalidAccessException();
        }

        // This runs after the null check, so even a sysadmin context rejects a null tenant id.
        if (canAccessAllTenants) {
            return;
        }

        // An admin context built with a null or non-positive id denies every tenant.
        if (this.tenantId == null || this.tenantId <= 0) {
            LOGGER.error("Tenant id is null, negative or zero");
            throwInvalidAccessException();
        }

        // equals compares the Long values, so 5L matches 5L even when the boxed objects differ.
        if (!tenantId.equals(this.tenantId)) {
            LOGGER.error("User does not have permissions to access tenant: %d", tenantId);
            throwInvalidAccessException();
        }
    }

    private void throwInvalidAccessException() {
        throw new ResourceException(Status.CLIENT_ERROR_FORBIDDEN);
    }

    public Long getTenantId() {
        return tenantId;
    }
}
