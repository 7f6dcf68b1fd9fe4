package com.dalvetec.pro;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalvetec.utils.Five9Sync;
import com.dalvetec.utils.Keys;
import com.dalvetec.utils.StartupProperties;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * One cycle of the VCC-to-admin-console sync with config/sync.properties (the file Main reads as
 * ../config/sync.properties), against the Jetty that Maven starts: Main's loop body (load the tenants)
 * and a worker's pass over testdomain, without Main's endless loop. The VCC changes waiting in
 * db/05_sync.sql must arrive in SCC main through the admin console's sync API.
 */
class SyncIT {

	@Test
	void oneCyclePushesTrackedVccChangesToTheAdminConsole() throws Exception {
		// Resolved against the directory the test runs in.
		StartupProperties.createInstance("config/sync.properties");
		// Points the sync at the Jetty that Maven started. The jetty.http.port property overrides
		// the 8080 fallback.
		Keys.setServerPath("http://localhost:" + System.getProperty("jetty.http.port", "8080") + "/adminconsole");
		Five9Sync sync = Five9Sync.getInstance();
		sync.loadTenants();
		// One pass for tenant 1, the tenant whose rows the assertions read.
		sync.getTenants().get(1L).updateChanges();

		// CONCAT_WS skips NULL columns, so a NULL would drop a field instead of leaving it empty,
		// and the string would no longer match.
		assertEquals(List.of("1,agent1@testdomain.example,Agent,One,3,0"), rows("SELECT CONCAT_WS(',', tenantId, email, fname, lname, maxChat, "
				+ "deletionTime) FROM scc_main.users WHERE five9userid = 200"));
		assertEquals(List.of("1,Care Team,agent1@testdomain.example"), rows("SELECT CONCAT_WS(',', g.tenantId, g.name, u.email) FROM scc_main.`groups` g "
				+ "JOIN scc_main.groupusers gu ON gu.groupId = g.id JOIN scc_main.users u ON u.id = gu.userId WHERE g.five9id = 10"));
		assertEquals(List.of("1,Inbound Care"), rows("SELECT CONCAT_WS(',', tenantId, name) FROM scc_main.profiles WHERE five9ProfileId = 20"));
		// Sorted, so the comparison does not depend on the order the rows come back in.
		assertEquals(List.of("ATL", "SCL"), rows("SELECT location FROM scc_main.contactsync WHERE partitionId = 1 ORDER BY location"));
		// every tracked change is marked processed
		assertEquals(List.of("0"), rows("SELECT (SELECT COUNT(*) FROM vcc_customer.scc_tracking WHERE ts != -99)"
				+ " + (SELECT COUNT(*) FROM vcc_customer.user_group_users_scc_tracking WHERE ts != -99)"));
	}

	@Test
	void aSettingsChangeStillPushesTheUsersAfterOneThatFails() throws Exception {
		// two agents share settings 230: the first has neither name nor email, so the admin console
		// refuses it; the second must still arrive
		execute("INSERT INTO vcc_customer.scc_user_settings (id, max_chats, max_emails, max_socials, max_cases, chat_flags, social_flags, "
				+ "email_flags, case_flags) VALUES (230, 2, 1, 1, 1, 1, 0, 1, 0)",
				"INSERT INTO vcc_main.user_main (id, name, partition_fk, first_name, last_name) VALUES (230, NULL, 1, 'No', 'Mail'), "
				+ "(231, 'agent3@testdomain.example', 1, 'Agent', 'Three')",
				"INSERT INTO vcc_customer.user_cust (id, name, flags, domain_fk, email, scc_user_settings_fk) VALUES "
				+ "(230, '', 1 << 15, 1, NULL, 230), (231, 'agent3@testdomain.example', 1 << 15, 1, 'agent3@testdomain.example', 230)",
				"INSERT INTO vcc_customer.scc_tracking (object_fk, table_fk, deleted, ts) VALUES (230, 4, 0, 1004)");
		// The rows above exist before the pass starts, so this cycle sees the tracking row for
		// settings 230, which both users share.
		StartupProperties.createInstance("config/sync.properties");
		Keys.setServerPath("http://localhost:" + System.getProperty("jetty.http.port", "8080") + "/adminconsole");
		Five9Sync sync = Five9Sync.getInstance();
		sync.loadTenants();
		sync.getTenants().get(1L).updateChanges();

		// maxChat 2 comes from max_chats of settings 230.
		assertEquals(List.of("1,agent3@testdomain.example,Agent,Three,2"), rows("SELECT CONCAT_WS(',', tenantId, email, fname, lname, maxChat) "
				+ "FROM scc_main.users WHERE five9userid = 231"));
	}

	/**
	 * Connects without a default schema, so every statement names its schema.
	 */
	private static void execute(String... sql) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", "root", "");
				Statement s = c.createStatement()) {
			for (String statement : sql) {
				s.executeUpdate(statement);
			}
		}
	}

	/**
	 * Returns column 1 of each row as a string, in result order.
	 */
	private static List<String> rows(String sql) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", "root", "");
				Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
			List<String> values = new ArrayList<>();
			while (rs.next()) {
				values.add(rs.getString(1));
			}
			return values;
		}
	}
}
