/*
 * Exercises the sync routes for testdomain, mostly as sysadmin through TenantsIT.ok, and checks
 * every write with row against SCC main. Most requests go through form(), which appends
 * testdomain's partition and domain ids to the caller's pairs. Ids come from five9Id() so each run
 * creates rows of its own. Updates and deletes reuse the same POST route: a repeated id updates
 * the row, and delete=1 soft-deletes it. Membership routes replace whole lists, and the MEMBERS
 * query shows the result as one comma-joined string per group.
 */
package com.renbelio.adminconsole;

import static com.renbelio.adminconsole.ProfilesIT.okJson;
import static com.renbelio.adminconsole.TenantsIT.SYSADMIN;
import static com.renbelio.adminconsole.TenantsIT.ok;
import static com.renbelio.adminconsole.TenantsIT.row;
import static com.renbelio.adminconsole.TenantsIT.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The Five9 sync API (what the VCC sync tool calls): tenants, profiles, users, groups, dispositions and memberships
 * of testdomain (VCC partition and domain 1), checked in SCC main.
 */
class Five9AnswersIT {

	/**
	 * form() appends these pairs to every sync form so the routes resolve tenant testdomain.
	 */
	private static final String[] TESTDOMAIN = { "five9partitionId", "1", "five9domainId", "1" };
	/** The sync API's own login (web.xml syncapi.user), its password sent as it is. */
	private static final String SYNC_USER = "Basic " + Base64.getEncoder().encodeToString("syncuser:syncpass".getBytes(StandardCharsets.UTF_8));
	/** The five9 user ids in a five9 group, in order. */
	private static final String MEMBERS = "SELECT CAST(GROUP_CONCAT(u.five9userid ORDER BY u.five9userid) AS CHAR) FROM groupusers gu "
			+ "JOIN `groups` g ON g.id = gu.groupId JOIN users u ON u.id = gu.userId WHERE g.tenantId = 1 AND g.five9id = ?";

	/**
	 * Copies the caller's pairs first and the tenant ids last. For example, form("five9id", "5",
	 * "delete", "1") gives eight strings that end in five9partitionId, 1, five9domainId, 1.
	 * Callers must pass an even count, because send reads the strings in pairs.
	 */
	private static String[] form(String... pairs) {
		String[] all = new String[pairs.length + TESTDOMAIN.length];
		System.arraycopy(pairs, 0, all, 0, pairs.length);
		System.arraycopy(TESTDOMAIN, 0, all, pairs.length, TESTDOMAIN.length);
		return all;
	}

	/**
	 * Keeps the remainder of nanoTime divided by 10^9, so 123456789012345 gives "789012345": an id
	 * of at most nine digits that differs between runs.
	 */
	private static String five9Id() {
		return Long.toString(System.nanoTime() % 1_000_000_000L);
	}

	@Test
	void createsFive9Disposition() throws Exception {
		String five9id = five9Id();
		// The name embeds the id so the assertions can recognise this run's row.
		JSONObject disposition = ok("POST", "/tenants/testdomain/dispositions_five9", form("five9id", five9id, "name", "Callback " + five9id))
				.getJSONArray("array").getJSONObject(0);
		assertEquals("Callback " + five9id, disposition.getString("name"));
		// A deletionTime of 0L marks a live row.
		assertEquals(List.of(1L, "Callback " + five9id, 0L),
				row("SELECT tenantId, disposition, deletionTime FROM dispositions WHERE five9id = ?", Long.parseLong(five9id)));
	}

	@Test
	void deletesFive9DispositionOnce() throws Exception {
		String five9id = five9Id();
		ok("POST", "/tenants/testdomain/dispositions_five9", form("five9id", five9id, "name", "Gone " + five9id));
		// The delete uses the same route, keyed by five9id alone, with delete=1.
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
		// Inserts an active login straight into SCC main, so the user delete below has a login to
		// remove.
		try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/scc_main", "root", "");
				PreparedStatement ps = c.prepareStatement("INSERT INTO activelogins (userId, tenantId) VALUES (?, 1)")) {
			ps.setLong(1, userId);
			ps.executeUpdate();
		}
		ok("POST", "/tenants/testdomain/users_five9", form("five9id", five9id, "delete", "1"));
		assertTrue(((Number) row("SELECT deletionTime FROM users WHERE id = ?", userId).get(0)).longValue() > 0);
		// The user row is kept with a deletionTime, while its activelogins rows are removed
		// entirely.
		assertEquals(List.of(0L), row("SELECT COUNT(*) FROM activelogins WHERE userId = ?", userId));
	}

	/**
	 * Only the five9id matters to callers; the email is derived from it and the role is fixed at
	 * 1.
	 */
	private static void createFive9User(String five9id) throws Exception {
		ok("POST", "/tenants/testdomain/users_five9", form("five9id", five9id, "email", "agent" + five9id + "@testdomain.example", "role", "1"));
	}

	private static void createFive9Group(String five9id) throws Exception {
		ok("POST", "/tenants/testdomain/groups_five9", form("five9id", five9id, "name", "Team " + five9id));
	}

	@Test
	void createsAndUpdatesFive9TenantAsSyncUser() throws Exception {
		// For a nonnegative nanoTime, adding 10^9 to a remainder below 10^9 gives a ten-digit
		// domain id. For example, a remainder of 42 gives 1000000042.
		String domain = Long.toString(1_000_000_000L + System.nanoTime() % 1_000_000_000L), name = "sync" + domain;
		// Uses the sync login instead of sysadmin, and calls send so that the raw status and body
		// can be checked.
		HttpResponse<String> response = send("POST", "/tenants_five9", SYNC_USER, "name", name, "email", "admin@" + name + ".example",
				"five9partitionid", "7", "five9domainid", domain, "five9accountid", "77");
		assertEquals(200, response.statusCode(), response.body());
		JSONObject answer = new JSONObject(response.body());
		assertEquals(1, answer.getInt("Status"), response.body());
		assertEquals(name, answer.getJSONArray("array").getJSONObject(0).getString("name"));
		// subList(1, 5) skips the generated id. The check expects url to hold the posted email
		// value, and vccDispositionOnly to be 1 although the request never set it.
		List<Object> tenant = row("SELECT id, url, five9partitionid, five9accountid, vccDispositionOnly FROM tenants WHERE five9domainid = ?", domain);
		assertEquals(List.of("admin@" + name + ".example", 7L, 77L, 1), tenant.subList(1, 5));
		// row keeps only the first result row, so this checks the first disposition of the tenant,
		// not how many it has.
		assertEquals(List.of("Abandoned"), row("SELECT disposition FROM dispositions WHERE tenantId = ?", tenant.get(0)));
		// The new tenant also gets a directory named by its id under /tmp/scimdata/tenants.
		assertTrue(Files.isDirectory(Path.of("/tmp/scimdata/tenants/" + tenant.get(0))));

		// the same domain again updates its tenant: renamed, web off
		assertEquals(1, new JSONObject(send("POST", "/tenants_five9", SYNC_USER, "name", name + "b", "five9partitionid", "7",
				"five9domainid", domain, "five9accountid", "77", "webEnabled", "0").body()).getInt("Status"));
		// The row keeps its id and takes the new name; webEnabled is 0 as sent, and freedomEnabled
		// reads 0 as well.
		assertEquals(List.of(tenant.get(0), name + "b", 0, 0), row("SELECT id, name, webEnabled, freedomEnabled FROM tenants WHERE five9domainid = ?", domain));

		String wrong = "Basic " + Base64.getEncoder().encodeToString("syncuser:wrong".getBytes(StandardCharsets.UTF_8));
		// The sync login with a wrong password is refused with 401 even on GET.
		assertEquals(401, send("GET", "/tenants_five9", wrong).statusCode());
	}

	@Test
	void forcesTenantSync() throws Exception {
		String domain = Long.toString(1_000_000_000L + System.nanoTime() % 1_000_000_000L), name = "forced" + domain;
		ok("POST", "/tenants_five9", "name", name, "five9partitionid", "7", "five9domainid", domain, "five9accountid", "77");
		// The tenant is found by its partition, domain and account ids, and enable=1 sets
		// forceSync.
		ok("POST", "/forcedTenantSync", "five9partitionid", "7", "five9domainid", domain, "five9accountid", "77", "enable", "1");
		assertEquals(List.of(1), row("SELECT forceSync FROM tenants WHERE five9domainid = ?", domain));
		List<String> forced = new ArrayList<>();
		// The list can hold tenants flagged by other runs, so the check uses contains rather than
		// equality.
		ok("GET", "/forcedTenantSync").getJSONArray("array").forEach(t -> forced.add(((JSONObject) t).getString("name")));
		assertTrue(forced.contains(name), forced.toString());
		// ids that name no tenant
		assertEquals(JSONResponse.ERROR_CREATING_TENANT, new JSONObject(send("POST", "/forcedTenantSync", SYSADMIN, "five9partitionid", "7",
				"five9domainid", domain, "five9accountid", "78", "enable", "1").body()).getInt("Status"));
	}

	@Test
	void createsAndDeletesFive9Profile() throws Exception {
		String five9id = five9Id();
		// okJson from ProfilesIT posts a JSON body, so the profile id and the tenant ids travel as
		// JSON fields rather than as a form.
		JSONObject profile = okJson("/tenants/testdomain/profiles_five9", new JSONObject().put("name", "Sync Chat " + five9id)
				.put("five9ProfileId", Long.parseLong(five9id)).put("five9partitionId", 1).put("five9domainId", 1).put("smsEnabled", 1))
				.getJSONArray("array").getJSONObject(0);
		assertEquals(1, profile.getInt("smsEnabled"));
		assertEquals(List.of(profile.getLong("id"), 1L, "Sync Chat " + five9id, 0L),
				row("SELECT id, tenantId, name, deletionTime FROM profiles WHERE five9ProfileId = ?", Long.parseLong(five9id)));
		// The delete is the same JSON post with delete=1 and no name.
		okJson("/tenants/testdomain/profiles_five9", new JSONObject().put("five9ProfileId", Long.parseLong(five9id)).put("five9partitionId", 1)
				.put("five9domainId", 1).put("delete", 1));
		assertTrue(((Number) row("SELECT deletionTime FROM profiles WHERE id = ?", profile.getLong("id")).get(0)).longValue() > 0);
	}

	@Test
	void createsAndUpdatesFive9User() throws Exception {
		String five9id = five9Id(), email = "ann" + five9id + "@testdomain.example";
		// The checks below show max_chats landing in users.maxChat and acd_chat landing in
		// usersfilter.chatACDtype.
		JSONObject user = ok("POST", "/tenants/testdomain/users_five9", form("five9id", five9id, "email", email, "fname", "Ann",
				"lname", "Agent", "role", "1", "max_chats", "4", "acd_chat", "2")).getJSONArray("array").getJSONObject(0);
		assertEquals(email, user.getString("email"));
		assertEquals(List.of(1L, email, "Ann", "Agent", 1, 4, 0L),
				row("SELECT tenantId, email, fname, lname, role, maxChat, deletionTime FROM users WHERE id = ?", user.getLong("id")));
		// The usersfilter row is looked up by the user's own id.
		assertEquals(List.of(2), row("SELECT chatACDtype FROM usersfilter WHERE id = ?", user.getLong("id")));
		// the same five9 id again updates that user
		ok("POST", "/tenants/testdomain/users_five9", form("five9id", five9id, "email", email, "fname", "Anna", "role", "1"));
		// Posting the same five9id again keeps the user's id and changes only fname.
		assertEquals(List.of(user.getLong("id"), "Anna"), row("SELECT id, fname FROM users WHERE five9userid = ?", Long.parseLong(five9id)));
	}

	@Test
	void createsAndDeletesFive9Group() throws Exception {
		String five9id = five9Id();
		JSONObject group = ok("POST", "/tenants/testdomain/groups_five9", form("five9id", five9id, "name", "Sync Team " + five9id))
				.getJSONArray("array").getJSONObject(0);
		assertEquals("Sync Team " + five9id, group.getString("name"));
		assertEquals(List.of(group.getLong("id"), 1L, 0L), row("SELECT id, tenantId, deletionTime FROM `groups` WHERE five9id = ?", Long.parseLong(five9id)));
		ok("POST", "/tenants/testdomain/groups_five9", form("five9id", five9id, "delete", "1"));
		assertTrue(((Number) row("SELECT deletionTime FROM `groups` WHERE id = ?", group.getLong("id")).get(0)).longValue() > 0);
	}

	@Test
	void setsFive9GroupMembers() throws Exception {
		String group = five9Id(), ann = five9Id(), bob = five9Id();
		createFive9Group(group);
		createFive9User(ann);
		createFive9User(bob);
		// Unlike the other sync forms, this one carries no tenant ids; users is a comma-separated
		// list of five9 user ids.
		ok("POST", "/tenants/testdomain/user_group_five9", "five9GroupId", group, "users", ann + "," + bob);
		// MEMBERS orders by five9userid, so the expected "ann,bob" holds only while ann's id is
		// the smaller.
		assertEquals(List.of(ann + "," + bob), row(MEMBERS, Long.parseLong(group)));
		// the list replaces the members
		ok("POST", "/tenants/testdomain/user_group_five9", "five9GroupId", group, "users", bob);
		assertEquals(List.of(bob), row(MEMBERS, Long.parseLong(group)));
	}

	@Test
	void setsFive9UsersGroups() throws Exception {
		String ann = five9Id(), first = five9Id(), second = five9Id();
		createFive9User(ann);
		createFive9Group(first);
		createFive9Group(second);
		// The reverse route takes one user and a comma-separated list of groups.
		ok("POST", "/tenants/testdomain/userProfile_groups_five9", form("five9id", ann, "groups", first + "," + second));
		assertEquals(List.of(ann, ann), List.of(row(MEMBERS, Long.parseLong(first)).get(0), row(MEMBERS, Long.parseLong(second)).get(0)));
		// the list replaces the user's groups
		ok("POST", "/tenants/testdomain/userProfile_groups_five9", form("five9id", ann, "groups", second));
		// GROUP_CONCAT over no rows yields SQL NULL, which row hands back as null.
		assertNull(row(MEMBERS, Long.parseLong(first)).get(0));
		assertEquals(List.of(ann), row(MEMBERS, Long.parseLong(second)));
		// a five9 user the tenant lacks
		assertEquals(10, new JSONObject(send("POST", "/tenants/testdomain/userProfile_groups_five9", SYSADMIN,
				form("five9id", five9Id(), "groups", second)).body()).getInt("Status"));
	}
}
