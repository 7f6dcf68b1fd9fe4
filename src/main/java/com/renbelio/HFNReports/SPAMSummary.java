/*
 * Builds a time-bucketed SPAM count series for a dashboard and compares the current window with
 * the equally long window just before it. getTotals first queries that earlier window through
 * setSPAMHistorytotals, which stores its manual plus NLU SPAM sum in mHistoryAvgTotals. It then
 * walks backwards from the end time through the requested number of buckets, querying each with
 * getSPAMtotalsForPeriod and adding its manual plus NLU count to mCurrentTotals. Buckets are
 * collected newest first and written oldest first into mArrayResults. isTrendUp and getPerDiff
 * read both totals, so they only reflect data once getTotals has run.
 */
package com.renbelio.HFNReports;

import com.syratec.db.ODBCAccessFactory;
import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;

public class SPAMSummary {
	
	/**
	 * Never cleared, so a second getTotals call on the same instance appends its buckets after the
	 * first call's.
	 */
	JSONArray mArrayResults = new JSONArray();
	/**
	 * Running sum of manualSPAM plus nluSPAM over the current window's buckets; only buckets whose
	 * query returned a row add to it, and it is not reset between getTotals calls.
	 */
	Integer mCurrentTotals = 0;
	/**
	 * Holds the raw manual plus NLU sum of the preceding window, not an average; it stays at its
	 * previous value (initially 0) if the history query fails.
	 */
	Integer mHistoryAvgTotals = 0;
	

	public int getCurrentTotal() {
		return mCurrentTotals;
	}
	
    public boolean isTrendUp() {
    	// Equal totals count as an upward trend, including the case where both are 0.
    	if(mCurrentTotals >= mHistoryAvgTotals) return true;
    	return false;
    }
    
    public int getPerDiff() {
    	return Utilities.calculatePercentageDifference(mCurrentTotals, mHistoryAvgTotals);
    }
	
	
	
	
			
	/**
	 * Times are epoch seconds, since they are multiplied by 1000 for Calendar. filterDataIntervals
	 * picks the bucket mode: 6 gives calendar months, 4 days, 5 weeks, and any other value gives
	 * fixed lvIntervalInSec buckets labelled with a clock time.
	 */
	public JSONArray getTotals(Long tenantId, Long profileId, Long clusterId, 
			int lvIntervalInSec, int lvNumOfIntervals, Long pStartTime, Long pEndTime, 
			int filterDataIntervals, int timezoneOffset, String timezone, int mediaType) {
		LoggerI log = Log4jImp.getInstance();
		log.debug("");
		log.debug( "tenantId[%s]:  SPAMSummary::DASHBOARD  Profiles[%s] groupId[%s]", tenantId.toString(), profileId.toString(), clusterId.toString());
		log.debug("");

		Long startTime = pStartTime;
		Long endTime = pEndTime;
		
		// Example: start 7200 and end 10800 give a diff of 3600 and a history window of [3600,
		// 7200]; the history end equals the current start, so with the inclusive BETWEEN a record
		// stamped exactly at start counts in both windows.
		Long lvTimeDiff = endTime - startTime;
		Long historyEndPeriod = startTime;
		Long historyStartPeriod = startTime - lvTimeDiff;
		log.debug( "tenantId[%s]:  SPAMSummary::DASHBOARD  Profiles[%s] groupId[%s] start [%s] end [%s] diff[%s]", 
				tenantId.toString(), profileId.toString(), clusterId.toString(),
				startTime.toString(), endTime.toString(), lvTimeDiff.toString());
		log.debug("");
		log.debug("Getting historics");
		log.debug("");
		setSPAMHistorytotals(tenantId, profileId, clusterId, historyStartPeriod, historyEndPeriod, mediaType);

		
		// The "##00" pattern pads to at least two digits, so 7 becomes "07".
		DecimalFormat myFormatter = new DecimalFormat("##00");
		// Month boundaries and labels follow this named zone; an unrecognised ID makes
		// TimeZone.getTimeZone fall back to GMT.
		Calendar lvCal = Calendar.getInstance(TimeZone.getTimeZone(timezone));

		Long lvPeriodEndTime = endTime;
		// Both start at endTime; each iteration moves the previous start into the end, so buckets
		// are contiguous and step back in time.
		Long lvPeriodStartTime = endTime;
		
		Long lvTimeInMill;
		int currentMonth;
		int currentYear;
		
		lvTimeInMill = lvPeriodEndTime * 1000;
		lvCal.setTimeInMillis(lvTimeInMill);	
		// The month and year of endTime seed the monthly mode's first bucket.
		currentMonth = lvCal.get(Calendar.MONTH);
		currentYear = lvCal.get(Calendar.YEAR);
		
		
		List<SPAMSummaryData> lvListOfTotals = new LinkedList<SPAMSummaryData>();
		log.debug("");
		log.debug("Getting data");
		log.debug("");
		for (int i=lvNumOfIntervals; i>=1; i--) {
			// monthly intervals start at the first day of the month
			if(filterDataIntervals == 6) {
				// Monthly mode: the first bucket runs from midnight on the 1st of endTime's month
				// up to endTime, a partial month; e.g. endTime on 15 March gives [1 Mar, endTime],
				// then [1 Feb, 1 Mar].
				lvPeriodEndTime = lvPeriodStartTime;
				// The month start is set to midnight on the first day of the month.
				lvCal.set(currentYear, currentMonth, 1, 0, 0, 0);
				lvCal.set(Calendar.MILLISECOND, 0);
				lvPeriodStartTime = lvCal.getTimeInMillis() / 1000;
				// Steps to the previous month, wrapping January (0) to December (11) of the year
				// before.
				currentMonth--;
				if(currentMonth<0) {
					currentMonth = 11;
					currentYear--;
				}
			}
			else {
				lvPeriodEndTime = lvPeriodStartTime;
				// Fixed width: end 10800 with a 3600-second interval gives [7200, 10800], then
				// [3600, 7200].
				lvPeriodStartTime = lvPeriodEndTime - lvIntervalInSec;
			}
			
			
			SPAMSummaryData lvData =  getSPAMtotalsForPeriod(tenantId, profileId, clusterId, lvPeriodStartTime, lvPeriodEndTime, mediaType);
			// A null result (no row or a failed query) drops the bucket from the output instead of
			// emitting zeros.
			if(lvData!=null) {
				mCurrentTotals += (lvData.manualSPAM + lvData.nluSPAM);

				String lvTime;
				if(filterDataIntervals== 6) {
					// lvCal still holds the date set for this bucket's start, so the label is the
					// bucket's own month.
					lvTime = Utilities.getMonthdisplay(lvCal.get(Calendar.MONTH));					
				}	
				else if(filterDataIntervals== 4) {
					// daily intervals are labelled MM/dd

					lvTimeInMill = (lvPeriodEndTime -1 ) * 1000;
					// The end minus one second is used so a day bucket ending exactly at midnight
					// is labelled with the day it covers, not the next day.
					lvCal.clear();
					lvCal.setTimeInMillis(lvTimeInMill);
					
					// Calendar.MONTH is zero-based, hence +1; 4 February becomes "02/04".
					int lvMonth = lvCal.get(Calendar.MONTH) + 1;
					int lvDay = lvCal.get(Calendar.DAY_OF_MONTH);
					lvTime = ( (lvMonth<10) ? "0" : "") + lvMonth + "/" +
							((lvDay<10) ? "0" : "") + lvDay;
				}
				else if(filterDataIntervals == 5) {
					// weekly intervals are labelled with the week of the year
					lvTimeInMill = (lvPeriodEndTime -1) * 1000;
					lvCal.clear();
					lvCal.setTimeInMillis(lvTimeInMill);
					// WEEK_OF_YEAR follows the week rules of the default locale, which
					// Calendar.getInstance(TimeZone) uses.
					int lvWeek = lvCal.get(Calendar.WEEK_OF_YEAR);
					lvTime = "W " + lvWeek;					
				}
				else {
					// Other modes are labelled by the bucket's end time as HH:mm in the chosen
					// zone, e.g. "14:05".
					lvTimeInMill = (lvPeriodEndTime) * 1000;
					lvCal.clear();
					lvCal.setTimeInMillis(lvTimeInMill);
					int Hr24 = lvCal.get(Calendar.HOUR_OF_DAY);
					int Min = lvCal.get(Calendar.MINUTE);
					lvTime = myFormatter.format(Hr24) + ":" + myFormatter.format(Min);
				}
				lvData.setId(lvTime);				
				lvListOfTotals.add(lvData);
			}
		}
		// Reverses the newest-first list so the JSON runs oldest to newest.
		for(int i=lvListOfTotals.size()-1; i>=0; i--) {
			mArrayResults.put(lvListOfTotals.get(i).toJSON());						
		}
		log.debug("tenantId[%s]:  SPAMSummary::TERMINATE  Profiles[%s] groupId[%s]", 
				   tenantId.toString(), profileId.toString(), clusterId.toString() );
			
		return mArrayResults;
	}
	
	/**
	 * Returns the first result row's counts for one window, or null when there is no row or an
	 * exception is caught and logged. clusterId <= 0 counts the whole tenant; a positive clusterId
	 * restricts only the SUMs, so timeslice still counts every row matching the WHERE clause.
	 */
	private SPAMSummaryData  getSPAMtotalsForPeriod(Long tenantId, Long profileId, Long clusterId, Long startTime,
			Long endTime, int mediaType) {

		LoggerI log = Log4jImp.getInstance();
		try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId);) {
			
			String lvParams = " AND ";
 
			// A non-positive profileId is bound into "> ?", so 0 matches every positive profile
			// id.
			if (profileId <= 0)
				lvParams += " volumeReports.profileId > ? ";
			else
				lvParams += " volumeReports.profileId = ? ";

			// The bind positions below assume this clause adds no ? placeholders.
			lvParams += 	Utilities.mediaTypeParamForVolumeReportsTable(mediaType);			
			
			String lvQuery;
			if(clusterId <= 0) {
				// manualSPAM = 1 counts manual SPAM, -1 with a score above 0.5 counts NLU SPAM,
				// and manualCorrection counts manual SPAM scored 0.5 or below.
				lvQuery = "SELECT"
						+ " count(1) AS timeslice, "
					    + " SUM(if  (manualSPAM = 1,1,0)) \t\t\t\t\t\tas manualSpam, "
						+ " SUM(if  (manualSPAM = -1 AND  SPAMScore > 0.5,1,0)) \tas nluSpam, "
					    + "  SUM(if  (manualSPAM = 1 AND SPAMScore <= 0.5,1,0 )) \tas manualCorrection "
					    + "  FROM volumeReports "
					    + " WHERE tenantId = ? " + lvParams + " AND datePublished BETWEEN ? AND ?";	

				// Bind order follows the placeholders: tenant, profile, start, end.
				odbcAccess.CreatePrepareStatement(lvQuery);
				odbcAccess.SetField(1, tenantId);
				odbcAccess.SetField(2, profileId);
				odbcAccess.SetField(3, startTime);
				odbcAccess.SetField(4, endTime);
			}
			else {
				lvQuery = "SELECT"
						+ " count(1) AS timeslice, "
					   +  "   SUM(if (  (clusterid = ?) "
					   		+ " AND  (manualSpam = 1 ) "
					   		+ ",1,0)   "
					   + ") as manualSpam,  "
					   + " \tSUM(if (  (clusterid = ?) "
					   		+ " AND  (manualSpam = -1 AND spamScore > 0.5 ) "
					   		+ ",1,0)) as nluSpam, "
					   + "   SUM(if (  (clusterid = ?) "
					   		+ " AND  (manualSPAM = 1 AND SPAMScore <= 0.5 ) "
					   		+ ",1,0 )) as manualCorrection "
					   + " FROM volumeReports "
					   + " WHERE tenantId = ? " + lvParams + " AND datePublished BETWEEN ? AND ?";	      

				odbcAccess.CreatePrepareStatement(lvQuery);
				// The three cluster placeholders sit in the SELECT list, so they bind before the
				// WHERE values.
				odbcAccess.SetField(1, clusterId);
				odbcAccess.SetField(2, clusterId);
				odbcAccess.SetField(3, clusterId);
				odbcAccess.SetField(4, tenantId);
				odbcAccess.SetField(5, profileId);
				odbcAccess.SetField(6, startTime);
				odbcAccess.SetField(7, endTime);
			}
			log.debug("tenantId[%s]:  SPAMSummary::getSPAMtotals  - query [%s]", tenantId.toString(), lvQuery);
	        ResultSet r = odbcAccess.Select();
			// An aggregate without GROUP BY yields a single row, which is returned at once.
			while (r.next()) {
				SPAMSummaryData lvData = new SPAMSummaryData();
				
				// timeslice counts every matching row, spam or not, and is exported as
				// "totalSPAM".
				lvData.setTotal(r.getInt("timeslice"));
				lvData.setManualSPAM(r.getInt("manualSpam"));
				lvData.setNluSPAM(r.getInt("nluSpam"));
				lvData.setManualCorrection(r.getInt("manualCorrection"));
				
				return lvData;
			}
		} catch (RuntimeException | SQLException e) {
			log.exception(e, "tenantId[%s]:  SPAMSummary::getSPAMtotals  - EXCEPTION ", tenantId.toString());
		}
		return null;

	}

	/**
	 * Runs the same counting query over the history window but writes the manual plus NLU sum into
	 * mHistoryAvgTotals instead of returning it; on an exception the field keeps its previous
	 * value.
	 */
	private void setSPAMHistorytotals(Long tenantId, Long profileId, Long clusterId, Long startTime,
									  Long endTime, int mediaType) {

		LoggerI log = Log4jImp.getInstance();
		try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId);) {
			String lvParams = " AND ";

			if (profileId <= 0)
				lvParams += " volumeReports.profileId > ? ";
			else
				lvParams += " volumeReports.profileId = ? ";

			lvParams += 	Utilities.mediaTypeParamForVolumeReportsTable(mediaType);

			String lvQuery;
			if (clusterId <= 0) {
				lvQuery = "SELECT"
						+ " count(1) AS timeslice, "
						+ " SUM(if  (manualSPAM = 1,1,0)) \t\t\t\t\t\tas manualSpam, "
						+ " SUM(if  (manualSPAM = -1 AND  SPAMScore > 0.5,1,0)) \tas nluSpam, "
						+ "  SUM(if  (manualSPAM = 1 AND SPAMScore <= 0.5,1,0 )) \tas manualCorrection "
						+ "  FROM volumeReports "
						+ " WHERE tenantId = ? " + lvParams + " AND datePublished BETWEEN ? AND ?";

				odbcAccess.CreatePrepareStatement(lvQuery);
				odbcAccess.SetField(1, tenantId);
				odbcAccess.SetField(2, profileId);
				odbcAccess.SetField(3, startTime);
				odbcAccess.SetField(4, endTime);
			} else {
				lvQuery = "SELECT"
						+ " count(1) AS timeslice, "
						+  "   SUM(if (  (clusterid = ?) "
						+ " AND  (manualSpam = 1 ) "
						+ ",1,0)   "
						+ ") as manualSpam,  "
						+ " \tSUM(if (  (clusterid = ?) "
						+ " AND  (manualSpam = -1 AND spamScore > 0.5 ) "
						+ ",1,0)) as nluSpam, "
						+ "   SUM(if (  (clusterid = ?) "
						+ " AND  (manualSPAM = 1 AND SPAMScore <= 0.5 ) "
						+ ",1,0 )) as manualCorrection "
						+ " FROM volumeReports "
						+ " WHERE tenantId = ? " + lvParams + " AND datePublished BETWEEN ? AND ?";

				odbcAccess.CreatePrepareStatement(lvQuery);
				odbcAccess.SetField(1, clusterId);
				odbcAccess.SetField(2, clusterId);
				odbcAccess.SetField(3, clusterId);
				odbcAccess.SetField(4, tenantId);
				odbcAccess.SetField(5, profileId);
				odbcAccess.SetField(6, startTime);
				odbcAccess.SetField(7, endTime);
			}
			log.debug("tenantId[%s]:  SPAMSummary::setSPAMHistorytotals  - query [%s]", tenantId.toString(), lvQuery);
			ResultSet r = odbcAccess.Select();

			int lvTotal = 0;
			// Normally a single aggregate row, but any further rows would also be added.
			while (r.next()) {
				lvTotal +=  r.getInt("manualSpam") + r.getInt("nluSpam");
			}
			mHistoryAvgTotals = lvTotal ;
			log.debug("tenantId[%s]:  SPAMSummary::setSPAMHistorytotals  - lvHistoryAvgTotals [%d]", tenantId.toString(), mHistoryAvgTotals);
		} catch (RuntimeException | SQLException e) {
			log.exception(e, "tenantId[%s]:  SPAMSummary::setSPAMHistorytotals  - EXCEPTION ", tenantId.toString());
		}
	}

}
