/*
 * Reads the seeded reference data through the console's routes as sysadmin and checks chosen
 * entries by id. The data covers conversation topics, media types, listeners, time zones and admin
 * reports. One topic is renamed, one route is called without a login, and one response header is
 * checked. byId turns an answer array into a map keyed by id, so the checks do not depend on the
 * order of the answer. Array lengths are compared with a live COUNT(*) taken through row.
 */
package com.renbelio.adminconsole;

import static com.renbelio.adminconsole.TenantsIT.SYSADMIN;
import static com.renbelio.adminconsole.TenantsIT.ok;
import static com.renbelio.adminconsole.TenantsIT.row;
import static com.renbelio.adminconsole.TenantsIT.send;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The admin console's conversation topics and reference lists over HTTP, against the seed of
 * db/11_admin_reference.sql (admin reports: db/06_reports.sql), and the CORS header a resource sets.
 */
class ReferenceListsIT {

	/** The answer's array as a map from each entry's "id" to the entry. */
	private static Map<Long, JSONObject> byId(JSONArray array) {
		// If two entries share an id, the later one wins. getLong throws when an entry has no
		// numeric id.
		Map<Long, JSONObject> entries = new HashMap<>();
		array.forEach(entry -> entries.put(((JSONObject) entry).getLong("id"), (JSONObject) entry));
		return entries;
	}

	@Test
	void listsConversationTopics() throws Exception {
		// Topic 1100 carries a word cloud, and only the text of its first entry is checked.
		Map<Long, JSONObject> topics = byId(ok("GET", "/tenants/testdomain/conversationsTopics").getJSONArray("array"));
		assertEquals("Refunds", topics.get(1100L).getString("name"));
		assertEquals("refund", topics.get(1100L).getJSONArray("cloud").getJSONObject(0).getString("text"));
		assertEquals(3, topics.get(1101L).getJSONArray("cloud").length());
	}

	@Test
	void renamesConversationTopic() throws Exception {
		// The path holds the old name while id 1102 picks the row, and the new name lands in
		// detectedclusters.clusterName.
		JSONObject topic = ok("POST", "/tenants/testdomain/conversationsTopics/Sign-in", "id", "1102", "name", "Login trouble")
				.getJSONArray("array").getJSONObject(0);
		assertEquals("Login trouble", topic.getString("name"));
		assertEquals("Login trouble", row("SELECT clusterName FROM detectedclusters WHERE id = 1102").get(0));
		// an id the tenant does not have changes nothing
		assertEquals(42, new JSONObject(send("POST", "/tenants/testdomain/conversationsTopics/x", SYSADMIN, "id", "1199", "name", "x").body())
				.getInt("Status"));
	}

	@Test
	void listsMediaTypes() throws Exception {
		Map<Long, JSONObject> types = byId(ok("GET", "/mediaTypes").getJSONArray("array"));
		assertEquals("Chat", types.get(1000L).getString("type"));
		assertEquals("Email", types.get(2000L).getString("type"));
	}

	@Test
	void listsListenersWithTheirMediaTypes() throws Exception {
		JSONObject listener = byId(ok("GET", "/listeners").getJSONArray("array")).get(1L);
		assertEquals("Five9", listener.getString("name"));
		// The listener's media types are entries with ids of their own, so byId turns them into a
		// key set that can be compared regardless of order.
		assertEquals(Set.of(1000L, 1010L, 2000L), byId(listener.getJSONArray("mediaTypes")).keySet());
	}

	@Test
	void listsListenerMedia() throws Exception {
		JSONArray links = ok("GET", "/listenersMedia").getJSONArray("array");
		// Only the first link's listenerId is checked; the array length must equal the row count
		// of the whole listenersmedia table.
		assertEquals(1, links.getJSONObject(0).getInt("listenerId"));
		assertEquals(((Number) row("SELECT COUNT(*) FROM listenersmedia").get(0)).intValue(), links.length());
	}

	@Test
	void listsTimezones() throws Exception {
		Map<Long, JSONObject> zones = byId(ok("GET", "/timezones").getJSONArray("array"));
		assertEquals("UTC", zones.get(1100L).getString("time_zone"));
		assertEquals("Europe/Berlin", zones.get(1104L).getString("time_zone"));
	}

	@Test
	void listsAdminReports() throws Exception {
		JSONObject answer = ok("GET", "/tenants/testdomain/adminReports");
		// Besides Status, the answer carries a MsgType that must equal the JSONResponse constant.
		assertEquals(JSONResponse.MSG_GET_ADMIN_REPORTS, answer.getInt("MsgType"));
		JSONObject report = byId(answer.getJSONArray("array")).get(1L);
		assertEquals(List.of("Volume Trend", "volumeTrend.js"), List.of(report.getString("name"), report.getString("jsFileName")));
		// The report's three filter flags come back as ints.
		assertEquals(List.of(1, 1, 0), List.of(report.getInt("filterProfileId"), report.getInt("filterDataIntervals"), report.getInt("filterKeywords")));
		assertEquals(((Number) row("SELECT COUNT(*) FROM adminreports").get(0)).intValue(), answer.getJSONArray("array").length());
	}

	@Test
	void adminReportsNeedALogin() throws Exception {
		// A null auth makes send omit the Authorization header.
		assertEquals(401, send("GET", "/tenants/testdomain/adminReports", null).statusCode());
	}

	@Test
	void corsHeaderSetByResourceReachesResponse() throws Exception {
		// firstValue gives an empty Optional when the header is missing, so a missing header fails
		// this equality.
		assertEquals(Optional.of("*"), send("GET", "/tenants/testdomain/id", SYSADMIN).headers().firstValue("Access-Control-Allow-Origin"));
	}
}
