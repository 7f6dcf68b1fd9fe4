/*
 * Produces per-category sentiment counts for a tenant's non-deleted survey results within a
 * creation-time range. getData uses its type argument to pick one of three queries: per profile,
 * per source media, or per profile group. Each query opens a customer connection for the tenant,
 * buckets scores into five counts with SQL sums, and appends one VivrCSATData.toJSON object per
 * result row. Rows without a usable label are skipped, and a failure on a single row is logged and
 * that row dropped. A failure of the query itself is logged, and whatever was collected up to that
 * point is returned.
 */
package com.renbelio.HFNReports;

import com.syratec.db.ODBCAccessFactory;
import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.json.JSONArray;

public class VisualIVRSentimentSAT  {
	LoggerI log = Log4jImp.getInstance();
	
    /**
     * Values accepted for getData's type argument; any other value yields an empty JSONArray.
     */
    public static final int PROFILE = 1;
    public static final int MEDIA = 2;
    public static final int GROUP = 3;
    
    public JSONArray getData(final long tid, final long filterReportDateRangeStart
    		, final long filterReportDateRangeEnd, final int type) {
        
    	    log.debug("VisualIVRSentimentSAT.getData()" );				
    		log.debug("  Params - Tenant %s, DRS %s, DRE %s, TYPE %s ", tid, filterReportDateRangeStart, filterReportDateRangeEnd, type);
    		switch (type) {
			case PROFILE:
				return runCSATbyPROFILE(tid, filterReportDateRangeStart, filterReportDateRangeEnd);
	    		
			case MEDIA:
				return runCSATbyMEDIA(tid, filterReportDateRangeStart, filterReportDateRangeEnd);
				
			case GROUP:
				return runCSATbyGROUP(tid, filterReportDateRangeStart, filterReportDateRangeEnd);

			default:
				return new JSONArray();
    		}
		
    }
    
    /**
     * Each returned entry is one profile because rows are grouped by profiles.id, so two profiles
     * with the same name give two separate entries.
     */
    private JSONArray runCSATbyPROFILE(final Long tid
    		, final long filterReportDateRangeStart
    		, final long filterReportDateRangeEnd) {
    	final JSONArray result = new JSONArray();
    	
        try (final ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tid)) {
			// The RIGHT JOIN keeps survey results whose profileid matches no profile; these fall
			// into one group with a null name, which the loop skips. Buckets: 100 happy, 75 or 80
			// good, 50 or 60 neutral, 25 or 40 sad, 0 or 20 angry, other scores nowhere. For
			// example, scores 100, 80 and 30 in one profile give happy 1, good 1 and 0 elsewhere.
			// BETWEEN includes both range ends.
			final String lvQuery = "SELECT name, " +
								
									"SUM( if ( score = 100,1,0) )  AS happy, " +
									"SUM( if ( (score = 75) || (score = 80),1,0 ) )  AS good,  " +
									"SUM( if ( (score = 50) || (score = 60),1,0 ) )  AS neutral,  " +
									"SUM( if ( (score = 25) || (score = 40),1,0 ) )  AS sad, " +
									"	SUM( if ( (score = 0)  || (score = 20),1,0 ) )  AS angry " +
								"FROM profiles "+
								"RIGHT JOIN surveyresults ON surveyresults.profileid = `profiles`.id " +
						        "WHERE surveyresults.tenantid = ? " +
						        "AND surveyresults.creationtime BETWEEN ? AND ? " +
						        "AND surveyresults.deletionTime = 0 " +
						        "GROUP BY profiles.id" ;
            
            odbcAccess.CreatePrepareStatement(lvQuery);
            // Placeholders bind in query order: tenant, range start, range end.
            odbcAccess.SetField(1, tid);
            odbcAccess.SetField(2, filterReportDateRangeStart);
            odbcAccess.SetField(3, filterReportDateRangeEnd);
            
            log.debug("");
            log.debug("tenantId[%s]:  VisualIVRSentimentSAT::runCSATbyDEPT", tid.toString());
            log.debug(" - query [%s]", lvQuery);
            log.debug("");
            
            final ResultSet r = odbcAccess.Select();
            while (r.next()) {
            	VivrCSATData lvData = new VivrCSATData(); 
            	try{
            		final String id = r.getString("name");
            		
            		// A null name marks the group of surveys without a matching profile.
            		if(id == null){
            			continue;
            		}
            		
            		lvData.setId(id);
            		lvData.setHappy(r.getDouble("happy"));
                    lvData.setGood(r.getDouble("good"));
                    lvData.setNeutral(r.getDouble("neutral"));
                    lvData.setSad(r.getDouble("sad"));
                    lvData.setAngry(r.getDouble("angry"));
                    
                    result.put(lvData.toJSON());
            		
            	}catch(Exception e){
            		log.exception(e, "Exception parsing item S");
            		continue;
            	}
            	
            }
            
        }catch(Exception e){
        	log.exception(e, "VisualIVRSentimentSAT::runCSATbyDEPT - EXCEPTION ");
        }
        
    	
		
		return result;
    }
    
    /**
     * Groups by the raw fromMedia value and labels each group through Utilities.getClusterType.
     */
    private JSONArray runCSATbyMEDIA(final Long tid, final long filterReportDateRangeStart, final long filterReportDateRangeEnd) {
    	final JSONArray result = new JSONArray();
    	
        try (final ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tid)) {
			final String lvQuery = "SELECT fromMedia, " +								
					"SUM( if ( score = 100,1,0) )  AS happy, " +
					"SUM( if ( (score = 75) || (score = 80),1,0 ) )  AS good,  " +
					"SUM( if ( (score = 50) || (score = 60),1,0 ) )  AS neutral,  " +
					"SUM( if ( (score = 25) || (score = 40),1,0 ) )  AS sad, " +
					"	SUM( if ( (score = 0)  || (score = 20),1,0 ) )  AS angry " +
				"FROM surveyresults "+
		        "WHERE surveyresults.tenantid = ? " +
		        "AND surveyresults.creationtime BETWEEN ? AND ? " +
		        "AND surveyresults.deletionTime = 0 " +
		        "GROUP BY fromMedia" ;
            
            odbcAccess.CreatePrepareStatement(lvQuery);
            odbcAccess.SetField(1, tid);
            odbcAccess.SetField(2, filterReportDateRangeStart);
            odbcAccess.SetField(3, filterReportDateRangeEnd);
            
            
            log.debug("tenantId[%s]:  VisualIVRSentimentSAT::runCSATbyMEDIA", tid.toString());
            log.debug(" - query [%s]", lvQuery);
            
            final ResultSet r = odbcAccess.Select();
            while (r.next()) {
            	VivrCSATData lvData = new VivrCSATData(); 
            	try{
            		
            		// fromMedia is read as text and parsed. A non-numeric value throws
            		// NumberFormatException, which the inner catch logs before the loop moves to
            		// the next row.
            		final String id = r.getString("fromMedia");
            		
            		// Null and negative media values are dropped. For example, a group with
            		// fromMedia -1 never reaches the result, while 2 is labelled with
            		// getClusterType(2).
            		if(id == null || (Integer.parseInt(id) < 0)){
            			continue;
            		}
            		
            		lvData.setId(Utilities.getClusterType(Integer.parseInt(id)));
            		lvData.setHappy(r.getDouble("happy"));
                    lvData.setGood(r.getDouble("good"));
                    lvData.setNeutral(r.getDouble("neutral"));
                    lvData.setSad(r.getDouble("sad"));
                    lvData.setAngry(r.getDouble("angry"));
                    
                    result.put(lvData.toJSON());
            		
            	}catch(Exception e){
            		log.exception(e, "Exception parsing item S");
            		continue;
            	}
            	
            }
            
        }catch(RuntimeException | SQLException e){
        	// Runtime and SQL failures from connecting, preparing, selecting or reading rows land
        	// here, and entries already added stay in the returned array.
        	log.exception(e, "VisualIVRSentimentSAT::runCSATbyMEDIA - EXCEPTION ");
        }
        
    	
		
		return result;
    }
    
    /**
     * Rolls survey results up from profile to group: s.profileid joins profiles, then p.groupid
     * joins groups.
     */
    private JSONArray runCSATbyGROUP(final Long tid
    		, final long filterReportDateRangeStart, final long filterReportDateRangeEnd) {
    	final JSONArray result = new JSONArray();
    	
        try (final ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tid)) {
			// Both LEFT JOINs keep surveys with no profile or no group; these share a null gname
			// group, which the loop skips. Grouping by g.name merges groups that share a name into
			// one entry. The backticks let groups serve as a table name where GROUPS is a reserved
			// word.
			final String lvQuery = "SELECT g.name as gname, " +
					
					"SUM( if ( score = 100,1,0) )  AS happy, " +
					"SUM( if ( (score = 75) || (score = 80),1,0 ) )  AS good,  " +
					"SUM( if ( (score = 50) || (score = 60),1,0 ) )  AS neutral,  " +
					"SUM( if ( (score = 25) || (score = 40),1,0 ) )  AS sad, " +
					"	SUM( if ( (score = 0)  || (score = 20),1,0 ) )  AS angry " +
				"FROM surveyresults s "+
				"LEFT JOIN profiles p ON s.profileid = p.id " +
				"LEFT JOIN `groups` g ON p.groupid = g.id " +
		        "WHERE s.tenantid = ? " +
		        "AND s.creationtime BETWEEN ? AND ? " +
		        "AND s.deletionTime = 0 " +
		        "GROUP BY g.name" ;
            
            odbcAccess.CreatePrepareStatement(lvQuery);
            odbcAccess.SetField(1, tid);
            odbcAccess.SetField(2, filterReportDateRangeStart);
            odbcAccess.SetField(3, filterReportDateRangeEnd);
            
            
            log.debug("tenantId[%s]:  VisualIVRSentimentSAT::runCSATbyGROUP", tid.toString());
            log.debug(" - query [%s]", lvQuery);
            
            final ResultSet r = odbcAccess.Select();
            while (r.next()) {
            	VivrCSATData lvData = new VivrCSATData(); 
            	try{
            		final String id = r.getString("gname");
            		
            		if(id == null){
            			continue;
            		}
            		
            		lvData.setId(id);
            		lvData.setHappy(r.getDouble("happy"));
                    lvData.setGood(r.getDouble("good"));
                    lvData.setNeutral(r.getDouble("neutral"));
                    lvData.setSad(r.getDouble("sad"));
                    lvData.setAngry(r.getDouble("angry"));
                    
                    result.put(lvData.toJSON());
            		
            	}catch(Exception e){
            		log.exception(e, "Exception parsing item S");
            		continue;
            	}
            	
            }
            
        }catch(RuntimeException | SQLException e){
        	log.exception(e, "VisualIVRSentimentSAT::runCSATbyGROUP - EXCEPTION ");
        }
        
    	
		
		// Empty if nothing matched, every row was skipped, or the query failed before any row was
		// added.
		return result;
    }
}
