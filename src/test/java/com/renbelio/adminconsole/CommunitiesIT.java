/*
 * Drives the community and cluster HTTP routes of tenant testdomain through a full create, read,
 * update and soft-delete cycle, checking each answer against the database rows. Both tests suffix
 * their record names with System.nanoTime() so that repeated runs against the same database never
 * reuse a name. Answers are read through the shared ok, send and row helpers. Two local helpers
 * sit beside them: names pulls out the name field of each listed item, and status reads the
 * numeric Status field of a JSON answer that may be a refusal.
 */
package com.renbelio.adminconsole;

import static com.renbelio.adminconsole.TenantsIT.SYSADMIN;
import static com.renbelio.adminconsole.TenantsIT.ok;
import static com.renbelio.adminconsole.TenantsIT.row;
import static com.renbelio.adminconsole.TenantsIT.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The admin console's community and cluster jobs of tenant testdomain (id 1) over HTTP, each checked in SCC main.
 */
class CommunitiesIT {

	/**
	 * Collects the name field of each item in list order. An item without a string name makes
	 * getString throw a JSONException, which fails the test. ProfilesIT reuses this helper for its
	 * profile and read-offer lists.
	 */
	static List<String> names(JSONArray items) {
		List<String> names = new ArrayList<>();
		items.forEach(item -> names.add(((JSONObject) item).getString("name")));
		return names;
	}

	/**
	 * Sends as the system admin and reads the Status number from the body whatever the HTTP
	 * status, so a refused create can be checked by its code. getInt throws if the body is not a
	 * JSON object carrying Status.
	 */
	static int status(String method, String path, String... formPairs) throws Exception {
		return new JSONObject(send(method, path, SYSADMIN, formPairs).body()).getInt("Status");
	}

	@Test
	void createsReadsUpdatesAndDeletesCommunities() throws Exception {
		String path = "/tenants/testdomain/communities";
		// The nanoTime suffixes keep names unique between runs, since deleted rows stay in the
		// table with a deletionTime set.
		String forum = "forum" + System.nanoTime(), reviews = "reviews" + System.nanoTime();
		// The create answers the new row as the first element of array. A fresh community starts
		// with deletionTime 0, while the delete below sets a positive time.
		JSONObject created = ok("POST", path, "name", forum, "thirdParty", "0", "tenantId", "1").getJSONArray("array").getJSONObject(0);
		ok("POST", path, "name", reviews, "thirdParty", "1", "tenantId", "1");
		assertEquals(0, created.getLong("deletionTime"));
		assertTrue(names(ok("GET", path).getJSONArray("array")).containsAll(List.of(forum, reviews)));
		assertEquals(1, ok("GET", path + "/" + reviews).getJSONArray("array").getJSONObject(0).getInt("thirdParty"));

		long id = created.getLong("id");
		// The update names the community by its current name in the path but carries its id in the
		// form. It changes both the name and thirdParty (0 to 1), and the row check confirms the
		// stored values, not only the echoed answer.
		JSONObject renamed = ok("POST", path + "/" + forum, "id", Long.toString(id), "name", forum + "x", "thirdParty", "1")
				.getJSONArray("array").getJSONObject(0);
		assertEquals(forum + "x", renamed.getString("name"));
		assertEquals(List.of(forum + "x", 1), row("SELECT name, thirdParty FROM communities WHERE id = ?", id));

		// The delete is soft: the row stays with a positive deletionTime and only drops out of the
		// GET list.
		ok("DELETE", path + "/" + reviews);
		assertTrue(((Number) row("SELECT deletionTime FROM communities WHERE name = ?", reviews).get(0)).longValue() > 0);
		assertFalse(names(ok("GET", path).getJSONArray("array")).contains(reviews));

		// a community needs a name
		assertEquals(13, status("POST", path, "thirdParty", "0", "tenantId", "1"));
	}

	@Test
	void createsReadsUpdatesAndDeletesClusters() throws Exception {
		String path = "/tenants/testdomain/clusters";
		String refunds = "refunds" + System.nanoTime(), shipping = "shipping" + System.nanoTime();
		// refunds gets a tag and a classification, while shipping is created with a name alone, so
		// a cluster needs neither.
		ok("POST", path, "name", refunds, "tag", "money", "classification", "billing", "tenantId", "1");
		ok("POST", path, "name", shipping, "tenantId", "1");
		assertTrue(names(ok("GET", path).getJSONArray("array")).containsAll(List.of(refunds, shipping)));
		JSONObject cluster = ok("GET", path + "/" + refunds).getJSONArray("array").getJSONObject(0);
		assertEquals(List.of("money", "billing"), List.of(cluster.getString("tag"), cluster.getString("classification")));

		// The id is passed through get(...).toString(), so the form value is right whether the
		// answer carries the id as a number or as a string.
		JSONObject updated = ok("POST", path + "/" + refunds, "id", cluster.get("id").toString(), "name", refunds, "tag", "cash",
				"classification", "billing").getJSONArray("array").getJSONObject(0);
		assertEquals("cash", updated.getString("tag"));
		assertEquals(List.of("cash"), row("SELECT tag FROM clusters WHERE id = ?", cluster.get("id")));
		// an update without tag and classification keeps them
		ok("POST", path + "/" + refunds, "id", cluster.get("id").toString(), "name", refunds);
		assertEquals(List.of("cash", "billing"), row("SELECT tag, classification FROM clusters WHERE id = ?", cluster.get("id")));

		// This is the same soft delete as for communities: shipping keeps its row, with
		// deletionTime set, and leaves the list.
		ok("DELETE", path + "/" + shipping);
		assertTrue(((Number) row("SELECT deletionTime FROM clusters WHERE name = ?", shipping).get(0)).longValue() > 0);
		assertFalse(names(ok("GET", path).getJSONArray("array")).contains(shipping));

		// a cluster needs a name
		assertEquals(16, status("POST", path, "tag", "x", "tenantId", "1"));
	}
}
