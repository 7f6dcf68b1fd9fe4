/*
 * Builds a one-element JSON array that summarises a tenant's social items over a time window:
 * total volume, positive, neutral and negative counts, a male, female and other split, top sources
 * and clusters. getProfileSummaryData derives an equally long earlier window and runs the summary
 * query twice, once for each window. It then runs the source and cluster queries. These methods
 * write their results into the instance's count fields and into mData, which getProfileSummaryData
 * then reads to fill in totals and changes. Each query opens its own connection from
 * Reports.mODBCContext, binds tenant, profile, start and end, and disconnects in finally.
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

public class ProfileSummary {

	/**
	 * Output object shared by all query methods; each one fills a different part of it.
	 */
	ProfileSummaryData mData;
	
	/**
	 * Current-window counts, set only when getSummaryData runs with isHistory false and returns a
	 * row.
	 */
	int mTotalVolume;
	int mTotalPositive; 
	int mTotalNegative;
	int mTotalNeutral;
	
	/**
	 * Previous-window counts, set only when getSummaryData runs with isHistory true; used only for
	 * the differences.
	 */
	int mTotalHistoryVolume;
	int mTotalHistoryPositive; 
	int mTotalHistoryNeutral; 
	int mTotalHistoryNegative; 
	
	public ProfileSummary(){
		mData = new ProfileSummaryData();
		
		mTotalVolume = 0;
		mTotalPositive = 0; 
		mTotalNegative = 0;
		mTotalNeutral = 0; 
		
		mTotalHistoryVolume = 0;
		mTotalHistoryPositive = 0; 
		mTotalHistoryNeutral = 0; 
		mTotalHistoryNegative = 0; 
		
	}
	
	
	/**
	 * The history window ends where the current one starts and has the same length. For example,
	 * start 1000 and end 1600 give a difference of 600, so the history window runs from 400 to
	 * 1000.
	 */
	public JSONArray getProfileSummaryData(Long tenantId,  Long profileId, Long startPeriod, Long endPeriod, int mediaType){
		LoggerI log = Log4jImp.getInstance();
		log.debug("tenantId[%s]:  getProfileSummaryData  Profile[%s]", tenantId.toString(), profileId.toString());
		
		Long diff = endPeriod-startPeriod;
		Long endHistoryPeriod = startPeriod; 
		Long startHistoryPeriod = endHistoryPeriod - diff;
		
		JSONArray lvArray  = new JSONArray();
	       
		// Clears the gender split first, so it reads zero if the current summary query fails or
		// returns no row.
		mData.setMalePer(0);
		mData.setFemalePer(0);
		mData.setOtherPer(0);
		
		
		// Both summary calls must finish before the difference setters below read the current and
		// history fields.
		getSummaryData(tenantId, profileId, startPeriod, endPeriod, false, mediaType);
		getSummaryData(tenantId, profileId, startHistoryPeriod, endHistoryPeriod, true, mediaType);
		getSourcesData(tenantId, profileId, startPeriod, endPeriod, mediaType);
		getClustersData(tenantId, profileId, startPeriod, endPeriod, mediaType);
		
		mData.setVolumeTotal(mTotalVolume);
		// Signed change against the previous window: a volume of 120 now against 100 before gives
		// 20.
		mData.setVolumeDifference(mTotalVolume-mTotalHistoryVolume);
		mData.setVolumeDifferencePer(Utilities.calculatePercentageDifference(mTotalVolume,mTotalHistoryVolume));
		
		mData.setSentimentPositive(mTotalPositive);
		mData.setSentimentPositiveDiff(mTotalPositive-mTotalHistoryPositive);
		mData.setSentimentPositiveDiffPer(Utilities.calculatePercentageDifference(mTotalPositive,mTotalHistoryPositive));
		
		mData.setSentimentNeutral(mTotalNeutral);
		mData.setSentimentNeutralDiff(mTotalNeutral-mTotalHistoryNeutral);
		mData.setSentimentNeutralDiffPer(Utilities.calculatePercentageDifference(mTotalNeutral,mTotalHistoryNeutral));
		
		mData.setSentimentNegative(mTotalNegative);
		mData.setSentimentNegativeDiff(mTotalNegative-mTotalHistoryNegative);
		mData.setSentimentNegativeDiffPer(Utilities.calculatePercentageDifference(mTotalNegative,mTotalHistoryNegative));
		
		mData.setTitle("Profile Summary");
				
		// The array always holds exactly one summary object.
		lvArray.put(mData.toJSON());
		
		return lvArray;
	}

	/**
	 * Runs one aggregate query; isHistory picks which set of count fields receives the row. Only
	 * the current window also sets the gender split.
	 */
	void getSummaryData(Long tenantId,  Long profileId, Long startPeriod, Long endPeriod, boolean isHistory, int mediaType  ){
		LoggerI log = Log4jImp.getInstance();
		log.debug("tenantId[%s]:  getSummaryData  startPeriod[%s] endPeriod[%s] mediaType[%d]", tenantId.toString(), startPeriod.toString(),endPeriod.toString(),mediaType);
		
		ODBCAccess odbcAccess = new ODBCAccess(); 
		ResultSet r;
		
		if (odbcAccess.ConnectToContext(Reports.mODBCContext)){
			try {
				
				// A positive profileId filters to that profile. Otherwise the same parameter is
				// used in "profileId > ?", so both branches keep four placeholders, matching the
				// four SetField calls.
				String lvParam = " AND ";
				if (profileId > 0){
					lvParam += " socialitems.profileId = ? ";
				}else{
					lvParam += " socialitems.profileId > ? ";
				}
				lvParam += Utilities.mediaTypeParam(mediaType);
				
				// A non-null manualSentiment overrides sentimentScore, and the sign of the chosen
				// value decides positive, neutral or negative. A gender of 1 is counted as male
				// and 2 as female.
				String lvQuery = "SELECT count(1) as totalVolume, "
						+ "sum( if(  ( manualSentiment is not null AND manualSentiment > 0) OR "
								 + "( manualSentiment is null AND sentimentScore > 0),1,0) ) as positive, "
						+ "sum( if(  ( manualSentiment is not null AND manualSentiment = 0) OR "
								 + "( manualSentiment is null AND sentimentScore = 0),1,0) ) as neutral,  "
						+ "sum( if(  ( manualSentiment is not null AND manualSentiment < 0)  OR "
								 + "( manualSentiment is null AND sentimentScore < 0),1,0) ) as negative,  "
						+ "sum( if (author.gender = 1,1,0) ) as male,  "
						+ "sum( if (author.gender = 2,1,0) ) as female  "
						+ "FROM SCIM.socialitems  "
						+ "LEFT join SCIM.socialitemstags ON socialitemstags.socialitemId = socialitems.id  "
						+ "LEFT join SCIM.author ON author.id = socialitems.personId  "
						+ "WHERE  socialitems.tenantId = ? " + lvParam + " " 
						+ "AND datePublished BETWEEN ? AND ? ";
			
				odbcAccess.CreatePrepareStatement(lvQuery);
				odbcAccess.SetField(1,tenantId);
				odbcAccess.SetField(2,profileId);
				odbcAccess.SetField(3,startPeriod);
				odbcAccess.SetField(4,endPeriod);
				
				log.debug("tenantId[%s]:  getSummaryData - query [%s]",tenantId.toString(),lvQuery);
				r = odbcAccess.Select();
				
				if (r.next()){
					if (!isHistory){
						mTotalVolume = r.getInt("totalVolume");
						mTotalPositive = r.getInt("positive");
						mTotalNegative = r.getInt("negative");
						// Neutral is derived by subtraction rather than read from the neutral
						// column. Rows whose manualSentiment and sentimentScore are both null
						// match none of the three sums, so they end up counted as neutral here.
						// For example, 50 total, 20 positive and 10 negative give 20 neutral.
						mTotalNeutral = (mTotalVolume - mTotalPositive - mTotalNegative);
						
						log.debug("tenantId[%s]:  getSummaryData - TOTAL [%d]",tenantId.toString(), mTotalVolume);
					
						int lvMale = r.getInt("male");
						int lvFemale = r.getInt("female");
						int malePer=0;
						int femalePer=0;
						// Integer division truncates. For example, with 120 items, 33 male gives
						// 27 and 60 female gives 50, so other is 23. The guard avoids dividing by
						// a zero volume.
						if ( mTotalVolume > 0){
							malePer = lvMale*100/mTotalVolume;
							femalePer = lvFemale*100/mTotalVolume;
						}
						int otherPer = 100 - malePer - femalePer;
						// Truncation keeps the sum at or below 100, but the clamp ensures other is
						// never negative.
						if (otherPer < 0) otherPer=0;
						// When no author is known as male or female, other is set to 0 instead of
						// 100, so all three percentages read zero.
						if ( (malePer == 0) && (femalePer == 0) ) otherPer=0; 	
						
						mData.setMalePer(malePer);
						mData.setFemalePer(femalePer);
						mData.setOtherPer(otherPer);
					}else{
						mTotalHistoryVolume = r.getInt("totalVolume");
						mTotalHistoryPositive = r.getInt("positive");
						mTotalHistoryNegative = r.getInt("negative");
						mTotalHistoryNeutral = (mTotalHistoryVolume - mTotalHistoryPositive - mTotalHistoryNegative);
					}
				}
	
			} 
			catch (Exception e) {
				// Exceptions are logged and swallowed. The fields keep whatever values they held
				// before this call.
				log.exception( e, "tenantId[%s]:  getSummaryData - EXCEPTION ",tenantId.toString());
			}
			finally{
				odbcAccess.Disconnect();
			}
		}
		
		
	}
	
	/**
	 * Counts items per source for the current window, merges source names that are missing or
	 * shorter than three characters under one name, and stores each source's share of the total in
	 * mData.
	 */
	void getSourcesData(Long tenantId,  Long profileId, Long startPeriod, Long endPeriod, int mediaType ){
		LoggerI log = Log4jImp.getInstance();
		log.debug("tenantId[%s]:  getSourcesData  startPeriod[%s] endPeriod[%s] mediaType[%d]", tenantId.toString(), startPeriod.toString(),endPeriod.toString(),mediaType);
		
		ODBCAccess odbcAccess = new ODBCAccess(); 
		ResultSet r;
		
		if (odbcAccess.ConnectToContext(Reports.mODBCContext)){
			try {
				
				String lvParam = " AND ";
				if (profileId > 0){
					lvParam += " socialitems.profileId = ? ";
				}else{
					lvParam += " socialitems.profileId > ? ";
				}
				lvParam += Utilities.mediaTypeParam(mediaType);
				
				String lvQuery = "SELECT count(1) as total, source as topSource "
						+ " FROM SCIM.socialitems "
						+ " WHERE  socialitems.tenantId = ? " 
						+ lvParam + " AND datePublished BETWEEN ? AND ? GROUP BY source ORDER BY total DESC";
				
				odbcAccess.CreatePrepareStatement(lvQuery);
				odbcAccess.SetField(1,tenantId);
				odbcAccess.SetField(2,profileId);
				odbcAccess.SetField(3,startPeriod);
				odbcAccess.SetField(4,endPeriod);
				

				log.debug("tenantId[%s]:  getSummaryData - query [%s]",tenantId.toString(),lvQuery);
				r = odbcAccess.Select();
				
				List<ProfileSummarySourceData> lvListOfSource = new LinkedList<ProfileSummarySourceData>();
				// Each missing or short source name maps to the same key, so the map merges their
				// rows into a single entry. The list keeps first-seen order, which follows the
				// query's descending totals.
				Map<String, ProfileSummarySourceData> lvMapOfSource = new HashMap<String, ProfileSummarySourceData>();
				
				int grandTotal = 0;
				while(r.next()){
					String lvSource = r.getString("topSource");
					
					if ((lvSource==null) || lvSource.contentEquals("") || (lvSource.length()<3)){
						lvSource = "Twitter"; //when source is missing or too short, consider it twitter
					}
					ProfileSummarySourceData lvSumData = lvMapOfSource.get(lvSource);
					if (lvSumData == null){
						lvSumData = new ProfileSummarySourceData();
						// The grand total includes every row, merged or not, so all the
						// percentages are taken from the same base.
						grandTotal += r.getInt("total");
						lvSumData.setName(lvSource);
						lvSumData.setTotal(r.getInt("total"));
						lvListOfSource.add(lvSumData);
						lvMapOfSource.put(lvSource, lvSumData);
					}else{
						grandTotal += r.getInt("total");
						lvSumData.addTotal(r.getInt("total"));
					}
				}
				JSONArray lvArray  = new JSONArray();
				double lvPer = 0;
				for (ProfileSummarySourceData element : lvListOfSource) {
					// Share of all counted items. For example, 30 of 120 gives 25.
					lvPer = element.getTotal()*100/grandTotal;
					element.setPercentage( (int) Math.round(lvPer) );
					lvArray.put(element.toJSON());
				}
				mData.setTopsources(lvArray);
			}
			catch (Exception e) {
				log.exception( e, "tenantId[%s]:  getSummaryData - EXCEPTION ",tenantId.toString());
			}
			finally{
				odbcAccess.Disconnect();
			}
		}
		
		
	}

	/**
	 * Counts items per issue id and keeps only ids found in the tenant's cluster map. If that map
	 * is null, the method returns early and leaves the clusters unset.
	 */
	void getClustersData(Long tenantId,  Long profileId, Long startPeriod, Long endPeriod, int mediaType ){
		LoggerI log = Log4jImp.getInstance();
		log.debug("tenantId[%s]:  getClustersData  startPeriod[%s] endPeriod[%s] mediaType[%d]", tenantId.toString(), startPeriod.toString(),endPeriod.toString(),mediaType);
		
		Map<Long,String>lvAllClusters = Utilities.getCluseters(tenantId);
		if ( (lvAllClusters == null ) ) return;
		
		ODBCAccess odbcAccess = new ODBCAccess(); 
		ResultSet r;
		
		if (odbcAccess.ConnectToContext(Reports.mODBCContext)){
			try {
				
				String lvParam = " AND ";
				if (profileId > 0){
					lvParam += " socialitems.profileId = ? ";
				}else{
					lvParam += " socialitems.profileId > ? ";
				}
				lvParam += Utilities.mediaTypeParam(mediaType);
				
				// A non-null manualIssue overrides autoIssue as the grouping key.
				String lvQuery = "SELECT count(1) as total, if(manualIssue is not null,"
						+ " manualIssue, autoIssue) as issue  FROM socialitems  "
						+ "LEFT join socialitemstags ON socialitemstags.socialitemId = socialitems.id  "
						+ "WHERE  socialitems.tenantId = ? " + lvParam + " "
						+ "AND datePublished BETWEEN ? AND ? GROUP BY issue ORDER BY total DESC";
				
				odbcAccess.CreatePrepareStatement(lvQuery);
				odbcAccess.SetField(1,tenantId);
				odbcAccess.SetField(2,profileId);
				odbcAccess.SetField(3,startPeriod);
				odbcAccess.SetField(4,endPeriod);
				
				log.debug("tenantId[%s]:  getClustersData - query [%s]",tenantId.toString(),lvQuery);
				r = odbcAccess.Select();
				
				List<ProfileSummaryClusterData> lvListOfSource = new LinkedList<ProfileSummaryClusterData>();
				
				int grandTotal = 0;
				while(r.next()){
					// Per JDBC, a null issue comes back from getLong as 0, and 0 is then looked up
					// in the map like any other id.
					Long cluserId = r.getLong("issue");
					
					String clusterName = lvAllClusters.get(cluserId);
					// Ids not in the map are skipped and left out of grandTotal, so percentages
					// are shares among known clusters only.
					if (clusterName!=null){
						grandTotal += r.getInt("total");
						ProfileSummaryClusterData lvSumData = new ProfileSummaryClusterData();
						lvSumData.setName(clusterName);
						lvSumData.setTotal(r.getInt("total"));
						lvListOfSource.add(lvSumData);
					}
				}
				JSONArray lvArray  = new JSONArray();
				double lvPer = 0;
				for (ProfileSummaryClusterData element : lvListOfSource) {
					// For example, totals of 30 and 90 across two known clusters give 25 and 75.
					lvPer = element.getTotal()*100/grandTotal;
					element.setPercentage( (int) Math.round(lvPer) );
					lvArray.put(element.toJSON());
				}
				mData.setClusters(lvArray);
			}
			catch (Exception e) {
				log.exception( e, "tenantId[%s]:  getClustersData - EXCEPTION ",tenantId.toString());
			}
			finally{
				odbcAccess.Disconnect();
			}
		}
		
		
	}
	
}
