/*
 * Integration tests that drive the admin console's user routes over HTTP and compare each answer
 * with the users table, through the shared helpers imported from TenantsIT. One test creates a
 * user through the five9 sync route, finds it in the list and by email, updates its chat fields
 * and checks the stored row, then shows a tenant admin is refused another tenant. The others log
 * in with a Base64 password, and fetch and then replace an access token used as a Basic-auth
 * password.
 */
package com.renbelio.adminconsole;

import static com.renbelio.adminconsole.TenantsIT.TENANT_ADMIN;
import static com.renbelio.adminconsole.TenantsIT.basic;
import static com.renbelio.adminconsole.TenantsIT.ok;
import static com.renbelio.adminconsole.TenantsIT.row;
import static com.renbelio.adminconsole.TenantsIT.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.mindrot.jbcrypt.BCrypt;

/**
 * The admin console's user jobs of tenant testdomain (id 1): the user list, one user and its chat settings, the
 * login check and the access tokens, each checked in SCC main.
 */
class UsersIT {

	@Test
	void listsReadsAndUpdatesUsers() throws Exception {
		// The id keeps the last nine digits of nanoTime, so each run gets a fresh user; e.g.
		// 123456789012 gives "456789012".
		String five9id = Long.toString(System.nanoTime() % 1_000_000_000L), email = "agent" + five9id + "@testdomain.example";
		ok("POST", "/tenants/testdomain/users_five9", "five9id", five9id, "email", email, "role", "1", "five9partitionId", "1", "five9domainId", "1");
		assertTrue(ok("GET", "/tenants/testdomain/users").getJSONArray("array").toString().contains("\"" + email + "\""));
		// The user's id comes from the first entry of the answer's array, then must match the one
		// row stored for this email.
		long id = ok("GET", "/tenants/testdomain/users/" + email).getJSONArray("array").getJSONObject(0).getLong("id");
		assertEquals(row("SELECT id FROM users WHERE email = ?", email), List.of(id));
		// created with the case flag the sync sends (on unless it says case_enabled=0)
		assertEquals(List.of(1), row("SELECT caseEnabled FROM users WHERE id = ?", id));

		JSONObject updated = ok("POST", "/tenants/testdomain/users/" + email, "id", Long.toString(id), "chatName", "Ann",
				"externalid", "ext-" + five9id, "welcomeMessage", "Hi", "goodbyeMessage", "Bye").getJSONArray("array").getJSONObject(0);
		assertEquals(List.of("Ann", "ext-" + five9id), List.of(updated.getString("chatName"), updated.getString("externalId")));
		// welcomeMessage and goodbyeMessage land in chatWelcomeMessage and chatTerminateMessage.
		assertEquals(List.of("Ann", "ext-" + five9id, "Hi", "Bye"),
				row("SELECT chatName, externalId, chatWelcomeMessage, chatTerminateMessage FROM users WHERE id = ?", id));

		// a tenant admin reaches only the users of its own tenant
		assertEquals(403, send("GET", "/tenants/othertenant/users", TENANT_ADMIN).statusCode());
	}

	@Test
	void logsInWithThePasswordOnly() throws Exception {
		String path = "/tenants/testdomain/tenantadmin@example.com/login";
		// The password goes in the pass field as Base64, with null in place of the caller's
		// credentials.
		JSONObject user = new JSONObject(send("POST", path, null, "pass", Base64.getEncoder().encodeToString("Tenant123".getBytes())).body());
		assertEquals(1, user.getInt("Status"), user.toString());
		assertEquals(row("SELECT id FROM users WHERE email = 'tenantadmin@example.com'"), List.of(user.getJSONArray("array").getJSONObject(0).getLong("id")));
		// A wrong password is reported as Status -1 in the body.
		assertEquals(-1, new JSONObject(send("POST", path, null, "pass", Base64.getEncoder().encodeToString("wrong".getBytes())).body()).getInt("Status"));
	}

	@Test
	void accessTokenLogsInUntilReplaced() throws Exception {
		String path = "/tenants/-1/accesstoken/sysadmin@example.com";
		String first = ok("GET", path).getJSONArray("array").getJSONObject(0).getString("accessToken");
		// The token serves as the password for the "-1;;email" user name.
		assertEquals(200, send("GET", "/tenants", basic("-1;;sysadmin@example.com", first)).statusCode());

		String second = ok("POST", path).getJSONArray("array").getJSONObject(0).getString("accessToken");
		// Only a BCrypt hash of the token is stored, so it is matched with checkpw on the row of
		// user id 1.
		assertTrue(BCrypt.checkpw(second, (String) row("SELECT accessToken FROM users WHERE id = 1").get(0)));
		// Replacing the token makes the first one fail with 401.
		assertEquals(401, send("GET", "/tenants", basic("-1;;sysadmin@example.com", first)).statusCode());
		assertEquals(200, send("GET", "/tenants", basic("-1;;sysadmin@example.com", second)).statusCode());
	}
}
