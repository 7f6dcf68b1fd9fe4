/*
 * Exercises the group routes as sysadmin on a tenant made fresh by TenantsIT.createTenant, so
 * plain names such as Billing and Sales need no unique suffix. Members are plain numbers, sent
 * either in a users list or in the path. They are checked in the JSON answers and in groupusers.
 * Deleting a group is soft and also clears its members.
 */
package com.renbelio.adminconsole;

import static com.renbelio.adminconsole.TenantsIT.SYSADMIN;
import static com.renbelio.adminconsole.TenantsIT.createTenant;
import static com.renbelio.adminconsole.TenantsIT.ok;
import static com.renbelio.adminconsole.TenantsIT.row;
import static com.renbelio.adminconsole.TenantsIT.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The admin console's groups and group members over HTTP, on a tenant made for the test.
 */
class GroupsIT {

	@Test
	void createsReadsUpdatesAndDeletesGroup() throws Exception {
		String tenant = createTenant("groups");
		// The create form needs tenantId, so the new tenant's id is read from the database.
		Object tenantId = row("SELECT id FROM tenants WHERE name = ?", tenant).get(0);
		String path = "/tenants/" + tenant + "/groups";
		// users is a comma list that includes a space; the answer returns the entries as the
		// numbers 11 and 12.
		JSONObject created = ok("POST", path, "name", "Billing", "tenantId", tenantId.toString(), "users", "11, 12")
				.getJSONArray("array").getJSONObject(0);
		long id = created.getLong("id");
		// a live group answers deletionTime 0, in the list and read alone
		assertEquals(List.of(0L, List.of(11, 12)), List.of(created.getLong("deletionTime"), created.getJSONArray("users").toList()));
		// The fresh tenant has only this group, so the first list entry is the one just created.
		JSONObject listed = ok("GET", path).getJSONArray("array").getJSONObject(0);
		assertEquals(List.of(id, "Billing", 0L), List.of(listed.getLong("id"), listed.getString("name"), listed.getLong("deletionTime")));
		assertEquals(0L, ok("GET", path + "/Billing").getJSONArray("array").getJSONObject(0).getLong("deletionTime"));

		// Sending users=13 replaces the member list rather than adding to it.
		JSONObject renamed = ok("POST", path + "/Billing", "id", String.valueOf(id), "name", "Billing EU", "users", "13")
				.getJSONArray("array").getJSONObject(0);
		assertEquals(List.of("Billing EU", List.of(13)), List.of(renamed.getString("name"), renamed.getJSONArray("users").toList()));
		assertEquals(List.of("Billing EU"), row("SELECT name FROM `groups` WHERE id = ?", id));

		// The new name contains a space, so the path encodes it as %20.
		ok("DELETE", path + "/Billing%20EU");
		assertTrue(((Number) row("SELECT deletionTime FROM `groups` WHERE id = ?", id).get(0)).longValue() > 0);
		assertEquals(List.of(0L), row("SELECT COUNT(*) FROM groupusers WHERE groupId = ?", id));
		// Reading a deleted group answers HTTP 200 but Status 2 in the JSON.
		assertEquals(2, new JSONObject(send("GET", path + "/Billing%20EU", SYSADMIN).body()).getInt("Status"));
	}

	@Test
	void addsListsAndRemovesMember() throws Exception {
		String tenant = createTenant("members");
		Object tenantId = row("SELECT id FROM tenants WHERE name = ?", tenant).get(0);
		ok("POST", "/tenants/" + tenant + "/groups", "name", "Sales", "tenantId", tenantId.toString());
		String users = "/tenants/" + tenant + "/groups/Sales/users";
		// Members are added one POST at a time, by number in the path.
		ok("POST", users + "/21");
		ok("POST", users + "/22");
		assertEquals(List.of(21, 22), ok("GET", users).getJSONArray("array").toList());
		ok("DELETE", users + "/21");
		assertEquals(List.of(22), ok("GET", users).getJSONArray("array").toList());
		// not a member (any more): Status 29
		assertEquals(29, new JSONObject(send("DELETE", users + "/21", SYSADMIN).body()).getInt("Status"));
	}
}
