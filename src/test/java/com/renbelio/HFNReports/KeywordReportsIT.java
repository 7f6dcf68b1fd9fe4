/*
 * Calls the keyword reports over HTTP as REPORTS_ADMIN through ReportsIT.get and checks the
 * answers against the Solr seed and the database. The detail test follows the URL in the answer to
 * the spreadsheet under FTP_PATH and reads it with Apache POI. The trend test reads the hourly
 * buckets of the JSON answer. waitForSolr runs once before all tests, so none of them runs against
 * an empty core.
 */
package com.renbelio.HFNReports;

import static com.renbelio.HFNReports.ReportsIT.REPORTS_ADMIN;
import static com.renbelio.HFNReports.ReportsIT.get;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Reports 220 (keyword detail, an XLSX under ftp.path) and 221 (keyword trend) against the local Solr that Maven
 * starts from solr/ (core "keywords", loaded with testdomain's seed items from solr/testdomain-items.json) and the
 * rows of db/16_reports_solr_logins.sql. "billing" is in items 1 and 4, "router" only in item 3.
 */
class KeywordReportsIT {

	static final String SOLR = "http://localhost:8983/solr/keywords";
	static final String FTP_PATH = "/tmp/scimdata";
	/**
	 * The window is the one UTC day that the sheet's second row shows from 00:00 to 23:59; each
	 * test appends its keyword at the end.
	 */
	static final String DETAIL = "/SCIMAdminReports/1?reportId=220&filterReportDateRangeStart=1699920000"
			+ "&filterReportDateRangeEnd=1700006399&timezone=UTC&filterKeywords=";
	/**
	 * With filterDataIntervals=3 the answer holds 24 hourly rows, as the trend test checks;
	 * profiles and clusters are each the URL-encoded array [-1].
	 */
	static final String TREND = "/SCIMAdminReports/1?reportId=221&filterReportDateRangeEnd=1700006399&filterDataIntervals=3"
			+ "&timezone=UTC&filterProfiles=%5B-1%5D&filterClusters=%5B-1%5D&filterKeywords=";

	/** Maven starts Solr in the background; it is ready once it has loaded the items. */
	@BeforeAll
	static void waitForSolr() throws Exception {
		HttpClient http = HttpClient.newHttpClient();
		HttpRequest count = HttpRequest.newBuilder(URI.create(SOLR + "/select?q=*:*&rows=0")).build();
		// Polls once a second for up to 300 seconds, and a refused connection counts as not ready.
		// If time runs out, the class's tests do not run.
		long deadline = System.currentTimeMillis() + 300_000;
		while (System.currentTimeMillis() < deadline) {
			try {
				HttpResponse<String> answer = http.send(count, HttpResponse.BodyHandlers.ofString());
				// Ready means HTTP 200 and numFound above zero, so a core that is up but still
				// empty keeps the loop waiting.
				if (answer.statusCode() == 200 && new JSONObject(answer.body()).getJSONObject("response").getInt("numFound") > 0) {
					return;
				}
			} catch (IOException notUpYet) {
				// not listening yet
			}
			Thread.sleep(1000);
		}
		fail("Solr did not answer with the seed items at " + SOLR);
	}

	/**
	 * Gets the author's full name for an item by joining socialitems to authoraccounts; it reads
	 * the first row and expects one to exist.
	 */
	static String authorOf(long itemId) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/scc_main", "root", "");
				ResultSet rs = c.createStatement().executeQuery("SELECT fullname FROM socialitems"
						+ " JOIN authoraccounts ON authoraccounts.id = socialitems.personId WHERE socialitems.id = " + itemId)) {
			rs.next();
			return rs.getString(1);
		}
	}

	static String[] cells(Row row) {
		DataFormatter format = new DataFormatter();
		// getLastCellNum is one past the last cell index, so there is one slot per column up to
		// the last used one; absent cells format as empty strings, as the blanks expected in row 1
		// show.
		String[] values = new String[row.getLastCellNum()];
		for (int i = 0; i < values.length; i++) {
			values[i] = format.formatCellValue(row.getCell(i));
		}
		return values;
	}

	@Test
	void keywordDetailWritesTheMatchingItemsToASpreadsheet() throws Exception {
		HttpResponse<String> response = get(DETAIL + "billing", REPORTS_ADMIN);
		assertEquals(200, response.statusCode(), response.body());
		String url = new JSONObject(response.body()).getJSONArray("totals").getJSONObject(0).getString("URL");
		String path = URI.create(url).getPath();
		assertTrue(path.matches("/tenants/1/keywords_\\d+\\.xlsx"), url);

		try (XSSFWorkbook workbook = new XSSFWorkbook(new File(FTP_PATH + path))) {
			Sheet sheet = workbook.getSheetAt(0);
			assertEquals("KeyWord Data", sheet.getRow(0).getCell(0).getStringCellValue());
			assertArrayEquals(new String[] { "11/14/2023 00:00", "11/14/2023 23:59", "", "", "", "", "Keywords: billing" },
					cells(sheet.getRow(1)));
			// Row 2 is not checked; row 3 must hold the header from KeyWordDetail's column list.
			assertArrayEquals(KeyWordDetail.getColumsDetails(), cells(sheet.getRow(3)));
			// the latest item first
			assertArrayEquals(new String[] { "Sales", "email", authorOf(4), "11/14/2023 13:00", "-1", "Web Form",
					"Billing question: why was I charged twice for November?" }, cells(sheet.getRow(4)));
			String[] first = cells(sheet.getRow(5));
			// Only the first four cells are compared here; the fifth is left unchecked, the sixth
			// must be ND and the seventh the item text.
			assertArrayEquals(new String[] { "Support", "twitter", authorOf(1), "11/14/2023 10:00" }, Arrays.copyOf(first, 4));
			assertEquals("ND", first[5]);
			assertEquals("My internet bill doubled this month, please check the billing.", first[6]);
			// getLastRowNum is zero-based, so 5 means rows 0 to 5: four rows before the items and
			// exactly the two billing items.
			assertEquals(5, sheet.getLastRowNum());
		}
	}

	@Test
	void keywordDetailWithoutMatchesWritesNothing() throws Exception {
		HttpResponse<String> response = get(DETAIL + "refund", REPORTS_ADMIN);
		assertEquals(200, response.statusCode(), response.body());
		assertEquals(0, new JSONObject(response.body()).getJSONArray("totals").length());
	}

	@Test
	void keywordTrendCountsTheMatchingItemsPerHourAndSentiment() throws Exception {
		HttpResponse<String> response = get(TREND + "billing", REPORTS_ADMIN);
		assertEquals(200, response.statusCode(), response.body());
		JSONObject body = new JSONObject(response.body());
		JSONArray hours = body.getJSONArray("totals");
		assertEquals(24, hours.length());
		// an hour holds the items after its start up to its end: item 1 (10:00, score 0.8 read as 0) and item 4
		// (13:00, negative)
		JSONObject nine = hours.getJSONObject(9);
		assertEquals("11/14 - 09:00", nine.getString("id"));
		assertEquals(1, nine.getInt("kwtotal"));
		assertEquals(1, nine.getInt("neutral"));
		// item 1 has an attribute (region) but no source tag, and still counts in the hour's total
		assertEquals(1, nine.getInt("total"));
		JSONObject twelve = hours.getJSONObject(12);
		assertEquals(1, twelve.getInt("kwtotal"));
		assertEquals(1, twelve.getInt("negative"));
		// The kwtotal sum over all 24 hours must equal the two billing items, so no item is
		// counted twice or in another hour.
		int matched = 0;
		for (int i = 0; i < hours.length(); i++) {
			matched += hours.getJSONObject(i).getInt("kwtotal");
		}
		assertEquals(2, matched);
		// The filter summary names the keyword and the item count, with the two spaces the report
		// writes between them.
		assertTrue(body.getString("filters").contains("Keywords: billing,  Total Items 2."), body.getString("filters"));
		assertTrue(body.getJSONArray("totals3").toString().contains("\"name\":\"Web Form\""), body.getJSONArray("totals3").toString());

		// item 3 is in no cluster, so it is left out
		HttpResponse<String> router = get(TREND + "router", REPORTS_ADMIN);
		assertEquals(0, new JSONObject(router.body()).getJSONArray("totals").length(), router.body());
	}
}
