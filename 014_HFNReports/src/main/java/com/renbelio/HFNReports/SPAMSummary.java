/*
 * Computes spam counts for a tenant's report dashboard: the summed manual and NLU spam of a
 * requested period, a per-interval or per-hour breakdown as JSON, and the same sum for the equally
 * long period just before it, used for trend and percentage change. Both getTotals and
 * getSPAMDashboard first call setSPAMHistorytotals, then query the current period and add each
 * row's manual plus NLU spam into mCurrentTotals while appending rows to mArrayResults.
 * getCurrentTotal, isTrendUp and getPerDiff only reflect data after one of those two has run on
 * the same instance. Fields are never reset, so a second call on one instance appends to the same
 * array and keeps adding to the current total. Every query opens its own ODBCAccess connection and
 * closes it in a finally block.
 */
package com.renbelio.HFNReports;

import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;

public class SPAMSummary {

	
	/**
	 * Shared result array that getTotals and getSPAMDashboard append to and return as the same
	 * object; it is never cleared.
	 */
	JSONArray mArrayResults = new JSONArray();
	
	/**
	 * Running sum of manualSPAM plus nluSPAM over every row added to mArrayResults;
	 * manualCorrection is not included.
	 */
	Integer mCurrentTotals = 0;
	/**
	 * Holds the manual plus NLU spam sum of the preceding period as a plain total, written by
	 * setSPAMHistorytotals; stays 0 if that query never succeeds.
	 */
	Integer mHistoryAvgTotals = 0;
	

	public int getCurrentTotal () {
		
		return mCurrentTotals;
	}
	
	/**
	 * Equal totals count as upward, so two zero totals give true.
	 */
	public boolean isTrendUp () {
		
		if (mCurrentTotals >= mHistoryAvgTotals)
			return true;
		else 
			return false;
	}
	
	public int getPerDiff () {
		
		// Both values are sums over periods of equal length, so the percentage compares like with
		// like.
		return Utilities.calculatePercentageDifference (mCurrentTotals, mHistoryAvgTotals);
	}
		
	

	public JSONArray  getTotals(Long tenantId, JSONArray filterProfiles, Long clusterId, int lvIntervalInSec, int lvNumOfIntervals, Long pStartTime, Long pEndTime, int filterDataIntervals, int timezoneOffset, String timezone, int mediaType) {

		LoggerI log = Log4jImp.getInstance();

		log.debug ("");
		// tenantId, filterProfiles and clusterId are dereferenced here, so none of them may be
		// null.
		log.debug ("tenantId[%s]:  SPAMSummary::DASHBOARD  Profiles[%s] groupId[%s]", tenantId.toString(), filterProfiles.toString(), clusterId.toString() );
		log.debug ("");

		Long startTime = pStartTime;
		Long endTime = pEndTime;
				
		// the history period is the period of the same length right before the requested one
		Long lvTimeDiff = endTime - startTime;
		Long historyEndPeriod = startTime;
		Long historyStartPeriod = startTime - lvTimeDiff;

		log.debug ("tenantId[%s]:  SPAMSummary::DASHBOARD  Profiles[%s] groupId[%s] start [%s] end [%s] diff[%s]", tenantId.toString(), filterProfiles.toString(), clusterId.toString(),  startTime.toString(),  endTime.toString(), lvTimeDiff.toString()  );
		log.debug ("");
		log.debug ("Getting historics");
		log.debug ("");

		// The history query runs before the interval loop; its result only feeds isTrendUp and
		// getPerDiff, not the returned array.
		setSPAMHistorytotals(tenantId, filterProfiles, clusterId, historyStartPeriod, historyEndPeriod, mediaType );

		// Pads to at least two digits, e.g. 7 becomes "07", for the HH:MM labels.
		DecimalFormat myFormatter = new DecimalFormat("##00");
		Calendar lvCal = Calendar.getInstance(TimeZone.getTimeZone(timezone));
		
		Long lvPeriodEndTime = endTime;
		// Start equals end here so the first loop pass moves it into lvPeriodEndTime, making the
		// newest interval end at endTime; times are epoch seconds.
		Long lvPeriodStartTime = endTime;
		
		Long lvTimeInMill;
		
		lvTimeInMill = lvPeriodEndTime * 1000;
		lvCal.setTimeInMillis(lvTimeInMill);
        // Zero-based month and year holding endTime; in monthly mode they track which month's
        // first day the next interval starts on.
        int currentMonth = lvCal.get(Calendar.MONTH);
        int currentYear = lvCal.get(Calendar.YEAR);
        
		List<SPAMSummaryData> lvListOfTotals = new LinkedList<SPAMSummaryData>();
        
		SPAMSummaryData lvData = null;

		log.debug ("");
		log.debug ("Getting data");
		log.debug ("");
		
		// walk backwards from the end time, one interval at a time
		for (int i = lvNumOfIntervals; i >= 1; i --) {
			

			// The loop runs lvNumOfIntervals times regardless of pStartTime, so the covered span
			// depends only on the interval settings.
			if (filterDataIntervals == 6) {
				// filter monthly
				lvPeriodEndTime = lvPeriodStartTime;
				// The month starts at day 1 of the tracked month.
				lvCal.set(currentYear, currentMonth, 1, 0, 0, 0);
				// Example: if endTime falls in March, the first interval runs from March 1 00:00
				// in the given timezone to endTime, the next from February 1 to March 1.
				lvPeriodStartTime = lvCal.getTimeInMillis() / 1000;

				currentMonth = currentMonth - 1;
				// Wraps January back to December of the previous year.
				if (currentMonth < 0) {
					currentMonth = 11;
					currentYear = currentYear - 1;
				}
			}
			else {
				lvPeriodEndTime = lvPeriodStartTime;
				// Fixed-size step, e.g. end 172800 and lvIntervalInSec 3600 gives the interval
				// 169200 to 172800.
				lvPeriodStartTime = lvPeriodEndTime - lvIntervalInSec;
			}

			// A null result (no connection, no row or an exception) skips the interval entirely:
			// no array entry and nothing added to the total.
			lvData = getSPAMtotalsForPeriod (tenantId, filterProfiles, clusterId, lvPeriodStartTime, lvPeriodEndTime, mediaType);

			

			if (lvData != null) {
				
				mCurrentTotals = mCurrentTotals + (lvData.manualSPAM + lvData.nluSPAM);

				String lvTime;
				
				// In monthly mode lvCal still holds the first day of this interval's month, so the
				// label names the month the interval covers.
				if (filterDataIntervals == 6) {
					// month
					// convert the int to month names
					lvTime =  Utilities.getMonthdisplay (lvCal.get(Calendar.MONTH));
					
				}
				else if (filterDataIntervals == 4) {
					// display month/day

					lvTimeInMill = (lvPeriodEndTime - 1L)  * 1000;
					// The label uses one second before the interval end, so an interval ending
					// exactly at midnight is named after the day it covers, not the next one.
					lvCal.clear();
					lvCal.setTimeInMillis(lvTimeInMill);
					// Calendar.MONTH is zero-based; adding one gives the calendar month, e.g.
					// "03/09" for March 9.
					int lvMonth = (int) (lvCal.get(Calendar.MONTH) + 1);
					int lvDay = (int) lvCal.get(Calendar.DAY_OF_MONTH);

					lvTime =   (lvMonth < 10 ? "0" : "") + lvMonth + "/" + (lvDay < 10 ? "0" : "") + lvDay ;

				}
				else if (filterDataIntervals == 5) {
					// weekly, only the week of the year

					lvTimeInMill = (lvPeriodEndTime - 1L)  * 1000;
					lvCal.clear();
					lvCal.setTimeInMillis(lvTimeInMill);
					// Week number follows the Calendar's week rules for the given timezone, again
					// one second before the interval end.
					int Hr24 = (int) (lvCal.get(Calendar.WEEK_OF_YEAR));
					
					lvTime =  "W " + Hr24 ;

				}
				else
				{
	
					// Hourly labels use the interval end itself, so an interval from 10:00 to
					// 11:00 is labelled "11:00".
					lvTimeInMill = lvPeriodEndTime  * 1000;
					lvCal.clear();
					lvCal.setTimeInMillis(lvTimeInMill);
					int Hr24 = (int) (lvCal.get(Calendar.HOUR_OF_DAY));
					int Min = (int) (lvCal.get(Calendar.MINUTE));
					
					lvTime =  myFormatter.format(Hr24) + ":" + myFormatter.format(Min) ;
				}
				
				lvData.setId(lvTime);
				lvListOfTotals.add(lvData);

				
			}
		}

		
		// the totals were collected newest first, put them out oldest first
		for (int i = lvListOfTotals.size() - 1; i >= 0 ; i--) {

			// Anything already in mArrayResults from an earlier call stays ahead of these entries.
			mArrayResults.put(lvListOfTotals.get(i).toJSON());
		}

		log.debug("tenantId[%s]:  SPAMSummary::TERMINATE  Profiles[%s] groupId[%s]", tenantId.toString(), filterProfiles.toString(), clusterId.toString() );
		
		return mArrayResults;

	}

	/**
	 * Returns one aggregated SPAMSummaryData for the volumeReports rows between startTime and
	 * endTime, or null if connecting fails, no row comes back or any exception is thrown.
	 */
	private SPAMSummaryData getSPAMtotalsForPeriod  (Long tenantId, JSONArray filterProfiles, Long clusterId, Long startTime, Long endTime, int mediaType ) {

		LoggerI log = Log4jImp.getInstance();
		ODBCAccess odbcAccess = new ODBCAccess();
		
		if (odbcAccess.ConnectToContext(Reports.mODBCContext) == false) {
			return null;
		}

		
		try {

			   
			
			boolean lvShouldUseProfiles = false;
			// Profiles are used only when the first id is positive; otherwise a single -1 is bound
			// where the profile values go, so the fragment from Utilities.filterProfiles must hold
			// exactly as many placeholders as are bound there, and the media-type fragment none.
			if (filterProfiles != null && filterProfiles.length() > 0 && filterProfiles.getLong(0) > 0) {
				lvShouldUseProfiles = true;
			}
			
			
			String lvParams = " AND ";
			lvParams = lvParams + Utilities.filterProfiles(filterProfiles, "volumeReports");
			lvParams = lvParams + Utilities.mediaTypeParamForVolumeReportsTable (mediaType);
			
			String lvQuery = null;
			
			
			// in the first group spam are the manual spam,  NLU spam are from non manual sppam and have probabilty more than 50%,  and manual corrected spam is less than 50% probabilty   
			if (clusterId <= 0) {
		    	lvQuery =   "SELECT count(1) AS timeslice," + 
			    		" " +
			    		" SUM(if  (manualSPAM = 1,1,0)) " +
						"\t\t\t\t\t\tas manualSpam," +
						"  SUM(if  (manualSPAM = -1 AND  SPAMScore > 0.5,1,0)) " +
						"\tas nluSpam, " +
						"  SUM(if  (manualSPAM = 1 AND SPAMScore <= 0.5,1,0 )) "  +
						"\tas manualCorrection " +
			    		"  " +
			    		"FROM volumeReports " +
			    		" WHERE tenantId = ? " +  
			    		lvParams + 
			    		" AND datePublished BETWEEN ? AND ?"  
			    		;

				odbcAccess.CreatePrepareStatement(lvQuery);
		    	
					
					// Binding order follows the placeholder order: tenantId, profiles, start, end;
					// with two profiles that is 1 tenant, 2 and 3 profiles, 4 start, 5 end.
					if (lvShouldUseProfiles) {
						int lvIndex = 2;
						odbcAccess.SetField(1, tenantId);
						for (int i = 0; i < filterProfiles.length(); i ++) {
							odbcAccess.SetField(lvIndex++, filterProfiles.getLong(i));
						}
						odbcAccess.SetField(lvIndex++, startTime);
						odbcAccess.SetField(lvIndex++, endTime);
					}
					else {
						odbcAccess.SetField(1, tenantId);
						odbcAccess.SetField(2, -1);
						odbcAccess.SetField(3, startTime);
						odbcAccess.SetField(4, endTime);
					}
		    					
				
			}
			else {
			
				//	Getting the totals for group with clusterId
				lvQuery = "SELECT count(1) AS timeslice, " +
					
						"   SUM(if (  (clusterid = ?)  AND  (manualSpam = 1 ) ,1,0)   ) as manualSpam,   " +
						"\tSUM(if (  (clusterid = ?)  AND  (manualSpam = -1 AND spamScore > 0.5 ) ,1,0)) as nluSpam, " +
						"   SUM(if (  (clusterid = ?)  AND  (manualSPAM = 1 AND SPAMScore <= 0.5 ) ,1,0 )) as manualCorrection" +
						"  FROM volumeReports " +
						" WHERE tenantId = ? " + 
						lvParams + 
			    		" AND datePublished BETWEEN ? AND ?"  
			    		;
				
				odbcAccess.CreatePrepareStatement(lvQuery);
				
				
				// The three cluster placeholders in the SELECT come first, so tenantId moves to
				// index 4 and profiles start at 5; the cluster test sits only inside the sums, so
				// timeslice still counts every matching row.
				if (lvShouldUseProfiles) {
					int lvIndex = 5;


					odbcAccess.SetField(1, clusterId);
					odbcAccess.SetField(2, clusterId);
					odbcAccess.SetField(3, clusterId);
					odbcAccess.SetField(4, tenantId);

					for (int i = 0; i < filterProfiles.length(); i ++) {
						odbcAccess.SetField(lvIndex++, filterProfiles.getLong(i));
					}
					odbcAccess.SetField(lvIndex++, startTime);
					odbcAccess.SetField(lvIndex++, endTime);
				}
				else {
					odbcAccess.SetField(1, clusterId);
					odbcAccess.SetField(2, clusterId);
					odbcAccess.SetField(3, clusterId);
					odbcAccess.SetField(4, tenantId);
					odbcAccess.SetField(5, -1);
					odbcAccess.SetField(6, startTime);
					odbcAccess.SetField(7, endTime);
				}
				
			}
			
			

			log.debug("tenantId[%s]:  SPAMSummary::getSPAMtotals  - query [%s]", tenantId.toString(), lvQuery );
			
			
			ResultSet r = odbcAccess.Select();
			
			if (r.next() == false) { // No data got back
				return null;
			}

			SPAMSummaryData  lvData = new SPAMSummaryData();

			// The count(1) column, aliased timeslice, is the row count and becomes the total.
			lvData.setTotal(r.getInt("timeslice"));
			lvData.setManualSPAM(r.getInt("manualSpam"));
			lvData.setNluSPAM(r.getInt("nluSpam"));
			lvData.setManualCorrection(r.getInt("manualCorrection"));
		
			return lvData;
		
		} catch (Exception e) {
			log.exception(e, "tenantId[%s]:  SPAMSummary::getSPAMtotals  - EXCEPTION ", tenantId.toString());
		}
		finally {
			// Runs on every exit from the try, including the early null return.
			odbcAccess.Disconnect();
		}
		

		return null;

	}


	
/**
 * Builds an hourly breakdown from socialitems instead of volumeReports; the history comparison
 * still comes from volumeReports via setSPAMHistorytotals. Returns mArrayResults, unchanged apart
 * from the history total if the connection fails.
 */
public JSONArray  getSPAMDashboard(Long tenantId, JSONArray filterProfiles, Long clusterId, Long startTime, Long endTime, int timezoneOffset , int mediaType) {

		LoggerI log = Log4jImp.getInstance();
				
		Long lvTimeDiff = endTime - startTime;
		Long historyEndPeriod = startTime;
		Long historyStartPeriod = startTime - lvTimeDiff;

		log.debug ("tenantId[%s]:  SPAMSummary::DASHBOARD ONLY  Profiles[%s] groupId[%s] start [%s] end [%s] diff[%s] mediaType[%d]", tenantId.toString(), filterProfiles.toString(), clusterId.toString(),  startTime.toString(),  endTime.toString(), lvTimeDiff.toString(), mediaType  );

		setSPAMHistorytotals(tenantId, filterProfiles, clusterId, historyStartPeriod, historyEndPeriod, mediaType);

		ODBCAccess odbcAccess = new ODBCAccess();
		
		if (odbcAccess.ConnectToContext(Reports.mODBCContext) == false) {
			return mArrayResults;
		}

		
		try {
			
			String lvParams = " AND ";
			
			boolean lvShouldUseProfiles = false;
			
			if (filterProfiles != null && filterProfiles.length() > 0 && filterProfiles.getLong(0) > 0) {
				lvShouldUseProfiles = true;
			}
			
			
			lvParams = lvParams + Utilities.filterProfiles(filterProfiles, "socialitems");
			lvParams = lvParams + Utilities.mediaTypeParam (mediaType);

			// if a clause filter is required
			String lvClusterParams = null;
			if (clusterId > 0) {
				lvClusterParams = " AND ";
				// Placed after the date range, so its two cluster values are bound last; a
				// manualIssue value takes precedence over autoIssue.
				lvClusterParams = lvClusterParams + "(  (manualIssue is not null AND manualIssue = ? )  OR (manualIssue is null AND autoIssue = ?) )";
			}
			
			
			// Buckets rows into whole hours of epoch seconds, e.g. datePublished 7265 falls in
			// timeslice 7200. Here manualSpam null means no manual decision, and a correction is
			// any manual value differing from the score.
			String lvQuery =  			" SELECT FLOOR(datePublished/ 3600)*3600 AS timeslice," +
										" count(1) as total, " +
									    " SUM(if  (manualSpam is not null AND manualSpam = 1,1,0)) " +
										"as manualSpam, " +
										" SUM(if  (manualSpam is null AND spamScore > 0.5,1,0)) " +
										"as nluSpam, " +
										" SUM(if  (manualSpam is not null AND spamScore is not null AND manualSpam != spamScore,1,0 )) "  +
										"as manualCorrection " +

										" FROM socialitems " +
										" LEFT join socialitemstags ON socialitemstags.socialitemId = socialitems.id " +
										" Where socialitems.tenantId = ? " + 
										lvParams +
										" AND datePublished BETWEEN ? AND ? " 
										;
				
						if (clusterId > 0) {
							lvQuery = lvQuery + lvClusterParams;
						}
			
						// GROUP BY is appended after the optional cluster clause so that clause
						// stays part of WHERE.
						lvQuery = lvQuery + " GROUP BY timeslice ";
					 
			
			odbcAccess.CreatePrepareStatement(lvQuery);
			
			if (lvShouldUseProfiles) {
				int lvIndex = 2;
				odbcAccess.SetField(1, tenantId);

				for (int i = 0; i < filterProfiles.length(); i ++) {
					odbcAccess.SetField(lvIndex++, filterProfiles.getLong(i));
				}
				odbcAccess.SetField(lvIndex++, startTime);
				odbcAccess.SetField(lvIndex++, endTime);
				
				if (clusterId > 0) {
					odbcAccess.SetField(lvIndex++, clusterId);
					odbcAccess.SetField(lvIndex++, clusterId);
				}
			}
			else {
				// no profiles

				odbcAccess.SetField(1, tenantId);
				odbcAccess.SetField(2, -1);
				odbcAccess.SetField(3, startTime);
				odbcAccess.SetField(4, endTime);
				if (clusterId > 0) {
					odbcAccess.SetField(5, clusterId);
					odbcAccess.SetField(6, clusterId);
					
				}
			}
			
			
			log.debug("tenantId[%s]:  SPAMSummary::getSPAMtotals  - query [%s]", tenantId.toString(), lvQuery );
			ResultSet r = odbcAccess.Select();
			DecimalFormat myFormatter = new DecimalFormat("##00");

			// Labels are computed in GMT after adding timezoneOffset seconds, e.g. timeslice 7200
			// with offset 3600 gives "03:00"; the minute is non-zero only for offsets that are not
			// whole hours, such as 19800 giving ":30".
			Calendar lvCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

			// one row per hourly timeslice
			while (r.next()) {
				SPAMSummaryData  lvData = new SPAMSummaryData();
				
				lvData.setTotal(r.getInt("total"));
				lvData.setManualSPAM(r.getInt("manualSpam"));
				lvData.setNluSPAM(r.getInt("nluSpam"));
				lvData.setManualCorrection(r.getInt("manualCorrection"));
				
				Long lvTimeInMill = (r.getLong("timeslice") + timezoneOffset ) * 1000;
				lvCal.clear();
				lvCal.setTimeInMillis(lvTimeInMill);
				int Hr24 = (int) (lvCal.get(Calendar.HOUR_OF_DAY));
				int Min = (int) (lvCal.get(Calendar.MINUTE));
				String lvTime =  myFormatter.format(Hr24) + ":" + myFormatter.format(Min) ;
				
				lvData.setId(lvTime);
				
				// for the dashboard, total totals of the period
				mCurrentTotals = mCurrentTotals + (lvData.manualSPAM + lvData.nluSPAM);
				mArrayResults.put(lvData.toJSON());

			}

			return mArrayResults;
		
		} catch (Exception e) {
			log.exception(e, "tenantId[%s]:  SPAMSummary::getSPAMtotals  - EXCEPTION ", tenantId.toString());
		}
		finally {
			odbcAccess.Disconnect();
		}
		
		return mArrayResults;
	}
	
/**
 * Runs the same volumeReports query and bindings as getSPAMtotalsForPeriod over the preceding
 * period and stores its manual plus NLU spam sum. On connection failure or exception
 * mHistoryAvgTotals keeps its previous value.
 */
private void setSPAMHistorytotals  (Long tenantId, JSONArray filterProfiles, Long clusterId, Long startTime, Long endTime, int mediaType ) {
	
	
	
	LoggerI log = Log4jImp.getInstance();
	ODBCAccess odbcAccess = new ODBCAccess();
	
	if (odbcAccess.ConnectToContext(Reports.mODBCContext) == false) {
		return ;
	}

	
	try {

		   
		
		boolean lvShouldUseProfiles = false;
		if (filterProfiles != null && filterProfiles.length() > 0 && filterProfiles.getLong(0) > 0) {
			lvShouldUseProfiles = true;
		}
		
		
		String lvParams = " AND ";
		lvParams = lvParams + Utilities.filterProfiles(filterProfiles, "volumeReports");
		lvParams = lvParams + Utilities.mediaTypeParamForVolumeReportsTable (mediaType);
		
		String lvQuery = null;
		
		
		// in the first group spam are the manual spam,  NLU spam are from non manual sppam and have probabilty more than 50%,  and manual corrected spam is less than 50% probabilty   
		if (clusterId <= 0) {
	    	lvQuery =   "SELECT count(1) AS timeslice," + 
		    		" " +
		    		" SUM(if  (manualSPAM = 1,1,0)) " +
					"\t\t\t\t\t\tas manualSpam," +
					"  SUM(if  (manualSPAM = -1 AND  SPAMScore > 0.5,1,0)) " +
					"\tas nluSpam, " +
					"  SUM(if  (manualSPAM = 1 AND SPAMScore <= 0.5,1,0 )) "  +
					"\tas manualCorrection " +
		    		"  " +
		    		"FROM volumeReports " +
		    		" WHERE tenantId = ? " +  
		    		lvParams + 
		    		" AND datePublished BETWEEN ? AND ?"  
		    		;

			odbcAccess.CreatePrepareStatement(lvQuery);
	    	
				
				if (lvShouldUseProfiles) {
					int lvIndex = 2;
					odbcAccess.SetField(1, tenantId);
					for (int i = 0; i < filterProfiles.length(); i ++) {
						odbcAccess.SetField(lvIndex++, filterProfiles.getLong(i));
					}
					odbcAccess.SetField(lvIndex++, startTime);
					odbcAccess.SetField(lvIndex++, endTime);
				}
				else {
					odbcAccess.SetField(1, tenantId);
					odbcAccess.SetField(2, -1);
					odbcAccess.SetField(3, startTime);
					odbcAccess.SetField(4, endTime);
				}
	    					
			
		}
		else {
		
			//	Getting the totals for group with clusterId
			lvQuery = "SELECT count(1) AS timeslice, " +
				
					"   SUM(if (  (clusterid = ?)  AND  (manualSpam = 1 ) ,1,0)   ) as manualSpam,   " +
					"\tSUM(if (  (clusterid = ?)  AND  (manualSpam = -1 AND spamScore > 0.5 ) ,1,0)) as nluSpam, " +
					"   SUM(if (  (clusterid = ?)  AND  (manualSPAM = 1 AND SPAMScore <= 0.5 ) ,1,0 )) as manualCorrection" +
					"  FROM volumeReports " +
					" WHERE tenantId = ? " + 
					lvParams + 
		    		" AND datePublished BETWEEN ? AND ?"  
		    		;
			
			odbcAccess.CreatePrepareStatement(lvQuery);
			
			
			if (lvShouldUseProfiles) {
				int lvIndex = 5;


				odbcAccess.SetField(1, clusterId);
				odbcAccess.SetField(2, clusterId);
				odbcAccess.SetField(3, clusterId);
				odbcAccess.SetField(4, tenantId);

				for (int i = 0; i < filterProfiles.length(); i ++) {
					odbcAccess.SetField(lvIndex++, filterProfiles.getLong(i));
				}
				odbcAccess.SetField(lvIndex++, startTime);
				odbcAccess.SetField(lvIndex++, endTime);
			}
			else {
				odbcAccess.SetField(1, clusterId);
				odbcAccess.SetField(2, clusterId);
				odbcAccess.SetField(3, clusterId);
				odbcAccess.SetField(4, tenantId);
				odbcAccess.SetField(5, -1);
				odbcAccess.SetField(6, startTime);
				odbcAccess.SetField(7, endTime);
			}
			
		}
		
		

		log.debug("tenantId[%s]:  SPAMSummary::setSPAMHistorytotals  - query [%s]", tenantId.toString(), lvQuery );
		
		
		ResultSet r = odbcAccess.Select();
		

		int lvTotal = 0;
		
		
		// The aggregate query yields a single row; the loop just adds whatever rows arrive.
		while (r.next()) { 
			
			lvTotal += (r.getInt("manualSpam") + r.getInt("nluSpam") );
			
		}

		// Replaces, not adds to, the stored history total.
		mHistoryAvgTotals = lvTotal;
	
		log.debug("tenantId[%s]:  SPAMSummary::setSPAMHistorytotals  - lvHistoryAvgTotals [%d]", tenantId.toString(), mHistoryAvgTotals );
		
	
	} catch (Exception e) {
		log.exception(e, "tenantId[%s]:  SPAMSummary::setSPAMHistorytotals  - EXCEPTION ", tenantId.toString());
	}
	finally {
		odbcAccess.Disconnect();
	}
	

	return;

}

	

}
