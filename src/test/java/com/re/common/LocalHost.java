package com.re.common;

import com.syratec.db.DBCredential;
import com.syratec.db.DBHostInfo;

import java.util.Properties;

/**
 * The host's part for the tests of the libraries for an outside host (README): TenantAccessManager on the local
 * SCC main database, and the local VCC main database that the host hands to the VCC services.
 */
public final class LocalHost {

	private LocalHost() {
	}

	/**
	 * Called from the setup of every test class that reaches the database. Each call passes the
	 * same settings.
	 */
	public static void initializeTenantAccess() {
		Properties settings = new Properties();
		settings.setProperty("primary_connection", "jdbc:mysql://127.0.0.1:3306/scc_main?scrollTolerantForwardOnly=true");
		settings.setProperty("primary_user", "root");
		settings.setProperty("primary_initial_size", "1");
		settings.setProperty("primary_min_idle", "1");
		TenantAccessManager.getInstance().initialize("local", settings);
	}

	/**
	 * Builds a new object on each call, on vcc_main rather than scc_main.
	 */
	public static DBHostInfo vccMain() {
		DBHostInfo vccMain = new DBHostInfo("jdbc:mysql://127.0.0.1:3306/vcc_main");
		vccMain.setCredential(new DBCredential("root", ""));
		return vccMain;
	}
}
