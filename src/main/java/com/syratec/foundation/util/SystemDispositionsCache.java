/*
 * Looks up the names of system dispositions, which are stored with tenantId -1, through a
 * singleton Guava LoadingCache keyed by disposition id. getDispositionName rejects null ids and
 * ids outside -2000..-1000 before it touches the cache, so only that range is ever loaded. It also
 * turns every failure into null.
 */
package com.syratec.foundation.util;

import com.syratec.db.ODBCAccessFactory;
import com.syratec.foundation.env.Environment;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.re.common.ODBCAccess;

import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SystemDispositionsCache {

    // 15 minutes
    private static final int DEFAULT_EXPIRATION_INTERVAL = 900;

    private static final Logger LOGGER = LoggerFactory.getLogger(SystemDispositionsCache.class);

    private static final SystemDispositionsCache INSTANCE = new SystemDispositionsCache();

    private final LoadingCache<Long, String> systemDispositions;

    private SystemDispositionsCache() {
        final var dispositionCacheLoader = new CacheLoader<Long, String>() {
            @Override
            public String load(final Long dispositionId) throws Exception {
                try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {
                    // When no row is found, name is null. Throwing NoSuchElementException keeps
                    // null away from Guava, since a CacheLoader may not return null, and failed
                    // loads are not cached.
                    final var name = odbcAccess.Query("SELECT disposition FROM dispositions WHERE id = ? AND tenantId = -1 AND deletionTime = 0",
                            r -> r.getString("disposition"), dispositionId);
                    if (name != null) {
                        return name;
                    }
                }
                throw new NoSuchElementException(String.valueOf(dispositionId));
            }
        };
        this.systemDispositions = CacheBuilder.newBuilder()
                                              .refreshAfterWrite(getCacheExpirationInterval(), TimeUnit.SECONDS)
                                              .build(dispositionCacheLoader);
    }

    private static int getCacheExpirationInterval() {
        return Integer.parseInt(Environment.getInstance().getProperty(
                "com.syratec.scc.legacy.SystemDispositionsCache.expirationInterval", DEFAULT_EXPIRATION_INTERVAL));
    }

    public static SystemDispositionsCache getInstance() {
        return INSTANCE;
    }

    public String getDispositionName(final Long dispositionId) {
        if (dispositionId == null) {
            LOGGER.debug("Disposition id is null");
            return null;
        }

        // The range includes both ends: -1000 and -2000 are looked up, while -999 or -2001 return
        // null at once.
        if (dispositionId < -2000 || dispositionId > -1000) {
            LOGGER.debug("Not a system disposition");
            return null;
        }

        try {
            return systemDispositions.get(dispositionId);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return null;
        }
    }
}
