/*
 * Supplies the tenant, domain and ZooKeeper URL that LoggingContext puts into the thread's log
 * context.
 */
package com.syratec.sync.logging;

public interface ISoldaRexProcessorLoggingContext {
    Long getTenantId();
    Long getDomainId();
    String getZooKeeperURL();
}
