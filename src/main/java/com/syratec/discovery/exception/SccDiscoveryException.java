/*
 * Base unchecked exception for discovery errors. Because it extends RuntimeException, callers need
 * not declare or catch it. The no-argument form uses a fixed support message.
 */
package com.syratec.discovery.exception;

public class SccDiscoveryException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SccDiscoveryException() {
        super("SCC service discovery exception: contact support to verify domain/tenant configuration");
    }


    public SccDiscoveryException(String message) {
        super(message);
    }


    public SccDiscoveryException(String message, Throwable e) {
        super(message, e);
    }

}
