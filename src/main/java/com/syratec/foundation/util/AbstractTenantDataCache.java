/*
 * Resolves a tenant name to its id, storing each answer per instance so a given name reaches the
 * database once. The lookup reads a non-deleted tenant row. When the instance was built with
 * checkEnabled, the id is also mapped through IDConvertor to a domain id, and that tenant's
 * enabled flag is checked in the second database. A missing, negative or disabled tenant yields
 * -1.
 */
package com.syratec.foundation.util;

import com.syratec.db.ODBCAccessFactory;
import com.re.common.ODBCAccess;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Caches tenant ids by tenant name to avoid repeated database lookups.
 */
public class AbstractTenantDataCache {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractTenantDataCache.class);
    private static final long UNKNOWN_TENANT_ID = -1;
    /**
     * Unknown and disabled results (-1) are stored as well, so they are not retried for the life
     * of the instance.
     */
    private final Map<String, Long> tenantIdMap = new HashMap<>();
    private final boolean checkEnabled;

    protected AbstractTenantDataCache(boolean checkEnabled) {
        this.checkEnabled = checkEnabled;
    }

    public long getTenantId(String tenantName) {
        return tenantIdMap.computeIfAbsent(tenantName, this::readTenantId);
    }

    private long readTenantId(String tenantName) {
        Long id = null;

        try (final ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {
            id = odbcAccess.Query("SELECT id FROM tenants WHERE name = ? AND deletionTime = 0",
                  r -> r.getLong("id"), tenantName);
        } catch (SQLException e) {
            LOGGER.error("Exception in getting tenantId from tenantName [{}]", tenantName, e);
        }

        // A SQLException leaves id null, so query errors also end up as -1 and are stored like any
        // other result.
        if (id == null || id < 0) {
            id = UNKNOWN_TENANT_ID;
        } else if (checkEnabled) {
            if (!isEnabled(IDConvertor.getInstance().getVCCDomainId(id))) {
                LOGGER.info("Tenant [{}] is disabled", tenantName);
                id = UNKNOWN_TENANT_ID;
            }
        }

        return id;
    }

    private boolean isEnabled(Long vccId) {
        if (vccId != null && vccId > 0L) {
            boolean result = false;
            try (final ODBCAccess odbcAccess = ODBCAccessFactory.createVccMain()) {
                // Bit 0 of flags marks the tenant disabled: flags 5 has bit 0 set and gives
                // enabled false, while flags 4 gives true. A null result counts as disabled.
                result = Boolean.TRUE.equals(odbcAccess.Query("SELECT (t.flags & (1 << 0) = 0) as enabled " +
                            "FROM tenant t " +
                            "LEFT JOIN partition_domains p ON p.partition_fk = t.id " +
                            "WHERE p.domain_fk = ?", r -> r.getBoolean("enabled"), vccId));
            } catch (SQLException e) {
                LOGGER.error("Exception in getting tenantId from tenantName [{}]", vccId, e);
            }
            return result;
        } else {
            return false;
        }
    }
}
