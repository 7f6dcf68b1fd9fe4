package com.renbelio.adminconsole;

/**
 * The db_servers_preference row: the cluster new tenant schemas go to and the schema version
 * they are created at.
 */
public class DBServerPreference {

    /**
     * Both fields are final and set only by the constructor, so an instance never changes after it
     * is built.
     */
    private final long clusterId;
    private final String schemaVersion;

    public DBServerPreference(long clusterId, String schemaVersion) {
        this.clusterId = clusterId;
        this.schemaVersion = schemaVersion;
    }

    public long getClusterId() {
        return clusterId;
    }

    public String getSchemaVersion() {
        return schemaVersion;
    }
}
