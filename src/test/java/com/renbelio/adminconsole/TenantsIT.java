/*
 * Holds the HTTP and database helpers that the other tests import statically, together with the
 * tests for tenants. send builds a form-encoded request to the Jetty base URL, with an optional
 * Authorization header. ok wraps send as sysadmin and requires HTTP 200 and Status 1. row reads
 * the first row of a query from SCC main over plain JDBC. createTenant makes a uniquely named
 * tenant for tests that need one of their own. The tests then compare the routes' answers with
 * what row finds.
 */
package com.renbelio.adminconsole;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The admin console's tenant jobs over HTTP, against the Jetty that Maven starts with the real web.xml
 * (jetty:start), each checked in SCC main. Logins and tenants come from db/09_seed.sql.
 */
class TenantsIT {

	/**
	 * The port comes from the jetty.http.port system property, with 8080 as the default.
	 */
	static final String BASE = "http://localhost:" + System.getProperty("jetty.http.port", "8080") + "/adminconsole";
	/**
	 * Login names take the form tenant;;email: -1 for the sysadmin and testdomain for the tenant
	 * admin.
	 */
	static final String SYSADMIN = basic("-1;;sysadmin@example.com", "Admin123");
	static final String TENANT_ADMIN = basic("testdomain;;tenantadmin@example.com", "Tenant123");

	/**
	 * All requests share this one client.
	 */
	private static final HttpClient HTTP = HttpClient.newHttpClient();

	/** HTTP Basic as the admin console takes it: the password itself Base64-encoded. */
	static String basic(String user, String password) {
		// Encodes twice: first the password alone to Base64, then user:encodedPassword as ordinary
		// Basic. For example, password "pw" becomes "cHc=", so the header encodes "user:cHc=".
		String b64Password = Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8));
		return "Basic " + Base64.getEncoder().encodeToString((user + ":" + b64Password).getBytes(StandardCharsets.UTF_8));
	}

	static HttpResponse<String> send(String method, String path, String auth, String... formPairs) throws Exception {
		StringBuilder form = new StringBuilder();
		// Reads the strings two at a time, so an odd count throws ArrayIndexOutOfBoundsException
		// at the last key. Keys are appended raw and only values are URL-encoded: ("name", "a b")
		// becomes name=a+b.
		for (int i = 0; i < formPairs.length; i += 2) {
			form.append(form.length() == 0 ? "" : "&").append(formPairs[i]).append('=')
					.append(URLEncoder.encode(formPairs[i + 1], StandardCharsets.UTF_8));
		}
		// With no pairs the request has no body, but the form Content-Type header is set either
		// way.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(BASE + path))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.method(method, formPairs.length == 0 ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(form.toString()));
		// A null auth sends no Authorization header, which the 401 checks rely on.
		if (auth != null) {
			request.header("Authorization", auth);
		}
		// Returns the response whatever its status, leaving every check to the caller.
		return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** Calls as sysadmin and expects HTTP 200 with the JSON answer's Status 1 (success). */
	static JSONObject ok(String method, String path, String... formPairs) throws Exception {
		HttpResponse<String> response = send(method, path, SYSADMIN, formPairs);
		// Both assertions print the body as their message, so a failure shows the server's answer.
		assertEquals(200, response.statusCode(), response.body());
		JSONObject json = new JSONObject(response.body());
		assertEquals(1, json.getInt("Status"), response.body());
		return json;
	}

	/**
	 * Only the first result row is read; a query with no match gives an empty list, and get(0) on
	 * it throws. Values come from getObject, so callers must expect the Java type that JDBC gives
	 * for each column.
	 */
	static List<Object> row(String sql, Object... args) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/scc_main", "root", "");
				PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				List<Object> values = new ArrayList<>();
				if (rs.next()) {
					for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
						values.add(rs.getObject(i));
					}
				}
				return values;
			}
		}
	}

	static String createTenant(String prefix) throws Exception {
		// The nanoTime suffix keeps names unique across runs. Every tenant made here shares
		// partition 3 and domain 3.
		String name = prefix + System.nanoTime();
		ok("POST", "/tenants", "name", name, "email", "it@" + name + ".example", "url", "http://" + name + ".example",
				"five9partitionid", "3", "five9domainid", "3");
		return name;
	}

	@Test
	void listsLiveTenants() throws Exception {
		JSONArray tenants = ok("GET", "/tenants").getJSONArray("array");
		List<String> names = new ArrayList<>();
		tenants.forEach(t -> names.add(((JSONObject) t).getString("name")));
		assertTrue(names.contains("testdomain") && names.contains("othertenant"), names.toString());
		// The route lists live tenants only, so its length must equal the count of rows with
		// deletionTime 0.
		assertEquals(((Number) row("SELECT COUNT(*) FROM tenants WHERE deletionTime = 0").get(0)).intValue(), tenants.length());
	}

	@Test
	void createsTenant() throws Exception {
		String name = createTenant("created");
		List<Object> tenant = row("SELECT id, email, five9domainId, creationTime FROM tenants WHERE name = ? AND deletionTime = 0", name);
		assertEquals("it@" + name + ".example", tenant.get(1));
		// Comparing through Number keeps the check independent of the column's Java type.
		assertEquals(3L, ((Number) tenant.get(2)).longValue());
		assertTrue(((Number) tenant.get(3)).longValue() > 0);
		// the new tenant gets its system disposition
		assertEquals(List.of("Abandoned"), row("SELECT disposition FROM dispositions WHERE tenantId = ?", tenant.get(0)));
	}

	@Test
	void createsTenantOfDomainUnknownToVcc() throws Exception {
		String name = "novcc" + System.nanoTime();
		ok("POST", "/tenants", "name", name, "email", "it@" + name + ".example", "url", "http://" + name + ".example",
				"five9partitionid", "99", "five9domainid", "99");
		assertEquals(List.of(99L), row("SELECT five9domainId FROM tenants WHERE name = ? AND deletionTime = 0", name));
	}

	@Test
	void createsTenantWithTimeZone() throws Exception {
		String name = "zoned" + System.nanoTime();
		ok("POST", "/tenants", "name", name, "email", "it@" + name + ".example", "url", "http://" + name + ".example",
				"five9partitionid", "3", "five9domainid", "3", "time_zone", "Europe/Berlin");
		assertEquals(List.of("Europe/Berlin"), row("SELECT time_zone FROM tenants WHERE name = ? AND deletionTime = 0", name));
	}

	@Test
	void readsTenant() throws Exception {
		JSONObject tenant = ok("GET", "/tenants/testdomain").getJSONArray("array").getJSONObject(0);
		// The JSON id goes through toString and parseLong so it matches the Long from row, whether
		// it arrives as a number or as a string.
		assertEquals(row("SELECT id, email FROM tenants WHERE name = 'testdomain'"), List.of(Long.parseLong(tenant.get("id").toString()), tenant.getString("email")));
	}

	@Test
	void updatesTenant() throws Exception {
		String name = createTenant("updated");
		Object id = row("SELECT id FROM tenants WHERE name = ?", name).get(0);
		// The path keeps the current name while the form's id picks the row.
		JSONObject tenant = ok("POST", "/tenants/" + name, "id", id.toString(), "name", name, "email", "new@" + name + ".example",
				"url", "http://new.example", "time_zone", "Europe/Berlin").getJSONArray("array").getJSONObject(0);
		assertEquals("new@" + name + ".example", tenant.getString("email"));
		assertEquals(List.of("new@" + name + ".example", "http://new.example", "Europe/Berlin"),
				row("SELECT email, url, time_zone FROM tenants WHERE id = ?", id));
	}

	@Test
	void deletesTenant() throws Exception {
		String name = createTenant("deleted");
		ok("DELETE", "/tenants/" + name);
		assertTrue(((Number) row("SELECT deletionTime FROM tenants WHERE name = ?", name).get(0)).longValue() > 0);
		// Reading a deleted tenant still answers Status 1, but with an empty array.
		assertEquals(0, ok("GET", "/tenants/" + name).getJSONArray("array").length());
	}

	@Test
	void readsTenantId() throws Exception {
		// This route puts id at the top level of the answer, not inside an array.
		assertEquals(row("SELECT id FROM tenants WHERE name = 'testdomain'").get(0).toString(),
				ok("GET", "/tenants/testdomain/id").getString("id"));
	}

	@Test
	void updatesTenantGlobals() throws Exception {
		String name = createTenant("globals");
		// Global flags go to the separate /tenant_globals path, keyed by the tenant's name.
		ok("POST", "/tenant_globals/" + name, "ignoreAgentInteractionLimit", "0", "vccDispositionOnly", "1",
				"allowEmailsOnCall", "1", "allowChatsOnCall", "1", "allowCallsOnChat", "0");
		assertEquals(List.of(0, 1, 1, 1, 0), row("SELECT ignoreAgentInteractionLimit, vccDispositionOnly, allowEmailsOnCall, "
				+ "allowChatsOnCall, allowCallsOnChat FROM tenants WHERE name = ?", name));
	}

	@Test
	void refusesBadOrMissingCredentials() throws Exception {
		// A correct user with a wrong password and a request with no header at all both get 401.
		assertEquals(401, send("GET", "/tenants", basic("-1;;sysadmin@example.com", "wrong")).statusCode());
		assertEquals(401, send("GET", "/tenants", null).statusCode());
	}

	@Test
	void tenantAdminReadsOnlyOwnTenant() throws Exception {
		assertEquals(200, send("GET", "/tenants/testdomain", TENANT_ADMIN).statusCode());
		// The same tenant admin that reads testdomain gets 403 for othertenant.
		assertEquals(403, send("GET", "/tenants/othertenant", TENANT_ADMIN).statusCode());
	}
}
