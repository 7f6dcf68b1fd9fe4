/*
 * Builds one pooled data source for the primary database from the connection settings held in Keys
 * and hands it out through a getter. createVCCODBCAccess must run before getDataSource, which
 * returns null until then.
 */
package com.dalvetec.utils;

import com.re.common.DatabaseAccess;
import com.re.common.ODBCDataSource;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

public class DBConnection {
	
	ODBCDataSource lvDataSource = null;
	LoggerI log = Log4jImp.getInstance();
	
	public void createVCCODBCAccess() {
		log.debug( "createODBCAccessOne()" );
		   try {
			   // Loading the MySQL JDBC driver class registers it first. If the class is missing,
			   // the catch only prints the trace and lvDataSource keeps its earlier value, null on
			   // a first call.
			   Class.forName( "com.mysql.jdbc.Driver" );
	             lvDataSource = new ODBCDataSource();
	             log.debug( "  Five9 DbInfo " );
	             String f9PrimaryDbUser = Keys.getF9PrimaryDbUser();
	             String f9PrimaryDbPass = Keys.getF9PrimaryDbPass();
	             String f9PrimaryConnection = Keys.getF9PrimaryConnection();
	             
	             Keys.getF9SecondaryDbUser();
	             Keys.getF9SecondaryDbPass();
	             Keys.getF9SecondaryConnection();
	
	             log.debug( "  creating DatabaseAccess1 and DatabaseAccess2 " );
	             DatabaseAccess dbAccess1 = new DatabaseAccess( 1, f9PrimaryConnection, f9PrimaryDbUser, f9PrimaryDbPass,
	                                                            100, 10, 1, 30 * 1000, 1, 60 * 60 );
	             // Registers the access object with the data source using the same value 1 passed
	             // as the first DatabaseAccess argument.
	             lvDataSource.createDataSource( dbAccess1, 1 );
	
	             log.debug( "" );
		   }catch( ClassNotFoundException e ){
			   e.printStackTrace();
		   }
	}
	public ODBCDataSource getDataSource(){
		return lvDataSource;
	}

}
