/*
 * Runs a background loop that calls updateChanges on each tenant assigned to this thread, then
 * sleeps ten seconds. Other threads add and remove tenants in a ConcurrentHashMap while the loop
 * reads it. The loop keeps going while the volatile alive flag is true.
 */
package com.dalvetec.utils;

import com.dalvetec.data.Tenant;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WorkerThread extends Thread {

    private int threadId;
    private volatile boolean alive; // set to false to shut down this worker thread

    private final static int THREAD_SLEEPTIME_MS = 10000;

    private Map<Long, Tenant> mapOfTenantsToHandle = null;


    private final static Logger LOGGER = LogManager.getLogger(WorkerThread.class);


    public WorkerThread(int id) {
        LOGGER.debug("Creating thread with id [{}]", id);
        this.mapOfTenantsToHandle = new ConcurrentHashMap<Long, Tenant>();
        alive = true;
        this.threadId = id;
        setName("T_" + id);
    }

    /**
     * A null tenantId is ignored. A null pTenant makes ConcurrentHashMap throw
     * NullPointerException, which the empty catch swallows, so the tenant is not added although
     * alive has already been set to true.
     */
    public void addTenant(Long tenantId, Tenant pTenant) {
        try {
            if (tenantId == null)
                return;

            alive = true;
            mapOfTenantsToHandle.put(tenantId, pTenant);
        } catch (Exception e) {
        }
    }

    public void removeTenant(Long tenantId) {
        if (tenantId == null)
            return;

        mapOfTenantsToHandle.remove(tenantId);
    }

    @Override
    public void run() {
        while (alive) {
            processAllTenants();

            try {
                // The gap between the starts of two passes is the processing time plus this sleep,
                // so 3 s of work gives about 13 s.
                Thread.sleep(THREAD_SLEEPTIME_MS);
            } catch (InterruptedException e) {
                // An interrupt only cuts the sleep short and is logged; the loop carries on while
                // alive is true.
                LOGGER.debug("threadId[{}] - InterruptedException mapOfTenantsToHandle size: {}",
                    Thread.currentThread().getName(), mapOfTenantsToHandle.size());
            }
        }
    }

    private void processAllTenants() {
        LOGGER.debug("Tenant count per thread:{}", mapOfTenantsToHandle.size());
        // Load modifications for all tenants handled by this thread
        long ts = System.currentTimeMillis();

        // Iteration is weakly consistent: tenants added or removed during a pass may or may not be
        // visited, and no ConcurrentModificationException is thrown.
        for (Map.Entry<Long, Tenant> value : mapOfTenantsToHandle.entrySet()) {
            try {
                Tenant lvTenant = value.getValue();
                if (lvTenant == null) {
                    continue;
                }

                lvTenant.updateChanges();
            } catch (Exception e) {
                // Each tenant's failure is logged and the loop moves on, so one failing tenant
                // does not stop the others.
                LOGGER.error("Exception loadTenantsModifications()", e);
            }
        }
        // The size is read again here, so it may differ from the number of tenants actually
        // processed.
        LOGGER.debug("Processing time for {} tenant: {}ms", mapOfTenantsToHandle.size(), (System.currentTimeMillis() - ts));

    }

    public int getThreadId() {
        return threadId;
    }

    public void setThreadId(int threadId) {
        this.threadId = threadId;
    }

}
