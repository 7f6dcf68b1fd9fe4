/*
 * Builds JSON arrays for workload and disposition reports of one tenant by running aggregate SQL
 * through connections from ODBCAccessFactory. getWorkloadSummary turns an interval code into
 * windows that walk backward from an end time. For each window it calls one of two single-row
 * totals queries: high-priority rule hits for report 114, published items otherwise. It labels
 * each window and returns the windows oldest first. Three grouped methods split the same counters
 * by profile, cluster or group and add each group's item count to the shared mTotalItems, while
 * two disposition methods count items per disposition label, fill missing names from
 * SystemDispositionsCache and merge rows by label. Each querying method opens its own ODBCAccess
 * in try-with-resources, logs SQL and runtime errors, and returns whatever it had built before the
 * failure.
 */
package com.renbelio.HFNReports;

import com.syratec.db.ODBCAccessFactory;
import com.syratec.foundation.util.SystemDispositionsCache;
import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.json.JSONArray;

public class DispositionSummary {

    /**
     * Running count of items from the three grouped methods. No method here resets it, so calling
     * several grouped methods on one instance sums their totals. Groups that the cluster and group
     * methods skip are not added.
     */
    int mTotalItems = 0;
    /**
     * Orders map entries by their Integer value, largest first, so
     * getHistoryDispositionsForProfile emits the most frequent disposition label first.
     */
    private static final Comparator<Map.Entry<?, Integer>> DECREASING_ENTRY_VALUE_COMPARATOR = Comparator.<Map.Entry<?, Integer>>comparingInt(
        Map.Entry::getValue
    ).reversed();

    /**
     * Builds one entry per calendar month, walking backward from the month that holds
     * periodEndTime (seconds since the epoch) in the given time zone. The newest window is partial
     * and ends at periodEndTime itself. Entries are collected newest first and reversed at the
     * end.
     */
    private JSONArray getWorkloadSummaryMonthlyTotals(
        Long tenantId,
        Long profileId,
        int numberOfIntervals,
        Long periodEndTime,
        int reportId,
        int timezoneOffset,
        String timezone
    ) {
        Long lvPeriodEndTime = periodEndTime;

        Calendar lvCal = Calendar.getInstance(TimeZone.getTimeZone(timezone));

        // Calendar works in milliseconds while callers and queries use seconds. The product is a
        // whole number of seconds, so the millisecond field is 0 when the set call below leaves it
        // untouched.
        Long lvTimeInMill = lvPeriodEndTime * 1000;
        lvCal.setTimeInMillis(lvTimeInMill);

        // MONTH is zero-based (January is 0), and currentMonth keeps that form for both the set
        // call and the label lookup.
        int currentMonth = lvCal.get(Calendar.MONTH);
        int currentYear = lvCal.get(Calendar.YEAR);

        List<DispositionSummaryData> lvListOfTotals = new LinkedList<>();

        Long lvPeriodStartTime = lvPeriodEndTime;
        for (int i = numberOfIntervals; i >= 1; i--) {
            // The previous pass's start becomes this pass's end, so consecutive months share a
            // boundary and no time between them is skipped.
            lvPeriodEndTime = lvPeriodStartTime;

            lvCal.set(currentYear, currentMonth, 1, 0, 0, 0);
            // The window always starts at midnight on day 1 of the month. For example, an end of
            // 15 Mar 10:30 gives a window from 1 Mar 00:00 to 15 Mar 10:30, and the next pass
            // covers 1 Feb 00:00 to 1 Mar 00:00.
            lvPeriodStartTime = lvCal.getTimeInMillis() / 1000;

            DispositionSummaryData lvData;

            // Report 114 counts priority-3 automated-rule records by their creation time, and
            // every other report id counts items by publish time. An avgDivider of 1 leaves the
            // counts unchanged.
            if (reportId == 114) {
                lvData =
                    getHighPriorityTotalForPeriod(
                        tenantId,
                        profileId,
                        lvPeriodStartTime,
                        lvPeriodEndTime,
                        1
                    );
            } else {
                lvData =
                    getTotalForPeriod(
                        tenantId,
                        profileId,
                        lvPeriodStartTime,
                        lvPeriodEndTime,
                        1
                    );
            }
            // The label comes from the zero-based month index, not from the window times.
            String lvTime = Utilities.getMonthdisplay(currentMonth);
            lvData.setId(lvTime);

            lvListOfTotals.add(lvData);

            // Steps back one month and wraps January (0) to December (11) of the year before, e.g.
            // month 0 of 2024 becomes month 11 of 2023.
            if (--currentMonth < 0) {
                currentMonth = 11;
                --currentYear;
            }
        }

        JSONArray lvArray = new JSONArray();
        // Reversing the newest-first list gives chart order, oldest to newest.
        for (int i = lvListOfTotals.size() - 1; i >= 0; --i) {
            lvArray.put(lvListOfTotals.get(i).toJSON());
        }

        return lvArray;
    }

    /**
     * Builds numberOfIntervals fixed windows of intervalInSec seconds that end at periodEndTime
     * and step backward, so they line up with the end time rather than with clock or calendar
     * boundaries. Here filterDataIntervals only picks the label format. Example: end 10:30, 900 s
     * and three windows give 09:45–10:00, 10:00–10:15 and 10:15–10:30, returned in that order with
     * labels 10:00, 10:15, 10:30.
     */
    private JSONArray getWorkloadSummaryMinutesTotals(
        Long tenantId,
        Long profileId,
        int numberOfIntervals,
        Long periodEndTime,
        int intervalInSec,
        int filterDataIntervals,
        int reportId,
        int timezoneOffset,
        String timezone
    ) {
        Long lvPeriodEndTime = periodEndTime;

        // Pads to at least two digits, so hour 9 and minute 5 become 09:05.
        DecimalFormat myFormatter = new DecimalFormat("##00");

        Calendar lvCal = Calendar.getInstance(TimeZone.getTimeZone(timezone));

        List<DispositionSummaryData> lvListOfTotals = new LinkedList<>();

        Long lvPeriodStartTime = lvPeriodEndTime;
        for (int i = numberOfIntervals; i >= 1; i--) {
            lvPeriodEndTime = lvPeriodStartTime;
            // Each window is exactly intervalInSec long, including the day and week codes, so a
            // day window is any 24 hours ending at the given end rather than a calendar day.
            lvPeriodStartTime -= intervalInSec;
            DispositionSummaryData lvData;

            if (reportId == 114) {
                lvData = getHighPriorityTotalForPeriod(tenantId, profileId, lvPeriodStartTime, lvPeriodEndTime, 1);
            } else {
                lvData = getTotalForPeriod(tenantId, profileId, lvPeriodStartTime, lvPeriodEndTime, 1);
            }

            String lvTime;

            // The day (4) and week (5) codes label by date. Every other code labels by clock time.
            if (filterDataIntervals == 4) {
                // One second before the end falls inside the window, so a day window ending at
                // midnight gets the day it covers: an end of 2 Mar 00:00 reads 1 Mar 23:59:59 and
                // gives 03/01. The month is made one-based by adding 1.
                Long lvTimeInMill = (lvPeriodEndTime - 1) * 1000;
                lvCal.clear();
                lvCal.setTimeInMillis(lvTimeInMill);
                int lvMonth = lvCal.get(Calendar.MONTH) + 1;
                int lvDay = lvCal.get(Calendar.DATE);

                lvTime = ((lvMonth >= 10) ? "" : "0") + lvMonth + "/" + ((lvDay >= 10) ? "" : "0") + lvDay;
            } else if (filterDataIntervals == 5) {
                Long lvTimeInMill = (lvPeriodEndTime - 1) * 1000;

                lvCal.clear();
                lvCal.setTimeInMillis(lvTimeInMill);
                // WEEK_OF_YEAR follows the Calendar's locale rules for the first day of the week
                // and the first week of the year, so the number can differ between locales.
                int lvWeek = lvCal.get(Calendar.WEEK_OF_YEAR);
                lvTime = "W " + lvWeek;
            } else {
                // Labels the window by its end instant, so 10:15–10:30 reads 10:30.
                Long lvTimeInMill = lvPeriodEndTime * 1000;

                lvCal.clear();
                lvCal.setTimeInMillis(lvTimeInMill);
                int Hr24 = lvCal.get(Calendar.HOUR_OF_DAY);
                int Min = lvCal.get(Calendar.MINUTE);

                lvTime = myFormatter.format(Hr24) + ":" + myFormatter.format(Min);
            }
            lvData.setId(lvTime);

            lvListOfTotals.add(lvData);
        }

        JSONArray lvArray = new JSONArray();

        // Same reversal as the monthly path, so the oldest window comes first.
        for (int i = lvListOfTotals.size() - 1; i >= 0; --i) {
            lvArray.put(lvListOfTotals.get(i).toJSON());
        }

        return lvArray;
    }

    /**
     * Returns one entry per profile that has published items between startTime and endTime,
     * labeled with the profile name, in the order the database returns the groups. Each profile's
     * item count is added to mTotalItems.
     */
    public JSONArray getWorkloadSummaryByProfile(Long tenantId, Long startTime, Long endTime) {
        LoggerI log = Log4jImp.getInstance();
        log.debug("tenantId[%s]:  getWorkloadSummaryByProfile ", tenantId.toString());

        JSONArray lvResult = new JSONArray();
        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            // The disposition used throughout is the socialitems_ext value when that row has one,
            // else the socialitems value. closed means responded, and opened means a positive
            // disposition without a response. assigned means workedById above 1, no positive
            // disposition and no response. The two not-reviewed buckets take items with workedById
            // at most 1, no response and no positive disposition. They split them by manualSpam
            // when it is 1 or 0; otherwise a spamScore above 0.5 counts as spam and a missing
            // score as not spam.
            String lvQuery =
                "SELECT " +
                "profiles.name, " +
                "COUNT(*) as total, " +
                "SUM(if(wasResponded = 1,1,0)) as closed, " +
                "SUM(if(ifnull(socialitems_ext.dispositionId, socialitems.dispositionId) > 0 AND wasResponded = 0,1,0)) as opened, " +
                "SUM(if(workedById > 1 AND ifnull(socialitems_ext.dispositionId, socialitems.dispositionId) <= 0 AND wasResponded <= 0,1,0)) as assigned, " +
                "SUM(if(workedById <= 1 AND wasResponded = 0 AND ifnull(socialitems_ext.dispositionId, socialitems.dispositionId) <= 0 AND ( (manualSpam is not null AND manualSpam = 1) OR (manualSpam is null AND spamScore > 0.5 )),1,0)) as  notreviewdspam, " +
                "SUM(if(workedById <= 1 AND wasResponded = 0 AND ifnull(socialitems_ext.dispositionId, socialitems.dispositionId) <= 0 AND ( (manualSpam is null AND spamScore is null) OR (manualSpam is not null AND manualSpam = 0) OR (manualSpam is null AND spamScore <= 0.5 )),1,0)) as  notreviewdnospam " +
                "FROM socialitems " +
                "LEFT join socialitemstags ON socialitemstags.socialitemId = socialitems.id  " +
                "LEFT join socialitems_ext ON socialitems_ext.socialitems_id = socialitems.id " +
                "LEFT join profiles ON profiles.id = socialitems.profileId " +
                "WHERE " +
                "socialitems.tenantId = ? AND  workedById > -1 AND socialitems.profileId > 0 AND  datePublished BETWEEN ? AND ? " +
                "group by profileId";

            odbcAccess.CreatePrepareStatement(lvQuery);

            // The bind order follows the placeholders: tenant, then the window start and end.
            odbcAccess.SetField(1, tenantId);
            odbcAccess.SetField(2, startTime);
            odbcAccess.SetField(3, endTime);
            log.debug("tenantId[%s]:  getWorkloadSummaryByProfile - query [%s]", tenantId.toString(), lvQuery);

            ResultSet r = odbcAccess.Select();

            while (r.next()) {
                DispositionSummaryData lvData = new DispositionSummaryData();
                // A profile group with no matching profiles row gets a NULL name.
                lvData.setId(r.getString("name"));
                lvData.setOutreachClose(r.getInt("closed"));
                lvData.setOutreachOpen(r.getInt("opened"));
                lvData.setNotRevSpam(r.getInt("notreviewdspam"));
                lvData.setNotRevNotSpam(r.getInt("notreviewdnospam"));
                lvData.setAssig(r.getInt("assigned"));

                lvResult.put(lvData.toJSON());
                // The total column is not put into the JSON entry; it only feeds mTotalItems.
                mTotalItems += r.getInt("total");
            }
        } catch (RuntimeException | SQLException e) {
            // On failure only a log entry is written, and the entries put before the error are
            // still returned.
            log.exception(e, "tenantId[%s]:  getWorkloadSummaryByProfile - EXCEPTION ", tenantId.toString());
        }

        return lvResult;
    }

    /**
     * Reads the tenant's cluster names first, then groups items by their effective cluster id:
     * manualIssue when it is set, otherwise autoIssue. Both queries are prepared in turn on the
     * same connection.
     */
    public JSONArray getWorkloadSummaryByCluster(Long tenantId, Long startTime, Long endTime) {
        LoggerI log = Log4jImp.getInstance();
        log.debug("tenantId[%s]:  getWorkloadSummaryByCluster ", tenantId.toString());

        JSONArray lvResult = new JSONArray();
        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            String lvQuery = "SELECT id, name from clusters where tenantId = ?";

            odbcAccess.CreatePrepareStatement(lvQuery);

            odbcAccess.SetField(1, tenantId);

            ResultSet r = odbcAccess.Select();

            // Maps cluster id to name. It labels the groups and drops those with no named cluster.
            Map<Long, String> lvMapOfClusters = new HashMap<>();
            while (r.next()) {
                lvMapOfClusters.put(r.getLong("id"), r.getString("name"));
            }

            lvQuery =
                " SELECT if(manualIssue is not null, manualIssue,autoIssue) as clusterId," +
                "COUNT(*) as total,  " +
                "SUM(if(wasResponded = 1,1,0)) as closed,  " +
                "SUM(if(ifnull(socialitems_ext.dispositionId, socialitems.dispositionId) > 0 AND wasResponded = 0,1,0)) as opened,  " +
                "SUM(if(workedById > 1 AND ifnull(socialitems_ext.dispositionId, socialitems.dispositionId) <= 0 AND wasResponded <= 0,1,0)) as assigned, " +
                " SUM(if(workedById <= 1 AND wasResponded = 0 AND ifnull(socialitems_ext.dispositionId, socialitems.dispositionId) <= 0 AND  ( (manualSpam is not null AND manualSpam = 1) OR (manualSpam is null AND spamScore > 0.5 )),1,0)) as  notreviewdspam,  " +
                "SUM(if(workedById <= 1 AND wasResponded = 0 AND ifnull(socialitems_ext.dispositionId, socialitems.dispositionId) <= 0 AND  ( (manualSpam is null AND spamScore is null) OR (manualSpam is not null AND manualSpam = 0) OR  (manualSpam is null AND spamScore <= 0.5 )),1,0)) as  notreviewdnospam " +
                "FROM socialitems  " +
                "LEFT join socialitemstags ON socialitemstags.socialitemId = socialitems.id  " +
                "LEFT join socialitems_ext ON socialitems_ext.socialitems_id = socialitems.id  " +
                "WHERE  " +
                "socialitems.tenantId = ? AND  workedById > -1 AND socialitems.profileId > 0 AND   socialitems.datePublished BETWEEN ? AND ? " +
                "group by clusterId ";

            odbcAccess.CreatePrepareStatement(lvQuery);

            odbcAccess.SetField(1, tenantId);
            odbcAccess.SetField(2, startTime);
            odbcAccess.SetField(3, endTime);
            log.debug("tenantId[%s]:  getWorkloadSummaryByCluster - query [%s]", tenantId.toString(), lvQuery);

            r = odbcAccess.Select();

            while (r.next()) {
                // getLong returns 0 for SQL NULL, so items with neither issue set are looked up
                // under id 0.
                Long lvClusterId = r.getLong("clusterId");
                String lvClusterName = lvMapOfClusters.get(lvClusterId);

                // The skip comes before the mTotalItems update, so items of unnamed clusters are
                // left out of the total as well.
                if (lvClusterName == null) continue;

                DispositionSummaryData lvData = new DispositionSummaryData();
                lvData.setId(lvClusterName);
                lvData.setOutreachClose(r.getInt("closed"));
                lvData.setOutreachOpen(r.getInt("opened"));
                lvData.setNotRevSpam(r.getInt("notreviewdspam"));
                lvData.setNotRevNotSpam(r.getInt("notreviewdnospam"));
                lvData.setAssig(r.getInt("assigned"));

                lvResult.put(lvData.toJSON());
                mTotalItems += r.getInt("total");
            }
        } catch (RuntimeException | SQLException e) {
            log.exception(e, "tenantId[%s]:  getWorkloadSummaryByCluster - EXCEPTION ", tenantId.toString());
        }

        return lvResult;
    }

    /**
     * Same shape as the cluster split, but each item's group comes from its profile's groupId and
     * the names come from the groups table.
     */
    public JSONArray getWorkloadSummaryByGroup(Long tenantId, Long startTime, Long endTime) {
        LoggerI log = Log4jImp.getInstance();
        log.debug("tenantId[%s]:  getWorkloadSummaryByGroup ", tenantId.toString());

        JSONArray lvResult = new JSONArray();
        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            // The table name is backquoted so the database reads it as an identifier rather than a
            // keyword.
            String lvQuery = "SELECT id, name FROM `groups` WHERE tenantId = ?";

            odbcAccess.CreatePrepareStatement(lvQuery);

            odbcAccess.SetField(1, tenantId);

            ResultSet r = odbcAccess.Select();

            // Maps group id to group name.
            Map<Long, String> lvMapOfClusters = new HashMap<>();
            while (r.next()) {
                lvMapOfClusters.put(r.getLong("id"), r.getString("name"));
            }

            lvQuery =
                " SELECT profiles.groupId, " +
                "COUNT(*) as total,  " +
                "SUM(if(wasResponded = 1,1,0)) as closed,  " +
                "SUM(if(ifnull(socialitems_ext.dispositionId, socialitems.dispositionId) > 0 AND wasResponded = 0,1,0)) as opened,  " +
                "SUM(if(workedById > 1 AND ifnull(socialitems_ext.dispositionId, socialitems.dispositionId)  <= 0 AND wasResponded <= 0,1,0)) as assigned,  " +
                "SUM(if(workedById <= 1 AND wasResponded = 0 AND ifnull(socialitems_ext.dispositionId, socialitems.dispositionId)  <= 0 AND  ( (manualSpam is not null AND manualSpam = 1) OR (manualSpam is null AND spamScore > 0.5 )),1,0)) as  notreviewdspam,  " +
                "SUM(if(workedById <= 1 AND wasResponded = 0 AND ifnull(socialitems_ext.dispositionId, socialitems.dispositionId)  <= 0 AND  ( (manualSpam is null AND spamScore is null) OR (manualSpam is not null AND manualSpam = 0) OR (manualSpam is null AND spamScore <= 0.5 )),1,0)) as  notreviewdnospam  " +
                "FROM socialitems  " +
                "LEFT join socialitemstags ON socialitemstags.socialitemId = socialitems.id  " +
                "LEFT join socialitems_ext ON socialitems_ext.socialitems_id = socialitems.id  " +
                "LEFT join profiles ON profiles.id = socialitems.profileId  " +
                "WHERE  " +
                "socialitems.tenantId = ? AND workedById > -1 AND socialitems.profileId > 0 AND   socialitems.datePublished BETWEEN ? AND ? " +
                "group by groupId ";

            odbcAccess.CreatePrepareStatement(lvQuery);

            odbcAccess.SetField(1, tenantId);
            odbcAccess.SetField(2, startTime);
            odbcAccess.SetField(3, endTime);
            log.debug("tenantId[%s]:  getWorkloadSummaryByGroup - query [%s]", tenantId.toString(), lvQuery);

            r = odbcAccess.Select();

            while (r.next()) {
                // A NULL groupId, for example from an item whose profile is missing, reads as 0.
                // Groups not in the name map are skipped and left out of mTotalItems.
                Long lvGroupId = r.getLong("groupId");
                String lvGroupName = lvMapOfClusters.get(lvGroupId);

                if (lvGroupName == null) continue;

                DispositionSummaryData lvData = new DispositionSummaryData();
                lvData.setId(lvGroupName);
                lvData.setOutreachClose(r.getInt("closed"));
                lvData.setOutreachOpen(r.getInt("opened"));
                lvData.setNotRevSpam(r.getInt("notreviewdspam"));
                lvData.setNotRevNotSpam(r.getInt("notreviewdnospam"));
                lvData.setAssig(r.getInt("assigned"));

                lvResult.put(lvData.toJSON());
                mTotalItems += r.getInt("total");
            }
        } catch (RuntimeException | SQLException e) {
            log.exception(e, "tenantId[%s]:  getWorkloadSummaryByGroup - EXCEPTION ", tenantId.toString());
        }

        return lvResult;
    }

    /**
     * Entry point for the time-series reports; it turns filterDataIntervals into a window length
     * and picks the builder. Codes 1 to 5 give fixed windows of 15 min, 30 min, 1 h, 1 day and 7
     * days. Any other code, including 6, goes to calendar months.
     */
    public JSONArray getWorkloadSummary(
        Long tenantId,
        Long profileId,
        Long cluserId,
        Long endTime,
        int filterDataIntervals,
        int numberOfIntervals,
        int reportId,
        int timezoneOffset,
        String timezone
    ) {
        // The 900 s default applies to code 1. The 31-day value for code 6 is never passed on,
        // because the monthly builder aligns to calendar months instead.
        int lvIntervalInSec = 15 * 60; //15minutes
        if (filterDataIntervals == 2) lvIntervalInSec = 30 * 60;
        if (filterDataIntervals == 3) lvIntervalInSec = 60 * 60;
        if (filterDataIntervals == 4) lvIntervalInSec = 60 * 60 * 24;
        if (filterDataIntervals == 5) lvIntervalInSec = 60 * 60 * 24 * 7;
        if (filterDataIntervals == 6) lvIntervalInSec = 60 * 60 * 24 * 31;

        // Codes 1 to 5 each call the same builder with the same arguments. The code itself is
        // passed on so the builder can choose the label format.
        if (filterDataIntervals == 1) {
            return getWorkloadSummaryMinutesTotals(
                tenantId,
                profileId,
                numberOfIntervals,
                endTime,
                lvIntervalInSec,
                filterDataIntervals,
                reportId,
                timezoneOffset,
                timezone
            );
        } else if (filterDataIntervals == 2) {
            return getWorkloadSummaryMinutesTotals(
                tenantId,
                profileId,
                numberOfIntervals,
                endTime,
                lvIntervalInSec,
                filterDataIntervals,
                reportId,
                timezoneOffset,
                timezone
            );
        } else if (filterDataIntervals == 3) {
            return getWorkloadSummaryMinutesTotals(
                tenantId,
                profileId,
                numberOfIntervals,
                endTime,
                lvIntervalInSec,
                filterDataIntervals,
                reportId,
                timezoneOffset,
                timezone
            );
        } else if (filterDataIntervals == 4) {
            return getWorkloadSummaryMinutesTotals(
                tenantId,
                profileId,
                numberOfIntervals,
                endTime,
                lvIntervalInSec,
                filterDataIntervals,
                reportId,
                timezoneOffset,
                timezone
            );
        } else if (filterDataIntervals == 5) {
            return getWorkloadSummaryMinutesTotals(
                tenantId,
                profileId,
                numberOfIntervals,
                endTime,
                lvIntervalInSec,
                filterDataIntervals,
                reportId,
                timezoneOffset,
                timezone
            );
        } else {
            // Reached for every code other than 1 to 5.
            return getWorkloadSummaryMonthlyTotals(tenantId, profileId, numberOfIntervals, endTime, reportId, timezoneOffset, timezone);
        }
    }

    /**
     * Counts the same five buckets for automated-rule records of priority 3 whose ctime lies
     * between startPeriod and endPeriod, joined to their items. Each count is divided by
     * avgDivider with integer division, e.g. 7 with divider 2 gives 3. With no row or on failure,
     * the result keeps the values of a newly constructed DispositionSummaryData.
     */
    private DispositionSummaryData getHighPriorityTotalForPeriod(
        Long tenantId,
        Long profileId,
        Long startPeriod,
        Long endPeriod,
        int avgDivider
    ) {
        LoggerI log = Log4jImp.getInstance();
        // profileId and tenantId are dereferenced here, before the try, so a null id throws to the
        // caller instead of being logged.
        log.debug("tenantId[%s]:  getHighPriorityTotalForPeriod  getTotals For Profile[%s] ", tenantId.toString(), profileId.toString());
        DispositionSummaryData lvData = new DispositionSummaryData();

        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            String lvParam = " AND ";

            // An id of 0 or less selects all profiles, because the same value is bound to
            // profileId > ?, so 0 matches every positive id. A positive id matches exactly. Either
            // form adds one placeholder, so the bind indexes below stay the same.
            if (profileId <= 0) {
                lvParam += " automatedrules.profileId > ? ";
            } else {
                lvParam += " automatedrules.profileId = ? ";
            }

            String lvQuery =
                "SELECT COUNT(*) as total, " +
                "SUM(if(wasResponded = 1,1,0)) as closed, " +
                " SUM(if(ifnull(socialitems_ext.dispositionId, socialitems.dispositionId)  > 0 AND wasResponded = 0,1,0)) as opened, " +
                " SUM(if(workedById > 1 AND ifnull(socialitems_ext.dispositionId, socialitems.dispositionId)  <= 0 AND wasResponded <= 0,1,0)) as assigned,  " +
                "SUM(if(workedById <= 1 AND wasResponded = 0 AND ifnull(socialitems_ext.dispositionId, socialitems.dispositionId)  <= 0 AND ( (manualSpam is not null AND manualSpam = 1) OR (manualSpam is null AND spamScore > 0.5 )),1,0)) as  notreviewdspam,  " +
                "SUM(if(workedById <= 1 AND wasResponded = 0 AND ifnull(socialitems_ext.dispositionId, socialitems.dispositionId)  <= 0 AND ( (manualSpam is null AND spamScore is null) OR (manualSpam is not null AND manualSpam = 0) OR (manualSpam is null AND spamScore <= 0.5 )),1,0)) as  notreviewdnospam  " +
                "FROM automatedrules  " +
                "LEFT join socialitems ON automatedrules.itemId = socialitems.id  " +
                "LEFT join socialitems_ext ON socialitems_ext.socialitems_id = socialitems.id  " +
                "LEFT join socialitemstags ON socialitemstags.socialitemId = socialitems.id  " +
                "WHERE automatedrules.tenantId = ? " +
                lvParam +
                " AND automatedrules.priority = 3 AND automatedrules.ctime BETWEEN ? AND ? ";

            odbcAccess.CreatePrepareStatement(lvQuery);

            odbcAccess.SetField(1, tenantId);
            odbcAccess.SetField(2, profileId);
            odbcAccess.SetField(3, startPeriod);
            odbcAccess.SetField(4, endPeriod);
            log.debug("tenantId[%s]:  getHighPriorityTotalForPeriod - query [%s]", tenantId.toString(), lvQuery);

            ResultSet r = odbcAccess.Select();

            // Without GROUP BY the aggregate returns one row even when nothing matches. SUM over
            // no rows is NULL, which getInt reads as 0.
            if (r != null && r.next()) {
                lvData.setOutreachClose(r.getInt("closed") / avgDivider);
                lvData.setOutreachOpen(r.getInt("opened") / avgDivider);
                lvData.setNotRevSpam(r.getInt("notreviewdspam") / avgDivider);
                lvData.setNotRevNotSpam(r.getInt("notreviewdnospam") / avgDivider);
                lvData.setAssig(r.getInt("assigned") / avgDivider);
            }
        } catch (RuntimeException | SQLException e) {
            log.exception(e, "tenantId[%s]:  getHighPriorityTotalForPeriod - EXCEPTION ", tenantId.toString());
        }

        return lvData;
    }

    /**
     * Single-row form of the workload counters for items published between startPeriod and
     * endPeriod, optionally narrowed to one profile. Both time-series builders call it once per
     * window. The division, profile rule and fallback match getHighPriorityTotalForPeriod.
     */
    private DispositionSummaryData getTotalForPeriod(Long tenantId, Long profileId, Long startPeriod, Long endPeriod, int avgDivider) {
        LoggerI log = Log4jImp.getInstance();
        log.debug("tenantId[%s]:  getTotalForPeriod  getTotals For Profile[%s] ", tenantId.toString(), profileId.toString());
        DispositionSummaryData lvData = new DispositionSummaryData();

        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            String lvParam = " AND ";

            // Same rule as the high-priority query: 0 or less means every profile whose id is
            // greater than the bound value.
            if (profileId <= 0) {
                lvParam += " profileId > ? ";
            } else {
                lvParam += " profileId = ? ";
            }

            String lvQuery =
                "SELECT COUNT(*) as total, " +
                "SUM(if(wasResponded = 1,1,0)) as closed, " +
                "SUM(if(ifnull(socialitems_ext.dispositionId, socialitems.dispositionId) > 0 AND wasResponded = 0,1,0)) as opened, " +
                "SUM(if(workedById > 1 AND ifnull(socialitems_ext.dispositionId, socialitems.dispositionId) <= 0 AND wasResponded <= 0,1,0)) as assigned, " +
                "SUM(if(workedById <= 1 AND wasResponded = 0 AND ifnull(socialitems_ext.dispositionId, socialitems.dispositionId) <= 0 AND ( (manualSpam is not null AND manualSpam = 1) OR (manualSpam is null AND spamScore > 0.5 )),1,0)) as  notreviewdspam, " +
                "SUM(if(workedById <= 1 AND wasResponded = 0 AND ifnull(socialitems_ext.dispositionId, socialitems.dispositionId) <= 0 AND  ( (manualSpam is null AND spamScore is null) OR (manualSpam is not null AND manualSpam = 0) OR  (manualSpam is null AND spamScore <= 0.5 )),1,0)) as  notreviewdnospam " +
                "FROM socialitems " +
                "LEFT join socialitemstags ON socialitemstags.socialitemId = socialitems.id   " +
                "LEFT join socialitems_ext ON socialitems_ext.socialitems_id = socialitems.id " +
                "WHERE " +
                "socialitems.tenantId = ? " +
                lvParam +
                " AND  datePublished BETWEEN ? AND ?";

            odbcAccess.CreatePrepareStatement(lvQuery);

            odbcAccess.SetField(1, tenantId);
            odbcAccess.SetField(2, profileId);
            odbcAccess.SetField(3, startPeriod);
            odbcAccess.SetField(4, endPeriod);
            log.debug("tenantId[%s]:  getTotalForPeriod - query [%s]", tenantId.toString(), lvQuery);

            ResultSet r = odbcAccess.Select();

            // An empty window still yields one row, and its NULL sums read as 0.
            if (r != null && r.next()) {
                lvData.setOutreachClose(r.getInt("closed") / avgDivider);
                lvData.setOutreachOpen(r.getInt("opened") / avgDivider);
                lvData.setNotRevSpam(r.getInt("notreviewdspam") / avgDivider);
                lvData.setNotRevNotSpam(r.getInt("notreviewdnospam") / avgDivider);
                lvData.setAssig(r.getInt("assigned") / avgDivider);
            }
        } catch (RuntimeException | SQLException e) {
            log.exception(e, "tenantId[%s]:  DashboardInfluenceTRA - EXCEPTION ", tenantId.toString());
        }

        return lvData;
    }

    /**
     * Counts items per disposition label whose dispositionTime falls in the window. It can be
     * narrowed to one profile, to responded items only, to a media type and to one cluster. Rows
     * are merged by label, because the grouping uses both disposition ids, so one name can come
     * from several id pairs. Entries are emitted in map order with labels trimmed to 70
     * characters.
     */
    public JSONArray getDispositionsForProfile(
        Long tenantId,
        Long profileId,
        Long clusterId,
        Long startPeriod,
        Long endPeriod,
        boolean isFinalDisposition,
        int mediaType
    ) {
        JSONArray lvArray = new JSONArray();
        LoggerI log = Log4jImp.getInstance();
        // tenantId, profileId and clusterId are dereferenced outside the try, so null values throw
        // to the caller.
        log.debug("tenantId[%s]:  getDispositionsForProfile   For Profile[%s] mediaType[%d] ", tenantId.toString(), profileId.toString(), mediaType);
        String lvParamProfile = " AND ";

        if (profileId <= 0) {
            lvParamProfile += " profileId > ?";
        } else {
            lvParamProfile += " profileId = ?";
        }

        // Final mode keeps only responded items. Otherwise any wasResponded above -1 is kept.
        if (isFinalDisposition) lvParamProfile += " AND wasResponded = 1"; else lvParamProfile += " AND wasResponded > -1";
        // The media fragment sits before the time range, so bind positions 3 and 4 below hold the
        // time range only while this fragment has no placeholder.
        lvParamProfile += Utilities.mediaTypeParam(mediaType);

        String lvClusterParams = null;
        // For a positive cluster id, an item's effective cluster is manualIssue when set, else
        // autoIssue. The id is bound twice because it appears in both alternatives.
        if (clusterId > 0) {
            lvClusterParams = " AND ";
            lvClusterParams += "(  (manualIssue is not null AND manualIssue = ? )  OR (manualIssue is null AND autoIssue = ?) )";
        }

        List<DispositionSummaryData> dispositions = new ArrayList<>();
        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            String lvQuery =
                "select count(1) as total, disposition, COALESCE(socialitems_ext.dispositionId, socialitems.dispositionId) as dispositionId from socialitems " +
                " LEFT join socialitems_ext ON socialitems_ext.socialitems_id = socialitems.id " +
                " LEFT join dispositions on dispositions.id = ifnull(socialitems_ext.dispositionId, socialitems.dispositionId)  " +
                "LEFT join socialitemstags ON socialitemstags.socialitemId = socialitems.id  " +
                "WHERE socialitems.tenantId = ? " +
                lvParamProfile +
                " AND dispositionTime BETWEEN ? AND ? ";

            if (clusterId > 0) {
                lvQuery += lvClusterParams;
            }

            // Grouping on both raw ids plus the name can split one label over several rows. For
            // example, an item with ext id 5 and an item with only base id 5 land in separate
            // groups.
            lvQuery += " GROUP BY socialitems_ext.dispositionId, socialitems.dispositionId, disposition";

            odbcAccess.CreatePrepareStatement(lvQuery);

            odbcAccess.SetField(1, tenantId);
            odbcAccess.SetField(2, profileId);
            odbcAccess.SetField(3, startPeriod);
            odbcAccess.SetField(4, endPeriod);

            // Positions 5 and 6 follow the time range, matching where the cluster fragment was
            // appended.
            if (clusterId > 0) {
                odbcAccess.SetField(5, clusterId);
                odbcAccess.SetField(6, clusterId);
            }

            log.debug(
                "tenantId[%s]:  getTotalForPeriod - query [%s] [%s] [%s]",
                tenantId.toString(),
                lvQuery,
                startPeriod.toString(),
                endPeriod.toString()
            );

            ResultSet r = odbcAccess.Select();

            while (r.next()) {
                DispositionSummaryData data = new DispositionSummaryData();
                data.setId(r.getString("disposition"));
                // getLong reads a NULL effective id as 0.
                data.setDispositionId(r.getLong("dispositionId"));
                data.setTotal(r.getInt("total"));
                dispositions.add(data);
            }
        } catch (RuntimeException | SQLException e) {
            log.exception(e, "tenantId[%s]:  DashboardInfluenceTRA - EXCEPTION ", tenantId.toString());
        }

        // Runs even after a query failure, over whatever rows were read before it.
        try {
            dispositions.forEach(data -> {
                // Names missing from the tenant's table are looked up by id in the system
                // disposition cache. Entries still unnamed are dropped next, because groupingBy
                // throws on a null key.
                if (data.getId() == null) {
                    data.setId(SystemDispositionsCache.getInstance().getDispositionName(data.getDispositionId()));
                }
            });

            dispositions.removeIf(data -> data.getId() == null);

            // Sums totals per label, so rows ("Closed", 3) and ("Closed", 4) become one entry of
            // 7.
            Map<String, Integer> countsMap = dispositions
                .stream()
                .collect(Collectors.groupingBy(DispositionSummaryData::getId, Collectors.summingInt(DispositionSummaryData::getTotal)));
            countsMap.forEach((label, count) -> {
                DispositionSummaryData data = new DispositionSummaryData();
                // The merged label is shortened with trimString to 70, and the total is the summed
                // count.
                data.setId(Utilities.trimString(label, 70));
                data.setTotal(count);
                lvArray.put(data.toJSON());
            });
        } catch (RuntimeException e) {
            log.exception(e, "tenantId[%s]:  DashboardInfluenceTRA - EXCEPTION ", tenantId.toString());
        }

        return lvArray;
    }

    /**
     * Counts disposition history records in itemsdispositions updated within the window, for the
     * tenant's items and optionally one profile. Returns one entry per label, sorted by count with
     * the largest first and with the count written into the label text.
     */
    public JSONArray getHistoryDispositionsForProfile(Long tenantId, Long profileId, Long clusterId, Long startPeriod, Long endPeriod) {
        JSONArray lvArray = new JSONArray();
        LoggerI log = Log4jImp.getInstance();
        log.debug("tenantId[%s]:  getHistoryDispositionsForProfile   For Profile[%s] ", tenantId.toString(), profileId.toString());
        String lvParamProfile = " AND ";

        // Here only a negative id selects all profiles. An id of 0 is bound to profileId = ? and
        // matches items whose profileId is 0.
        if (profileId < 0) {
            lvParamProfile += " profileId > ?";
        } else {
            lvParamProfile += " profileId = ?";
        }

        List<DispositionSummaryData> dispositions = new ArrayList<>();
        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            String lvQuery =
                " select count(1) as total, dispositions.disposition, itemsdispositions.dispositionId from itemsdispositions " +
                " left join dispositions on dispositions.tenantId = itemsdispositions.tenantId AND dispositions.id = itemsdispositions.dispositionId " +
                " where itemsdispositions.tenantId = ? AND  itemsdispositions.updateTime between ? AND ? " +
                " AND itemsdispositions.id in " +
                " (select id from socialitems where tenantId = ? " +
                lvParamProfile +
                ") " +
                " GROUP BY itemsdispositions.id, dispositions.disposition, itemsdispositions.dispositionId";

            odbcAccess.CreatePrepareStatement(lvQuery);

            // Bind order follows the text: the outer tenant and time range come before the
            // subquery's tenant and profile.
            odbcAccess.SetField(1, tenantId);
            odbcAccess.SetField(2, startPeriod);
            odbcAccess.SetField(3, endPeriod);
            odbcAccess.SetField(4, tenantId);
            odbcAccess.SetField(5, profileId);
            log.debug(
                "tenantId[%s]:  getHistoryDispositionsForProfile - query [%s] [%s] [%s]",
                tenantId.toString(),
                lvQuery,
                startPeriod.toString(),
                endPeriod.toString()
            );

            ResultSet r = odbcAccess.Select();

            while (r.next()) {
                DispositionSummaryData data = new DispositionSummaryData();
                data.setId(r.getString("disposition"));
                data.setDispositionId(r.getLong("dispositionId"));
                data.setTotal(r.getInt("total"));
                dispositions.add(data);
            }

            // Name fill-in and dropping happen inside the try here, so after a query failure the
            // rows read so far are still cleaned before the merge below.
            dispositions.forEach(data -> {
                if (data.getId() == null) {
                    data.setId(SystemDispositionsCache.getInstance().getDispositionName(data.getDispositionId()));
                }
            });

            dispositions.removeIf(data -> data.getId() == null);
        } catch (RuntimeException | SQLException e) {
            log.exception(e, "tenantId[%s]:  getHistoryDispositionsForProfile - EXCEPTION ", tenantId.toString());
        }

        try {
            // Sums totals per label, as in getDispositionsForProfile.
            Map<String, Integer> countsMap = dispositions
                .stream()
                .collect(Collectors.groupingBy(DispositionSummaryData::getId, Collectors.summingInt(DispositionSummaryData::getTotal)));

            // Sorted by summed count, largest first, so with counts 7 and 12 the label with 12
            // comes out first.
            countsMap
                .entrySet()
                .stream()
                .sorted(DECREASING_ENTRY_VALUE_COMPARATOR)
                .forEach(entry -> {
                    String label = entry.getKey();
                    int count = entry.getValue();

                    DispositionSummaryData data = new DispositionSummaryData();
                    // The count is written into the label, e.g. "Closed ----- Total: 7", and the
                    // text is then trimmed to 150 characters.
                    data.setId(Utilities.trimString(label + " ----- Total: " + count, 150));
                    data.setTotal(count);
                    lvArray.put(data.toJSON());
                });
        } catch (RuntimeException e) {
            // On failure the entries already put are returned and the error is only logged.
            log.exception(e, "tenantId[%s]:  getHistoryDispositionsForProfile - EXCEPTION ", tenantId.toString());
        }

        return lvArray;
    }
}
