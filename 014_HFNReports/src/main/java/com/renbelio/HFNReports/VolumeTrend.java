/*
 * Counts stored items per time slice and splits them into positive, neutral and negative
 * sentiment, reading the socialitems or volumeReports tables through ODBCAccess and turning each
 * slice into JSON through VolumeTrendData. getVolumeTotals fixes a current window and a history
 * window just before it, then cuts the current window into either fixed steps or calendar months.
 * It asks getVolumeForPeriod for each slice, and that method picks the table and the query by
 * tenant and by attribute filter. getDashboardTrendVolume and getReportTrendVolume instead run one
 * grouped query and append their slices to the shared mArrayResults. Every series method adds into
 * or overwrites the instance's running totals, so the getters report the totals left by the series
 * calls made on that instance.
 */
package com.renbelio.HFNReports;

import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;

/**
 * One instance holds the running totals of the series calls made on it. A second series call on
 * the same instance adds on top of what the first left, and on some paths replaces it.
 */
public class VolumeTrend 
{
	/**
	 * Output array that getDashboardTrendVolume and getReportTrendVolume append to. The other
	 * builders return a fresh array, but they hand this one back on early exits, so it is empty
	 * there unless an earlier call on the instance filled it.
	 */
	JSONArray mArrayResults = new JSONArray();	
	/**
	 * Sum of notReviewed over every slice added so far; getTotalNotReviewed returns it.
	 */
	int mTotalNotReviewed = 0;
	/**
	 * Total of the current window. The per-slice methods add each slice's total to it, while the
	 * item-based methods replace it with the number of distinct items.
	 */
	int mCurrentTotals = 0;
	/**
	 * Count for the comparison window that precedes the current one; isTrendUp and getPerDiff
	 * weigh mCurrentTotals against it.
	 */
	int mHistoryTotals = 0;
	
	/**
	 * Cuts the window into calendar months of the given zone, walking back from periodEndTime in
	 * epoch seconds. The first slice runs from the first of the current month to the end time, and
	 * each later slice covers the whole month before. Example: an end time on March 15 with three
	 * intervals gives March 1 to the 15th, February 1 to March 1 and January 1 to February 1,
	 * returned oldest first.
	 */
	private JSONArray getWorkloadSummaryMonthlyTotals(Long tenantId, JSONArray filterProfiles, Long clusterId, int numberOfIntervals, Long periodEndTime,
			int filterDataIntervals, JSONArray attributes, String timezone, int mediaType)
	{		
		Long lvPeriodEndTime = periodEndTime;
		Calendar lvCal = Calendar.getInstance(TimeZone.getTimeZone(timezone));
		// The end time is in seconds, while Calendar works in milliseconds.
		Long lvTimeInMill = lvPeriodEndTime * 1000;
		lvCal.setTimeInMillis(lvTimeInMill);
		int currentMonth = lvCal.get(Calendar.MONTH);
		int currentYear = lvCal.get(Calendar.YEAR);
		List<VolumeTrendData> lvListOfTotals = new LinkedList<VolumeTrendData>();
	
		Long lvPeriodStartTime = lvPeriodEndTime;
		
		for (int i = numberOfIntervals; i >= 1; --i)	
		{
			// Each slice ends where the previous, later slice started, so the slices touch without
			// gaps.
			lvPeriodEndTime = lvPeriodStartTime;
			// Get total in this slice
	        lvCal.clear();
	        lvCal.set(currentYear, currentMonth, 1);
	        lvPeriodStartTime = lvCal.getTimeInMillis() / 1000;
	        VolumeTrendData lvData = getVolumeForPeriod(tenantId, filterProfiles, clusterId, lvPeriodStartTime, lvPeriodEndTime,
	        							attributes, mediaType, null);
	        // Every path of getVolumeForPeriod returns an object, so each interval is counted and
	        // the month steps back on every pass.
	        if (lvData != null)
	        {       	
	        	mTotalNotReviewed += lvData.getNotReviewed();
	        	mCurrentTotals += lvData.getTotal();
	        	// Calendar.MONTH is zero-based, so the label is looked up with 0 for January.
	        	String lvTime = Utilities.getMonthdisplay(currentMonth);		
				lvData.setId(lvTime);
	        	lvListOfTotals.add(lvData);	
	        	// Stepping back from January (0) wraps to December (11) of the previous year.
	        	currentMonth = currentMonth - 1 ;
				if(currentMonth < 0)
				{ 
					currentMonth = 11;
					currentYear = currentYear - 1;
				}							
	        }
		}
		JSONArray lvArray = new JSONArray();
		// The slices were collected newest first, so reading the list backwards puts the oldest
		// month first in the JSON array.
		for (int i = lvListOfTotals.size() - 1; i >= 0; --i)
			lvArray.put(lvListOfTotals.get(i).toJSON());											
		return lvArray;
	}
	
	/**
	 * Splits the window into numberOfIntervals fixed slices of intervalInSec seconds, ending at
	 * pEndTime and walking backwards, and counts each one with getVolumeForPeriod. Example:
	 * pEndTime 36000, intervalInSec 900 and three intervals give 35100–36000, 34200–35100 and
	 * 33300–34200. They come out oldest first, each labelled by getLabel.
	 */
	private JSONArray getVolumeTotalsMinutes(Long tenantId, Long pStartTime, Long pEndTime, JSONArray filterProfiles, Long clusterId, int numberOfIntervals,
			int intervalInSec, int filterDataIntervals, JSONArray attributes, String timezone, int mediaType, int pHistoryTotals)
	{			
		int lvIntervalInSec = 900;	
		if (filterDataIntervals == 2)
			lvIntervalInSec = 1800;
		if (filterDataIntervals == 3)
			lvIntervalInSec = 3600;
		if (filterDataIntervals == 4)
			lvIntervalInSec = 86400;
		if (filterDataIntervals == 5)
			lvIntervalInSec = 604800;
		// Stores the history total the caller already computed, so the trend getters compare
		// against it.
		mHistoryTotals = pHistoryTotals;
		// One calendar serves every slice; getLabel clears and resets it each time.
		Calendar lvCal = Calendar.getInstance(TimeZone.getTimeZone(timezone));		
		List<VolumeTrendData> lvListOfTotals = new LinkedList<VolumeTrendData>();		
	
		Long lvPeriodEndTime = pEndTime;
		Long lvPeriodStartTime = lvPeriodEndTime;
		
		for (int i = numberOfIntervals; i >= 1; --i)	
		{
			lvPeriodEndTime = lvPeriodStartTime;
			// Each slice ends where the later one began, so consecutive slices share a boundary
			// second.
			lvPeriodStartTime = lvPeriodEndTime - intervalInSec;
			VolumeTrendData lvData = getVolumeForPeriod(tenantId, filterProfiles, clusterId, lvPeriodStartTime, lvPeriodEndTime,
											 attributes, mediaType, null);
			if (lvData != null)
	        {
	        	mTotalNotReviewed += lvData.getNotReviewed();
	        	mCurrentTotals += lvData.getTotal();
	        	// The label is derived from the slice's end time, not from its start.
	        	String lvTime = getLabel(filterDataIntervals, lvCal, lvPeriodEndTime);		
				lvData.setId(lvTime);
	        	lvListOfTotals.add(lvData);	    
	        }			
		}
		JSONArray lvArray = new JSONArray();
		// Reverse the newest-first list so the JSON array runs from oldest to newest.
		for (int i = lvListOfTotals.size() - 1; i >= 0; --i)
			lvArray.put(lvListOfTotals.get(i).toJSON());						
		return lvArray;							
	}

	/**
	 * Formats a slice label in the calendar's zone: MM/dd for daily (4), "Week n" for weekly (5)
	 * and HH:mm for every other setting.
	 */
	private String getLabel(int filterDataIntervals, Calendar lvCal, Long lvPeriodEndTime) 
	{
		String lvTime;
		// Daily and weekly labels read one second before the end, so a slice that ends exactly at
		// 00:00 is named after the day it covers (23:59:59 of that day) rather than the next one.
		// Shorter slices are labelled by their end time as is.
		Long lvTimeInMill = (lvPeriodEndTime - 1) * 1000;
		if (filterDataIntervals != 4 && filterDataIntervals != 5)
			lvTimeInMill = lvPeriodEndTime * 1000;
	
		lvCal.clear();
		lvCal.setTimeInMillis(lvTimeInMill);
					
		switch (filterDataIntervals)
		{
			case 4:				
				int lvMonth = lvCal.get(Calendar.MONTH) + 1;
				int lvDay = lvCal.get(Calendar.DAY_OF_MONTH);
				// Month and day are zero-padded by hand: month 3 and day 7 give 03/07.
				lvTime = (lvMonth < 10 ? "0" : "") + lvMonth + "/" + (lvDay < 10 ? "0" : "") + lvDay;
				break;
			case 5:
				// WEEK_OF_YEAR follows the calendar's locale rules for the first day of the week
				// and the first week of the year.
				int weekOfYEar = lvCal.get(Calendar.WEEK_OF_YEAR);
				lvTime = "Week " + weekOfYEar;
				break;
			default:				
				int hourOfDay = lvCal.get(Calendar.HOUR_OF_DAY);
				int min = lvCal.get(Calendar.MINUTE);						
				// The ##00 pattern pads to at least two digits, so hour 9 and minute 5 give 09:05.
				DecimalFormat decimalFormatter = new DecimalFormat("##00");			
				lvTime = decimalFormatter.format(hourOfDay) + ":" + decimalFormatter.format(min);
				break;		
		}
		return lvTime;
	}

	/**
	 * Loads every matching volumeReports row as an Item keyed by interactionid and passes the
	 * items through Utilities.loadItemsWithAttributes. IntervalTotals then buckets the remaining
	 * items by their startTime and returns the sentiment series. mCurrentTotals becomes the item
	 * count after that step.
	 */
	private JSONArray getReportTrendVolumeWithAttr(Long tenantId, JSONArray filterProfiles, Long lvStartTime, Long lvEndTime,
			int intervals, Long clusterId, JSONArray attributes, int mediaType, String timezone, int numberOfIntervals)
	{
		LoggerI log = Log4jImp.getInstance();
		Map<String, Item> items = new HashMap<String, Item>();
		log.debug("tenantId[%s]: getReportTrendVolumeWithAttr() ", tenantId.toString());
		ODBCAccess odbcAccess = new ODBCAccess();
		// If the connection fails, nothing is queried and the shared result array is returned as
		// it stands.
		if (!odbcAccess.ConnectToContext(Reports.mODBCContext)) 	
			return mArrayResults;
		
		try 
		{
			// Filters
			String lvParams = " AND ";					
			boolean lvShouldUseProfiles = false;
			// Profile ids are bound one by one only when the first id is positive; otherwise a
			// single -1 takes the profile placeholder.
			if (filterProfiles != null && filterProfiles.length() > 0 && filterProfiles.getLong(0) > 0)
				lvShouldUseProfiles = true;
			// The binding below expects this profile filter to hold one placeholder per profile in
			// the first case and exactly one in the other, and expects the media-type filter to
			// add none.
			lvParams = lvParams + Utilities.filterProfiles(filterProfiles, "volumeReports");		
			lvParams = lvParams + Utilities.mediaTypeParamVolumeReports(mediaType);
			// With no cluster given, the clusterId value itself is bound to clusterId > ?, so 0
			// selects every row with a positive cluster id.
			if (clusterId > 0)
				lvParams = lvParams + " AND clusterId = ?";
			else
				lvParams = lvParams + "  AND clusterId > ?";
			
			// Query
			String lvQuery = "SELECT interactionid, manualSentiment, sentimentScore, startTime FROM volumeReports ";
			// Tenant, profiles and cluster are bound as parameters. The time bounds are numbers
			// placed straight into the text, and BETWEEN includes both ends.
			lvQuery = lvQuery + " WHERE tenantId = ? " + lvParams +
					  " AND datepublished BETWEEN " + lvStartTime + " AND "  + lvEndTime;
			
			odbcAccess.CreatePrepareStatement(lvQuery); 			
			if (lvShouldUseProfiles)
			{
				int lvIndex = 2;
				odbcAccess.SetField(1, tenantId);
				for (int i = 0; i < filterProfiles.length(); ++i)			
					odbcAccess.SetField(lvIndex++, Long.valueOf(filterProfiles.getLong(i)));			
				odbcAccess.SetField(lvIndex++, clusterId);
			}
			else
			{
				odbcAccess.SetField(1, tenantId);
				odbcAccess.SetField(2, -1);
				odbcAccess.SetField(3, clusterId);
			}
	
			log.debug("tenantId[%s]:  getReportTrendVolumeWithAttr - query [%s]", tenantId.toString(), lvQuery);
			ResultSet r = odbcAccess.Select();
			while (r.next())
			{
				try
				{
					Item lvItem =  new Item();									
					lvItem.setId(r.getString("interactionid"));			
					// A manualSentiment of -2 defers to sentimentScore; a manual value of 1, -1 or
					// 0 decides by itself. A row that matches none of the three cases keeps the
					// Item's default sentiment.
					if (r.getDouble("manualSentiment") == 1.0 || (r.getDouble("manualSentiment") == -2.0 &&  r.getDouble("sentimentScore") == 1.0))
						lvItem.setSentiment(1.0);

					if (r.getDouble("manualSentiment") == -1.0 || (r.getDouble("manualSentiment") == -2.0 &&  r.getDouble("sentimentScore") == -1.0))
						lvItem.setSentiment(-1.0);

					if (r.getDouble("manualSentiment") == 0.0 || (r.getDouble("manualSentiment") == -2.0 &&  r.getDouble("sentimentScore") == 0.0))
						lvItem.setSentiment(0.0);
					
					lvItem.setStartTime(r.getLong("startTime"));
					// The map is keyed by interactionid, so a repeated id keeps only the last row
					// read.
					items.put(lvItem.getId(), lvItem);
				}
				catch (Exception ex)
				{
					// A row that fails to read is skipped, and the remaining rows are still
					// loaded.
					continue;
				}
			}					
			log.debug("", new Object[0]);
			log.debug(" getReportTrendVolumeWithAttr - TOTAL ITEMS WITH NO ATTRS %s", items.size());
			log.debug("", new Object[0]);
			
			// With no rows, the attribute lookup and the interval generation are both skipped.
			if (items.size() == 0)
				return mArrayResults;
			
			Map<String, Item> attrItems = Utilities.loadAttributes(tenantId, attributes);
			// The attribute map is loaded here on every call, whereas
			// getVolumeForPeriodVolumeReportsTableAttr can reuse a map from its caller.
			items = Utilities.loadItemsWithAttributes(items, attrItems, false);			
			log.debug("TOTAL: %s", items.size());			
			if ((items == null) || (items.isEmpty()))
				return mArrayResults;			
		} 
		catch (Exception ex)
		{
			// After an exception, the method still goes on to build intervals from whatever items
			// were collected.
			log.exception(ex, "tenantId[%s]:  getVolumeForPeriodVolumeReportsTable - EXCEPTION ", tenantId.toString());
		} 
		finally {
			odbcAccess.Disconnect();
		}
				
		log.debug("", new Object[0]);
		log.debug("GENERATING INTERVALS", new Object[0]);
		log.debug("", new Object[0]);
		// IntervalTotals receives the window, the interval setting, the zone and the interval
		// count and does the slicing itself; this class only feeds it items.
		IntervalTotals lvIntervalTotals = new IntervalTotals (lvStartTime, lvEndTime, intervals, timezone, IntervalTotals.FOR_SENTIMENT, numberOfIntervals);
		try
		{
			for(Map.Entry<String, Item> item: items.entrySet())
			{
				Item lvItem = item.getValue();				
				lvIntervalTotals.addItemToIntervalForVolumeReport(lvItem);
			}
		}
		catch(Exception ex) 
		{
			log.exception(ex, "Exception sending item to interval", new Object[0]);
		}
		// The current total becomes the distinct item count, replacing anything the per-slice
		// paths had summed.
		mCurrentTotals = items.size();		
		return lvIntervalTotals.generateValuesResponseForVolumeReport();	
	}
	
	/**
	 * Entry point for admin and exec reports. It derives the current window from endDate and the
	 * interval setting, and stores the total of a comparison window just before it in
	 * mHistoryTotals. It then builds the series with fixed-size slices for settings 1 to 5, or
	 * with calendar months for any other setting.
	 */
	public JSONArray getVolumeTotals(Long tenantId, Long endDate, int filterDataIntervals, JSONArray filterProfiles, Long clusterId,
			int numberOfIntervals, JSONArray attributes,
			String profiles, String timezone, int mediaType, long historyTimeDiff, Map<String, Item> attrItems, Long execStartTime)
	{
		LoggerI log = Log4jImp.getInstance();
		Long lvEndTime =  endDate;
		// 15 min interval
		int lvIntervalInSec = 900;			
		if (filterDataIntervals == 2) // 30 min
			lvIntervalInSec = 1800;
		if (filterDataIntervals == 3) // 1 hour
			lvIntervalInSec = 3600;
		if (filterDataIntervals == 4) // 1 Day
			lvIntervalInSec = 86400;
		if (filterDataIntervals == 5) // 1 Week
			lvIntervalInSec = 604800;
		if (filterDataIntervals == 6) // Monthly
			lvIntervalInSec = 2678400;
		
		// Example: hourly slices (3600) with 24 intervals and an end time of 100000 give a start
		// of 13600.
		Long lvStartTime = lvEndTime - (lvIntervalInSec * numberOfIntervals);
		// An exec report supplies its own start, which replaces the computed one, and the history
		// window is then sized from it.
		if (execStartTime != null)
		{
			lvStartTime = execStartTime;
			log.debug("", new Object[0]);
			log.debug("  Exec Report, startTime is %s", execStartTime.toString());
		}
		
		log.debug("", new Object[0]);
		log.debug("VOLUME TREND Admin Report::  startTime [%s] endTime[%s] timzone[%s] filterDataIntervals[%d] mediaType[%d] historyTimeDiff[%d]", 
						lvStartTime.toString(), endDate.toString(), timezone, filterDataIntervals, mediaType, historyTimeDiff);
		// historyTimeDiff is in days; 7 gives a history window of 604800 seconds.
		Long lvDiffTime = historyTimeDiff * 86400;
		// Zero means a history window as long as the current one, placed directly before it.
		// Example: a current window from 200000 to 286400 is compared with 113600 to 200000.
		if (historyTimeDiff == 0)
			lvDiffTime = lvEndTime - lvStartTime; 
		// History data		
		Long lvEndHistoryTime = lvStartTime;
		Long lvStartHistoryTime =  lvEndHistoryTime - lvDiffTime;
		log.debug("VOLUME TREND History totals  start History [%s] end History [%s]", lvStartHistoryTime.toString(), lvEndHistoryTime.toString());
		// attrItems is used only on the volumeReports attribute path, where it spares reloading
		// the attribute map.
		VolumeTrendData lvData = getVolumeForPeriod(tenantId, filterProfiles, clusterId, lvStartHistoryTime, lvEndHistoryTime, attributes,mediaType, attrItems);
		mHistoryTotals = lvData.getTotal();
		log.debug("-> mHistoryTotals %s", mHistoryTotals);
		
		log.debug("", new Object[0]);
		log.debug("Starting report data", new Object[0]);
		log.debug("", new Object[0]);
		// Only the fixed-step path takes lvStartTime; the monthly path counts back from lvEndTime
		// by calendar months.
		if (filterDataIntervals == 1 || filterDataIntervals == 2 || filterDataIntervals == 3 || filterDataIntervals == 4 || filterDataIntervals == 5)
			return getVolumeTotalsMinutes(tenantId, lvStartTime, lvEndTime, filterProfiles, clusterId, numberOfIntervals, lvIntervalInSec, filterDataIntervals, attributes, timezone, mediaType, mHistoryTotals);				
		else
		{
			return getWorkloadSummaryMonthlyTotals(tenantId, filterProfiles, clusterId, numberOfIntervals, lvEndTime, filterDataIntervals, attributes, timezone, mediaType);
		}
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
		
		return false;
	}
	
	/**
	 * The percentage change between the current and history totals is computed by Utilities; this
	 * method only logs the two inputs first.
	 */
	public int getPerDiff()
	{
		LoggerI log = Log4jImp.getInstance();	
		log.debug("", new Object[0]);
		log.debug("VolumeTrend:: getPerDiff mCurrentTotals[%d] mHistoryTotals[%d]", mCurrentTotals, mHistoryTotals);
		return Utilities.calculatePercentageDifference(mCurrentTotals,mHistoryTotals);
	}
	
	/**
	 * Returns the shared array that the dashboard and grouped report methods append to.
	 */
	public JSONArray getData()
	{
		return mArrayResults;
	}
	
	/**
	 * Counts items and their sentiment split for one time window. Tenants caught by the first
	 * branch are counted from the volumeReports table, and all others are aggregated in one SQL
	 * query over socialitems. On any failure the new VolumeTrendData stays as its constructor left
	 * it, so callers always get an object back.
	 */
	private VolumeTrendData getVolumeForPeriod(Long tenantId, JSONArray filterProfiles, Long clusterId, Long startDate, Long endDate, JSONArray attributes, int mediaType, Map<String, Item> attrItems)
	{		
		LoggerI log = Log4jImp.getInstance();
		// These tenants are counted from the volumeReports table
		if (tenantId == 171 || tenantId == 172)
		{
			// With attributes, the rows are loaded and filtered in Java; without them, the
			// counting is done entirely in SQL.
			if (attributes != null)
				return getVolumeForPeriodVolumeReportsTableAttr(tenantId, filterProfiles, clusterId, startDate, endDate, attributes, mediaType, attrItems);
			else
				return getVolumeForPeriodVolumeReportsTable(tenantId, filterProfiles, clusterId, startDate, endDate, attributes, mediaType);
		}
				
		VolumeTrendData lvData = new VolumeTrendData();		
		// The log call accepts a null profile array.
		log.debug("tenantId[%s]:  getVolumeForPeriod::getVolume   For Profile[%s] clusterId[%s] startDate[%s] endDate[%s] mediaType[%d] ", tenantId.toString(),
				String.valueOf(filterProfiles), clusterId.toString(), startDate.toString(), endDate.toString(), mediaType);
		ODBCAccess odbcAccess = new ODBCAccess();
		if (odbcAccess.ConnectToContext(Reports.mODBCContext))
		{
			try
			{
				// Filters							
				String lvParams = " AND ";							
				
				boolean lvShouldUseProfiles = false;
				// The same profile rule as the other queries applies: individual ids are bound
				// only when the first one is positive.
				if (filterProfiles != null && filterProfiles.length() > 0 && filterProfiles.getLong(0) > 0)
					lvShouldUseProfiles = true;
				// Query								
				lvParams = lvParams + Utilities.filterProfiles(filterProfiles, "socialitems");		
				lvParams = lvParams + Utilities.mediaTypeParam(mediaType);
				String lvClusterParams = null;
				// A cluster matches manualIssue when that column is set and falls back to
				// autoIssue otherwise; both placeholders get the same clusterId.
				if (clusterId > 0)
				{
					lvClusterParams = " AND ";
					lvClusterParams = lvClusterParams + "(  (manualIssue is not null AND manualIssue = ? ) " +
										" OR (manualIssue is null AND autoIssue = ?) )";
				}
				
				int fieldCount = 3;
				// Sentiment uses manualSentiment when present and the sign of sentimentScore
				// otherwise, and rows with neither count as neutral. notReviewed counts rows with
				// workedbyId of at most 1 whose manualSpam is 0, or, lacking manualSpam, whose
				// spamScore is at most 0.5 or absent.
				String lvQuery = "SELECT count(1) as total, " +						 									
											" sum( if(  (manualSentiment is not null AND manualSentiment > 0) OR (manualSentiment is "
											+ " null AND sentimentScore > 0) ,1,0) ) "
											+ "  as positive,  sum( if(  (manualSentiment is not null AND manualSentiment = 0) OR "
											+ "(manualSentiment is  null AND sentimentScore = 0) OR (manualSentiment is null "
											+ "AND sentimentScore is null) ,1,0) ) "
											+ "  as neutral, " 
											+ "  sum( if(  (manualSentiment is not null AND manualSentiment < 0) OR "
											+ "(manualSentiment is  null AND sentimentScore < 0) ,1,0) ) "
											+ "  as negative, "
											+ "  sum( if(  (workedbyId <= 1) AND "
											+ "((manualSpam is not null AND manualSpam = 0) OR (manualSpam is null AND "
											+ "spamScore is not null AND spamScore <= 0.5) OR (manualSPam is null and "
											+ "spamScore is null) ) ,1,0) ) as notReviewed "
											+ " FROM socialitems  LEFT join socialitemstags ON "
											+ "socialitemstags.socialitemId = socialitems.id "							
									 		+ " Where socialitems.tenantId = ? " + lvParams +					
									 		" AND startTime BETWEEN " + startDate + " AND "  + endDate;	
				
				// The cluster clause follows the time range, so its placeholders come after the
				// profile ones.
				if (clusterId > 0)
					lvQuery = lvQuery + lvClusterParams;
				
				if (attributes != null)
				{
					String attributesParams = Utilities.getAttributesParams(attributes);							
					// With attributes, each row is first turned into 0/1 flags in a subquery. The
					// attribute clause is appended inside that subquery before the outer sums run.
					lvQuery =  "SELECT SUM(total) as total, SUM(positive) as positive,  "
								+ "SUM(neutral) as neutral, SUM(negative) as negative,  "
								+ "SUM(notReviewed) as notReviewed " 
								+ "FROM (SELECT 1 as total, "												
						+ "  if(  (manualSentiment is not null AND manualSentiment > 0) OR (manualSentiment is "
						+ " null AND sentimentScore > 0) ,1,0) "
						+ "  as positive, "
						+ "  if(  (manualSentiment is not null AND manualSentiment = 0) OR "
						+ "(manualSentiment is  null AND sentimentScore = 0) OR (manualSentiment is null "
						+ "AND sentimentScore is null) ,1,0) "
						+ "  as neutral, " 
						+ "   if(  (manualSentiment is not null AND manualSentiment < 0) OR "
						+ "(manualSentiment is  null AND sentimentScore < 0) ,1,0) "
						+ "  as negative, "
						+ "   if(  (workedbyId <= 1) AND "
						+ "((manualSpam is not null AND manualSpam = 0) OR (manualSpam is null AND "
						+ "spamScore is not null AND spamScore <= 0.5) OR (manualSPam is null and "
						+ "spamScore is null) ) ,1,0) as notReviewed "
						+ " FROM socialitems  " 
								+ " LEFT join itemsAttributes ON itemsAttributes.itemId = socialitems.id "
								+ " LEFT join socialitemstags ON "
								+ "socialitemstags.socialitemId = socialitems.id "
								+ " Where socialitems.tenantId = ? " + lvParams +					
								" AND startTime BETWEEN " + startDate + " AND "  + endDate;
						
					fieldCount = 3;
					if (clusterId > 0)
					{
						lvQuery = lvQuery + lvClusterParams;
						// fieldCount is the next free placeholder: 3 after the tenant and the
						// single profile value, or 5 when the two cluster values follow.
						fieldCount = 5;
					}								
					lvQuery = lvQuery + attributesParams;							
					lvQuery = lvQuery + " ) as tbl1";												
				}
				
				odbcAccess.CreatePrepareStatement(lvQuery);					
				if (lvShouldUseProfiles)
				{
					// The binding order mirrors the query text: tenant, profile ids, two cluster
					// values, then one attributeId and valueId pair per attribute.
					int lvIndex = 2;
					odbcAccess.SetField(1, tenantId);
					for (int i = 0; i < filterProfiles.length(); ++i)			
						odbcAccess.SetField(lvIndex++, Long.valueOf(filterProfiles.getLong(i)));			
					if (clusterId > 0)
					{
						odbcAccess.SetField(lvIndex++, clusterId);
						odbcAccess.SetField(lvIndex++, clusterId);
					}
					if (attributes != null)
					{
						int size = attributes.length();							
						for (int i = 0; i < size; ++i) 
						{					
							odbcAccess.SetField(lvIndex++, attributes.getJSONObject(i).getString("attributeId"));
							odbcAccess.SetField(lvIndex++, attributes.getJSONObject(i).getString("valueId"));
						}
					}
				}
				else
				{
					// Without usable profiles, -1 fills the one profile placeholder and the
					// attribute values start at fieldCount.
					odbcAccess.SetField(1, tenantId);
					odbcAccess.SetField(2, -1);
					if (clusterId > 0)
					{
						odbcAccess.SetField(3, clusterId);
						odbcAccess.SetField(4, clusterId);
					}
					if (attributes != null)
					{
						int size = attributes.length();							
						for (int i = 0; i < size; ++i) 
						{					
							odbcAccess.SetField(fieldCount++, attributes.getJSONObject(i).getString("attributeId"));
							odbcAccess.SetField(fieldCount++, attributes.getJSONObject(i).getString("valueId"));
						}
					}
				}		
			
				log.debug("tenantId[%s]:  getVolumeForPeriod - query [%s]", tenantId.toString(), lvQuery);
				ResultSet r = odbcAccess.Select();
				// The aggregate yields a single row; if none comes back, the counts stay as the
				// constructor left them.
				if (r.next())
				{
					lvData.setTotal(r.getInt("total"));
					lvData.setPositive(r.getInt("positive"));			
					lvData.setNeutral(r.getInt("neutral"));
					lvData.setNegative(r.getInt("negative"));
					lvData.setNotReviewed(r.getInt("notReviewed"));							
				}
			} 
			catch(Exception ex) 
			{
				log.exception(ex, "tenantId[%s]:  getVolumeData - EXCEPTION ", tenantId.toString());
			}
			finally 
			{
				odbcAccess.Disconnect();
			}
		}
		return lvData;
	}
			
	/**
	 * volumeReports variant counted in SQL. Total, positive and negative come from the query,
	 * neutral is the remainder, and notReviewed is always set to 0.
	 */
	private VolumeTrendData getVolumeForPeriodVolumeReportsTable(Long tenantId, JSONArray filterProfiles, Long clusterId, Long startDate, Long endDate,
			JSONArray attributes, int mediaType) 
	{	
		VolumeTrendData lvData = new VolumeTrendData();
		LoggerI log = Log4jImp.getInstance();
		log.debug("", new Object[0]);
		log.debug("tenantId[%s]:  getVolumeForPeriodVolumeReportsTable::getVolume   For Profile[ %s ] clusterId[%s] startDate[%s] endDate[%s] mediaType[%d] ", tenantId.toString(),
				filterProfiles.toString(), clusterId.toString(), startDate.toString(), endDate.toString(), mediaType);
		
		ODBCAccess odbcAccess = new ODBCAccess();
		if (!odbcAccess.ConnectToContext(Reports.mODBCContext))
			return lvData;

		try
		{
			// Filters							
			String lvParams = " AND ";							

			boolean lvShouldUseProfiles = false;
			if (filterProfiles != null && filterProfiles.length() > 0 && filterProfiles.getLong(0) > 0)
				lvShouldUseProfiles = true;
			// Query								
			lvParams = lvParams + Utilities.filterProfiles(filterProfiles, "volumeReports");		
			lvParams = lvParams + Utilities.mediaTypeParamVolumeReports(mediaType);
			if (clusterId > 0)
				lvParams = lvParams + " AND clusterId = ?";
			else
				lvParams = lvParams + " AND clusterId > ?";
			
			int fieldCount = 3;
			// Positive is a manualSentiment of 1, or sentimentScore 1 when manualSentiment is -2;
			// negative mirrors this with -1.
			String lvQuery = "SELECT count(1) as total, " +						 									
					" sum( if(  (manualSentiment = 1  OR (manualSentiment = -2 AND sentimentScore = 1))  ,1,0)  ) "
					+ "  as positive,  sum( if(  (manualSentiment = -1 OR (manualSentiment = -2 AND sentimentScore = -1))  ,1,0) )  "					
					+ " as negative " 
					+ " FROM volumeReports  ";
						
			
			// With attributes, the inner join keeps only items that have attribute rows, and the
			// attribute clause follows the time range.
			if (attributes != null)
				lvQuery = lvQuery + "INNER join itemsAttributes ON itemsAttributes.itemId = volumeReports.interactionId ";
					
			 lvQuery = lvQuery + " WHERE tenantId = ? " + lvParams +					
					" AND datepublished BETWEEN " + startDate + " AND "  + endDate;
			
			if (attributes != null)
			{
				String attributesParams = Utilities.getAttributesParams(attributes);
				lvQuery = lvQuery + attributesParams;							
			}
			
			odbcAccess.CreatePrepareStatement(lvQuery);					
			if (lvShouldUseProfiles)
			{
				int lvIndex = 2;
				odbcAccess.SetField(1, tenantId);
				for (int i = 0; i < filterProfiles.length(); ++i)			
					odbcAccess.SetField(lvIndex++, Long.valueOf(filterProfiles.getLong(i)));
				odbcAccess.SetField(lvIndex++, clusterId);
				
				if (attributes != null)
				{
					int size = attributes.length();							
					for (int i = 0; i < size; ++i) 
					{					
						odbcAccess.SetField(lvIndex++, attributes.getJSONObject(i).getString("attributeId"));
						odbcAccess.SetField(lvIndex++, attributes.getJSONObject(i).getString("valueId"));
					}
				}
			}
			else
			{
				odbcAccess.SetField(1, tenantId);
				odbcAccess.SetField(2, -1);
				odbcAccess.SetField(3, clusterId);
				if (attributes != null)
				{
					// Attribute values start after the tenant, the -1 and the cluster, at
					// placeholder 4.
					fieldCount = 4;
					int size = attributes.length();							
					for (int i = 0; i < size; ++i) 
					{					
						odbcAccess.SetField(fieldCount++, attributes.getJSONObject(i).getString("attributeId"));
						odbcAccess.SetField(fieldCount++, attributes.getJSONObject(i).getString("valueId"));
					}
				}
			}		

			log.debug("", new Object[0]);
			log.debug("tenantId[%s]:  getVolumeForPeriodVolumeReportsTable - query [%s]", tenantId.toString(), lvQuery);
			log.debug("", new Object[0]);				
			ResultSet r = odbcAccess.Select();
			if (r.next())
			{
				lvData.setTotal(r.getInt("total"));
				lvData.setPositive(r.getInt("positive"));
				lvData.setNegative(r.getInt("negative"));	
				// Example: total 10, positive 4 and negative 3 give neutral 3.
				lvData.setNeutral(r.getInt("total") - (r.getInt("negative") + r.getInt("positive")));
				lvData.setNotReviewed(0);
			}
		} 
		catch(Exception ex) 
		{
			log.exception(ex, "tenantId[%s]:  getVolumeForPeriodVolumeReportsTable - EXCEPTION ", tenantId.toString());
		}
		finally 
		{
			odbcAccess.Disconnect();						
		}
		return lvData;
	}
	
	/**
	 * volumeReports variant for attribute filters. It reads the matching rows into Items keyed by
	 * interactionid and passes them through Utilities.loadItemsWithAttributes. The result is
	 * counted with Utilities.getPositive and getNegative, and neutral is whatever is left of the
	 * total.
	 */
	private VolumeTrendData getVolumeForPeriodVolumeReportsTableAttr(Long tenantId, JSONArray filterProfiles, Long clusterId, Long startDate,
			Long endDate, JSONArray attributes, int mediaType, Map<String, Item> attrItems)
	{
		LoggerI log = Log4jImp.getInstance();
		Map<String, Item> items = new HashMap<String, Item>();
		VolumeTrendData lvData = new VolumeTrendData();
		 log.debug("tenantId[%s]:  getVolumeForPeriodVolumeReportsTableAttr::getVolume   For Profile[%s] clusterId[%s] startDate[%s] endDate[%s] mediaType[%d] ", 
		    		tenantId.toString(), filterProfiles.toString(), clusterId.toString(), startDate.toString(), endDate.toString(), mediaType);
		    
		ODBCAccess odbcAccess = new ODBCAccess();
		if (!odbcAccess.ConnectToContext(Reports.mODBCContext)) 
			return lvData;
		
		try 
		{
			// Filters
			String lvParams = " AND ";					
			boolean lvShouldUseProfiles = false;
			if (filterProfiles != null && filterProfiles.length() > 0 && filterProfiles.getLong(0) > 0)
				lvShouldUseProfiles = true;
			
			log.debug("*****", new Object[0]);
			log.debug("LVPARMS 1 %s", lvParams);
			lvParams = lvParams + Utilities.filterProfiles(filterProfiles, "volumeReports");		
			log.debug("LVPARMS 2 %s", lvParams);
			log.debug("*****", new Object[0]);
			lvParams = lvParams + Utilities.mediaTypeParamVolumeReports(mediaType);
			if (clusterId > 0)
				lvParams = lvParams + " AND clusterId = ?";
			else
				lvParams = lvParams + "  AND clusterId > ?";
			
			// Query
			String lvQuery = "SELECT interactionid, manualSentiment, sentimentScore FROM volumeReports ";
			lvQuery = lvQuery + " WHERE tenantId = ? " + lvParams +
					  " AND datepublished BETWEEN " + startDate + " AND "  + endDate;
			
			odbcAccess.CreatePrepareStatement(lvQuery); 			
			if (lvShouldUseProfiles)
			{
				int lvIndex = 2;
				odbcAccess.SetField(1, tenantId);
				for (int i = 0; i < filterProfiles.length(); ++i)			
					odbcAccess.SetField(lvIndex++, Long.valueOf(filterProfiles.getLong(i)));			
				odbcAccess.SetField(lvIndex++, clusterId);
			}
			else
			{
				odbcAccess.SetField(1, tenantId);
				odbcAccess.SetField(2, -1);
				odbcAccess.SetField(3, clusterId);
			}
	
			log.debug("tenantId[%s]:  getVolumeForPeriodVolumeReportsTableAttr - query [%s]", tenantId.toString(), lvQuery);

			ResultSet r = odbcAccess.Select();
			// The timer starts after Select returns, so the logged time covers reading the rows,
			// not running the query.
			long lvQueryTime = System.currentTimeMillis();
			while (r.next())
			{
				try
				{					
					Item lvItem =  new Item();									
					lvItem.setId(r.getString("interactionid"));			
					// Only positive and negative are set per item; neutral is derived from the
					// total further down.
					if (r.getDouble("manualSentiment") == 1.0 || (r.getDouble("manualSentiment") == -2.0 &&  r.getDouble("sentimentScore") == 1.0))
						lvItem.setSentiment(1.0);

					if (r.getDouble("manualSentiment") == -1.0 || (r.getDouble("manualSentiment") == -2.0 &&  r.getDouble("sentimentScore") == -1.0))
						lvItem.setSentiment(-1.0);
					
					items.put(lvItem.getId(), lvItem);
				}
				catch (Exception ex)
				{
					continue;
				}
			}						
			log.debug("", new Object[0]);
			log.debug("Total items with no attr %s, queryTime %s mills", items.size(), System.currentTimeMillis()-lvQueryTime);
			log.debug("", new Object[0]);
			if (items.isEmpty())
				return lvData;
			
			if (attributes != null)
			{
				// A map supplied by the caller is reused; the map is loaded from the attributes
				// only when none is given.
				if (attrItems == null)
				{
					attrItems = Utilities.loadAttributes(tenantId, attributes);
					items = Utilities.loadItemsWithAttributes(items, attrItems, false);
				}
				else
					items = Utilities.loadItemsWithAttributes(items, attrItems, false);
			}
			
			lvData.setTotal(items.size());
			lvData.setPositive(Utilities.getPositive(items));
			lvData.setNegative(Utilities.getNegative(items));
			// Example: 12 items with 5 positive and 2 negative leave a neutral count of 5.
			lvData.setNeutral(lvData.getTotal() - (lvData.getNegative() + lvData.getPositive()));		
			// The local map is emptied once its items are counted.
			items.clear();
		} 
		catch(Exception ex) 
		{
			log.exception(ex, "tenantId[%s]:  getVolumeForPeriodVolumeReportsTable - EXCEPTION ", tenantId.toString());
		}
		finally 
		{
			odbcAccess.Disconnect();						
		}
		return lvData;
	}

	/**
	 * Dashboard series for the last 24 hours up to now, in one-hour slices labelled in local time
	 * through timzoneOffset. The previous 24 hours are counted first into mHistoryTotals. Each
	 * returned hour is appended to mArrayResults and added to the running totals, and missing
	 * hours in between are filled with zero entries.
	 */
	public JSONArray getDashboardTrendVolume(Long tenantId, Long profileId, Long clusterId, int timzoneOffset, JSONArray attributes, int mediaType)
	{	
		Long lvEndTime =  System.currentTimeMillis() / 1000;
		Long lvStartTime = lvEndTime  - 86400L;
		LoggerI log = Log4jImp.getInstance();
		log.debug("tenantId[%s]:  getDashboardTrendVolume  startTime[%s] endtime[%s] timzoneOffset[%d] mediaType[%d] ", tenantId.toString(), lvStartTime.toString(), lvEndTime.toString(),
				timzoneOffset, mediaType);
		// History data		
		Long lvEndHistoryTime = lvStartTime;
		Long lvStartHistoryTime =  lvEndHistoryTime - 86400L;
		// getVolumeForPeriod takes a profile array, so the single profile is wrapped in one.
		JSONArray oneProfileArray = new JSONArray();
		oneProfileArray.put(profileId);
		VolumeTrendData lvData = getVolumeForPeriod(tenantId, oneProfileArray, clusterId, lvStartHistoryTime, lvEndHistoryTime, attributes,mediaType, null);
		mHistoryTotals = lvData.getTotal();
		
		log.debug("tenantId[%s]:  getVolumeForPeriod::getVolume DB   For Profile[%s] clusterId[%s] startDate[%s] endDate[%s] ", tenantId.toString(),
    			profileId.toString(), clusterId.toString(), lvStartTime.toString(), lvEndTime.toString());
		ODBCAccess odbcAccess = new ODBCAccess();
		if (odbcAccess.ConnectToContext(Reports.mODBCContext))
		{
			try
			{
				// Filters							
				String lvParams = " AND ";
				// A profile id of 0 or less is bound to profileId > ?, so 0 selects every positive
				// profile id.
				if (profileId <= 0)
					lvParams = lvParams + " socialitems.profileId > ? ";
				else
					lvParams = lvParams + " socialitems.profileId = ? ";
				
				// Query	
				String lvClusterParams = null;
				if (clusterId > 0)
				{
					lvClusterParams = " AND ";
					lvClusterParams = lvClusterParams + "(  (manualIssue is not null AND manualIssue = ? ) " +
										" OR (manualIssue is null AND autoIssue = ?) )";
				}
							
				int fieldCount = 3;
				// FLOOR(datePublished / 3600) * 3600 rounds down to the hour, so 7300 becomes
				// 7200.
				String lvQuery = "SELECT FLOOR(datePublished/ 3600)*3600 AS timeslice, count(1) as total, " +						 									
											" sum( if(  (manualSentiment is not null AND manualSentiment > 0) OR (manualSentiment is "
											+ " null AND sentimentScore > 0) ,1,0) ) "
											+ "  as positive,  sum( if(  (manualSentiment is not null AND manualSentiment = 0) OR "
											+ "(manualSentiment is  null AND sentimentScore = 0) OR (manualSentiment is "
											+ " null AND sentimentScore is null) ,1,0)  ) "											
											+ "  as neutral, "
											+ "  sum( if(  (manualSentiment is not null AND manualSentiment < 0) OR "
											+ "(manualSentiment is  null AND sentimentScore < 0) ,1,0) ) "
											+ "  as negative, "
											+ "  sum( if(  (workedbyId <= 1) AND "
											+ "((manualSpam is not null AND manualSpam = 0) OR (manualSpam is null AND "
											+ "spamScore is not null AND spamScore <= 0.5) ) ,1,0) ) as notReviewed "
											+ " FROM socialitems "											
											+ " LEFT join socialitemstags ON "
											+ "socialitemstags.socialitemId = socialitems.id "
									 		+ " Where tenantId = ? " + lvParams +					
									 		" AND datePublished BETWEEN " + lvStartTime + " AND "  + lvEndTime;	
				if (clusterId > 0)
					lvQuery = lvQuery + lvClusterParams;
				
				if (attributes != null)
				{
					String attributesParams = Utilities.getAttributesParams(attributes);							
					lvQuery =  "SELECT FLOOR(datePublished/ 3600)*3600 AS timeslice, count(1) as total, "
								+ " sum( if(  (manualSentiment is not null AND manualSentiment > 0) OR "
								+ "(manualSentiment is  null AND sentimentScore > 0) ,1,0) ) "
								+ "  as positive,  sum( if(  (manualSentiment is not null AND manualSentiment = 0) OR "
								+ "(manualSentiment is  null AND sentimentScore = 0) ,1,0) ) "
								+ "  as neutral, "
								+ "  sum( if(  (manualSentiment is not null AND manualSentiment < 0) OR "
								+ "(manualSentiment is  null AND sentimentScore < 0) ,1,0) ) "
								+ "  as negative, "
								+ "  sum( if(  (workedbyId <= 1) AND ((manualSpam is not null AND manualSpam = 0) "
								+ "OR (manualSpam is null AND spamScore is not null AND spamScore <= 0.5) ) ,1,0) ) as notReviewed "
								+ " FROM socialitems  " 
								+ " LEFT join socialitemstags ON "
								+ "socialitemstags.socialitemId = socialitems.id "
								+ " LEFT join itemsAttributes ON itemsAttributes.itemId = socialitems.id "
								+ " Where tenantId = ? " + lvParams +					
								" AND datePublished BETWEEN " + lvStartTime + " AND "  + lvEndTime;
						
					// fieldCount is where the attribute values begin: 3 after the tenant and
					// profile, or 5 once the two cluster values are bound as well.
					fieldCount = 3;
					if (clusterId > 0)
					{
						lvQuery = lvQuery + lvClusterParams;
						fieldCount = 5;
					}
					lvQuery = lvQuery + attributesParams;							
				}
				
				// GROUP BY comes last, after the cluster and attribute clauses.
				lvQuery = lvQuery + " GROUP BY timeslice";
				odbcAccess.CreatePrepareStatement(lvQuery); 			
				odbcAccess.SetField(1, tenantId);
				odbcAccess.SetField(2, profileId);
				if (clusterId > 0)
				{
					odbcAccess.SetField(3, clusterId);
					odbcAccess.SetField(4, clusterId);
				}
				if (attributes != null)
				{
					int size = attributes.length();							
					for (int i = 0; i < size; ++i) 
					{					
						odbcAccess.SetField(fieldCount++, attributes.getJSONObject(i).getString("attributeId"));
						odbcAccess.SetField(fieldCount++, attributes.getJSONObject(i).getString("valueId"));
					}
				}			
			
				log.debug("tenantId[%s]:  getDashboardVolumeTrend - query [%s]", tenantId.toString(), lvQuery);
				ResultSet r = odbcAccess.Select();
				// The offset is already added to each slice, so reading the slice in GMT yields
				// local wall-clock hours.
				Calendar lvCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				DecimalFormat myFormatter = new DecimalFormat("##00");
				// -1 marks that no slice has been seen yet; the first row sets it without any
				// filling.
				long lastIntervalTime = -1;
				while (r.next())
				{
					lvData = new VolumeTrendData();
					// timzoneOffset is in seconds and is added before the conversion to
					// milliseconds: slice 3600 with offset 7200 reads as 03:00.
					Long lvTimeInMill = (r.getLong("timeslice") + timzoneOffset) * 1000;
					if (lastIntervalTime < 0)
						lastIntervalTime = lvTimeInMill;
					
					// Fill hours without data with empty entries
					if(lvTimeInMill > lastIntervalTime+3600000L)
					{
						// Example: a last slice at 10:00 and a current one at 13:00 add 11:00 and
						// 12:00 as zero entries. The filling relies on the rows arriving in
						// ascending timeslice order.
						while(lvTimeInMill > lastIntervalTime+3600000L)
						{
							lastIntervalTime = lastIntervalTime + 3600000L;
							lvCal.clear();
							lvCal.setTimeInMillis(lastIntervalTime);			
							int Hr24 = lvCal.get(Calendar.HOUR_OF_DAY);
							int Min = lvCal.get(Calendar.MINUTE);
							String  lvTime = myFormatter.format(Hr24) + ":" + myFormatter.format(Min);		
							lvData.setId(lvTime);
							lvData.setTotal(0);
							lvData.setPositive(0);
							lvData.setNeutral(0);
							lvData.setNegative(0);
							lvData.setNotReviewed(0);	
							mArrayResults.put(lvData.toJSON());
						}
					}
					
					// Record total
					lastIntervalTime = lvTimeInMill;
					lvCal.clear();
					lvCal.setTimeInMillis(lvTimeInMill);			
					int Hr24 = lvCal.get(Calendar.HOUR_OF_DAY);
					int Min = lvCal.get(Calendar.MINUTE);
					String  lvTime = myFormatter.format(Hr24) + ":" + myFormatter.format(Min);			
					lvData.setId(lvTime);
					lvData.setTotal(r.getInt("total"));
					lvData.setPositive(r.getInt("positive"));			
					lvData.setNeutral(r.getInt("neutral"));
					lvData.setNegative(r.getInt("negative"));
					lvData.setNotReviewed(r.getInt("notReviewed"));							
			        // The running totals grow only from hours with data; the filler entries add
			        // nothing.
			        mTotalNotReviewed += lvData.getNotReviewed();
			        mCurrentTotals += lvData.getTotal();
					mArrayResults.put(lvData.toJSON());
				}
			} 
			catch(Exception ex) 
			{
				log.exception(ex, "tenantId[%s]:  getVolumeData - EXCEPTION ", tenantId.toString());
			}
			finally 
			{
				odbcAccess.Disconnect();
			}
		}
		log.debug("tenantId[%s]:  getVolumeTrend - sending  [%d] intervals total 24 hours [%d]", tenantId.toString(), mArrayResults.length(), mCurrentTotals);
		return mArrayResults;			
	}
	
	/**
	 * Report series from volumeReports in slices of lvIntervalInSec. One grouped query counts
	 * them, and each slice is appended to mArrayResults with a label from calculateDisplayTime.
	 * Slices with no rows produce no entry. The history total comes from pHistoryTotals when it is
	 * positive; otherwise it is counted over the 24 hours before lvStartTime.
	 */
	public JSONArray getReportTrendVolume(Long tenantId, JSONArray filterProfiles, Long clusterId, int mediaType,
			Long lvStartTime, Long lvEndTime, int lvIntervalInSec, int filterDataIntervals, int numberOfIntervals, int pHistoryTotals, String timezone)
	{	
		LoggerI log = Log4jImp.getInstance();
		
		log.debug(" ", new Object[0]);
		log.debug("tenantId[%s]:  getReportTrendVolume NO ATTR  startTime[%s] endtime[%s] mediaType[%d] filterDataIntervals[%d] ", tenantId.toString(), 
				lvStartTime.toString(), lvEndTime.toString(), mediaType, filterDataIntervals);
		
		if (filterProfiles != null)
			log.debug("     filterProfiles %s", filterProfiles.toString());
	
		VolumeTrendData lvData = new VolumeTrendData();
		// A value of 0 or below means no history total was passed in.
		if (pHistoryTotals <= 0)
		{
			Long lvEndHistoryTime = lvStartTime;
			Long lvStartHistoryTime =  lvEndHistoryTime - 86400L;
			log.debug("pHistoryTotals is 0", new Object[0]);
			lvData = getVolumeForPeriod(tenantId, filterProfiles, clusterId, lvStartHistoryTime, lvEndHistoryTime, null, mediaType, null);
			mHistoryTotals = lvData.getTotal();
		}
		else
		{
			log.debug("pHistoryTotals is %s", pHistoryTotals);
			mHistoryTotals = pHistoryTotals;
		}
		
		log.debug("", new Object[0]);
		log.debug("tenantId[%s]:  getVolumeForPeriod::getVolume DB ", tenantId.toString());
		ODBCAccess odbcAccess = new ODBCAccess();
		if (!odbcAccess.ConnectToContext(Reports.mODBCContext))
			return mArrayResults;
		
		try
		{
			// Filters							
			String lvParams = " AND ";
			boolean lvShouldUseProfiles = false;
			if (filterProfiles != null && filterProfiles.length() > 0 && filterProfiles.getLong(0) > 0)
				lvShouldUseProfiles = true;

			// Query	
			lvParams = lvParams + Utilities.filterProfiles(filterProfiles, "volumeReports");	
			lvParams = lvParams + Utilities.mediaTypeParamVolumeReports(mediaType);
			// The media-type filter matches the other volumeReports queries.
			if (clusterId > 0)
				lvParams = lvParams + " AND clusterId = ? ";
			else 
				lvParams = lvParams + " AND clusterId > ? ";
			
			int fieldCount = 2;
			// Builds the slice expression; with the FLOOR prefix added below, a datepublished of
			// 1000 and a 900-second step give slice 900.
			String lvCeiling = "(datepublished/ " + lvIntervalInSec + ")*" + lvIntervalInSec;
			String lvQuery = "SELECT FLOOR " + lvCeiling + " AS timeslice, count(1) AS total, " +				 									
								" sum( if(  (manualSentiment = 1  OR (manualSentiment = -2 AND sentimentScore = 1))   ,1,0) ) "
								+ "  AS positive,  sum( if(  (manualSentiment = -1 OR (manualSentiment = -2 AND sentimentScore = -1))  ,1,0) ) "
								+ "  AS negative "
								+ " FROM volumeReports "
								+ " WHERE tenantId = ? " + lvParams +						
								" AND datepublished BETWEEN " + lvStartTime + " AND "  + lvEndTime;			
					 
			lvQuery = lvQuery + " GROUP BY timeslice";
			
			log.debug("", new Object[0]);
			log.debug("tenantId[%s]:  getVolumeForPeriod - query [%s]", tenantId.toString(), lvQuery);
			log.debug("", new Object[0]);	
			
			odbcAccess.CreatePrepareStatement(lvQuery); 			
			if (lvShouldUseProfiles)
			{
				odbcAccess.SetField(1, tenantId);
				// Profile ids start at placeholder 2, right after the tenant.
				for (int i = 0; i < filterProfiles.length(); ++i)			
					odbcAccess.SetField(fieldCount++, Long.valueOf(filterProfiles.getLong(i)));
				// Without a cluster, -1 is bound to clusterId > ?, so every row with a cluster id
				// of 0 or more matches.
				if (clusterId > 0)
					odbcAccess.SetField(fieldCount++, clusterId);
				else
					odbcAccess.SetField(fieldCount++, -1);
			}
			else
			{
				odbcAccess.SetField(1, tenantId);
				odbcAccess.SetField(2, -1);
				if (clusterId > 0)
					odbcAccess.SetField(3, clusterId);
				else
					odbcAccess.SetField(3, -1);
			}		
			
			ResultSet r = odbcAccess.Select();
			Calendar lvCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			DecimalFormat myFormatter = new DecimalFormat("##00");			
			long lastIntervalTime = -1;
			
			while (r.next())
			{
				try
				{
					lvData = new VolumeTrendData();
					// timeslice is in epoch seconds, while the label helper expects milliseconds.
					Long lvTimeInMill = r.getLong("timeslice") * 1000;
					log.debug("   [timeSlice %s - lvTimeInMill %s]" ,r.getLong("timeslice"), lvTimeInMill);
					
					if (lastIntervalTime < 0) 
						lastIntervalTime = lvTimeInMill;
					
					lvIntervalInSec = lvIntervalInSec * 1000;
					
					// Record total
					lastIntervalTime = lvTimeInMill;					
					lvCal.clear();
					lvCal.setTimeInMillis(lvTimeInMill);			
					int Hr24 = lvCal.get(Calendar.HOUR_OF_DAY);
					int Min = lvCal.get(Calendar.MINUTE);
					String  lvTime = myFormatter.format(Hr24) + ":" + myFormatter.format(Min);
					
					// The label comes from calculateDisplayTime and is read in the report's zone.
					lvTime = calculateDisplayTime(filterDataIntervals, timezone, lastIntervalTime);
					log.debug("   [displayTime %s]", lvTime);
					
					lvData.setId(lvTime);
					lvData.setTotal(r.getInt("total"));
					lvData.setPositive(r.getInt("positive"));
					lvData.setNegative(r.getInt("negative"));
					// Neutral is left to VolumeTrendData, since the query returns only total,
					// positive and negative.
					lvData.updateNeutral();
			        mTotalNotReviewed += lvData.getNotReviewed();
			        mCurrentTotals += lvData.getTotal();
					mArrayResults.put(lvData.toJSON());
				}			
				catch (Exception ex)
				{
					// A slice that fails is logged and left out, and the later slices are still
					// read.
					log.exception(ex, "Exception parsing slice", new Object[0]);
				}
			}
		} 
		catch(Exception ex) 
		{
			log.exception(ex, "tenantId[%s]:  getVolumeData - EXCEPTION ", tenantId.toString());
		}
		finally 
		{
			odbcAccess.Disconnect();						
		}
		log.debug("tenantId[%s]:  getVolumeTrend - sending  [%d] intervals total 24 hours [%d]", tenantId.toString(), mArrayResults.length(), mCurrentTotals);
		return mArrayResults;
	}

	/**
	 * Same item-based flow as getReportTrendVolumeWithAttr but without the attribute step. Rows
	 * become Items keyed by interactionid, each stamped with datepublished as its start time, and
	 * IntervalTotals then slices them.
	 */
	private JSONArray getReportTrendVolumeNew(Long tenantId, JSONArray filterProfiles, Long clusterId, int mediaType,
			Long lvStartTime, Long lvEndTime, int lvIntervalInSec, int intervals, int numberOfIntervals, int pHistoryTotals, String timezone)
	{
		LoggerI log = Log4jImp.getInstance();
		Map<String, Item> items = new HashMap<String, Item>();
		log.debug("tenantId[%s]: getReportTrendVolumeNew() ", tenantId.toString());
		ODBCAccess odbcAccess = new ODBCAccess();
		if (!odbcAccess.ConnectToContext(Reports.mODBCContext)) 	
			return mArrayResults;
		
		try 
		{
			// Filters
			String lvParams = " AND ";					
			boolean lvShouldUseProfiles = false;
			if (filterProfiles != null && filterProfiles.length() > 0 && filterProfiles.getLong(0) > 0)
				lvShouldUseProfiles = true;
			lvParams = lvParams + Utilities.filterProfiles(filterProfiles, "volumeReports");		
			lvParams = lvParams + Utilities.mediaTypeParamVolumeReports(mediaType);
			if (clusterId > 0)
				lvParams = lvParams + " AND clusterId = ?";
			else
				lvParams = lvParams + "  AND clusterId > ?";
			
			// Query
			String lvQuery = "SELECT interactionid, manualSentiment, sentimentScore, startTime, datepublished FROM volumeReports ";
			lvQuery = lvQuery + " WHERE tenantId = ? " + lvParams +
					  " AND datepublished BETWEEN " + lvStartTime + " AND "  + lvEndTime;
			
			odbcAccess.CreatePrepareStatement(lvQuery); 			
			if (lvShouldUseProfiles)
			{
				int lvIndex = 2;
				odbcAccess.SetField(1, tenantId);
				for (int i = 0; i < filterProfiles.length(); ++i)			
					odbcAccess.SetField(lvIndex++, Long.valueOf(filterProfiles.getLong(i)));			
				odbcAccess.SetField(lvIndex++, clusterId);
			}
			else
			{
				odbcAccess.SetField(1, tenantId);
				odbcAccess.SetField(2, -1);
				odbcAccess.SetField(3, clusterId);
			}
	
			log.debug("tenantId[%s]: getReportTrendVolumeNew - query [%s]", tenantId.toString(), lvQuery);
			ResultSet r = odbcAccess.Select();
			while (r.next())
			{
				try
				{
					Item lvItem =  new Item();									
					lvItem.setId(r.getString("interactionid"));			
					if (r.getDouble("manualSentiment") == 1.0 || (r.getDouble("manualSentiment") == -2.0 &&  r.getDouble("sentimentScore") == 1.0))
						lvItem.setSentiment(1.0);

					if (r.getDouble("manualSentiment") == -1.0 || (r.getDouble("manualSentiment") == -2.0 &&  r.getDouble("sentimentScore") == -1.0))
						lvItem.setSentiment(-1.0);

					if (r.getDouble("manualSentiment") == 0.0 || (r.getDouble("manualSentiment") == -2.0 &&  r.getDouble("sentimentScore") == 0.0))
						lvItem.setSentiment(0.0);
					
					// Here datepublished, not startTime, places the item in an interval, which is
					// the same column the window is filtered on.
					lvItem.setStartTime(r.getLong("datepublished"));
					items.put(lvItem.getId(), lvItem);
				}
				catch (Exception ex)
				{
					continue;
				}
			}					
			log.debug("", new Object[0]);
			
			if (items.size() == 0)
				return mArrayResults;			
			log.debug("TOTAL: %s", items.size());			
			if ((items == null) || (items.isEmpty()))
				return mArrayResults;			
		} 
		catch (Exception ex)
		{
			log.exception(ex, "tenantId[%s]:  getReportTrendVolumeNew - EXCEPTION ", tenantId.toString());
		} 
		finally {
			odbcAccess.Disconnect();
		}
				
		log.debug("", new Object[0]);
		log.debug("GENERATING INTERVALS", new Object[0]);
		log.debug("   ST %s ET %s intervals %s numOfIntervals %s", lvStartTime, lvEndTime, intervals, numberOfIntervals);
		log.debug("", new Object[0]);
		
		IntervalTotals lvIntervalTotals = new IntervalTotals (lvStartTime, lvEndTime, intervals, timezone, IntervalTotals.FOR_SENTIMENT, numberOfIntervals);
		log.debug("", new Object[0]);
		log.debug("looping to add the items...", new Object[0]);
		log.debug("", new Object[0]);
		try
		{
			for(Map.Entry<String, Item> item: items.entrySet())
			{
				Item lvItem = item.getValue();				
				lvIntervalTotals.addItemToIntervalForVolumeReport(lvItem);
			}
		}
		catch(Exception ex) 
		{
			log.exception(ex, "Exception sending item to interval", new Object[0]);
		}
		// The current total becomes the distinct item count.
		mCurrentTotals = items.size();		
		return lvIntervalTotals.generateValuesResponseForVolumeReport();	
	}
	
	/**
	 * Formats a slice start given in epoch milliseconds in the named zone: MM/dd for daily (4),
	 * "Week n" for weekly (5) and HH:mm for every other setting. An unknown zone ID falls back to
	 * GMT, as TimeZone.getTimeZone does.
	 */
	private String calculateDisplayTime(int filterDataIntervals, String timezone, Long timeSlice)
	{
		LoggerI log = Log4jImp.getInstance();
		String lvRes = "";
		try
		{
			DecimalFormat myFormatter = new DecimalFormat("##00");	
			Calendar lvCal = Calendar.getInstance(TimeZone.getTimeZone(timezone));
	
			if (filterDataIntervals == 4)
			{
				// The caller passes the slice start here, not its end, so it is labelled as is.
				Long lvTimeInMill = timeSlice;			
				lvCal.clear();
				lvCal.setTimeInMillis(lvTimeInMill);
				int lvMonth = lvCal.get(Calendar.MONTH) + 1;
				int lvDay = lvCal.get(Calendar.DAY_OF_MONTH);
				lvRes = (lvMonth < 10 ? "0" : "") + lvMonth + "/" + (lvDay < 10 ? "0" : "") + lvDay;			
			}
			else if (filterDataIntervals == 5)
			{
				Long lvTimeInMill = timeSlice;		
				lvCal.clear();
				lvCal.setTimeInMillis(lvTimeInMill);
				int Hr24 = lvCal.get(Calendar.WEEK_OF_YEAR);
				lvRes = "Week " + Hr24;
			}
			else
			{
				lvCal.clear();
				lvCal.setTimeInMillis(timeSlice);			
				int Hr24 = lvCal.get(Calendar.HOUR_OF_DAY);
				int Min = lvCal.get(Calendar.MINUTE);
				lvRes = myFormatter.format(Hr24) + ":" + myFormatter.format(Min);
			}
			return lvRes;
		} catch(Exception ex) 
		{
			// On any failure the label is the empty string, since lvRes is assigned only at the
			// end of a branch.
			log.exception(ex, "Exception calculateDisplayTime()", new Object[0]);
		}
		return lvRes;		
	}

}
