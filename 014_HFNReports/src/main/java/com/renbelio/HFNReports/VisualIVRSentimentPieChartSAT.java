/*
 * Counts one tenant's survey results for a time range and template into five sentiment buckets by
 * score, optionally for a single profile. It turns that one row of counts into the pie-chart JSON
 * built by VivrCSATData.toPieJSON, and getData forwards its type as the template id. An empty
 * array comes back when the connection fails, no row is returned, the name is null, or an error is
 * logged.
 */
package com.renbelio.HFNReports;

import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;

import org.json.JSONArray;

public class VisualIVRSentimentPieChartSAT {
	
	LoggerI log = Log4jImp.getInstance();
	/**
	 * Template ids passed to getData as type and bound into the templateId filter; any other value
	 * is bound unchanged.
	 */
	public static final int TEMPLATE_1 = 1;
	public static final int TEMPLATE_2 = 2;
	public static final int TEMPLATE_3 = 3;
	
	public VisualIVRSentimentPieChartSAT() {
	}
	
	public JSONArray getData(long tenantId, long profileId, long filterReportDateRangeStart, long filterReportDateRangeEnd,int type){
		log.debug("VisualIVRSentimentPieChartSAT.getData()");
		log.debug("  Params - Profile %s, DRS %s, DRE %s, TYPE %s ",profileId,filterReportDateRangeStart,filterReportDateRangeEnd,type);
		
		 return runCSATbyPROFILE(tenantId,profileId,filterReportDateRangeStart,filterReportDateRangeEnd,type);
	}

	private JSONArray runCSATbyPROFILE(Long tenantId ,Long profileId, long startPeriod, long endPeriod,int template) {
		JSONArray result = new JSONArray();
		ODBCAccess odbcAccess = new ODBCAccess();
		
		//We could not connect to the DB to get the survey results
		if(odbcAccess.ConnectToContext(Reports.mODBCContext) == false){
			return result;
		}
		
		log.debug("");
		log.debug("--template %s",template);
		log.debug("");
		
		String lvParams = "WHERE surveyresults.tenantId = ? ";
		// A profileId of -1 covers every profile of the tenant; any other value adds a placeholder
		// that filters on that profile.
		if(profileId != -1 ){
			lvParams = " WHERE surveyresults.tenantId = ? AND surveyresults.profileId = ? ";
		}
		
		try{
			// Score buckets: 100 happy; 75 or 80 good; 50 or 60 neutral; 25 or 40 sad; 0 or 20
			// angry. Any other score counts in no bucket, and with no GROUP BY the sums collapse
			// into a single row.
			String lvQuery = "SELECT profiles.name,"
							 + " SUM( if ( score = 100,1,0) ) "
							 + " AS happy, "
							 + "SUM( if ( (score = 75) || (score = 80),1,0 ) ) "
							 + " AS good, "
							 + " SUM( if ( (score = 50) || (score = 60),1,0 ) ) "
							 + " AS neutral, "
							 + " SUM( if ( (score = 25) || (score = 40),1,0 ) ) "
							 + " AS sad, "
							 + "	SUM( if ( (score = 0)  || (score = 20),1,0 ) ) "
							 + " AS angry "
							 + "FROM surveyresults "
							 + "LEFT JOIN profiles ON surveyresults.profileid = `profiles`.id "
							 + lvParams
							 + "AND surveyresults.creationtime BETWEEN ? AND ? "
							 + "AND surveyresults.deletionTime = 0 "
							 + " AND templateId = ? ";
			
			odbcAccess.CreatePrepareStatement(lvQuery);
			// lvIndex keeps placeholders in order: with a profile, tenant 1, profile 2, start 3,
			// end 4, template 5; with -1 the profile is skipped and template lands on 4.
			int lvIndex = 1;
			odbcAccess.SetField(lvIndex++, tenantId);
			if(profileId != -1){
				odbcAccess.SetField(lvIndex++, profileId);
			}
			odbcAccess.SetField(lvIndex++, startPeriod);
			odbcAccess.SetField(lvIndex++, endPeriod);
			odbcAccess.SetField(lvIndex++, template);
			
			log.debug("profileId[%s]:  VisualIVRSentimentPieChartSAT::runCSATbyDEPT", profileId);
			log.debug("  - query [%s]", lvQuery);
			log.debug("  - params %s, %s, %s", startPeriod, endPeriod, template);
			
			final ResultSet r = odbcAccess.Select();
			// Only the first row is read; returning here still runs finally, so the connection is
			// closed.
			if(!r.next()){
				return result;
			}
				
			VivrCSATData lvData = new VivrCSATData();
			
			try{
				String name = r.getString("name");
				// When no survey matched, the aggregate row carries a null profiles.name, so the
				// empty array is returned.
				if( name == null){
					return result;
				}
				lvData.setId(name);
				lvData.setHappy(r.getDouble("happy"));
				lvData.setGood(r.getDouble("good"));
				lvData.setNeutral(r.getDouble("neutral"));
				lvData.setSad(r.getDouble("sad"));
				lvData.setAngry(r.getDouble("angry"));
				
				// The array from toPieJSON replaces the empty one; if a column read fails before
				// this line, the empty array is returned.
				result = lvData.toPieJSON(template);
				
			}catch(Exception e){
				log.exception(e, "Exception parsing item S");
			}
			
		}catch (Exception e) { 	
			log.exception(e, "VisualIVRSentimentPieChartSAT::runCSATbyDEPT - EXCEPTION ");
		} finally {
			odbcAccess.Disconnect();
		} 
				
		return result;
	}
}
