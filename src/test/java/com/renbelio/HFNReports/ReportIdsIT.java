/*
 * Sends each report id with the one-day window in DAY and compares selected fields of the JSON
 * answer with the expectation in its CSV row. reportComputesTheSeed checks the status and the
 * echoed reportId. For totals it runs the answer's rows through named(), which swaps series ids
 * for the names in totals2, and then through matchRows(), which looks up each expected row among
 * the answer rows. Every other expected key is compared as text. listRouteAnswersTheTenantsRows
 * uses matchRows the same way on the list routes, always partially.
 */
package com.renbelio.HFNReports;

import static com.renbelio.HFNReports.ReportsIT.REPORTS_ADMIN;
import static com.renbelio.HFNReports.ReportsIT.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Every dashboard report of SCIMAdminDashboardReports (but the keyword ones, 220 and 221) over HTTP for testdomain on
 * 2023-11-14 UTC, against the seed of db/06_reports.sql, and the reports' list routes.
 *
 * An expected answer names the fields it checks. Its arrays hold as many rows as the answer, in any order, each row
 * matching one answer row on the fields it names; "partial": true lets the answer have more rows (interval buckets,
 * lists that other tests may add to). Where totals2 names the series (id, name), the series' ids in the totals rows
 * are read as those names.
 */
class ReportIdsIT {

	/**
	 * Seconds from the start to the last second of one UTC day; each report row appends its own
	 * query after it.
	 */
	private static final String DAY = "&filterReportDateRangeStart=1699920000&filterReportDateRangeEnd=1700006399&timezone=UTC";

	/**
	 * '|' separates the columns and '"' is the quote character, so the commas and single quotes
	 * inside the expected JSON stay in one column. org.json reads the single-quoted strings and
	 * unquoted keys. An empty query column reaches the method as null.
	 */
	@ParameterizedTest(name = "report {0}")
	@CsvSource(delimiter = '|', quoteCharacter = '"', textBlock = """
		1   | &filterDataIntervals=4 | {fastest:'4', partial:true, totals:[{id:'11/14', total:4, positive:2, neutral:1, negative:1, notReviewed:1}]}
		1   | &filterDataIntervals=4&filterAttributes=%5B%7BattributeId:'region',valueId:'north'%7D,%7BattributeId:'bf83b068-d0a1-4d91-9332-4f2ef7710fde',valueId:'web-form'%7D%5D | {fastest:'2', partial:true, totals:[{id:'11/14', total:2, positive:1, negative:1}]}
		2   |                        | {totals:[{author:'Ann Smith', value:2, positive:2}, {author:'Bob Jones', value:1, neutral:1}]}
		16  |                        | {totals:[{author:'Ann Smith', value:2, positive:2}, {author:'Bob Jones', value:1, neutral:1}]}
		8   |                        | {totals:[{id:'twitter', total:2, positive:2}, {id:'facebook', total:1, neutral:1}, {id:'email', total:1, negative:1}]}
		11  |                        | {avg:3, totals:[{name:'Billing', total:3, positive:2, totalSpam:1}]}
		12  | &filterDataIntervals=4 | {fastest:'1', partial:true, totals:[{id:'11/14', totalSPAM:3, manualSPAM:1, nluSPAM:0}]}
		14  |                        | {totals:[{id:'twitter', Billing:2}, {id:'email', Billing:1}, {id:'facebook', '0':1}]}
		15  |                        | {totals:[{id:'twitter', Support:2}, {id:'email', Sales:1}, {id:'facebook', Sales:1}]}
		35  |                        | {totals:[{id:'Support', total:2, positive:2}, {id:'Sales', total:2, spam:1}]}
		36  |                        | {totals:[{id:'Support', total:1, positive:1}, {id:'Sales', total:1, neutral:1}]}
		37  |                        | {totals:[{id:'Support', Billing:2}, {id:'Sales', Billing:1, '0':1}]}
		38  |                        | {totals:[{id:'Support', total:2, Resolved:2}, {id:'Sales', total:2, Escalated:1, '0':1}]}
		100 | &filterDataIntervals=4 | {partial:true, totals:[{id:'11/14', outreachClose:2, outreachOpen:1, notRevSpam:1, notRevNotSpam:0}]}
		114 | &filterDataIntervals=4 | {partial:true, totals:[{id:'11/14', outreachClose:1, outreachOpen:0, notRevSpam:1}]}
		101 |                        | {totals:[{name:'Support Team', items:2, avgHandleTime:'15.0', maxHandleTime:20}]}
		117 |                        | {avg:60, totals:[{name:'Support Team', items:2, avgHandleTime:'12.5', maxHandleTime:15}]}
		102 |                        | {fastest:'00:05:00 (hh:mm:ss)', slowest:'00:18:00 (hh:mm:ss)', totals:[{name:'Reports Admin', outreached:2, avgHandleTime:'11.5'}]}
		103 |                        | {avg:2, fastest:'2', totals:[{name:'Reports Admin', outreached:2, outreachedPositive:2}]}
		104 |                        | {totals:[{id:'Resolved', value:2}, {id:'Escalated', value:1}]}
		112 |                        | {totals:[{id:'Resolved', value:2}]}
		105 |                        | {totals:[{id:'Escalated ----- Total: 2', value:2}, {id:'Resolved ----- Total: 1', value:1}]}
		107 |                        | {totals:[{id:'Call back ----- Total: 2', value:2}, {id:'Send offer ----- Total: 1', value:1}]}
		108 |                        | {totals:[{id:'urgent ----- Total: 2', value:2}, {id:'billing ----- Total: 1', value:1}]}
		110 |                        | {totals:[{id:'Support', outreachClose:2}, {id:'Sales', outreachOpen:1, notRevSpam:1}]}
		111 |                        | {totals:[{id:'Support Team', outreachClose:2, outreachOpen:1, notRevSpam:1}]}
		116 |                        | {totals:[{id:'Billing', outreachClose:2, notRevSpam:1}]}
		207 | &filterDataIntervals=3 | {partial:true, totals:[{id:'14 10:00', items:1, totalHandleTime:5}, {id:'14 11:00', items:1, totalHandleTime:13}]}
		207 | &filterDataIntervals=6 | {partial:true, totals:[{id:'Nov', items:2, totalHandleTime:18}]}
		208 |                        | {totals:[{id:'Support', happy:2, good:1, sad:1}, {id:'Sales', neutral:1, angry:2}]}
		209 |                        | {totals:[{id:'Social', happy:2, sad:1, angry:2}, {id:'Chat', good:1}, {id:'Email', neutral:1}]}
		210 |                        | {totals:[{id:'Support Team', happy:2, good:1, neutral:1, sad:1, angry:2}]}
		211 |                        | {totals:[{id:'Support', social:1, email:0}, {id:'Sales', social:0, email:1}]}
		212 |                        | {totals:[{id:'Support Team', social:1, email:1, chat:0}]}
		213 |                        | {totals:[{id:'happy', value:1}, {id:'good', value:1}, {id:'neutral', value:0}, {id:'sad', value:0}, {id:'angry', value:1}]}
		214 |                        | {totals:[{id:'happy', value:0}, {id:'good', value:0}, {id:'neutral', value:0}, {id:'sad', value:1}, {id:'angry', value:1}]}
		215 |                        | {totals:[{id:'happy', value:1}, {id:'good', value:0}, {id:'neutral', value:1}, {id:'sad', value:0}, {id:'angry', value:0}]}
		216 | &filterDataIntervals=3 | {partial:true, totals:[{id:'11/14 - 09:00', Support:3, Sales:0}, {id:'11/14 - 11:00', Support:0, Sales:2}]}
		217 | &filterDataIntervals=3 | {partial:true, totals:[{id:'11/14 - 09:00', Social:3, Chat:0}, {id:'11/14 - 11:00', Social:1, Email:1}]}
		223 | &filterDataIntervals=4 | {avg:80, partial:true, totals:[{id:'11/14/2023 ', slaItems:1, totalItems:2, percent:'50'}]}
		223 | &filterDataIntervals=6 | {avg:80, partial:true, totals:[{id:'Nov', slaItems:1, totalItems:2, percent:'50'}]}
		106 |                        | {filters:''}
		999 |                        | {filters:''}
		""")
	void reportComputesTheSeed(int reportId, String query, String expected) throws Exception {
		// A null query, from an empty CSV column, adds nothing to the URL.
		HttpResponse<String> response = get("/SCIMAdminReports/1?reportId=" + reportId + DAY + (query == null ? "" : query), REPORTS_ADMIN);
		assertEquals(200, response.statusCode(), response.body());
		JSONObject answer = new JSONObject(response.body());
		// The answer must echo the requested id, including 999, whose row expects only an empty
		// filters text.
		assertEquals(reportId, answer.getInt("reportId"));
		JSONObject want = new JSONObject(expected);
		// An expectation without totals, as for 106 and 999, also requires that the answer has no
		// totals at all.
		if (!want.has("totals")) {
			assertFalse(answer.has("totals"), response.body());
		}
		// Maps each series id in totals2 to its name. optString gives an empty string for a
		// missing id or name, and with no totals2 the map stays empty, so named() keeps every key.
		Map<String, String> names = new HashMap<>();
		JSONArray series = answer.optJSONArray("totals2");
		for (int i = 0; series != null && i < series.length(); i++) {
			names.put(series.getJSONObject(i).optString("id"), series.getJSONObject(i).optString("name"));
		}
		for (String key : want.keySet()) {
			if (key.equals("totals")) {
				// partial is read with optBoolean, so a row that does not set it requires the
				// answer to have exactly as many rows.
				matchRows(want.getJSONArray(key), named(answer.getJSONArray(key), names), want.optBoolean("partial"), response.body());
			} else if (!key.equals("partial")) {
				// Both sides go through String.valueOf, so fastest:'4' in the expectation equals a
				// numeric 4 in the answer.
				assertEquals(String.valueOf(want.get(key)), String.valueOf(answer.get(key)), key + " in " + response.body());
			}
		}
	}

	@ParameterizedTest(name = "{0}")
	@CsvSource(delimiter = '|', quoteCharacter = '"', textBlock = """
		groups       | {MsgType:12, partial:true, array:[{id:1, name:'Support Team'}]}
		attributes   | {MsgType:71, partial:true, array:[{id:'region', name:'Region'}]}
		clusters     | {MsgType:22, partial:true, array:[{id:1, name:'Billing'}]}
		dispositions | {MsgType:32, partial:true, array:[{id:1501, name:'Resolved', isClose:1}, {id:1502, name:'Escalated', isClose:0}]}
		profiles     | {MsgType:27, partial:true, array:[{id:1, name:'Support'}, {id:2, name:'Sales'}]}
		""")
	void listRouteAnswersTheTenantsRows(String list, String expected) throws Exception {
		// The list route takes the tenant's name, not its id.
		HttpResponse<String> response = get("/SCIMAdminReports/testdomain/" + list, REPORTS_ADMIN);
		assertEquals(200, response.statusCode(), response.body());
		JSONObject answer = new JSONObject(response.body());
		JSONObject want = new JSONObject(expected);
		assertEquals(1, answer.getInt("Status"), response.body());
		assertEquals(want.getInt("MsgType"), answer.getInt("MsgType"), response.body());
		// Always partial: the listed rows must be present, and others may be there too.
		matchRows(want.getJSONArray("array"), answer.getJSONArray("array"), true, response.body());
		// another tenant's list: refused in one of three ways (200 with Status 0, 403, 204), never with its rows
		assertFalse(get("/SCIMAdminReports/othertenant/" + list, REPORTS_ADMIN).body().contains("\"array\""));
	}

	@Test
	void scimReportsAnswerWithoutData() throws Exception {
		// Without a report id in the path, the route answers the plain text SUCCESS, not JSON.
		HttpResponse<String> list = get("/SCIMReports?reportId=1", REPORTS_ADMIN);
		assertEquals(200, list.statusCode());
		assertEquals("SUCCESS", list.body());
		HttpResponse<String> dashboard = get("/SCIMReports/1?dashboardTemplateId=1&dashboardId=1&filterProfileId=-1&timezone=UTC", REPORTS_ADMIN);
		// Tenant 1's dashboard request answers 204 No Content, and the same request for tenant 2
		// is refused with 403.
		assertEquals(204, dashboard.statusCode(), dashboard.body());
		assertEquals(403, get("/SCIMReports/2?dashboardTemplateId=1&dashboardId=1&filterProfileId=-1", REPORTS_ADMIN).statusCode());
	}

	/** The rows with the series' ids in their keys replaced by the series' names. */
	private static JSONArray named(JSONArray rows, Map<String, String> names) {
		// Values are copied unchanged. Keys found in names are replaced and the others stay, so a
		// key such as '0' that no series lists is checked as '0'. For example, with totals2
		// holding {id:'5', name:'Billing'}, a row {id:'twitter', '5':2} is matched as
		// {id:'twitter', Billing:2}.
		JSONArray renamed = new JSONArray();
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			JSONObject copy = new JSONObject();
			for (String key : row.keySet()) {
				copy.put(names.getOrDefault(key, key), row.get(key));
			}
			renamed.put(copy);
		}
		return renamed;
	}

	private static void matchRows(JSONArray want, JSONArray rows, boolean partial, String body) {
		// Without partial the row counts must be equal. Either way, each wanted row must find an
		// answer row that has every key it names with the same text; extra keys in the answer row
		// are ignored.
		if (!partial) {
			assertEquals(want.length(), rows.length(), body);
		}
		for (int i = 0; i < want.length(); i++) {
			JSONObject wanted = want.getJSONObject(i);
			boolean found = false;
			// The search stops at the first answer row that matches, and a matched row stays
			// available for the next wanted row.
			for (int j = 0; j < rows.length() && !found; j++) {
				JSONObject row = rows.getJSONObject(j);
				// Wanted {id:'twitter', total:2} matches {id:'twitter', total:2, positive:2},
				// because only id and total are compared, each as String.valueOf text.
				found = wanted.keySet().stream().allMatch(k -> row.has(k) && String.valueOf(wanted.get(k)).equals(String.valueOf(row.get(k))));
			}
			assertTrue(found, wanted + " in " + body);
		}
	}
}
