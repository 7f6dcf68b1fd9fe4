/*
 * Builds pie-chart data on caller sentiment for one survey template. getData logs its inputs and
 * passes them to runCSATbyPROFILE. That method counts a tenant's non-deleted survey results in a
 * creation-time range, optionally narrowed to one profile, into five score buckets with a single
 * aggregate query. It then turns the first row into JSON through VivrCSATData.toPieJSON. Any
 * failure is logged and an empty JSONArray is returned in its place.
 */
package com.renbelio.HFNReports;

import com.syratec.db.ODBCAccessFactory;
import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;

import org.json.JSONArray;

public class VisualIVRSentimentPieChartSAT  {
	LoggerI log = Log4jImp.getInstance();
	
    public static final int TEMPLATE_1 = 1;
    public static final int TEMPLATE_2 = 2;
    public static final int TEMPLATE_3 = 3;
    
    
	
    public JSONArray getData(final long tid, final long valuefilter, final long filterReportDateRangeStart
    		, final long filterReportDateRangeEnd, final int template) {
        
    	    log.debug("VisualIVRSentimentPieChartSAT.getData()" );				
    		log.debug("  Params - Profile %s, DRS %s, DRE %s, TYPE %s ", valuefilter, filterReportDateRangeStart, filterReportDateRangeEnd, template);
    		return runCSATbyPROFILE(tid, valuefilter, filterReportDateRangeStart, filterReportDateRangeEnd, template);
    	
    		
    }
    
    /**
     * Returns an empty array when the query fails, when no row comes back, or when the row's name
     * is null. tid and valuefilter arrive boxed here, and the -1 checks unbox them for a numeric
     * comparison.
     */
    private JSONArray runCSATbyPROFILE(final Long tid
    		, final Long valuefilter
    		, final long filterReportDateRangeStart
    		, final long filterReportDateRangeEnd
    		, final int template) {
    	JSONArray result = new JSONArray();
    	log.debug("" );
    	log.debug("--template %s", template );
    	log.debug("" );
    	// Placeholders are numbered by their order in the text, so the optional profile clause has
    	// to sit before the date and template clauses to match the SetField sequence below.
    	String lvParams = "WHERE surveyresults.tenantId = ? ";
    	
    	// -1 means no profile filter
    	if (valuefilter != -1){
    		lvParams += " AND surveyresults.profileId = ? ";
    	}
    	
        try (final ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tid)) {
			// Scores map to buckets as 100 happy, 75 or 80 good, 50 or 60 neutral, 25 or 40 sad,
			// and 0 or 20 angry; any other score is counted in none. With no GROUP BY the sums
			// cover every matching row and the query yields a single row.
			final String lvQuery = "SELECT profiles.name, " +
								
									"SUM( if ( score = 100,1,0) )  AS happy, " +
									"SUM( if ( (score = 75) || (score = 80),1,0 ) )  AS good,  " +
									"SUM( if ( (score = 50) || (score = 60),1,0 ) )  AS neutral,  " +
									"SUM( if ( (score = 25) || (score = 40),1,0 ) )  AS sad, " +
									"	SUM( if ( (score = 0)  || (score = 20),1,0 ) )  AS angry " +
								"FROM surveyresults "+
								"LEFT JOIN profiles ON surveyresults.profileid = `profiles`.id " +
								lvParams +		
						        "AND surveyresults.creationtime BETWEEN ? AND ? " +
						        "AND surveyresults.deletionTime = 0  " +
						        "AND templateId = ? " ;
            
            odbcAccess.CreatePrepareStatement(lvQuery);
            // idx advances only for values actually bound. With valuefilter -1 the slots are
            // tenant 1, start 2, end 3 and template 4; otherwise the profile takes 2 and the rest
            // shift to 3, 4 and 5.
            int idx = 1;
            odbcAccess.SetField(idx++, tid);
            if (valuefilter != -1)
            	odbcAccess.SetField(idx++, valuefilter);
            odbcAccess.SetField(idx++, filterReportDateRangeStart);
            odbcAccess.SetField(idx++, filterReportDateRangeEnd);
            odbcAccess.SetField(idx++, template);
            
            log.debug("profileId[%s]:  VisualIVRSentimentPieChartSAT::runCSATbyDEPT", valuefilter);
            log.debug("  - query [%s]", lvQuery);
            log.debug("  - params %s, %s, %s", filterReportDateRangeStart, filterReportDateRangeEnd, template);
            
            final ResultSet r = odbcAccess.Select();
            // only the first row is used
            if (r.next()) {
            	VivrCSATData lvData = new VivrCSATData(); 
            	try{
            		final String id = r.getString("name");
            		
            		// An aggregate over zero matching surveys still yields one row, with a null
            		// name; a null name leaves result as the empty array.
            		if(id != null){
            			lvData.setId(id);
            			lvData.setHappy(r.getDouble("happy"));
            			lvData.setGood(r.getDouble("good"));
            			lvData.setNeutral(r.getDouble("neutral"));
            			lvData.setSad(r.getDouble("sad"));
            			lvData.setAngry(r.getDouble("angry"));
            			
            			// The template number that selected the surveys is also passed to
            			// toPieJSON.
            			result = lvData.toPieJSON(template);
            		}
                    
            	}catch(Exception e){
            		log.exception(e, "Exception parsing item S");
            	}
            	
            }
            
        }catch(Exception e){
        	log.exception(e, "VisualIVRSentimentPieChartSAT::runCSATbyDEPT - EXCEPTION ");
        }
        
    	
		
		return result;
    }
}
