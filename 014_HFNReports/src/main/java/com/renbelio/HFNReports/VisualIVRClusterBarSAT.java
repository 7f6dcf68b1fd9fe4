/*
 * Counts survey results per profile or per profile group for one tenant and time range, splits
 * them into four channel columns by fromMedia, and returns one JSON object per named row through
 * VivrClusterCSATData. runClusterCSAT, reached through getData, reads template 2 surveys and takes
 * its grouping from the type argument. runCSATbyDEPT and runCSATbyGROUP read template 1 surveys,
 * grouped by profile name and by group name. Each method opens its own connection, returns an
 * empty array if it cannot connect, and disconnects in finally.
 */
package com.renbelio.HFNReports;

import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;

import org.json.JSONArray;

public class VisualIVRClusterBarSAT {
	
	LoggerI log = Log4jImp.getInstance();
	/**
	 * Values for the type argument; only GROUP is tested, so any other value, PROFILE included,
	 * groups by profile name.
	 */
	public static final int PROFILE = 1;
	public static final int GROUP = 2;
	
	public VisualIVRClusterBarSAT() {
	}
	
	public JSONArray getData(long tenantId, long filterReportDateRangeStart, long filterReportDateRangeEnd,int type){
		log.debug("VisualIVRClusterBarSAT.getData()");
		log.debug("  Params - Tenant %s, DRS %s, DRE %s, TYPE %s ", tenantId,filterReportDateRangeStart,filterReportDateRangeEnd,type);
	
		// type passes straight through and picks the grouping column in runClusterCSAT.
		return runClusterCSAT(tenantId,filterReportDateRangeStart,filterReportDateRangeEnd,type);
	}

	private JSONArray runClusterCSAT(Long tenantId, long startPeriod, long endPeriod,int type) {
		JSONArray result = new JSONArray();
		ODBCAccess odbcAccess = new ODBCAccess();
		
		//We could not connect to the DB to get cluster information
		if(odbcAccess.ConnectToContext(Reports.mODBCContext) == false){
			return result;
		}
		
		try{
			// Profile grouping is the default; the suffix must stay at the end of the query
			// because it is appended after the WHERE conditions.
			String params = " GROUP BY profiles.name";
		    if(type == GROUP){
		    	params = " GROUP BY groups.name";
			}
			
			// Each SUM(if(fromMedia = n,1,0)) counts rows of one channel: 1 social, 2 chat, 3
			// email, 4 voice. A group with three email surveys and one voice survey gives 0, 0, 3,
			// 1, and rows with any other fromMedia value land in no column.
			String lvQuery = "SELECT groups.name 	as gname, profiles.name 	as pname, "
												+ "SUM( if( fromMedia = 1,1,0 ) ) "
				                             	+ " as social, SUM( if( fromMedia = 2,1,0 ) ) " 
												+ " as chat, SUM( if( fromMedia = 3,1,0 ) ) " 
												+ " as email, SUM( if( fromMedia = 4,1,0 ) ) " 
												+ " as voice "
							 + "FROM surveyresults "
							 + "LEFT JOIN profiles ON surveyresults.profileid = `profiles`.id "
							 + "LEFT JOIN groups   ON profiles.groupid = `groups`.id "
							 + "WHERE surveyresults.tenantid = ? "
							 + "AND surveyresults.creationtime BETWEEN ? AND ? "
							 + "AND templateId = 2 "
							 + "AND surveyresults.deletionTime = 0 "
							 + params;
			
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, tenantId);
			// BETWEEN includes both ends of the period; the placeholder order is tenant, start,
			// end.
			odbcAccess.SetField(2, startPeriod);
			odbcAccess.SetField(3, endPeriod);
			
			log.debug("tenantId[%s]:  VisualIVRClusterBarSAT::runCSATbyDEPT");
			log.debug(" - query [%s]", tenantId.toString(), lvQuery);
		
			final ResultSet r = odbcAccess.Select();
			while(r.next()) {
				VivrClusterCSATData lvData = new VivrClusterCSATData();
				
				// The inner try keeps one bad row from ending the loop: the error is logged and
				// the next row is read.
				try{
					String name = r.getString("pname");
					
					// Reads the column that matches the GROUP BY choice, so each id is the
					// grouping key.
					if(type == GROUP){
						name = r.getString("gname");
					}
					
					// The LEFT JOINs put surveys with no profile, or no group, into one row whose
					// name is null; that row is skipped.
					if( name == null){
						continue;
					}
					lvData.setId(name);
					lvData.setSocial(r.getDouble("social"));
					lvData.setChat(r.getDouble("chat"));
					lvData.setEmail(r.getDouble("email"));
					lvData.setVoice(r.getDouble("voice"));
					
					result.put(lvData.toJSON());
				}catch(Exception e){
					log.exception(e, "Exception parsing item S");
				}
			}
		}catch (Exception e) { 	
			// An error in the query or in advancing the cursor ends the loop, and rows added
			// before it are still returned.
			log.exception(e, "VisualIVRClusterBarSAT::runCSATbyDEPT - EXCEPTION ");
		} finally {
			// Reached only after a successful connect, because the failed-connect return comes
			// before the try.
			odbcAccess.Disconnect();
		} 
				
		return result;
	}
	
	/**
	 * Gives the same channel counts as runClusterCSAT with profile grouping, but for template 1
	 * surveys; a row with a null profile name is skipped.
	 */
	public JSONArray runCSATbyDEPT(Long tenantId, long startPeriod, long endPeriod) {
		JSONArray result = new JSONArray();
		ODBCAccess odbcAccess = new ODBCAccess();
		
		//We could not connect to the DB to get cluster information
		if(odbcAccess.ConnectToContext(Reports.mODBCContext) == false){
			return result;
		}
		
		try{
			String lvQuery = "SELECT groups.name 	as gname, profiles.name 	as pname, "
												+ "SUM( if( fromMedia = 1,1,0 ) ) "
				                             	+ " as social, SUM( if( fromMedia = 2,1,0 ) ) " 
												+ " as chat, SUM( if( fromMedia = 3,1,0 ) ) " 
												+ " as email, SUM( if( fromMedia = 4,1,0 ) ) " 
												+ " as voice "
							 + "FROM surveyresults "
							 + "LEFT JOIN profiles ON surveyresults.profileid = `profiles`.id "
							 + "LEFT JOIN groups ON profiles.groupid = `groups`.id "
							 + "WHERE surveyresults.tenantid = ? "
							 + "AND surveyresults.creationtime BETWEEN ? AND ? "
							 + "AND templateId = 1 "
							 + "AND surveyresults.deletionTime = 0 "
							 + "GROUP BY profiles.name";
			
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, tenantId);
			odbcAccess.SetField(2, startPeriod);
			odbcAccess.SetField(3, endPeriod);
			
			log.debug("tenantId[%s]:  VisualIVRClusterBarSAT::runCSATbyDEPT");
			log.debug(" - query [%s]", tenantId.toString(), lvQuery);
		
			final ResultSet r = odbcAccess.Select();
			while(r.next()) {
				VivrClusterCSATData lvData = new VivrClusterCSATData();
				
				try{
					String name = r.getString("pname");
					if( name == null){
						continue;
					}
					lvData.setId(name);
					lvData.setSocial(r.getDouble("social"));
					lvData.setChat(r.getDouble("chat"));
					lvData.setEmail(r.getDouble("email"));
					lvData.setVoice(r.getDouble("voice"));
					
					result.put(lvData.toJSON());
				}catch(Exception e){
					log.exception(e, "Exception parsing item S");
				}
			}
		}catch (Exception e) { 	
			log.exception(e, "VisualIVRClusterBarSAT::runCSATbyDEPT - EXCEPTION ");
		} finally {
			odbcAccess.Disconnect();
		} 
				
		return result;
	}
	
/**
 * Like runCSATbyDEPT but grouped and keyed by group name, so profiles in the same group add into
 * one row.
 */
public JSONArray runCSATbyGROUP(Long tenantId, long startPeriod, long endPeriod) {
	JSONArray result = new JSONArray();
	ODBCAccess odbcAccess = new ODBCAccess();
	
	//We could not connect to the DB to get cluster information
	if(odbcAccess.ConnectToContext(Reports.mODBCContext) == false){
		return result;
	}
	
	try{
		String lvQuery = "SELECT groups.name 	as gname, profiles.name 	as pname, "
											+ "SUM( if( fromMedia = 1,1,0 ) ) "
			                             	+ " as social, SUM( if( fromMedia = 2,1,0 ) ) " 
											+ " as chat, SUM( if( fromMedia = 3,1,0 ) ) " 
											+ " as email, SUM( if( fromMedia = 4,1,0 ) ) " 
											+ " as voice "
						 + "FROM surveyresults "
						 + "LEFT JOIN profiles ON surveyresults.profileid = `profiles`.id "
						 + "LEFT JOIN groups ON profiles.groupid = `groups`.id "
						 + "WHERE surveyresults.tenantid = ? "
						 + "AND surveyresults.creationtime BETWEEN ? AND ? "
						 + "AND templateId = 1 "
						 + "AND surveyresults.deletionTime = 0 "
						 + "GROUP BY groups.name";
		
		odbcAccess.CreatePrepareStatement(lvQuery);
		odbcAccess.SetField(1, tenantId);
		odbcAccess.SetField(2, startPeriod);
		odbcAccess.SetField(3, endPeriod);
		
		log.debug("tenantId[%s]:  VisualIVRClusterBarSAT::runCSATbyGROUP");
		log.debug(" - query [%s]", tenantId.toString(), lvQuery);
	
		final ResultSet r = odbcAccess.Select();
		while(r.next()) {
			VivrClusterCSATData lvData = new VivrClusterCSATData();
			
			try{
				String name = r.getString("gname");
				if( name == null){
					continue;
				}
				lvData.setId(name);
				lvData.setSocial(r.getDouble("social"));
				lvData.setChat(r.getDouble("chat"));
				lvData.setEmail(r.getDouble("email"));
				lvData.setVoice(r.getDouble("voice"));
				
				result.put(lvData.toJSON());
			}catch(Exception e){
				log.exception(e, "Exception parsing item S");
			}
		}
	}catch (Exception e) { 	
		log.exception(e, "VisualIVRClusterBarSAT::runCSATbyGROUP - EXCEPTION ");
	} finally {
		odbcAccess.Disconnect();
	} 
			
	return result;
}
}
