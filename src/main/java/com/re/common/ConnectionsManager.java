/*
 * Builds one ODBCDataSource from a master DatabaseAccess and hands out its active connection. When
 * the access is null, the data source is still created but createDataSource is never called on it.
 */
package com.re.common;

import java.sql.Connection;

public class ConnectionsManager {
    private DatabaseAccess masterAccess;
    private ODBCDataSource dataSource;
    
    public ConnectionsManager(DatabaseAccess masterAccess, String name) {
        this.masterAccess = masterAccess;
        dataSource = new ODBCDataSource();
        if(this.masterAccess != null) {
            dataSource.createDataSource(this.masterAccess, ODBCDataSource.CONNECTION_MASTER);
        }
    }
    
    public Connection getActiveConnection() {
        return  dataSource.getActiveConnection();
    }
    
    public boolean isMasterActive(){
        return true;
    }
}
