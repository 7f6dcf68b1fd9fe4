/*
 * Builds per-group SLA timing figures for social items: queue, progress and handle times in
 * seconds. getGroupSLA calls getAvgQueueTimeForGroupWithWorkingHours, which fills the shared
 * mGroupSLAData map with one entry per profile. getGroupSLA then names each entry from the
 * tenant's group/profile map and merges entries with the same name into one JSON object per group.
 * Each elapsed time is the sum of two SLADuration calculations over the same interval, both given
 * the request's time zone.
 */
package com.renbelio.HFNReports;

import com.syratec.db.ODBCAccessFactory;
import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.json.JSONArray;
import org.json.JSONException;

public class GroupSLA {

  /**
   * Keyed by profile id in first-seen order. Entries persist for the life of the instance, so a
   * second getGroupSLA call adds to the totals already held.
   */
  Map<Long, GroupSLAData> mGroupSLAData = new LinkedHashMap<>();

  public JSONArray getGroupSLA(Long tenantId, Long profileId, Long groupId, Long startPeriod,
          Long endPeriod, boolean firstResolution, JSONArray filterProfiles, int mediaType,
          String timezone, JSONArray attributes, Map<String, Item> attrItems) {
    JSONArray lvArray = new JSONArray();
    LoggerI log = Log4jImp.getInstance();
    log.debug(
            "tenantId[%s]:  getGroupSLA  Profile[%s] groupId[%s] start[%s] end[%s] mediaType[%d]",
            tenantId.toString(), profileId.toString(), groupId.toString(), startPeriod.toString(),
            endPeriod.toString(), mediaType);

    String listOfUsers = null;

    // A group id of 0 or less means no user filter; otherwise the helper's user list is inserted
    // into the query text.
    if (groupId > 0) {
      listOfUsers = Utilities.getGroupUsers(tenantId, groupId);
    }

    Map<Long, String> lvMapGroupName = Utilities.getGroupsProfiles(tenantId);

    getAvgQueueTimeForGroupWithWorkingHours(tenantId, profileId, startPeriod, endPeriod, listOfUsers,
            firstResolution, filterProfiles, mediaType, timezone, attributes, attrItems);

    Map<String, GroupSLAData> lvGroupData = new LinkedHashMap<>();

    for (Map.Entry<Long, GroupSLAData> entry : mGroupSLAData.entrySet()) {
      GroupSLAData lvData = entry.getValue();

      // Profiles missing from the name map are labelled Unknown but keyed under null below, so all
      // such profiles merge into a single entry.
      String lvGroupName = lvMapGroupName.get(entry.getValue().getProfileId());

      if (lvGroupName != null) {
        lvData.setName(lvGroupName);
      } else {
        lvData.setName("Unknown");
      }

      // The first profile with a given name becomes that group's entry; later profiles with the
      // same name are merged into it.
      GroupSLAData lvFinalData = lvGroupData.get(lvGroupName);
      if (lvFinalData == null) {
        lvGroupData.put(lvGroupName, lvData);
      } else {
        lvFinalData.mergeData(lvData);
      }

    }

    for (Map.Entry<String, GroupSLAData> entry : lvGroupData.entrySet()) {
      lvArray.put(entry.getValue().toJSON());
    }

    return lvArray;
  }

  /**
   * Only adds to mGroupSLAData and returns nothing. Errors are logged rather than thrown, so after
   * a failure the map holds whatever rows were added before it.
   */
  void getAvgQueueTimeForGroupWithWorkingHours(Long tenantId, Long profileId, Long startPeriod,
          Long endPeriod, String listOfUsers, Boolean firstResolution, JSONArray filterProfiles,
          int mediaType, String timezone, JSONArray attributes, Map<String, Item> attrItems) {
    LoggerI log = Log4jImp.getInstance();
    log.debug(
            "tenantId[%s]:  getAvgQueueTimeForGroupWithWorkingHours  startPeriod[%s] endPeriod[%s] firstResolution[%s] mediaType[%d]",
            tenantId.toString(), startPeriod.toString(), endPeriod.toString(),
            firstResolution.toString(), mediaType);

    SLADuration sla = new SLADuration(tenantId);
    SLADuration secondSLA = new SLADuration(tenantId, true);
    String[] profileIds = null;

    Map<String, Item> items = new HashMap<>();
    boolean runWithAttributes = false;

    // Attribute filtering applies only to tenant ids 171 and 172, and only when attributes are
    // given. Preloaded attrItems are used if present; otherwise they are loaded.
    if (attributes != null && (tenantId == 171L || tenantId == 172L)){
      runWithAttributes = true;
      if (attrItems != null){
        items = attrItems;
      }else {
        items = Utilities.loadAttributes(tenantId, attributes);
      }
    }

    try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
      String lvParams = " AND ";

      boolean lvShouldUseProfiles = false;
      // Profile filtering is used only when the first element is positive. For example, [0, 5]
      // falls back to all profiles.
      if (filterProfiles != null && filterProfiles.length() > 0 && filterProfiles.getLong(0) > 0) {
        log.debug("tenantId[%s]:  getAvgQueueTimeForGroupWithWorkingHours Profiles[%s]",
                tenantId.toString(), filterProfiles);
        lvShouldUseProfiles = true;
        // Seeding with an always-false term lets every profile add an identical OR clause. Two
        // profiles give ( 1 = 2 OR socialitems.profileId = ? OR socialitems.profileId = ? ).
        lvParams += "( 1 = 2";
        for (int i = 0; i < filterProfiles.length(); i++) {
          lvParams += " OR socialitems.profileId = ? ";
        }
        lvParams += " )";
      } else {
        // Paired with the -1 bound below, this admits every profile id above -1.
        lvParams += " socialitems.profileId > ? ";
        log.debug("tenantId[%s]:  getAvgQueueTimeForGroupWithWorkingHours using All Profiles",
                tenantId.toString());
      }

      lvParams += Utilities.mediaTypeParam(mediaType);

      String lvUsersParam = "";

      // Without a group list, only items whose workedById is greater than 1 are counted.
      if (listOfUsers != null) {
        lvUsersParam = " socialitems.workedById in " + listOfUsers + " ";
      } else {
        lvUsersParam = " socialitems.workedById > 1 ";
      }

      String lvQuery;
      // With firstResolution the end time is the first reply time from firstresponse; otherwise it
      // is the item's resDate. The date range filters on whichever of these is used.
      if (firstResolution) {
        lvQuery
                = "SELECT socialitems.id, socialitems.profileId, socialitems.assignedTime, socialitems.startTime, socialitems.lastDispositionId, firstresponse.replyTime FROM socialitems LEFT JOIN firstresponse on socialitems.id = firstresponse.id WHERE socialitems.tenantId = ? AND  socialitems.wasResponded = 1  AND "
                + lvUsersParam + lvParams
                + " AND firstresponse.replyTime BETWEEN ? AND ? ";
      } else {
        lvQuery
                = "SELECT socialitems.id, profileId,assignedTime,startTime,lastDispositionId,resDate FROM socialitems WHERE tenantId = ? AND  wasResponded = 1 AND "
                + lvUsersParam + lvParams
                + " AND resDate BETWEEN ? AND ?";
      }

      odbcAccess.CreatePrepareStatement(lvQuery);

      // Parameters are bound in query order: tenant id first, then one per profile, then the
      // period start and end. With two profiles these take indexes 1, 2–3 and 4–5.
      if (lvShouldUseProfiles) {
        int lvIndex = 2;

        odbcAccess.SetField(1, tenantId);

        for (int i = 0; i < filterProfiles.length(); i++) {
          odbcAccess.SetField(lvIndex++, filterProfiles.getLong(i));
        }

        odbcAccess.SetField(lvIndex++, startPeriod);
        odbcAccess.SetField(lvIndex++, endPeriod);
      } else {

        odbcAccess.SetField(1, tenantId);
        odbcAccess.SetField(2, -1);
        odbcAccess.SetField(3, startPeriod);
        odbcAccess.SetField(4, endPeriod);
      }

      log.debug("tenantId[%s]:  getAvgQueueTimeForGroupWithWorkingHours - query [%s]",
              tenantId.toString(), lvQuery);

      ResultSet r = odbcAccess.Select();
      // Resolved once so every duration for this request uses the same time zone.
      DateTimeZone dtz = DateTimeZone.forID(timezone);
      while (r.next()) {
        try {
          String lvItemId = r.getString("id");
          // In attribute mode, items without a loaded attribute entry are skipped.
          if (runWithAttributes && items.get(lvItemId) == null){
            continue;
          }
          // Stored values are seconds and are scaled to milliseconds for DateTime. A NULL column
          // reads as 0, which keeps the item out of the checks below.
          Long lvAssignTime = r.getLong("assignedTime") * 1000;
          Long lvDispositionTime = r.getLong("lastDispositionId") * 1000;

          // Items that were never assigned count toward no total.
          if (lvAssignTime <= 0) {
            continue;
          }

          Long lvStartTime = r.getLong("startTime") * 1000;
          Long lvResolutionTime;
          if (firstResolution) {
            lvResolutionTime = r.getLong("replyTime") * 1000;
          } else {
            lvResolutionTime = r.getLong("resDate") * 1000;
          }
          // Differences greater than 2 weeks or without resolution are omitted
          if (lvResolutionTime > 0
                  && lvResolutionTime - lvStartTime <= 2 * 7 * 24 * 3600 * 1000
              && (lvStartTime <= 1384819200000L || lvStartTime >= 1384992000000L)
           && (lvResolutionTime <= 1384819200000L || lvResolutionTime >= 1384992000000L)) {
            // Rows pass only with a resolution time, a start-to-resolution gap of at most
            // 1,209,600,000 ms, and neither time strictly between the two fixed instants above.
            Long lvProfileId = r.getLong("profileId");
            GroupSLAData lvGroupData = mGroupSLAData.get(lvProfileId);
            if (lvGroupData == null) {
              lvGroupData = new GroupSLAData();
              lvGroupData.setProfileId(lvProfileId);
              mGroupSLAData.put(lvProfileId, lvGroupData);
            }

            DateTime fromDate = new DateTime(lvStartTime, dtz);
            DateTime toDate = new DateTime(lvAssignTime, dtz);
            Duration duration = null;
            Duration durationSecond = null;
            // Queue, progress and handle times are added only when the assignment falls between
            // start and resolution. In that case the item counter goes up once.
            if (lvAssignTime >= lvStartTime && lvAssignTime < lvResolutionTime) {
              duration = sla.calculateElapsedTime(fromDate, toDate, dtz);
              durationSecond = secondSLA.calculateElapsedTime(fromDate, toDate, dtz);

              lvGroupData.addItem();

              lvGroupData.addQueueTime(duration.getStandardSeconds() + durationSecond.getStandardSeconds());

              lvGroupData.checkIfMaxQueueTime(duration.getStandardSeconds() + durationSecond.getStandardSeconds());

              // Progress time runs from the assignment to the last disposition, if there is one
              if (lvDispositionTime > lvAssignTime) {
                fromDate = new DateTime(lvAssignTime, dtz);
                toDate = new DateTime(lvDispositionTime, dtz);
                duration = sla.calculateElapsedTime(fromDate, toDate, dtz);
                durationSecond = secondSLA.calculateElapsedTime(fromDate, toDate, dtz);

                lvGroupData.addProgressTime(duration.getStandardSeconds() + durationSecond.getStandardSeconds());

                lvGroupData.checkIfMaxProgressTime(duration.getStandardSeconds() + durationSecond.getStandardSeconds());
              }

              // Handle time covers the whole span from start to resolution, overlapping both queue
              // and progress time.
              fromDate = new DateTime(lvStartTime, dtz);
              toDate = new DateTime(lvResolutionTime, dtz);
              duration = sla.calculateElapsedTime(fromDate, toDate, dtz);
              durationSecond = secondSLA.calculateElapsedTime(fromDate, toDate, dtz);

              lvGroupData.addHandleTime(duration.getStandardSeconds() + durationSecond.getStandardSeconds());

              lvGroupData.checkIfMaxHandleTime(duration.getStandardSeconds() + durationSecond.getStandardSeconds());
            }
          }
        } catch (Exception ex) {
          // A bad row is logged and skipped, but totals already added for it before the failure
          // remain.
          log.exception(ex, "Exception parsing item from db");
        }
      }
    } catch (RuntimeException | SQLException e) {
      // Catching here also closes the connection via try-with-resources. The caller still gets the
      // groups built from rows read so far.
      log.exception(e, "tenantId[%s]:  getAvgQueueTime - EXCEPTION ", tenantId.toString());
    }
  }

}
