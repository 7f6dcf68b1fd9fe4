/*
 * Builds JSON report arrays of social-item workload and disposition counts for a tenant by running
 * aggregate SQL through ODBCAccess on the shared context Reports.mODBCContext. getWorkloadSummary
 * is the entry point for time series: it picks an interval length, adds a "History" entry for the
 * equally long span just before the window, then hands off to the fixed-length or the
 * calendar-month helper. Each helper calls a per-period total query once per bucket. The
 * by-profile, by-cluster and by-group methods return one entry per grouping and add each
 * grouping's row count into mTotalItems, which keeps growing across calls on the same instance.
 * Every query method opens its own connection, returns an empty result when connecting fails, logs
 * and swallows exceptions, and disconnects in finally.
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

public class DispositionSummary {
	
	/**
	 * Running sum of the "total" column from getWorkloadSummaryByProfile, ByCluster and ByGroup;
	 * each call adds to it and no method here resets it, so callers that want one report's total
	 * need a fresh instance.
	 */
	int mTotalItems = 0;

	/**
	 * Walks backwards from periodEndTime (epoch seconds) one calendar month at a time in the given
	 * time zone. The newest bucket runs from the first instant of the month containing the end
	 * time up to the end time itself; each earlier bucket runs from its month's first instant to
	 * the start of the next bucket. Example: an end time on 15 March with 3 intervals gives [1
	 * Mar, end], [1 Feb, 1 Mar] and [1 Jan, 1 Feb], labelled by Utilities.getMonthdisplay and
	 * returned oldest first. timezoneOffset is not read.
	 */
	private JSONArray getWorkloadSummaryMonthlyTotals( 	Long tenantId,
			Long profileId,
			int numberOfIntervals,
			Long periodEndTime,
			int reportId,
			int timezoneOffset,
			String timezone) {

		Long lvPeriodEndTime = periodEndTime;
		Long lvPeriodStartTime =  0L;
		Calendar lvCal = Calendar.getInstance(TimeZone.getTimeZone(timezone));
		// Calendar works in milliseconds, so the seconds value is scaled by 1000 here and divided
		// back when each month start is read.
		Long lvTimeInMill = lvPeriodEndTime * 1000;		

		lvCal.setTimeInMillis(lvTimeInMill);		
		int currentMonth = lvCal.get(Calendar.MONTH);
		int currentYear = lvCal.get(Calendar.YEAR);

		List<DispositionSummaryData> lvListOfTotals = new LinkedList<DispositionSummaryData>();

		// Seeding the start with the end lets each iteration shift the previous start into the
		// end, so consecutive buckets share a boundary with no gap.
		lvPeriodStartTime = lvPeriodEndTime; 
		for ( int i = numberOfIntervals ; i >= 1 ;-- i) {
			lvPeriodEndTime = lvPeriodStartTime;

			// This set call leaves the MILLISECOND field as it came from the end time, but that
			// value is below 1000, so the integer division that follows drops it and the start
			// lands exactly on second zero of the month.
			lvCal.set(currentYear,currentMonth,1,0,0,0);			
			lvPeriodStartTime =  lvCal.getTimeInMillis() / 1000;
					
			DispositionSummaryData lvData;
			// reportId 114 takes its counts from the high-priority rule query instead of the plain
			// item query; an avgDivider of 1 keeps raw counts per bucket.
			if ( reportId ==  114) {
				lvData = getHighPriorityTotalForPeriod(  tenantId ,	profileId, lvPeriodStartTime,  lvPeriodEndTime, 1 );				
			}
			else {	
				lvData = getTotalForPeriod(  tenantId ,	profileId, lvPeriodStartTime,  lvPeriodEndTime, 1 );
			}
			String lvTime = Utilities.getMonthdisplay(currentMonth);			
			
			lvData.setId(lvTime);			
			lvListOfTotals.add(lvData);							
			// Calendar months are zero-based, so stepping back from January (0) wraps to December
			// (11) of the previous year.
			-- currentMonth;
			if (currentMonth < 0 ) {
				currentMonth = 11;
				currentYear --;
			}

		}

		JSONArray lvArray = new JSONArray();

		// Buckets were collected newest first; reading the list backwards emits them oldest first.
		for ( int i = lvListOfTotals.size() -1 ; i >=  0 ;-- i) {
			lvArray.put(lvListOfTotals.get(i).toJSON());
		}				
		return lvArray;
	}



	/**
	 * Splits the span ending at periodEndTime into numberOfIntervals buckets of exactly
	 * intervalInSec seconds, newest first, and labels them by filterDataIntervals: 4 gives
	 * "MM/DD", 5 gives "W n", and any other value gives the bucket end as "HH:mm". Example: an end
	 * of 12:00 with 900-second buckets and 2 intervals yields [11:45, 12:00] labelled "12:00" and
	 * [11:30, 11:45] labelled "11:45". The output is oldest first. timezoneOffset is not read.
	 */
	@SuppressWarnings("deprecation")
	private JSONArray getWorkloadSummaryMinutesTotals( 	Long tenantId,
			Long profileId,
			int numberOfIntervals,
			Long periodEndTime,
			int intervalInSec,
			int filterDataIntervals,
			int reportId,
			int timezoneOffset,
			String timezone) {
		Long lvPeriodEndTime = periodEndTime;
		Long lvPeriodStartTime =  0L;


		// The "##00" pattern pads to at least two digits, so hour 9 and minute 5 render as
		// "09:05".
		DecimalFormat myFormatter = new DecimalFormat("##00");				

		Calendar lvCal = Calendar.getInstance(TimeZone.getTimeZone(timezone));		

		int month = 0;
		int day = 0;

		List<DispositionSummaryData> lvListOfTotals = new LinkedList<DispositionSummaryData>();

		lvPeriodStartTime = lvPeriodEndTime;
		for ( int i = numberOfIntervals ; i >= 1 ;-- i) {
			lvPeriodEndTime = lvPeriodStartTime;
			// Buckets are fixed lengths counted back from the end time, so day and week buckets
			// line up with the caller's end time rather than with midnight or the start of a week.
			lvPeriodStartTime = lvPeriodEndTime - intervalInSec;					
			DispositionSummaryData lvData;
			if ( reportId ==  114) {
				lvData = getHighPriorityTotalForPeriod(  tenantId ,	profileId, lvPeriodStartTime,  lvPeriodEndTime, 1 );
			}
			else {								
				lvData = getTotalForPeriod(  tenantId ,	profileId, lvPeriodStartTime,  lvPeriodEndTime, 1 );
			}
			String lvTime = ""; 								
			if (filterDataIntervals == 4) {
				// One second is taken off before labelling so a bucket ending exactly at midnight
				// is dated by the day it covers; an end of 00:00 on 5 June gives "06/04".
				Long lvTimeInMill = (lvPeriodEndTime -1) * 1000;

				lvCal.clear();			
				lvCal.setTimeInMillis(lvTimeInMill);		

				month = lvCal.get(Calendar.MONTH) +1;
				day =  lvCal.get(Calendar.DAY_OF_MONTH);

				// Calendar.MONTH is zero-based, hence the +1 above; the manual padding turns month
				// 3, day 7 into "03/07".
				lvTime = ((month < 10)? "0":"") + month;		
				lvTime +=  "/" + ((day < 10)? "0":"") + day;				
			}

			else
				if (filterDataIntervals == 5) {

					Long lvTimeInMill = (lvPeriodEndTime -1)* 1000;
					lvCal.clear();				
					lvCal.setTimeInMillis(lvTimeInMill);		
					// WEEK_OF_YEAR follows the default locale's rules for the first day of the
					// week and the first week of the year.
					int weekOfYear = lvCal.get( Calendar.WEEK_OF_YEAR);
					lvTime =  "W "+ weekOfYear;
				}
				else {
					// Time-of-day labels use the bucket end as is, without the one-second back-off
					// used for day and week labels.
					Long lvTimeInMill = lvPeriodEndTime * 1000;
					lvCal.clear();				
					lvCal.setTimeInMillis(lvTimeInMill);			


					int hour = lvCal.get(Calendar.HOUR_OF_DAY);
					int minute = lvCal.get(Calendar.MINUTE);			

					lvTime = myFormatter.format(hour) + ":" + myFormatter.format(minute);
				}
			lvData.setId(lvTime);
			lvListOfTotals.add(lvData);
		}

		JSONArray lvArray = new JSONArray();

		for ( int i = lvListOfTotals.size() -1 ; i >=  0 ;-- i) {
			lvArray.put(lvListOfTotals.get(i).toJSON());
		}				
		return lvArray;

	}


	/**
	 * Returns one entry per profile named by profiles.name, counting the tenant's items published
	 * between startTime and endTime with workedById above -1 and a positive profileId. Each row's
	 * total also goes into mTotalItems. On connection failure the array is empty and mTotalItems
	 * is unchanged.
	 */
	public JSONArray getWorkloadSummaryByProfile( Long tenantId, Long startTime , Long endTime){

		LoggerI log = Log4jImp.getInstance();		
		log.debug("tenantId[%s]:  getWorkloadSummaryByProfile ", tenantId.toString() );        	            		            		        
		JSONArray lvResult = new JSONArray(); // list records
		ODBCAccess odbcAccess = new ODBCAccess();
		if (!odbcAccess.ConnectToContext(Reports.mODBCContext))
		{
			return lvResult;
		}
		try
		{               	                           
			// The conditional SUMs sort each row into one status: closed if wasResponded is 1;
			// opened if a dispositionId is set and wasResponded is 0; assigned if workedById
			// exceeds 1 with no disposition and no response; not reviewed otherwise when
			// workedById is at most 1. Not-reviewed rows are spam when manualSpam is 1, or when
			// manualSpam is null and spamScore exceeds 0.5, and not spam otherwise, including when
			// both are null. COUNT(*) counts joined rows, so an item with several socialitemstags
			// rows is counted once per row.
			String lvQuery = 					  
					"SELECT profiles.name, COUNT(*) as total," +
							" SUM(if(wasResponded = 1,1,0)) as closed," +
							" SUM(if(dispositionId > 0 AND wasResponded = 0,1,0)) as opened," +
							" SUM(if(workedById > 1 AND dispositionId <= 0 AND wasResponded <= 0,1,0)) as assigned," +
							" SUM(if(workedById <= 1 AND wasResponded = 0 AND dispositionId <= 0 AND ( (manualSpam is not null AND manualSpam = 1) OR (manualSpam is null AND spamScore > 0.5 )),1,0)) as  notreviewdspam,"+														 
							" SUM(if(workedById <= 1 AND wasResponded = 0 AND dispositionId <= 0 AND ( (manualSpam is null AND spamScore is null) OR (manualSpam is not null AND manualSpam = 0) OR (manualSpam is null AND spamScore <= 0.5 )),1,0)) as  notreviewdnospam" +
							" FROM socialitems" +
							" LEFT join socialitemstags ON socialitemstags.socialitemId = socialitems.id" +
							" LEFT join profiles ON profiles.id = socialitems.profileId" +
							" WHERE socialitems.tenantId = ?" +
							" AND  workedById > -1 AND socialitems.profileId > 0" +															 
							" AND  datePublished BETWEEN ? AND ? group by profileId";
			odbcAccess.CreatePrepareStatement(lvQuery);

			// Binding order must match the placeholders: tenant first, then the inclusive BETWEEN
			// bounds.
			odbcAccess.SetField(1, tenantId);
			odbcAccess.SetField(2, startTime);
			odbcAccess.SetField(3, endTime);			

			log.debug("tenantId[%s]:  getWorkloadSummaryByProfile - query [%s]" , tenantId.toString(), lvQuery);
			ResultSet r = odbcAccess.Select();
			
			while (r.next()) {
				DispositionSummaryData lvData = new DispositionSummaryData();				
				lvData.setId(r.getString("name"));
				lvData.setOutreachClose(r.getInt("closed"));
				lvData.setOutreachOpen(r.getInt("opened"));	
				
				lvData.setNotRevSpam(r.getInt("notreviewdspam"));
				lvData.setNotRevNotSpam(r.getInt("notreviewdnospam"));
				
				lvData.setAssig(r.getInt("assigned"));
				lvResult.put(lvData.toJSON());
				mTotalItems += r.getInt("total");
			}			
		}
		catch (Exception e)
		{ 
			log.exception(e, "tenantId[%s]:  getWorkloadSummaryByProfile - EXCEPTION ", tenantId.toString() );
		}
		finally
		{
			odbcAccess.Disconnect();           	
		}		    
		return lvResult;
	}		

	/**
	 * Loads the tenant's clusters into an id-to-name map, then counts items grouped by manualIssue
	 * when it is set and by autoIssue otherwise, using the same status rules as the by-profile
	 * query. Both statements run in sequence on one connection, and the first result set must be
	 * fully read before the second Select replaces r.
	 */
	public JSONArray getWorkloadSummaryByCluster( Long tenantId, Long startTime , Long endTime){

		LoggerI log = Log4jImp.getInstance();		
		log.debug("tenantId[%s]:  getWorkloadSummaryByCluster ", tenantId.toString() );        	            		            		        
		JSONArray lvResult = new JSONArray(); // list records
		ODBCAccess odbcAccess = new ODBCAccess();
		if (!odbcAccess.ConnectToContext(Reports.mODBCContext))
		{
			return lvResult;
		}
		try
		{               
			String lvQuery;                       
			lvQuery = "SELECT id, name from clusters where tenantId = ?";
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, tenantId);
			ResultSet r = odbcAccess.Select();
			
			Map<Long,String> lvMapOfClusters = new HashMap<Long,String>();

			while (r.next() ) {
				// JDBC getLong returns 0 for SQL NULL, so a null cluster id would be stored under
				// key 0.
				lvMapOfClusters.put(r.getLong("id"), r.getString("name"));
			}

			lvQuery = 					  
					" SELECT if(manualIssue is not null, manualIssue,autoIssue) as clusterId," +
							"COUNT(*) as total, " +
							" SUM(if(wasResponded = 1,1,0)) as closed, " +
							" SUM(if(dispositionId > 0 AND wasResponded = 0,1,0)) as opened, " +
							" SUM(if(workedById > 1 AND dispositionId <= 0 AND wasResponded <= 0,1,0)) as assigned, " +
							" SUM(if(workedById <= 1 AND wasResponded = 0 AND dispositionId <= 0 AND " +
							" ( (manualSpam is not null AND manualSpam = 1) OR (manualSpam is null AND spamScore > 0.5 )),1,0)) as  notreviewdspam, "+														 
							" SUM(if(workedById <= 1 AND wasResponded = 0 AND dispositionId <= 0 AND "+
							" ( (manualSpam is null AND spamScore is null) OR (manualSpam is not null AND manualSpam = 0) OR " +
							" (manualSpam is null AND spamScore <= 0.5 )),1,0)) as  notreviewdnospam " +
							" FROM socialitems " +
							" LEFT join socialitemstags ON socialitemstags.socialitemId = socialitems.id " +
							" WHERE " +
							" socialitems.tenantId = ?" + 
							" AND  workedById > -1"+
							" AND socialitems.profileId > 0"+
							" AND   socialitems.datePublished BETWEEN ? AND ? group by clusterId ";

			odbcAccess.CreatePrepareStatement(lvQuery);

			odbcAccess.SetField(1, tenantId);			
			odbcAccess.SetField(2, startTime);
			odbcAccess.SetField(3, endTime);			

			log.debug("tenantId[%s]:  getWorkloadSummaryByCluster - query [%s]" , tenantId.toString(), lvQuery);
			r = odbcAccess.Select();

			while (r.next()) {
				// A NULL clusterId is read as 0. Rows whose id has no name in the map are skipped,
				// and their totals are not added to mTotalItems.
				Long lvClusterId = r.getLong("clusterId");
				String lvClusterName = lvMapOfClusters.get(lvClusterId);

				if ( lvClusterName == null) {
					continue;
				}

				DispositionSummaryData lvData = new DispositionSummaryData();				
				lvData.setId(lvClusterName);
				lvData.setOutreachClose(r.getInt("closed"));
				lvData.setOutreachOpen(r.getInt("opened"));	

				lvData.setNotRevSpam(r.getInt("notreviewdspam"));
				lvData.setNotRevNotSpam(r.getInt("notreviewdnospam"));

				lvData.setAssig(r.getInt("assigned"));
				lvResult.put(lvData.toJSON());
				mTotalItems += r.getInt("total");
			}			
		}
		catch (Exception e)
		{ 
			log.exception(e, "tenantId[%s]:  getWorkloadSummaryByCluster - EXCEPTION ", tenantId.toString() );
		}
		finally
		{
			odbcAccess.Disconnect();           	
		}		    
		return lvResult;
	}
	
	/**
	 * Same two-step pattern as the by-cluster report, but names come from the groups table and
	 * items are grouped by the groupId of their profile through the profiles join; lvMapOfClusters
	 * holds group names here.
	 */
	public JSONArray getWorkloadSummaryByGroup( Long tenantId, Long startTime , Long endTime){

		LoggerI log = Log4jImp.getInstance();		
		log.debug("tenantId[%s]:  getWorkloadSummaryByGroup ", tenantId.toString() );        	            		            		        
		JSONArray lvResult = new JSONArray(); // list records
		ODBCAccess odbcAccess = new ODBCAccess();
		if (!odbcAccess.ConnectToContext(Reports.mODBCContext))
		{
			return lvResult;
		}
		try
		{               
			String lvQuery;                       
			lvQuery = "SELECT id, name FROM groups WHERE tenantId = ?";
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, tenantId);
			ResultSet r = odbcAccess.Select();
			
			Map<Long,String> lvMapOfClusters = new HashMap<Long,String>();

			while (r.next() ) {
				lvMapOfClusters.put(r.getLong("id"), r.getString("name"));
			}

			lvQuery = 								  
					" SELECT profiles.groupId," +
							" COUNT(*) as total, " +
							" SUM(if(wasResponded = 1,1,0)) as closed, " +
							" SUM(if(dispositionId > 0 AND wasResponded = 0,1,0)) as opened, " +
							" SUM(if(workedById > 1 AND dispositionId <= 0 AND wasResponded <= 0,1,0)) as assigned, " +
							" SUM(if(workedById <= 1 AND wasResponded = 0 AND dispositionId <= 0 AND " +
							" ( (manualSpam is not null AND manualSpam = 1) OR (manualSpam is null AND spamScore > 0.5 )),1,0)) as  notreviewdspam, "+														 							
							" SUM(if(workedById <= 1 AND wasResponded = 0 AND dispositionId <= 0 AND "+
							" ( (manualSpam is null AND spamScore is null) OR (manualSpam is not null AND manualSpam = 0) OR" +
							" (manualSpam is null AND spamScore <= 0.5 )),1,0)) as  notreviewdnospam " +
							" FROM socialitems " +
							" LEFT join socialitemstags ON socialitemstags.socialitemId = socialitems.id " +
							" LEFT join profiles ON profiles.id = socialitems.profileId " +
							" WHERE " +
							" socialitems.tenantId = ?" +															 
							" AND workedById > -1 AND socialitems.profileId > 0" +															 							
							" AND   socialitems.datePublished BETWEEN ? AND ? group by groupId ";

			odbcAccess.CreatePrepareStatement(lvQuery);

			odbcAccess.SetField(1, tenantId);			
			odbcAccess.SetField(2, startTime);
			odbcAccess.SetField(3, endTime);			

			log.debug("tenantId[%s]:  getWorkloadSummaryByGroup - query [%s]" , tenantId.toString(), lvQuery);
			r = odbcAccess.Select();

			while (r.next()) {
				
				// A NULL groupId, from an item whose profile row is absent, reads as 0 and is
				// skipped unless a group has id 0.
				Long lvGroupId = r.getLong("groupId");
				String lvGroupName = lvMapOfClusters.get(lvGroupId);

				if ( lvGroupName == null) {				
					continue;
				}
				DispositionSummaryData lvData = new DispositionSummaryData();				
				lvData.setId(lvGroupName);
				lvData.setOutreachClose(r.getInt("closed"));
				lvData.setOutreachOpen(r.getInt("opened"));									
				lvData.setNotRevSpam(r.getInt("notreviewdspam"));
				lvData.setNotRevNotSpam(r.getInt("notreviewdnospam"));
				lvData.setAssig(r.getInt("assigned"));
				lvResult.put(lvData.toJSON());
				mTotalItems += r.getInt("total");
			}			
		}
		catch (Exception e)
		{ 
			log.exception(e, "tenantId[%s]:  getWorkloadSummaryByGroup - EXCEPTION ", tenantId.toString() );
		}
		finally
		{
			odbcAccess.Disconnect();           	
		}		    
		return lvResult;
	}
	
	/**
	 * Maps filterDataIntervals to a bucket length: 2 is 30 minutes, 3 is one hour, 4 is one day, 5
	 * is seven days, 6 is 31 days, and any other value, 1 included, keeps 15 minutes. The result
	 * begins with one "History" entry followed by the per-interval buckets, oldest first.
	 */
	public JSONArray getWorkloadSummary( 	Long tenantId,
			Long profileId,
			Long cluserId,
			Long endTime,
			int filterDataIntervals,
			int numberOfIntervals,
			int reportId,
			int timezoneOffset,
			String timezone) {

		JSONArray lvArray = new JSONArray();
		Long lvEndTime = endTime;
		int lvIntervalInSec = 15 * 60;
		if ( filterDataIntervals == 2)
			lvIntervalInSec = 30 * 60;
		if ( filterDataIntervals == 3)
			lvIntervalInSec = 60 * 60;
		if ( filterDataIntervals == 4)
			lvIntervalInSec = 24 * 60 * 60;
		if ( filterDataIntervals == 5)
			lvIntervalInSec = 7 * 24 * 60 * 60;			

		if ( filterDataIntervals == 6)
			lvIntervalInSec = 31 * 24 * 60 * 60;

		// Example: code 3 with 24 intervals gives 3600 * 24 = 86400 seconds, so the window starts
		// one day before endTime. The product is computed in int before widening, so it wraps once
		// it passes Integer.MAX_VALUE, which for 31-day buckets happens above 801 intervals.
		Long lvStartTime =  lvEndTime - (lvIntervalInSec * numberOfIntervals);
		Long lvDiffTime = lvEndTime - lvStartTime;

		// History covers the equally long span immediately before the window. Passing
		// numberOfIntervals as avgDivider makes it a per-interval average with integer division:
		// 50 closed items over 24 intervals gives 2. Zero intervals makes the division throw,
		// which the query method catches and logs.
		Long lvEndHistoryTime = lvStartTime;
		Long lvStartHistoryTime =  lvEndHistoryTime - lvDiffTime;

		DispositionSummaryData lvData;
		if ( reportId ==  114) {
			lvData = getHighPriorityTotalForPeriod(  tenantId ,	profileId, lvStartHistoryTime,  lvEndHistoryTime, numberOfIntervals);
		}
		else {
			lvData = getTotalForPeriod(  tenantId ,	profileId, lvStartHistoryTime,  lvEndHistoryTime, numberOfIntervals);
		}
		lvData.setId("History");			
		lvArray.put(lvData.toJSON());

		// Codes 1 through 5 all use the fixed-length helper, which picks its label style from the
		// code. Every other value goes to the calendar-month helper, where the interval length
		// computed above only sizes the History span; for code 6 that span uses 31-day units while
		// the buckets follow calendar months.
		if ( filterDataIntervals == 1) {
			return lvArray.putAll(getWorkloadSummaryMinutesTotals(tenantId, profileId, numberOfIntervals, lvEndTime, lvIntervalInSec, filterDataIntervals, reportId, timezoneOffset, timezone));
		}

		else
			if ( filterDataIntervals == 2) {
				return lvArray.putAll(getWorkloadSummaryMinutesTotals(tenantId, profileId, numberOfIntervals, lvEndTime, lvIntervalInSec, filterDataIntervals, reportId, timezoneOffset, timezone));			
			}

			else
				if ( filterDataIntervals == 3) {
					return lvArray.putAll(getWorkloadSummaryMinutesTotals(tenantId, profileId, numberOfIntervals, lvEndTime, lvIntervalInSec, filterDataIntervals, reportId, timezoneOffset, timezone));			
				}		

				else
					if ( filterDataIntervals == 4) {
						return lvArray.putAll(getWorkloadSummaryMinutesTotals(tenantId, profileId, numberOfIntervals, lvEndTime, lvIntervalInSec, filterDataIntervals, reportId, timezoneOffset, timezone));			
					}						

					else
						if ( filterDataIntervals == 5) {
							return lvArray.putAll(getWorkloadSummaryMinutesTotals(tenantId, profileId, numberOfIntervals, lvEndTime, lvIntervalInSec, filterDataIntervals, reportId, timezoneOffset, timezone));			
						}						

						else {
							return lvArray.putAll(getWorkloadSummaryMonthlyTotals(tenantId, profileId, numberOfIntervals, lvEndTime, reportId, timezoneOffset, timezone));
						}
	}





	/**
	 * Dashboard counts with the closed figure limited to the 24 hours before now; time values are
	 * epoch seconds.
	 */
	public JSONArray getDispositions( 	Long tenantId,
			Long profileId,
			int timezoneOffset,
			int mediaType) {
		Long lvNow = System.currentTimeMillis() / 1000;		
		return getDashBoardTotalForPeriod(  tenantId ,	profileId, lvNow - 24 *60*60,  lvNow, mediaType );
	}

	/**
	 * Counts the same statuses as getTotalForPeriod, but starts from automatedrules rows with
	 * priority 3 whose ctime falls in the period, joined to their social items. Each count is
	 * divided by avgDivider with integer division. If connecting fails or the query throws, the
	 * caller gets the DispositionSummaryData as constructed, with whatever fields were set before
	 * the failure.
	 */
	private DispositionSummaryData getHighPriorityTotalForPeriod( Long tenantId, Long profileId, Long startPeriod, Long endPeriod, int avgDivider)
	{
		LoggerI log = Log4jImp.getInstance();		
		log.debug("tenantId[%s]:  getHighPriorityTotalForPeriod  getTotals For Profile[%s] ", tenantId.toString(), profileId.toString() );

		DispositionSummaryData lvData = new DispositionSummaryData();		

		ODBCAccess odbcAccess = new ODBCAccess();
		if (!odbcAccess.ConnectToContext(Reports.mODBCContext))
		{
			return lvData;
		}
		try
		{			

			// A non-positive profileId turns the filter into "profileId > profileId", so 0 matches
			// every positive profile id. Both branches keep one placeholder at index 2, so the
			// bindings below never change.
			String lvParam = " AND ";

			if ( profileId <= 0) {
				lvParam += " automatedrules.profileId > ? ";
			}
			else
				lvParam += " automatedrules.profileId = ? ";

			String lvQuery = 	"SELECT COUNT(*) as total," +
					" SUM(if(wasResponded = 1,1,0)) as closed, " +
					" SUM(if(dispositionId > 0 AND wasResponded = 0,1,0)) as opened, " +
					" SUM(if(workedById > 1 AND dispositionId <= 0 AND wasResponded <= 0,1,0)) as assigned, " +
					" SUM(if(workedById <= 1 AND wasResponded = 0 AND dispositionId <= 0 AND ( (manualSpam is not null AND manualSpam = 1) OR (manualSpam is null AND spamScore > 0.5 )),1,0)) as  notreviewdspam, "+														 
					" SUM(if(workedById <= 1 AND wasResponded = 0 AND dispositionId <= 0 AND ( (manualSpam is null AND spamScore is null) OR (manualSpam is not null AND manualSpam = 0) OR (manualSpam is null AND spamScore <= 0.5 )),1,0)) as  notreviewdnospam " +
					" FROM automatedrules " +
					" LEFT join socialitems ON automatedrules.itemId = socialitems.id " +				
					" LEFT join socialitemstags ON socialitemstags.socialitemId = socialitems.id " +					
					" WHERE automatedrules.tenantId = ? " +															 
					lvParam +															 
					" AND automatedrules.priority = 3"+															 
					" AND automatedrules.ctime BETWEEN ? AND ? "
					;


			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, tenantId);
			odbcAccess.SetField(2, profileId);			
			odbcAccess.SetField(3, startPeriod);
			odbcAccess.SetField(4, endPeriod);			

			log.debug("tenantId[%s]:  getHighPriorityTotalForPeriod - query [%s]" , tenantId.toString(), lvQuery);

			ResultSet r = odbcAccess.Select();

			// An aggregate without GROUP BY returns a single row even when nothing matches; SUM
			// over no rows is NULL, which getInt reads as 0.
			if (r.next() ) {
				lvData.setOutreachClose(r.getInt("closed") / avgDivider);
				lvData.setOutreachOpen(r.getInt("opened") / avgDivider);
				lvData.setNotRevSpam(r.getInt("notreviewdspam") / avgDivider);
				lvData.setNotRevNotSpam(r.getInt("notreviewdnospam") / avgDivider);
				lvData.setAssig(r.getInt("assigned") / avgDivider);
			}
		}
		catch (Exception e)
		{ 
			log.exception(e, "tenantId[%s]:  getHighPriorityTotalForPeriod - EXCEPTION ", tenantId.toString() );
		}
		finally
		{
			odbcAccess.Disconnect();           	
		}		    
		return lvData;

	}




	/**
	 * Counts the tenant's items published between startPeriod and endPeriod, in one row, using the
	 * same status rules as the workload reports, each divided by avgDivider. A non-positive
	 * profileId selects all profile ids above it. The exception log text carries a different
	 * method name from this one.
	 */
	private DispositionSummaryData getTotalForPeriod( Long tenantId, Long profileId, Long startPeriod, Long endPeriod, int avgDivider)
	{
		LoggerI log = Log4jImp.getInstance();		
		log.debug("tenantId[%s]:  getTotalForPeriod  getTotals For Profile[%s] ", tenantId.toString(), profileId.toString() );

		DispositionSummaryData lvData = new DispositionSummaryData();		

		ODBCAccess odbcAccess = new ODBCAccess();
		if (!odbcAccess.ConnectToContext(Reports.mODBCContext))
		{
			return lvData;
		}
		try
		{               
			String lvParam = " AND ";

			if ( profileId <= 0) {
				lvParam += " profileId > ? ";
			}
			else
				lvParam += " profileId = ? ";


			String lvQuery = 	"SELECT COUNT(*) as total," +
					" SUM(if(wasResponded = 1,1,0)) as closed," +
					" SUM(if(dispositionId > 0 AND wasResponded = 0,1,0)) as opened," +
					" SUM(if(workedById > 1 AND dispositionId <= 0 AND wasResponded <= 0,1,0)) as assigned," +
					" SUM(if(workedById <= 1 AND wasResponded = 0 AND dispositionId <= 0 AND ( (manualSpam is not null AND manualSpam = 1) OR (manualSpam is null AND spamScore > 0.5 )),1,0)) as  notreviewdspam,"+														 
					" SUM(if(workedById <= 1 AND wasResponded = 0 AND dispositionId <= 0 AND " +
					" ( (manualSpam is null AND spamScore is null) OR (manualSpam is not null AND manualSpam = 0) OR " +
					" (manualSpam is null AND spamScore <= 0.5 )),1,0)) as  notreviewdnospam" +
					" FROM socialitems" +
					" LEFT join socialitemstags ON socialitemstags.socialitemId = socialitems.id" +					
					" WHERE tenantId = ? " +															 
					lvParam +															 
					" AND  datePublished BETWEEN ? AND ?"
					;	


			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, tenantId);
			odbcAccess.SetField(2, profileId);			
			odbcAccess.SetField(3, startPeriod);
			odbcAccess.SetField(4, endPeriod);			

			log.debug("tenantId[%s]:  getTotalForPeriod - query [%s]" , tenantId.toString(), lvQuery);

			ResultSet r = odbcAccess.Select();

			if (r.next() ) {
				lvData.setOutreachClose(r.getInt("closed") / avgDivider);
				lvData.setOutreachOpen(r.getInt("opened") / avgDivider);

				lvData.setNotRevSpam(r.getInt("notreviewdspam") / avgDivider);
				lvData.setNotRevNotSpam(r.getInt("notreviewdnospam") / avgDivider);

				lvData.setAssig(r.getInt("assigned") / avgDivider);
			}
		}
		catch (Exception e)
		{ 
			log.exception(e, "tenantId[%s]:  DashboardInfluenceTRA - EXCEPTION ", tenantId.toString() );
		}
		finally
		{
			odbcAccess.Disconnect();           	
		}		    
		return lvData;
	}


	/**
	 * Builds five labelled dashboard entries. The first query counts current statuses over all of
	 * the tenant's items for the profile and media type, with no date limit. The second counts
	 * responded items whose resDate falls in the period. One DispositionSummaryData object is
	 * reused, and each toJSON result is put into the array before its id and total are changed.
	 */
	private JSONArray getDashBoardTotalForPeriod( Long tenantId, Long profileId, Long startPeriod, Long endPeriod, int mediaType)
	{
		JSONArray lvArray = new JSONArray();

		LoggerI log = Log4jImp.getInstance();		
		log.debug("tenantId[%s]:  getDashBoardTotalForPeriod  getTotals For Profile[%s] mediaType[%d] ", tenantId.toString(), profileId.toString(), mediaType );

		ODBCAccess odbcAccess = new ODBCAccess();
		if (!odbcAccess.ConnectToContext(Reports.mODBCContext))
		{
			return lvArray;
		}
		try
		{               

			String lvParam = " AND ";

			if ( profileId <= 0) {
				lvParam += " profileId > ? ";
			}
			else
				lvParam += " profileId = ? ";

			// The media-type fragment from Utilities is appended to the profile clause, and
			// lvParam is reused by the second query, so both queries share the same profile and
			// media filter.
			lvParam += Utilities.mediaTypeParam(mediaType);		 
			
			String lvQuery = 	"SELECT  " +
					" SUM(if(dispositionId > 0 AND wasResponded = 0,1,0)) as opened," +
					" SUM(if(workedById > 1 AND wasResponded <= 0 AND dispositionId <= 0 ,1,0)) as assigned," +
					" SUM(if(workedById <= 1 AND wasResponded = 0 AND dispositionId <= 0 AND ( (manualSpam is not null AND manualSpam = 1) OR (manualSpam is null AND spamScore > 0.5 )),1,0)) as  notreviewdspam,"+														 
					" SUM(if(workedById <= 1 AND wasResponded = 0 AND dispositionId <= 0 AND" +
					" ( (manualSpam is not null AND manualSpam = 0) OR" +
					" (manualSpam is null AND spamScore <= 0.5 )),1,0) " +
					" OR (manualSpam is null AND spamScore is null ) ) as  notreviewdnospam" +
					
					" FROM socialitems" +										
					" LEFT join socialitemstags ON socialitemstags.socialitemId = socialitems.id" +					
					" WHERE tenantId = ? " +															 
					lvParam
					;	

			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, tenantId);
			odbcAccess.SetField(2, profileId);
			
			log.debug("tenantId[%s]:  getTotalForPeriod - query [%s]" , tenantId.toString(), lvQuery);

			DispositionSummaryData lvData = new DispositionSummaryData();

			ResultSet r = odbcAccess.Select();

			// Appended in a fixed order: spam not reviewed, not reviewed, assigned, in progress;
			// nothing is added for them if the query returns no row.
			if (r.next() ) {
				lvData.setId("Not Reviewed Spam");
				lvData.setTotal(r.getInt("notreviewdspam"));		
				lvArray.put(lvData.toJSON());

				lvData.setId("Not Reviewed");
				lvData.setTotal(r.getInt("notreviewdnospam"));		
				lvArray.put(lvData.toJSON());

				lvData.setId("Assigned");
				lvData.setTotal(r.getInt("assigned"));		
				lvArray.put(lvData.toJSON());

				lvData.setId("In Progress");
				lvData.setTotal(r.getInt("opened"));		
				lvArray.put(lvData.toJSON());
				
			}

			
			// Placeholders run tenant, profile, then the resDate bounds, matching the four
			// bindings below.
			lvQuery = 	"SELECT" +
					" SUM(if(wasResponded = 1,1,0)) as closed" +					
					" FROM socialitems" +										
					" LEFT join socialitemstags ON socialitemstags.socialitemId = socialitems.id" +					
					" WHERE tenantId = ? " +															 
					lvParam +															 
					" AND  resDate BETWEEN ? AND ?"
					;	


			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, tenantId);
			odbcAccess.SetField(2, profileId);			
			odbcAccess.SetField(3, startPeriod);
			odbcAccess.SetField(4, endPeriod);			

			log.debug("tenantId[%s]:  getTotalForPeriod - query [%s]" , tenantId.toString(), lvQuery);

			r = odbcAccess.Select();

			// With no matching items SUM yields NULL, which getInt reads as 0, so the "Closed Last
			// 24 Hours" entry is present in both branches.
			if (r.next() ) {
				log.debug("tenantId[%s]:  Closed Last 24 hours [%d] " , tenantId.toString(), r.getInt("closed"));
				
				lvData.setId("Closed Last 24 Hours");
				lvData.setTotal(r.getInt("closed"));		
				lvArray.put(lvData.toJSON());

			}	
			else {
				log.debug("tenantId[%s]:  Closed Last 24 hours 0 " , tenantId.toString());
				lvData.setId("Closed Last 24 Hours");
				lvData.setTotal(0);		
				lvArray.put(lvData.toJSON());
			}	
		}
		catch (Exception e)
		{ 
			log.exception(e, "tenantId[%s]:  getDashBoardTotalForPeriod - EXCEPTION ", tenantId.toString() );
		}
		finally
		{
			odbcAccess.Disconnect();           	
		}		    
		return lvArray;
	}

	/**
	 * Counts items per disposition label whose dispositionTime falls in the period.
	 * isFinalDisposition keeps only rows with wasResponded = 1; otherwise any wasResponded above
	 * -1 qualifies. A positive clusterId restricts to items whose manualIssue equals it, or whose
	 * autoIssue does when manualIssue is null.
	 */
	public JSONArray getDispositionsForProfile(   Long tenantId,
			Long profileId, Long clusterId,
			Long startPeriod,
			Long endPeriod,
			boolean isFinalDisposition,
			int mediaType) {
		JSONArray lvArray = new JSONArray();
		LoggerI log = Log4jImp.getInstance();		
		log.debug("tenantId[%s]:  getDispositionsForProfile   For Profile[%s] mediaType[%d] ", tenantId.toString(), profileId.toString(), mediaType );

		ODBCAccess odbcAccess = new ODBCAccess();
		if (!odbcAccess.ConnectToContext(Reports.mODBCContext))
		{
			return lvArray;
		}
		try
		{ 
			String lvParamProfile = " AND ";

			if ( profileId <= 0) {
				lvParamProfile += " profileId > ?";
			}
			else
				lvParamProfile += " profileId = ?";

			if (  isFinalDisposition) {
				lvParamProfile += " AND wasResponded = 1";
			}
			else
				lvParamProfile += " AND wasResponded > -1";

			lvParamProfile += Utilities.mediaTypeParam(mediaType);
			
			// The cluster clause is appended after the BETWEEN bounds, so its two placeholders
			// take indexes 5 and 6 and both bind the same clusterId.
			String lvClusterParams = null;
			
			if ( clusterId > 0) {								
				lvClusterParams = " AND ";
				lvClusterParams += "(  (manualIssue is not null AND manualIssue = ? ) " +
						" OR (manualIssue is null AND autoIssue = ?) )";					
			}							


			String lvQuery = 
					"select count(1) as total ,disposition from socialitems " +
					" LEFT join dispositions on dispositions.id = socialitems.dispositionId " +
					" LEFT join socialitemstags ON socialitemstags.socialitemId = socialitems.id " +
					" WHERE socialitems.tenantId = ? " +  
					lvParamProfile +
					" AND dispositionTime BETWEEN ? AND ? ";
			if (  clusterId > 0) {
				lvQuery += lvClusterParams;
			}
			lvQuery += " GROUP BY disposition";
				
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, tenantId);
			odbcAccess.SetField(2, profileId);
			odbcAccess.SetField(3, startPeriod);
			odbcAccess.SetField(4, endPeriod);


			if (clusterId > 0) {
				odbcAccess.SetField(5, clusterId);
				odbcAccess.SetField(6, clusterId);				
			}

			log.debug("tenantId[%s]:  getTotalForPeriod - query [%s] [%s] [%s]" , tenantId.toString(), lvQuery, startPeriod.toString(), endPeriod.toString());
			ResultSet r = odbcAccess.Select();			        
			
			int lvLen = 0;
			while(r.next()) {
				// Items without a disposition get a NULL label from the LEFT join and are skipped;
				// labels longer than 70 characters keep their first 70.
				String lvLabel = r.getString("disposition");
				if (lvLabel == null)
					continue;
				DispositionSummaryData lvData = new DispositionSummaryData();	            		    			         		
				lvLen = lvLabel.length();	            		   
				if ( lvLen > 70) {
					lvData.setId(lvLabel.substring(0,70));
				}
				else
					lvData.setId(lvLabel);

				lvData.setTotal(r.getInt("total"));				                
				lvArray.put(lvData.toJSON());
			}  
		}
		catch (Exception e)
		{ 
			log.exception(e, "tenantId[%s]:  DashboardInfluenceTRA - EXCEPTION ", tenantId.toString() );
		}
		finally
		{
			odbcAccess.Disconnect();           	
		}		    
		return lvArray;				
	}

	/**
	 * Counts itemsdispositions rows updated in the period per disposition label, largest count
	 * first, for ids found among the tenant's social items for the profile. A negative profileId
	 * selects ids above it; 0 or more matches that exact profile id.
	 */
	public JSONArray getHistoryDispositionsForProfile( Long tenantId, Long profileId, Long clusterId,Long startPeriod, Long endPeriod){
		JSONArray lvArray = new JSONArray();
		LoggerI log = Log4jImp.getInstance();		
		log.debug("tenantId[%s]:  getHistoryDispositionsForProfile   For Profile[%s] ", tenantId.toString(), profileId.toString() );

		ODBCAccess odbcAccess = new ODBCAccess();
		if (!odbcAccess.ConnectToContext(Reports.mODBCContext))
		{
			return lvArray;
		}
		try
		{ 
			String lvParamProfile = " AND ";

			if ( profileId < 0) {
				lvParamProfile += " profileId > ?";
			}
			else
				lvParamProfile += " profileId = ?";


			// Placeholders run tenant, the two updateTime bounds, the tenant again for the
			// subquery, then the profile, matching the five bindings below.
			String lvQuery = " select count(1) as total ,dispositions.disposition from itemsdispositions " +												
					" join dispositions on dispositions.id = itemsdispositions.dispositionId " +
					" where itemsdispositions.tenantId = ?" +										
					" AND  itemsdispositions.updateTime between ? AND ? " +
					" AND itemsdispositions.id in " +
					" (select id from socialitems where tenantId = ? " +										
					lvParamProfile + ") " +
					" GROUP BY dispositions.disposition order by total DESC";

			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, tenantId);								
			odbcAccess.SetField(2, startPeriod);
			odbcAccess.SetField(3, endPeriod);
			odbcAccess.SetField(4, tenantId);
			odbcAccess.SetField(5, profileId);


			log.debug("tenantId[%s]:  getHistoryDispositionsForProfile - query [%s] [%s] [%s]" , tenantId.toString(), lvQuery, startPeriod.toString(), endPeriod.toString());
			ResultSet r = odbcAccess.Select();			        
			DispositionSummaryData lvData;
			int lvLen = 0;
			while(r.next()) {
				lvData = new DispositionSummaryData();
				// The label embeds the count, for example a disposition with 12 rows becomes
				// "<name> ----- Total: 12", and is cut to its first 150 characters if longer.
				String lvLabel = r.getString("disposition") + " ----- Total: " + r.getInt("total");
				lvLen = lvLabel.length();	            		   
				if ( lvLen > 150) {
					lvData.setId(lvLabel.substring(0,150));
				}
				else
					lvData.setId(lvLabel);

				lvData.setTotal(r.getInt("total"));

				lvArray.put(lvData.toJSON());
			}                
		}
		catch (Exception e)
		{ 
			log.exception(e, "tenantId[%s]:  getHistoryDispositionsForProfile - EXCEPTION ", tenantId.toString() );
		}
		finally
		{
			odbcAccess.Disconnect();           	
		}		    
		return lvArray;				
	}
}
