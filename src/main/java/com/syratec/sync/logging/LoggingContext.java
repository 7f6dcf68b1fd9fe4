/*
 * Copies a processor's domain id, tenant or partition id and ZooKeeper URL into the log4j
 * ThreadContext of the current thread, so log lines written on that thread can include them.
 * clearAllContext removes every entry on that thread. Entries are keyed by the short code of each
 * Field constant, and the value repeats that code after a leading space. For example, domain 7 is
 * stored under "DID" as " DID:7".
 */
package com.syratec.sync.logging;

import org.apache.logging.log4j.ThreadContext;

public class LoggingContext {

    /**
     * Each constant's name field holds the key used in ThreadContext.
     */
    private enum Field {
        PROCESS_TYPE("PT"),
        DOMAIN_ID("DID"),
        TENANT_ID("TID"),
        PARTITION_ID("PID"),
        CONTACT_ID("CID"),
        ZOOKEEPER_URL("ZURL");

        public final String name;

        Field(String name) {
            this.name = name;
        }
    }

    /**
     * A null processor leaves the context unchanged; this variant sets the partition id where the
     * other sets the tenant id.
     */
    public static void injectVccSyncProcessorLoggingContext(IVccSyncProcessorLoggingContext vccSyncProcessor) {
        if (vccSyncProcessor == null) {
            return;
        }
        setLogContext(Field.DOMAIN_ID, " " + Field.DOMAIN_ID.name + ":" + vccSyncProcessor.getDomainId());
        setLogContext(Field.PARTITION_ID, " " + Field.PARTITION_ID.name + ":" + vccSyncProcessor.getPartitionId());
        setLogContext(Field.ZOOKEEPER_URL, " " + Field.ZOOKEEPER_URL.name + ":" + vccSyncProcessor.getZooKeeperURL());
    }

    public static void injectSoldaRexProcessorLoggingContext(ISoldaRexProcessorLoggingContext soldaRexProcessor) {
        if (soldaRexProcessor == null) {
            return;
        }
        setLogContext(Field.DOMAIN_ID, " " + Field.DOMAIN_ID.name + ":" + soldaRexProcessor.getDomainId());
        setLogContext(Field.TENANT_ID, " " + Field.TENANT_ID.name + ":" + soldaRexProcessor.getTenantId());
        setLogContext(Field.ZOOKEEPER_URL, " " + Field.ZOOKEEPER_URL.name + ":" + soldaRexProcessor.getZooKeeperURL());
    }

    /**
     * Skips null or blank values. Callers pass the label as part of the value, so a null getter
     * result still arrives as text like " DID:null" and is stored.
     */
    private static void setLogContext(Field key, Object value) {
        if (key == null || value == null || value.toString().trim().isEmpty()) {
            return;
        }
        ThreadContext.put(key.name, value.toString());
    }

    public static void clearAllContext() {
        ThreadContext.clearAll();
    }

}
