package com.renbelio.adminconsole;

/**
 * A VCC user of a tenant with the token it was authorized with; used to validate that later
 * requests of that user carry the same token.
 */
public class Five9User {

    private final String tenant;
    private final String user;
    private final String token;
    /**
     * Seconds since the epoch, taken at construction; Five9Users checks it for expiry.
     */
    private final long tokenTime;

    /**
     * tokenTime is fixed here and has no setter. A later login must build a new Five9User to
     * restart the expiry window.
     */
    public Five9User(String tenant, String user, String token) {
        this.tenant = tenant;
        this.user = user;
        this.token = token;
        this.tokenTime = System.currentTimeMillis() / 1000;
    }

    public long getTokenTime() {
        return tokenTime;
    }

    /**
     * True only for a non-null token equal to the stored one.
     */
    public boolean authorize(String token) {
        // This is a plain case-sensitive string comparison. A null stored token never matches.
        return token != null && token.equals(this.token);
    }
}
