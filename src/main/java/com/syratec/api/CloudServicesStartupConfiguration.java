package com.syratec.api;

/**
 * Holds the cloud client settings read at startup. Timeouts are milliseconds and fall back to 60
 * seconds when unset or not positive, while connection and retry limits have no fallback and
 * default to 0.
 */
public class CloudServicesStartupConfiguration {
    /**
     * 60000 milliseconds, shared by all three timeout getters.
     */
    private static final int DEFAULT_TIMEOUT = 60 * 1000; /* 60 seconds */

    private String clientName;
    private long connectionTimeout;
    private long readTimeout;
    private long pooledConnectionTimeout;
    private int maxConnections;
    private int maxRetries;

    public long getConnectionTimeout() {
        // A stored 0 or -5 returns 60000, while 30000 returns 30000.
        return connectionTimeout > 0 ? connectionTimeout : DEFAULT_TIMEOUT;
    }

    public void setConnectionTimeout(long connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public long getReadTimeout() {
        return readTimeout > 0 ? readTimeout : DEFAULT_TIMEOUT;
    }

    /**
     * The parameter named requestTimeout is stored as the read timeout.
     */
    public void setReadTimeout(long requestTimeout) {
        this.readTimeout = requestTimeout;
    }

    public long getPooledConnectionTimeout() {
        return pooledConnectionTimeout > 0 ? pooledConnectionTimeout : DEFAULT_TIMEOUT;
    }

    public void setPooledConnectionTimeout(long pooledConnectionTimeout) {
        this.pooledConnectionTimeout = pooledConnectionTimeout;
    }

    public int getMaxConnections() {
        return maxConnections;
    }

    public void setMaxConnections(int maxConnections) {
        this.maxConnections = maxConnections;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }
}
