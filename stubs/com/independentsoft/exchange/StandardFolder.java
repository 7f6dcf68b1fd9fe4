/*
 * Local stand-in for the commercial Exchange Web Services client (com.independentsoft.exchange),
 * which no registry serves. Only the calls this project makes; it speaks EWS SOAP over HTTPS.
 */
package com.independentsoft.exchange;

/**
 * A well-known mailbox folder.
 */
public enum StandardFolder {
    INBOX("inbox");

    private final String distinguishedId;

    StandardFolder(String distinguishedId) {
        this.distinguishedId = distinguishedId;
    }

    String getDistinguishedId() {
        return distinguishedId;
    }
}
