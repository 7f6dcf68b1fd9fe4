/*
 * Measures how much of the span between two instants falls inside a tenant's working hours,
 * leaving out holidays. A constructor loads the tenant's holiday dates and one of two working-hour
 * frames from the database into two maps. If no working-hour row was loaded, it treats every day
 * of the week as 00:00 to 23:59. calculateElapsedTime walks the span one calendar day at a time in
 * the caller's zone, asks getWorkingIntervalForDate for each day's window, trims the first and
 * last windows to the given instants, and sums the lengths.
 */
package com.renbelio.HFNReports;

import com.syratec.db.ODBCAccessFactory;
import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.Interval;

/**
 * A class for allowing weekly duty cycles, such as a 9-5 or a 5-8, etc.
 */
public class SLADuration {

    /**
     * UTC midnights of the tenant's holiday dates; a lookup must build the same UTC midnight to
     * match.
     */
    private Set<DateTime> mTenantHolidays;
    /**
     * Working window per day of week, keyed by WorkingDay.getDay(); lookups use Joda's day-of-week
     * numbers, 1 for Monday to 7 for Sunday.
     */
    private Map <Integer, WorkingDay> mTenantWorkingHours;


    /**
     * The loaders catch and log their own errors, so a failed query also leads to the default.
     * That default ends at 23:59, so a full day counts 1439 minutes, not 1440.
     */
    public SLADuration(Long tenantId) {
        mTenantHolidays = new HashSet<DateTime>();
        mTenantWorkingHours = new HashMap<>();
        loadTenantHolidaysFromDatabase(tenantId);
        loadTenantWorkingHours(tenantId);
        if (mTenantWorkingHours.isEmpty()) {
            for (int i = 1; i <= 7; i ++) {
                WorkingDay workDay = new WorkingDay(i,0,0,23,59);
                mTenantWorkingHours.put(workDay.getDay(), workDay);
            }
        }
    }

    /**
     * Any call to this overload, with true or false, loads the second working-hour frame instead
     * of the first.
     */
    public SLADuration(Long tenantId, boolean secondWorkingHours) {
        mTenantHolidays = new HashSet<DateTime>();
        mTenantWorkingHours = new HashMap<>();
        loadTenantHolidaysFromDatabase(tenantId);
        loadTenantWorkingHoursSecondFrame(tenantId);
        if (mTenantWorkingHours.isEmpty()) {
            for (int i = 1; i <= 7; i ++) {
                WorkingDay workDay = new WorkingDay(i,0,0,23,59);
                mTenantWorkingHours.put(workDay.getDay(), workDay);
            }
        }
    }

    public void loadTenantWorkingHours(Long tenantId){

        LoggerI log = Log4jImp.getInstance();

        // Rows are keyed by day, so a later row for the same day replaces an earlier one. On an
        // exception, rows already read stay in the map and the rest are skipped;
        // try-with-resources closes the database access either way.
        try(ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)){
            String lvQuery = "	SELECT day,startHour,startMin,endHour,endMin FROM tenantworkinghours WHERE tenantId = ?";
            odbcAccess.CreatePrepareStatement(lvQuery);
            odbcAccess.SetField(1,tenantId);
            ResultSet r = odbcAccess.Select();
            while(r.next()) {
                WorkingDay workDay = new WorkingDay( r.getInt("day"), r.getInt("startHour"), r.getInt("startMin"), r.getInt("endHour"), r.getInt("endMin"));
                mTenantWorkingHours.put(workDay.getDay(), workDay);

                log.debug("WORKINGHOURS:: day[%d]  Hour[%d] Min[%d] End Hour[%d] End Min[%d]", workDay.getDay(), workDay.getStartHour(), workDay.getStartMin(), workDay.getEndHour(), workDay.getEndMin());

            }
        } catch (Exception e){
            log.exception(e, "tenantId[%s]: SLADuration::loadTenantWorkingHours EXCEPTION select ", tenantId.toString());
        }
    }

    public void loadTenantWorkingHoursSecondFrame(Long tenantId){

        LoggerI log = Log4jImp.getInstance();

        try(ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)){
            String lvQuery = "	SELECT day2,startHour2,startMin2,endHour2,endMin2 FROM tenantworkinghours WHERE tenantId = ?";
            odbcAccess.CreatePrepareStatement(lvQuery);
            odbcAccess.SetField(1,tenantId);
            ResultSet r = odbcAccess.Select();
            while(r.next()) {
                WorkingDay workDay = new WorkingDay( r.getInt("day2"), r.getInt("startHour2"), r.getInt("startMin2"), r.getInt("endHour2"), r.getInt("endMin2"));
                mTenantWorkingHours.put(workDay.getDay(), workDay);

                log.debug("WORKINGHOURS:: day[%d]  Hour[%d] Min[%d] End Hour[%d] End Min[%d]", workDay.getDay(), workDay.getStartHour(), workDay.getStartMin(), workDay.getEndHour(), workDay.getEndMin());

            }
        } catch (Exception e){
            log.exception(e, "tenantId[%s]: SLADuration::loadTenantWorkingHoursSecondFrame EXCEPTION select ", tenantId.toString());
        }
    }

    public void loadTenantHolidaysFromDatabase(Long tenantId){

        LoggerI log = Log4jImp.getInstance();

        try(ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)){
            String lvQuery = "	SELECT holidayTime FROM tenantholidays WHERE tenantId = ?";
            odbcAccess.CreatePrepareStatement(lvQuery);
            odbcAccess.SetField(1,tenantId);
            ResultSet r = odbcAccess.Select();
            final DateTimeZone dtz = DateTimeZone.forID("UTC");
            while(r.next()) {
                // holidayTime is stored in epoch seconds, multiplied by 1000 to get milliseconds,
                // and truncated to UTC midnight. Joda DateTime equality also compares the zone, so
                // the holiday check looks up the UTC midnight of the same calendar date.
                mTenantHolidays.add(new DateTime(r.getLong("holidayTime") * 1000, dtz).withTimeAtStartOfDay());
            }
        } catch (Exception e){
            log.exception(e, "tenantId[%s]: SLADuration::loadTenantHolidaysFromDatabase EXCEPTION select ", tenantId.toString());
        }
    }

    /**
     * Sums working time from lastCalculated to now as seen in dtz. Example with dtz UTC and 09:00
     * to 17:00 on Monday and Tuesday: lastCalculated Monday 10:00 and now Tuesday 11:00 give 7h
     * for Monday plus 2h for Tuesday, 9h in all. If now falls before lastCalculated's day, the
     * loop never runs and the result is zero.
     */
    public Duration calculateElapsedTime(DateTime lastCalculated, DateTime now, DateTimeZone dtz) {

        // Converting to dtz before taking the start of day makes the walk follow calendar days in
        // the caller's zone, not in lastCalculated's own zone.
        DateTime dateBeingProcessed = new DateTime(lastCalculated, dtz).withTimeAtStartOfDay();
        Interval processingInterval = getEntireDayIntervalForDate(dateBeingProcessed);

        // A null argument gives a zero duration in Joda.
        Duration duration = new Duration(null);
        // isBefore(now) is true once the day's end is at or before now, so the walk runs up to and
        // including the day that contains now.
        while (processingInterval.contains(now) || processingInterval.isBefore(now)) {
            Interval workingHours = getWorkingIntervalForDate(dateBeingProcessed, dtz);

            // First day only: a window already under way at lastCalculated is cut to start there,
            // one already ended counts zero, and one starting later counts in full.
            if(processingInterval.contains(lastCalculated) && !workingHours.getStart().isAfter(lastCalculated)){
                if(workingHours.contains(lastCalculated)) {
                    workingHours = workingHours.withStart(lastCalculated);
                }
                else if(workingHours.getEnd().isBefore(lastCalculated) || workingHours.getEnd().isEqual(lastCalculated)){
                    workingHours = new Interval(lastCalculated, lastCalculated);
                }
            }

            // Last day only: a window not yet begun counts zero, one in progress is cut to end at
            // now, and one already ended counts in full.
            if(processingInterval.contains(now)){
                if(workingHours.getStart().isAfter(now)){
                    workingHours = new Interval(now, now);
                }
                else if(workingHours.contains(now)){
                    workingHours = workingHours.withEnd(now);
                }
                else if(workingHours.getEnd().isBefore(now)){
                }
            }

            duration = duration.plus(workingHours.toDuration());
            dateBeingProcessed = dateBeingProcessed.plusDays(1);
            processingInterval = getEntireDayIntervalForDate(dateBeingProcessed);
        }

        return duration;
    }

    /**
     * Spans one calendar day in start's zone, so across a daylight-saving change it lasts 23 or 25
     * hours.
     */
    private Interval getEntireDayIntervalForDate(DateTime start) {
        DateTime end = start.plusDays(1);
        return new Interval(start, end);
    }

    private Interval getWorkingIntervalForDate(DateTime start, DateTimeZone dtz) {

        if (mTenantWorkingHours.isEmpty()) {
            return getEntireDayIntervalForDate(start);
        }

        int dayOfWeek = start.getDayOfWeek();

        WorkingDay workingDay = mTenantWorkingHours.get(dayOfWeek);


        // The holiday key is the UTC midnight of start's calendar date in dtz, so holidays match
        // by date whatever the zone. A day with no WorkingDay entry, or a holiday, yields a
        // zero-length interval at the day's start.
        if (workingDay != null && !mTenantHolidays.contains(new DateTime(start.getYear(), start.getMonthOfYear(), start.getDayOfMonth(), 0, 0, 0, 0, DateTimeZone.UTC))) { // day of week is a working day and not a holiday
            // The window is built from the date fields in dtz; an end time earlier than the start
            // time makes the Interval constructor throw.
            DateTime startOfficeHours = new DateTime(start.getYear(), start.getMonthOfYear(), start.getDayOfMonth(), workingDay.getStartHour(),  workingDay.getStartMin(),0,0, dtz);
            DateTime endOfficeHours = new DateTime(start.getYear(), start.getMonthOfYear(), start.getDayOfMonth(), workingDay.getEndHour(),workingDay.getEndMin(),0,0, dtz);
            return new Interval(startOfficeHours, endOfficeHours);
        }
        else {
            return new Interval(start, start);}

    }
}
