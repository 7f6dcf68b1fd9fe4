/*
 * Holds business hours settings for a tenant or a profile. These are after-hours messages and
 * email switches for weekdays and special days, flags that choose global values, an all-day
 * switch, a time zone and a list of schedules. It is a plain bean with a getter and a setter per
 * field. Nothing here checks the values or links them to each other.
 */
package com.renbelio.adminconsole;

import java.util.ArrayList;
import java.util.List;

/**
 * The business hours of a tenant (profileId -1) or of one of its profiles: after-hours messages,
 * settings and schedules. Read and written as JSON by Gson, so the field names are the JSON keys.
 */
public class BusinessHoursDetail {

    /**
     * Defaults to -1 until setTenantId is called. It is a primitive long, so it can never be null.
     */
    private long tenantId = -1;
    /**
     * This is a boxed Long that starts at -1. Unlike tenantId it can be set to null, and code that
     * then unboxes getProfileId() into a long throws NullPointerException.
     */
    private Long profileId = -1L;
    private String weekdayAfterHoursMessage;
    private boolean weekdayEnableAfterHoursEmail;
    private String specialAfterHoursMessage;
    private boolean specialEnableAfterHoursEmail;
    /**
     * The four useGlobal flags are independent booleans, each false by default, and nothing here
     * enforces any combination of them.
     */
    private boolean useGlobalWeekdaySettings;
    private boolean useGlobalWeekdayMessage;
    private boolean useGlobalSpecialSettings;
    private boolean useGlobalSpecialMessage;
    private boolean allDay;
    private String timeZone;
    /**
     * Starts as an empty list, so getBusinessHoursSchedules returns an empty list rather than null
     * until a setter call replaces it.
     */
    private List<BusinessHoursSchedule> businessHoursSchedules = new ArrayList<>();

    public long getTenantId() {
        return tenantId;
    }

    public Long getProfileId() {
        return profileId;
    }

    public String getWeekdayAfterHoursMessage() {
        return weekdayAfterHoursMessage;
    }

    public boolean getWeekdayEnableAfterHoursEmail() {
        return weekdayEnableAfterHoursEmail;
    }

    public String getSpecialAfterHoursMessage() {
        return specialAfterHoursMessage;
    }

    public boolean getSpecialEnableAfterHoursEmail() {
        return specialEnableAfterHoursEmail;
    }

    public boolean getUseGlobalWeekdaySettings() {
        return useGlobalWeekdaySettings;
    }

    public boolean getUseGlobalWeekdayMessage() {
        return useGlobalWeekdayMessage;
    }

    public boolean getUseGlobalSpecialSettings() {
        return useGlobalSpecialSettings;
    }

    public boolean getUseGlobalSpecialMessage() {
        return useGlobalSpecialMessage;
    }

    public boolean getAllDay() {
        return allDay;
    }

    public String getTimeZone() {
        return timeZone;
    }

    /**
     * Returns the held list itself, so a caller that adds or removes schedules changes this object
     * directly.
     */
    public List<BusinessHoursSchedule> getBusinessHoursSchedules() {
        return businessHoursSchedules;
    }

    public void setTenantId(long tenantId) {
        this.tenantId = tenantId;
    }

    public void setProfileId(Long profileId) {
        this.profileId = profileId;
    }

    public void setWeekdayAfterHoursMessage(String weekdayAfterHoursMessage) {
        this.weekdayAfterHoursMessage = weekdayAfterHoursMessage;
    }

    public void setWeekdayEnableAfterHoursEmail(boolean weekdayEnableAfterHoursEmail) {
        this.weekdayEnableAfterHoursEmail = weekdayEnableAfterHoursEmail;
    }

    public void setSpecialAfterHoursMessage(String specialAfterHoursMessage) {
        this.specialAfterHoursMessage = specialAfterHoursMessage;
    }

    public void setSpecialEnableAfterHoursEmail(boolean specialEnableAfterHoursEmail) {
        this.specialEnableAfterHoursEmail = specialEnableAfterHoursEmail;
    }

    public void setUseGlobalWeekdaySettings(boolean useGlobalWeekdaySettings) {
        this.useGlobalWeekdaySettings = useGlobalWeekdaySettings;
    }

    public void setUseGlobalWeekdayMessage(boolean useGlobalWeekdayMessage) {
        this.useGlobalWeekdayMessage = useGlobalWeekdayMessage;
    }

    public void setUseGlobalSpecialSettings(boolean useGlobalSpecialSettings) {
        this.useGlobalSpecialSettings = useGlobalSpecialSettings;
    }

    public void setUseGlobalSpecialMessage(boolean useGlobalSpecialMessage) {
        this.useGlobalSpecialMessage = useGlobalSpecialMessage;
    }

    public void setAllDay(boolean allDay) {
        this.allDay = allDay;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    /**
     * Replaces the list reference without copying it. Passing null makes getBusinessHoursSchedules
     * return null afterwards.
     */
    public void setBusinessHoursSchedules(List<BusinessHoursSchedule> businessHoursSchedules) {
        this.businessHoursSchedules = businessHoursSchedules;
    }
}
