/*
 * Ranks authors for one tenant and time window by their social items and returns at most 20 of
 * them as JSON for a dashboard. getTotalsForProfile first calls getSentimentsProfile, which
 * queries per-author counts of positive, negative and neutral items and appends one
 * influenceRelevancyData per author to the instance list listAllTotals. It then sorts that list by
 * the data class's own ordering, marks the first entry and gives each kept entry its rank.
 * listAllTotals and topAuthors are instance state shared by both methods.
 */
package com.renbelio.HFNReports;

import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;

/**
 * This class generate the data for the Top voices Dashboard Graphs.
 * 
 */
public class influenceRelevancy {

    
    ConcurrentHashMap<String, influenceRelevancyData> authorsMap = new ConcurrentHashMap<>(); 
    /**
     * Filled by getSentimentsProfile and read back by getTotalsForProfile; the query's limit of 30
     * caps how many entries one call adds.
     */
    List<influenceRelevancyData> listAllTotals = new LinkedList<>(); 
    String topAuthors = "";
    
    /**
     * Generates the data for the top voices dashboard.
     */
    public JSONArray getTotalsForProfile(Long tenantId, Long profileId, Long clusterId, Long startTime, Long endTime, int mediaType) {
        JSONArray lvArray   = new JSONArray();

        LoggerI log = Log4jImp.getInstance();
        log.debug("tenantId[%s]:  TOP VOICE DASHBOARD  getTotals For Profile[%s] start[%s] end[%s] mediaType [%d]",  tenantId.toString(), profileId.toString(),startTime.toString(), endTime.toString(), mediaType);
        
        boolean lvFirstOne = true;
        int lvCount = 0;
        
       
        // Must run before the sort, since it is the only shown code that fills listAllTotals.
        getSentimentsProfile(tenantId, profileId, -1L, startTime, endTime, mediaType);        
        // The order comes from influenceRelevancyData's compareTo, and the top-20 cut below
        // depends on it.
        Collections.sort(listAllTotals);
                
        List<influenceRelevancyData> lvSelect25Data = new LinkedList<>();
        
        for (influenceRelevancyData lvItem : listAllTotals) {
            lvCount++;            
            
            // Only the first entry after sorting gets setTop(2); the rest keep whatever value the
            // data class gives them by default.
            if (lvFirstOne){
                lvFirstOne = false;
                lvItem.setTop(2);
            } 
            
            // Rank is 1-based: the first kept entry gets 1 and the twentieth gets 20.
            lvItem.calculateGraph(lvCount);
            lvSelect25Data.add(lvItem);
            
            // The break runs after the 20th entry has been added, so at most 20 elements are
            // returned even though the query can supply 30.
            if (lvCount >= 20) // take only first 20
                break;
            
        }
                
        for (influenceRelevancyData lvItem : lvSelect25Data) {
            // populate the item into the JSON object to output
            lvArray.put(lvItem.toJSON());
        }
        
        log.debug("tenantId[%s]:  TOP VOICE DASHBOARD TERMINATE  getTotals For Profile[%s]",  tenantId.toString(), profileId.toString());
        return lvArray;
    }
    
    
    /**
     * Loads the per-author sentiment totals into listAllTotals.
     * @param profileId
     * @param clusterId
     * @param startTime
     * @param endTime
     * @param mediaType 
     */
    private void getSentimentsProfile(Long pTenantId, Long profileId, Long clusterId, Long startTime, Long endTime, int mediaType) {
        LoggerI log = Log4jImp.getInstance();
        log.debug("TenantId[%s]:  DashboardInfluenceTRA  getSentimentsProfile[%s] ", pTenantId.toString(), topAuthors);
        ODBCAccess odbcAccess = new ODBCAccess();
        if (odbcAccess.ConnectToContext(Reports.mODBCContext)) {
            try {

                String lvParam = " AND ";

                // -1 selects every profile by binding -1 into profileId > ?, while any other value
                // must match exactly. The four SetField indexes below line up only if the
                // media-type fragment appended next adds no ? placeholders of its own.
                if (profileId == -1){ // DEFAULT ALL PROFILES
                    lvParam = lvParam + " profileId > ? ";
                }else{
                    lvParam = lvParam + " profileId = ? ";
                }               
                
                lvParam = lvParam + Utilities.mediaTypeParam(mediaType); 

                // Per author, positive counts items with manualSentiment above zero and falls back
                // to sentimentScore only when manualSentiment is null; negative mirrors this below
                // zero. An item is counted only if manualSpam is 0, or manualSpam is null and
                // spamScore is null or at most 0.5. Authors are ordered by influenceScore, then
                // total, and capped at 30 rows.
                String lvQuery = "select author.id , author.name , author.firstName,author.influenceScore as influenceScore,count(1) as total, sum( if(manualSentiment is not null, if(manualSentiment > 0 , 1, 0), if(sentimentScore > 0,1,0) )    ) as positive,sum( if(manualSentiment is not null, if(manualSentiment < 0 , 1, 0), if(sentimentScore < 0,1,0  )) ) as negative from socialitems LEFT join socialitemstags ON socialitemstags.socialitemId = socialitems.id LEFT JOIN author on socialitems.personId = author.id  WHERE socialitems.tenantId = ? "+lvParam+" AND datePublished BETWEEN ? AND ?  AND ( (manualSpam = 0) OR  (manualSpam is Null AND ( socialitemstags.spamScore is null OR socialitemstags.spamScore <= 0.5)) )  group by author.id order by author.influenceScore DESC ,total DESC limit 30";
                
                odbcAccess.CreatePrepareStatement(lvQuery);
                odbcAccess.SetField(1, pTenantId);
                odbcAccess.SetField(2, profileId);
                odbcAccess.SetField(3, startTime);
                odbcAccess.SetField(4, endTime);
                
                ResultSet r = odbcAccess.Select();
                int lvtotal = 0;
                int lvNeutral = 0;
                
                
                while (r.next()) {
                    
                    String author = r.getString("name");
                    
                    if ( author == null)
                        continue;
                    
                    // Null names and one-letter names are skipped, so a call can add fewer than 30
                    // entries.
                    if (author.length() < 2 ){ // if name less than two letter ignored 
                        continue;
                    }                      
                    
                    // Single quotes are backslash-escaped before the name is stored, so it's
                    // becomes it\'s.
                    String lvCorrectedAuthorName  = author.replace("'", "\\'");
                    
                    influenceRelevancyData lvData = new influenceRelevancyData();
                    lvData.setAuthorId(r.getString("id"));
                    lvData.setAuthorName(lvCorrectedAuthorName);
                    
                    listAllTotals.add(lvData);                                        
                    
                    lvNeutral = lvtotal = 0;
                    
                    lvtotal = r.getInt("total");
                                               
                    
                    lvData.setInfluenceScore(  r.getInt("influenceScore"));
                    lvData.setRelevancyScore(0);

                    lvData.setPositive(r.getInt("positive"));
                    lvData.setNegative(r.getInt("negative"));
                    // Neutral is what is left of the total, clamped at zero: total 10 with 4
                    // positive and 3 negative gives 3, and if positive plus negative exceeds the
                    // total it becomes 0.
                    lvNeutral = lvtotal - ( lvData.getPositive() + lvData.getNegative() );
                    if (lvNeutral < 0 )
                        lvNeutral = 0;
                            
                    lvData.setNeutral(lvNeutral);
                    
                }    
            } catch (Exception e) {

                // An exception here keeps any entries already appended to listAllTotals.
                log.exception(e, "TenantId[%s]:  getSentimentsProfile - EXCEPTION ", pTenantId.toString());                
            } finally {
                odbcAccess.Disconnect();
            }
        }
        
    }
                
}
