package com.minonix.data;

import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.Interval;

/**
 * Measures elapsed time counting only each day's configured working window, with holidays
 * contributing zero.
 */
public class SLADuration
{
	private Set<DateTime> mTenantHolidays = new HashSet<DateTime>();
	private Map<Integer, WorkingDay> mTenantWorkingHours = new HashMap<Integer, WorkingDay>();

	/**
	 * Null arguments are replaced with empty collections, and an empty hours map is filled with
	 * all-day defaults.
	 */
	public SLADuration(Set<DateTime> i_TenantHolidays, Map<Integer, WorkingDay> i_TenantWorkingHours)
	{
		mTenantHolidays = i_TenantHolidays;
		mTenantWorkingHours = i_TenantWorkingHours;
		loadDefaultHours();

	}

	/**
	 * If either load returns null (no connection or query failure) the defaults below apply
	 * instead.
	 */
	public SLADuration(Long tenantId)
	{
		mTenantHolidays = loadTenantHolidaysFromDatabase(tenantId);
		mTenantWorkingHours = loadTenantWorkingHours(tenantId);
		loadDefaultHours();

	}

	// -------------------------------------------------------------------------------------------------------
	public void loadDefaultHours()
	{
		if (mTenantHolidays == null)
			mTenantHolidays = new HashSet<DateTime>();
		if (mTenantWorkingHours == null)
			mTenantWorkingHours = new HashMap<Integer, WorkingDay>();

		// Defaults are added only when no working hours exist, so a tenant with even one
		// configured day gets no defaults for the other days.
		if (!mTenantWorkingHours.isEmpty())
			return;

		// ADD DEFAULT FOR ALL DAYS: starting at 00:00 and ending at 23:59
		for (int i = DateTimeConstants.MONDAY; i <= DateTimeConstants.SUNDAY; i++)
		{
			// Ends at 23:59, so each default day counts 23h59m, not a full 24 hours.
			WorkingDay day = new WorkingDay(i, 0, 0, 23, 59);
			mTenantWorkingHours.put(day.getDay(), day);
		}
	}

	// -------------------------------------------------------------------------------------------------------
	public static Map<Integer, WorkingDay> loadTenantWorkingHours(Long tenantId)
	{
		LoggerI logger = Log4jImp.getInstance();
		// -------------
		ODBCAccess dbManager = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (dbManager == null)
			return null;

		Map<Integer, WorkingDay> tenantWorkingDays = new HashMap<Integer, WorkingDay>();
		try
		{
			dbManager.CreatePrepareStatement("\tSELECT day,startHour,startMin,endHour,endMin" + " FROM tenantworkinghours"
					+ " WHERE tenantId = ?");
			dbManager.SetField(1, tenantId);

			ResultSet results = dbManager.Select();

			while (results.next())
			{
				WorkingDay d = new WorkingDay(results.getInt("day"), results.getInt("startHour"), results.getInt("startMin"), results.getInt("endHour"), results.getInt("endMin"));
				// A repeated day value overwrites the earlier row for that weekday.
				tenantWorkingDays.put(d.getDay(), d);

				logger.debug("WORKINGHOURS:: day[%d]  Hour[%d] Min[%d] End Hour[%d] End Min[%d]", d.getDay(), d.getStartHour(), d.getStartMin(), d.getEndHour(), d.getEndMin());
			}

		} catch (Exception e)
		{
			logger.exception(e, "tenantId[%s]: SLADuration::loadTenantWorkingHours EXCEPTION select ", tenantId.toString());
			// Any failure returns null, discarding rows read so far.
			return null;
		} finally
		{
			dbManager.Disconnect();
		}

		return tenantWorkingDays;
	}

	// -------------------------------------------------------------------------------------------------------
	public static Set<DateTime> loadTenantHolidaysFromDatabase(Long tenantId)
	{
		LoggerI logger = Log4jImp.getInstance();
		// -------------
		ODBCAccess dbManager = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (dbManager == null)
			return null;

		Set<DateTime> holidays = new HashSet<DateTime>();
		try
		{
			dbManager.CreatePrepareStatement("\tSELECT holidayTime" + " FROM tenantholidays" + " WHERE tenantId = ?");
			dbManager.SetField(1, tenantId);

			ResultSet results = dbManager.Select();
			DateTimeZone tzUTC = DateTimeZone.forID("UTC");

			while (results.next())
			{
				// holidayTime is read as seconds since the epoch, hence the multiplication by 1000
				// for Joda milliseconds.
				DateTime d = new DateTime(1000L * results.getLong("holidayTime"), tzUTC);
				// Truncated in UTC; getWorkingIntervalForDate looks up the UTC midnight of its date.
				d = d.withTimeAtStartOfDay();
				// holidays are stored as the start of the day in UTC
				holidays.add(d);
			}

		} catch (Exception e)
		{
			logger.exception(e, "tenantId[%s]: SLADuration::loadTenantHolidaysFromDatabase EXCEPTION select ", tenantId.toString());
			return null;
		} finally
		{
			dbManager.Disconnect();
		}

		return holidays;
	}

	// -------------------------------------------------------------------------------------------------------
	public Duration calculateElapsedTime(Timestamp i_StartDate, Timestamp i_EndDate, DateTimeZone i_tz)
	{
		// The Timestamps are converted into the given zone before the interval arithmetic.
		return calculateElapsedTime(new DateTime(i_StartDate, i_tz), new DateTime(i_EndDate, i_tz), i_tz);
	}

	// -------------------------------------------------------------------------------------------------------
	/**
	 * Calculate the duration between start and end date taking into considerations the following: 1- Date hours are constrained to be in the window set by the [start hour,
	 * and end time] that has been set by the tenant 2- Dates that have been set as holidays are not included as a candidate to have duration time added to them.
	 */
	public Duration calculateElapsedTime(DateTime i_StartTimeUTC, DateTime i_EndTimeUTC, DateTimeZone i_tz)
	{

		// start counting from the beginning of the day containing the start time
		DateTime processStartDay = new DateTime(i_StartTimeUTC, i_tz).withTimeAtStartOfDay();
		// Days are walked in i_tz, so a day may be 23 or 25 hours long across a DST change.
		Interval dayInterval = getEntireDayIntervalForDate(processStartDay);
		// Duration(null) is zero length.
		Duration duration = new Duration(null);
		// iterate over all days in between the start date and the end date,
		// then step to next day until we reach a day that is after our end date
		while (dayInterval.contains(i_EndTimeUTC) || dayInterval.isBefore(i_EndTimeUTC))
		{
			// get the working hours interval for this day. SLADuration is
			// constrained to happen within the interval [startHour, endHour]
			Interval workingDayInterval = getWorkingIntervalForDate(processStartDay, i_tz);
			// on the day containing the start time, clip the working interval to it
			if (dayInterval.contains(i_StartTimeUTC))
			{
				// if the start time is at or after the working interval's start
				// then constrain the interval to the start time.
				if (!workingDayInterval.getStart().isAfter(i_StartTimeUTC))
				{
					// Interval contains is half-open, so a start exactly at the window end falls
					// through to the branch below.
					if (workingDayInterval.contains(i_StartTimeUTC))
					{
						// shift start of interval to begin from startTime
						workingDayInterval = workingDayInterval.withStart(i_StartTimeUTC);
					} else if (workingDayInterval.getEnd().isBefore(i_StartTimeUTC) || workingDayInterval.getEnd().isEqual(i_StartTimeUTC))
					{
						// Start at or after the window end: nothing on this day counts.
						workingDayInterval = new Interval(i_StartTimeUTC, i_StartTimeUTC);
					}
				}
			}
			// if this is the last day, then we might need to adjust it
			if (dayInterval.contains(i_EndTimeUTC))
			{
				// if calculation end time is after workingDayInterval's start
				// then constrain it to end time.
				if (workingDayInterval.getStart().isAfter(i_EndTimeUTC))
				{
					// then this working day was totally after the end time, so
					// nothing of it counts
					workingDayInterval = new Interval(i_EndTimeUTC, i_EndTimeUTC);
				} else
				{
					// An end exactly at the window end is not contained and leaves the full
					// window, which is the same length.
					if (workingDayInterval.contains(i_EndTimeUTC))
					{
						// shift end of interval to be ended by endTime
						workingDayInterval = workingDayInterval.withEnd(i_EndTimeUTC);
					} else if (workingDayInterval.getEnd().isBefore(i_EndTimeUTC))
					{
						// in this case, it isn't required to change the interval
					}
				}

			}

			// Example: window 09:00-17:00, start 10:00 and end 15:00 on one day adds 5 hours.
			duration = duration.plus(workingDayInterval.toDuration());
			processStartDay = processStartDay.plusDays(1);
			dayInterval = getEntireDayIntervalForDate(processStartDay);
		}

		return duration;
	}

	// -------------------------------------------------------------------------------------------------------
	private Interval getEntireDayIntervalForDate(DateTime pday)
	{
		// plusDays keeps the wall-clock time, so the interval spans one calendar day in pday's
		// zone.
		DateTime dayEnd = pday.plusDays(1);
		return new Interval(pday, dayEnd);
	}

	// -------------------------------------------------------------------------------------------------------
	private Interval getWorkingIntervalForDate(DateTime pday, DateTimeZone i_tz)
	{
		// Never true after construction, since loadDefaultHours fills an empty map.
		if (mTenantWorkingHours.isEmpty())
		{
			return getEntireDayIntervalForDate(pday);
		}

		// Joda day of week: 1 is Monday, 7 is Sunday, matching the map keys.
		int day = pday.getDayOfWeek();
		WorkingDay workingHours = mTenantWorkingHours.get(day);
		// no working hours for this weekday or a holiday: empty interval
		if (workingHours == null || mTenantHolidays.contains(new DateTime(pday.getYear(), pday.getMonthOfYear(), pday.getDayOfMonth(), 0, 0, 0, 0, DateTimeZone.UTC)))
		{
			// Zero-length interval so the day adds no time.
			return new Interval(pday, pday);
		} else
		{// construct a correct interval from the sent date
			// An end time before the start time makes the Interval constructor throw.
			DateTime dayStart = new DateTime(pday.getYear(), pday.getMonthOfYear(), pday.getDayOfMonth(), workingHours.getStartHour(), workingHours.getStartMin(), 0, 0, i_tz);

			DateTime dayEnd = new DateTime(pday.getYear(), pday.getMonthOfYear(), pday.getDayOfMonth(), workingHours.getEndHour(), workingHours.getEndMin(), 0, 0, i_tz);

			return new Interval(dayStart, dayEnd);
		}
	}

}
