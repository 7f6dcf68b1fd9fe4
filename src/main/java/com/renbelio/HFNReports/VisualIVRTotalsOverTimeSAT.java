/*
 * Builds a JSON time series of survey results for one tenant, grouped either by profile name or by
 * media type. getData picks a routine from the type code, and that routine derives a start time
 * from the end time and interval code. It then reads the tenant's non-deleted survey rows in that
 * range and turns each into a VivrTotalsOverTime with a timestamp and a concept label. Each label
 * is registered in the VisualIVRProfiles singleton, and each item is appended to the instance's
 * itemsList. itemsOverTimeIntervals then hands the whole queue to IntervalTotals, which produces
 * the array; nothing shown empties the queue, so one instance's later calls also include items
 * from earlier calls.
 */
package com.renbelio.HFNReports;

import com.syratec.db.ODBCAccessFactory;
import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.joda.time.DateTime;
import org.json.JSONArray;

public class VisualIVRTotalsOverTimeSAT {

    LoggerI log = Log4jImp.getInstance();
    
    //type
    public static final int PROFILE = 1;
    public static final int MEDIA = 2;
    
    /**
     * Written by the two run methods and read by itemsOverTimeIntervals.
     */
    ConcurrentLinkedQueue<VivrTotalsOverTime> itemsList = new ConcurrentLinkedQueue<VivrTotalsOverTime>();

    /**
     * Times are epoch seconds: the end is compared with creationtime and multiplied by 1000 for
     * date math. A type other than PROFILE or MEDIA returns an empty array without touching the
     * database.
     */
    public JSONArray getData(long tenantId, long filterReportDateRangeEnd, int filterIntervals, String timezone, int type) {

        log.debug("");
        log.debug("VisualIVRTotalsOverTimeSAT.getData()");
        log.debug("  Params - Tenant %s,  DRE %s, INTERVALS %s TYPE %s TZ %s ", tenantId, filterReportDateRangeEnd ,filterIntervals,type,timezone);
        log.debug("");

        switch (type) {
            case PROFILE:
                return runCSATbyPROFILE(tenantId, filterReportDateRangeEnd, filterIntervals, timezone);
            case MEDIA:
                return runCSATbyMEDIA(tenantId, filterReportDateRangeEnd, filterIntervals, timezone);
            default:
                return new JSONArray();
        }
    }

    private JSONArray runCSATbyPROFILE(long tenantId, long endPeriod, int filterIntervals, String timezone) {
        log.debug("VisualIVRTotalsOverTimeSAT::runCSATbyPROFILE ");

        JSONArray result = new JSONArray();

        // -1 means the interval code was not recognised or the two-year date could not be built;
        // the caller then returns an empty array without querying.
        long startPeriod = calculateStartPeriod(endPeriod, filterIntervals, timezone);

        if (startPeriod < 0) {
            return result;
        }

        // Because of the LEFT JOIN, a result whose profile row is missing still comes back, with a
        // null pName. BETWEEN includes both ends.
        String lvQuery = "SELECT profiles.name as pName, surveyresults.creationtime as time FROM surveyresults "
                + "LEFT JOIN profiles ON surveyresults.profileid = `profiles`.id "
                + "WHERE surveyresults.creationtime BETWEEN ? AND ? "
                + " AND surveyresults.deletionTime = 0 "
                + "AND surveyresults.tenantId = ? "
                + "ORDER BY surveyresults.creationtime DESC";

        // Try-with-resources closes the tenant connection even when the query or row loop throws.
        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {

            // Placeholder order is start, end, then tenant; the SetField indexes must follow that
            // order.
            odbcAccess.CreatePrepareStatement(lvQuery);
            odbcAccess.SetField(1, startPeriod);
            odbcAccess.SetField(2, endPeriod);
            odbcAccess.SetField(3, tenantId);

            log.debug("");
            log.debug("tenantId[%s]:  VisualIVRTotalsOverTimeSAT::runCSATbyPROFILE", tenantId);
            log.debug("  - query [%s]", lvQuery);
            log.debug("  - param st[%s] ep[%s] ", startPeriod, endPeriod);
            log.debug("");

            ResultSet r = odbcAccess.Select();

            while (r.next()) {
                VivrTotalsOverTime lvData = new VivrTotalsOverTime();

                // The per-row catch logs a bad row and moves on, so one malformed row doesn't
                // discard the rest of the report.
                try {
                    String name = r.getString("pName");
                    // Null arrives here when the LEFT JOIN found no profile; such rows are dropped
                    // rather than counted under a null concept.
                    if (name == null) {
                        continue;
                    }

                    lvData.setDate(r.getLong("time"));
                    lvData.setConcept(name);

                    VisualIVRProfiles.getInstance().createNewProfile(name);

                    itemsList.add(lvData);

                } catch (Exception e) {
                    log.exception(e, "Exception parsing item S");
                }
            }
            log.debug("");
            log.debug(" -> Total profiles found %s", VisualIVRProfiles.getInstance().getProfiles().size());
            for (Map.Entry<String, VivrProfileData> value : VisualIVRProfiles.getInstance().getProfiles().entrySet()) {
                log.debug("      %s", value.getKey());
            }
            log.debug("");

            // Runs only after every row is queued, so bucketing sees the complete set.
            result = itemsOverTimeIntervals(startPeriod, endPeriod, timezone, filterIntervals);

        } catch (RuntimeException | SQLException e) {
            log.exception(e, "VisualIVRTotalsOverTimeSAT::runCSATbyPROFILE - EXCEPTION ");
        }

        return result;
    }

    private JSONArray runCSATbyMEDIA(long tenantId, long endPeriod, int filterIntervals, String timezone) {
        log.debug("VisualIVRTotalsOverTimeSAT::runCSATbyMEDIA ");

        JSONArray result = new JSONArray();

        long startPeriod = calculateStartPeriod(endPeriod, filterIntervals, timezone);

        if (startPeriod < 0) {
            return result;
        }

        // Unlike the profile query, nothing here filters rows. A NULL fromMedia reads as 0 through
        // getInt, so it is labelled as whatever getClusterType returns for 0.
        String lvQuery = "SELECT fromMedia, surveyresults.creationtime as time FROM surveyresults "
                + "LEFT JOIN profiles ON surveyresults.profileid = `profiles`.id "
                + "WHERE surveyresults.creationtime BETWEEN ? AND ? "
                + " AND surveyresults.deletionTime = 0 "
                + "AND surveyresults.tenantId = ? "
                + "ORDER BY surveyresults.creationtime DESC";

        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {

            odbcAccess.CreatePrepareStatement(lvQuery);
            odbcAccess.SetField(1, startPeriod);
            odbcAccess.SetField(2, endPeriod);
            odbcAccess.SetField(3, tenantId);

            log.debug("");
            log.debug("tenantId[%s]:  VisualIVRTotalsOverTimeSAT::runCSATbyMEDIA", tenantId);
            log.debug("  - query [%s]", lvQuery);
            log.debug("  - param st[%s] ep[%s] ", startPeriod, endPeriod);
            log.debug("");

            ResultSet r = odbcAccess.Select();

            while (r.next()) {
                VivrTotalsOverTime lvData = new VivrTotalsOverTime();

                try {
                    // The concept is the cluster label for the numeric media value, and the same
                    // label is registered in the shared profiles registry.
                    int media = r.getInt("fromMedia");
                    lvData.setDate(r.getLong("time"));
                    lvData.setConcept(Utilities.getClusterType(media));

                    VisualIVRProfiles.getInstance().createNewProfile(Utilities.getClusterType(media));

                    itemsList.add(lvData);

                } catch (Exception e) {
                    log.exception(e, "Exception parsing item S");
                }
            }
            log.debug("");
            log.debug(" -> Total profiles found %s", VisualIVRProfiles.getInstance().getProfiles().size());
            for (Map.Entry<String, VivrProfileData> value : VisualIVRProfiles.getInstance().getProfiles().entrySet()) {
                log.debug("      %s - %s", value.getValue().getName(), value.getValue().getId());
            }
            log.debug("");

            result = itemsOverTimeIntervals(startPeriod, endPeriod, timezone, filterIntervals);

        } catch (RuntimeException | SQLException e) {
            log.exception(e, "VisualIVRTotalsOverTimeSAT::runCSATbyMEDIA - EXCEPTION ");
        }

        return result;
    }
    
    /**
     * Maps interval codes 1–6 to a start time in epoch seconds; any other code leaves -1.
     */
    private long calculateStartPeriod(long endPeriod, int filterIntervals, String timezone) {
        log.debug("");
        log.debug("  [calculateStartPeriod]");
        log.debug("  [EP %s - I %s]", endPeriod, filterIntervals);

        long res = -1;
        try {

            // look-back spans in seconds, one second short of the full range
            if (filterIntervals == 1) {
                // Codes 1–5 subtract 6 h, 12 h, 24 h, 24 days and 168 days, each less one second.
                // For example, with end 1000000 and code 3, the start is 913601, and the inclusive
                // BETWEEN then covers exactly 86400 seconds.
                int back = 21599;
                res = endPeriod - back;
            }

            if (filterIntervals == 2) {
                int back = 43199;
                res = endPeriod - back;
            }

            if (filterIntervals == 3) {
                int back = 86399;
                res = endPeriod - back;
            }

            if (filterIntervals == 4) {
                int back = 2073599;
                res = endPeriod - back;
            }

            if (filterIntervals == 5) {
                int back = 14515199;
                res = endPeriod - back;
            }

            if (filterIntervals == 6) {

                log.debug("");

                //Calculate start moment, starting 2 years ago
                java.util.Date lvDate = new java.sql.Date(endPeriod * 1000);
                // The end instant is split into calendar fields in the requested zone, so year,
                // month and day are those of the report's zone.
                Calendar lvCal = Calendar.getInstance(TimeZone.getTimeZone(timezone));

                lvCal.setTime(lvDate);

                int year = lvCal.get(Calendar.YEAR);
                int month = lvCal.get(Calendar.MONTH) + 1;
                int day = lvCal.get(Calendar.DAY_OF_MONTH);
                int hour = lvCal.get(Calendar.HOUR_OF_DAY);
                int min = lvCal.get(Calendar.MINUTE);

                log.debug("  [monthly -> DATE: %s/%s/%s : %s:%s]", month, day, year, hour, min);
                // The seconds are set to 0, and the fields are rebuilt with Joda's default-zone
                // constructor. An end on 29 February has no matching day two years earlier, so the
                // constructor throws and the result stays -1.
                DateTime aDate = new DateTime(year - 2, month, day, hour, min, 0);

                res = aDate.getMillis() / 1000;
            }

        } catch (Exception e) {

        }

        log.debug("  [res %s]", res);
        log.debug("");

        return res;
    }
    
    /**
     * Buckets every queued item between startDate and endDate according to the interval code.
     */
    private JSONArray itemsOverTimeIntervals(long startDate, long endDate, String timeZone, int filterIntervals) {
        JSONArray result = new JSONArray();
        // With no items, an empty array is returned without building an IntervalTotals.
        if (itemsList.isEmpty()) {
            //Queue is empty
            return result;
        }

        IntervalTotals lvIntervalTotals = new IntervalTotals(startDate, endDate, filterIntervals, timeZone, IntervalTotals.FOR_IVR,0);

        // Each item is passed to IntervalTotals, which places it by its date; the response is
        // generated only after all items are added.
        for (VivrTotalsOverTime lvItem : itemsList) {
            lvIntervalTotals.addItemToInterval(lvItem);
        }

        return lvIntervalTotals.generateValuesResponse();
    }

    
}
