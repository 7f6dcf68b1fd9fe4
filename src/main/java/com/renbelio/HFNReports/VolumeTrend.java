/*
 * Builds volume trend data for a report. getVolumeTotals first counts items in a history window
 * that ends where the reporting window starts. It then splits the reporting window into
 * fixed-length intervals or calendar months and counts each one through getVolumeForPeriod. Each
 * count is a VolumeTrendData with total, positive, neutral, negative and not-reviewed figures,
 * read from socialitems or, for two tenant ids, from volumeReports. Interval totals are added into
 * instance fields, so getTotalNotReviewed, getCurrentTotal, isTrendUp and getPerDiff reflect the
 * last getVolumeTotals run; nothing resets them, so repeated calls on one instance keep adding.
 */
package com.renbelio.HFNReports;

import com.syratec.db.ODBCAccessFactory;
import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

public class VolumeTrend
{
    JSONArray mArrayResults = new JSONArray();
    /**
     * Sum of notReviewed over every interval counted by either interval builder; it grows across
     * calls because no method resets it.
     */
    int mTotalNotReviewed = 0;
    /**
     * Sum of interval totals for the reporting window, compared against mHistoryTotals by
     * isTrendUp and getPerDiff.
     */
    int mCurrentTotals = 0;
    /**
     * Total for the history window, set by getVolumeTotals before the interval builders run.
     */
    int mHistoryTotals = 0;

    /**
     * Walks back one calendar month per iteration from the month holding periodEndTime. The first
     * interval runs from midnight on that month's first day to periodEndTime itself, so it may
     * cover only part of a month; each later interval is a whole month. For example, an end in
     * mid-March with three intervals yields March so far, all of February, and all of January.
     */
    private JSONArray getWorkloadSummaryMonthlyTotals(Long tenantId, Long profileId, Long clusterId,
                                                      int numberOfIntervals, Long periodEndTime, int filterDataIntervals, JSONArray attributes, String timezone, int mediaType)
    {
        Calendar lvCal = Calendar.getInstance(TimeZone.getTimeZone(timezone));
        Long lvPeriodEndTime = periodEndTime;
        // periodEndTime is in epoch seconds while Calendar works in milliseconds, hence the
        // scaling here and the division back in the loop.
        Long lvTimeInMill = lvPeriodEndTime * 1000L;
        lvCal.setTimeInMillis(lvTimeInMill);
        int currentMonth = lvCal.get(Calendar.MONTH);
        int currentYear = lvCal.get(Calendar.YEAR);

        // -- Used to accumulate totals for all monthly intervals requested
        List<VolumeTrendData> lvListOfTotals = new LinkedList<VolumeTrendData>();

        Long lvPeriodStartTime = lvPeriodEndTime;

        for (int i = numberOfIntervals; i >= 1; --i)
        {
            // The previous month's start becomes this month's end, so consecutive months share one
            // boundary second.
            lvPeriodEndTime = lvPeriodStartTime;
            // The month start is set to midnight on the first day of the month.
            lvCal.set(currentYear, currentMonth, 1, 0, 0, 0);
            // Without clearing milliseconds, the value left over from getInstance would shift
            // every boundary by up to a second.
            lvCal.set(Calendar.MILLISECOND, 0);
            lvPeriodStartTime = lvCal.getTimeInMillis()/1000;

            VolumeTrendData lvData = getVolumeForPeriod(tenantId, profileId, clusterId, lvPeriodStartTime, lvPeriodEndTime, attributes, mediaType, null);

            if (lvData != null)
            {
                mTotalNotReviewed += lvData.getNotReviewed();
                mCurrentTotals += lvData.getTotal();
                String lvTime = Utilities.getMonthdisplay(currentMonth);
                lvData.setId(lvTime);
                lvListOfTotals.add(lvData);
                // Stepping the month back only after a result is stored means the label and the
                // next start both follow the month just counted.
                currentMonth--;
                // Month index 0 is January, so stepping below it wraps to December of the previous
                // year.
                if (currentMonth < 0)
                {
                    currentMonth = Calendar.DECEMBER;
                    currentYear -= 1;
                }
            }
        }


        // Convert our structure in to sendable json
        JSONArray lvArray = new JSONArray();

        // Intervals were collected newest first; reading the list backwards emits them oldest
        // first in the JSON array.
        for (int i = lvListOfTotals.size()-1; i >= 0; --i)
        {
            lvArray.put(lvListOfTotals.get(i).toJSON());
        }

        return lvArray;
    }

    /**
     * Splits the range ending at pEndTime into numberOfIntervals slices of intervalInSec seconds,
     * walking backwards. For example, an end of 100000 with 3600-second slices gives 96400 to
     * 100000 first, then 92800 to 96400. Each slice is labelled through getLabel and added to the
     * shared totals.
     */
    private JSONArray getVolumeTotalsMinutes(Long tenantId, Long pStartTime, Long pEndTime, Long profileId, Long clusterId, int numberOfIntervals, int intervalInSec, int filterDataIntervals, JSONArray attributes, String timezone, int mediaType, int pHistoryTotals)
    {
        // Stores the history total computed by the caller so the trend methods compare against it.
        mHistoryTotals = pHistoryTotals;
        // One Calendar in the report time zone is reused by getLabel for every slice, which clears
        // and resets it each time.
        Calendar lvCal = Calendar.getInstance(TimeZone.getTimeZone(timezone));
        // -- Used to accumulate totals for all intervals requested
        List<VolumeTrendData> lvListOfTotals = new LinkedList<VolumeTrendData>();

        Long lvPeriodEndTime = pEndTime;
        Long lvPeriodStartTime = lvPeriodEndTime;


        for (int i = numberOfIntervals; i >= 1; --i)
        {
            lvPeriodEndTime    = lvPeriodStartTime;
            lvPeriodStartTime  = (lvPeriodEndTime - intervalInSec);

            VolumeTrendData lvData = getVolumeForPeriod(tenantId, profileId, clusterId, lvPeriodStartTime, lvPeriodEndTime, attributes, mediaType, null);
            if (lvData != null)
            {
                mTotalNotReviewed += lvData.getNotReviewed();
                mCurrentTotals += lvData.getTotal();
                String lvTime = getLabel(filterDataIntervals, lvCal, lvPeriodEndTime);
                lvData.setId(lvTime);
                lvListOfTotals.add(lvData);
            }
        }


        // Convert our structure in to sendable json
        JSONArray lvArray = new JSONArray();

        // Reverses the newest-first list so the JSON runs oldest to newest.
        for (int i = lvListOfTotals.size()-1; i >= 0; --i)
        {
            lvArray.put(lvListOfTotals.get(i).toJSON());
        }

        return lvArray;
    }

    /**
     * Labels a slice by its end time in the calendar's time zone. Day reports (4) give MM/DD, week
     * reports (5) give "Week n", and every other value gives HH:MM.
     */
    private String getLabel(int filterDataIntervals, Calendar lvCal, Long lvPeriodEndTime)
    {
        // For day and week reports one second is taken off the end, so a slice ending exactly at
        // midnight on 03/05 is labelled 03/04, the day it covers. Shorter slices keep the end time
        // as is.
        Long lvTimeInMill = (lvPeriodEndTime - 1) * 1000L;
        if (filterDataIntervals != 4 && filterDataIntervals != 5)
            lvTimeInMill = lvPeriodEndTime * 1000L;

        lvCal.clear();
        lvCal.setTimeInMillis(lvTimeInMill);

        String lvTime = "";

        int hourOfDay;
        int min;
        switch (filterDataIntervals) {
            case 4:
                // DAY REPORT
                int lvMonth = lvCal.get(Calendar.MONTH) + 1;
                int lvDay = lvCal.get(Calendar.DAY_OF_MONTH);
                lvTime = (lvMonth<10?"0":"") + lvMonth + "/" + (lvDay<10?"0":"") + lvDay;
                break;
            case 5:
                // WEEK REPORT
                int weekOfYEar = lvCal.get(Calendar.WEEK_OF_YEAR);
                lvTime = "Week " + weekOfYEar;
                break;
            default:
                hourOfDay = lvCal.get(Calendar.HOUR_OF_DAY);
                min = lvCal.get(Calendar.MINUTE);
                // The "##00" pattern pads to at least two digits, so hour 9 and minute 5 become
                // "09:05".
                DecimalFormat decimalFormatter = new DecimalFormat("##00");
                lvTime = decimalFormatter.format(hourOfDay)+":"+decimalFormatter.format(min);
        }
        return lvTime;
    }

    /**
     * Entry point for the report. It maps filterDataIntervals to a slice length, derives the
     * reporting start, counts the history window, and then builds per-slice totals. Codes 1 to 5
     * use fixed-second slices. Any other code, including 6, goes to the calendar-month builder,
     * which ignores the slice length.
     */
    public JSONArray getVolumeTotals(Long tenantId, Long endDate, int filterDataIntervals, Long profileId, Long clusterId, int numberOfIntervals, JSONArray attributes, String profiles, String timezone, int mediaType, long historyTimeDiff, Map<String, Item> attrItems, Long execStartTime)
    {
        LoggerI log = Log4jImp.getInstance();
        Long lvEndTime = endDate;
        // Code 1 and any unmatched code keep this 900-second default.
        int lvIntervalInSec = 900; // default 15M
        if (filterDataIntervals == 2)
            lvIntervalInSec = 1800; // 30M
        if (filterDataIntervals == 3)
            lvIntervalInSec = 3600; // Hourly
        if (filterDataIntervals == 4)
            lvIntervalInSec = 86400; // Daily
        if (filterDataIntervals == 5)
            lvIntervalInSec = 604800; // Weekly
        if (filterDataIntervals == 6)
            lvIntervalInSec = 2678400; // Monthly

        // With hourly slices and 24 intervals, the start is 24 * 3600 = 86400 seconds before
        // endDate.
        Long lvStartTime   = lvEndTime - (lvIntervalInSec * numberOfIntervals);

        // A given execStartTime replaces the derived start. It moves the history window, but the
        // slices are still counted back from endDate by numberOfIntervals.
        if (execStartTime != null)
        {
            lvStartTime = execStartTime;
            log.debug("");
            log.debug("  Exec Report, startTime is %s", execStartTime.toString());
        }

        log.debug("");
        log.debug("VOLUME TREND Admin Report::  startTime [%s] endTime[%s] timzone[%s] filterDataIntervals[%d] mediaType[%d] historyTimeDiff[%d]", lvStartTime.toString(),endDate.toString(), timezone, filterDataIntervals, mediaType, historyTimeDiff) ;

        // historyTimeDiff is in days, so 7 gives a history window of 604800 seconds.
        Long lvDiffTime = (historyTimeDiff * 86400L);

        // A zero historyTimeDiff makes the history window as long as the reporting window, placed
        // directly before it.
        if (historyTimeDiff == 0)
            lvDiffTime = lvEndTime - lvStartTime;

        Long lvEndHistoryTime = lvStartTime;

        Long lvStartHistoryTime = lvEndHistoryTime - lvDiffTime;

        log.debug("VOLUME TREND History totals  start History [%s] end History [%s]",lvStartHistoryTime.toString(), lvEndHistoryTime.toString());

        // Only this history query passes attrItems, which lets the volumeReports attribute path
        // reuse preloaded attribute data instead of loading it.
        VolumeTrendData lvData = getVolumeForPeriod(tenantId,  profileId, clusterId, lvStartHistoryTime, lvEndHistoryTime, attributes, mediaType, attrItems);

        // mHistoryTotals is set here and then passed into getVolumeTotalsMinutes, which stores the
        // same value again.
        mHistoryTotals =  lvData.getTotal();

        log.debug("-> mHistoryTotals %s" , mHistoryTotals);
        log.debug("");
        log.debug("Starting report data");
        log.debug("");

        if (filterDataIntervals == 1 ||
            filterDataIntervals == 2 ||
            filterDataIntervals == 3 ||
            filterDataIntervals == 4 ||
            filterDataIntervals == 5)
            return getVolumeTotalsMinutes(tenantId, lvStartTime, lvEndTime, profileId, clusterId, numberOfIntervals, lvIntervalInSec, filterDataIntervals, attributes, timezone, mediaType, mHistoryTotals);

        else
            return getWorkloadSummaryMonthlyTotals(tenantId, profileId, clusterId, numberOfIntervals, lvEndTime, filterDataIntervals, attributes, timezone, mediaType);


    }

    public int getTotalNotReviewed()
    {
        return mTotalNotReviewed;
    }

    public int getCurrentTotal()
    {
        return mCurrentTotals;
    }

    /**
     * Equal totals count as an upward trend.
     */
    public boolean isTrendUp()
    {
        if (mCurrentTotals >= mHistoryTotals)
            return true;
        else
            return false;
    }

    /**
     * Delegates the percentage change between the reporting and history totals to Utilities,
     * logging both inputs first.
     */
    public int getPerDiff()
    {
        LoggerI log = Log4jImp.getInstance();
        log.debug("");
        log.debug("VolumeTrend:: getPerDiff mCurrentTotals[%d] mHistoryTotals[%d]", mCurrentTotals, mHistoryTotals);
        return Utilities.calculatePercentageDifference(mCurrentTotals, mHistoryTotals);
    }

    public JSONArray getData()
    {
        return mArrayResults;
    }


    /**
     * Counts items whose startTime is within startDate and endDate; BETWEEN includes both ends.
     * Tenants 171 and 172 are sent to volumeReports instead, using the in-memory attribute path
     * when attributes are given. On any SQL or runtime failure the error is logged and the
     * VolumeTrendData is returned as constructed, which also happens when no row comes back.
     */
    private VolumeTrendData getVolumeForPeriod(Long tenantId, Long profileId, Long clusterId, Long startDate, Long endDate, JSONArray attributes, int mediaType, Map<String, Item> attrItems)
    {
        LoggerI log = Log4jImp.getInstance();
        //
        // FOR THESE TENANTS GET DATA FROM TABLE volumeReports INSTEAD OF socialitems
        //
        if (tenantId.longValue() == 171L || tenantId.longValue() == 172L)
        {
            if (attributes != null)
                return getVolumeForPeriodVolumeReportsTableAttr(tenantId, profileId, clusterId, startDate, endDate, attributes, mediaType, attrItems);
            else
                return getVolumeForPeriodVolumeReportsTable(tenantId, profileId, clusterId, startDate, endDate, attributes, mediaType);
        }


        VolumeTrendData lvData = new VolumeTrendData();
        log.debug("tenantId[%s]:  getVolumeForPeriod::getVolume   For Profile[%s] clusterId[%s] startDate[%s] endDate[%s] mediaType[%d] ", tenantId.toString(),profileId.toString(), clusterId.toString(),startDate.toString(), endDate.toString(), mediaType);

        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId))
        {
            String lvParams        = " AND ";

            // A profileId of zero or below switches to "profileId > ?" with that same value bound,
            // so the query spans every profile above it instead of one profile.
            if (profileId   <= 0) {
                lvParams     += " socialitems.profileId > ? ";
            } else {
                lvParams     += " socialitems.profileId = ? ";
            }

            lvParams     += Utilities.mediaTypeParam(mediaType);

            String lvClusterParams = null;

            if (clusterId    > 0) {
                lvClusterParams = " AND ";
                // A manually assigned issue overrides the automatic one, so the cluster id has to
                // be bound twice, once for each branch.
                lvClusterParams += "(  (manualIssue is not null AND manualIssue = ? )  OR (manualIssue is null AND autoIssue = ?) )";
            }
            // Attribute parameters start at index 3 when there is no cluster filter, after
            // tenantId (1) and profileId (2).
            int fieldCount = 3; // after the tenantId + profileId

            // Manual sentiment takes precedence over sentimentScore, and an item with neither
            // counts as neutral. notReviewed counts items with workedbyId of at most 1 that are
            // not spam: manual spam 0, a spamScore of 0.5 or less, or no spam data at all.
            String lvQuery = "SELECT count(1) as total,  "+
                    "sum( if(  (manualSentiment is not null AND manualSentiment > 0) OR (manualSentiment is  null AND sentimentScore > 0) ,1,0) )   as positive,  "+
                    "sum( if(  (manualSentiment is not null AND manualSentiment = 0) OR (manualSentiment is  null AND sentimentScore = 0) OR (manualSentiment is null AND sentimentScore is null) ,1,0) )   as neutral,   "+
                    "sum( if(  (manualSentiment is not null AND manualSentiment < 0) OR (manualSentiment is  null AND sentimentScore < 0) ,1,0) )   as negative,   "+
                    "sum( if(  (workedbyId <= 1) AND ((manualSpam is not null AND manualSpam = 0) OR (manualSpam is null AND spamScore is not null AND spamScore <= 0.5) OR (manualSPam is null and spamScore is null) ) ,1,0) ) as notReviewed  "+
                    "FROM socialitems  "+
                    "LEFT join socialitemstags ON socialitemstags.socialitemId = socialitems.id  "+
                    "Where socialitems.tenantId = ? "+lvParams +" AND startTime BETWEEN "+startDate +" AND "+endDate;

            if (clusterId > 0) {
                lvQuery += lvClusterParams;
            }

            if (attributes != null)
            {
                String attributesParams = Utilities.getAttributesParams(attributes);
                // With attributes, the same flags are computed per joined row in a subquery and
                // summed outside it, so the attribute conditions can be added to the inner WHERE
                // clause.
                lvQuery = "SELECT SUM(total) as total, SUM(positive) as positive,  SUM(neutral) as neutral, SUM(negative) as negative,  SUM(notReviewed) as notReviewed FROM (SELECT 1 as total,   "+
                        "if(  (manualSentiment is not null AND manualSentiment > 0) OR (manualSentiment is  null AND sentimentScore > 0) ,1,0)   as positive,   "+
                        "if(  (manualSentiment is not null AND manualSentiment = 0) OR (manualSentiment is  null AND sentimentScore = 0) OR (manualSentiment is null AND sentimentScore is null) ,1,0)   as neutral,    "+
                        "if(  (manualSentiment is not null AND manualSentiment < 0) OR (manualSentiment is  null AND sentimentScore < 0) ,1,0)   as negative,    "+
                        "if(  (workedbyId <= 1) AND ((manualSpam is not null AND manualSpam = 0) OR (manualSpam is null AND spamScore is not null AND spamScore <= 0.5) OR (manualSPam is null and spamScore is null) ) ,1,0) as notReviewed  "+
                        "FROM socialitems   "+
                        "LEFT join itemsAttributes ON itemsAttributes.itemId = socialitems.id  "+
                        "LEFT join socialitemstags ON socialitemstags.socialitemId = socialitems.id  "+
                        "Where socialitems.tenantId = ? "+lvParams +" AND startTime BETWEEN "+startDate +" AND "+endDate;
                fieldCount = 3;

                if (clusterId > 0)
                {
                    lvQuery += lvClusterParams;
                    // The two cluster placeholders take indexes 3 and 4, so attribute values start
                    // at 5.
                    fieldCount = 5; // skip the two clusterId parameters
                }

                lvQuery += attributesParams;
                lvQuery += " ) as tbl1";

            }

            odbcAccess.CreatePrepareStatement(lvQuery);

            // Binding order must follow the placeholder order in the query: tenantId, profileId,
            // the optional cluster pair, then the attribute pairs.
            int i = 1;
            odbcAccess.SetField(i++, tenantId);
            odbcAccess.SetField(i++, profileId);

            if (clusterId > 0)
            {
                odbcAccess.SetField(i++, clusterId);
                odbcAccess.SetField(i++, clusterId);
            }
            if (attributes != null)
            {
                int size = attributes.length();
                // Each attribute entry binds two values, attributeId then valueId, continuing from
                // fieldCount.
                for(int index = 0; index<size; index++)
                {
                    odbcAccess.SetField(fieldCount++, attributes.getJSONObject(index).getString("attributeId"));
                    odbcAccess.SetField(fieldCount++, attributes.getJSONObject(index).getString("valueId"));
                }
            }


            log.debug("tenantId[%s]:  getVolumeForPeriod - query [%s]", tenantId.toString(),lvQuery);

            ResultSet r = odbcAccess.Select();
            if ( r.next() )
            {
                lvData.setTotal(r.getInt("total"));
                lvData.setPositive(r.getInt("positive"));
                lvData.setNeutral(r.getInt("neutral"));
                lvData.setNegative(r.getInt("negative"));
                lvData.setNotReviewed(r.getInt("notReviewed"));

            }

        } catch (RuntimeException | SQLException e) {
            log.exception(e, "tenantId[%s]:  getVolumeData - EXCEPTION ", tenantId.toString());
        }

        return  lvData;
    }

    /**
     * Aggregate count over volumeReports. A manualSentiment of -2 defers to sentimentScore;
     * neutral is total minus positive and negative, and notReviewed is always 0. Errors are logged
     * and the object is returned as constructed.
     */
    private VolumeTrendData getVolumeForPeriodVolumeReportsTable(Long tenantId, Long profileId, Long clusterId, Long startDate, Long endDate, JSONArray attributes, int mediaType)
    {
        //
        // GET DATA FROM TABLE volumeReports INSTEAD OF socialitems
        //
        VolumeTrendData lvData = new VolumeTrendData();
        LoggerI log = Log4jImp.getInstance();
        log.debug("");
        log.debug("tenantId[%s]:  getVolumeForPeriodVolumeReportsTable::getVolume   For Profile[ %s ] clusterId[%s] startDate[%s] endDate[%s] mediaType[%d] ", tenantId.toString(),profileId.toString(), clusterId.toString(),startDate.toString(), endDate.toString(), mediaType);
        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId))
        {
            String lvParams        = " AND ";

            if (profileId   <= 0) {
                lvParams     += " volumeReports.profileId > ? ";
            } else {
                lvParams     += " volumeReports.profileId = ? ";
            }

            lvParams     += Utilities.mediaTypeParamVolumeReports(mediaType);

            // A cluster placeholder is always present: a clusterId of zero or below becomes
            // "clusterId > ?", which keeps the binding positions fixed.
            if (clusterId    > 0) {
                lvParams  += " AND clusterId = ?";
            } else {
                lvParams  += " AND clusterId > ?";
            }


            int fieldCount = 3; // for the tenantId + profileId + clusterId

            String lvQuery = "SELECT count(1) as total,  "+
                    "sum( if(  (manualSentiment = 1  OR (manualSentiment = -2 AND sentimentScore = 1))  ,1,0)  )   as positive,  "+
                    "sum( if(  (manualSentiment = -1 OR (manualSentiment = -2 AND sentimentScore = -1))  ,1,0) )   as negative  "+
                    "FROM volumeReports  ";

            if (attributes != null)
            {
                // The inner join keeps only interactions that have attribute rows for the
                // conditions added to the WHERE clause below.
                lvQuery += "INNER join itemsAttributes ON itemsAttributes.itemId = volumeReports.interactionId ";
            }

            lvQuery = lvQuery + " WHERE tenantId = ? "+lvParams +" AND datepublished BETWEEN "+startDate +" AND "+endDate;

            if (attributes != null)
                lvQuery += Utilities.getAttributesParams(attributes);

            odbcAccess.CreatePrepareStatement(lvQuery);

            int i = 1;
            odbcAccess.SetField(i++, tenantId);
            odbcAccess.SetField(i++, profileId);
            odbcAccess.SetField(i++, clusterId);
            if (attributes != null)
            {
                // The three fixed parameters occupy indexes 1 to 3, so attribute pairs begin at 4.
                fieldCount = 4;
                int size = attributes.length();
                for(int index = 0; index<size; index++)
                {
                    odbcAccess.SetField(fieldCount++, attributes.getJSONObject(index).getString("attributeId"));
                    odbcAccess.SetField(fieldCount++, attributes.getJSONObject(index).getString("valueId"));
                }
            }
            log.debug("");
            log.debug("tenantId[%s]:  getVolumeForPeriodVolumeReportsTable - query [%s]", tenantId.toString(),lvQuery);
            log.debug("");

            ResultSet r = odbcAccess.Select();
            if ( r.next() )
            {
                lvData.setTotal(r.getInt("total"));
                lvData.setPositive(r.getInt("positive"));
                lvData.setNegative(r.getInt("negative"));
                // For example, a total of 10 with 3 positive and 2 negative leaves 5 neutral.
                lvData.setNeutral(r.getInt("total") - (r.getInt("negative") + r.getInt("positive")));
                lvData.setNotReviewed(0);
            }

        } catch (RuntimeException | SQLException e) {
            log.exception(e, "tenantId[%s]:  getVolumeForPeriodVolumeReportsTable - EXCEPTION ", tenantId.toString());
        }

        return  lvData;
    }

    /**
     * Reads each matching volumeReports row into an Item keyed by interactionid, so repeated ids
     * collapse to the last row read. When attributes are given, the map is narrowed through
     * Utilities against attrItems, and the totals come from what remains. An empty first result
     * leaves the returned object as constructed.
     */
    private VolumeTrendData getVolumeForPeriodVolumeReportsTableAttr(Long tenantId, Long profileId, Long clusterId, Long startDate, Long endDate, JSONArray attributes, int mediaType, Map<String, Item> attrItems)
    {
        //
        // GET DATA FROM TABLE volumeReports INSTEAD OF socialitems, FILTERING BY ATTRIBUTES IN MEMORY
        //
        LoggerI log = Log4jImp.getInstance();
        Map<String, Item> items = new HashMap<>();
        VolumeTrendData lvData = new VolumeTrendData();
        log.debug("tenantId[%s]:  getVolumeForPeriodVolumeReportsTableAttr::getVolume   For Profile[%s] clusterId[%s] startDate[%s] endDate[%s] mediaType[%d] ", tenantId.toString(),profileId.toString(), clusterId.toString(),startDate.toString(), endDate.toString(), mediaType);
        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId))
        {
            String lvParams        = " AND ";

            if (profileId   <= 0) {
                lvParams     += " volumeReports.profileId > ? ";
            } else {
                lvParams     += " volumeReports.profileId = ? ";
            }

            lvParams     += Utilities.mediaTypeParamVolumeReports(mediaType);

            if (clusterId    > 0) {
                lvParams  += " AND clusterId = ?";
            } else {
                lvParams  += "  AND clusterId > ?";
            }

            String lvQuery = "SELECT interactionid, manualSentiment, sentimentScore FROM volumeReports ";

            lvQuery = lvQuery + " WHERE tenantId = ? "+lvParams +" AND datepublished BETWEEN "+startDate +" AND "+endDate;

            odbcAccess.CreatePrepareStatement(lvQuery);

            int i = 1;
            odbcAccess.SetField(i++, tenantId);
            odbcAccess.SetField(i++, profileId);
            odbcAccess.SetField(i++, clusterId);

            log.debug("tenantId[%s]:  getVolumeForPeriodVolumeReportsTableAttr - query [%s]", tenantId.toString(),lvQuery);

            ResultSet r = odbcAccess.Select();

            long lvQueryTime = System.currentTimeMillis();

            while( r.next() )
            {
                try {
                    Item lvItem = new Item();
                    lvItem.setId(r.getString("interactionid"));

                    // getDouble returns 0 for SQL NULL, so a row with no sentiment data is matched
                    // by neither test and keeps the Item's default sentiment.
                    if (r.getDouble("manualSentiment") ==  1 ||
                            (r.getDouble("manualSentiment") ==  -2 && r.getDouble("sentimentScore") == 1))
                    {
                        lvItem.setSentiment(1);
                    }
                    if (r.getDouble("manualSentiment") == -1||
                            (r.getDouble("manualSentiment") ==  -2 && r.getDouble("sentimentScore") == -1))
                    {
                        lvItem.setSentiment(-1);
                    }

                    // Rows that throw while being read are dropped silently and are not counted in
                    // the total.
                    items.put(lvItem.getId(), lvItem);
                }
                catch(Exception ex)
                {
                    // skip rows that cannot be read
                }
            }

            log.debug("");
            log.debug("Total items with no attr %s, queryTime %s mills", items.size(), (System.currentTimeMillis() - lvQueryTime));
            log.debug("");

            if (!items.isEmpty())
            {
                if (attributes != null)
                {
                    // When the caller supplies no preloaded attributes they are loaded here, on
                    // every call; the per-slice calls from the interval builders always pass null.
                    if (attrItems == null)
                    {
                        attrItems =  Utilities.loadAttributes(tenantId, attributes);
                        items = Utilities.loadItemsWithAttributes(items, attrItems, false);
                    }

                    else
                        items = Utilities.loadItemsWithAttributes(items, attrItems, false);
                }

                lvData.setTotal(items.size());
                lvData.setPositive(Utilities.getPositive(items));
                lvData.setNegative(Utilities.getNegative(items));
                // Neutral is whatever is left after positive and negative, matching the aggregate
                // volumeReports path.
                lvData.setNeutral(lvData.getTotal() - (lvData.getNegative() + lvData.getPositive()));

                // Clearing the map after the counts are taken drops the item references before the
                // method returns.
                items.clear();
            }

        } catch (RuntimeException | SQLException e) {
            log.exception(e, "tenantId[%s]:  getVolumeForPeriodVolumeReportsTable - EXCEPTION ", tenantId.toString());
        }

        return  lvData;
    }

}
