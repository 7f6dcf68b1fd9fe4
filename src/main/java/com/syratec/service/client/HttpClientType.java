package com.syratec.service.client;

/**
 * HTTP client library a service client is built on.
 */
public enum HttpClientType {
    /**
     * The only value; build always creates an OkHttp client and only logs this.
     */
    OKHTTP
}
