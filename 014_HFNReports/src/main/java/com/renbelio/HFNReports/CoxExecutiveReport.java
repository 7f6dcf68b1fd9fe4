/*
 * Produces scheduled executive and manager reports as HTML pages that are converted to PDF and can
 * be emailed. The executive and manager entry points turn an hour, day, week or month into a start
 * and an exclusive end in epoch seconds for the report's timezone. A generate method then builds
 * five chart datasets, each an AdminReportsResponse tagged with reportId 1 to 5, and splices them
 * into the page's script. volumeTrendData stores the period total in mVolumeTotal and
 * attributeData reads it, so volume must be built first on the same instance. Two static helpers
 * copy reply times into a first-response table.
 */
package com.renbelio.HFNReports;

import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An instance carries mVolumeTotal from one dataset call to the next, so the order of calls on one
 * instance matters. The entry points give their start and end times in epoch seconds, and the
 * Calendar helpers expect milliseconds, so callers multiply by 1000 before calling them.
 */
public class CoxExecutiveReport {

	/**
	 * Period total left by the latest volumeTrendData call. It stays 0 until that call runs, and
	 * then attributeData's untagged count is clamped to 0.
	 */
	private int mVolumeTotal = 0;

	/**
	 * Read from the AutomatedReports singleton once, when the instance is constructed. It prefixes
	 * every icon, stylesheet and script link in both page templates, so whatever renders or
	 * converts the page must be able to reach it.
	 */
	private String BASE_URL = AutomatedReports.getInstance().getBaseReports_url();

	/**
	 * Wraps ProfileSummary data for the window in a response tagged with reportId. It returns the
	 * serialized JSON text because generateManagerMonthlyReport splices strings straight into the
	 * page script.
	 */
	private String profileSummary(Long tenantId, Long startTime, Long endTime, int timezoneOffest, int reportId) {
		AdminReportsResponse lvResponse = new AdminReportsResponse();
		ProfileSummary lvSummaryData = new ProfileSummary();
		JSONArray lvArraydata = lvSummaryData.getProfileSummaryData(tenantId, Long.valueOf(-1), startTime, endTime, 1);
		lvResponse.setmJSArray1(lvArraydata);
		lvResponse.setReportId(reportId);
		return lvResponse.toJSON().toString();
	}

	/**
	 * Collects top-source rows for the window and the filter profiles. The end is passed as
	 * endTime - 1, the last second before the exclusive end, so a window ending at 86400 is
	 * queried up to 86399. attributes and attrItems are passed through unchanged.
	 */
	private JSONObject topSourcesData(Long tenantId, JSONArray filterProfiles, Long startTime, Long endTime, int reportId, JSONArray attributes,
			Map<String, Item> attrItems) {

		AdminReportsResponse lvResponse = new AdminReportsResponse();
		TopSources lvReportData = new TopSources();
		int mediaType = 1;
		// 5 is the media type that reaches getTopSourcesForPeriod.
		mediaType = 5;
		JSONArray lvArraydata = lvReportData.getTopSourcesForPeriod(tenantId, filterProfiles, Long.valueOf(-1), startTime, Long.valueOf(endTime - 1),
				mediaType, attributes, attrItems);

		lvResponse.setmJSArray1(lvArraydata);

		lvResponse.setReportId(reportId);

		return lvResponse.toJSON();
	}

	/**
	 * Builds cluster volumes for the window, leaving out the cluster ids in clustersToRemove.
	 * Unlike the sources and SLA calls, it passes endTime without subtracting a second. The
	 * response's avg field carries the item total from VolumeClusters, not an average.
	 */
	private JSONObject topClustersData(Long tenantId, JSONArray filterProfiles, Long startTime, Long endTime, int reportId, JSONArray attributes,
			Map<String, Item> attrItems) {

		AdminReportsResponse lvResponse = new AdminReportsResponse();
		VolumeClusters lvReportData = new VolumeClusters();
		// A comma-separated list of cluster ids, handed to getVolumeForDate as one string.
		String clustersToRemove = "609,624";
		int mediaType = 1;
		mediaType = 5;
		JSONArray lvArraydata = lvReportData.getVolumeForDate(tenantId, filterProfiles, Long.valueOf(-1), startTime, endTime, clustersToRemove, mediaType,
				attributes, attrItems);
		// Read after getVolumeForDate has run on the same VolumeClusters instance, so the count
		// belongs to this window.
		lvResponse.setAvg(lvReportData.getTotalItems());

		lvResponse.setmJSArray1(lvArraydata);

		lvResponse.setReportId(reportId);

		return lvResponse.toJSON();
	}

	/**
	 * Loads top clusters for the window with no profile, media or attribute filter. It returns
	 * text, which the manager page pushes as dataset 3.
	 */
	private String suggestedCloudData(Long tenantId, Long startTime, Long endTime, int timezoneOffest, int reportId) {
		AdminReportsResponse lvResponse = new AdminReportsResponse();
		SuggestedClusters lvReportData = new SuggestedClusters();
		JSONArray lvArraydata = lvReportData.loadTopClustersFortime(tenantId, startTime, endTime);
		lvResponse.setmJSArray1(lvArraydata);

		lvResponse.setReportId(reportId);

		return lvResponse.toJSON().toString();
	}

	/**
	 * Two paths, chosen by tenant. Tenant 172 gets per-tag volumes and an untagged remainder, or
	 * null when there is no tag data. Every other tenant gets a disposition summary for profileId
	 * and mediaType, with avg set to 0. Callers that build a page replace a null result with "{}"
	 * so the script stays valid.
	 */
	private JSONObject attributeData(Long tenantId, Long startTime, Long endTime, int reportId, Long profileId, int mediaType, JSONArray attributes) {
		AttributesManager attManager = new AttributesManager();
		Map<String, AttributesData> lvMapOfData = null;

		AdminReportsResponse lvResponse = new AdminReportsResponse();
		// Only this branch uses mVolumeTotal, which is why volumeTrendData has to run earlier on
		// the same instance.
		if (tenantId.longValue() == 172) {
			lvMapOfData = attManager.LoadCoxSourceTagDataNew(tenantId, attributes, startTime, endTime);
			lvResponse.setTitle("Volume by Market");
			// A null or empty map skips the response entirely and falls through to return null. No
			// empty chart is produced for this tenant.
			if ((lvMapOfData != null) && (lvMapOfData.size() > 0)) {
				JSONArray resultArray = new JSONArray();
				int lvTotalTagged = 0;
				// Sums each tag's total while collecting its JSON. The order of entries in the
				// output follows the map's own iteration order.
				for (Map.Entry<String, AttributesData> entry : lvMapOfData.entrySet()) {
					lvTotalTagged += entry.getValue().total;
					resultArray.put(entry.getValue().toJSON());
				}
				// Untagged is the period total minus the tagged sum. For example, mVolumeTotal
				// 1200 with tag totals 500 and 400 gives 300. Tag totals of 1300 would give -100,
				// which is clamped to 0 below.
				int lvTotalUntagged = mVolumeTotal - lvTotalTagged;
				if (lvTotalUntagged < 0) {
					lvTotalUntagged = 0;
				}
				lvResponse.setmJSArray1(resultArray);

				lvResponse.setReportId(reportId);
				// avg carries the untagged count, not an average.
				lvResponse.setAvg(lvTotalUntagged);
				return lvResponse.toJSON();
			}
			return null;
		}
		// Every tenant other than 172 ends here. The -1 and true are passed through to
		// getDispositionsForProfile unchanged.
		DispositionSummary lvReportData = new DispositionSummary();
		JSONArray lvArraydata = lvReportData.getDispositionsForProfile(tenantId, profileId, Long.valueOf(-1), startTime, endTime, true, mediaType);

		lvResponse.setmJSArray1(lvArraydata);

		lvResponse.setReportId(reportId);
		lvResponse.setAvg(0);

		return lvResponse.toJSON();
	}

	/**
	 * Fetches group SLA rows for the window. It passes -1 for two ids, the filter profiles and the
	 * timezone. The end is reduced by one second, as in topSourcesData, and the result is returned
	 * as a JSONObject with no extra fields.
	 */
	private JSONObject groupSLAData(Long tenantId, Long startTime, Long endTime, int reportId, JSONArray filterProfiles, String timezone,
			JSONArray attributes, Map<String, Item> attrItems) {
		GroupSLA lvReportData = new GroupSLA();

		int mediaType = 1;
		// 5 is the media type that reaches getGroupSLA.
		mediaType = 5;
		JSONArray lvArraydata = lvReportData.getGroupSLA(tenantId, Long.valueOf(-1), Long.valueOf(-1), startTime, endTime - 1, true, filterProfiles,
				mediaType, timezone, attributes, attrItems);

		AdminReportsResponse lvResponse = new AdminReportsResponse();
		lvResponse.setmJSArray1(lvArraydata);

		lvResponse.setReportId(reportId);

		return lvResponse.toJSON();
	}

	/**
	 * Public variant that returns workload totals by group for the window as JSON text tagged with
	 * reportId. The timezoneOffest argument does not reach the query.
	 */
	public String workloadSummaryData(Long tenantId, Long startTime, Long endTime, int timezoneOffest, int reportId) {
		DispositionSummary lvReportData = new DispositionSummary();
		JSONArray lvArraydata = lvReportData.getWorkloadSummaryByGroup(tenantId, startTime, endTime);

		AdminReportsResponse lvResponse = new AdminReportsResponse();
		lvResponse.setmJSArray1(lvArraydata);
		lvResponse.setReportId(reportId);

		return lvResponse.toJSON().toString();
	}

	/**
	 * Builds the volume trend. It derives a bucket count and data type from the window, calls
	 * VolumeTrend, stores the current total in mVolumeTotal, and sets a period label in filters.
	 * The trend direction goes in upTrend, the total in fastest and the percent difference in avg.
	 * previousDaysInMonth is passed through to getVolumeTotals.
	 */
	private JSONObject volumeTrendData(Long tenantId, JSONArray filterProfiles, Long startTime, Long endTime, int reportId, String timezone,
			int previousDaysInMonth, JSONArray attributes, Map<String, Item> attrItems) {

		LoggerI log = Log4jImp.getInstance();
		Long lvEndTime = endTime;
		Long lvStartTime = startTime;
		log.debug("", new Object[0]);
		log.debug("volumeTrendData:: starttime [%s]  endtime[%s]  timezone[%s]  previousDaysInMonth[%d]", new Object[] { startTime.toString(),
				endTime.toString(), timezone, Integer.valueOf(previousDaysInMonth) });
		VolumeTrend lvReportData = new VolumeTrend();
		// The start is shifted forward one second and the end back one second before taking the
		// day of month in the report timezone. This keeps both inside the window: Jan 1 00:00 to
		// Feb 1 00:00 gives days 1 and 31.
		int IntervalsStart = getDay((startTime + 1) * 1000, timezone);
		int IntervalsEnd = getDay((endTime - 1) * 1000, timezone);
		long diff = endTime - startTime;

		// Days covered when the window stays in one month. For example, days 8 to 14 give 7, and a
		// full January gives 31.
		int Intervals = IntervalsEnd - IntervalsStart + 1;

		// Catches windows longer than 28 days (2419200 s) that cross a month boundary. Jan 15 to
		// Feb 15 gives 14 - 15 + 1 = 0 here. The count is then replaced by
		// getNumberOfDays(startTime, timezone), and the catch falls back to the same call.
		if ((Intervals < 5) && (endTime - startTime > 2419200)) {
			try {
				Intervals = (int) ((endTime - startTime) / 8600);
				log.debug(" monthly. new number of intervals %", new Object[] { Integer.valueOf(Intervals) });
				Intervals = getNumberOfDays(startTime, timezone).intValue();
				log.debug(" monthly. new number of intervals %", new Object[] { Integer.valueOf(Intervals) });
			} catch (Exception e) {
				Intervals = getNumberOfDays(startTime, timezone).intValue();
			}
		}
		// A window that crosses a month but is shorter than 28 days gives a negative count. For
		// example, Jan 29 to Feb 5 gives 4 - 29 + 1 = -24. That case falls back to whole days of
		// the span: 604800 / 86400 = 7.
		if ((Intervals < 0) || (Intervals > 31)) {
			Intervals = (int) diff / 86400;
		}

		// Caps the bucket count at 31 whatever the earlier steps produced.
		if (Intervals > 31) {
			Intervals = 31;
		}

		Long lvDifferenceInTime = Long.valueOf(diff);
		log.debug("volumeTrendData:: IntervalsEnd [%d]  IntervalsStart [%d]  Intervals [%d]  diff [%s]", new Object[] { Integer.valueOf(IntervalsEnd),
				Integer.valueOf(IntervalsStart), Integer.valueOf(Intervals), lvDifferenceInTime.toString() });

		// The default data type is 4. A window of one day or less switches to type 3 with exactly
		// 24 intervals. Because this runs after the cap, any day-long window ends up with 24
		// whatever was computed above.
		int dataType = 4;
		if (diff <= 86400) {
			dataType = 3;
			Intervals = 24;
			log.debug("volumeTrendData::Moving to Daily [%s] [%s] ", new Object[] { lvStartTime.toString(), lvEndTime.toString() });
		}

		int mediaType = 1;
		mediaType = 5;
		// VolumeTrend receives the end time and an interval count, with the start passed last. The
		// null slot is passed through as is.
		JSONArray lvArraydata = lvReportData.getVolumeTotals(tenantId, lvEndTime, dataType, filterProfiles, Long.valueOf(-1), Intervals, attributes, null,
				timezone, mediaType, previousDaysInMonth, attrItems, lvStartTime);

		AdminReportsResponse lvResponse = new AdminReportsResponse();
		lvResponse.setmJSArray1(lvArraydata);

		// Must stay before attributeData runs. That method subtracts tagged volume from this
		// stored total.
		mVolumeTotal = lvReportData.getCurrentTotal();

		// upTrend is set to 1 only when VolumeTrend reports an upward trend, so otherwise it keeps
		// the response's default.
		if (lvReportData.isTrendUp()) {
			lvResponse.setUpTrend(1);
		}
		// The fastest field is reused to carry the period total as a string.
		lvResponse.setFastest(lvReportData.getCurrentTotal() + "");
		lvResponse.setAvg(lvReportData.getPerDiff());
		// Picks the label from the window. Type 3 uses month and day. A span of up to 7 days
		// (604800 s) uses a week number. Anything longer uses month and year. Each is taken from
		// the last second of the window.
		if (dataType == 3) {
			// (end - 1) * 1000 is the last second of the window in milliseconds. A day ending at
			// midnight Mar 2 is therefore labelled Mar 1.
			String month = getMonth((lvEndTime - 1) * 1000, timezone);
			Integer day = getDay((lvEndTime - 1) * 1000, timezone);
			lvResponse.setFilters("Social Care CoE " + month + " " + day);
		} else if (diff <= 604800) {
			// The label shows the calendar week of the window's last second minus one. If Calendar
			// returns 12, the label reads week 11.
			Integer weekOfYear = getWeekOfYear((lvEndTime - 1) * 1000, timezone);
			lvResponse.setFilters("Social Care CoE Week " + (weekOfYear.intValue() - 1));
		} else {
			String month = getMonth((lvEndTime - 1) * 1000, timezone);
			// Year of the last second, so a December window ending at Jan 1 00:00 is labelled with
			// December's year.
			String year = getYear((lvEndTime - 1) * 1000, timezone).toString();
			lvResponse.setFilters("Social Care CoE Month " + month + " " + year);
		}
		lvResponse.setReportId(reportId);
		return lvResponse.toJSON();
	}

	/**
	 * Builds the manager page. Volume goes in as 1, sources 2, suggested cloud 3, profile summary
	 * 4 and attribute or disposition data 5. No attributes are used. The page is appended to
	 * fileName through saveInFile.
	 */
	public void generateManagerMonthlyReport(Long tenantId, JSONArray filterProfiles, Long startTime, Long endTime, int timezoneOffest, String fileName,
			String timezone, int previousDaysInMonth) {
		LoggerI log = Log4jImp.getInstance();
		log.debug("COXEXECUTIVE:: generateManagerMonthlyReport [%s] [%s]", new Object[] { startTime.toString(), endTime.toString() });

		// Runs first so mVolumeTotal is set before attributeData below. The JSONObjects are
		// stringified for splicing into the page.
		String volumData = volumeTrendData(tenantId, filterProfiles, startTime, endTime, 1, timezone, previousDaysInMonth, null, null).toString();
		String topSourcesData = topSourcesData(tenantId, filterProfiles, startTime, endTime, 2, null, null).toString();
		String cloudData = suggestedCloudData(tenantId, startTime, endTime, timezoneOffest, 3);
		String profileSummaryData = profileSummary(tenantId, startTime, endTime, timezoneOffest, 4);

		// For tenant 172 with no attribute data, attributeData returns null, so an empty object is
		// written instead.
		JSONObject lvAttributeData = attributeData(tenantId, startTime, endTime, 5, Long.valueOf(-1), 7, null);
		String attributeData = (lvAttributeData != null) ? lvAttributeData.toString() : "{}";

		log.debug("COXEXECUTIVE:: generateMonthlyReport  Volume Data %s", new Object[] { volumData });

		String html = writeManagerReportToFile(volumData, topSourcesData, cloudData, profileSummaryData, attributeData);
		saveInFile(fileName, html);
	}

	/**
	 * Shared by the monthly, weekly, daily and hourly executive entry points. The attributes
	 * argument reaches volume, sources, SLA and clusters, but attributeData is given null. The
	 * finished page is appended to htmlFileName.
	 */
	public void generateExecutiveMonthlyReport(Long tenantId, Long startTime, Long endTime, int timezoneOffest, JSONArray filterProfiles,
			String htmlFileName, String timezone, int previousDaysInMonth, JSONArray attributes) {
		LoggerI log = Log4jImp.getInstance();
		log.debug("", new Object[0]);
		log.debug("", new Object[0]);
		log.debug("COXEXECUTIVE:: Generate report from [%s] to [%s]", new Object[] { startTime, endTime });

		String volumData = volumeTrendData(tenantId, filterProfiles, startTime, endTime, 1, timezone, previousDaysInMonth, attributes, null).toString();
		String topSourcesData = topSourcesData(tenantId, filterProfiles, startTime, endTime, 2, attributes, null).toString();
		// Group SLA is built third, but writeToFile pushes it last. The page finds each dataset by
		// reportId, so push order does not matter.
		String firstResponsegroupSLAData = groupSLAData(tenantId, startTime, endTime, 3, filterProfiles, timezone, attributes, null).toString();
		String topClusters = topClustersData(tenantId, filterProfiles, startTime, endTime, 4, attributes, null).toString();
		JSONObject lvAttributeData = attributeData(tenantId, startTime, endTime, 5, Long.valueOf(-1), 7, null);
		String attributeData = (lvAttributeData != null) ? lvAttributeData.toString() : "{}";

		log.debug("", new Object[0]);
		log.debug("COXEXECUTIVE:: generateMonthlyReport  Volume Data %s", new Object[] { volumData });

		getMonth(endTime.longValue() * 1000, timezone);
		// Arguments follow writeToFile's parameter order: volume, sources, SLA, clusters,
		// attributes.
		String html = writeToFile(volumData, topSourcesData, firstResponsegroupSLAData, topClusters, attributeData);
		saveInFile(htmlFileName, html);
	}

	/**
	 * Returns the executive page as a string; the caller writes it to disk. Each data argument is
	 * inserted raw as a JavaScript array element, so each must be a valid object literal, hence
	 * "{}" for a missing attribute dataset. On document ready the script loads chart scripts from
	 * BASE_URL. It derives each constructor name from the text before the first dot of the file
	 * name (topSources.js gives topSources), builds it with eval, calls init with the container
	 * id, then update with the dataset whose reportId matches.
	 */
	private String writeToFile(String volumData, String topSources, String firstResponseData, String topClusters, String attributeData) {

		String html = "<html>\n" + "<head>\n" + "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\n"
				+ "<meta http-equiv=\"Pragma\" content=\"no-cache\">\n" + "<meta http-equiv=\"Expires\" content=\"-1\">\n"
				+ "<link rel=\"shortcut icon\" href=\"" + BASE_URL + "/CustomReports/Cox/images/MinoNixIcon.png\">\n"
				+ "<title>MinoNix Executive Reports</title>\n" + "<link rel=\"Stylesheet\" title=\"Default Stylesheet\" media=\"Screen\" href=\"" + BASE_URL
				+ "/CustomReports/Cox/css/jqcloud/jqcloud.css\">\n" + "<link rel=\"Stylesheet\" title=\"Default Stylesheet\" media=\"Screen\" href=\""
				+ BASE_URL + "/CustomReports/Cox/css/sentiment.css\">\n"
				+ "<script language=\"JavaScript\" src=\"" + BASE_URL + "/CustomReports/Cox/scripts/_lib/jquery/jquery-1.9.1.js\" type=\"text/javascript\"></script>\n"
				+ "<script language=\"JavaScript\" src=\"" + BASE_URL + "/CustomReports/Cox/scripts/_lib/amcharts/amcharts.js\" type=\"text/javascript\"></script>\n"
				+ "<script language=\"JavaScript\" src=\"" + BASE_URL + "/CustomReports/Cox/scripts/_lib/jqcloud/jqcloud-1.0.2.js\" type=\"text/javascript\"></script>\n"
				+ "<script language=\"JavaScript\" src=\"" + BASE_URL + "/CustomReports/Cox/scripts/reports/chartsStatic.js\" type=\"text/javascript\"></script>\n"
				+ "<script type=\"text/javascript\">\n" + "var chartsData = new Array();\n" + "chartsData.push(" + volumData + ");\n" + "chartsData.push("
				+ topSources + ");\n" + "chartsData.push(" + topClusters + ");\n" + "chartsData.push(" + attributeData + ");\n" + "chartsData.push("
				+ firstResponseData + ");\n" + "var charts = new Array();\n" + "function init() { \n"
				+ "charts.push( { reportId: 1, container: \"reportContainer-1\", chart: null, jsFilename: \"VolumeTrendTemplate.js\" });\n"
				+ "charts.push( { reportId: 2, container: \"reportContainer-2\", chart: null, jsFilename: \"topSources.js\" });\n"
				+ "charts.push( { reportId: 3, container: \"reportContainer-3\", chart: null, jsFilename: \"firstResponseGroupSLA.js\" });\n"
				+ "charts.push( { reportId: 4, container: \"reportContainer-4\", chart: null, jsFilename: \"topClusters.js\" });\n"
				+ "charts.push( { reportId: 5, container: \"reportContainer-5\", chart: null, jsFilename: \"currentDispositions.js\" });\n"
				+ "for (var i=0; i<charts.length; i++) {\n" + "loadChart(charts[i]);\n" + "}\n" + "};\n" + "function getData(reportId) {\n"
				+ "for (var i=0; i<chartsData.length; i++) {\n" + "if (chartsData[i].reportId == reportId) {\n" + "return chartsData[i];\n" + "}\n" + "}\n"
				+ "return null;\n" + "};\n" + "function getReportById(reportId) {\n" + "for (var i=0; i<charts.length; i++) {\n"
				+ "if (charts[i].reportId == reportId) {\n" + "return charts[i];\n" + "}\n" + "}\n" + "return null;\n" + "};\n"
				+ "function loadChart(chart) {\n" + "try {\n" + " console.log(\"Loading " + BASE_URL
				+ "/CustomReports/Cox/scripts/reports/charts/\" + chart.jsFilename);\n" + " $.getScript(\"" + BASE_URL
				+ "/CustomReports/Cox/scripts/reports/charts/\" + chart.jsFilename).done(function(script, textStatus) {\n" + " try {\n"
				+ "	var objectName = chart.jsFilename.substr(0, chart.jsFilename.indexOf(\".\"));\n" + "   chart.chart = eval(\"new \" + objectName + \"()\");\n"
				+ " 	chart.chart.init(chart.container, chart.reportId);\n" + " 	chart.chart.update(getData(chart.reportId));\n" + "} catch (err) {\n"
				+ "console.error(\"Exception in creating dynamic object [\" + objectName + \"]\");\n" + "}\n" + "});\n" + "} catch (err) {\n"
				+ "console.log(\"can't load this template " + BASE_URL + "/CustomReports/Cox/scripts/reports/charts/\" + chart.jsFilename);\n" + "}\n"
				+ "};\n" + "$(document).ready(function() {\n" + "init();\n" + "});\n" + "</script>\n" + "</head>\n" + "<body>\n"
				+ "<div class=\"table\">\n"
				+ "<div class=\"row\">\n"
				+ "<div class=\"cell\" style=\"height: 350px; padding: 10px;\">\n"
				+ "<div class=\"sectionContainer\">\n"
				+ "<div id=\"reportContainer-1\" class=\"executiveContainer\"></div>\n"
				+ "</div>\n"
				+ "</div>\n"
				+ "</div>\n"
				+ "<div class=\"row\">\n"
				+ "<div class=\"cell\" style=\"height: 340px; padding-bottom: 10px; padding-left: 10px; padding-right: 10px;\">\n"
				+ "<div class=\"sectionContainer\" style=\"width: 50%; float: left;\">\n"
				+ "<div id=\"reportContainer-2\" class=\"executiveContainer\" style=\"margin-right: 10px;\"></div>\n"
				+ "</div>\n"
				+ "<div class=\"sectionContainer\" style=\"width: 50%; float: right;\">\n"
				+ "<div id=\"reportContainer-3\" class=\"executiveContainer\"></div>\n"
				+ "</div>\n"
				+ "</div>\n"
				+ "</div>\n"
				+ "<div class=\"row\">\n"
				+ "<div class=\"cell\" style=\"height: 340px; padding-bottom: 10px; padding-left: 10px; padding-right: 10px;\">\n"
				+ "<div class=\"sectionContainer\" style=\"width: 66.5%; float: left;\">\n"
				+ "<div id=\"reportContainer-4\" class=\"executiveContainer\" style=\"margin-right: 10px;\"></div>\n"
				+ "</div>\n"
				+ "<div class=\"sectionContainer\" style=\"width: 33.5%; float: right;\">\n"
				+ "<div id=\"reportContainer-5\" class=\"executiveContainer\"></div>\n" + "</div>\n" + "</div>\n" + "</div>\n" + "</div>\n" + "</body>\n"
				+ "</html>\n";
		// The layout has three rows: container 1 full width, containers 2 and 3 split in halves,
		// and containers 4 and 5 at 66.5% and 33.5%.
		return html;
	}

	/**
	 * Same page skeleton as writeToFile, with two extra stylesheets. Here each chart entry stores
	 * a full script URL in jsFilename and names its constructor explicitly in objectName, so
	 * nothing is derived from the file name. Slot 3 takes the suggested-cloud data and slot 4 the
	 * profile summary.
	 */
	private String writeManagerReportToFile(String volumData, String topSourcesData, String cloudData, String profileSummaryData, String attributeData) {
		String html = "<html>\n" + "<head>\n" + "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\n"
				+ "<meta http-equiv=\"Pragma\" content=\"no-cache\">\n" + "<meta http-equiv=\"Expires\" content=\"-1\">\n"
				+ "<link rel=\"shortcut icon\" href=\"" + BASE_URL + "/CustomReports/Cox/images/MinoNixIcon.png\">\n"
				+ "<title>MinoNix Executive Reports</title>\n" + "<link rel=\"Stylesheet\" title=\"Default Stylesheet\" media=\"Screen\" href=\"" + BASE_URL
				+ "/CustomReports/Cox/css/jqcloud/jqcloud.css\">\n" + "<link rel=\"Stylesheet\" title=\"Default Stylesheet\" media=\"Screen\" href=\""
				+ BASE_URL + "/CustomReports/Cox/css/sentiment.css\">\n" + "<link rel=\"Stylesheet\" title=\"Default Stylesheet\" media=\"Screen\" href=\""
				+ BASE_URL + "/CustomReports/Cox/css/dashboard.css\">\n" + "<link rel=\"Stylesheet\" title=\"Default Stylesheet\" media=\"Screen\" href=\""
				+ BASE_URL + "/CustomReports/Cox/css/media.css\">\n" + "<script language=\"JavaScript\" src=\"" + BASE_URL
				+ "/CustomReports/Cox/scripts/_lib/jquery/jquery-1.9.1.js\" type=\"text/javascript\"></script>\n"
				+ "<script language=\"JavaScript\" src=\"" + BASE_URL + "/CustomReports/Cox/scripts/_lib/amcharts/amcharts.js\" type=\"text/javascript\"></script>\n"
				+ "<script language=\"JavaScript\" src=\"" + BASE_URL + "/CustomReports/Cox/scripts/_lib/jqcloud/jqcloud-1.0.2.js\" type=\"text/javascript\"></script>\n"
				+ "<script language=\"JavaScript\" src=\"" + BASE_URL + "/CustomReports/Cox/scripts/reports/chartsStatic.js\" type=\"text/javascript\"></script>\n"
				+ "<script type=\"text/javascript\">\n" + "var chartsData = new Array();\n" + "chartsData.push(" + volumData + ");\n" + "chartsData.push("
				+ topSourcesData + ");\n" + "chartsData.push(" + cloudData + ");\n" + "chartsData.push(" + profileSummaryData + ");\n" + "chartsData.push("
				+ attributeData + ");\n" + "var charts = new Array();\n" + "function init() {\n"
				+ "charts.push( { reportId: 1, container: \"reportContainer-1\", chart: null, jsFilename: \"" + BASE_URL
				+ "/CustomReports/Cox/scripts/reports/charts/VolumeTrendTemplate.js\" ,objectName:\"VolumeTrendTemplate\" });\n"
				+ "charts.push( { reportId: 2, container: \"reportContainer-2\", chart: null, jsFilename: \"" + BASE_URL
				+ "/CustomReports/Cox/scripts/reports/charts/topSources.js\" ,objectName:\"topSources\" });\n"
				+ "charts.push( { reportId: 3, container: \"reportContainer-3\", chart: null, jsFilename: \"" + BASE_URL
				+ "/CustomReports/Cox/scripts/reports/charts/TrendingTopicsTemplate.js\" ,objectName:\"TrendingTopicsTemplate\" });\n"
				+ "charts.push( { reportId: 4, container: \"reportContainer-4\", chart: null, jsFilename: \"" + BASE_URL
				+ "/CustomReports/Cox/scripts/reports/charts/profileSummaryTemplate.js\" ,objectName:\"profileSummaryTemplate\"  });\n"
				+ "charts.push( { reportId: 5, container: \"reportContainer-5\", chart: null, jsFilename: \"" + BASE_URL
				+ "/CustomReports/Cox/scripts/reports/charts/currentDispositions.js\" ,objectName:\"currentDispositions\" });\n"
				+ "for (var i=0; i<charts.length; i++) {\n" + "	loadChart(charts[i]);\n" + "}\n" + "};\n" + "function getData(reportId) {\n"
				+ "for (var i=0; i<chartsData.length; i++) {\n" + "if (chartsData[i].reportId == reportId) {\n" + "return chartsData[i];\n" + "}\n" + "}\n"
				+ "return null;\n" + "};\n" + "function getReportById(reportId) {\n" + "for (var i=0; i<charts.length; i++) {\n"
				+ "if (charts[i].reportId == reportId) {\n" + "	return charts[i];\n" + "}\n" + "}\n" + "return null;\n" + "};\n"
				+ "function loadChart(chart) {\n" + "	try {\n" + "		console.log(\"Loading " + BASE_URL
				+ "/CustomReports/Cox/scripts/reports/charts/\" + chart.jsFilename);\n"
				+ "		$.getScript(chart.jsFilename).done(function(script, textStatus) {\n" + " \t		try {\n"
				+ "  \t\t			chart.chart = eval(\"new \" + chart.objectName + \"()\");\n" + "			chart.chart.init(chart.container, chart.reportId);\n"
				+ "			chart.chart.update(getData(chart.reportId));\n" + "	} catch (err) {\n"
				+ "		console.error(\"Exception in creating dynamic object [\" + chart.objectName + \"]\");\n" + "	}\n" + "});\n" + "} catch (err) {\n"
				+ "	console.log(\"can't load this template " + BASE_URL + "/CustomReports/Cox/scripts/reports/charts/\" + chart.jsFilename);\n" + "}\n"
				+ "};\n" + "$(document).ready(function() {\n" + "	init();\n" + "});\n" + "</script>\n" + "</head>\n" + "<body>\n"
				+ "<div class=\"table\">\n" + "<div class=\"row\">\n"
				+ "<div class=\"cell\" style=\"height: 350px; padding: 10px;\">\n"
				+ "<div class=\"sectionContainer\">\n" + "<div id=\"reportContainer-1\" class=\"executiveContainer\"></div>\n" + "</div>\n" + "</div>\n"
				+ "</div>\n" + "<div class=\"row\">\n"
				+ "<div class=\"cell\" style=\"height: 340px; padding-bottom: 10px; padding-left: 10px; padding-right: 10px;\">\n"
				+ "<div class=\"sectionContainer\" style=\"width: 50%; float: left;\">\n"
				+ "<div id=\"reportContainer-2\" class=\"executiveContainer\" style=\"margin-right: 10px;\"></div>\n" + "</div>\n"
				+ "<div class=\"sectionContainer\" style=\"width: 50%; float: right;\">\n"
				+ "<div id=\"reportContainer-3\" class=\"executiveContainer\"></div>\n" + "</div>\n" + "</div>\n" + "</div>\n" + "<div class=\"row\">\n"
				+ "<div class=\"cell\" style=\"height: 340px; padding-bottom: 10px; padding-left: 10px; padding-right: 10px;\">\n"
				+ "	<div class=\"sectionContainer\" style=\"width: 66.5%; float: left;\">\n"
				+ "		<div id=\"reportContainer-4\" class=\"executiveContainer\" style=\"margin-right: 10px;\"></div>\n" + "	</div>\n"
				+ "	<div class=\"sectionContainer\" style=\"width: 33.5%; float: right;\">\n"
				+ "		<div id=\"reportContainer-5\" class=\"executiveContainer\"></div>\n" + "	</div>\n" + "</div>\n" + "</div>\n" + "</div>\n" + "</body>\n"
				+ "</html>\n";
		// The container ids 1 to 5 must match the reportId values pushed in init for each chart to
		// render.
		return html;
	}

	/**
	 * Opens the file in append mode (FileWriter with true), so if the name already exists the page
	 * is added after the existing content. Any exception is caught and not rethrown, so callers
	 * cannot tell whether the write succeeded, and the PDF step runs regardless.
	 */
	public static void saveInFile(String filename, String html) {
		PrintWriter out = null;
		try {
			// The BufferedWriter holds output until close in the finally block flushes it, so
			// closing is what puts the page on disk.
			out = new PrintWriter(new BufferedWriter(new FileWriter(filename, true)));

			out.println(html);
		} catch (Exception localException) {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception localException1) {
			}
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception localException2) {
			}
		}
	}

	/**
	 * Takes milliseconds. Calendar field 2 is MONTH, which is 0-based, so 0 maps to Jan and 11 to
	 * Dec. TimeZone.getTimeZone falls back to GMT for an ID it does not recognise, and the same
	 * applies to every helper below.
	 */
	private String getMonth(Long timeOfMonth, String timezone) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(timezone));
		cal.setTimeInMillis(timeOfMonth.longValue());
		Integer month = Integer.valueOf(cal.get(2));
		switch (month.intValue()) {
		case 0:
			return "Jan";
		case 1:
			return "Feb";
		case 2:
			return "Mar";
		case 3:
			return "Apr";
		case 4:
			return "May";
		case 5:
			return "Jun";
		case 6:
			return "Jul";
		case 7:
			return "Aug";
		case 8:
			return "Sep";
		case 9:
			return "Oct";
		case 10:
			return "Nov";
		case 11:
			return "Dec";
		}
		return "Unknown";
	}

	/**
	 * Field 5 is DAY_OF_MONTH. getActualMaximum gives the length of the month holding the instant,
	 * for example 29 for February of a leap year. The argument is read as milliseconds.
	 */
	private Integer getNumberOfDays(Long timeOfMonth, String timezone) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(timezone));
		cal.setTimeInMillis(timeOfMonth.longValue());
		return Integer.valueOf(cal.getActualMaximum(5));
	}

	/**
	 * Field 1 is YEAR, evaluated in the given timezone from a millisecond value.
	 */
	private Integer getYear(Long timeOfMonth, String timezone) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(timezone));
		cal.setTimeInMillis(timeOfMonth.longValue());
		return Integer.valueOf(cal.get(1));
	}

	/**
	 * Field 3 is WEEK_OF_YEAR. Its numbering depends on the calendar's first day of week and
	 * minimal days in the first week, which come from the default locale.
	 */
	private Integer getWeekOfYear(Long timeOfMonth, String timezone) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(timezone));
		cal.setTimeInMillis(timeOfMonth.longValue());
		return Integer.valueOf(cal.get(3));
	}

	/**
	 * Field 5 is DAY_OF_MONTH in the given zone, for a millisecond input. The value is logged and
	 * then returned.
	 */
	private Integer getDay(Long timeOfMonth, String timezone) {
		LoggerI log = Log4jImp.getInstance();
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(timezone));
		cal.setTimeInMillis(timeOfMonth.longValue());
		log.debug("Getday from [%s] Day[%d]", new Object[] { timeOfMonth, Integer.valueOf(cal.get(5)) });
		return Integer.valueOf(cal.get(5));
	}

	/**
	 * Reports the month before monthOfYear. lvMonth is monthOfYear - 1, and 0 wraps to December of
	 * the previous year: monthOfYear 1 in 2024 reports December 2023. The window runs from local
	 * midnight on the 1st. Any exception, from window building to email, is logged and swallowed.
	 */
	public void executiveMonthly(Long tenantId, int monthOfYear, AutomatedReportsData report) {
		LoggerI log = Log4jImp.getInstance();
		try {
			DateTimeZone dtz = DateTimeZone.forID(report.getTimezone());
			int lvYear = Utilities.getCurrentYear(report.getTimezone());
			int lvMonth = monthOfYear - 1;
			if (lvMonth < 1) {
				lvMonth = 12;
				lvYear--;
			}
			// Joda builds local midnight on the 1st in the report timezone. getMillis / 1000 below
			// turns it into epoch seconds.
			DateTime dateBeingProcessed = new DateTime(lvYear, lvMonth, 1, 0, 0, 0, dtz).withTimeAtStartOfDay();

			int lvDaysInMonth = Utilities.getDaysInMonth(lvYear, lvMonth, report.getTimezone());
			// previous month and its number of days
			int lvPreviousMonth = lvMonth - 1;
			// For a report month of January, lvPreviousMonth 0 wraps to December of lvYear - 1.
			// For March, February's 28 or 29 days are used.
			int lvPreviousYear = lvYear;
			if (lvPreviousMonth < 1) {
				lvPreviousMonth = 12;
				--lvPreviousYear;
			}
			int lvPreviousDaysInMonth = Utilities.getDaysInMonth(lvPreviousYear, lvPreviousMonth, report.getTimezone());

			// The window starts at local midnight on the 1st. The end below is computed with
			// plusMonths rather than a fixed seconds count, so months containing an offset change
			// keep exact local boundaries.
			Long startTime = Long.valueOf(dateBeingProcessed.getMillis() / 1000);
			// End is local midnight on the 1st of the following month, in the report timezone.
			Long endTime = Long.valueOf(dateBeingProcessed.plusMonths(1).getMillis() / 1000);

			TimeZone tz = TimeZone.getTimeZone(report.getTimezone());
			Calendar cal = GregorianCalendar.getInstance(tz);
			// Holds the zone's UTC offset in seconds at the current moment, not at the report
			// window. getOffset returns milliseconds, so -18000000 becomes -18000.
			int offsetInMillis = tz.getOffset(cal.getTimeInMillis()) / 1000;

			log.debug(
					"Cox Executive Monthly report starttime [%s] endtime [%s] timezone[%s] offset[%d] year[%d] lvDaysInMonth[%d] month[%d] previousDaysInMonth[%d]",
					new Object[] { startTime.toString(), endTime.toString(), report.getTimezone(), Integer.valueOf(offsetInMillis),
							Integer.valueOf(lvYear), Integer.valueOf(lvDaysInMonth), Integer.valueOf(lvMonth), Integer.valueOf(lvPreviousDaysInMonth) });

			// The file name carries a seconds timestamp. The PDF name below reads the clock again,
			// so the two timestamps may differ.
			String lvFileName = "c:/REPORTS/coxExecutiveMonthly_" + System.currentTimeMillis() / 1000L + ".html";
			// filterProfiles is a fixed JSON array of profile ids. previousDaysInMonth is the
			// length of the month before the report month.
			generateExecutiveMonthlyReport(tenantId, startTime, endTime, offsetInMillis,
					new JSONArray("[1376511698,1376511711,1376511729,1376511740,1377615723,1377615792,1424730021]"), lvFileName, report.getTimezone(),
					lvPreviousDaysInMonth, null);
			String lvPDFFile = "c:/REPORTS/coxExecutiveMonthly" + System.currentTimeMillis() / 1000L + ".pdf";
			// Runs after saveInFile returns, using the report's scaling and page size.
			HTMLtoPDF.converHTMLtoPDF(lvFileName, lvPDFFile, report.getPdfScaling(), report.getPageWidth(), report.getPageHeight());

			// The PDF is emailed only when the send type is email. Otherwise it stays on disk.
			if (report.getSendType() == AutomatedReportsData.SENT_TYPE_EMAIL) {
				log.debug("Preparing to send report by email", new Object[0]);

				Utilities.sendReportByEmail(report.getSmtpHost(), report.getEmailAddress(), report.getFromEmailAddress(), report.getEmailSubject(),
						report.getEmailBody(), lvPDFFile, "Monthly Executive Report", "ExecutiveMonthly.pdf", report.getSmtpPort(), report.getSmtpUsername(),
						report.getSmtpPassword());
			}
		} catch (Exception e) {
			log.exception(e, "EXCEPTION:: ", new Object[0]);
		}
	}

	/**
	 * Takes today in the report timezone, moves it to weekOfYear on the week-year and to that
	 * week's Monday at local midnight, and uses that as the exclusive end. The start is one week
	 * earlier, so week 10 covers Monday of week 9 up to Monday of week 10.
	 */
	public void executiveWeekly(Long tenantId, int weekOfYear, AutomatedReportsData report) {
		LoggerI log = Log4jImp.getInstance();
		log.debug("", new Object[0]);
		try {
			log.debug("Cox Executive Weekly report - week of year [%s] ", new Object[] { Integer.valueOf(weekOfYear) });
			DateTimeZone dtz = DateTimeZone.forID(report.getTimezone());
			DateTime dateBeingProcessed = new DateTime(dtz).withWeekOfWeekyear(weekOfYear).withDayOfWeek(DateTimeConstants.MONDAY).withTimeAtStartOfDay();

			Long endTime = Long.valueOf(dateBeingProcessed.getMillis() / 1000L);
			// The fixed 604800 seconds lands exactly on local midnight only when no UTC offset
			// change falls inside the week.
			Long startTime = Long.valueOf(endTime.longValue() - 604800L);
			// For week 11 only, the start moves one hour later, giving a 601200-second window.
			// Anything at or below 604800 still gets the week label in volumeTrendData.
			if (weekOfYear == 11) {
				log.debug("ADJUSTING STARTTIME +1 HOUR", new Object[0]);
				startTime = Long.valueOf(startTime.longValue() + 3600L);
			}

			TimeZone tz = TimeZone.getTimeZone(report.getTimezone());
			Calendar cal = GregorianCalendar.getInstance(tz);
			int offsetInMillis = tz.getOffset(cal.getTimeInMillis()) / 1000;

			log.debug("", new Object[0]);
			log.debug("Cox Executive Weekly report startTime [%s] endTime [%s] timezone[%s] offset[%d] ", new Object[] { startTime.toString(),
					endTime.toString(), report.getTimezone(), Integer.valueOf(offsetInMillis) });

			String lvFileName = "c:/REPORTS/coxExecutiveWeekly_" + System.currentTimeMillis() / 1000L + ".html";
			// Uses the executive page with 7 as previousDaysInMonth and the same fixed profile
			// list as the monthly report.
			generateExecutiveMonthlyReport(tenantId, startTime, endTime, offsetInMillis,
					new JSONArray("[1376511698,1376511711,1376511729,1376511740,1377615723,1377615792,1424730021]"), lvFileName, report.getTimezone(), 7, null);
			String lvPDFFile = "c:/REPORTS/coxExecutiveWeekly" + System.currentTimeMillis() / 1000L + ".pdf";
			HTMLtoPDF.converHTMLtoPDF(lvFileName, lvPDFFile, report.getPdfScaling(), report.getPageWidth(), report.getPageHeight());

			if (report.getSendType() == AutomatedReportsData.SENT_TYPE_EMAIL) {
				log.debug("Preparing to send report by email", new Object[0]);

				Utilities.sendReportByEmail(report.getSmtpHost(), report.getEmailAddress(), report.getFromEmailAddress(), report.getEmailSubject(),
						report.getEmailBody(), lvPDFFile, "Weekly Executive Report", "ExecutiveWeekly.pdf", report.getSmtpPort(), report.getSmtpUsername(),
						report.getSmtpPassword());
			}
		} catch (Exception e) {
			log.exception(e, "EXCEPTION:: ", new Object[0]);
		}
	}

	/**
	 * today is epoch seconds. The window runs from local midnight of that day to the current hour.
	 * Only whole minutes are removed, so 14:37:25 becomes 14:00:25. After the page, PDF and email,
	 * executiveReport runs on a new instance with the same window. Exceptions are logged, not
	 * thrown.
	 */
	public void executiveHourly(Long tenantId, Long today, AutomatedReportsData report) {
		LoggerI log = Log4jImp.getInstance();

		log.debug("", new Object[0]);
		log.debug(" executive report hourly", new Object[0]);
		log.debug("", new Object[0]);
		log.debug("", new Object[0]);

		log.debug(" LVNOW %s", new Object[] { today });
		try {
			DateTimeZone dtz = DateTimeZone.forID(report.getTimezone());
			DateTime dateBeingProcessed = new DateTime(today.longValue() * 1000L, dtz);
			Long endTime = Long.valueOf(dateBeingProcessed.getMillis() / 1000L);

			log.debug(" ENDTIME WITH MIN %s", new Object[] { endTime });

			// Minute of hour in the report timezone. At minute 0 the end is left unchanged.
			long minutes = dateBeingProcessed.getMinuteOfHour();
			if (minutes > 0L) {
				endTime = Long.valueOf(endTime.longValue() - minutes * 60L);
			}

			log.debug(" ENDTIME WOUT MIN %s", new Object[] { endTime });
			log.debug("", new Object[0]);
			log.debug("", new Object[0]);

			// The start is midnight of the same local day, so the window is at most one day long.
			// volumeTrendData therefore uses type 3 with 24 intervals.
			Long startTime = Long.valueOf(dateBeingProcessed.withTimeAtStartOfDay().getMillis() / 1000L);

			TimeZone tz = TimeZone.getTimeZone(report.getTimezone());
			Calendar cal = GregorianCalendar.getInstance(tz);
			int offsetInMillis = tz.getOffset(cal.getTimeInMillis()) / 1000;
			log.debug("Cox Executive Hourly report starttime [%s] endtime [%s] timezone[%s] offset[%d]", new Object[] { startTime.toString(),
					endTime.toString(), report.getTimezone(), Integer.valueOf(offsetInMillis), report.getTimezone() });
			String lvFileName = "c:/REPORTS/coxExecutiveDaily_" + System.currentTimeMillis() / 1000L + ".html";
			// Written under a Daily file name, with 1 as previousDaysInMonth.
			generateExecutiveMonthlyReport(tenantId, startTime, endTime, offsetInMillis,
					new JSONArray("[1376511698,1376511711,1376511729,1376511740,1377615723,1377615792,1424730021]"), lvFileName, report.getTimezone(), 1, null);
			String lvPDFFile = "c:/REPORTS/coxExecutiveDaily" + System.currentTimeMillis() / 1000L + ".pdf";
			HTMLtoPDF.converHTMLtoPDF(lvFileName, lvPDFFile, report.getPdfScaling(), report.getPageWidth(), report.getPageHeight());

			if (report.getSendType() == AutomatedReportsData.SENT_TYPE_EMAIL) {
				log.debug("Preparing to send report by email", new Object[0]);

				Utilities.sendReportByEmail(report.getSmtpHost(), report.getEmailAddress(), report.getFromEmailAddress(), report.getEmailSubject(),
						report.getEmailBody(), lvPDFFile, "Daily Executive Report", "Executive.pdf", report.getSmtpPort(), report.getSmtpUsername(),
						report.getSmtpPassword());
			}

			log.debug("", new Object[0]);
			log.debug("", new Object[0]);
			log.debug("", new Object[0]);
			log.debug("", new Object[0]);
			log.debug("", new Object[0]);
			log.debug("", new Object[0]);
			// A fresh instance has its own mVolumeTotal. Its volume step runs before its attribute
			// step inside executiveReport, so the ordering still holds.
			CoxExecutiveReport cer = new CoxExecutiveReport();
			cer.executiveReport(tenantId, startTime, endTime,
					new JSONArray("[1376511698,1376511711,1376511729,1376511740,1377615723,1377615792,1424730021]"), null, report.getTimezone());
			log.debug("", new Object[0]);
			log.debug("", new Object[0]);
			log.debug("", new Object[0]);
			log.debug("", new Object[0]);
			log.debug("", new Object[0]);
			log.debug("", new Object[0]);
		} catch (Exception e) {
			log.exception(e, "EXCEPTION:: ", new Object[0]);
		}
	}

	/**
	 * Reports the local day before the day containing dayTime. A dayTime of 09:00 on Mar 2 gives
	 * Mar 1 00:00 to Mar 2 00:00. The 86400-second span makes volumeTrendData use type 3, 24
	 * intervals and a Mar 1 label.
	 */
	public void executiveDaily(Long tenantId, Long dayTime, AutomatedReportsData report) {
		LoggerI log = Log4jImp.getInstance();
		try {
			DateTimeZone dtz = DateTimeZone.forID(report.getTimezone());
			DateTime dateBeingProcessed = new DateTime(dayTime.longValue() * 1000L, dtz).withTimeAtStartOfDay();
			Long endTime = Long.valueOf(dateBeingProcessed.getMillis() / 1000L);
			// A fixed 86400 seconds, so on a day with an offset change the start is an hour away
			// from local midnight.
			Long startTime = Long.valueOf(endTime.longValue() - 86400L);

			TimeZone tz = TimeZone.getTimeZone(report.getTimezone());
			Calendar cal = GregorianCalendar.getInstance(tz);
			int offsetInMillis = tz.getOffset(cal.getTimeInMillis()) / 1000;

			log.debug("Cox Executive Daily report starttime [%s] endtime [%s] timezone[%s] offset[%d]", new Object[] { startTime.toString(),
					endTime.toString(), report.getTimezone(), Integer.valueOf(offsetInMillis), report.getTimezone() });
			String lvFileName = "c:/REPORTS/coxExecutiveDaily_" + System.currentTimeMillis() / 1000L + ".html";
			generateExecutiveMonthlyReport(tenantId, startTime, endTime, offsetInMillis,
					new JSONArray("[1376511698,1376511711,1376511729,1376511740,1377615723,1377615792,1424730021]"), lvFileName, report.getTimezone(), 1, null);
			String lvPDFFile = "c:/REPORTS/coxExecutiveDaily" + System.currentTimeMillis() / 1000L + ".pdf";
			HTMLtoPDF.converHTMLtoPDF(lvFileName, lvPDFFile, report.getPdfScaling(), report.getPageWidth(), report.getPageHeight());

			if (report.getSendType() == AutomatedReportsData.SENT_TYPE_EMAIL) {
				log.debug("Preparing to send report by email", new Object[0]);

				Utilities.sendReportByEmail(report.getSmtpHost(), report.getEmailAddress(), report.getFromEmailAddress(), report.getEmailSubject(),
						report.getEmailBody(), lvPDFFile, "Daily Executive Report", "Executive.pdf", report.getSmtpPort(), report.getSmtpUsername(),
						report.getSmtpPassword());
			}
		} catch (Exception e) {
			log.exception(e, "EXCEPTION:: ", new Object[0]);
		}
	}

	/**
	 * Same window as executiveDaily, but it builds the manager page with a single -1 profile and 1
	 * as previousDaysInMonth. This method has no try block, so exceptions from window building,
	 * PDF conversion or email reach the caller.
	 */
	public void managerDaily(Long tenantId, Long dayTime, AutomatedReportsData report) {
		DateTimeZone dtz = DateTimeZone.forID(report.getTimezone());
		DateTime dateBeingProcessed = new DateTime(dayTime.longValue() * 1000L, dtz).withTimeAtStartOfDay();
		Long endTime = Long.valueOf(dateBeingProcessed.getMillis() / 1000L);
		Long startTime = Long.valueOf(endTime.longValue() - 86400L);

		TimeZone tz = TimeZone.getTimeZone(report.getTimezone());
		Calendar cal = GregorianCalendar.getInstance(tz);
		int offsetInMillis = tz.getOffset(cal.getTimeInMillis()) / 1000;

		LoggerI log = Log4jImp.getInstance();
		log.debug("Cox Manager Daily report starttime [%s] endtime [%s] timezone[%s] offset[%d]", new Object[] { startTime.toString(), endTime.toString(),
				report.getTimezone(), Integer.valueOf(offsetInMillis) });

		String lvFileName = "c:/REPORTS/coxManager_" + System.currentTimeMillis() / 1000L + ".html";

		JSONArray oneProfileArray = new JSONArray();
		// A one-element filter array holding -1, used in place of a profile list.
		oneProfileArray.put(-1);
		generateManagerMonthlyReport(tenantId, oneProfileArray, startTime, endTime, offsetInMillis, lvFileName, report.getTimezone(), 1);
		String lvPDFFile = "c:/REPORTS/coxManagerDaily" + System.currentTimeMillis() / 1000L + ".pdf";
		HTMLtoPDF.converHTMLtoPDF(lvFileName, lvPDFFile, report.getPdfScaling(), report.getPageWidth(), report.getPageHeight());

		if (report.getSendType() == AutomatedReportsData.SENT_TYPE_EMAIL) {
			log.debug("Preparing to send report by email", new Object[0]);

			Utilities.sendReportByEmail(report.getSmtpHost(), report.getEmailAddress(), report.getFromEmailAddress(), report.getEmailSubject(),
					report.getEmailBody(), lvPDFFile, "Daily Manager Report", "Manager.pdf", report.getSmtpPort(), report.getSmtpUsername(),
					report.getSmtpPassword());
		}
	}

	/**
	 * Same week window as executiveWeekly, including the one-hour later start for week 11, but it
	 * builds the manager page with 7 as previousDaysInMonth. Exceptions propagate to the caller.
	 */
	public void managerWeekly(Long tenantId, int weekOfYear, AutomatedReportsData report) {
		LoggerI log = Log4jImp.getInstance();
		DateTimeZone dtz = DateTimeZone.forID(report.getTimezone());
		DateTime dateBeingProcessed = new DateTime(dtz).withWeekOfWeekyear(weekOfYear).withDayOfWeek(DateTimeConstants.MONDAY).withTimeAtStartOfDay();
		Long endTime = Long.valueOf(dateBeingProcessed.getMillis() / 1000L);
		Long startTime = Long.valueOf(endTime.longValue() - 604800L);

		TimeZone tz = TimeZone.getTimeZone(report.getTimezone());
		Calendar cal = GregorianCalendar.getInstance(tz);
		int offsetInMillis = tz.getOffset(cal.getTimeInMillis()) / 1000;

		// The offset is taken before this adjustment, so the order of the two steps does not
		// change either value.
		if (weekOfYear == 11) {
			log.debug("ADJUSTING STARTTIME +1 HOUR", new Object[0]);
			startTime = Long.valueOf(startTime.longValue() + 3600L);
		}

		log.debug("Cox Manager Weekly report starttime [%s] endtime [%s] timezone[%s] offset[%d]", new Object[] { startTime.toString(), endTime.toString(),
				report.getTimezone(), Integer.valueOf(offsetInMillis) });

		String lvFileName = "c:/REPORTS/coxManager_" + System.currentTimeMillis() / 1000L + ".html";

		JSONArray oneProfileArray = new JSONArray();
		oneProfileArray.put(-1);
		generateManagerMonthlyReport(tenantId, oneProfileArray, startTime, endTime, offsetInMillis, lvFileName, report.getTimezone(), 7);
		String lvPDFFile = "c:/REPORTS/coxManagerDaily" + System.currentTimeMillis() / 1000L + ".pdf";
		HTMLtoPDF.converHTMLtoPDF(lvFileName, lvPDFFile, report.getPdfScaling(), report.getPageWidth(), report.getPageHeight());

		if (report.getSendType() == AutomatedReportsData.SENT_TYPE_EMAIL) {
			log.debug("Preparing to send report by email", new Object[0]);

			Utilities.sendReportByEmail(report.getSmtpHost(), report.getEmailAddress(), report.getFromEmailAddress(), report.getEmailSubject(),
					report.getEmailBody(), lvPDFFile, "Weekly Manager Report", "ManagerWeekly.pdf", report.getSmtpPort(), report.getSmtpUsername(),
					report.getSmtpPassword());
		}
	}

	/**
	 * Same month selection and window as executiveMonthly: monthOfYear 1 reports December of the
	 * previous year. It builds the manager page with the previous month's day count. Exceptions
	 * propagate to the caller.
	 */
	public void managerMonthly(Long tenantId, int monthOfYear, AutomatedReportsData report) {
		DateTimeZone dtz = DateTimeZone.forID(report.getTimezone());
		int lvYear = Utilities.getCurrentYear(report.getTimezone());

		int lvMonth = monthOfYear - 1;
		if (lvMonth < 1) {
			lvMonth = 12;
			lvYear--;
		}
		DateTime dateBeingProcessed = new DateTime(lvYear, lvMonth, 1, 0, 0, 0, dtz).withTimeAtStartOfDay();

		int lvDaysInMonth = Utilities.getDaysInMonth(lvYear, lvMonth, report.getTimezone());
		Long startTime = Long.valueOf(dateBeingProcessed.getMillis() / 1000L);
		Long endTime = Long.valueOf(dateBeingProcessed.plusMonths(1).getMillis() / 1000L);

		// previous month and its number of days
		int lvPreviousMonth = lvMonth - 1;
		int lvPreviousYear = lvYear;
		// January as the report month wraps the previous month to December of the year before.
		if (lvPreviousMonth < 1) {
			lvPreviousMonth = 12;
			--lvPreviousYear;
		}
		int lvPreviousDaysInMonth = Utilities.getDaysInMonth(lvPreviousYear, lvPreviousMonth, report.getTimezone());

		TimeZone tz = TimeZone.getTimeZone(report.getTimezone());
		Calendar cal = GregorianCalendar.getInstance(tz);
		int offsetInMillis = tz.getOffset(cal.getTimeInMillis()) / 1000;
		LoggerI log = Log4jImp.getInstance();
		log.debug("Cox Manager Monthly report starttime [%s] endtime [%s] timezone[%s] offset[%d]", new Object[] { startTime.toString(), endTime.toString(),
				report.getTimezone(), Integer.valueOf(offsetInMillis) });

		String lvFileName = "c:/REPORTS/coxManager_" + System.currentTimeMillis() / 1000L + ".html";

		JSONArray oneProfileArray = new JSONArray();
		oneProfileArray.put(-1);

		generateManagerMonthlyReport(tenantId, oneProfileArray, startTime, endTime, offsetInMillis, lvFileName, report.getTimezone(), lvPreviousDaysInMonth);
		String lvPDFFile = "c:/REPORTS/coxManagerMonthly" + System.currentTimeMillis() / 1000L + ".pdf";
		HTMLtoPDF.converHTMLtoPDF(lvFileName, lvPDFFile, report.getPdfScaling(), report.getPageWidth(), report.getPageHeight());

		if (report.getSendType() == AutomatedReportsData.SENT_TYPE_EMAIL) {
			log.debug("Preparing to send report by email", new Object[0]);

			Utilities.sendReportByEmail(report.getSmtpHost(), report.getEmailAddress(), report.getFromEmailAddress(), report.getEmailSubject(),
					report.getEmailBody(), lvPDFFile, "Monthly Manager Report", "ManagerMonthly.pdf", report.getSmtpPort(), report.getSmtpUsername(),
					report.getSmtpPassword());
		}
	}

	/**
	 * Copies every reply newer than startTime, in replyTime order, into the first-response table.
	 * The rows are read into a list first, and then each one is inserted through
	 * insertResponseTime. If the connection fails the method returns silently, and the disconnect
	 * in finally runs in every case.
	 */
	public static void fixResponseTime(Long startTime) {
		LoggerI log = Log4jImp.getInstance();
		log.debug("fixResponseTime::", new Object[0]);
		ODBCAccess odbcAccess = new ODBCAccess();
		try {
			if (!odbcAccess.ConnectToContext(Reports.mODBCContext)) {
				return;
			}
			// Strictly greater than startTime, so a reply at exactly startTime is skipped.
			String lvQuery = "select replyTime, parentId,tenantId, profileId, userId from socialitemsreplies where replyTime > ? order by replyTime ";

			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, startTime);
			ResultSet r = odbcAccess.Select();
			List<FirstResponseData> lvListOfData = new LinkedList<FirstResponseData>();
			while (r.next()) {
				FirstResponseData frData = new FirstResponseData(r.getString("parentId"), r.getLong("tenantId"), r.getLong("replyTime"),
						r.getString("userId"), r.getLong("profileId"));
				lvListOfData.add(frData);
			}

			// Each insert opens and closes its own ODBCAccess, so 100 rows mean 100 extra
			// connections. An insert that fails logs inside insertResponseTime and the loop
			// continues.
			for (FirstResponseData cFistData : lvListOfData) {
				insertResponseTime(cFistData.getParentId(), cFistData.getTenantId(), cFistData.getReplyTime(), cFistData.getUserId(), cFistData.getProfileId());
			}
			log.debug("fixResponseTimes:: Terminated ", new Object[0]);
		} catch (Exception e) {
			log.exception(e, "fixResponseTimes - EXCEPTION select", new Object[0]);
		} finally {
			odbcAccess.Disconnect();
		}
	}

	/**
	 * Inserts one first-response row with bound parameters in column order id, tenantId,
	 * replyTime, userId, profileId. A null tenantId or userId throws at the log line, before the
	 * try block.
	 */
	public static void insertResponseTime(String id, Long tenantId, Long replyTime, Long userId, Long profileId) {
		LoggerI log = Log4jImp.getInstance();
		log.debug("insertResponseTime::  tenantId[%s] userId[%s]", new Object[] { tenantId.toString(), userId.toString() });
		ODBCAccess odbcAccess = new ODBCAccess();
		try {
			if (!odbcAccess.ConnectToContext(Reports.mODBCContext)) {
				return;
			}
			String lvQuery = "INSERT INTO firstresponse (id,tenantId,replyTime,userId,profileId) VALUES (?,?,?,?,?) ";

			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, id);
			odbcAccess.SetField(2, tenantId);
			odbcAccess.SetField(3, replyTime);
			odbcAccess.SetField(4, userId);
			odbcAccess.SetField(5, profileId);
			// A failed insert is logged and swallowed, and the connection is released in finally.
			odbcAccess.InsertUpdate();
		} catch (Exception e) {
			log.exception(e, "insertResponseTime - EXCEPTION select", new Object[0]);
		} finally {
			odbcAccess.Disconnect();
		}
	}

	/**
	 * Returns the five executive datasets in reportId order 1 to 5 as a JSONArray, with no page or
	 * file. Attribute items are loaded once, shared by four calls and cleared at the end. If any
	 * step throws, the array built so far is returned. attributeData may put null here for tenant
	 * 172.
	 */
	public JSONArray executiveReport(Long tenantId, Long startTime, Long endTime, JSONArray filterProfiles, JSONArray attributes, String timezone) {
		LoggerI log = Log4jImp.getInstance();
		JSONArray lvResults = new JSONArray();
		try {
			log.debug("COXEXECUTIVE:: executiveReport st[%s] et[%s] tz[%s]", new Object[] { startTime.toString(), endTime.toString(), timezone });

			log.debug("", new Object[0]);
			log.debug("", new Object[0]);
			log.debug("volumeTrendData", new Object[0]);
			log.debug("", new Object[0]);
			Map<String, Item> attrItems = null;
			if (attributes != null) {
				// Loaded only when attributes are given. Otherwise the four dataset calls receive
				// null for attrItems.
				attrItems = Utilities.loadAttributes(tenantId, attributes);
			}

			// Runs first so mVolumeTotal is set before attributeData. 0 is passed as
			// previousDaysInMonth.
			JSONObject volumData = volumeTrendData(tenantId, filterProfiles, startTime, endTime, 1, timezone, 0, attributes, attrItems);
			lvResults.put(volumData);

			log.debug("", new Object[0]);
			log.debug("topSourcesData", new Object[0]);
			log.debug("", new Object[0]);
			JSONObject topSourcesData = topSourcesData(tenantId, filterProfiles, startTime, endTime, 2, attributes, attrItems);
			lvResults.put(topSourcesData);

			log.debug("", new Object[0]);
			log.debug("groupSLAData", new Object[0]);
			log.debug("", new Object[0]);
			JSONObject firstResponsegroupSLAData = groupSLAData(tenantId, startTime, endTime, 3, filterProfiles, timezone, attributes, attrItems);
			lvResults.put(firstResponsegroupSLAData);

			log.debug("", new Object[0]);
			log.debug("topClustersData", new Object[0]);
			log.debug("", new Object[0]);
			JSONObject topClusters = topClustersData(tenantId, filterProfiles, startTime, endTime, 4, attributes, attrItems);
			lvResults.put(topClusters);

			log.debug("", new Object[0]);
			log.debug("attributeData", new Object[0]);
			log.debug("", new Object[0]);
			// Receives the attributes but not the loaded items. The -1 and 7 are passed as
			// profileId and mediaType.
			JSONObject attributeData = attributeData(tenantId, startTime, endTime, 5, Long.valueOf(-1), 7, attributes);
			lvResults.put(attributeData);
			// Cleared only after every dataset call has used the map.
			if (attrItems != null) {
				attrItems.clear();
			}

			log.debug("", new Object[0]);
			log.debug("", new Object[0]);
			log.debug("COXEXECUTIVE:: generateMonthlyReport  Volume Data %s", new Object[] { volumData });

			log.debug("", new Object[0]);
			log.debug("", new Object[0]);
		} catch (Exception e) {
			log.exception(e, "EXCEPTION:: ", new Object[0]);
		}
		return lvResults;
	}
}
