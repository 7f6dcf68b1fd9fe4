/*
 * Builds survey satisfaction breakdowns for one tenant and time range as JSON arrays. Each element
 * is the toJSON output of a VivrCSATData that holds a label and five bucket counts. getData picks
 * one of three private queries by the type constant. Each query opens its own ODBCAccess
 * connection on Reports.mODBCContext, binds tenant, start and end in that order, and maps each
 * usable row to one element. All three use the same score buckets and deletion filter and differ
 * only in what rows are grouped by and how the label is made. Failures are logged rather than
 * thrown, so callers always get an array, possibly empty.
 */
package com.renbelio.HFNReports;

import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;

import org.json.JSONArray;

public class VisualIVRSentimentSAT {

    /**
     * Logger shared by every method for debug traces and for the exceptions they catch.
     */
    LoggerI log = Log4jImp.getInstance();


    /**
     * Type codes accepted by getData; any other value returns an empty array without touching the
     * database.
     */
    public static final int PROFILE = 1;
    public static final int MEDIA = 2;
    public static final int GROUP = 3;


    /**
     * Dispatches to the breakdown that matches type and returns its array unchanged. The start and
     * end bounds go straight into an inclusive BETWEEN on creationtime, so they must be in the
     * same unit as that column.
     */
    public JSONArray getData(long tenantId, long filterReportDateRangeStart, long filterReportDateRangeEnd, int type) {

        log.debug("VisualIVRSentimentSAT.getData()");

        log.debug("  Params - Tenant %s, DRS %s, DRE %s, TYPE %s ", tenantId, filterReportDateRangeStart, filterReportDateRangeEnd, type);

        switch (type) {

            case PROFILE:
                return runCSATbyPROFILE(tenantId, filterReportDateRangeStart, filterReportDateRangeEnd);
            case MEDIA:
                return runCSATbyMEDIA(tenantId, filterReportDateRangeStart, filterReportDateRangeEnd);
            case GROUP:
                return runCSATbyGROUP(tenantId, filterReportDateRangeStart, filterReportDateRangeEnd);
            default:
                return new JSONArray(); // bail out early


        }

    }


    /**
     * Counts survey results per profile and labels each element with the profile name. Returns an
     * empty array when the connection cannot be made.
     */
    private JSONArray runCSATbyPROFILE(Long tenantId, long startPeriod, long endPeriod) {
        JSONArray result = new JSONArray();
        ODBCAccess odbcAccess = new ODBCAccess();
 

        if (odbcAccess.ConnectToContext(Reports.mODBCContext)) {
            try {

            
                // Each SUM counts the rows whose score falls in one bucket: 100 is happy, 75 or 80
                // good, 50 or 60 neutral, 25 or 40 sad, 0 or 20 angry. Any other score is counted
                // in no bucket, so scores 100, 80, 60 and 33 give happy 1, good 1, neutral 1, sad
                // 0, angry 0. Rows with a non-zero deletionTime are left out.
                String lvQuery =
                 "SELECT name, "  +
                 "SUM( if ( score = 100,1,0) )  AS happy, " +
                 "SUM( if ( (score = 75) || (score = 80),1,0 ) )  AS good,  "+
                 "SUM( if ( (score = 50) || (score = 60),1,0 ) )  AS neutral,  "+
                 "SUM( if ( (score = 25) || (score = 40),1,0 ) )  AS sad, " +
                 "\tSUM( if ( (score = 0)  || (score = 20),1,0 ) )  AS angry "+
                 "FROM surveyresults " +
                 "LEFT JOIN profiles ON surveyresults.profileid = `profiles`.id " +
                 "WHERE surveyresults.tenantid = ? "+
                 "AND surveyresults.creationtime BETWEEN ? AND ? "+
                 "AND surveyresults.deletionTime = 0 " +
                 "GROUP BY profileid";
                                   
                // Placeholder order is tenant, start, end; moving the query's ? marks requires
                // changing these indexes to match.
                odbcAccess.CreatePrepareStatement(lvQuery);
                odbcAccess.SetField(1, tenantId);
                odbcAccess.SetField(2, startPeriod);
                odbcAccess.SetField(3, endPeriod);
                             
                
                log.debug("");
                log.debug("tenantId[%s]:  VisualIVRSentimentSAT::runCSATbyDEPT", tenantId.toString());
                log.debug(" - query [%s]", lvQuery);
                log.debug("");
                

                ResultSet r = odbcAccess.Select();
                // Each row becomes one JSON element. A row that fails while being read is logged
                // and skipped, while a failure outside the row loop ends it and returns what was
                // already added.
                while (r.next()) {
                     VivrCSATData lvData = new VivrCSATData();
                     try {
                        String name = r.getString("name");
                        // The LEFT JOIN gives a null name when a result's profileid matches no
                        // profile; such rows are dropped instead of being emitted with a null id.
                        if (name == null){
                            continue;
                        }                        
                        // Grouping is by profileid, so two profiles with the same name produce two
                        // elements with the same id.
                        lvData.setId(name);                            
                        lvData.setHappy(r.getDouble("happy"));                        
                        lvData.setGood(r.getDouble("good"));                        
                        lvData.setNeutral(r.getDouble("neutral"));                        
                        lvData.setSad(r.getDouble("sad"));                        
                        lvData.setAngry(r.getDouble("angry"));
                        
                        result.put(lvData.toJSON());
                     } catch (Exception e) {
                         log.exception(e, "Exception parsing item S");
                     }


                }
            } catch (Exception e) {
                log.exception(e, "VisualIVRSentimentSAT::runCSATbyDEPT - EXCEPTION ");
            } finally {
                // Runs on success and on failure, so each call releases the connection it opened.
                odbcAccess.Disconnect();
            }
        }

        return result;
    }


    /**
     * Counts survey results per fromMedia value, with no join, and labels each element with
     * Utilities.getClusterType of the parsed number.
     */
    private JSONArray runCSATbyMEDIA(Long tenantId, long startPeriod, long endPeriod) {
        JSONArray result = new JSONArray();

        ODBCAccess odbcAccess = new ODBCAccess();
        if (odbcAccess.ConnectToContext(Reports.mODBCContext)) {
            try {


                String lvQuery =
                 "SELECT fromMedia, "  +
                 "SUM( if ( score = 100,1,0) )  AS happy, " +
                 "SUM( if ( (score = 75) || (score = 80),1,0 ) )  AS good,  "+
                 "SUM( if ( (score = 50) || (score = 60),1,0 ) )  AS neutral,  "+
                 "SUM( if ( (score = 25) || (score = 40),1,0 ) )  AS sad, " +
                 "\tSUM( if ( (score = 0)  || (score = 20),1,0 ) )  AS angry "+
                 "FROM surveyresults " +
                 "WHERE surveyresults.tenantid = ? "+
                 "AND surveyresults.creationtime BETWEEN ? AND ? "+
                 "AND surveyresults.deletionTime = 0 " +
                 "GROUP BY fromMedia";
          
                                
                odbcAccess.CreatePrepareStatement(lvQuery);
                odbcAccess.SetField(1, tenantId);
                odbcAccess.SetField(2, startPeriod);
                odbcAccess.SetField(3, endPeriod);
                
      
                log.debug("tenantId[%s]:  VisualIVRSentimentSAT::runCSATbyMEDIA", tenantId.toString());
                log.debug(" - query [%s]", lvQuery);

                ResultSet r = odbcAccess.Select();
                while (r.next()) {
                     VivrCSATData lvData = new VivrCSATData();
                     try {
                        String media = r.getString("fromMedia");
                        
                        // Null and negative media values are skipped. A value that is not an
                        // integer makes parseInt throw, and the per-row catch logs it, so that row
                        // is skipped too; for example "3" is kept and "-1" is dropped.
                        if ((media != null ) && (Integer.parseInt(media) >= 0)){                            
                            lvData.setId(Utilities.getClusterType(  Integer.parseInt(media)  ));
                            lvData.setHappy(r.getDouble("happy"));                        
                            lvData.setGood(r.getDouble("good"));                        
                            lvData.setNeutral(r.getDouble("neutral"));                        
                            lvData.setSad(r.getDouble("sad"));                        
                            lvData.setAngry(r.getDouble("angry"));                            
                            result.put(lvData.toJSON());
                        }
                     } catch (Exception e) {
                         log.exception(e, "Exception parsing item S");
                     }


                }
            } catch (Exception e) {
                log.exception(e, "VisualIVRSentimentSAT::runCSATbyMEDIA - EXCEPTION ");
            } finally {
                odbcAccess.Disconnect();
            }
        }

        return result;
    }

    /**
     * Counts survey results per group name, reached through each result's profile and that
     * profile's group.
     */
    private JSONArray runCSATbyGROUP(Long tenantId, long startPeriod, long endPeriod) {
        JSONArray result = new JSONArray();

        ODBCAccess odbcAccess = new ODBCAccess();
        if (odbcAccess.ConnectToContext(Reports.mODBCContext)) {
            try {


                // Both joins are LEFT, so results with no profile or no group fall into a single
                // group whose name is null, and the loop drops it. Grouping is by name, so groups
                // that share a name are merged into one element.
                String lvQuery =
                 "SELECT groups.name as gname, "  +
                 "SUM( if ( score = 100,1,0) )  AS happy, " +
                 "SUM( if ( (score = 75) || (score = 80),1,0 ) )  AS good,  "+
                 "SUM( if ( (score = 50) || (score = 60),1,0 ) )  AS neutral,  "+
                 "SUM( if ( (score = 25) || (score = 40),1,0 ) )  AS sad, " +
                 "\tSUM( if ( (score = 0)  || (score = 20),1,0 ) )  AS angry "+
                 "FROM surveyresults "+
                 "LEFT JOIN profiles ON surveyresults.profileid = `profiles`.id "+
                 "LEFT JOIN groups ON profiles.groupid = `groups`.id "+
                 "WHERE surveyresults.tenantid = ? "+
                 "AND surveyresults.creationtime BETWEEN ? AND ? "+
                 "AND surveyresults.deletionTime = 0 " +
                 "GROUP BY groups.name";
          
                                
                odbcAccess.CreatePrepareStatement(lvQuery);
                odbcAccess.SetField(1, tenantId);
                odbcAccess.SetField(2, startPeriod);
                odbcAccess.SetField(3, endPeriod);
                
      
                log.debug("tenantId[%s]:  VisualIVRSentimentSAT::runCSATbyGROUP", tenantId.toString());
                log.debug(" - query [%s]", lvQuery);

                ResultSet r = odbcAccess.Select();
                while (r.next()) {
                     VivrCSATData lvData = new VivrCSATData();
                     try {
                        String group = r.getString("gname");
                        
                        if (group == null){
                            continue;
                        }
                             
                        lvData.setId(group);
                        lvData.setHappy(r.getDouble("happy"));                        
                        lvData.setGood(r.getDouble("good"));                        
                        lvData.setNeutral(r.getDouble("neutral"));                        
                        lvData.setSad(r.getDouble("sad"));                        
                        lvData.setAngry(r.getDouble("angry"));                            
                        result.put(lvData.toJSON());
                        
                     } catch (Exception e) {
                         log.exception(e, "Exception parsing item S");
                     }


                }
            } catch (Exception e) {
                log.exception(e, "VisualIVRSentimentSAT::runCSATbyGROUP - EXCEPTION ");
            } finally {
                odbcAccess.Disconnect();
            }
        }

        return result;
    }

}
