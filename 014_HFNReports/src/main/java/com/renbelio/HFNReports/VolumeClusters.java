/*
 * Builds per-cluster volume summaries as JSON arrays of VolumeClustersData, one entry per named
 * cluster, with a total, positive/neutral/negative and spam counts, and optionally a count for the
 * previous window plus a trend flag. The public entry points pick a time window and delegate
 * either to a SQL GROUP BY over social items or, for a fixed pair of tenants with attributes, to
 * row-level loading that is grouped in Java. Before the main query, getTotalHistoryForClusters
 * refills the shared history map that the row loops then read. Each call also resets and
 * recomputes the item total that getTotalItems reports, so results belong to the latest call on
 * the instance.
 */
package com.renbelio.HFNReports;

import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Both fields are instance state rewritten by every query call, so concurrent calls on one
 * instance would overwrite each other's history map and item total.
 */
public class VolumeClusters {

	/**
	 * Cluster id to item count for the history window; cleared and refilled by
	 * getTotalHistoryForClusters and read by the trend checks in the three query methods.
	 */
	Map< Long, Integer > mMapOfClustersHistory = new HashMap<>();
	/**
	 * Sum of item totals over the clusters counted by the last query; reset to 0 just before each
	 * result loop.
	 */
	int mTotalItems = 0;

	/**
	 * Reports the total from the most recent query call on this instance, or 0 if none has run or
	 * the query failed before its loop.
	 */
	public int getTotalItems() { return mTotalItems; 	}
	
	/*--------------------------------------------------------*/
	/*  		get Values for date   */
	/*--------------------------------------------------------*/	
	public JSONArray getVolumeForDate( Long tenantId, JSONArray filterProfiles, Long groupId, Long startDate, Long endDate, String clustersToRemove, int mediaType, JSONArray attributes, Map< String, Item > attrItems ) {
		LoggerI log = Log4jImp.getInstance();
		// Always requests history, so the result carries trend data measured against the window of
		// equal length just before startDate.
		log.debug("tenantId[%s]:  VolumeClusters::getVolumeForDate  Profile [%s]  groupId [%s] startDate [%s] endDate [%s] mediaType[%d]",tenantId.toString(),filterProfiles.toString(),groupId.toString(),startDate.toString(),endDate.toString(),mediaType);
		// Only the summary path handles clustersToRemove and attributes; getVolume ignores both.
		return getClustersSummaryData(tenantId, filterProfiles, groupId,startDate, endDate,  true , clustersToRemove, mediaType, attributes, attrItems );
	}
	
	/*--------------------------------------------------------*/
	/*  		get current day Values   */
	/*--------------------------------------------------------*/
	public JSONArray getCurrentVolume( Long tenantId, JSONArray filterProfiles, Long groupId , int mediaType ) {
		LoggerI log = Log4jImp.getInstance();
		log.debug("tenantId[%s]:  VolumeClusters::getCurrentVolume  Profile[%s]  groupId[%s] mediaType[%d]",tenantId.toString(),filterProfiles.toString(),groupId.toString(),mediaType);
		
		// Times are epoch seconds: the current second becomes the window end, and the start is
		// 86400 seconds (24 hours) earlier.
		Long lvEndTime = System.currentTimeMillis()/1000;
		Long lvStartTime = lvEndTime - 24 * 60 *60;
		
		// Goes to getVolume, not the summary path, so no clusters are removed and attributes play
		// no part here.
		return getVolume( tenantId, filterProfiles, groupId, lvStartTime, lvEndTime, true, mediaType  );
	}
	
	/*--------------------------------------------------------*/
	/*  		get Values       2nd Implementation	  */
	/*--------------------------------------------------------*/
	public JSONArray getVolume( Long tenantId, JSONArray filterProfiles, Long groupId, Long startTime, Long endTime, boolean needHistory, int mediaType   ) {
		JSONArray lvArray = new JSONArray();
		LoggerI log = Log4jImp.getInstance();
		log.debug("tenantId[%s]:  VolumeClusters::getCurrentVolume  Profile[%s]  groupId[%s] mediaType[%d]",tenantId.toString(),filterProfiles.toString(),groupId.toString(),mediaType);
				
		// Maps cluster id to display name; rows whose id has no entry here are dropped from both
		// the result and mTotalItems.
		Map< Long, String > lvMapOfClusters = Utilities.getCluseters( tenantId );
		
		//----    history   ----
		if( needHistory ) {
			// Mirrors the window backwards: for start 1000 and end 1600 the difference is 600, so
			// history covers 400 to 1000.
			Long lvDateDiff = endTime - startTime;
			Long lvHistoryEndDate = startTime; 
			Long lvHistoryStartDate = lvHistoryEndDate -  lvDateDiff;
			
			// Refills mMapOfClustersHistory before the main query so the row loop below can look
			// up each cluster's earlier count.
			getTotalHistoryForClusters( tenantId, filterProfiles, groupId, lvHistoryStartDate, lvHistoryEndDate, mediaType );
		}

		ODBCAccess odbcAccess = new ODBCAccess();
        // If the connection cannot be made, nothing is queried and an empty array is returned.
        if( odbcAccess.ConnectToContext( Reports.mODBCContext ) ) {	
        	try {
        		
        		// Builds the profile filter; the placeholders it adds must match the SetField
        		// calls below one for one.
        		String lvParam = " AND ";
        		boolean lvShouldUseProfiles = false;
        		// Only the first element decides the mode: a positive first id switches to an
        		// explicit list, otherwise every profile id above -1 is accepted.
        		if (filterProfiles != null && filterProfiles.length()>0 && filterProfiles.getLong(0) >0 ) {        			
        			lvShouldUseProfiles = true;        			
        			// The always-false 1 = 2 lets each profile be appended as a uniform OR term
        			// without special handling of the first one.
        			lvParam = lvParam + "( 1 = 2";    			
        			for( int i =  0; i <  filterProfiles.length(); i++  ) {
        				lvParam = lvParam + " OR socialitems.profileId = ? ";
        			}
        			lvParam = lvParam + " )"; 
        		} else {
        			lvParam = lvParam + " socialitems.profileId > ? ";
        		}  		
        		lvParam = lvParam + Utilities.mediaTypeParam(mediaType);
        		
        		// Spam rows count only in spam; positive, neutral and negative require a non-spam
        		// row, where a manual spam value overrides the 0.5 spam score threshold and a
        		// manual sentiment overrides sentimentScore, and rows with no sentiment at all are
        		// neutral. The cluster id takes manualIssue when positive, else a positive
        		// autoIssue, else -1, so here a row with manualIssue 0 falls to its autoIssue,
        		// while the history query maps that same row to -1.
        		String lvQuery = "SELECT COUNT(*) AS total, "+
        						"sum( if( ( ( manualSpam = 0 )  OR (manualSpam is null  AND spamScore <= 0.5) or (manualSPam is null and spamScore is null)  ) AND ((manualSentiment is not null AND manualSentiment > 0) OR (manualSentiment is null AND sentimentScore is not null AND sentimentScore > 0) ),1, 0)   ) as positive, "+ 
        						"sum( if( ( ( manualSpam = 0 )  OR (manualSpam is null  AND spamScore <= 0.5) or (manualSPam is null and spamScore is null) ) AND ((manualSentiment is not null AND manualSentiment = 0) OR (manualSentiment is null AND sentimentScore is not null AND sentimentScore = 0) OR (manualSentiment is null AND sentimentScore is null)  ),1, 0)   ) as neutral, "+
        						"sum( if( ( ( manualSpam = 0 )  OR (manualSpam is null  AND spamScore <= 0.5) or (manualSPam is null and spamScore is null) ) AND ((manualSentiment is not null AND manualSentiment < 0) OR (manualSentiment is null AND sentimentScore is not null AND sentimentScore < 0) ),1, 0)   ) as negative, "+ 
        						"sum( if( ( manualSpam > 0 )  OR (manualSpam is null  AND spamScore > 0.5) ,1,0  ) ) as spam, "+ 
        						"if(manualIssue is not null AND manualIssue > 0, manualIssue, if(autoIssue is not null AND autoIssue > 0,autoIssue,-1  ))  as clusterId "+
        						" FROM socialitems "+
        						" LEFT join socialitemstags ON socialitemstags.socialitemId = socialitems.id "+
        						" Where socialitems.tenantId = ? "+lvParam+	" AND datePublished BETWEEN  ? AND ? GROUP BY clusterId";
        		
        		// The query text must be complete, profile list included, before placeholders are
        		// bound.
        		odbcAccess.CreatePrepareStatement(lvQuery);
        		
        		// With profiles [7, 9] the binding is 1 tenant, 2 and 3 the profiles, 4 start and
        		// 5 end; without a list it is always four fields with -1 as the profile floor.
        		if( lvShouldUseProfiles ) {
        			int lvIndex = 2;
        			odbcAccess.SetField(1, tenantId);
        			for( int i = 0; i < filterProfiles.length(); i++ ) {
                		odbcAccess.SetField( lvIndex++, Long.valueOf(filterProfiles.getLong(i)) );
                	}
        			odbcAccess.SetField( lvIndex++, startTime );
            		odbcAccess.SetField( lvIndex++, endTime );
        		} else {
	        		odbcAccess.SetField(1, tenantId);
	        		odbcAccess.SetField(2, -1);        		
	        		odbcAccess.SetField(3, startTime);
	        		odbcAccess.SetField(4, endTime);
        		}
        		
        		log.debug("tenantId[%s]:  VolumeClusters::getVolume - query [%s]",tenantId.toString(),lvQuery);
        		// The result holds one row per cluster id because of the GROUP BY.
        		ResultSet r = odbcAccess.Select(); 
        		
        		VolumeClustersData lvData;
        		// Reset only after the query succeeds, so a failure earlier leaves the previous
        		// call's total in place.
        		mTotalItems = 0;
        		while( r.next() ) {
        			lvData = new VolumeClustersData();        		   
        			//------------- IssueId  ---------------
        			Long lvClusterId = r.getLong("clusterId");
        			String lvClusterName = lvMapOfClusters.get(lvClusterId);
        			if( lvClusterName != null ) {
        				lvData.setName( lvClusterName );
	
	        			Integer lvTotalDay = r.getInt("total");
	        			mTotalItems += lvTotalDay;
	        			Integer lvPositive = r.getInt("positive");
	        			Integer lvNeutral = r.getInt("neutral");
	        			Integer lvNegative = r.getInt("negative");
	
	        			lvData.setTotal( lvTotalDay );
	        			lvData.setPositive( lvPositive );
	        			lvData.setNeutral( lvNeutral );
	        			lvData.setNegative( lvNegative );
	        			lvData.setTotalSpam( r.getInt("spam") );
	        			
	        			// Trend is true when the cluster is absent from history or grew; equal or
	        			// smaller counts give false, so 12 now against 12 before is false.
	        			if( needHistory  && mMapOfClustersHistory != null ) {
	        				Integer lvTotalHistory = mMapOfClustersHistory.get( lvClusterId );
	        				if( lvTotalHistory == null ) {
	        					lvData.setTotalHistory(0);
	        					lvData.setTrend(true);	        				
	        				} else {
	        					lvData.setTotalHistory(lvTotalHistory );
	        			//----------------------------------------------------- check the trend	        					
	        					if( lvTotalDay > lvTotalHistory ) {
	        						lvData.setTrend(true);
	        					} else {
	        						lvData.setTrend(false);
	        					}
	        				}
	        			}        			
	        			
	        			// Produces text such as "+3, 5, -2" from the three sentiment counts.
	        			String lvDescription = "+"+lvPositive+", "+lvNeutral+", -"+lvNegative;
	        			lvData.setDescription(lvDescription);
	        			lvData.setSentimentColor();  			
	        			
	        			lvArray.put( lvData.toJSON() );
        			}        			
        		 }       		
        	} catch( Exception e ) {
        		// Any SQL or JSON failure is logged and the rows already added are still returned.
        		log.exception(e, "tenantId[%s]:  VolumeClusters::getVolume - EXCEPTION ",tenantId.toString());
        	} finally {
        		// Runs even after an exception, so the connection opened above is always released.
        		odbcAccess.Disconnect();
        	}       	
		}        		       
        
		return lvArray;
	}
	
	/*--------------------------------------------------------*/
	/*  		3rd implementation     */
	/*--------------------------------------------------------*/
	private JSONArray getClustersSummaryData( Long tenantId, JSONArray filterProfiles, Long groupId, Long startTime, Long endTime,
				boolean needHistory, String listOfClustersToRemove, int mediaType, JSONArray attributes, Map< String, Item > attrItems ) {
		
		if( attributes != null ) {
			// Only these two tenant ids take the attribute path, and only when attributes is
			// non-null; other tenants and null attributes use the SQL aggregate below.
			if( ( tenantId == 171 ) || ( tenantId == 172 ) )  {
				return getClustersSummaryDataWithAttributes( tenantId, filterProfiles, groupId,  startTime,  endTime,
						needHistory, listOfClustersToRemove, mediaType, attributes, attrItems );
			}
		}
		
		JSONArray lvArray = new JSONArray();
		LoggerI log = Log4jImp.getInstance();
		log.debug("tenantId[%s]:  VolumeClusters::getClustersSummaryData  Profile[%s]  groupId[%s]",tenantId.toString(),filterProfiles.toString(),groupId.toString());
		
		// Holds ids to exclude from the result; only key presence matters, the value repeats the
		// key.
		Map< Long, Long > mapOfClusterToRemove = new HashMap<>();
		if( listOfClustersToRemove != null ) {
			log.debug("tenantId[%s]:  VolumeClusters::getClustersSummaryData  remove clusters [%s]",listOfClustersToRemove);
			// Ids are split on commas with no trimming, so an entry such as " 2" or an empty list
			// string makes Long.parseLong throw NumberFormatException, which this method does not
			// catch.
			String[] clustersIdStrings = listOfClustersToRemove.split(",");
			if (clustersIdStrings != null) {
				int len = clustersIdStrings.length;
				for (int i = 0; i < len; i++) {
					Long removeClusterId = Long.parseLong(clustersIdStrings[i]);
					mapOfClusterToRemove.put(removeClusterId, removeClusterId);
				}
			}
		}
		
		// Loaded once per call; names decide which cluster rows appear in the output.
		Map< Long, String > lvMapOfClusters = Utilities.getCluseters( tenantId );
		
		//----    history   ----
		if( needHistory ) {
			Long lvDateDiff = endTime - startTime;
			// history covers the period of the same length right before startTime
			Long lvHistoryEndDate = startTime; 
			Long lvHistoryStartDate = lvHistoryEndDate -  lvDateDiff;
			
			// Refills the shared history map for the earlier window of equal length before the
			// current query runs.
			getTotalHistoryForClusters( tenantId, filterProfiles, groupId, lvHistoryStartDate, lvHistoryEndDate, mediaType );
			log.debug("getClustersSummaryData:  Got History Totals [%d]", mMapOfClustersHistory.size());
		}
		
		ODBCAccess odbcAccess = new ODBCAccess();
        if( odbcAccess.ConnectToContext( Reports.mODBCContext ) ) {	
        	try {
        		
        		// Same profile filter construction as getVolume; the placeholder count grows with
        		// the number of profiles.
        		String lvParam = " AND ";
        		boolean lvShouldUseProfiles = false;
        		if (filterProfiles != null && filterProfiles.length()>0 && filterProfiles.getLong(0) >0 ) {        			
        			lvShouldUseProfiles = true;        			
        			lvParam = lvParam + "( 1 = 2";    			
        			for( int i =  0; i <  filterProfiles.length(); i++  ) {
        				lvParam = lvParam + " OR profileId = ? ";
        			}
        			lvParam = lvParam + " )"; 
        		} else {
        			lvParam = lvParam + " profileId > ? ";
        		}
        		
        		lvParam = lvParam + Utilities.mediaTypeParam(mediaType);
        		// Identical counting rules to getVolume, except that autoIssue is used only when
        		// manualIssue is null, matching the history query's clustering.
        		String lvQuery = "SELECT COUNT(1) AS total, "+
        						"sum( if( ( ( manualSpam = 0 )  OR (manualSpam is null  AND spamScore <= 0.5) or (manualSPam is null and spamScore is null)  ) AND ((manualSentiment is not null AND manualSentiment > 0) OR (manualSentiment is null AND sentimentScore is not null AND sentimentScore > 0) ),1, 0)   ) as positive, "+ 
        						"sum( if( ( ( manualSpam = 0 )  OR (manualSpam is null  AND spamScore <= 0.5) or (manualSPam is null and spamScore is null) ) AND ((manualSentiment is not null AND manualSentiment = 0) OR (manualSentiment is null AND sentimentScore is not null AND sentimentScore = 0) OR (manualSentiment is null AND sentimentScore is null)  ),1, 0)   ) as neutral, "+
        						"sum( if( ( ( manualSpam = 0 )  OR (manualSpam is null  AND spamScore <= 0.5) or (manualSPam is null and spamScore is null) ) AND ((manualSentiment is not null AND manualSentiment < 0) OR (manualSentiment is null AND sentimentScore is not null AND sentimentScore < 0) ),1, 0)   ) as negative, "+ 
        						"sum( if( ( manualSpam > 0 )  OR (manualSpam is null  AND spamScore > 0.5) ,1,0  ) ) as spam, "+ 
        						" if(manualIssue is not null AND manualIssue > 0, manualIssue, if(manualIssue is null AND autoIssue is not null AND autoIssue > 0,autoIssue,-1  ))  as clusterId "+
        						" FROM socialitems "+
        						" LEFT JOIN socialitemstags ON socialitemstags.socialitemId = socialitems.id "+
        						" Where socialitems.tenantId = ? "+lvParam+	" AND datePublished BETWEEN  ? AND ? GROUP BY clusterId";
        		
        		odbcAccess.CreatePrepareStatement(lvQuery);
        		
        		// Binding order follows the text: tenant, each profile, then the start and end
        		// bounds.
        		if( lvShouldUseProfiles ) {
        			int lvIndex = 2;
        			odbcAccess.SetField(1, tenantId);
        			for( int i = 0; i < filterProfiles.length(); i++ ) {
                		odbcAccess.SetField( lvIndex++, Long.valueOf( filterProfiles.getLong(i) ) );
                	}
        			odbcAccess.SetField( lvIndex++, startTime );
            		odbcAccess.SetField( lvIndex++, endTime );
        		} else {
	        		odbcAccess.SetField(1, tenantId);
	        		odbcAccess.SetField(2, -1);        		
	        		odbcAccess.SetField(3, startTime);
	        		odbcAccess.SetField(4, endTime);
        		}
        		
        		log.debug("tenantId[%s]:  VolumeClusters::getVolume - query [%s]",tenantId.toString(),lvQuery);
        		ResultSet r = odbcAccess.Select(); 
        		
        		VolumeClustersData lvData;
        		mTotalItems = 0;
        		while( r.next() ) {
        			lvData = new VolumeClustersData();        		   
        			//------------- IssueId  ---------------
        			Long lvClusterId = r.getLong("clusterId");
        			
        			// Removed clusters are left out of the result but their totals still go into
        			// mTotalItems, so getTotalItems reflects all items, named or not.
        			Long shouldRemoveCluserId = mapOfClusterToRemove.get( lvClusterId );
        			if( shouldRemoveCluserId != null ) {
        				//we still summary all clusters data
        				mTotalItems += r.getInt("total");	
        				continue;
        			}
        			
        			// Unnamed clusters, unlike removed ones, add nothing to mTotalItems.
        			String lvClusterName = lvMapOfClusters.get(lvClusterId);
        			if( lvClusterName != null ) {
        				lvData.setName( lvClusterName );
	
	        			Integer lvTotalDay = r.getInt("total");
	        			mTotalItems += lvTotalDay;
	        			Integer lvPositive = r.getInt("positive");
	        			Integer lvNeutral = r.getInt("neutral");
	        			Integer lvNegative = r.getInt("negative");
	
	        			lvData.setTotal( lvTotalDay );
	        			lvData.setPositive( lvPositive );
	        			lvData.setNeutral( lvNeutral );
	        			lvData.setNegative( lvNegative );
	        			lvData.setTotalSpam( r.getInt("spam") );
	        			
	        			// Without the null check used in getVolume; the map field is initialised
	        			// at construction and only cleared, never reassigned.
	        			if( needHistory ) {
	        				Integer lvTotalHistory = mMapOfClustersHistory.get( lvClusterId );
	        				if( lvTotalHistory == null ) {
	        					lvData.setTotalHistory( 0 );
	        					lvData.setTrend( true );	        				
	        				} else {
	        					lvData.setTotalHistory( lvTotalHistory );
	        					log.debug("Cluster Summary [%s] :  History[%d] now[%d]", lvClusterName, lvTotalHistory, lvTotalDay );
	        				//----------------------------------------------------- check the trend	        					
	        					if( lvTotalDay > lvTotalHistory ) {
	        						lvData.setTrend( true );
	        					} else {
	        						lvData.setTrend( false );
	        					}
	        				}
	        			}        			
	        			
	        			String lvDescription = "+"+lvPositive+", "+lvNeutral+", -"+lvNegative;
	        			lvData.setDescription(lvDescription);
	        			lvData.setSentimentColor();  			
	        			
	        			lvArray.put( lvData.toJSON() );
        			}        			
        		 }       		
        	} catch( Exception e ) {
        		// Logged and swallowed; the caller receives whatever clusters were added before
        		// the failure.
        		log.exception(e, "tenantId[%s]:  VolumeClusters::getVolume - EXCEPTION ",tenantId.toString());
        	} finally {
        		odbcAccess.Disconnect();
        	}       	
		}        		       
        
		return lvArray;
	}
		
	/*--------------------------------------------------------*/
	/*  	LOAD CLUSTERS   WITH ATTRIBUTES   */
	/*--------------------------------------------------------*/
	private JSONArray getClustersSummaryDataWithAttributes( Long tenantId, JSONArray filterProfiles, Long groupId, Long startTime, Long endTime,
			boolean needHistory, String listOfClustersToRemove, int mediaType, JSONArray attributes, Map< String, Item > attrItems ) {

		JSONArray lvArray = new JSONArray();
		LoggerI log = Log4jImp.getInstance();
		log.debug("tenantId[%s]:  VolumeClusters::getClustersSummaryDataWithAttributes  Profile[%s]  groupId[%s]",tenantId.toString(),filterProfiles.toString(),groupId.toString());


		// Parsed the same way as in getClustersSummaryData, with the same unguarded
		// NumberFormatException on malformed entries.
		Map< Long, Long > mapOfClusterToRemove = new HashMap<>();
		if( listOfClustersToRemove != null ) {
			log.debug("tenantId[%s]:  VolumeClusters::getClustersSummaryDataWithAttributes  remove clusters [%s]",listOfClustersToRemove);
			String[] clustersIdStrings = listOfClustersToRemove.split(",");
			if (clustersIdStrings != null) {
				int len = clustersIdStrings.length;
				for (int i = 0; i < len; i++) {
					Long removeClusterId = Long.parseLong(clustersIdStrings[i]);
					mapOfClusterToRemove.put(removeClusterId, removeClusterId);
				}
			}
		}

		Map< Long, String > lvMapOfClusters = Utilities.getCluseters( tenantId );

		//----    history   ----
		if( needHistory ) {
			Long lvDateDiff = endTime - startTime;
			// history covers the period of the same length right before startTime
			Long lvHistoryEndDate = startTime; 
			Long lvHistoryStartDate = lvHistoryEndDate -  lvDateDiff;
			
			// History is still counted from the socialitems aggregate, while current counts below
			// come from volumeReports rows.
			getTotalHistoryForClusters( tenantId, filterProfiles, groupId, lvHistoryStartDate, lvHistoryEndDate, mediaType );
			log.debug("getClustersSummaryDataWithAttributes:  Got History Totals [%d]", mMapOfClustersHistory.size());
		}
		
		ODBCAccess odbcAccess = new ODBCAccess();
		// Keyed by interaction id, so a repeated interactionid overwrites the earlier item and is
		// counted once.
		Map< String, Item > items = new HashMap<>();
        if( odbcAccess.ConnectToContext( Reports.mODBCContext ) ) {	
        	
        	try {
        		
        		String lvParams = " AND ";
        		boolean lvShouldUseProfiles = false;
        		if (filterProfiles != null && filterProfiles.length()>0 && filterProfiles.getLong(0) >0 ) {        			
        			lvShouldUseProfiles = true;        			
        			lvParams = lvParams + "( 1 = 2";    			
        			for( int i =  0; i <  filterProfiles.length(); i++  ) {
        				lvParams = lvParams + " OR profileId = ? ";
        			}
        			lvParams = lvParams + " )"; 
        		} else {
        			lvParams = lvParams + " profileId > ? ";
        		}
        		// Uses the volumeReports variant of the media type condition, since the query
        		// reads a different source.
        		lvParams = lvParams + Utilities.mediaTypeParamVolumeReports( mediaType );
        		
        		String lvQuery = "SELECT interactionid, manualSentiment, sentimentScore, manualSPAM, SPAMScore, clusterId FROM volumeReports ";        			
						// The date bounds are written into the query text, so only the tenant and
						// profile placeholders are bound below.
						lvQuery = lvQuery + " WHERE tenantId = ? "+lvParams+" AND datepublished BETWEEN "+ startTime+" AND "+endTime;
        		odbcAccess.CreatePrepareStatement(lvQuery);
        		// Binds one field for the tenant plus one per profile, or tenant and -1 when no
        		// list is used; there are no date fields to bind.
        		if( lvShouldUseProfiles ) {
        			int lvIndex = 2;
        			odbcAccess.SetField(1, tenantId);
        			for( int i = 0; i < filterProfiles.length(); i++ ) {
                		odbcAccess.SetField( lvIndex++, Long.valueOf( filterProfiles.getLong(i) ) );
                	}
        		} else {
	        		odbcAccess.SetField(1, tenantId);
	        		odbcAccess.SetField(2, -1);        		
        		}
        		
        		log.debug("tenantId[%s]:  getClustersSummaryDataWithAttributes - query [%s]",tenantId.toString(),lvQuery);
        		ResultSet r = odbcAccess.Select(); 
        		
        		while( r.next() ) {

					// A failing row is skipped silently and does not count toward any total.
					try {
						Item lvItem = new Item();
						lvItem.setId(  r.getString("interactionid") );
        			   
						// ResultSet.getDouble returns 0 for SQL NULL, so a null manualSentiment
						// never matches 1, -1 or -2 here; sentimentScore is consulted only when
						// manualSentiment is -2. An item matching neither branch keeps whatever
						// sentiment Item starts with.
						if( ( r.getDouble("manualSentiment") == 1 ) || ( ( r.getDouble("manualSentiment") == -2 ) && ( r.getDouble("sentimentScore") == 1 ) )  ) {
							lvItem.setSentiment( 1.0 );
						}
        			   if( ( r.getDouble("manualSentiment") == -1 ) || ( ( r.getDouble("manualSentiment") == -2 ) && ( r.getDouble("sentimentScore") == -1 ) ) ) {
        			   		lvItem.setSentiment( -1.0 );
        			   }
        			   
        			   // A positive manual value marks spam; otherwise, including a null read as
        			   // 0, a SPAMScore above 0.5 does.
        			   if( ( r.getDouble( "manualSPAM" ) > 0 ) || ( ( r.getDouble( "manualSPAM" ) < 1 ) && ( r.getDouble( "SPAMScore" ) > 0.5 ) ) ) {
        				   lvItem.setSpam( 1.0 );
        			   }
        			   
        			   // The cluster id is taken directly from the volumeReports row, with no
        			   // fallback between manual and automatic ids.
        			   lvItem.setCluserId( r.getLong("clusterId") );
        			
        			   items.put( lvItem.getId(), lvItem );
					}catch( Exception e ) { ; }
        		 }
        		
                log.debug("");
                log.debug(" Total items with no attributes %s" , items.size() );
                log.debug("");
        		                    		
				// Returning inside the try still runs the finally block, so the connection is
				// closed before the empty array is returned.
				if( items.isEmpty() ) {
					return lvArray;
				}
				
        		// Load atributes
        		if( attributes != null ) {
        			// When the caller supplied no attribute items they are loaded here from the
        			// attribute list; the call fills only the local copy.
        			if( attrItems == null ) {
        				attrItems = Utilities.loadAttributes(tenantId,  attributes);
        				// The returned map replaces items, so the grouping below works on whatever
        				// set of items this call yields.
        				items = Utilities.loadItemsWithAttributes( items, attrItems, false );
        			} else {
        				items = Utilities.loadItemsWithAttributes(items, attrItems, false);
        			}
        		
        		}
        		               
                // Group items per cluster
                Map< Long, List< Item > > mapOfClusterItems = new HashMap<>();
                // Groups items into lists by cluster id; a failure on one item drops only that
                // item.
                for( Map.Entry<String, Item > item : items.entrySet() ) {
                	try {
    	        		Item lvItem = item.getValue();
    	        		List< Item > itemsOfThisCluster = mapOfClusterItems.get( lvItem.getCluserId() );
    	        		if( itemsOfThisCluster == null ) {
    	        			itemsOfThisCluster = new ArrayList<>();
    	        		}
    	        		
    	        		itemsOfThisCluster.add(lvItem);    	        		
    	        		// Re-putting an existing list is harmless because it is the same list
    	        		// object.
    	        		mapOfClusterItems.put(lvItem.getCluserId(), itemsOfThisCluster );
    	        	} catch( Exception e ) { ; }
        		}
        		
                VolumeClustersData lvData;
                // Reset before grouping results are summed, so a failure earlier leaves the
                // previous total.
                mTotalItems = 0;
                
                for( Map.Entry<Long, List< Item > > cluster : mapOfClusterItems.entrySet() ) {

            	  log.debug(" PARSING CLUSTER %s", cluster.getKey() );
                	// Wraps each cluster separately, so one failure is logged and the remaining
                	// clusters are still processed.
                	try {
        				lvData = new VolumeClustersData();        		   
        				//------------- IssueId  ---------------
        				Long lvClusterId = cluster.getKey();
        				List< Item > itemsOfThisCluster = cluster.getValue();
        			
        				// As in the SQL path, removed clusters still add their item count to
        				// mTotalItems before being skipped.
        				Long shouldRemoveCluserId = mapOfClusterToRemove.get( lvClusterId );
        				if( shouldRemoveCluserId != null ) {
        					//we still summary all clusters data
      						mTotalItems += itemsOfThisCluster.size();
        					continue;
        				}
        			
        				String lvClusterName = lvMapOfClusters.get(lvClusterId);
        				if( lvClusterName != null ) {
        					lvData.setName( lvClusterName );

        					// The current total is the number of grouped items rather than a SQL
        					// count.
        					Integer lvTotalDay = itemsOfThisCluster.size();
        					mTotalItems += lvTotalDay;
	        			
        					Integer lvPositive = Utilities.getPositiveFromList( itemsOfThisCluster );
        					Integer lvNegative = Utilities.getNegativeFromList( itemsOfThisCluster );
        					// Neutral is what remains after positive and negative: total 10 with 4
        					// positive and 3 negative gives 3.
        					Integer lvNeutral = lvTotalDay - lvPositive - lvNegative;
	
        					// Clamps a negative remainder, for example total 10 with 6 positive
        					// and 5 negative would give -1 and becomes 0.
        					if( lvNeutral < 0 ) {
        						lvNeutral = 0;
        					}
        					lvData.setTotal( lvTotalDay );
        					lvData.setPositive( lvPositive );
        					lvData.setNeutral( lvNeutral );
        					lvData.setNegative( lvNegative );
        					lvData.setTotalSpam( Utilities.getSpamItemsFromList( itemsOfThisCluster ) );
	        			
        					// Same trend rule as the other paths: missing history or growth gives
        					// true, otherwise false.
        					if( needHistory ) {
        						Integer lvTotalHistory = mMapOfClustersHistory.get( lvClusterId );
        						if( lvTotalHistory == null ) {
					
        							lvData.setTotalHistory( 0 );
        							lvData.setTrend( true );	        				
        						} else {
        							lvData.setTotalHistory( lvTotalHistory );
        							log.debug("Cluster Summary [%s] :  History[%d] now[%d]", lvClusterName, lvTotalHistory, lvTotalDay );
	        					//----------------------------------------------------- check the trend	        					
        							if( lvTotalDay > lvTotalHistory ) {
        								lvData.setTrend( true );
        							} else {
        								lvData.setTrend( false );
        							}
        						}
        					}        			
        					// Same "+positive, neutral, -negative" text used by the other paths.
        					String lvDescription = "+"+lvPositive+", "+lvNeutral+", -"+lvNegative;
        					lvData.setDescription(lvDescription);
        					lvData.setSentimentColor();  	
	        			
        					lvArray.put( lvData.toJSON() );
        				} 
                	} catch( Exception e ) {
                		log.exception(e, "tenantId[%s]:  VolumeClusters::getVolume - EXCEPTION ", tenantId.toString() );
                	}
                }
        	} catch( Exception e ) {
        		// Catches failures outside the per-row and per-cluster handlers, such as the query
        		// itself, and returns the partial array.
        		log.exception(e, "tenantId[%s]:  VolumeClusters::getVolume - EXCEPTION ", tenantId.toString());
        	} finally {
        		odbcAccess.Disconnect();
        	}
        }

		return lvArray;
	}
	
	/*--------------- Get Total for History ---*/
	// for now simply get an amount for clusters history
	private void getTotalHistoryForClusters( Long tenantId, JSONArray filterProfiles, Long groupId, Long startDate, Long endDate, int mediaType) {
		LoggerI log = Log4jImp.getInstance();
		log.debug("tenantId[%s]:  getTotalHistoryForClusters  Profile[%s]  groupId[%s] start[%s] end[%s] mediaType[%d]",tenantId.toString(),filterProfiles.toString(),groupId.toString(),startDate.toString(),endDate.toString(),mediaType);
		// Cleared first, so a failed connection or query leaves an empty map and every cluster
		// then reports history 0 with trend true.
		mMapOfClustersHistory.clear();
		
		ODBCAccess odbcAccess = new ODBCAccess();
        if( odbcAccess.ConnectToContext( Reports.mODBCContext ) ) {	
        	try {
        		
        		String lvParam = " AND ";
        		boolean lvShouldUseProfiles = false;
        		if (filterProfiles != null && filterProfiles.length()>0 && filterProfiles.getLong(0) >0 ) {        			
        			lvShouldUseProfiles = true;        			
        			lvParam = lvParam + "( 1 = 2";    			
        			for( int i =  0; i <  filterProfiles.length(); i++  ) {
        				lvParam = lvParam + " OR profileId = ? ";
        			}
        			lvParam = lvParam + " )"; 
        		} else {
        			lvParam = lvParam + " profileId > ? ";
        		}  
        		// The filter and media condition are built the same way as for the current-period
        		// query so both windows count comparable rows.
        		lvParam = lvParam + Utilities.mediaTypeParam(mediaType);
        		
        		// Counts rows per cluster id only; the cluster rule uses autoIssue only when
        		// manualIssue is null, as in getClustersSummaryData.
        		String lvQuery = "SELECT count(1) AS total, "+
        						 " if(manualIssue is not null AND manualIssue > 0, manualIssue, "+
        						 " if(manualIssue is null AND autoIssue is not null AND autoIssue > 0,autoIssue,-1  ))  as clusterId "+
        						 " FROM socialitems LEFT join socialitemstags ON socialitemstags.socialitemId = socialitems.id "+
        						 " Where socialitems.tenantId = ? "+lvParam+
        						 " AND datePublished BETWEEN  ? AND ? GROUP BY clusterId";
        		
        		odbcAccess.CreatePrepareStatement(lvQuery);
        		// Binds the tenant, each profile, then the history window bounds; BETWEEN is
        		// inclusive, so an item dated exactly at the shared boundary counts in both
        		// windows.
        		if( lvShouldUseProfiles ) {
        			int lvIndex = 2;
        			odbcAccess.SetField(1, tenantId);
        			for( int i = 0; i < filterProfiles.length(); i++ ) {
                		odbcAccess.SetField( lvIndex++, Long.valueOf( filterProfiles.getLong(i) ) );
                	}
        			odbcAccess.SetField( lvIndex++, startDate );
            		odbcAccess.SetField( lvIndex++, endDate );
        		} else {
	        		odbcAccess.SetField(1, tenantId);
	        		odbcAccess.SetField(2, -1);        		
	        		odbcAccess.SetField(3, startDate);
	        		odbcAccess.SetField(4, endDate);
        		}
        		   		
        		log.debug("tenantId[%s]:  getTotalHistoryForClusters - query [%s]",tenantId.toString(),lvQuery);
        		ResultSet r = odbcAccess.Select();        		
        		while( r.next() ) {
        			// GROUP BY yields one row per cluster id, so each put stores one distinct key.
        			mMapOfClustersHistory.put( r.getLong("clusterId") , r.getInt("total") );
        		 }       		
        	} catch( Exception e ) {
        		log.exception(e, "tenantId[%s]:  VolumeClusters::getVolume - EXCEPTION ",tenantId.toString());
        	} finally {
        		// Closes the connection whether or not the history query succeeded.
        		odbcAccess.Disconnect();
        	}       	
		}         
	}
}
