/*
 * Translates between tenant ids and their domain or partition ids in both directions, each method
 * running one single-column lookup against the tenants table on a fresh connection from
 * ODBCAccessFactory.createSccMain(). Every method passes its row through longIdMapper and then
 * maskNull, so callers get a Long and never null. The value -1 stands for a null input, a failed
 * query or a non-positive stored id. Exceptions are logged and swallowed rather than thrown, so a
 * database outage looks the same as an unknown id.
 */
package com.syratec.foundation.service;

import com.syratec.db.ODBCAccessFactory;
import com.re.common.ODBCAccess;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TenantService {

    /**
     * Returned for any missing or unusable id; IDConvertor turns -1 back into null, so such
     * results are never stored in its caches and are looked up again next time.
     */
    private static final long DEFAULT_VALUE = -1;
    private static final Logger LOGGER = LoggerFactory.getLogger(TenantService.class);
    private static final String QRY_TENANT_FROM_DOMAIN_ID = "SELECT id from tenants where five9domainId=?";
    private static final String QRY_TENANT_FROM_PARTITION_ID = "SELECT id from tenants where five9partitionId=?";
    private static final String QRY_DOMAIN_FROM_TENANT_ID = "SELECT five9domainId from " + "tenants where id=?";
    private static final String QRY_PARTITION_FROM_TENANT_ID = "SELECT five9partitionId from tenants where id=?";

    private TenantService() {
    }

    /**
     * Reads the first column as a long; a SQL NULL comes back from getLong as 0, which maskNull
     * then turns into -1.
     */
    private static Long longIdMapper(ResultSet r) throws SQLException {
        return r.getLong(1);
    }

    /**
     * Accepts only positive ids: for example 42 passes through, while null, 0 and -5 all become
     * -1.
     */
    private static Long maskNull(Long l) {
        if (l != null && l > 0L) {
            return l;
        }

        return DEFAULT_VALUE;
    }

    //region VCC(VDN) to SCC IDS conversions

    public static Long getTenantIdFromDomainId(final Long domainId) {
        if (domainId == null) {
            return DEFAULT_VALUE;
        }

        // try-with-resources closes the connection even when Query throws, and the catch covers
        // failures both in opening the connection and in running the query.
        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {
            return maskNull(odbcAccess.Query(QRY_TENANT_FROM_DOMAIN_ID, TenantService::longIdMapper, domainId));
        } catch (Exception e) {
            LOGGER.error("Exception in fetching tenantId from domainId:", e);
        }

        return DEFAULT_VALUE;
    }

    public static Long getTenantIdFromPartitionId(final Long partitionId) {
        if (partitionId == null) {
            return DEFAULT_VALUE;
        }

        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {
            return maskNull(odbcAccess.Query(QRY_TENANT_FROM_PARTITION_ID, TenantService::longIdMapper, partitionId));
        } catch (Exception e) {
            LOGGER.error("Exception in fetching tenantId from partitionId:", e);
        }

        return DEFAULT_VALUE;
    }
    //endregion

    //region SCC to VCC ID conversions
    public static Long getDomainIdFromTenantId(final Long tenantId) {
        if (tenantId == null) {
            return DEFAULT_VALUE;
        }

        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {
            return maskNull(odbcAccess.Query(QRY_DOMAIN_FROM_TENANT_ID, TenantService::longIdMapper, tenantId));
        } catch (Exception e) {
            LOGGER.error("Exception in fetching domainId from tenantId:", e);
        }

        return DEFAULT_VALUE;
    }

    public static Long getPartitionIdFromTenantId(final Long tenantId) {
        if (tenantId == null) {
            return DEFAULT_VALUE;
        }

        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {
            return maskNull(odbcAccess.Query(QRY_PARTITION_FROM_TENANT_ID, TenantService::longIdMapper, tenantId));
        } catch (Exception e) {
            LOGGER.error("Exception in fetching domainId from tenantId:", e);
        }

        return DEFAULT_VALUE;
    }
    //endregion
}
