/*
 * A single daemon thread calls cleanUp on every registered cache once a minute, starting one
 * minute after class initialization. This evicts expired entries and runs their removal listeners
 * even when a cache gets no traffic. The copy-on-write list lets caches register while the task is
 * iterating.
 */
package com.syratec.db;

import com.google.common.cache.Cache;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Periodically runs manual cleanup of the registered caches.
 */
final class CacheCleaner
{
    private static final Collection<Cache<?,?>> caches = new CopyOnWriteArrayList<>();
    private static final ScheduledExecutorService executorService =
            Executors.newSingleThreadScheduledExecutor(
                    new ThreadFactoryBuilder()
                        .setDaemon(true)
                        .setNameFormat("BaseConnectionManager-cache-cleaner-%d")
                        .build());

    static
    {
        executorService.scheduleWithFixedDelay(() -> caches.forEach(Cache::cleanUp), 1, 1, TimeUnit.MINUTES);
    }

    private CacheCleaner() { }

    static void addCache(Cache<?,?> cache) { caches.add(cache); }
}
