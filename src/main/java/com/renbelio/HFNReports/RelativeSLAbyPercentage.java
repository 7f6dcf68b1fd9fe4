/*
 * Builds an SLA report for one tenant as a JSON array from the socialitems table, measuring each
 * resolved item's resolution time (resDate minus startTime) against the SLA of its profile.
 * getData picks an interval length and loads two lookups into instance fields: the tenant's
 * profile SLAs and, when group ids are given, the users in those groups. Both report paths then
 * read these fields and drop items whose profile is not loaded or whose worker is outside the
 * groups. Interval codes 1 to 5 take a per-item pass bucketed by IntervalTotals; any other code
 * takes one query per calendar month. getData catches any exception and returns an empty array.
 */
package com.renbelio.HFNReports;

import com.syratec.db.ODBCAccessFactory;
import com.syratec.db.exception.DatabaseConnectionUnavailableException;
import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

public class RelativeSLAbyPercentage {

    LoggerI log = Log4jImp.getInstance();
    /**
     * Filled by getData and read by both report paths and calculateSLAPercentage; calls on one
     * instance share it, so each getData call replaces the maps used by the call before.
     */
    HashMap<Long, SLAPercentage> profilesMap = null;
    /**
     * Used as a set of user ids, each key mapping to itself; null means no group filter, while an
     * empty map makes every item fail the filter.
     */
    HashMap<Long, Long> groupsMap = null;

    /**
     * All times are epoch seconds. The two lookup maps must be loaded before either report path
     * runs, because those paths read profilesMap and groupsMap instead of taking them as
     * arguments.
     */
    public JSONArray getData(Long tenantId, int filterDataIntervals, int numberOfIntervals,
            Long filterReportDateRangeEnd, JSONArray filterProfiles, JSONArray filterGroups, String timezone) {

        log.debug("", new Object[0]);
        log.debug("RelativeSLAbyPercentage", new Object[0]);
        log.debug("  filterReportDateRangeEnd %s  number of intervals %s",
                new Object[]{filterReportDateRangeEnd, numberOfIntervals});
        log.debug("  filterIntervals %s", new Object[]{filterDataIntervals});
        log.debug("  filterProfiles  %s", new Object[]{filterProfiles});
        log.debug("  filterGroups \t %s", new Object[]{filterGroups});
        log.debug("", new Object[0]);

        try {
            // Compute filterReportDateRangeStart from filterReportDateRangeEnd using interval, numberOfIntervals
            int lvIntervalInSec = 900;
            // Code 1 and any unknown code keep the 900-second default; codes 2 to 6 give 1800,
            // 3600, 86400 (one day), 604800 (seven days) and 2678400 (31 days) seconds.
            if (filterDataIntervals == 2) {
                lvIntervalInSec = 1800;
            }
            if (filterDataIntervals == 3) {
                lvIntervalInSec = 3600;
            }
            if (filterDataIntervals == 4) {
                lvIntervalInSec = 86400;
            }
            if (filterDataIntervals == 5) {
                lvIntervalInSec = 604800;
            }
            if (filterDataIntervals == 6) {
                lvIntervalInSec = 2678400;
            }

            // Start time is one second after the end time minus numberOfIntervals whole intervals,
            // in epoch seconds, so the buckets cover the span exactly; e.g. 96 intervals of 900
            // seconds before an end of 1000000 gives 913601, and 24 days before 23:59:59 starts
            // at 00:00:00 with the end's own day as the last day. The product is computed as int
            // before widening, so a large numberOfIntervals times 2678400 can overflow.
            Long lvStartTime = filterReportDateRangeEnd - (lvIntervalInSec * numberOfIntervals) + 1;

            // profiles filter
            profilesMap = this.loadProfileData(tenantId, filterProfiles);
            // Returns null unless group ids are given, which turns group filtering off in both
            // report paths.
            groupsMap = this.loadGroupsData(tenantId, filterGroups);

            // Only codes 1 to 5 use the start time derived above; every other code, 6 included,
            // goes to the monthly path, which counts back from the end itself and ignores
            // lvIntervalInSec.
            if (filterDataIntervals == 1 || filterDataIntervals == 2 || filterDataIntervals == 3 || filterDataIntervals == 4 || filterDataIntervals == 5) {
                return this.getReportData(tenantId, filterProfiles, filterGroups, numberOfIntervals, lvIntervalInSec, filterDataIntervals, lvStartTime, filterReportDateRangeEnd, timezone);
            } else {
                return this.geDataMonthlyTotals(tenantId, filterProfiles, filterGroups, numberOfIntervals, filterReportDateRangeEnd, filterDataIntervals, timezone);
            }
        } catch (Exception e) {
            log.exception(e, "EXCEPTION::RelativeSLAbyPercentage ", new Object[0]);
            return new JSONArray();
        }
    }

    /**
     * Maps each profile id of the tenant to its name, SLA and percentage. The map is built fresh
     * on each call, and a profile missing from it causes its items to be skipped later.
     */
    private HashMap<Long, SLAPercentage> loadProfileData(Long tenantId, JSONArray filterProfiles) {

        HashMap<Long, SLAPercentage> lvRes = new HashMap<>();
        String lvQuery = "SELECT * FROM profilesSLA WHERE tenantId = ? ";

        try {
            try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
                // Filtering profiles
                if (filterProfiles != null && filterProfiles.length() > 0) {
                    // A first id of zero or below, such as -1, means all profiles, so no IN clause
                    // is added. The id list text comes from Utilities and is placed in the SQL
                    // string rather than bound.
                    if (filterProfiles.getLong(0) > 0) {
                        lvQuery += " AND profileid IN " + Utilities.getProfilesFromFilterProfiles(filterProfiles);
                    }
                }

                odbcAccess.CreatePrepareStatement(lvQuery);
                odbcAccess.SetField(1, tenantId);
                ResultSet r = odbcAccess.Select();

                while (r.next()) {
                    long profileid = r.getLong("profileId");
                    String profileName = r.getString("profileName");
                    long SLA = r.getLong("profileSLA");
                    long percentage = r.getLong("profilePercentage");
                    // A repeated profileId keeps the last row read.
                    lvRes.put(profileid, new SLAPercentage(profileid, profileName, SLA, percentage));
                }

            }
        } catch (Exception e) {
            // On failure the rows read so far are returned, possibly none; with an empty map every
            // item is skipped.
            log.exception(e, "Exception getting SLA from profiles", new Object[0]);
        }

        return lvRes;
    }

    /**
     * Returns the users in the filtered groups, or null when the filter is null, empty, starts
     * with a negative id, or cannot be read.
     */
    private HashMap<Long, Long> loadGroupsData(Long tenantId, JSONArray filterGroups) {
        // chck if we are requiring groups
        try {
            if (filterGroups == null) {
                return null;
            }
            if (filterGroups.length() <= 0) {
                return null;
            }
            // Zero passes this check, unlike the profile filter, which needs a first id above
            // zero.
            if (filterGroups.getLong(0) < 0) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }

        HashMap<Long, Long> lvRes = new HashMap<>();
        // if this query fills groups map then it's group filtering
        String lvQuery = "SELECT gu.userid FROM groupusers gu JOIN `groups` g ON gu.groupId = g.id WHERE g.tenantId = ? AND gu.groupid IN " + Utilities.getGroupsFromFilterGroups(filterGroups);

        log.debug(" checking groups query %s", new Object[]{lvQuery});

        try {
            try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
                odbcAccess.CreatePrepareStatement(lvQuery);
                odbcAccess.SetField(1, tenantId);

                ResultSet r = odbcAccess.Select();

                while (r.next()) {
                    long userId = r.getLong("userid");
                    lvRes.put(userId, userId);
                }

            }
        } catch (Exception e) {
            // On failure the map keeps whatever rows were read, and since it is not null it still
            // acts as a filter.
            log.exception(e, "Exception getting groups for SLA profile", new Object[0]);
        }

        return lvRes;
    }

    /**
     * Walks back one calendar month per pass, in the given timezone, starting from the month that
     * holds periodEndTime. Each month's totals come from getDataForInterval and are labelled with
     * Utilities.getMonthdisplay.
     */
    private JSONArray geDataMonthlyTotals(Long tenantId, JSONArray filterProfiles, JSONArray filterGroups, int numberOfIntervals, Long periodEndTime, int filterDataIntervals, String timezone) {

        Long lvPeriodEndTime = periodEndTime;
        Calendar lvCal = Calendar.getInstance(TimeZone.getTimeZone(timezone));
        // Calendar works in milliseconds, so the seconds value is scaled; the millisecond field
        // becomes 0, and set below leaves it so.
        Long lvTimeInMill = lvPeriodEndTime * 1000;
        lvCal.setTimeInMillis(lvTimeInMill);

        // start on current month
        int currentMonth = lvCal.get(Calendar.MONTH);
        int currentYear = lvCal.get(Calendar.YEAR);

        SLATotals lvData;
        List<SLATotals> lvListOfTotals = new LinkedList<>();

        Long lvPeriodStartTime = lvPeriodEndTime;
        // Each period ends where the previous one started. For an end on 15 March at 23:59:59, the
        // first period runs from 1 March 00:00:00 to that end, and the next from 1 February to 1
        // March 00:00:00.
        for (int i = numberOfIntervals; i >= 1; i--) {
            lvPeriodEndTime = lvPeriodStartTime;

            // period starts on the first day of the calendar month
            lvCal.set(currentYear, currentMonth, 1, 0, 0, 0);
            lvPeriodStartTime = lvCal.getTimeInMillis() / 1000;

            lvData = this.getDataForInterval(tenantId, filterProfiles, filterGroups, lvPeriodStartTime, lvPeriodEndTime);
            // A null result neither adds an entry nor steps the month back, so the next pass
            // starts from the same month start and fewer than numberOfIntervals entries may be
            // returned.
            if (lvData != null) {
                String lvTime = Utilities.getMonthdisplay(currentMonth);
                lvData.setId(lvTime);
                lvListOfTotals.add(lvData);

                // by now decrease month
                currentMonth--;
                if (currentMonth < 0) {
                    currentMonth = 11;
                    currentYear--;
                }
            }
        }

        // create array and return it
        JSONArray lvArray = new JSONArray();
        // Entries were gathered newest first, so reading the list backwards puts the oldest month
        // first.
        for (int i = lvListOfTotals.size() - 1; i >= 0; i--) {
            lvArray.put(lvListOfTotals.get(i).toJSON());
        }

        return lvArray;
    }

    /**
     * Totals every resolved item whose startTime lies between startDate and endDate, both ends
     * included by BETWEEN. Returns null if the query fails.
     */
    private SLATotals getDataForInterval(Long tenantId, JSONArray filterProfiles, JSONArray filterGroups, Long startDate, Long endDate) {
        LoggerI log = Log4jImp.getInstance();
        log.debug("", new Object[0]);
        log.debug("tenantId[%s]:  getVolumeForPeriod::getVolume startDate[%s] endDate[%s]  ", new Object[]{tenantId.toString(), startDate.toString(), endDate.toString()});
        log.debug("  ", new Object[0]);

        try {

            try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
                String lvParams = " AND ";
                int lvIndex;
                boolean lvShouldUseProfiles = false;
                
                if (filterProfiles != null && filterProfiles.length() > 0) {
                    if (filterProfiles.getLong(0) > 0) {
                        lvShouldUseProfiles = true;
                    }
                }

                lvParams += Utilities.filterProfiles(filterProfiles, "socialitems");

                String lvQuery = "SELECT workedById, resDate - startTime AS slaTime, profileId AS profile FROM socialitems WHERE resDate > 0 AND tenantId = ? " + lvParams + " AND startTime BETWEEN ? AND ?";
                log.debug("  lvQuery [%s]", new Object[]{lvQuery});
                odbcAccess.CreatePrepareStatement(lvQuery);
                // Values are bound in placeholder order: tenant, then each profile id when the
                // profile filter is active, then the two time bounds.
                if (lvShouldUseProfiles) {
                    lvIndex = 2;
                    odbcAccess.SetField(1, tenantId);
                    for (int i = 0; i < filterProfiles.length(); i++) {
                        odbcAccess.SetField(lvIndex++, filterProfiles.getLong(i));
                    }
                    odbcAccess.SetField(lvIndex++, startDate);
                    odbcAccess.SetField(lvIndex++, endDate);
                } else {
                    odbcAccess.SetField(1, tenantId);
                    // Without a profile filter exactly one value, -1, is bound between the tenant
                    // and the time bounds.
                    odbcAccess.SetField(2, -1);
                    odbcAccess.SetField(3, startDate);
                    odbcAccess.SetField(4, endDate);
                }

                ResultSet r = odbcAccess.Select();

                SLATotals lvData = new SLATotals();
                SLAPercentage lvSlaPerct;
                long slaTime;
                long userid;
                while (r.next()) {
                    // check groups filtering
                    if (groupsMap != null) {
                        userid = r.getLong("workedById");
                        if (!groupsMap.containsKey(userid)) {
                            continue;
                        }
                    }
                    // Items whose profile was not loaded by loadProfileData are skipped.
                    lvSlaPerct = this.profilesMap.get(r.getLong("profile"));
                    if (lvSlaPerct == null) {
                        continue;
                    }
                    slaTime = r.getLong("slaTime");
                    // A resolution date before the start time gives a negative duration, and such
                    // rows are left out.
                    if (slaTime < 0) {
                        continue;
                    }
                    // Passes the item's duration together with its profile's SLA, so each item is
                    // judged against its own profile's limit.
                    lvData.addItem(slaTime, lvSlaPerct.getProfileSla());
                }

                return lvData;
            }

        } catch (RuntimeException | SQLException e) {
            log.exception(e, "tenantId[%s]:  getVolumeForPeriod - EXCEPTION ", new Object[]{tenantId.toString()});
        }

        return null;
    }

    /**
     * Reads every matching item once, keeps its start time, duration and profile SLA, and hands
     * the set to IntervalTotals, which spreads them over numberOfIntervals buckets from startDate
     * to endDate.
     */
    private JSONArray getReportData(Long tenantId, JSONArray filterProfiles, JSONArray filterGroups, int numberOfIntervals, int lvIntervalInSec, int intervals, Long startDate, Long endDate, String timezone) {

        boolean dbConnectionFailure = false;
        LoggerI log = Log4jImp.getInstance();

        Map<String, SLATotals> items = new HashMap<>();
        SLATotals lvDataForSLA;
        JSONArray lvArray = new JSONArray();

        log.debug("tenantId[%s]: getReportTrendVolumeNew() ", new Object[]{tenantId.toString()});
        log.debug("", new Object[0]);

        try {

            try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {

                String lvParams = " AND ";
                int lvIndex;
                boolean lvShouldUseProfiles = false;
                
                if (filterProfiles != null && filterProfiles.length() > 0) {
                    if (filterProfiles.getLong(0) > 0) {
                        lvShouldUseProfiles = true;
                    }
                }

                lvParams += Utilities.filterProfiles(filterProfiles, "socialitems");

                String lvQuery = "SELECT workedById, id, startTime, resDate - startTime AS slaTime, profileId AS profile FROM socialitems WHERE resDate > 0 AND tenantId = ? " + lvParams + " AND startTime BETWEEN ? AND ?";

                odbcAccess.CreatePrepareStatement(lvQuery);
                log.debug("  lvQuery [%s]", new Object[]{lvQuery});
                if (lvShouldUseProfiles) {
                    lvIndex = 2;
                    odbcAccess.SetField(1, tenantId);
                    for (int i = 0; i < filterProfiles.length(); i++) {
                        odbcAccess.SetField(lvIndex++, filterProfiles.getLong(i));
                    }
                    odbcAccess.SetField(lvIndex++, startDate);
                    odbcAccess.SetField(lvIndex++, endDate);
                } else {
                    odbcAccess.SetField(1, tenantId);
                    odbcAccess.SetField(2, -1);
                    odbcAccess.SetField(3, startDate);
                    odbcAccess.SetField(4, endDate);
                }

                log.debug("", new Object[0]);
                log.debug("tenantId[%s]:  getVolumeForPeriod - query [%s]", new Object[]{tenantId.toString(), lvQuery});
                log.debug("", new Object[0]);

                ResultSet r = odbcAccess.Select();

                long slaTime;
                long userid;
                SLAPercentage lvSlaPerct;
                while (r.next()) {
                    // check groups filtering
                    if (groupsMap != null) {
                        userid = r.getLong("workedById");
                        if (!groupsMap.containsKey(userid)) {
                            continue;
                        }
                    }
                    lvSlaPerct = this.profilesMap.get(r.getLong("profile"));
                    if (lvSlaPerct == null) {
                        continue;
                    }
                    slaTime = r.getLong("slaTime");
                    if (slaTime < 0) {
                        continue;
                    }
                    lvDataForSLA = new SLATotals();
                    lvDataForSLA.setStartTime(r.getLong("startTime"));
                    lvDataForSLA.setProfileSLA(lvSlaPerct.getProfileSla());
                    lvDataForSLA.setSlaTime(slaTime);

                    // Keyed by item id, so a repeated id keeps only the last row.
                    items.put(r.getString("id"), lvDataForSLA);

                }

                log.debug("", new Object[0]);

                // With no matching items an empty array is returned and no intervals are built.
                if (items.size() == 0) {
                    return lvArray;
                }

                log.debug("TOTAL: %s", new Object[]{items.size()});

                if (items == null || items.isEmpty()) {
                    return lvArray;
                }

            }

        } catch (DatabaseConnectionUnavailableException e) {
            // A lost connection returns an empty array below instead of empty intervals.
            log.exception(e, "Exception in database connection", new Object[0]);
            dbConnectionFailure = true;
        } catch (RuntimeException | SQLException e) {
            // Other failures are logged, and the items read before the failure are still bucketed.
            log.exception(e, "tenantId[%s]:  getReportTrendVolumeNew - EXCEPTION ", new Object[]{tenantId.toString()});
        }

        if (dbConnectionFailure) {
            return lvArray;
        }

        log.debug("", new Object[0]);
        log.debug("GENERATING INTERVALS", new Object[0]);

        // The interval code and timezone go along with the range, so the bucket boundaries are
        // worked out in IntervalTotals.
        IntervalTotals lvIntervalTotals = new IntervalTotals(startDate, endDate, intervals, timezone, IntervalTotals.FOR_SLA, numberOfIntervals);

        log.debug("", new Object[0]);
        log.debug("looping to add the items...", new Object[0]);
        log.debug("", new Object[0]);

        try {
            for (Map.Entry<String, SLATotals> item : items.entrySet()) {
                SLATotals lvItem = item.getValue();
                lvIntervalTotals.addItemForSLA(lvItem);
            }
        } catch (Exception e) {
            // An exception stops the loop, so later items are not added, yet the response is still
            // generated from those already added.
            log.exception(e, "Exception sending item to interval", new Object[0]);
        }

        return lvIntervalTotals.generateValuesResponseForSLAReport();
    }

    /**
     * Averages profilePercentage over all loaded profiles using integer division; for example 90,
     * 95 and 80 sum to 265, giving 88.
     */
    private long calculateSLAPercentage() {
        long lvRes = 0;
        try {
            for (Map.Entry<Long, SLAPercentage> entry : profilesMap.entrySet()) {
                try {
                    SLAPercentage lvSlaPercentage = entry.getValue();
                    lvRes += lvSlaPercentage.getProfilePercentage();
                } catch (Exception e) {
                }
            }
            // With no profiles the division throws and is caught, so 0 is returned; a null map
            // also yields 0.
            lvRes /= profilesMap.size();
        } catch (Exception e) {
        }
        return lvRes;
    }

    /**
     * Uses the profiles loaded by the last getData call on this instance and returns 0 if none
     * were loaded.
     */
    public int getSlaPercentage() {
        int lvRes = 0;
        try {
            lvRes = (int) this.calculateSLAPercentage();
        } catch (Exception e) {
            long longAux = this.calculateSLAPercentage();
            String aux = String.valueOf(longAux);
            lvRes = Integer.valueOf(aux);

        }
        return lvRes;
    }

}
