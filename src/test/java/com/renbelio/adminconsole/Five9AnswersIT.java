package com.renbelio.adminconsole;

import static com.renbelio.adminconsole.TenantsIT.SYSADMIN;
import static com.renbelio.adminconsole.TenantsIT.ok;
import static com.renbelio.adminconsole.TenantsIT.row;
import static com.renbelio.adminconsole.TenantsIT.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The answers of the Five9 sync routes for dispositions and users of testdomain (VCC partition and
 * domain 1), checked in SCC main.
 */
class Five9AnswersIT {

	private static final String[] TESTDOMAIN = { "five9partitionId", "1", "five9domainId", "1" };

	private static String[] form(String... pairs) {
		String[] all = new String[pairs.length + TESTDOMAIN.length];
		System.arraycopy(pairs, 0, all, 0, pairs.length);
		System.arraycopy(TESTDOMAIN, 0, all, pairs.length, TESTDOMAIN.length);
		return all;
	}

	private static String five9Id() {
		return Long.toString(System.nanoTime() % 1_000_000_000L);
	}

	@Test
	void createsFive9Disposition() throws Exception {
		String five9id = five9Id();
		JSONObject disposition = ok("POST", "/tenants/testdomain/dispositions_five9", form("five9id", five9id, "name", "Callback " + five9id))
				.getJSONArray("array").getJSONObject(0);
		assertEquals("Callback " + five9id, disposition.getString("name"));
		assertEquals(List.of(1L, "Callback " + five9id, 0L),
				row("SELECT tenantId, disposition, deletionTime FROM dispositions WHERE five9id = ?", Long.parseLong(five9id)));
	}

	@Test
	void deletesFive9DispositionOnce() throws Exception {
		String five9id = five9Id();
		ok("POST", "/tenants/testdomain/dispositions_five9", form("five9id", five9id, "name", "Gone " + five9id));
		ok("POST", "/tenants/testdomain/dispositions_five9", form("five9id", five9id, "delete", "1"));
		assertTrue(((Number) row("SELECT deletionTime FROM dispositions WHERE five9id = ?", Long.parseLong(five9id)).get(0)).longValue() > 0);
		// nothing live is left to delete
		assertEquals(JSONResponse.ERROR_DELETING_DISPOSITION, new JSONObject(send("POST", "/tenants/testdomain/dispositions_five9", SYSADMIN,
				form("five9id", five9id, "delete", "1")).body()).getInt("Status"));
	}

	@Test
	void deletesFive9UserAndItsActiveLogin() throws Exception {
		String five9id = five9Id();
		long userId = ok("POST", "/tenants/testdomain/users_five9", form("five9id", five9id, "email", "agent" + five9id + "@testdomain.example",
				"role", "1")).getJSONArray("array").getJSONObject(0).getLong("id");
		try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/scc_main", "root", "");
				PreparedStatement ps = c.prepareStatement("INSERT INTO activelogins (userId, tenantId) VALUES (?, 1)")) {
			ps.setLong(1, userId);
			ps.executeUpdate();
		}
		ok("POST", "/tenants/testdomain/users_five9", form("five9id", five9id, "delete", "1"));
		assertTrue(((Number) row("SELECT deletionTime FROM users WHERE id = ?", userId).get(0)).longValue() > 0);
		assertEquals(List.of(0L), row("SELECT COUNT(*) FROM activelogins WHERE userId = ?", userId));
	}
}
