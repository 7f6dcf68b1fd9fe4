package com.syratec.foundation.util;

import com.syratec.foundation.service.TenantService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

/**
 * SCC <-> VCC ID conversion requires a database request.
 * This class caches read IDs in internal Maps and based on these maps
 * it provides information about corresponding ids in opposite side (VCC or SCC respectively)
 */
public class IDConvertor {
    /**
     * -1 stands for "no id" inside the maps, because ConcurrentHashMap cannot store null values.
     */
    private static final Long NULL_ID = -1L;

    private final Map<Long /*SCC*/, Long /*VCC*/> sccTenantId2VccTenantId = new ConcurrentHashMap<>();
    private final Map<Long /*SCC*/, Long /*VCC*/> sccTenantId2VccPartitionId = new ConcurrentHashMap<>();
    private final Map<Long /*VCC*/, Long /*SCC*/> vccTenantId2SccTenantId = new ConcurrentHashMap<>();
    private final Map<Long /*VCC*/, Long /*SCC*/> vccPartitionId2SccTenantId = new ConcurrentHashMap<>();

    public static final IDConvertor INSTANCE = new IDConvertor();

    public static IDConvertor getInstance() {
        return INSTANCE;
    }

    private static long maskNull(Long id) {
        return id != null ? id : NULL_ID;
    }

    private static Long unmaskNull(Long id) {
        return (NULL_ID.equals(id)) ? null : id;
    }

    private static long compute(Long key, Map<Long, Long> cacheMap, UnaryOperator<Long> function) {
        // computeIfAbsent does not store a null result, so an id that maps to -1 is not cached and
        // is looked up again on the next call. A null key makes ConcurrentHashMap throw, and a
        // lookup that fails inside TenantService yields -1 without an exception.
        return maskNull(cacheMap.computeIfAbsent(key, k -> unmaskNull(function.apply(k))));
    }

    public long getVCCDomainId(Long tenantId) {
        return compute(tenantId, sccTenantId2VccTenantId, TenantService::getDomainIdFromTenantId);
    }

    public long getVCCPartitionId(Long tenantId) {
        return compute(tenantId, sccTenantId2VccPartitionId, TenantService::getPartitionIdFromTenantId);
    }

    public long getSCCTenantId(Long domainId) {
        return compute(domainId, vccTenantId2SccTenantId, TenantService::getTenantIdFromDomainId);
    }

    public long getSCCTenantIdFromPartitionId(Long partitionId) {
        return compute(partitionId, vccPartitionId2SccTenantId, TenantService::getTenantIdFromPartitionId);
    }
}
