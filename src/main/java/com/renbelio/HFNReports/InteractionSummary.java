/*
 * Builds time-bucketed totals of response handle time for a tenant's responded social items.
 * getData maps an interval code to one of the run methods. Each run method derives a start time by
 * backing off from the end time and calls getAgentHandleTime. That method queries the items whose
 * first reply falls in the window and drops rows that fail the attribute, validity and fixed-range
 * checks. It adds two SLA elapsed times per item and feeds the sum into an interval-specific
 * InteractionSummaryManager, whose report array is returned. The attrItems map is instance state
 * that getAttributes fills and checkAttributes reads.
 */
package com.renbelio.HFNReports;

import com.syratec.db.ODBCAccessFactory;
import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Used for graphing Interaction Summary data on Reports tab and creates all reporting for Interaction Summary
 *
 */
public class InteractionSummary {

    /**
     * Item ids matched by the attribute filter, used as a set because key and value are the same
     * id. Entries are added but never removed here, so on a reused instance, ids from earlier
     * filters stay accepted.
     */
    Map<String, String> attrItems = new HashMap<String, String>();

    /**
     * Get the interaction summary data.
     */
    public JSONArray getData(Long tenantId, Long endDate, int filterDataIntervals, Long profileId,
            Long clusterId, JSONArray attributes, String timezone, Long groupId, int mediaTypes) {

        // Times are epoch seconds. Any exception thrown inside the chosen branch is logged, and
        // the empty array created below is returned.
        LoggerI log = Log4jImp.getInstance();
        log.debug("");
        log.debug("InteractionSummary - filterDataIntervals %s", filterDataIntervals);
        log.debug("  mediaTypes selected %s", mediaTypes);
        log.debug("");
        JSONArray result = new JSONArray();

        try {

            // Interval codes: 1 is 15 minutes, 2 is 30 minutes, 3 is hourly, 4 is daily and 5 is
            // weekly; any other value, including 6, falls through to monthly.
            if (filterDataIntervals == 4) {

                log.debug("Getting Daily data for timezone[%s] endDate[%s]",
                        timezone, endDate.toString());

                result = runDaily(tenantId, profileId, groupId, timezone, endDate, attributes, clusterId, mediaTypes);

            } else if (filterDataIntervals == 5) {

                log.debug("Getting Weekly data for timezone[%s] endDate[%s]",
                        timezone, endDate.toString());

                result = runWeekly(tenantId, profileId, groupId, timezone, endDate, attributes, clusterId, mediaTypes);

            } else if (filterDataIntervals == 3) {

                log.debug("Getting Hourly data for timezone[%s] endDate[%s]",
                        timezone, endDate.toString());

                result = runHourly(tenantId, profileId, groupId, timezone, endDate, attributes, clusterId, mediaTypes);

            } else if (filterDataIntervals == 2) {

                log.debug("Getting 30min data for timezone[%s] endDate[%s]",
                        timezone, endDate.toString());

                result = run30min(tenantId, profileId, groupId, timezone, endDate, attributes, clusterId, mediaTypes);

            } else if (filterDataIntervals == 1) {

                log.debug("Getting 30min data for timezone[%s] endDate[%s]",
                        timezone, endDate.toString());

                result = run15min(tenantId, profileId, groupId, timezone, endDate, attributes, clusterId, mediaTypes);

            } else {

                // One second is subtracted before the conversion to milliseconds so that an end
                // time exactly on a month boundary counts toward the month that just ended: an
                // endDate at local midnight on 1 March resolves to 23:59:59 on the last day of
                // February, month 2. An unknown timezone ID makes forID throw, and the catch turns
                // that into an empty result.
                DateTimeZone dtz = DateTimeZone.forID(timezone);
                DateTime endTimeDate = new DateTime((endDate - 1) * 1000, dtz);

                log.debug("Getting Monthly data for timezone[%s] month[%d] endDate[%s]",
                        timezone, endTimeDate.getMonthOfYear(), endDate.toString());

                result = runMonthly(tenantId, profileId, groupId, timezone, endTimeDate.getMonthOfYear(),
                        endDate, attributes, clusterId, mediaTypes);
            }
        } catch (Exception e) {
            log.exception(e, "EXCEPTION::InteractionSummary ");
        }

        return result;
    }

    public JSONArray runWeekly(Long tenantId, Long profileId, Long groupId,
            String timezone, Long endTime, JSONArray attributes, Long clusterId, int mediaTypes) {

        LoggerI log = Log4jImp.getInstance();
        JSONArray result = new JSONArray();

        try {

            log.debug("InteractionSummary::running weekly [%s]", tenantId.toString());

            long weekTime = 604800; // 604800 is one week in seconds
            // The window is twelve weeks: 12 × 604800 = 7257600 seconds before endTime.
            long startTime = endTime - (12 * weekTime); // About 3 months back

            result = getAgentHandleTime(tenantId, profileId, groupId, startTime, endTime,
                    timezone, 5, 0, attributes, clusterId, mediaTypes);

        } catch (Exception e) {
            log.exception(e, "EXCEPTION:: InteractionSummary:: runWeekly");
        }

        return result;
    }

    public JSONArray runDaily(Long tenantId, Long profileId, Long groupId,
            String timezone, Long endTime, JSONArray attributes, Long clusterId, int mediaTypes) {

        LoggerI log = Log4jImp.getInstance();
        JSONArray result = new JSONArray();

        try {

            log.debug("InteractionSummary::running daily [%s]", tenantId.toString());

            long dailyTime = 86400; // 86400 is one day in seconds
            long startTime = endTime - (24 * dailyTime);  // 2073600 is 24 days in seconds

            // Code 4 selects the daily manager. 0 is passed as lastInterval because only the
            // monthly manager's constructor reads it.
            result = getAgentHandleTime(tenantId, profileId, groupId, startTime, endTime,
                    timezone, 4, 0, attributes, clusterId, mediaTypes);

        } catch (Exception e) {
            log.exception(e, "EXCEPTION:: InteractionSummary:: runWeekly");
        }

        return result;
    }

    public JSONArray runHourly(Long tenantId, Long profileId, Long groupId,
            String timezone, Long endTime, JSONArray attributes, Long clusterId, int mediaTypes) {

        LoggerI log = Log4jImp.getInstance();
        JSONArray result = new JSONArray();

        try {

            log.debug("InteractionSummary::running Hourly [%s]", tenantId.toString());

            long dailyTime = 86400; // 86400 is one day in seconds
            // The hourly window is the single day before endTime, 86400 seconds.
            long startTime = endTime - dailyTime;

            result = getAgentHandleTime(tenantId, profileId, groupId, startTime, endTime,
                    timezone, 3, 0, attributes, clusterId, mediaTypes);

        } catch (Exception e) {
            log.exception(e, "EXCEPTION:: InteractionSummary:: runWeekly");
        }

        return result;
    }

    public JSONArray run30min(Long tenantId, Long profileId, Long groupId,
            String timezone, Long endTime, JSONArray attributes, Long clusterId, int mediaTypes) {

        LoggerI log = Log4jImp.getInstance();
        JSONArray result = new JSONArray();

        try {

            log.debug("InteractionSummary::running 30min [%s]", tenantId.toString());

            long dailyTime = 86400; // 86400 is one day in seconds
            // The window is 12 hours: 86400 / 2 = 43200 seconds.
            long startTime = endTime - (dailyTime / 2);

            result = getAgentHandleTime(tenantId, profileId, groupId, startTime, endTime,
                    timezone, 2, 0, attributes, clusterId, mediaTypes);

        } catch (Exception e) {
            log.exception(e, "EXCEPTION:: InteractionSummary:: runWeekly");
        }

        return result;
    }

    public JSONArray run15min(Long tenantId, Long profileId, Long groupId,
            String timezone, Long endTime, JSONArray attributes, Long clusterId, int mediaTypes) {

        LoggerI log = Log4jImp.getInstance();
        JSONArray result = new JSONArray();

        try {

            log.debug("InteractionSummary::running 15min [%s]", tenantId.toString());

            long dailyTime = 86400; // 86400 is one day in seconds
            // The window is 6 hours: 86400 / 4 = 21600 seconds.
            long startTime = endTime - (dailyTime / 4);

            result = getAgentHandleTime(tenantId, profileId, groupId, startTime, endTime,
                    timezone, 1, 0, attributes, clusterId, mediaTypes);

        } catch (Exception e) {
            log.exception(e, "EXCEPTION:: InteractionSummary:: runWeekly");
        }

        return result;
    }

    // monthOfYear should be in the tz
    private JSONArray runMonthly(Long tenantId, Long profileId, Long groupId, String timezone, int monthOfYear, Long endTime,
            JSONArray attributes, Long clusterId, int mediaTypes) {

        LoggerI log = Log4jImp.getInstance();
        JSONArray result = new JSONArray();

        try {
            log.debug("");
            log.debug("InteractionSummary::running Monthly[%s]", tenantId.toString());

            DateTimeZone dtz = DateTimeZone.forID(timezone);
            // The year is the year of endTime in the timezone, taken the same way as the month.
            int lvCurrentYear = new DateTime((endTime - 1) * 1000, dtz).getYear();
            int lvCurrentMonth = monthOfYear;

            int lvDaysInMonth = Utilities.getDaysInMonth(lvCurrentYear, lvCurrentMonth, timezone);

            log.debug("InteractionSummary::running Monthly[%s] Month[%s] daysInMonth[%d]",
                    tenantId.toString(), Utilities.getMonthdisplay(lvCurrentMonth - 1), lvDaysInMonth);

            // Lets back up 12 months
            int lvFirstMonth = lvCurrentMonth;
            // Step back 11 months, decrementing the year at each wrap, so 12 months are covered.
            // Example: month 3 of year Y starts at month 4 of year Y-1.
            for (int i = 1; i <= 11; i++) {
                lvFirstMonth--;
                if (lvFirstMonth < 1) {
                    lvFirstMonth = 12;
                    lvCurrentYear--;
                }
            }

            log.debug(" First month %s last month %s", lvFirstMonth, lvCurrentMonth);

            // The start is midnight on the first day of the earliest month, in the given timezone,
            // converted to epoch seconds. The window therefore spans the eleven prior whole months
            // plus the month of endTime, up to endTime itself.
            DateTime dateBeingProcessed = new DateTime(lvCurrentYear, lvFirstMonth, 1, 0, 0, 0, dtz).withTimeAtStartOfDay();
            Long startTime = dateBeingProcessed.getMillis() / 1000;

            log.debug(" startTime %s, endTime %s", startTime, endTime);

            // Code 6 selects the monthly manager, and lvCurrentMonth tells it which month to place
            // last.
            result = getAgentHandleTime(tenantId, profileId, groupId, startTime, endTime, timezone, 6,
                    lvCurrentMonth, attributes, clusterId, mediaTypes);

        } catch (Exception e) {
            log.exception(e, "EXCEPTION:: InteractionSummary:: runMonthly");
        }

        return result;
    }

    /**
     * Get the total amount of actual hours worked by agent for each time period.
     *
     * @param tenantId Id of tenant
     * @param profileId Handle profile filter
     * @param groupId Group Id for filtering
     * @param startPeriod Start time of reporting period in seconds
     * @param endPeriod End time of reporting period in seconds
     * @param timezone The value of the timezone where business hours start
     * @param filterDataIntervals Key for time compression
     * @param lastInterval The current interval
     * @param attributes List of attributes used in filter
     * @param clusterId Id of the issue to use for filter
     * @param mediaType Type of media for filter
     * @return JSONArray of aggregate data
     */
    private JSONArray getAgentHandleTime(Long tenantId, Long profileId, Long groupId, Long startPeriod,
            Long endPeriod, String timezone, int filterDataIntervals, int lastInterval, JSONArray attributes,
            Long clusterId, int mediaType) {

        LoggerI log = Log4jImp.getInstance();

        log.debug("tenantId[%s]:  InteractionSummary::getAgentHandleTime  startPeriod[%s] endPeriod[%s] clusterId[%s]",
                tenantId.toString(), startPeriod.toString(), endPeriod.toString(), clusterId.toString());

        // If they pass attributes then lets get all the items for them
        boolean checkAttributes = false;

        // Two SLA calculators are built, the second with the extra true flag. Each item's reported
        // value is the sum of both elapsed times.
        SLADuration sla = new SLADuration(tenantId);
        SLADuration secondSLAFrame = new SLADuration(tenantId, true);

        DateTimeZone dtz = DateTimeZone.forID(timezone);

        // try-with-resources closes this connection whether the method returns the report or falls
        // through to the empty array.
        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {

            // If they pass attributes for filtering load a cache
            if (attributes != null) {
                // This must run before the row loop, because checkAttributes only consults
                // attrItems, which this call fills.
                getAttributes(attributes, tenantId);
                checkAttributes = true;
            }

            String lvParams = " AND ";

            // When profileId is zero or less, the bound value acts as a lower bound, so every
            // profile with a larger id passes except the five listed ids; otherwise the match is
            // exact. Both branches put exactly one placeholder here, which is bound as field 2.
            if (profileId <= 0) {
                lvParams += " socialitems.profileId > ? AND socialitems.profileId != '1376951958' "
                        + " AND socialitems.profileId != '1376951988' "
                        + " AND socialitems.profileId != '1377284196' "
                        + " AND socialitems.profileId != '1376511768' "
                        + " AND socialitems.profileId != '1376952026'  ";
            } else {
                lvParams += " socialitems.profileId = ? ";
            }

            lvParams += " AND ";

            // Add group filter
            if (groupId <= 0) {
                // Make sure the worker id is correct
                lvParams += " workedById > 1 ";
            } else {

                // Get list of user for group filter
                String listOfUsers = Utilities.getGroupUsers(tenantId, groupId);
                // The user list string is appended as it is, so it adds no placeholder and has to
                // be a complete SQL value list by itself.
                lvParams += " workedById in  " + listOfUsers;
            }

            // Add issue clause
            String lvClusterParams = null;
            if (clusterId > 0) {
                // The issue match prefers manualIssue and uses autoIssue only when manualIssue is
                // null; both placeholders receive clusterId.
                lvClusterParams = " AND ( "
                        + " (manualIssue is not null AND manualIssue = ?) "
                        + " OR (manualIssue is null AND autoIssue = ?) "
                        + " ) ";
                lvParams += lvClusterParams;
            }

            // Add media type clause
            lvParams += Utilities.mediaTypeParamVolumeReports(mediaType);

            String lvQuery = "SELECT  \tsocialitems.id, "
                    + "\tassignedTime, "
                    + "\t\tfirstresponse.replyTime,"
                    + "\ttopicthreadId "
                    + "\t FROM socialitems  "
                    + "\t LEFT JOIN firstresponse on socialitems.id = firstresponse.id  ";

            if (clusterId > 0) {
                // The tags join is added only together with the issue filter.
                lvQuery += " LEFT join socialitemstags ON socialitemstags.socialitemId = socialitems.id ";
            }

            // Placeholder order in the final text is tenantId, profile, the two issue values when
            // present, then the reply-time start and end. BETWEEN includes both bounds, and rows
            // come newest reply first.
            lvQuery += " WHERE socialitems.tenantId = ?"
                    + " AND  socialitems.wasResponded = 1  "
                    + lvParams
                    + " AND firstresponse.replyTime BETWEEN ? AND ? ORDER BY firstresponse.replyTime DESC";

            log.debug("");
            log.debug("  [lvquery %s]", lvQuery);
            log.debug("");
            odbcAccess.CreatePrepareStatement(lvQuery);

            // Binding follows that order: tenantId and profileId take fields 1 and 2, and the
            // issue values take 3 and 4 when clusterId > 0. The time bounds follow, landing on 3
            // and 4 without an issue filter or on 5 and 6 with one. No value is bound for the
            // media-type clause.
            int fieldCount = 2;
            odbcAccess.SetField(1, tenantId);
            odbcAccess.SetField(2, profileId);

            if (clusterId > 0) {
                fieldCount++;
                odbcAccess.SetField(fieldCount, clusterId);

                fieldCount++;
                odbcAccess.SetField(fieldCount, clusterId);
            }

            fieldCount++;
            odbcAccess.SetField(fieldCount, startPeriod);

            fieldCount++;
            odbcAccess.SetField(fieldCount, endPeriod);

            log.debug("tenantId[%s]:  InteractionSummary::getAgentHandleTime - query [%s]", tenantId.toString(), lvQuery);
            log.debug("");
            log.debug("filterDataIntervals %s", filterDataIntervals);
            log.debug("");
            ResultSet r = odbcAccess.Select();

            DateTimeZone dtzWorkingHours = DateTimeZone.forID(timezone);

            // create the correct manager
            InteractionSummaryManager dataManager = new InteractionSummmaryMonthlyManager(lastInterval);

            if (filterDataIntervals == 4) {
                dataManager = new InteractionSummaryDaily();
            } else if (filterDataIntervals == 5) {
                dataManager = new InteractionSummaryWeekly();
            } else if (filterDataIntervals == 3) {
                dataManager = new InteractionSummaryHourly();
            } else if (filterDataIntervals == 2) {
                dataManager = new InteractionSummary30Min();
            } else if (filterDataIntervals == 1) {
                dataManager = new InteractionSummary15Min();
            } else if (filterDataIntervals == 6) {
                dataManager = new InteractionSummmaryMonthlyManager(lastInterval);
            }

            while (r.next()) {
                // Gather values 
                String lvItemId = r.getString("id");
                // With a filter, rows whose id getAttributes did not record are skipped; if the
                // filter matched nothing, every row is skipped.
                if (checkAttributes && !checkAttributes(attributes, lvItemId)) {
                    continue;
                }

                // Stored times are epoch seconds, and multiplying gives the milliseconds used by
                // Joda and by the checks below. getLong returns 0 for SQL NULL.
                Long lvAssignTime = r.getLong("assignedTime") * 1000L;
                Long lvResponseTime = r.getLong("replyTime") * 1000L;

                // Make sure that the response time is valid
                if (lvResponseTime <= 0 || (lvResponseTime - lvAssignTime) > 1209600000L) {
                    // Rows without a positive reply time, and rows whose reply comes more than
                    // 1209600000 ms after assignment, are left out of every bucket.
                    continue;
                }

                // Check to see if response time is within Outage dates.
                if (lvResponseTime > 1384819200000L && lvResponseTime < 1384992000000L) {
                    // Replies strictly between the two fixed millisecond bounds are skipped.
                    continue;
                }

                String topicId = r.getString("topicthreadId");

                // Calculate time spent to respond
                DateTime fromDate = new DateTime(lvAssignTime, dtz);
                DateTime toDate = new DateTime(lvResponseTime, dtz);
                // Both durations use the same zone for the item times and for the working hours.
                Duration duration = sla.calculateElapsedTime(fromDate, toDate, dtzWorkingHours);
                Duration secondDuration = secondSLAFrame.calculateElapsedTime(fromDate, toDate, dtzWorkingHours);

                // get the local date of this time
                DateTime itemTime = new DateTime(lvResponseTime, dtz);

                // Each branch picks a bucket key and label arguments from the reply's local time;
                // the key selects the manager's bucket.
                if (filterDataIntervals == 5) {

                    log.debug("weekly data manager");

                    String[] args = new String[1];
                    // Weeks are keyed by the ISO week of the weekyear, so a reply in the last days
                    // of December can land in week 1.
                    args[0] = String.valueOf(itemTime.getWeekOfWeekyear());

                    // add the duration to the week of year
                    dataManager.addTotal(itemTime.getWeekOfWeekyear(),
                            duration.getStandardSeconds() + secondDuration.getStandardSeconds(),
                            topicId,
                            args);

                } else if (filterDataIntervals == 1) {

                    // two columns: day of month and minute
                    String[] args = new String[2];
                    args[0] = String.valueOf(itemTime.getDayOfMonth());

                    // figure out the minute time
                    long lvItemMins = itemTime.getMinuteOfHour();
                    String min = "0";
                    // The quarter-hour label comes from thresholds: minute 37 passes 15 and 30 but
                    // not 45, giving "30", and minutes 0 to 14 keep "0".
                    if (lvItemMins >= 15) {
                        min = "15";
                    }
                    if (lvItemMins >= 30) {
                        min = "30";
                    }
                    if (lvItemMins >= 45) {
                        min = "45";
                    }
                    args[1] = min;

                    // The bucket key is only the hour of day; the day and the quarter label travel
                    // as arguments.
                    dataManager.addTotal(itemTime.getHourOfDay(),
                            duration.getStandardSeconds() + secondDuration.getStandardSeconds(),
                            topicId,
                            args);

                } else if (filterDataIntervals == 2) {

                    // two columns: day of month and minute
                    String[] args = new String[2];
                    args[0] = String.valueOf(itemTime.getDayOfMonth());

                    // figure out the minute time
                    long lvItemMins = itemTime.getMinuteOfHour();
                    String min = "00";
                    // Half-hour label: minute 29 stays "00", and minute 30 or later becomes "30".
                    if (lvItemMins >= 30) {
                        min = "30";
                    }
                    args[1] = min;

                    dataManager.addTotal(itemTime.getHourOfDay(),
                            duration.getStandardSeconds() + secondDuration.getStandardSeconds(),
                            topicId,
                            args);

                } else if (filterDataIntervals == 3) {

                    String[] args = new String[1];
                    args[0] = String.valueOf(itemTime.getDayOfMonth());

                    // The hourly key is the hour of day, with the day of month as its label.
                    dataManager.addTotal(itemTime.getHourOfDay(),
                            duration.getStandardSeconds() + secondDuration.getStandardSeconds(),
                            topicId,
                            args);

                } else if (filterDataIntervals == 4) {

                    String[] args = new String[1];
                    args[0] = String.valueOf(itemTime.getMonthOfYear());

                    // The daily key is the day of month, labelled with the month number.
                    dataManager.addTotal(itemTime.getDayOfMonth(),
                            duration.getStandardSeconds() + secondDuration.getStandardSeconds(),
                            topicId,
                            args);

                } else if (filterDataIntervals == 6) {

                    String[] args = new String[1];
                    args[0] = String.valueOf(itemTime.getMonthOfYear());

                    // The monthly key is the month number, which matches the keys the monthly
                    // manager created; no label arguments are passed.
                    dataManager.addTotal(itemTime.getMonthOfYear(),
                            duration.getStandardSeconds() + secondDuration.getStandardSeconds(), topicId, null);
                }

            }

            // Report assembly is left to the manager. An exception anywhere in the query or the
            // loop instead produces the empty array below.
            return dataManager.getTotalsForReport(true);

        } catch (Exception e) {
            log.exception(e, "InteractionSummary::getAgentHandleTime - EXCEPTION ");
        }

        return new JSONArray();
    }

    private boolean checkAttributes(JSONArray attributes, String itemId) {
        LoggerI log = Log4jImp.getInstance();
        log.debug("checkAttributes for item %s", itemId);

        try {
            // Returns whether getAttributes recorded this item id.
            if (attrItems.containsKey(itemId)) {
                return true;
            } else {
                return false;
            }

        } catch (NullPointerException e) {
            return false;
        }

    }

    /**
     * Get all item ids that have attributes included in filter
     *
     * @param attributes JSONArray of attributes as from request
     * @param tenantId Id of Tenant
     */
    private void getAttributes(JSONArray attributes, Long tenantId) {

        LoggerI log = Log4jImp.getInstance();

        if (attributes == null) {
            return; // nothing to do here
        }

        log.debug(" Get all items for attributes:  %s ", attributes.toString());

        // Opens its own connection, separate from the one the caller holds.
        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {

            String lvQuery = "SELECT * FROM itemsAttributes WHERE 1 = 1 ";
            // The loop below binds two values per attribute, attributeId then valueId, starting at
            // field 1, so it lines up with this clause only if the clause holds that many
            // placeholders in that order.
            lvQuery += Utilities.getAttributesParams(attributes);

            log.debug("   lvQuery [  %s  ]", lvQuery);

            odbcAccess.CreatePrepareStatement(lvQuery);

            int fieldCount = 1;
            for (int i = 0; i < attributes.length(); i++) {

                odbcAccess.SetField(fieldCount++,
                        attributes.getJSONObject(i).getString("attributeId"));

                odbcAccess.SetField(fieldCount++,
                        attributes.getJSONObject(i).getString("valueId"));

            }

            log.debug("  checkAttributes - query [%s]", lvQuery);
            ResultSet r = odbcAccess.Select();

            // Save off all of the items
            while (r.next()) {
                // A null itemId is skipped, and ids are added without removing earlier entries.
                String lvItemId = r.getString("itemId");
                if (lvItemId != null) {
                    attrItems.put(lvItemId, lvItemId);
                }
            }

        } catch (RuntimeException | SQLException e) {
            // Failures are logged at debug level only. A missing attributeId or valueId raises a
            // RuntimeException that lands here too. attrItems keeps any rows read before the
            // failure, and the caller still filters with it.
            log.debug("EXCEPTION checkAttributes");
        }

        log.debug("TOTAL ATTRITEMS %s", attrItems.size());
    }

}// InteractionSummary
