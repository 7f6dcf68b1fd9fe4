/*
 * Counts survey results per profile name or per group name, split by media channel, for one tenant
 * and time range, returning one JSON object per name. getData only logs and delegates to
 * runClusterCSAT; errors are logged, and the array built so far is returned.
 */
package com.renbelio.HFNReports;

import com.syratec.db.ODBCAccessFactory;
import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;

import org.json.JSONArray;

public class VisualIVRClusterBarSAT {
	
	LoggerI log = Log4jImp.getInstance();
	

	/**
	 * Any type other than GROUP groups by profile name.
	 */
	public static final int PROFILE = 1;
	public static final int GROUP = 2;

	public JSONArray getData(long tenantId, long  filterReportDateRangeStart, long filterReportDateRangeEnd, int type) {
		log.debug( "VisualIVRClusterBarSAT.getData()" );
		log.debug( "  Params - Tenant %s, DRS %s, DRE %s, TYPE %s ",
				tenantId, filterReportDateRangeStart, filterReportDateRangeEnd, type);

		return runClusterCSAT( tenantId, filterReportDateRangeStart, filterReportDateRangeEnd, type);
		
	}

	private  JSONArray runClusterCSAT(Long tenantId, long startPeriod, long endPeriod, int type) {
		JSONArray result = new JSONArray();

		try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId);) {
			
			String selectParams = "p.name as pname,";
			String params = " GROUP BY p.name";
			
			if (type == GROUP) {
				selectParams = "g.name as gname,";
				params = " GROUP BY g.name";
			} 
			
			// fromMedia codes 1 to 4 become the social, chat, email and voice columns. Rows are
			// limited to templateId 2 and deletionTime 0. The LEFT JOINs keep surveys without a
			// profile or group, which fall into a null-name group.
			String lvQuery = "SELECT "
					+ selectParams
					+ " SUM( if( fromMedia = 1,1,0 ) )  as social,"
					+ " SUM( if( fromMedia = 2,1,0 ) )  as chat,"
					+ " SUM( if( fromMedia = 3,1,0 ) )  as email,"
					+ " SUM( if( fromMedia = 4,1,0 ) )  as voice"
					+ " FROM surveyresults s "
					+ "LEFT JOIN profiles p ON s.profileid = p.id "
					+ "LEFT JOIN `groups` g "
					+ " ON p.groupid = g.id "
					+ "WHERE s.tenantid = ? "
					+ "AND s.creationtime BETWEEN ? AND ? AND templateId = 2 AND s.deletionTime = 0 " + params;
			
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, tenantId);
			odbcAccess.SetField(2, startPeriod);
			odbcAccess.SetField(3, endPeriod);

			log.debug("tenantId[%s]:  VisualIVRClusterBarSAT::runCSATbyDEPT", tenantId.toString());
			log.debug(" - query [%s]", lvQuery);
			ResultSet r = odbcAccess.Select();

			while (r.next()) {
				try {
					VivrClusterCSATData lvData = new VivrClusterCSATData();
					
					String name;
					if(type == GROUP) {
						name = r.getString("gname");						
					}
					else {
						name = r.getString("pname");								
					}
					// Skips the null-name group made by unmatched joins.
					if(name == null) continue;
					
					
					lvData.setId(name);
					lvData.setSocial(r.getDouble("social"));
					lvData.setChat(r.getDouble("chat"));
					lvData.setEmail(r.getDouble("email"));
					lvData.setVoice(r.getDouble("voice"));
					
					
					result.put(lvData.toJSON());
				} catch (Exception e) {
					log.exception(e, "Exception parsing item S");
				}

			}
		} catch (Exception e) {
			log.exception(e, "VisualIVRClusterBarSAT::runCSATbyDEPT - EXCEPTION ");
		}

		return result;

	}
	
}
