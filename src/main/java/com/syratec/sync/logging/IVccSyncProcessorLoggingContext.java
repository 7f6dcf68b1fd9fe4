/*
 * Supplies the partition, domain and ZooKeeper URL that LoggingContext puts into the thread's log
 * context.
 */
package com.syratec.sync.logging;

public interface IVccSyncProcessorLoggingContext {
    Long getPartitionId();
    Long getDomainId();
    String getZooKeeperURL();
}
