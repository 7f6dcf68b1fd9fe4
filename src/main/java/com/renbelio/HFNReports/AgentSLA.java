/*
 * Builds per-agent outreach and SLA report rows for one tenant from responded socialitems. Each
 * public entry point replaces mMapOfSLAData, fills it from one or two queries, and turns every
 * AgentSLAData in it into one JSONArray element, in the order agents first appeared in the result
 * set. getAgentSLA reads one row per item, tallying counts and summing working-hours handle and
 * progress times. getAgentOutreachTotals reads per-agent counts for the requested period, then
 * counts for the preceding window of equal length to set each agent's trend. The total and average
 * fields hold whatever the last entry point computed, so their getters only make sense after one
 * of them has run.
 */
package com.renbelio.HFNReports;

import com.syratec.db.ODBCAccessFactory;
import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.json.JSONArray;

public class AgentSLA {
	
	/**
	 * Agent rows keyed by users.id; being a LinkedHashMap, it keeps result-set order, which
	 * becomes the order of the returned JSON array.
	 */
	Map<Long, AgentSLAData> mMapOfSLAData = null;
	/**
	 * Smallest and largest combined handle time in seconds seen by setMaxMin, where an mFastest of
	 * 0 means nothing recorded yet; nothing in this class resets them, so values carry across
	 * calls on one instance.
	 */
	int mFastest = 0;
	int mSlowest = 0;
	/**
	 * Outreached items divided by agents with integer division, recomputed in each query method's
	 * finally block.
	 */
	int mAvgTotalOutreached = 0;
	/**
	 * One per item row in the per-item pass; the sum of grouped counts in the totals pass.
	 */
	int mTotaloutreached = 0;

	public Integer getTotalOutreachd() {
		return mTotaloutreached;
	}
	/**
	 * Narrows the value to int, then raises mSlowest or lowers mFastest; because 0 doubles as
	 * unset, a recorded 0 is replaced by the next value. Example: 30, 10, 50 leaves fastest 10 and
	 * slowest 50.
	 */
	public void setMaxMin( Long value )
	{
		int lvIntValue = value.intValue();

		if ( lvIntValue > mSlowest )
		{
			mSlowest = lvIntValue;
		}

		if ( lvIntValue < mFastest || mFastest == 0 )
		{
			mFastest = lvIntValue;
		}
		
	}
	
	public int getAvgTotal() {
		return mAvgTotalOutreached;
	}
	/**
	 * The map must be created here before the query method runs, because that method writes into
	 * it and reads its size in its finally block; timezone is the zone id the timestamps are
	 * interpreted in.
	 */
	public JSONArray getAgentSLA( Long tenantId, Long profileId, Long groupId, Long startPeriod, Long endPeriod, int mediaType, String timezone )
	{
		mMapOfSLAData = new LinkedHashMap<>();
		JSONArray lvArray = new JSONArray();
		
	    LoggerI log = Log4jImp.getInstance();
	    
	    log.debug( "tenantId[%s]:  getAgentSLA  Profile[%s] groupId[%s] start[%s] end[%s] mediaType[%d]", tenantId.toString(), profileId.toString(),groupId.toString(),
	    		startPeriod.toString(), endPeriod.toString(), mediaType );
	    
	    getAgentOutreachedTotalsWithWorkingHours(tenantId, profileId, groupId, startPeriod, endPeriod, mediaType, timezone);
		

		for(Map.Entry<Long,AgentSLAData> entry : mMapOfSLAData.entrySet()) {

			lvArray.put( entry.getValue().toJSON() );
		  
		}		
		
		return lvArray;		
		
	}
	
	/**
	 * Precondition: mMapOfSLAData already exists. Counts come from per-row 0/1 flags summed in
	 * Java rather than in SQL, because every row must also supply its own timestamps for handle
	 * and progress time.
	 */
	void getAgentOutreachedTotalsWithWorkingHours( Long tenantId, Long profileId, Long groupId,  Long startPeriod, Long endPeriod, int mediaType, String timezone )
	{
	  	
	    LoggerI log = Log4jImp.getInstance();
	    
	    log.debug( "tenantId[%s]:  getAgentOutreachedTotalsWithWorkingHours  startPeriod[%s] endPeriod[%s] mediaType[%d]",tenantId.toString(), startPeriod.toString(), endPeriod.toString(), mediaType );
	    
		//HandleTime Calculations
		SLADuration sla = new SLADuration(tenantId);
		// For every interval both calculators are asked for the elapsed time and their whole
		// seconds are added, so each handle or progress value is the sum of the two results.
		SLADuration slaSecond = new SLADuration(tenantId, true);

		DateTime fromDate;
		DateTime toDate;
		Duration duration, durationSecond;		
	    
		try ( ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId))
		{
	      // This filter text holds parameter 2; a profileId of zero or less becomes "profileId >
	      // ?" with that same value bound, so 0 matches every profile id above zero.
	      String lvParams = " AND ";

	      if ( profileId <= 0 )
	        lvParams+= " socialitems.profileId > ? ";
	      else
	        lvParams+= " socialitems.profileId = ? ";
	        
	      // The bind indexes below rely on the media-type fragment adding no ? placeholder, since
	      // the dates are bound as parameters 3 and 4.
	      lvParams+= Utilities.mediaTypeParam( mediaType );
	      
	          
	      lvParams+= " AND ";
	      
	      // With no group every worker id above 1 is taken; otherwise the group's user list is
	      // spliced in as SQL text, so it must already be a parenthesised list.
	      if ( groupId <= 0 )
	        lvParams+= " workedById > 1 ";
	      else
	      {
	    	  String listOfUsers = Utilities.getGroupUsers( tenantId, groupId );
	        lvParams+= " workedById in  " + listOfUsers;
	      }            
	      
	      // Each row is one item with 0/1 flags: spam when manualSpam is 1 or, with no manual
	      // value, spamScore is above 0.5; sentiment uses manualSentiment when present, else
	      // sentimentScore. A row whose manualSpam and spamScore are both null fails the not-spam
	      // test and gets 0 in all four flags, so toJSON counts it as neutral through the
	      // remainder. Items responded at or before assignment are excluded.
	      String lvQuery = "SELECT users.id,users.fname,users.lname, resDate, assignedTime, lastDispositionId, if( ( manualSpam = 1) OR (manualSpam is null AND spamScore > 0.5 ),1,0) as  outreachedspam, "
		  		+ " if( (manualSpam = 0 OR (manualSpam is null AND spamScore <= 0.5)) AND ( ( manualSentiment is not null AND manualSentiment > 0)  OR ( manualSentiment is  null AND sentimentScore > 0) ),1,0) as positive, "
		  		+ " if( (manualSpam = 0 OR (manualSpam is null AND spamScore <= 0.5) ) AND ( ( manualSentiment is not null AND manualSentiment = 0)  OR ( manualSentiment is  null AND sentimentScore = 0) OR (manualSentiment is  null AND sentimentScore is null ) ),1,0) as neutral, "
		  		+ " if( (manualSpam = 0 OR (manualSpam is null AND spamScore <= 0.5)) AND ( ( manualSentiment is not null AND manualSentiment < 0)  OR ( manualSentiment is  null AND sentimentScore < 0) ),1,0) as negative "
		  		+ " FROM socialitems "
		  		+ " LEFT join socialitemstags ON socialitemstags.socialitemId = socialitems.id "
		  		+ " LEFT join users ON users.id = socialitems.workedById "
		  		+ " WHERE "
		  		+ " socialitems.tenantId = ? "
	            + lvParams + " AND wasResponded = 1 AND resDate > assignedTime AND resDate BETWEEN ? AND ? ";
	      
           
              odbcAccess.CreatePrepareStatement( lvQuery );
              
              // Bound in placeholder order: tenant, profile, then both BETWEEN bounds, which SQL
              // treats as inclusive.
              odbcAccess.SetField( 1, tenantId );
              odbcAccess.SetField( 2, profileId);        
              odbcAccess.SetField( 3, startPeriod );
              odbcAccess.SetField( 4, endPeriod );
              
              log.debug( "tenantId[%s]:  getAgentOutreachedTotals - query [%s]", tenantId.toString(), lvQuery );
              
              ResultSet r = odbcAccess.Select();
              
              mAvgTotalOutreached = 0;
              mTotaloutreached = 0;
              // An unknown zone id makes forID throw IllegalArgumentException, caught below before
              // any row is read, so the map stays empty; a null id gives Joda's default zone.
              DateTimeZone dtz = DateTimeZone.forID( timezone );
              while ( r.next() )
              {
            		// Counted for every row, including rows that later skip the time calculations.
            		mTotaloutreached++;
				  
				  
            	  	  Long userId = r.getLong( "id");
            	  	  // The first row for an agent creates its entry and name; later rows only
            	  	  // accumulate into it.
            	  	  AgentSLAData lvData = mMapOfSLAData.get( userId );
            	  	  if ( lvData == null )
            	  	  {
            	  		  lvData = new AgentSLAData();
            	  		  mMapOfSLAData.put(userId, lvData);
            	  		  lvData.setName( r.getString( "fname") + " " + r.getString( "lname") );
            	  	  }
            	  	  lvData.addOutreached( 1 );  
            	  	  lvData.addOutreachedPositive( r.getInt( "positive" ) );            		  
            	  	  lvData.addOutreachedNeutral( r.getInt( "neutral" ) );
            	  	  lvData.addOutreachedNegative( r.getInt( "negative" ) );
            	  	  lvData.addOutreachedSpam( r.getInt( "outreachedspam" ) );
            	  	  
            	  	  
            	  	  // Stored times are seconds, scaled to milliseconds for DateTime. A zero
            	  	  // assignedTime, which getLong also returns for SQL NULL, skips all time
            	  	  // work, so the item adds to counts but not to handle or progress totals.
            	  	  Long lvAssignTime = r.getLong( "assignedTime" ) * 1000;
            	  	  if ( lvAssignTime > 0 )
            	  	  {
            	  		  //Handle time runs from assignment to response, progress time from assignment to last disposition
                        Long lvResponseTime = r.getLong( "resDate" ) * 1000;
                        // lastDispositionId is read as a seconds timestamp, like the other two
                        // columns.
                        Long lvProgressTime = r.getLong( "lastDispositionId" ) * 1000;
                        
                        //Working Hours Calculations - Handle Time
                        fromDate = new DateTime( lvAssignTime, dtz );
                        toDate = new DateTime( lvResponseTime, dtz );
                        
                        duration = sla.calculateElapsedTime( fromDate, toDate, dtz );
                        durationSecond = slaSecond.calculateElapsedTime(fromDate, toDate, dtz );
                        
                        //Set Max Handle Time If Bigger
                        lvData.setMaxHandleTimeIfBigger(duration.getStandardSeconds() + durationSecond.getStandardSeconds());
                        // The same combined seconds value feeds the agent's maximum, the agent's
                        // total and the instance-wide fastest and slowest.
                        lvData.addHandleTime(duration.getStandardSeconds() + durationSecond.getStandardSeconds());                        
                        setMaxMin(duration.getStandardSeconds() + durationSecond.getStandardSeconds() );
                        //End of working hours calculations

                        
	                    if ( lvProgressTime > lvAssignTime )
	                    {
	                        //Working Hours Calculations - Progress Time
	                        fromDate = new DateTime( lvAssignTime, dtz );
	                        toDate = new DateTime( lvProgressTime, dtz );
	                        
	                        duration = sla.calculateElapsedTime( fromDate, toDate, dtz );
	                        durationSecond = slaSecond.calculateElapsedTime(fromDate, toDate, dtz );
	                        
	                        // Added only when the last disposition falls after assignment; toJSON
	                        // later takes resolution time as total handle time minus total
	                        // progress time.
	                        lvData.addProgressTime(duration.getStandardSeconds() + durationSecond.getStandardSeconds() );
	                        
	                        //End of working hours calculations

	                    	
	                    }
            	  	  }

			  }

          } 
        catch(RuntimeException |SQLException ex){
              
    	      // Errors are logged and swallowed; the map keeps the rows processed before the
    	      // failure, and the caller still gets an array built from them.
    	      log.exception( ex, "tenantId[%s]:  getAgentOutreachedTotals - EXCEPTION ", tenantId.toString() );
         
        }
        finally{
 	  	  	// Runs even after an exception, dividing by the agents in the map with integer
 	  	  	// division: 7 items across 2 agents gives 3, and an empty map gives 0.
 	  	  	if ( mMapOfSLAData.isEmpty() )
			  		mAvgTotalOutreached = 0;
			  	else
			  		mAvgTotalOutreached = mTotaloutreached / mMapOfSLAData.size(); 
        }
	        
      
		
		
		
	}
	
	/**
	 * Counts only, without times: the current pass fills the map, then the history pass sets each
	 * agent's trend bullet.
	 */
	public JSONArray getAgentOutreachTotals( Long tenantId, Long profileId, Long groupId, Long startPeriod, Long endPeriod, int mediaType )
	{
		mMapOfSLAData = new LinkedHashMap<>();
		JSONArray lvArray = new JSONArray();
		
	    LoggerI log = Log4jImp.getInstance();
	    
	    log.debug( "tenantId[%s]:  getAgentOutreachTotals  Profile[%s] groupId[%s] start[%s] end[%s] mediaType[%d]", tenantId.toString(), profileId.toString(),groupId.toString(),
	    		startPeriod.toString(), endPeriod.toString(), mediaType );
	    // The history window has the same length and ends where the current one starts: start 1000
	    // and end 1600 give 400 to 1000. With inclusive BETWEEN, an item responded exactly at
	    // startPeriod counts in both windows.
	    Long dateDiff = endPeriod - startPeriod;
	    
	    Long endHistoryPeriod = startPeriod;
	    Long startHistoryPeriod = endHistoryPeriod - dateDiff;
	    
	    // Order matters: the history pass only updates agents the current pass already put in the
	    // map.
	    getAgentOutreachedTotals(tenantId, profileId, groupId, startPeriod, endPeriod, mediaType);
	    getAgentOutreachedHistoryTotals(tenantId, profileId, groupId, startHistoryPeriod, endHistoryPeriod, mediaType);
		
		for(Map.Entry<Long,AgentSLAData> entry : mMapOfSLAData.entrySet()) {

			lvArray.put( entry.getValue().toJSON() );
		  
		}		
		
		return lvArray;		
		
	}
	
	/**
	 * Grouped count per agent over the earlier window; agents with no history row keep their
	 * default TREND_UP bullet, and agents found only in history are ignored. Unlike the
	 * current-period query, it does not require resDate after assignedTime.
	 */
	void getAgentOutreachedHistoryTotals( Long tenantId, Long profileId, Long groupId,  Long startPeriod, Long endPeriod, int mediaType )
	{
	    	
	    LoggerI log = Log4jImp.getInstance();
	    
	    log.debug( "tenantId[%s]:  getAgentOutreachedHistoryTotals  startPeriod[%s] endPeriod[%s] mediaType[%d]",tenantId.toString(), startPeriod.toString(), endPeriod.toString(), mediaType );
	    
	    
          try ( ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId))
          {
            String lvParams = " AND ";

            if ( profileId <= 0 )
              lvParams+= " socialitems.profileId > ? ";
            else
              lvParams+= " socialitems.profileId = ? ";
              
            lvParams+= Utilities.mediaTypeParam( mediaType );
            
                
            lvParams+= " AND ";
            
            if ( groupId <= 0 )
              lvParams+= " workedById > 1 ";
            else
            {
            	String listOfUsers = Utilities.getGroupUsers( tenantId, groupId );
              lvParams+= " workedById in  " + listOfUsers;
            }            
            
            String lvQuery = " SELECT users.id,  count(1) as outreached FROM socialitems "
	    	      	+ " LEFT join users ON users.id = socialitems.workedById "
	    	      	+ " WHERE "
	    	      	+ " socialitems.tenantId = ? "
	    	            + lvParams + " AND wasResponded = 1 AND resDate BETWEEN ? AND ?  group by users.id ";            
            
           
              odbcAccess.CreatePrepareStatement( lvQuery );
              
              odbcAccess.SetField( 1, tenantId );
              odbcAccess.SetField( 2, profileId);        
              odbcAccess.SetField( 3, startPeriod );
              odbcAccess.SetField( 4, endPeriod );
              
              log.debug( "tenantId[%s]:  getAgentOutreachedHistoryTotals - query [%s]", tenantId.toString(), lvQuery );
              
              ResultSet r = odbcAccess.Select();
              
              
              
              while ( r.next() )
              {

                	  Long userId = r.getLong( "id");
                	  AgentSLAData lvData = mMapOfSLAData.get( userId );
                	  if ( lvData != null )
                	  {
	            	  	  
	            	  	  // Compared against the outreached count set by the current pass; an
	            	  	  // equal count yields TREND_DOWN.
	            	  	  lvData.setTrend( r.getInt( "outreached") );
	                	  
                	  }
         
    		  		
                }

              } 
            catch(RuntimeException |SQLException ex){
                  
        	      log.exception( ex, "tenantId[%s]:  getAgentOutreachedHistoryTotals - EXCEPTION ", tenantId.toString() );
             
            }
	        
		
	}
	
	/**
	 * One grouped row per agent, and values are set rather than added, so a row replaces any
	 * earlier numbers for that agent. The not-spam test here also accepts items whose manualSpam
	 * and spamScore are both null, so those can land in a sentiment bucket.
	 */
	void getAgentOutreachedTotals( Long tenantId, Long profileId, Long groupId,  Long startPeriod, Long endPeriod, int mediaType )
	{
	    	
	    LoggerI log = Log4jImp.getInstance();
	    
	    log.debug( "tenantId[%s]:  getAgentOutreachedTotals  startPeriod[%s] endPeriod[%s] mediaType[%d]",tenantId.toString(), startPeriod.toString(), endPeriod.toString(), mediaType );
	    
	    // Number of grouped rows, one per agent, used as the divisor of the average.
	    int lvCount = 0;
          try ( ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId))
          {
            String lvParams = " AND ";

            if ( profileId <= 0 )
              lvParams+= " socialitems.profileId > ? ";
            else
              lvParams+= " socialitems.profileId = ? ";
              
            lvParams+= Utilities.mediaTypeParam( mediaType );
            
                
            lvParams+= " AND ";
            
            if ( groupId <= 0 )
              lvParams+= " workedById > 1 ";
            else
            {
            	String listOfUsers = Utilities.getGroupUsers( tenantId, groupId );
              lvParams+= " workedById in  " + listOfUsers;
            }            
            
            String lvQuery = "SELECT users.id,users.fname,users.lname, count(1) as outreached, "
	    	  		+ " SUM(if( ( manualSpam = 1) OR (manualSpam is null AND spamScore > 0.5 ),1,0)) as  outreachedspam, "
			  		+ " sum( if( (manualSpam = 0 OR (manualSpam is null AND spamScore <= 0.5)  or (manualSPam is null and spamScore is null)   ) AND ( ( manualSentiment is not null AND manualSentiment > 0)  OR ( manualSentiment is  null AND sentimentScore > 0) ),1,0) )as positive, "
			  		+ " sum( if( (manualSpam = 0 OR (manualSpam is null AND spamScore <= 0.5)  or (manualSPam is null and spamScore is null)   ) AND ( ( manualSentiment is not null AND manualSentiment = 0)  OR ( manualSentiment is  null AND sentimentScore = 0)   OR (manualSentiment is null AND sentimentScore is null)  ),1,0) )as neutral, "
			  		+ " sum( if( (manualSpam = 0 OR (manualSpam is null AND spamScore <= 0.5)  or (manualSPam is null and spamScore is null)   ) AND ( ( manualSentiment is not null AND manualSentiment < 0)  OR ( manualSentiment is  null AND sentimentScore < 0) ),1,0) )as negative "
	    	  		+ " FROM socialitems "
	    	  		+ " LEFT join socialitemstags ON socialitemstags.socialitemId = socialitems.id "
			  		+ " LEFT join users ON users.id = socialitems.workedById "
			  		+ " WHERE "
			  		+ " socialitems.tenantId = ? "
		            + lvParams + " AND wasResponded = 1 AND resDate > assignedTime AND resDate BETWEEN ? AND ?  group by users.id ";
            
           
              odbcAccess.CreatePrepareStatement( lvQuery );
              
              odbcAccess.SetField( 1, tenantId );
              odbcAccess.SetField( 2, profileId);        
              odbcAccess.SetField( 3, startPeriod );
              odbcAccess.SetField( 4, endPeriod );
              
              log.debug( "tenantId[%s]:  getAgentOutreachedTotals - query [%s]", tenantId.toString(), lvQuery );
              
              ResultSet r = odbcAccess.Select();
              
              mAvgTotalOutreached = 0;
              mTotaloutreached = 0;
              
              while ( r.next() )
              {
            		lvCount++;
 
				  
 
            	  	  Long userId = r.getLong( "id");
            	  	  AgentSLAData lvData = mMapOfSLAData.get( userId );
            	  	  if ( lvData == null )
            	  	  {
            	  		  lvData = new AgentSLAData();
            	  		  mMapOfSLAData.put(userId, lvData);
            	  	  }
            	  	  lvData.setName( r.getString( "fname") + " " + r.getString( "lname") );
            	  	  
            	  	  
            	  	  lvData.setOutreached( r.getInt( "outreached") );
    			  
            	  	  lvData.setOutreachedPositive( r.getInt( "positive" ) );            		  
            	  	  lvData.setOutreachedNeutral( r.getInt( "neutral" ) );
            	  	  lvData.setOutreachedNegative( r.getInt( "negative" ) );
            	  	  lvData.setOutreachedSpam( r.getInt( "outreachedspam" ) );
            	  	  
            	  	  // Overwrites the neutral value just set with the remainder after spam,
            	  	  // positive and negative, clamped at 0.
            	  	  lvData.calculateNeutralTotals();
            	  	  
            	  	  mTotaloutreached+= r.getInt( "outreached" );

			  }

          } 
        catch(RuntimeException |SQLException ex){
              
    	      log.exception( ex, "tenantId[%s]:  getAgentOutreachedTotals - EXCEPTION ", tenantId.toString() );
         
        }
        finally{
        	// Also runs after an exception, using the rows read so far; grouped counts 5, 4 and 2
        	// give 11 / 3 = 3 with integer division.
        	if ( lvCount == 0 )
        		mAvgTotalOutreached = 0;
        	else
        		mAvgTotalOutreached = mTotaloutreached / lvCount;
			  
        }
	        
      
		
		
		
	}
	  
}
