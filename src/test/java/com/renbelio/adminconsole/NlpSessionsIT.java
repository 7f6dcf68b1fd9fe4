/*
 * Tests the NLP training group, record and file routes and the chat, video, email and survey
 * session entry points, checking HTTP answers against database rows and files on disk. NLP routes
 * are called through nlp, whose body is the URL-encoded JSON sent as one bare form key, and json,
 * list and find parse and pick out the answers. Session entry goes through enter, which posts CHAT
 * or GROUPED without authorization, asserts the 307 redirect and pulls the session id out of its
 * Location. The ids that enter answers are then fed to the read-back and /cb routes in later
 * tests.
 */
package com.renbelio.adminconsole;

import static com.renbelio.adminconsole.TenantsIT.BASE;
import static com.renbelio.adminconsole.TenantsIT.SYSADMIN;
import static com.renbelio.adminconsole.TenantsIT.row;
import static com.renbelio.adminconsole.TenantsIT.send;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The admin console's NLP training groups, records and files, and the chat/video/email/survey session entry with
 * its read-backs (chat|text/session/{id}, cb/{code}), over HTTP and checked in SCC main. Seed:
 * db/12_admin_nlp_sessions.sql (testdomain's campaign 1200 -> profile 'Web Chat' of group 1200 with a survey; VCC
 * group 1201 -> group 1201).
 */
class NlpSessionsIT {

	/**
	 * One client shared by sendBody for every request this class builds itself.
	 */
	private static final HttpClient HTTP = HttpClient.newHttpClient();
	/**
	 * This is a chat request as key/value pairs for domainId 1 and campaign 1200. The tests expect
	 * visual=true to be stored as visual 1 and theme to come back on the redirect as &theme=dark.
	 * The whole string is stored verbatim as the session's parameters.
	 */
	private static final String CHAT = "[{\"key\":\"domainId\",\"value\":\"1\"},{\"key\":\"campaignId\",\"value\":\"1200\"},"
			+ "{\"key\":\"visual\",\"value\":\"true\"},{\"key\":\"theme\",\"value\":\"dark\"}]";
	/**
	 * This uses the same campaign, but groupId [1201] makes the sessions land in group 1201
	 * instead of the profile's 1200, and css comes back as &css=blue. It carries no visual key, so
	 * visual is stored as 0.
	 */
	private static final String GROUPED = "[{\"key\":\"domainId\",\"value\":\"1\"},{\"key\":\"campaignId\",\"value\":\"1200\"},"
			+ "{\"key\":\"groupId\",\"value\":\"[1201]\"},{\"key\":\"css\",\"value\":\"blue\"}]";

	/**
	 * Builds a request with an explicit body and content type. A null auth sends no Authorization
	 * header, which is how every session route here is called.
	 */
	private static HttpResponse<String> sendBody(String method, String path, String auth, String type, String body) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(BASE + path)).header("Content-Type", type)
				.method(method, HttpRequest.BodyPublishers.ofString(body));
		if (auth != null) {
			request.header("Authorization", auth);
		}
		return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** The NLP routes read their JSON object as the name of the form's one parameter. */
	private static HttpResponse<String> nlp(String method, String path, String json) throws Exception {
		// URLEncoder turns the JSON into a single form key with no '=' or value; spaces become '+'
		// and quotes and braces are percent-escaped.
		return sendBody(method, path, SYSADMIN, "application/x-www-form-urlencoded", URLEncoder.encode(json, UTF_8));
	}

	/**
	 * Fails with the body as the message unless the status is 200, then parses the body as an
	 * object; a body that is not an object throws.
	 */
	private static JSONObject json(HttpResponse<String> response) {
		assertEquals(200, response.statusCode(), response.body());
		return new JSONObject(response.body());
	}

	/**
	 * Does the same status check for routes whose answer is a bare JSON array rather than an
	 * object.
	 */
	private static JSONArray list(String path) throws Exception {
		HttpResponse<String> response = send("GET", path, SYSADMIN);
		assertEquals(200, response.statusCode(), response.body());
		return new JSONArray(response.body());
	}

	/**
	 * Scans linearly by the string id and answers null when the id is absent; nlpRecords relies on
	 * that null to show that a deleted record has left the list.
	 */
	private static JSONObject find(JSONArray items, String id) {
		for (int i = 0; i < items.length(); i++) {
			if (items.getJSONObject(i).getString("id").equals(id)) {
				return items.getJSONObject(i);
			}
		}
		return null;
	}

	/**
	 * Answers the values of the group's first related_objects entry. A group that is no longer
	 * listed makes find answer null, and the chained call then throws a NullPointerException.
	 */
	private static List<Object> usedBy(String groupId) throws Exception {
		return find(list("/tenants/testdomain/nlp_group"), groupId).getJSONArray("related_objects").getJSONObject(0)
				.getJSONArray("values").toList();
	}

	/** Posts a session request and expects the redirect to the console the code builds; answers the session id. */
	private static long enter(String route, String request, String console, String rest) throws Exception {
		HttpResponse<String> response = sendBody("POST", route, null, "application/json", request);
		assertEquals(307, response.statusCode(), response.body());
		// A missing Location header becomes an empty string, so the match below fails with the
		// location as its message instead of throwing.
		String location = response.headers().firstValue("Location").orElse("");
		// Pattern.quote keeps the '?' and '&' of the fixed prefix and of rest literal, so only the
		// digits after sessionId= are captured. For example, console EmailConsole with rest
		// &css=blue matches a location ending in EmailConsole?sessionId=42&css=blue and answers
		// 42.
		Matcher m = Pattern.compile(Pattern.quote("http://localhost:8080/MinoNix/" + console + "?sessionId=") + "(\\d+)"
				+ Pattern.quote(rest)).matcher(location);
		assertTrue(m.matches(), location);
		return Long.parseLong(m.group(1));
	}

	@Test
	void nlpGroups() throws Exception {
		// Campaign ids travel as one comma-separated string such as "11,12", and the list answers
		// them back as stored.
		String a = json(nlp("POST", "/tenants/testdomain/nlp_group", "{\"name\":\"Billing\",\"description\":\"billing words\",\"campaign_ids\":\"11,12\"}")).getString("id");
		String b = json(nlp("POST", "/tenants/testdomain/nlp_group", "{\"name\":\"Returns\",\"description\":\"\",\"campaign_ids\":\"13\"}")).getString("id");
		JSONArray groups = list("/tenants/testdomain/nlp_group");
		assertEquals("Billing", find(groups, a).getString("name"));
		assertEquals("13", find(groups, b).getString("campaign_ids"));

		// The PUT carries the id in both the path and the body. The row check shows tenant_id 1
		// filled in from testdomain, even though the body never sends it.
		JSONObject updated = json(nlp("PUT", "/tenants/testdomain/nlp_group/" + a,
				"{\"id\":\"" + a + "\",\"name\":\"Billing EU\",\"description\":\"eu\",\"campaign_ids\":\"14\"}"));
		assertEquals("Billing EU", updated.getString("name"));
		assertEquals(List.of(1L, "Billing EU", "eu", "14"), row("SELECT tenant_id, name, description, campaign_ids FROM nlp_training_groups WHERE id = ?", a));

		// The group delete is hard: it answers 204 and leaves no row, unlike records, which are
		// only flagged.
		assertEquals(204, send("DELETE", "/tenants/testdomain/nlp_group/" + b, SYSADMIN).statusCode());
		assertEquals(List.of(), row("SELECT id FROM nlp_training_groups WHERE id = ?", b));
		// a group that is not there is refused
		assertEquals(400, nlp("PUT", "/tenants/testdomain/nlp_group/none", "{\"id\":\"none\",\"name\":\"x\"}").statusCode());
		assertEquals(400, send("DELETE", "/tenants/testdomain/nlp_group/" + b, SYSADMIN).statusCode());
	}

	@Test
	void nlpRecords() throws Exception {
		// This group has empty campaign_ids and exists only so that records can name it.
		String group = json(nlp("POST", "/tenants/testdomain/nlp_group", "{\"name\":\"Orders\",\"description\":\"\",\"campaign_ids\":\"\"}")).getString("id");
		// Each record names its groups in group_ids, which is what makes the group's related
		// objects list both a and b.
		String a = json(nlp("POST", "/tenants/testdomain/nlp", "{\"user_id\":\"2\",\"filename\":\"orders.txt\",\"group_ids\":\"" + group + "\"}")).getString("id");
		String b = json(nlp("POST", "/tenants/testdomain/nlp", "{\"user_id\":\"2\",\"filename\":\"faq.txt\",\"group_ids\":\"" + group + "\"}")).getString("id");
		JSONArray records = list("/tenants/testdomain/nlp");
		assertEquals("orders.txt", find(records, a).getString("filename"));
		// A record made without a file starts with upload_complete false.
		assertFalse(find(records, b).getBoolean("upload_complete"));
		assertTrue(usedBy(group).containsAll(List.of(a, b)));

		// Emptying b's group_ids drops b from the group's related objects, leaving only a.
		JSONObject updated = json(nlp("PUT", "/tenants/testdomain/nlp/" + b, "{\"id\":\"" + b + "\",\"filename\":\"faq2.txt\",\"group_ids\":\"\"}"));
		assertEquals("faq2.txt", updated.getString("filename"));
		assertEquals(List.of("faq2.txt", ""), row("SELECT filename, group_ids FROM nlp_training_files WHERE id = ?", b));
		assertEquals(List.of(a), usedBy(group));

		// The record delete is soft: deleted becomes 1, the record leaves the list, and a second
		// delete is refused with 400.
		assertEquals(204, send("DELETE", "/tenants/testdomain/nlp/" + a, SYSADMIN).statusCode());
		assertEquals(List.of(1), row("SELECT deleted FROM nlp_training_files WHERE id = ?", a));
		assertEquals(null, find(list("/tenants/testdomain/nlp"), a));
		// a deleted record is not there any more
		assertEquals(400, send("DELETE", "/tenants/testdomain/nlp/" + a, SYSADMIN).statusCode());
	}

	@Test
	void nlpFile() throws Exception {
		// a tenant made through the API, which makes its folder {ftp.path}/tenants/{id}/
		String tenant = TenantsIT.createTenant("nlp");
		// The tenant's numeric id is the name of its folder, which the stored disk path is checked
		// against below.
		Object tenantId = row("SELECT id FROM tenants WHERE name = ?", tenant).get(0);
		String id = json(nlp("POST", "/tenants/" + tenant + "/nlp", "{\"user_id\":\"2\",\"filename\":\"refunds.txt\",\"group_ids\":\"\"}")).getString("id");
		// The boundary must not occur in the content. CRLF line ends frame the single fileToUpload
		// part, while the content itself keeps bare \n line ends.
		String boundary = "it" + System.nanoTime();
		String upload = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"fileToUpload\"; filename=\"" + tenant + ".txt\"\r\n"
				+ "Content-Type: text/plain\r\n\r\nrefund please\nmoney back\r\n--" + boundary + "--\r\n";

		// A successful upload answers the record with both upload_complete and exists true.
		JSONObject record = json(sendBody("PUT", "/tenants/" + tenant + "/nlp_file/" + id, SYSADMIN, "multipart/form-data; boundary=" + boundary, upload));
		assertTrue(record.getBoolean("upload_complete") && record.getBoolean("exists"), record.toString());
		List<Object> saved = row("SELECT disk_filename, file_size, upload_complete FROM nlp_training_files WHERE id = ?", id);
		assertTrue(((String) saved.get(0)).startsWith("/tmp/scimdata/tenants/" + tenantId + "/NLPlearningFiles/nlp_"), saved.toString());
		// file_size 24 is the byte count of the content: "refund please" is 13 bytes, the newline
		// 1 and "money back" 10. The CRLF before the closing boundary belongs to the framing, not
		// the file.
		assertEquals(List.of(24L, 1), saved.subList(1, 3));
		assertEquals("refund please\nmoney back", Files.readString(Path.of((String) saved.get(0))));
		// The GET serves the stored content back as the raw body.
		assertEquals("refund please\nmoney back", send("GET", "/tenants/" + tenant + "/nlp_file/" + id, SYSADMIN).body());

		// Deleting the file removes it from disk but keeps the record, resetting it to an empty
		// disk_filename, upload_complete 0 and a null uploaded_date.
		assertEquals(204, send("DELETE", "/tenants/" + tenant + "/nlp_file/" + id, SYSADMIN).statusCode());
		assertFalse(new File((String) saved.get(0)).exists());
		assertEquals(List.of(""), row("SELECT disk_filename FROM nlp_training_files WHERE id = ?", id));
		assertEquals(Arrays.asList(0, null), row("SELECT upload_complete, uploaded_date FROM nlp_training_files WHERE id = ?", id));
		// an upload that is not multipart is refused
		assertEquals(400, nlp("PUT", "/tenants/" + tenant + "/nlp_file/" + id, "{}").statusCode());
	}

	@Test
	void sessionEntry() throws Exception {
		// The expected tails are the request's extra keys (theme, css) plus initialVideo for chat
		// and video: 3 for the visual chat request and 0 for the video one.
		long chat = enter("/chat/session", CHAT, "ChatConsole", "&theme=dark&initialVideo=3");
		long video = enter("/video/session", GROUPED, "ChatConsole", "&initialVideo=0&css=blue");
		long email = enter("/email/session", GROUPED, "EmailConsole", "&css=blue");
		long survey = enter("/survey/session", GROUPED, "SurveyConsole", "&css=blue");
		// The rows below give sessionType 1 for chat and video, 2 for email and 3 for survey.
		// groupId is 1200 unless the request sends groupId, and parameters is the request text
		// verbatim.
		String saved = "SELECT sessionType, tenant, profileName, groupId, visual, parameters FROM textsessions WHERE sessionId = ?";
		assertEquals(List.of(1, "testdomain", "Web Chat", 1200L, 1, CHAT), row(saved, chat));
		assertEquals(List.of(1, "testdomain", "Web Chat", 1201L, 0, GROUPED), row(saved, video));
		assertEquals(List.of(2, "testdomain", "Web Chat", 1201L, 0, GROUPED), row(saved, email));
		assertEquals(List.of(3, "testdomain", "Web Chat", 1201L, 0, GROUPED), row(saved, survey));

		// a campaign that no profile maps goes to the error page and saves nothing
		Object before = row("SELECT COUNT(*) FROM textsessions").get(0);
		// Campaign 1299 has no profile. The answer's Location goes to the generic error page, and
		// the session count taken before must not change.
		HttpResponse<String> unknown = sendBody("POST", "/chat/session", null, "application/json", CHAT.replace("1200", "1299"));
		assertEquals("https://console.example/MinoNix/ChatConsole/generic_error.html", unknown.headers().firstValue("Location").orElse(""));
		assertEquals(before, row("SELECT COUNT(*) FROM textsessions").get(0));
	}

	@Test
	void sessionConsoleUrls() throws Exception {
		// The GET form carries the request in a query parameter named Data behind the console's
		// prefix (chat, email, survey). The body answers the console URL as plain text rather than
		// as a redirect.
		String base = "https://app.consoles.example/consoles/", data = "Data=" + URLEncoder.encode(GROUPED, UTF_8);
		Object before = row("SELECT COUNT(*) FROM textsessions").get(0);
		assertEquals(base + "ChatConsole/index.html?tenant=testdomain&profiles=Web Chat&initialVideo=0",
				send("GET", "/chat/session?chat" + data, null).body());
		assertEquals(base + "EmailConsole/index.html?tenant=testdomain&profiles=Web Chat", send("GET", "/email/session?email" + data, null).body());
		// The survey URL adds the seeded profile's survey template, percent-encoding spaces as %20
		// and '?' as %3F.
		assertEquals(base + "SurveyConsole/index.html?tenant=testdomain&profiles=Web Chat&profile=Web Chat&profileId=1200&templateId=7"
				+ "&templateThankyouMessage=Thank%20you&templateQuestion=How%20did%20we%20do%3F", send("GET", "/survey/session?survey" + data, null).body());
		// Each GET still saves a session, so the count grows by exactly 3. The cast needs COUNT(*)
		// to come back as a Long.
		assertEquals((Long) before + 3, row("SELECT COUNT(*) FROM textsessions").get(0));
		// a request without its data is refused
		assertEquals(400, send("GET", "/chat/session", null).statusCode());
	}

	@Test
	void readsTextSessions() throws Exception {
		long chat = enter("/chat/session", CHAT, "ChatConsole", "&theme=dark&initialVideo=3");
		long email = enter("/email/session", GROUPED, "EmailConsole", "&css=blue");
		// The chat read-back answers groupId as a number and visual as a boolean: 1200 and true
		// for CHAT.
		JSONObject read = json(send("GET", "/chat/session/" + chat, null));
		assertEquals(List.of(chat, 1, "testdomain", "Web Chat", 1200, true, CHAT), List.of(read.getLong("sessionId"), read.getInt("sessionType"),
				read.getString("tenant"), read.getString("profileName"), read.getInt("groupId"), read.getBoolean("visual"), read.getString("parameters")));
		// the profile's survey comes with it
		assertEquals(List.of(1, 7, "How did we do?", 1200), List.of(read.getInt("enableSurvey"), read.getInt("templateId"),
				read.getString("templateQuestion"), read.getInt("profileId")));
		// The chat and text read-back routes serve the same sessions. The email one reads back
		// type 2 and the group 1201 taken from GROUPED.
		read = json(send("GET", "/text/session/" + email, null));
		assertEquals(List.of(2, 1201), List.of(read.getInt("sessionType"), read.getInt("groupId")));
		// a session that was never saved
		assertEquals(404, send("GET", "/text/session/1", null).statusCode());
	}

	@Test
	void soCoRedirect() throws Exception {
		List<String> locations = new ArrayList<>();
		for (long code : new long[] {enter("/chat/session", CHAT, "ChatConsole", "&theme=dark&initialVideo=3"),
				enter("/email/session", GROUPED, "EmailConsole", "&css=blue"), enter("/survey/session", GROUPED, "SurveyConsole", "&css=blue")}) {
			// The id of each entered session serves as its code for /cb, which redirects with 307.
			HttpResponse<String> response = send("GET", "/cb/" + code, null);
			assertEquals(307, response.statusCode());
			// Replacing the code with N fixes the expected list across runs. Chat keeps
			// initialVideo=3, but theme and css from the requests are absent from these redirects.
			locations.add(response.headers().firstValue("Location").orElse("").replace(Long.toString(code), "N"));
		}
		assertEquals(List.of("http://localhost:8080/MinoNix/ChatConsole?sessionId=N&initialVideo=3",
				"http://localhost:8080/MinoNix/EmailConsole?sessionId=N", "http://localhost:8080/MinoNix/SurveyConsole?sessionId=N"), locations);
		// an unknown code
		assertEquals(404, send("GET", "/cb/1", null).statusCode());
	}
}
