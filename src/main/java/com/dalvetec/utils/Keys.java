/*
 * Holds process-wide settings as static fields: database and table names, a server path, a
 * file-system root, debug and forced-sync flags, and user, password and connection strings for a
 * primary and a secondary database. Setters write these fields and others, such as DBConnection,
 * read them through the getters. The values must therefore be set before a data source is built.
 */
package com.dalvetec.utils;

public class Keys {
	
	public static final String F9_MAIN_DB = "five9";
	public static final String SCC_MAIN_DB = "scc";
	
	/**
	 * These table names are typed as Object, so using them as strings goes through toString or
	 * string concatenation.
	 */
	public static final Object PROFILE_TABLE  = "pd_campaign";
	public static final Object GROUP_TABLE    = "user_group";
	public static final Object DISPOSITIONS_TABLE = "pd_disposition";
	public static final Object USER_TABLE     = "user_cust";
	public static final Object USER_SETTINGS  = "scc_user_settings";
	public static final Object USER_PROFILE   = "user_profile";
	public static final Object USER_AVATAR    = "custom_resource";
	public static final Object CONTACT_TABLE    = "crm";
	
	public static String MAIN_DB_NAME = "Five9App";
	public static String MAIN_FILE_SYS = "";
	
	public static String SCC_SERVER_PATH = "";
	public static boolean isDebugMode = false;
	
	public static boolean forcedSyncEnabled = false;
	
	/**
	 * This setter and the two after it ignore null and keep the previous value; an empty string is
	 * accepted and replaces it.
	 */
	public static void setServerPath(String server_path) {
		if(	server_path != null ){
			SCC_SERVER_PATH = server_path;
		}		
	}
	
	public static void setMainDbName(String dbName) {
		if(	dbName != null ){
			MAIN_DB_NAME = dbName;
		}		
	}
	
	public static void setFileSystem(String fileSys) {
		if(	fileSys != null ){
			MAIN_FILE_SYS = fileSys;
		}		
	}
	
	public static void setIsDebug( boolean deBugMode){
		isDebugMode = deBugMode;
	}
	
	/**
	 * The credential and connection fields start as empty strings rather than null, which is what
	 * checkFive9Params tests with isEmpty.
	 */
	public static  String  F9PrimaryDbUser = "";
	public static final String getF9PrimaryDbUser() {
		return F9PrimaryDbUser;
	}

	/**
	 * These credential setters accept null without a check. checkFive9Params calls isEmpty on the
	 * primary fields, so those must be non-null when it runs.
	 */
	public static final void setF9PrimaryDbUser(String f9PrimaryDbUser) {
		F9PrimaryDbUser = f9PrimaryDbUser;
	}

	public static final String getF9PrimaryDbPass() {
		return F9PrimaryDbPass;
	}

	public static final void setF9PrimaryDbPass(String f9PrimaryDbPass) {
		F9PrimaryDbPass = f9PrimaryDbPass;
	}

	public static final String getF9SecondaryDbUser() {
		return F9SecondaryDbUser;
	}

	public static final void setF9SecondaryDbUser(String f9SecondaryDbUser) {
		F9SecondaryDbUser = f9SecondaryDbUser;
	}

	public static final String getF9SecondaryDbPass() {
		return F9SecondaryDbPass;
	}

	public static final void setF9SecondaryDbPass(String f9SecondaryDbPass) {
		F9SecondaryDbPass = f9SecondaryDbPass;
	}

	public static final String getF9PrimaryConnection() {
		return F9PrimaryConnection;
	}

	public static final void setF9PrimaryConnection(String f9PrimaryConnection) {
		F9PrimaryConnection = f9PrimaryConnection;
	}

	public static final String getF9SecondaryConnection() {
		return F9SecondaryConnection;
	}

	public static final void setF9SecondaryConnection(String f9SecondaryConnection) {
		F9SecondaryConnection = f9SecondaryConnection;
	}

	public static  String  F9PrimaryDbPass = "";
	public static  String  F9SecondaryDbUser = "";
	public static  String  F9SecondaryDbPass = "";
	public static  String  F9PrimaryConnection = "";
	public static  String  F9SecondaryConnection = "";
	
	
	/**
	 * Returns true when at least one of the primary user, password or connection is non-empty; for
	 * example, setting only a connection string gives true. The secondary values are not checked.
	 */
	public static boolean checkFive9Params(){
		
		return  !(Keys.F9PrimaryDbUser.isEmpty()) ||
				!(Keys.F9PrimaryDbPass.isEmpty()) ||
				!(Keys.F9PrimaryConnection.isEmpty());
		
	}
	public static boolean isForcedSyncEnabled() {
		return forcedSyncEnabled;
	}

	/**
	 * Assigns through the class name because the parameter shadows the static field.
	 */
	public static void setForcedSyncEnabled(boolean forcedSyncEnabled) {
		Keys.forcedSyncEnabled = forcedSyncEnabled;
	}

}
