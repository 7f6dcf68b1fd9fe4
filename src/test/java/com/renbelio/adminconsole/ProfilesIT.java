/*
 * Tests the profile routes of tenant testdomain. It covers creating profiles with and without a
 * mail account, reading, updating and soft-deleting them, and the tenant checks on read and
 * update. It also covers the SMS opt-out options and the NBA file upload. Profile bodies travel as
 * a URL-encoded JSON form key through postJson and okJson, and createProfile adds tenantId and
 * name to the given settings and answers the created row. Checks read profiles, mailaccounts,
 * secret_vault, chatsmsoptoutoptions and the NLP tagger and model tables, plus the uploaded file
 * under /tmp/scimdata.
 */
package com.renbelio.adminconsole;

import static com.renbelio.adminconsole.CommunitiesIT.names;
import static com.renbelio.adminconsole.TenantsIT.BASE;
import static com.renbelio.adminconsole.TenantsIT.SYSADMIN;
import static com.renbelio.adminconsole.TenantsIT.TENANT_ADMIN;
import static com.renbelio.adminconsole.TenantsIT.ok;
import static com.renbelio.adminconsole.TenantsIT.row;
import static com.renbelio.adminconsole.TenantsIT.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The admin console's profile jobs over HTTP: create and update with the profile's mail account, the NBA file
 * upload and the read offers (proactive chat profiles; db/10_admin_profiles.sql seeds "Proactive Web").
 */
class ProfilesIT {

	/** The profile and business-hours routes take their JSON document as the name of the one form parameter. */
	static HttpResponse<String> postJson(String path, JSONObject body) throws Exception {
		// Passes the encoded JSON as the pair's name with an empty value, and answers the raw
		// response so that a refused call can still be inspected.
		return send("POST", path, SYSADMIN, URLEncoder.encode(body.toString(), StandardCharsets.UTF_8), "");
	}

	/**
	 * Sends the same body through ok for calls expected to succeed, and answers the parsed JSON.
	 */
	static JSONObject okJson(String path, JSONObject body) throws Exception {
		return ok("POST", path, URLEncoder.encode(body.toString(), StandardCharsets.UTF_8), "");
	}

	/**
	 * put changes the given settings object in place, adding tenantId and name before posting. The
	 * method answers the first element of the answer's array.
	 */
	static JSONObject createProfile(String tenant, long tenantId, String name, JSONObject settings) throws Exception {
		return okJson("/tenants/" + tenant + "/profiles", settings.put("tenantId", tenantId).put("name", name))
				.getJSONArray("array").getJSONObject(0);
	}

	@Test
	void createsReadsUpdatesAndDeletesProfilesWithMailAccount() throws Exception {
		String path = "/tenants/testdomain/profiles";
		String billing = "billing" + System.nanoTime(), sales = "sales" + System.nanoTime();
		// A full mail account. Its incoming password comes back masked, and the row checks below
		// find mailaccounts.password empty, with a passwordVaultId pointing at the secret_vault.
		JSONObject mail = new JSONObject().put("enableEmail", 1).put("emailAccountType", 1).put("emailAddress", "billing@testdomain.example")
				.put("incomingHost", "imap.testdomain.example").put("incomingPort", 993).put("incomingUsername", "billing")
				.put("incomingPassword", "secret-in").put("outgoingHost", "smtp.testdomain.example").put("outgoingPort", 587)
				.put("outgoingUsername", "billing").put("outgoingPassword", "secret-out");
		// A copy of mail is passed because createProfile changes its argument in place, while mail
		// itself is reused for the update further down.
		JSONObject created = createProfile("testdomain", 1, billing, new JSONObject(mail.toString()).put("period", 14).put("enableProactiveChat", 1));
		createProfile("testdomain", 1, sales, new JSONObject());
		// Ten asterisks mask the password in the answer.
		assertEquals("**********", created.getString("incomingPassword"));
		long id = created.getLong("id");
		// The test expects outEmail 1 for this profile with email enabled, and period 14 as sent.
		assertEquals(List.of(14, 1), row("SELECT period, outEmail FROM profiles WHERE id = ?", id));
		List<Object> account = row("SELECT host, replyEmailAddress, password, passwordVaultId FROM mailaccounts WHERE profileId = ?", id);
		assertEquals(List.of("imap.testdomain.example", "billing@testdomain.example", ""), account.subList(0, 3));
		// The vault row the account points to belongs to tenant 1.
		assertEquals(List.of(1L), row("SELECT tenantId FROM secret_vault WHERE id = ?", account.get(3)));

		assertTrue(names(ok("GET", path).getJSONArray("array")).containsAll(List.of(billing, sales)));
		// a tenant admin reads only the profiles of its own tenant
		assertEquals(403, send("GET", "/tenants/othertenant/profiles", TENANT_ADMIN).statusCode());
		assertEquals("imap.testdomain.example", ok("GET", path + "/" + billing).getJSONArray("array").getJSONObject(0).getString("incomingHost"));

		// read offers: the seeded profile and the new one with proactive chat, not the one without
		List<String> offers = names(ok("GET", "/tenants/testdomain/readoffers").getJSONArray("array"));
		// Read offers list proactive chat profiles: the seeded Proactive Web and billing
		// (enableProactiveChat 1), but not sales.
		assertTrue(offers.containsAll(List.of("Proactive Web", billing)) && !offers.contains(sales), offers.toString());

		// the masked password leaves the stored one as it is
		JSONObject update = mail.put("id", id).put("name", billing).put("period", 7).put("incomingHost", "imap2.testdomain.example")
				.put("incomingPassword", "**********");
		// mail now also carries id, name, period 7, a new host and the mask as the password. The
		// row check below shows that sending the mask keeps the same passwordVaultId.
		JSONObject updated = okJson(path + "/" + billing, update).getJSONArray("array").getJSONObject(0);
		assertEquals("imap2.testdomain.example", updated.getString("incomingHost"));
		assertEquals(List.of(7), row("SELECT period FROM profiles WHERE id = ?", id));
		assertEquals(List.of("imap2.testdomain.example", account.get(3)), row("SELECT host, passwordVaultId FROM mailaccounts WHERE profileId = ?", id));

		// The delete is soft: sales keeps its row, with a positive deletionTime, and leaves the
		// list.
		ok("DELETE", path + "/" + sales);
		assertTrue(((Number) row("SELECT deletionTime FROM profiles WHERE name = ?", sales).get(0)).longValue() > 0);
		assertFalse(names(ok("GET", path).getJSONArray("array")).contains(sales));

		// a second profile of the same name is refused
		assertEquals(19, new JSONObject(postJson(path, new JSONObject().put("tenantId", 1).put("name", billing)).body()).getInt("Status"));
	}

	@Test
	void updateUnderAnotherTenantsNameLeavesTheProfileAsItIs() throws Exception {
		String name = "other" + System.nanoTime();
		// The profile belongs to othertenant (id 2). An update posted under testdomain's path must
		// leave its name and period 14 unchanged, and the test ignores that answer.
		long id = createProfile("othertenant", 2, name, new JSONObject().put("period", 14)).getLong("id");
		postJson("/tenants/testdomain/profiles/" + name, new JSONObject().put("id", id).put("name", name).put("period", 7));
		assertEquals(List.of(name, 14), row("SELECT name, period FROM profiles WHERE id = ?", id));
	}

	@Test
	void smsOptoutSetBackToTheDefaultsIsStored() throws Exception {
		String name = "optout" + System.nanoTime();
		long id = createProfile("testdomain", 1, name, new JSONObject()).getLong("id");
		// Setting the frequency to 2 and then back to 0 checks that the value 0 is written over a
		// stored 2 rather than skipped.
		postJson("/tenants/testdomain/profiles/" + name, new JSONObject().put("id", id).put("name", name).put("smsOptoutFrequency", 2));
		postJson("/tenants/testdomain/profiles/" + name, new JSONObject().put("id", id).put("name", name).put("smsOptoutFrequency", 0));
		assertEquals(List.of(0), row("SELECT sms_optout_instruction_frequency FROM chatsmsoptoutoptions WHERE profile_id = ?", id));
	}

	@Test
	void uploadsNbaFile() throws Exception {
		long id = createProfile("testdomain", 1, "nba" + System.nanoTime(), new JSONObject()).getLong("id");
		// The content has bare \n line ends. Its CRLF framing is not part of the file, which must
		// hold exactly the rule text ending in \n.
		String boundary = "----it" + System.nanoTime();
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"fileToUpload\"; filename=\"offers.drl\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\nrule \"offer\"\nwhen\nthen\nend\n\r\n--" + boundary + "--\r\n";
		// This route takes the numeric tenant id 1 rather than the name and a multipart body, so
		// the request is built and sent with its own client instead of send.
		HttpRequest request = HttpRequest.newBuilder(URI.create(BASE + "/tenants/1/profiles/" + id + "/nbafile"))
				.header("Authorization", SYSADMIN).header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofString(body)).build();
		HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
		assertEquals(200, response.statusCode(), response.body());
		// Success here is HTTP 200 together with Status 1 in the body.
		assertEquals(1, new JSONObject(response.body()).getInt("Status"), response.body());

		String fileName = (String) row("SELECT nbaFileName FROM profiles WHERE id = ?", id).get(0);
		assertNotNull(fileName);
		// The stored name is relative to /tmp/scimdata. It starts with the tenant folder, then
		// nlp_ and the profile id, and ends with the uploaded file name.
		assertTrue(fileName.startsWith("/tenants/1/nlp_" + id + "_") && fileName.endsWith("_offers.drl"), fileName);
		assertEquals("rule \"offer\"\nwhen\nthen\nend\n", Files.readString(Path.of("/tmp/scimdata" + fileName)));
		// After the upload, tenant 1 also has a tagger row and a model row.
		assertEquals(List.of(1L), row("SELECT tenantId FROM nlp_taggers WHERE tenantId = 1"));
		assertEquals(List.of(1L), row("SELECT tenantId FROM nlp_models WHERE tenantId = 1"));

		// profile id -1 is refused
		assertEquals(400, send("POST", "/tenants/1/profiles/-1/nbafile", SYSADMIN, "fileToUpload", "x").statusCode());
	}
}
