package com.renbelio.adminconsole;

import static com.renbelio.adminconsole.TenantsIT.BASE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * The tenant user log route (no login): what a user's page posts reaches the admin console's log, which jetty:start
 * also writes to the file it.log.file (src/test/resources/log4j2-it.xml).
 */
class TenantUserLogsIT {

	@Test
	void logsPostedJsonWithTenantAndUser() throws Exception {
		// nanoTime makes the message unique, so an earlier run's line in the same file cannot
		// match.
		String json = "{\"level\":\"info\",\"msg\":\"widget opened " + System.nanoTime() + "\"}";
		// No Authorization header: the route takes no login. 1 is the tenant and 1301 the user in
		// the path.
		HttpRequest request = HttpRequest.newBuilder(URI.create(BASE + "/tenants/1/logs/1301"))
				.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json)).build();
		HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
		assertEquals(204, response.statusCode(), response.body());
		// The it.log.file system property must be set; Path.of throws on null.
		String log = Files.readString(Path.of(System.getProperty("it.log.file")));
		// The log line holds the raw posted body after the tenant and user from the path.
		assertTrue(log.contains("Tenant [1] user [1301] log: " + json), json);
	}
}
