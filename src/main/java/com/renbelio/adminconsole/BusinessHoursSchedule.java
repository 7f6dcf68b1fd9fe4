package com.renbelio.adminconsole;

import java.sql.Date;
import java.sql.Time;

/**
 * One businesshoursschedules row. Read and written as JSON by Gson, so the field names are the
 * JSON keys. An id of -1 marks a new schedule; an entry that carries nothing but its id asks for
 * that schedule to be deleted.
 */
public class BusinessHoursSchedule {

    private long id = -1;
    private Integer scheduleType;
    private Integer dayOfWeek;
    private Date fromDate;
    private Date toDate;
    private Time fromTime;
    private Time toTime;
    private String timeZone;

    /**
     * The id is not checked, so an entry carrying only an id, as in {"id":7}, returns true.
     * Setting any other field, even to an empty string, makes it false.
     */
    public boolean isOnlyId() {
        return scheduleType == null && dayOfWeek == null && fromDate == null && toDate == null
                && fromTime == null && toTime == null && timeZone == null;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * An absent scheduleType reads as 0, so this getter cannot tell a missing value from an
     * explicit 0. isOnlyId can.
     */
    public int getScheduleType() {
        return scheduleType == null ? 0 : scheduleType;
    }

    public void setScheduleType(int scheduleType) {
        this.scheduleType = scheduleType;
    }

    public Integer getDayOfWeek() {
        return dayOfWeek;
    }

    public void setDayOfWeek(Integer dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public Date getFromDate() {
        return fromDate;
    }

    public void setFromDate(Date fromDate) {
        this.fromDate = fromDate;
    }

    public Date getToDate() {
        return toDate;
    }

    public void setToDate(Date toDate) {
        this.toDate = toDate;
    }

    public Time getFromTime() {
        return fromTime;
    }

    public void setFromTime(Time fromTime) {
        this.fromTime = fromTime;
    }

    public Time getToTime() {
        return toTime;
    }

    public void setToTime(Time toTime) {
        this.toTime = toTime;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }
}
