/*
 * Mutable holder of a service client's connection settings. Each setter stores its value as given,
 * with no range check, and each getter returns it. Without any setter call, the connect and read
 * timeouts are 10 s, pooled connections are kept 300 s, 5 connections are allowed per host and
 * retries are 0. Values are counts or seconds, as their names say.
 */
package com.syratec.service.client.config;

/**
 * Connection settings of a service client. Unset values keep the OkHttp defaults.
 */
public class HttpClientConfig {
    private int connectionTimeOutInSeconds = 10;
    private int readTimeOutInSeconds = 10;
    private int pooledConnectionTimeOutInSeconds = 300;
    private int maxConnectionsPerHost = 5;
    private int maxRetries = 0;

    public int getConnectionTimeOutInSeconds() {
        return connectionTimeOutInSeconds;
    }

    public void setConnectionTimeOutInSeconds(int connectionTimeOutInSeconds) {
        this.connectionTimeOutInSeconds = connectionTimeOutInSeconds;
    }

    public int getReadTimeOutInSeconds() {
        return readTimeOutInSeconds;
    }

    public void setReadTimeOutInSeconds(int readTimeOutInSeconds) {
        this.readTimeOutInSeconds = readTimeOutInSeconds;
    }

    public int getPooledConnectionTimeOutInSeconds() {
        return pooledConnectionTimeOutInSeconds;
    }

    public void setPooledConnectionTimeOutInSeconds(int pooledConnectionTimeOutInSeconds) {
        this.pooledConnectionTimeOutInSeconds = pooledConnectionTimeOutInSeconds;
    }

    public int getMaxConnectionsPerHost() {
        return maxConnectionsPerHost;
    }

    public void setMaxConnectionsPerHost(int maxConnectionsPerHost) {
        this.maxConnectionsPerHost = maxConnectionsPerHost;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }
}
