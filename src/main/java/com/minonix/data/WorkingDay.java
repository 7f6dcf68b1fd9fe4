/*
 * An immutable value of one day's start and end time, fixed by the constructor and read through
 * getters.
 */
package com.minonix.data;

/**
 * A tenant's working hours on one day of the week (tenantworkinghours row).
 */
public class WorkingDay
{
	private final int day;
	/**
	 * Hours and minutes are stored separately, as given; nothing checks their range or that the
	 * end comes after the start.
	 */
	private final int startHour;
	private final int startMin;
	private final int endHour;
	private final int endMin;

	public WorkingDay(int day, int startHour, int startMin, int endHour, int endMin)
	{
		this.day = day;
		this.startHour = startHour;
		this.startMin = startMin;
		this.endHour = endHour;
		this.endMin = endMin;
	}

	public int getDay()
	{
		return day;
	}

	public int getStartHour()
	{
		return startHour;
	}

	public int getStartMin()
	{
		return startMin;
	}

	public int getEndHour()
	{
		return endHour;
	}

	public int getEndMin()
	{
		return endMin;
	}
}
