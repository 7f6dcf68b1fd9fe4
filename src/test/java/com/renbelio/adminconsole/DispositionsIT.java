/*
 * Drives the disposition routes of tenant testdomain through TenantsIT's helpers. Each test posts
 * forms, reads the "array" of the JSON answer, and then reads SCC main directly with row to
 * confirm what the route wrote. Names carry a System.nanoTime() suffix so reruns against the same
 * database don't collide with earlier rows. A delete is checked as a positive deletionTime on a
 * row that stays in the table.
 */
package com.renbelio.adminconsole;

import static com.renbelio.adminconsole.CommunitiesIT.names;
import static com.renbelio.adminconsole.CommunitiesIT.status;
import static com.renbelio.adminconsole.TenantsIT.TENANT_ADMIN;
import static com.renbelio.adminconsole.TenantsIT.ok;
import static com.renbelio.adminconsole.TenantsIT.row;
import static com.renbelio.adminconsole.TenantsIT.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The admin console's disposition jobs of tenant testdomain (id 1) over HTTP, each checked in SCC main.
 */
class DispositionsIT {

	@Test
	void createsReadsUpdatesAndDeletesDispositions() throws Exception {
		String path = "/tenants/testdomain/dispositions";
		// The nanoTime suffixes keep both names apart from rows left by earlier runs.
		String refund = "refund" + System.nanoTime(), callback = "callback" + System.nanoTime();
		// Only refund sends isClose=1; callback omits it and leaves the stored value to the
		// server.
		ok("POST", path, "name", refund, "isClose", "1", "tenantId", "1");
		ok("POST", path, "name", callback, "tenantId", "1");
		assertTrue(names(ok("GET", path).getJSONArray("array")).containsAll(List.of(refund, callback)));
		// The read route takes the disposition's name in the path but still answers an array, and
		// its first entry is the one checked.
		JSONObject disposition = ok("GET", path + "/" + refund).getJSONArray("array").getJSONObject(0);
		assertEquals(1, disposition.getInt("isClose"));

		long id = disposition.getLong("id");
		// The path names the row by its old name while the form's id picks it; the name gains an
		// "s" and isClose flips to 0.
		JSONObject renamed = ok("POST", path + "/" + refund, "id", Long.toString(id), "name", refund + "s", "isClose", "0")
				.getJSONArray("array").getJSONObject(0);
		assertEquals(List.of(refund + "s", 0), List.of(renamed.getString("name"), renamed.getInt("isClose")));
		// The expected list mixes 1L and 0 because List equality needs the exact Java types that
		// JDBC returns for each column.
		assertEquals(List.of(1L, refund + "s", 0), row("SELECT tenantId, disposition, isClose FROM dispositions WHERE id = ?", id));

		ok("DELETE", path + "/" + callback);
		// The delete is soft: the row stays, with a positive deletionTime.
		assertTrue(((Number) row("SELECT deletionTime FROM dispositions WHERE disposition = ?", callback).get(0)).longValue() > 0);
		assertFalse(names(ok("GET", path).getJSONArray("array")).contains(callback));
		// nothing live is left to delete
		assertEquals(JSONResponse.ERROR_DELETING_DISPOSITION, status("DELETE", path + "/" + callback));
	}

	@Test
	void refusesACreateUnderAnotherTenantsPath() throws Exception {
		String name = "other" + System.nanoTime();
		// TENANT_ADMIN logs in for testdomain, so a path naming othertenant gets 403 even though
		// the form says tenantId 1. The count of 0 shows that no row was written.
		assertEquals(403, send("POST", "/tenants/othertenant/dispositions", TENANT_ADMIN, "name", name, "tenantId", "1").statusCode());
		assertEquals(List.of(0L), row("SELECT COUNT(*) FROM dispositions WHERE disposition = ?", name));
	}
}
