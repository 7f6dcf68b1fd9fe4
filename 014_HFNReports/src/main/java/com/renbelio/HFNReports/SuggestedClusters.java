/*
 * Builds JSON lists of detected clusters for one tenant from two queries on one connection. The
 * first query loads each cluster row into a map keyed by its id. The second counts tagged social
 * items per autoTopic and writes each count into the matching map entry, dropping counts for
 * topics with no loaded cluster. loadClusters keeps clusters with more than five items from the
 * last seven days, while loadTopClustersFortime keeps the five highest-counted clusters inside a
 * window the caller gives. Failures are logged, and the method returns whatever array was built so
 * far, which is empty when the connection cannot be opened.
 */
package com.renbelio.HFNReports;

import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Holds no state; each call opens and closes its own connection, so calls share no data.
 */
public class SuggestedClusters {
	
	public SuggestedClusters(){
		
	}
	
	//Gets a json array of all the current clusters for the tenantId
	public JSONArray loadClusters(final Long tenantId){
		final LoggerI log = Log4jImp.getInstance();
		log.debug("tenantId[%s]:  SuggestedClusters::loadClusters", tenantId.toString());
		JSONArray lvResult = new JSONArray();
		Map<Long, SuggestedCluster> lvMapOfClusters = new HashMap<Long, SuggestedCluster>();
		ODBCAccess odbcAccess = new ODBCAccess();
		
		if (odbcAccess.ConnectToContext(Reports.mODBCContext) == true) {
			try {
				//Get the cluster Ids for each cluster
				Long lvNow = System.currentTimeMillis()/1000;
				final String lvQuery = "SELECT id,clustername,topPhrases,topicEpoch FROM detectedclusters WHERE tenantId = ? AND topicEpoch > ?";
				odbcAccess.CreatePrepareStatement(lvQuery);
				odbcAccess.SetField(1, tenantId);
				// lvNow is in epoch seconds, and 60*60*24*7 = 604800 seconds is seven days, so
				// with lvNow = 1,000,000 the cutoff is 395,200 and only rows strictly newer than
				// that are read.
				odbcAccess.SetField(2, lvNow - (60*60*24*7));
				log.debug("tenantId[%s]:  SuggestedClusters::loadClusters - query [%s]", tenantId.toString(), lvQuery);
				final ResultSet r = odbcAccess.Select();
				while (r.next()) {
					final SuggestedCluster lvCluster = new SuggestedCluster();
					lvCluster.setName(r.getString("clustername"));
					lvCluster.setCreationTime(r.getLong("topicEpoch"));
					lvCluster.createCluster(r.getString("topPhrases"));
					// The key is the cluster id, which the second query's autoTopic column is
					// matched against.
					lvMapOfClusters.put(r.getLong("id"), lvCluster);
				}
				
				//Get the total associations for each cluster
				final String lvQuery2 = "select socialitemstags.autoTopic , count(1) as total from socialitems left join socialitemstags on socialitems.id = socialitemstags.socialItemId WHERE tenantId = ? AND startTime > ? GROUP BY socialitemstags.autoTopic";
				odbcAccess.CreatePrepareStatement(lvQuery2);
				odbcAccess.SetField(1, tenantId);
				odbcAccess.SetField(2, lvNow - (60*60*24*7));
				final ResultSet r2 = odbcAccess.Select();
				while (r2.next()) {
					// Untagged items come back from the LEFT JOIN with a null autoTopic, which
					// JDBC getLong reads as 0, so they attach only to a cluster stored under id 0;
					// any other unmatched topic is skipped.
					final SuggestedCluster lvCluster = lvMapOfClusters.get(r2.getLong("autoTopic"));
					if (lvCluster == null) {
						continue;
					}
					lvCluster.setTotal(r2.getInt("total"));
				}
				
				//Now go through our list and see which clusters have greater than 5 items, and create json object of the cluster data
				int lvCount = 0;
				for (final Map.Entry<Long, SuggestedCluster> entry : lvMapOfClusters.entrySet()) {
				    // The test is strictly greater than five, so a cluster with exactly 5 items is
				    // left out; HashMap iteration has no defined order, so the output is not
				    // sorted by total or time.
				    if (entry.getValue().getTotal() > 5) {
				    	lvResult.put(entry.getValue().getCluster());
				    	lvCount++;
				    }
				}
				log.debug("tenantId[%s]:  SuggestedClusters::loadClusters - found [%d] clusters", tenantId.toString(), lvCount);
			} catch (Exception e) {
				// A failure in either query or in building a cluster ends the loops early;
				// clusters already put into lvResult stay there.
				log.exception(e, "tenantId[%s]:  SuggestedClusters::loadClusters - EXCEPTION ", tenantId.toString());
			} finally {
				// Reached only after a successful connect, since the whole try sits inside the
				// connect check.
				odbcAccess.Disconnect();
			}
		}
		return lvResult;
	}
	
	//Gets the top sugested clusters that were updated in the timeframe startTime and endtime
	public JSONArray loadTopClustersFortime(final Long tenantId, final Long startTime, final Long endTime){
		final LoggerI log = Log4jImp.getInstance();
		log.debug("tenantId[%s]:  SuggestedClusters::loadTopClustersFortime", tenantId.toString());
		JSONArray lvResult = new JSONArray();
		Map<Long, SuggestedCluster> lvMapOfClusters = new HashMap<Long, SuggestedCluster>();
		List<SuggestedCluster> lvListOfClusters = new LinkedList<SuggestedCluster>();
		ODBCAccess odbcAccess = new ODBCAccess();
		
		if (odbcAccess.ConnectToContext(Reports.mODBCContext) == true) {
			try {
				//Get the cluster Ids for each cluster
				final String lvQuery = "SELECT id,clustername,topPhrases,topicEpoch FROM detectedclusters WHERE tenantId = ? AND topicEpoch >= ? AND  topicEpoch <= ?";
				odbcAccess.CreatePrepareStatement(lvQuery);
				odbcAccess.SetField(1, tenantId);
				// Both bounds are inclusive and use the same units as topicEpoch.
				odbcAccess.SetField(2, startTime);
				odbcAccess.SetField(3, endTime);
				log.debug("tenantId[%s]:  SuggestedClusters::loadClusters - query [%s]", tenantId.toString(), lvQuery);
				final ResultSet r = odbcAccess.Select();
				while (r.next()) {
					final SuggestedCluster lvCluster = new SuggestedCluster();
					lvCluster.setName(r.getString("clustername"));
					lvCluster.setCreationTime(r.getLong("topicEpoch"));
					lvCluster.createCluster(r.getString("topPhrases"));
					lvMapOfClusters.put(r.getLong("id"), lvCluster);
				}
				
				//Get the total associations for each cluster
				final String lvQuery2 = "SELECT socialitemstags.autoTopic , count(1) AS total FROM socialitems LEFT JOIN socialitemstags on socialitems.id = socialitemstags.socialItemId WHERE tenantId = ? AND startTime >= ? AND startTime <= ?  AND (   ( manualSpam = 0) OR (manualSpam is null AND spamScore <= 0.5 )  )  GROUP BY socialitemstags.autoTopic order by total DESC";
				// Unlike loadClusters, this count leaves out spam: an item counts if manually
				// marked as not spam, or if unmarked with spamScore at most 0.5. Rows come back
				// with the largest total first.
				odbcAccess.CreatePrepareStatement(lvQuery2);
				odbcAccess.SetField(1, tenantId);
				odbcAccess.SetField(2, startTime);
				odbcAccess.SetField(3, endTime);
				final ResultSet r2 = odbcAccess.Select();
				int lvTopClouds = 0;
				while (r2.next()) {
					final SuggestedCluster lvCluster = lvMapOfClusters.get(r2.getLong("autoTopic"));
					if (lvCluster == null) {
						continue;
					}
					lvCluster.setTotal(r2.getInt("total"));
					// lvTopClouds rises only for rows that matched a loaded cluster, so the list
					// holds the first five matches in descending count; e.g. totals 40, 30 (no
					// cluster), 25, 20, 12, 9, 7 give 40, 25, 20, 12, 9. Later matches still get
					// their total set but are not output.
					if(lvTopClouds < 5){
						lvListOfClusters.add(lvCluster);
					}
					lvTopClouds++;
				}
				
				//Create json object of the cluster data for the top 5 clusters
				int lvCount = 0;
				for(final SuggestedCluster currentCluster : lvListOfClusters)
				{
					lvResult.put(currentCluster.getCluster());
					lvCount++;
				}
				log.debug("tenantId[%s]:  SuggestedClusters::loadTopClustersFortime - found [%d] clusters", tenantId.toString(), lvCount);
			} catch (Exception e) {
				log.exception(e, "tenantId[%s]:  SuggestedClusters::loadTopClustersFortime - EXCEPTION ", tenantId.toString());
			} finally {
				odbcAccess.Disconnect();
			}
		}
		return lvResult;
	}
}
