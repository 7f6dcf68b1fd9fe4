/*
 * Builds the per-profile rows for one agent's home view and the totals used to judge the agent's
 * outreach trend. getAgentHomeData resets the shared map, then runs three queries over the current
 * window, each opening its own connection. Each query adds or updates AgentHomeData entries keyed
 * by profile id. A fourth outreach query over the preceding window of the same length only fills
 * the history total. isTrendUp and getPerDiff read the two totals, so they reflect the most recent
 * getAgentHomeData call.
 */
package com.renbelio.HFNReports;

import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;

public class AgentHome {
	/**
	 * Keyed by profile id. Being a LinkedHashMap, the JSON output lists profiles in the order the
	 * queries first saw them: outreached profiles first, then assigned-only, then progress-only.
	 */
	Map<Long,AgentHomeData>  mMapOfHomeData = null;
	
	/**
	 * Despite the name, this holds the sum of per-profile outreached counts for the current
	 * window. lvHistoryAvgTotals holds the same sum for the preceding window.
	 */
	Integer lvCurrentAvgTotals = 0;
	Integer lvHistoryAvgTotals = 0;
	
	/**
	 * Equal totals count as an upward trend, so 5 against 5 returns true, as does 0 against 0
	 * before any data is loaded.
	 */
	public boolean isTrendUp()
	{
		if(lvCurrentAvgTotals >= lvHistoryAvgTotals)
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Passes the current total first and the history total second; the result depends on that
	 * order.
	 */
	public int getPerDiff()
	{
		return Utilities.calculatePercentageDifference(lvCurrentAvgTotals, lvHistoryAvgTotals);
	}
	
	
	public JSONArray getAgentHomeData(Long tenantId, Long userId , int lvDaysToReportOn)
	{
		// A fresh map on every call keeps profiles from an earlier call out of this result.
		mMapOfHomeData = new LinkedHashMap<Long, AgentHomeData> ();
		
		  JSONArray lvArray = new JSONArray();
		  
		 LoggerI logger = Log4jImp.getInstance();
		  logger.debug("tenantId[%s]:  getAgentHomeData UserId: [%s]",tenantId.toString(),userId.toString());
		  
		  // Times are epoch seconds. The window length is computed in int before widening, so 7
		  // days gives 604800 seconds, and it stays exact only while lvDaysToReportOn is below
		  // 24856.
		  Long endPeriod				= System.currentTimeMillis() /1000L;
		  Long startPeriod			= endPeriod - (60 * 60 * 24 *lvDaysToReportOn);
		 
		getAgentHomeOutreachedTotals(tenantId, userId, startPeriod, endPeriod,false);
		
		getAgentHomeAssignedTotals(tenantId, userId, startPeriod,endPeriod);
		
		getAgentHomeProgressTotals(tenantId, userId, startPeriod, endPeriod);
		
		// Re-reads the clock, so the history window ends at about startPeriod. With 7 days it
		// spans roughly now-14d to now-7d.
		Long endHistoryPeriod = (System.currentTimeMillis()/1000L) - (60 * 60 * 24* lvDaysToReportOn);
		Long startHistoryPeriod			= endHistoryPeriod - (60 * 60 * 24 *lvDaysToReportOn);
		// With isHistory true, only lvHistoryAvgTotals changes; the map keeps only current-window
		// data.
		getAgentHomeOutreachedTotals(tenantId, userId, startHistoryPeriod, endHistoryPeriod,true);
		
		
		 Iterator<Entry<Long, AgentHomeData>> it = mMapOfHomeData.entrySet().iterator();
		    while (it.hasNext()) {
		        Map.Entry<Long,AgentHomeData> pair = (Map.Entry<Long,AgentHomeData>)it.next();
		        lvArray.put(pair.getValue().toJSON());
		    }
		
		return lvArray;
		
	}
	
	/**
	 * Runs one grouped query per profile. In current mode it fills outreached count, max and
	 * average handle time and adds to the current total; in history mode it only sums counts.
	 * Failures are logged and swallowed.
	 */
	void getAgentHomeOutreachedTotals(Long tenantId,Long userId, Long startPeriod,Long endPeriod,boolean isHistory)
	{
		LoggerI logger = Log4jImp.getInstance();
		logger.debug("tenantId[%s]:  getAgentHomeOutreachedTotals  startPeriod[%s] endPeriod[%s]" ,tenantId.toString(),startPeriod.toString(),endPeriod.toString());
		       
		 ODBCAccess odbcAccess = new ODBCAccess();
			if(odbcAccess.ConnectToContext(Reports.mODBCContext))
			{
				
				try

				{
				
					// Only responded items with resDate after startTime are counted. This keeps
					// handle times positive, and the window filters on resDate.
					String lvQuery = "SELECT profiles.id,profiles.name, count(1) as outreached, MAX(resDate - startTime) as maxHandleTime, AVG(resDate - startTime) as avgHandleTime "
							+ " FROM socialitems  LEFT join profiles ON profiles.id = socialitems.profileId "
							+ " WHERE  socialitems.tenantId = ? AND socialitems.profileId > 0  AND  workedById = ? AND wasResponded = 1 "
							+ " AND resDate > startTime AND resDate BETWEEN ? AND ?  group by profiles.id ";
	    
					
						odbcAccess.CreatePrepareStatement(lvQuery);
					
							 odbcAccess.SetField( 1, tenantId  );
							 odbcAccess.SetField( 2, userId  );	
							 odbcAccess.SetField( 3, startPeriod  );
							 odbcAccess.SetField( 4, endPeriod  );

					logger.debug("tenantId[%s]:  getAgentHomeOutreachedTotals - query [%s]" ,tenantId.toString(),lvQuery);
					
			         ResultSet r = odbcAccess.Select();

					// The reset happens only after Select returns. If the connection or query
					// fails, the total keeps its value from the previous call.
					if(isHistory==true)
					{
						lvHistoryAvgTotals = 0;
					}
					else
					{
						lvCurrentAvgTotals = 0;
					}
					while(r.next())
					{
						
						if(isHistory==true)
						{
							lvHistoryAvgTotals += r.getInt("outreached");
						}
						else
						{
						Long profileId			 = r.getLong("id");	 
						
						AgentHomeData lvData = mMapOfHomeData.get(profileId);
						// The profile name is stored only when the entry is first created. Later
						// queries reuse it unchanged.
						if(lvData == null)
						 {
							lvData = new AgentHomeData();
							mMapOfHomeData.put(profileId, lvData);
							lvData.setId(r.getString("name"));
							
						 }
						
						lvCurrentAvgTotals+=  r.getInt("outreached");

						lvData.setOutreached(r.getInt("outreached"));
						lvData.setMht(r.getInt("maxHandleTime"));
						// Rounds half up, so an average of 12.5 becomes 13.
						lvData.setAht((int)Math.round(r.getDouble("avgHandleTime")));
						}
					}

				}
				catch(Exception e)
				{
					logger.exception(e, "tenantId[%s]:  getAgentHomeOutreachedTotals - EXCEPTION ",tenantId.toString());
				}
				finally
				{
					// Runs whether the query succeeded or threw, but only once a connection was
					// made.
					odbcAccess.Disconnect();
		
				}
			}
	}
	

	
	
	void getAgentHomeAssignedTotals(Long tenantId,Long userId, Long startPeriod,Long endPeriod)
	{
		LoggerI logger = Log4jImp.getInstance();
		logger.debug("tenantId[%s]:  getAgentHomeAssignedTotals  startPeriod[%s] endPeriod[%s]" ,tenantId.toString(),startPeriod.toString(),endPeriod.toString());
		      
		 ODBCAccess odbcAccess = new ODBCAccess();
			if(odbcAccess.ConnectToContext(Reports.mODBCContext))
			{
				
				try
				{
				
					// Counts unresponded items per profile with no date filter. startPeriod and
					// endPeriod here only appear in the log line.
					String lvQuery = "SELECT profiles.id,profiles.name, count(1) as  assigned FROM socialitems LEFT join profiles ON profiles.id = socialitems.profileId WHERE  socialitems.tenantId = ? AND socialitems.profileId > 0 AND  workedById = ? AND wasResponded = 0 group by profiles.id ";
	    
					
						odbcAccess.CreatePrepareStatement(lvQuery);
					
							 odbcAccess.SetField( 1, tenantId  );
							 odbcAccess.SetField( 2, userId  );	
					
					logger.debug("tenantId[%s]:  getAgentHomeAssignedTotals - query [%s]" ,tenantId.toString(),lvQuery);
		
					
			         ResultSet r = odbcAccess.Select();

					while(r.next())
					{
								
						Long profileId			 = r.getLong("id");	 
						
						AgentHomeData lvData = mMapOfHomeData.get(profileId);
						if(lvData == null)
						 {
							lvData = new AgentHomeData();
							mMapOfHomeData.put(profileId, lvData);
							lvData.setId(r.getString("name"));
							
						 }
					
						
						 // A profile with assigned items but no outreach in the window gets a new
						 // entry whose outreach fields stay at their defaults.
						 lvData.setAssigned(r.getInt("assigned"));
					}

				}
				catch(Exception e)
				{
					logger.exception(e, "tenantId[%s]:  getAgentOutreachedTotals - EXCEPTION ",tenantId.toString());
				}
				finally
				{
					odbcAccess.Disconnect();
		
				}
			}
	}
	
	
	void getAgentHomeProgressTotals(Long tenantId,Long userId, Long startPeriod,Long endPeriod)
	{
		LoggerI logger = Log4jImp.getInstance();
		logger.debug("tenantId[%s]:  getAgentHomeProgressTotals  startPeriod[%s] endPeriod[%s]" ,tenantId.toString(),startPeriod.toString(),endPeriod.toString());
		       
		 ODBCAccess odbcAccess = new ODBCAccess();
			if(odbcAccess.ConnectToContext(Reports.mODBCContext))
			{
				
				try
				{
				
					// Averages dispositionTime minus assignedTime over unresponded items disposed
					// within the window. Rows where disposition is not after assignment are left
					// out.
					String lvQuery = "SELECT profiles.id,profiles.name, AVG(dispositionTime - assignedTime) as avgProgressTime FROM socialitems LEFT join profiles ON profiles.id = socialitems.profileId WHERE  socialitems.tenantId = ? AND socialitems.profileId > 0 AND  workedById = ? AND wasResponded = 0 "
							+ " AND dispositionTime > assignedTime AND dispositionTime BETWEEN ? AND ? group by profiles.id ";
	    
					
						odbcAccess.CreatePrepareStatement(lvQuery);
					
							 odbcAccess.SetField( 1, tenantId  );
							 odbcAccess.SetField( 2, userId  );	
							 odbcAccess.SetField( 3, startPeriod  );
							 odbcAccess.SetField( 4, endPeriod  );

					logger.debug("tenantId[%s]:  getAgentHomeProgressTotals - query [%s]" ,tenantId.toString(),lvQuery);
					
				         ResultSet r = odbcAccess.Select();

					while(r.next())
					{
					
						Long profileId			 = r.getLong("id");	 
						
						AgentHomeData lvData = mMapOfHomeData.get(profileId);
						if(lvData == null)
						 {
							lvData = new AgentHomeData();
							mMapOfHomeData.put(profileId, lvData);
							lvData.setId(r.getString("name"));
							
						 }
					
						// Rounded the same way as the average handle time, so 7.5 becomes 8.
						lvData.setApt((int)Math.round(r.getDouble("avgProgressTime")));
						
					}

				}
				catch(Exception e)
				{
					logger.exception(e, "tenantId[%s]:  getAgentHomeProgressTotals - EXCEPTION ",tenantId.toString());
				}
				finally
				{
					odbcAccess.Disconnect();
		
				}
			}
	}

}
