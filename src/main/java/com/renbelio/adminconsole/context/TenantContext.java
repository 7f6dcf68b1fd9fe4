/*
 * Carries the tenant access rights for one Restlet request, stored as an attribute of the current
 * request under the class's full name. One of the static initializers must run on the request's
 * thread before get is called, or get throws IllegalStateException. The sysadmin and sync-user
 * initializers both grant access to every tenant, while the admin initializer binds the context to
 * one tenant name and id. The checkTenantAccess overloads then gate each requested tenant and end
 * in a 403 Forbidden ResourceException on any refusal.
 */
package com.renbelio.adminconsole.context;

import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import org.restlet.Request;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;

public class TenantContext {

    private static final LoggerI LOGGER = Log4jImp.getInstance();
    private static final String ATTRIBUTE_NAME = TenantContext.class.getName();

    private final boolean canAccessAllTenants;
    private final String tenantName;
    private final Long tenantId;

    public TenantContext(boolean canAccessAllTenants, 
            String tenantName, Long tenantId) {
        super();
        this.canAccessAllTenants = canAccessAllTenants;
        this.tenantName = tenantName;
        this.tenantId = tenantId;
    }

    /**
     * Request.getCurrent() is the request bound to the calling thread, so this works only while a
     * request is being handled; the previous attribute value returned by put is ignored by every
     * caller.
     */
    private static Object setTenantContext(TenantContext tc) {
        return Request.getCurrent().getAttributes().put(ATTRIBUTE_NAME, tc);
    }

    /**
     * The null name and -1 id are never compared, because canAccessAllTenants makes both
     * checkTenantAccess overloads return early.
     */
    public static void initializeSysadminContext() {
        // can access any resource
        setTenantContext(new TenantContext(true, null, -1L));
    }

    public static void initializeSyncUserContext() {
        // can access any resource
        setTenantContext(new TenantContext(true, null, -1L));
    }

    public static void initializeAdminContext(String tenantName, Long tenantId) {
        setTenantContext(new TenantContext(false, tenantName, tenantId));
    }

    public static final TenantContext get(Request request) {
        TenantContext result = (TenantContext) request.getAttributes().get(ATTRIBUTE_NAME);
        if (result == null) {
            throw new IllegalStateException("Tenant context is unavailable");
        }
        return result;
    }

    public boolean isSysadmin() {
        return canAccessAllTenants;
    }

    /**
     * A null request tenant is refused even for all-tenant contexts, because that check comes
     * first; for an admin bound to "t1", "t1" passes and "t2" gets 403.
     */
    public void checkTenantAccess (String requestTenant) {
        if (requestTenant == null) {
            LOGGER.error("Request tenant name is null");
            throwInvalidAccessException();
        }

        if (this.canAccessAllTenants) {
            return;
        }

        if (this.tenantName == null) {
            LOGGER.error("Tenant name is null");
            throwInvalidAccessException();
        }

        if (!this.tenantName.equals(requestTenant)) {
            LOGGER.error("User does not have permissions to access tenant: %s", requestTenant);
            throwInvalidAccessException();
        }
    }

    public void checkTenantAccess (Long requestTenantId) {
        if (requestTenantId == null) {
            LOGGER.error("Request tenant id is null");
            throwInvalidAccessException();
        }

        if (this.canAccessAllTenants) {
            return;
        }

        if (this.tenantId == null) {
            LOGGER.error("Tenant id is null");
            throwInvalidAccessException();
        }

        if (!requestTenantId.equals(this.tenantId)) {
            LOGGER.error("User does not have permissions to access tenant: %d", requestTenantId);
            throwInvalidAccessException();
        }
    }

    /**
     * Always throws, which is what keeps the checks above from going on to tenantName.equals or
     * requestTenantId.equals after a refused case.
     */
    private void throwInvalidAccessException() {
        throw new ResourceException(Status.CLIENT_ERROR_FORBIDDEN);
    }

}
