/*
 * Immutable pair of user name and password; Five9DBAccessSvc reads both when it builds a
 * connection pool for a host.
 */
package com.syratec.db;

/**
 * User and password for a database host.
 */
public class DBCredential {

    private final String user;

    private final String password;

    public DBCredential(final String user, final String password) {
        this.user = user;
        this.password = password;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
