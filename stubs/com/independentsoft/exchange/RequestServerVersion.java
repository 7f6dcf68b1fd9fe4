/*
 * Local stand-in for the commercial Exchange Web Services client (com.independentsoft.exchange),
 * which no registry serves. Only the calls this project makes; it speaks EWS SOAP over HTTPS.
 */
package com.independentsoft.exchange;

/**
 * The Exchange schema version a request asks for.
 */
public enum RequestServerVersion {
    EXCHANGE_2010_SP2("Exchange2010_SP2");

    private final String value;

    RequestServerVersion(String value) {
        this.value = value;
    }

    String getValue() {
        return value;
    }
}
