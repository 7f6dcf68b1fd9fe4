package com.syratec.service.client.config;

/**
 * How much of each request a service client logs. BASIC: method, URL, response code and time.
 */
public enum RequestLogLevel {
    /**
     * The only constant, so every client that sets a level logs at BASIC.
     */
    BASIC
}
