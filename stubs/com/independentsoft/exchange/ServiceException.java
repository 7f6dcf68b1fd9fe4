/*
 * Local stand-in for the commercial Exchange Web Services client (com.independentsoft.exchange),
 * which no registry serves. Only the calls this project makes; it speaks EWS SOAP over HTTPS.
 */
package com.independentsoft.exchange;

/**
 * A failed EWS call; the response code is the HTTP status ("401" when the credentials are
 * refused), null when no answer came.
 */
public class ServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String responseCode;

    public ServiceException(String message, String responseCode, Throwable cause) {
        super(message, cause);
        this.responseCode = responseCode;
    }

    public String getResponseCode() {
        return responseCode;
    }
}
