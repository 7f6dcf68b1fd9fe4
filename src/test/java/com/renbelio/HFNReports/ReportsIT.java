/*
 * Drives the reports web app over real HTTP and checks its answers against direct queries of the
 * same MySQL database. get() sends a GET below BASE, with an Authorization header from basic()
 * when one is given. counts() reads the first row of an SQL query as ints, so a test can compare
 * report totals with counts taken straight from the tables. The tests need the server on
 * jetty.http.port and a seeded local MySQL already running; they share one HttpClient and keep no
 * other state.
 */
package com.renbelio.HFNReports;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The reports API over HTTP, against the Jetty that Maven starts with the real web.xml (jetty:start). Logins
 * come from db/09_seed.sql (sysadmin) and db/06_reports.sql (reportsadmin of testdomain, with its report rows).
 */
class ReportsIT {

	/**
	 * The port comes from the jetty.http.port system property and falls back to 8080 when the
	 * tests run without it.
	 */
	static final String BASE = "http://localhost:" + System.getProperty("jetty.http.port", "8080") + "/HFNReports";
	/**
	 * The user part is tenant, then ";;", then the login name; wrong logins built the same way are
	 * expected to fail with 401.
	 */
	static final String SYSADMIN = basic("-1;;sysadmin@example.com", "Admin123");
	static final String REPORTS_ADMIN = basic("testdomain;;reportsadmin@example.com", "Reports123");

	private static final HttpClient HTTP = HttpClient.newHttpClient();

	/** HTTP Basic as the reports take it: the password itself Base64-encoded. */
	static String basic(String user, String password) {
		// The password is Base64-encoded on its own before the usual Basic encoding of
		// user:password, so "ab" becomes "YWI=" and then the whole string is encoded again.
		String b64Password = Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8));
		return "Basic " + Base64.getEncoder().encodeToString((user + ":" + b64Password).getBytes(StandardCharsets.UTF_8));
	}

	static HttpResponse<String> get(String path, String auth) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(BASE + path));
		// A null auth sends no header at all, which the guard test relies on to get a 401.
		if (auth != null) {
			request.header("Authorization", auth);
		}
		return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	static List<Integer> counts(String sql) throws Exception {
		// Each call opens its own connection, and try-with-resources closes the result set and the
		// connection even when a read fails.
		try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/scc_main", "root", "");
				ResultSet rs = c.createStatement().executeQuery(sql)) {
			// Only the first row is read; the aggregate queries passed in return exactly one row.
			rs.next();
			List<Integer> values = new ArrayList<>();
			// JDBC columns are 1-based, and getInt reads an SQL NULL as 0, so a SUM over no
			// matching items compares equal to a report count of 0.
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
				values.add(rs.getInt(i));
			}
			return values;
		}
	}

	@Test
	void volumeTrendCountsTheDaysItems() throws Exception {
		// report 1, daily buckets ending 2023-11-14 23:59:59 UTC
		HttpResponse<String> response = get("/SCIMAdminReports/1?reportId=1&filterReportDateRangeEnd=1700006399"
				+ "&filterDataIntervals=4&timezone=UTC&timezoneOffset=0", SYSADMIN);
		// The response body is the failure message, so a server error shows its text in the test
		// output.
		assertEquals(200, response.statusCode(), response.body());
		// The report must allow any origin, and a missing header reads as null and fails.
		assertEquals("*", response.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
		JSONArray totals = new JSONObject(response.body()).getJSONArray("totals");
		// The last bucket is the day ending at filterReportDateRangeEnd, labelled month/day.
		JSONObject day = totals.getJSONObject(totals.length() - 1);
		assertEquals("11/14", day.getString("id"));
		// 1700006399 - 1699920000 = 86399, so BETWEEN covers exactly one 86400-second day.
		// COALESCE prefers manualSentiment over sentimentScore: an item with manual -1 and score
		// 0.8 counts as negative. Each comparison yields 1 or 0, and summing these gives the
		// counts.
		assertEquals(counts("SELECT COUNT(*), SUM(COALESCE(manualSentiment, sentimentScore) > 0), SUM(COALESCE(manualSentiment, sentimentScore) < 0)"
				+ " FROM socialitems LEFT JOIN socialitemstags ON socialitemstags.socialitemId = socialitems.id WHERE tenantId = 1 AND startTime BETWEEN 1699920000 AND 1700006399"),
				List.of(day.getInt("total"), day.getInt("positive"), day.getInt("negative")));
	}

	@Test
	void adminReportsListsTheReportDefinitions() throws Exception {
		HttpResponse<String> response = get("/SCIMAdminReports/testdomain/adminReports", REPORTS_ADMIN);
		assertEquals(200, response.statusCode(), response.body());
		// Only the first definition is checked, so the order of the list matters.
		JSONObject report = new JSONObject(response.body()).getJSONArray("reports").getJSONObject(0);
		assertEquals("Volume Trend", report.getString("name"));
		// The filter flags come back as ints, so filterKeywords 0 means that filter is off.
		assertEquals(List.of(1, 1, 0), List.of(report.getInt("filterProfileId"), report.getInt("filterDataIntervals"), report.getInt("filterKeywords")));
	}

	@Test
	void guardRefusesBadCredentialsAndOtherTenants() throws Exception {
		// %d takes the tenant id in the path, and the query asks for report 8 over the same
		// one-day window.
		String report = "/SCIMAdminReports/%d?reportId=8&filterReportDateRangeStart=1699920000&filterReportDateRangeEnd=1700006399&timezone=UTC";
		// No header and a wrong password both give 401, meaning the caller is unknown.
		assertEquals(401, get(String.format(report, 1), null).statusCode());
		assertEquals(401, get(String.format(report, 1), basic("-1;;sysadmin@example.com", "wrong")).statusCode());
		assertEquals(200, get(String.format(report, 1), REPORTS_ADMIN).statusCode());
		// A valid login for tenant 1 gets 403 both on tenant 2's id and on another tenant's path
		// by name, so the scope check is separate from authentication.
		assertEquals(403, get(String.format(report, 2), REPORTS_ADMIN).statusCode());
		assertEquals(403, get("/SCIMAdminReports/othertenant/profiles", REPORTS_ADMIN).statusCode());
	}
}
