/*
 * Drives one user assist through create, list, update and delete for tenant testdomain over HTTP.
 * Each step is checked against the usersassistance row. It then checks that deleting again, or
 * creating without a name, gives error statuses, and that a tenant admin gets 403 when posting
 * under another tenant's path.
 */
package com.renbelio.adminconsole;

import static com.renbelio.adminconsole.CommunitiesIT.names;
import static com.renbelio.adminconsole.CommunitiesIT.status;
import static com.renbelio.adminconsole.TenantsIT.BASE;
import static com.renbelio.adminconsole.TenantsIT.SYSADMIN;
import static com.renbelio.adminconsole.TenantsIT.TENANT_ADMIN;
import static com.renbelio.adminconsole.TenantsIT.ok;
import static com.renbelio.adminconsole.TenantsIT.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The admin console's user assist jobs of tenant testdomain (id 1) over HTTP, each checked in SCC main. Create and
 * update take a JSON body (application/json) whose "response" is URL-encoded.
 */
class UserAssistsIT {

	/**
	 * Sends the JSON as the system admin and parses the answer whatever its status code, so
	 * callers read Status themselves.
	 */
	private static JSONObject postJson(String path, String json) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create(BASE + path)).header("Authorization", SYSADMIN)
				.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json)).build();
		return new JSONObject(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body());
	}

	@Test
	void createsListsUpdatesAndDeletesUserAssists() throws Exception {
		String path = "/tenants/testdomain/userassists";
		// nanoTime suffixes keep names unique, so the containsAll check finds this run's rows
		// among leftovers from earlier runs.
		String greeting = "greeting" + System.nanoTime(), farewell = "farewell" + System.nanoTime();
		// "Hello%20there" is URL-encoded; the row is expected to hold the decoded "Hello there".
		JSONObject created = postJson(path, "{\"name\":\"" + greeting + "\",\"response\":\"Hello%20there\",\"isRichText\":0,\"tenantId\":1}");
		assertEquals(1, created.getInt("Status"), created.toString());
		long id = created.getJSONArray("array").getJSONObject(0).getLong("id");
		// The row's tenantId reads as a Long, hence 1L.
		assertEquals(List.of(1L, "Hello there"), row("SELECT tenantId, response FROM usersassistance WHERE id = ?", id));
		postJson(path, "{\"name\":\"" + farewell + "\",\"response\":\"Bye\",\"isRichText\":1,\"tenantId\":1}");
		// The second create is checked only through the list; its answer is ignored.
		assertTrue(names(ok("GET", path).getJSONArray("array")).containsAll(List.of(greeting, farewell)));

		// Update posts to the assist's own path; "Hi%21" decodes to "Hi!", and the name gets an
		// "x" appended.
		JSONObject updated = postJson(path + "/" + id, "{\"name\":\"" + greeting + "x\",\"response\":\"Hi%21\",\"isRichText\":1,\"isRichControls\":1}");
		assertEquals(greeting + "x", updated.getJSONArray("array").getJSONObject(0).getString("name"), updated.toString());
		// Both flags read back as Integer 1, so the update sets isRichControls as well as
		// isRichText.
		assertEquals(List.of(greeting + "x", "Hi!", 1, 1), row("SELECT assist, response, isRichText, isRichControls FROM usersassistance WHERE id = ?", id));

		ok("DELETE", path + "/" + id);
		// Delete is soft: the row stays, with a deletionTime greater than zero.
		assertTrue(((Number) row("SELECT deletionTime FROM usersassistance WHERE id = ?", id).get(0)).longValue() > 0);
		// Deleting an assist already marked deleted gives the delete error status.
		assertEquals(JSONResponse.ERROR_DELETING_USER_ASSIST, status("DELETE", path + "/" + id));

		// a user assist needs a name
		assertEquals(JSONResponse.ERROR_CREATING_USER_ASSIST, postJson(path, "{\"response\":\"x\",\"tenantId\":1}").getInt("Status"));
	}

	@Test
	void tenantAdminCannotCreateUnderAnotherTenantsPath() throws Exception {
		// The path names another tenant, while the body says tenantId 1; the 403 must come from
		// the path check.
		HttpRequest request = HttpRequest.newBuilder(URI.create(BASE + "/tenants/othertenant/userassists")).header("Authorization", TENANT_ADMIN)
				.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("{\"name\":\"Hello\",\"response\":\"Hi\",\"tenantId\":1}")).build();
		assertEquals(403, HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).statusCode());
	}
}
