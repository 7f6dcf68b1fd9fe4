/*
 * Holds where a database lives: host, port, database name and whether the main database should be
 * used, plus an optional credential and driver properties. Equality and hashing use only those
 * first four values. Instances can therefore serve as map and cache keys, while credential and
 * props change freely.
 */
package com.syratec.db;

import java.util.Objects;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DBHostInfo {

    private static final String URL_PATTERN = "^jdbc:mysql://(.*?):(.*?)/(.*?)(\\?(.*?))?$";

    private final String dbHostName;

    private final String dbPort;

    private final String dbName;
    
    private final boolean useMain;

    private DBCredential credential;

    /**
     * Starts empty; setProps can replace it with any object, including null.
     */
    private Properties props = new Properties();

    public DBHostInfo(final String connectionURL) {
        Pattern CONN_URL = Pattern.compile(URL_PATTERN);
        Matcher matcher = CONN_URL.matcher(connectionURL);
        if (matcher.find()) {
            dbHostName = matcher.group(1);
            dbPort = matcher.group(2);
            dbName = matcher.group(3);
            useMain = false;
        } else {
            // A URL that does not match the pattern fails with the URL itself as the message.
            throw new IllegalArgumentException(connectionURL);
        }
    }

    public DBHostInfo(final String dbHostName, final String port, final String dbName, final boolean useMain) {
        this.dbHostName = dbHostName;
        this.dbPort = port;
        this.dbName = dbName;
        this.useMain = useMain;
    }

    public DBHostInfo(final String dbHostName, final String port, final String dbName) {
        this(dbHostName, port, dbName, false);
    }

    public DBHostInfo(final String dbHostName, final String port, final String dbName, final DBCredential credential) {
        // Delegates with useMain false, then attaches the credential, which plays no part in
        // equality.
        this(dbHostName, port, dbName, false);
        this.credential = credential;
    }

    public DBCredential getCredential() {
        return credential;
    }

    public void setCredential(final DBCredential credential) {
        this.credential = credential;
    }

    /**
     * Driver properties of the host (serverTimezone, useUnicode, characterEncoding); empty unless set.
     */
    public Properties getProps() {
        return props;
    }

    public void setProps(final Properties props) {
        this.props = props;
    }

    public String getDbName() {
        return dbName;
    }

    public String getDbHostName() {
        return dbHostName;
    }

    public String getPort() {
        return dbPort;
    }

    public boolean isUseMain() {
        return useMain;
    }

    @Override
    public int hashCode() {
        return Objects.hash(dbHostName, dbName, dbPort, useMain);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        DBHostInfo other = (DBHostInfo) obj;
        return Objects.equals(dbHostName, other.dbHostName)
            && Objects.equals(dbName, other.dbName)
            && Objects.equals(dbPort, other.dbPort)
            && useMain == other.useMain;
    }

    @Override
    public String toString() {
        return "DBHostInfo [dbHostName=" + dbHostName + ", dbPort=" + dbPort + ", dbName=" + dbName + ", useMain=" + useMain + "]";
    }

}
