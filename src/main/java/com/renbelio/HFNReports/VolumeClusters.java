/*
 * Builds per-cluster volume summaries for one tenant's items published in a time window. The
 * result is a JSON array with one object per named cluster, holding total, positive, neutral,
 * negative and spam counts, a text description, a color and a trend bullet. getVolumeForDate hands
 * off to getClustersSummaryData. That method either aggregates with one grouped SQL query over
 * socialitems or, when attributes are given for tenant 171 or 172, passes to
 * getClustersSummaryDataWithAttributes, which counts item rows from volumeReports in memory. Both
 * paths first call getTotalHistoryForClusters to fill the shared mMapOfClustersHistory for the
 * preceding window, compare each cluster against it for the trend, and rebuild mTotalItems, which
 * getTotalItems reads afterwards.
 */
package com.renbelio.HFNReports;

import com.syratec.db.ODBCAccessFactory;
import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Its two fields are rewritten by every summary call, so values read from one instance reflect
 * only the latest call.
 */
public class VolumeClusters
{   
        /**
         * Cluster id to item count for the preceding period. It is cleared and refilled by
         * getTotalHistoryForClusters on each call, so counts from earlier calls are not kept.
         */
        Map<Long,Integer> mMapOfClustersHistory          = new HashMap<Long,Integer>();
        /**
         * Item count of the last summary call: every removed cluster adds its items, while
         * clusters without a name add nothing. For example, A (5 items, named), B (3, removed) and
         * -1 (4, no name) give 8.
         */
        int mTotalItems = 0;
        
        /**
         * Meaningful only after getVolumeForDate has run; before the first call it returns 0.
         */
        public int getTotalItems()
        {
                return mTotalItems;
        }

    /**
     * Always asks for history, so each call runs the history query before the current one. The
     * debug line calls toString on tenantId, profileId, groupId, startDate and endDate, so a null
     * in any of them throws NullPointerException before any query runs.
     */
    public JSONArray getVolumeForDate( Long tenantId, Long profileId, Long groupId, Long startDate, Long endDate, 
            String clustersToRemove, int mediaType, JSONArray attributes, Map<String, Item> attrItems )
    {
            LoggerI log = Log4jImp.getInstance();
            log.debug("tenantId[%s]:  VolumeClusters::getVolumeForDate  Profile [%s]  groupId [%s] startDate [%s]" +
                " endDate [%s] mediaType[%d]",tenantId.toString(), profileId.toString(), groupId.toString(), 
                startDate.toString(),endDate.toString(), mediaType );
            
            return getClustersSummaryData( tenantId, profileId, groupId, startDate, endDate, true, clustersToRemove, mediaType, 
                    attributes, attrItems );
    }//public JSONArray getVolumeForDate( Long tenantId, Long profileId, Long groupId, Long startDate, Long endDate, 
    
    
    /**
     * Chooses the path, parses the removal list, loads history, then runs one grouped query and
     * turns each returned cluster row into a VolumeClustersData object.
     */
    private JSONArray getClustersSummaryData( Long tenantId, Long profileId, Long groupId, Long startTime, Long endTime, 
            boolean needHistory, String listOfClustersToRemove, int mediaType, JSONArray attributes, 
            Map<String, Item> attrItems )
    {
            // The Long tenantId is unboxed, so it is compared by numeric value; any other tenant,
            // or a null attributes array, takes the grouped-SQL path below.
            if ( attributes != null && ( tenantId == 171 || tenantId == 172 ) )
            {
                return getClustersSummaryDataWithAttributes(tenantId, profileId, groupId, startTime, endTime, needHistory,
                    listOfClustersToRemove, mediaType, attributes, attrItems);
            }
            
            JSONArray lvArray = new JSONArray();
            LoggerI log = Log4jImp.getInstance();
            log.debug("tenantId[%s]:  VolumeClusters::getClustersSummaryData  Profile[%s]  groupId[%s]",
                tenantId.toString(), profileId.toString(), groupId.toString() );
            // Used as a set: key and value are the same id, so a repeated id in the list collapses
            // into one entry.
            Map<Long,Long> mapOfClusterToRemove      = new HashMap<Long,Long>();
            
            if ( listOfClustersToRemove != null )
            {
                log.debug("tenantId[%s]:  VolumeClusters::getClustersSummaryData  remove clusters [%s]", tenantId.toString(),
                    listOfClustersToRemove );
                // Ids must be bare digits separated by commas. "5,7" works, while "5, 7" or an
                // empty string makes Long.parseLong throw NumberFormatException, which is raised
                // outside the try below and so reaches the caller.
                String[] clustersIdStrings           = listOfClustersToRemove.split(",");
                if ( clustersIdStrings != null )
                {
                        for ( int i = 0, len = clustersIdStrings.length; i < len; i++ )
                        {
                                Long removeClusterId = Long.parseLong(clustersIdStrings[i]);
                                mapOfClusterToRemove.put(removeClusterId, removeClusterId);
                        }//for ( int i = 0, len = clustersIdStrings.length; i < len; i++ )
                }//if ( clustersIdStrings != null )
            }//if ( listOfClustersToRemove != null )
            
            
            // Maps cluster id to display name for the tenant; ids missing from this map are left
            // out of the output.
            Map<Long,String> lvMapOfClusters       = Utilities.getCluseters( tenantId );
            
            if ( needHistory )
            {
                // The history window has the same length and ends where the current one starts.
                // For example, start 1000 and end 1600 give a span of 600 and history 400 to 1000;
                // since SQL BETWEEN includes both ends, an item published at exactly 1000 is
                // counted in both windows.
                Long lvDateDiff              = endTime - startTime;
                Long lvHistoryEndDate        = startTime;
                Long lvHistoryStartDate      = lvHistoryEndDate - lvDateDiff;
                
                // Must run before the loop below, which reads mMapOfClustersHistory for every
                // cluster.
                getTotalHistoryForClusters( tenantId, profileId, groupId, lvHistoryStartDate, lvHistoryEndDate, mediaType );
                log.debug("getClustersSummaryData:  Got History Totals [%d]",mMapOfClustersHistory.size() );
            }//if ( needHistory )
            
            // Try-with-resources closes the connection when the method leaves this block,
            // including after an exception.
            try ( ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer( tenantId ) ){
                    String lvParam = " AND ";
                    // With profileId 0 or below, the same bound value becomes a lower limit: 0
                    // matches every profile id above 0 instead of one profile.
                    if ( profileId <= 0 )
                    {
                            lvParam += " profileId > ? ";                                
                    }//if ( profileId <= 0 )
                    else
                    {
                        lvParam += " profileId = ? ";                        
                    }//else

                    // The fragment sits between the profile and date placeholders, so field
                    // numbers 3 and 4 below hold only while it adds no '?' of its own.
                    lvParam += Utilities.mediaTypeParam( mediaType );
                    
                    // Each group is one cluster id: manualIssue when above 0, else autoIssue when
                    // manualIssue is null and autoIssue is above 0, else -1. A manualIssue of 0 or
                    // below that is not null gives -1 without looking at autoIssue. Sentiment sums
                    // count only non-spam rows (manual flag 0, or a null flag with spamScore at
                    // most 0.5 or null). They use manualSentiment when present and sentimentScore
                    // otherwise, and a row with both null counts as neutral.
                    String lvQuery = "SELECT COUNT(1) AS total, "
                        + "sum( if( ( ( manualSpam = 0 )  OR (manualSpam is null  AND spamScore <= 0.5) "
                            + "or (manualSPam is null and spamScore is null)  ) AND ((manualSentiment is not null AND manualSentiment > 0) "
                            + "OR (manualSentiment is null AND sentimentScore is not null AND sentimentScore > 0) ),1, 0)   ) as positive, "
                        + "sum( if( ( ( manualSpam = 0 )  OR (manualSpam is null  AND spamScore <= 0.5) "
                            + "or (manualSPam is null and spamScore is null) ) AND ((manualSentiment is not null AND manualSentiment = 0) "
                            + "OR (manualSentiment is null AND sentimentScore is not null AND sentimentScore = 0) "
                            + "OR (manualSentiment is null AND sentimentScore is null)  ),1, 0)   ) as neutral, "
                        + "sum( if( ( ( manualSpam = 0 )  OR (manualSpam is null  AND spamScore <= 0.5) "
                            + "or (manualSPam is null and spamScore is null) ) AND ((manualSentiment is not null AND manualSentiment < 0) "
                            + "OR (manualSentiment is null AND sentimentScore is not null AND sentimentScore < 0) ),1, 0)   ) as negative, "
                        + "sum( if( ( manualSpam > 0 )  OR (manualSpam is null  AND spamScore > 0.5) ,1,0  ) ) as spam,  "
                        + "if(manualIssue is not null AND manualIssue > 0, manualIssue, if(manualIssue is null AND autoIssue is not null AND autoIssue > 0,autoIssue,-1  ))  as clusterId "
                        + " FROM socialitems "
                        + " LEFT JOIN socialitemstags ON socialitemstags.socialitemId = socialitems.id "
                        + " Where socialitems.tenantId = ? " +  lvParam 
                        + " AND datePublished BETWEEN  ? AND ? GROUP BY clusterId";
                        
                    odbcAccess.CreatePrepareStatement( lvQuery );
            
            
                    // Placeholders are bound in query order: tenant, profile, start, end.
                    odbcAccess.SetField( 1 , tenantId );
                    odbcAccess.SetField( 2 , profileId );
                    odbcAccess.SetField( 3 , startTime );
                    odbcAccess.SetField( 4 , endTime );

                    log.debug("tenantId[%s]:  VolumeClusters::getVolume - query [%s]",tenantId.toString(), lvQuery );
                    
                    ResultSet r = odbcAccess.Select();
                    // Reset only after the select has returned, so a failure to connect or select
                    // leaves the total from the previous call.
                    mTotalItems = 0;
                    while (r.next())
                    {
                            VolumeClustersData  lvData  = new VolumeClustersData();
                            // The -1 of unclustered rows comes through too; such a row is kept
                            // only if the removal list or the name map holds -1.
                            Long lvClusterId            = r.getLong("clusterId");
                            Long shouldRemoveCluserId   = mapOfClusterToRemove.get(lvClusterId );
                            
                            if ( shouldRemoveCluserId != null )
                            {
                                // removed clusters still count toward the total.
                                mTotalItems += r.getInt("total");
                                continue;
                            }//if ( shouldRemoveCluserId != null )
                            
                            String lvClusterName        = lvMapOfClusters.get( lvClusterId );
                            
                            if ( lvClusterName == null )
                            {
                                // Here is where we skip items without Clusters.
                                continue;
                            }//if ( lvClusterName == null )
                            
                            lvData.setName(lvClusterName);
                            Integer lvTotalDay     = r.getInt("total");
                            
                            // Besides removed clusters, only named clusters add here. The final
                            // total can therefore be larger than the sum of totals in the returned
                            // array.
                            mTotalItems                += lvTotalDay;
                            Integer lvPositive     = r.getInt("positive");
                            Integer lvNeutral      = r.getInt("neutral");
                            Integer lvNegative     = r.getInt("negative");
                            
                            lvData.setTotal(lvTotalDay);
                            lvData.setPositive( lvPositive );
                            lvData.setNeutral( lvNeutral );
                            lvData.setNegative( lvNegative );
                            lvData.setTotalSpam( r.getInt("spam")  );
                            
                            if ( needHistory )
                            {
                                // Looked up with the same long id the history query produces,
                                // which works because both queries build the cluster id with the
                                // same expression.
                                Integer lvTotalHistory     = mMapOfClustersHistory.get(lvClusterId);
                                
                                // A cluster with no history row gets history 0 and is marked as
                                // rising.
                                if ( lvTotalHistory == null )
                                {
                                        lvData.setTotalHistory( 0 );
                                        lvData.setTrend(true);
                                }//if ( lvTotalHistory == null )
                                else
                                {
                                        lvData.setTotalHistory( lvTotalHistory );
                                        
                                        log.debug("Cluster Summary [%s] :  History[%d] now[%d]", lvClusterName,
                                            lvTotalHistory, lvTotalDay );
                                        
                                        // Ties count as falling: history 5 with now 5 gives a down
                                        // trend, and now 6 gives up.
                                        if ( lvTotalDay > lvTotalHistory )
                                        {
                                            lvData.setTrend(true);
                                        }//if ( lvTotalDay > lvTotalHistory )
                                        else
                                        {
                                            lvData.setTrend(false);
                                        }//else
                                }//else
                            }//if ( needHistory )

                            // For example, 4 positive, 3 neutral and 2 negative give "+4, 3, -2";
                            // spam is not part of the text.
                            String lvDescription = "+" + lvPositive + ", " + lvNeutral + ", -" + lvNegative;
                            
                            lvData.setDescription( lvDescription );
                            // Reads the positive, neutral and negative counts, so it must follow
                            // the three setters above. With 3, 3 and 1 it picks the positive
                            // color, because a tie with neutral still favors positive.
                            lvData.setSentimentColor();
                            
                            // Objects are added in the order the result set returns the groups; no
                            // sorting is applied.
                            lvArray.put(lvData.toJSON());
                    }//while (r.next())
            }//try ( ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer( tenantId ) )
            catch (RuntimeException | SQLException e)
            {
                    log.exception(e, "tenantId[%s]:  VolumeClusters::getVolume - EXCEPTION ",tenantId.toString());
            }//catch (RuntimeException | SQLException e) - Global 
            
            return lvArray;
    }// private JSONArray getClustersSummaryData( Long tenantId, Long profileId, Long groupId, Long startTime, Long endTime, 
    
    /**
     * Attribute variant: reads one row per item from volumeReports, classifies each item in Java
     * and passes the set through the attribute helpers. It then groups by cluster and counts,
     * producing the same JSON shape as the grouped-SQL path.
     */
    private JSONArray getClustersSummaryDataWithAttributes( Long tenantId, Long profileId, Long groupId, Long startTime, Long endTime, 
            boolean needHistory, String listOfClustersToRemove, int mediaType, JSONArray attributes, 
            Map<String, Item> _attrItems )
    {
        JSONArray lvArray           = new JSONArray();
        LoggerI log                 = Log4jImp.getInstance();
        log.debug("tenantId[%s]:  VolumeClusters::getClustersSummaryDataWithAttributes  Profile[%s]  groupId[%s]",
            tenantId.toString(), profileId.toString(), groupId.toString() );

        Map<Long,Long> mapOfClusterToRemove      = new HashMap<Long,Long>();

        if ( listOfClustersToRemove != null )
        {
            log.debug("tenantId[%s]:  VolumeClusters::getClustersSummaryDataWithAttributes  remove clusters [%s]", tenantId.toString(),
                listOfClustersToRemove );
            String[] clustersIdStrings           = listOfClustersToRemove.split(",");
            if ( clustersIdStrings != null )
            {
                    for ( int i = 0, len = clustersIdStrings.length; i < len; i++ )
                    {
                            Long removeClusterId = Long.parseLong(clustersIdStrings[i]);
                            mapOfClusterToRemove.put(removeClusterId, removeClusterId);
                    }//for ( int i = 0, len = clustersIdStrings.length; i < len; i++ )
            }//if ( clustersIdStrings != null )
        }//if ( listOfClustersToRemove != null )        

        Map<Long,String> lvMapOfClusters       = Utilities.getCluseters( tenantId );
            
        if ( needHistory )
        {
            // Same window arithmetic as the plain path. History still comes from the socialitems
            // query in getTotalHistoryForClusters and does not pass through the attribute step
            // below.
            Long lvDateDiff              = endTime - startTime;
            Long lvHistoryEndDate        = startTime;
            Long lvHistoryStartDate      = lvHistoryEndDate - lvDateDiff;

            getTotalHistoryForClusters( tenantId, profileId, groupId, lvHistoryStartDate, lvHistoryEndDate, mediaType );
            log.debug("getClustersSummaryDataWithAttributes:  Got History Totals [%d]",mMapOfClustersHistory.size() );
        }//if ( needHistory )



        // Keyed by interactionid, so two rows with the same id leave only the later one.
        Map<String, Item> items = new HashMap<String, Item>();
        String lvQuery          = "";

        try ( ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer( tenantId ))
        {
            String lvParams = " AND ";

            if ( profileId <= 0 )
            {
                lvParams += " profileId > ? ";
            }
            else
            {
                lvParams += " profileId = ? ";
            }

            // Uses the volumeReports variant of the media filter; only two placeholders exist
            // here, so that fragment must add none.
            lvParams += Utilities.mediaTypeParamVolumeReports( mediaType );
            
            lvQuery  = "SELECT interactionid, manualSentiment, sentimentScore, manualSPAM, SPAMScore, clusterId FROM volumeReports ";
            lvQuery += " WHERE tenantId = ? " + lvParams;
            // The time bounds are written into the SQL text rather than bound; as Long values they
            // appear as plain numbers, and BETWEEN includes both ends.
            lvQuery += " AND datepublished BETWEEN " + startTime + " AND " + endTime;
            
            odbcAccess.CreatePrepareStatement(lvQuery);

            odbcAccess.SetField(1, tenantId);
            odbcAccess.SetField(2, profileId);

            log.debug("tenantId[%s]:  getClustersSummaryDataWithAttributes - query [%s]", tenantId.toString(), lvQuery );

            ResultSet r = odbcAccess.Select();
            while ( r.next())
            {
                // A row that fails to read or convert is skipped without logging, and the loop
                // goes on.
                try
                {
                    Item lvItem           = new Item();

                    lvItem.setId( r.getString( "interactionid" ) );

                    // && binds tighter than ||, so this means manualSentiment 1, or
                    // manualSentiment -2 together with sentimentScore 1. getDouble returns 0 for
                    // SQL NULL, so a null manualSentiment matches neither this nor the negative
                    // test, and the item gets no sentiment set here.
                    if ( ( r.getDouble( "manualSentiment" ) == 1 )  || ( r.getDouble( "manualSentiment" ) == -2 ) && ( r.getDouble( "sentimentScore" ) == 1 ) )
                    {
                        lvItem.setSentiment( 1 );
                    }

                    if ( ( r.getDouble( "manualSentiment" ) == -1 )  || ( ( r.getDouble( "manualSentiment" ) == -2 ) && ( r.getDouble( "sentimentScore" ) == -1 )  ) )
                    {
                        lvItem.setSentiment( - 1 );
                    }

                    // A null manualSPAM reads as 0 and falls to the score test, spam when
                    // SPAMScore is above 0.5; any manualSPAM above 0 is spam regardless of score.
                    if ( ( r.getDouble( "manualSPAM" ) > 0 ) || ( ( r.getDouble( "manualSPAM" ) < 1 ) && ( r.getDouble( "SPAMScore" ) > 0.5 ) ) )
                    {
                        lvItem.setSpam( 1 );
                    }

                    // clusterId is taken as stored in volumeReports, not derived from issue
                    // columns as in the SQL path.
                    lvItem.setCluserId( r.getLong("clusterId"));
                    items.put( lvItem.getId(), lvItem );
                }
                catch(Exception innerEx)
                {

                }
            }
            log.debug("");
            log.debug(" Total items with no attributes %s", items.size());
            log.debug("");

            // Returns before mTotalItems is reset below, so getTotalItems still shows the count
            // from the previous call.
            if ( items.isEmpty() )
            {
                return lvArray;
            }

            if ( attributes != null )
            {   
                // Reassigning the parameter changes only the local reference, so attributes loaded
                // here are not handed back to the caller and are loaded again on the next call.
                if ( _attrItems == null )
                {
                    _attrItems          = Utilities.loadAttributes(tenantId, attributes);
                    // The returned map replaces items, so every later step works on whatever set
                    // the helper returns.
                    items               = Utilities.loadItemsWithAttributes(items, _attrItems, false);
                }//if ( _attrItems == null )
                else
                {
                    items               = Utilities.loadItemsWithAttributes(items, _attrItems, false);
                }//else
            }

            // Groups items by cluster id; a cluster with no items never gets an entry and so never
            // appears in the output.
            Map<Long, List<Item>> lvMapOfClusterItems = new HashMap<Long, List<Item>>();

            for (Map.Entry<String, Item> item : items.entrySet())
            {
                try
                {
                    Item lvItem                       = item.getValue();
                    List<Item> itemsOfThisCluster   = lvMapOfClusterItems.get(lvItem.getCluserId());

                    if ( itemsOfThisCluster == null )
                    {
                        itemsOfThisCluster      = new ArrayList<Item>();
                    }//if ( itemsOfThisCluster == null )

                    itemsOfThisCluster.add( lvItem );
                    lvMapOfClusterItems.put( lvItem.getCluserId(), itemsOfThisCluster );
                }
                catch(Exception innerEx)
                {

                }
            }//for (Map.Entry<String, Item> item : items.entrySet())

            // Reset here, after loading and grouping. Each kept named cluster and each removed
            // cluster then adds its item count.
            mTotalItems = 0;

            // HashMap iteration order decides the order of the output array, which is not sorted.
            for ( Map.Entry<Long, List<Item>> cluster : lvMapOfClusterItems.entrySet() )
            {
                log.debug(" PARSING CLUSTER %s", cluster.getKey());
                
                try
                {
                    VolumeClustersData  lvData                  = new VolumeClustersData();
                    
                    Long lvClusterId                            = cluster.getKey();
                    List<Item> itemsOfThisCluster               = cluster.getValue();
                    
                    Long shouldRemoveCluserId                   = mapOfClusterToRemove.get( lvClusterId );
                                    
                    if ( shouldRemoveCluserId != null )
                    {
                        // Removed clusters count toward the total here as well, as in the
                        // grouped-SQL path.
                        mTotalItems += itemsOfThisCluster.size();
                        continue;
                    }//if ( shouldRemoveCluserId != null )
                    
                    String lvClusterName        = lvMapOfClusters.get( lvClusterId );
                    
                    if ( lvClusterName == null )
                    {
                        // Here is where we skip items without Clusters.
                        continue;
                    }//if ( lvClusterName == null )
                    
                    lvData.setName(lvClusterName);
                    
                    Integer lvTotalDay     = itemsOfThisCluster.size();        
                    mTotalItems                += lvTotalDay;                    
                    
                    Integer lvPositive     = Utilities.getPositiveFromList( itemsOfThisCluster );
                    Integer lvNegative     = Utilities.getNegativeFromList( itemsOfThisCluster );
                    // Neutral is what remains: 10 items with 4 positive and 3 negative give 3
                    // neutral. It is clamped at 0, so 5 items with 3 positive and 3 negative give
                    // 0 rather than -1.
                    Integer lvNeutral      = lvTotalDay - lvPositive - lvNegative;
                    
                    if ( lvNeutral < 0 )
                    {
                        lvNeutral = 0;
                    }
                    
                    lvData.setTotal(lvTotalDay);
                    lvData.setPositive( lvPositive );
                    lvData.setNeutral( lvNeutral );
                    lvData.setNegative( lvNegative );
                    // Spam is counted separately and is not taken out of the neutral figure above,
                    // so spam items without a sentiment count as neutral too.
                    lvData.setTotalSpam( Utilities.getSpamItemsFromList( itemsOfThisCluster ) );
                    
                    if ( needHistory )
                    {
                        Integer lvTotalHistory     = mMapOfClustersHistory.get(lvClusterId);

                        if ( lvTotalHistory == null )
                        {
                                lvData.setTotalHistory( 0 );
                                lvData.setTrend(true);
                        }//if ( lvTotalHistory == null )
                        else
                        {
                                lvData.setTotalHistory( lvTotalHistory );

                                log.debug("Cluster Summary [%s] :  History[%d] now[%d]", lvClusterName,
                                    lvTotalHistory, lvTotalDay );

                                // Same trend rule as the plain path: strictly more items than
                                // history means up.
                                if ( lvTotalDay > lvTotalHistory )
                                {
                                    lvData.setTrend(true);
                                }//if ( lvTotalDay > lvTotalHistory )
                                else
                                {
                                    lvData.setTrend(false);
                                }//else
                        }//else
                    }//if ( needHistory )
                    
                    
                    String lvDescription = "+" + lvPositive + ", " + lvNeutral + ", -" + lvNegative;
                    lvData.setDescription( lvDescription );
                    
                    lvData.setSentimentColor();
                    lvArray.put(lvData.toJSON());
                }
                catch( Exception innerEx )
                {
                    log.exception(innerEx, "tenantId[%s]:  VolumeClusters::getVolume - EXCEPTION ",tenantId.toString());
                }//catch( Exception innerEx )
            }//for ( Map.Entry<Long, List<Item>> cluster : lvMapOfClusterItems.entrySet() )
             
            
        } 
        catch (RuntimeException | SQLException e)
        {
            log.exception(e, "tenantId[%s]:  VolumeClusters::getVolume - EXCEPTION ",tenantId.toString());
        }//catch (RuntimeException | SQLException e) - Global

        return lvArray;
    }//private JSONArray getClustersSummaryDataWithAttributes( Long tenantId, Long profileId, Long groupId, Long startTime, Long endTime, 
    
    
    /**
     * Fills mMapOfClustersHistory with per-cluster item counts for the given window, using the
     * same cluster rule and filters as the main query. The map is cleared first, so keys from
     * earlier calls are not kept.
     */
    private void getTotalHistoryForClusters( Long tenantId, Long profileId, Long groupId, Long startDate, 
        Long endDate, int mediaType )
    {
            
            LoggerI log = Log4jImp.getInstance();
            log.debug("tenantId[%s]:  getTotalHistoryForClusters  Profile[%s]  groupId[%s] start[%s] end[%s] mediaType[%d]",
                tenantId.toString(), profileId.toString(), groupId.toString(), startDate.toString(), endDate.toString(), mediaType );
            // Cleared before the query. If the query then fails, the map stays empty, and every
            // cluster is treated as having no history and rising.
            mMapOfClustersHistory.clear();
            
            try ( ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer( tenantId ) ){
                    String lvParam = " AND ";
                    if ( profileId <= 0 )
                    {
                            lvParam += " profileId > ? ";                                
                    }//if ( profileId <= 0 )
                    else
                    {
                        lvParam += " profileId = ? ";                        
                    }//else
                    
                    lvParam += Utilities.mediaTypeParam( mediaType );

                    // Uses the same cluster expression as the main query but no spam or sentiment
                    // conditions, so history totals include spam items.
                    String lvQuery = "SELECT count(1) AS total, "
                                    +  " if(manualIssue is not null AND manualIssue > 0, manualIssue, "
                                        + " if(manualIssue is null AND autoIssue is not null AND autoIssue > 0,autoIssue,-1  )) "
                                        + " as clusterId "
                                    + " FROM socialitems"
                                    + " LEFT join socialitemstags ON socialitemstags.socialitemId = socialitems.id "
                                    + " Where socialitems.tenantId = ? " +  lvParam 
                                    + " AND datePublished BETWEEN  ? AND ? GROUP BY clusterId";
                    
                    odbcAccess.CreatePrepareStatement(lvQuery );             
            
                    odbcAccess.SetField( 1 , tenantId );
                    odbcAccess.SetField( 2 , profileId );
                    odbcAccess.SetField( 3 , startDate );
                    odbcAccess.SetField( 4 , endDate );

                    log.debug("tenantId[%s]:  getTotalHistoryForClusters - query [%s]",tenantId.toString(), lvQuery );
                    
                    ResultSet r = odbcAccess.Select();
                    while (r.next())
                    {
                        // GROUP BY gives each cluster id once, so each put adds a new key rather
                        // than overwriting one.
                        mMapOfClustersHistory.put(r.getLong("clusterId"), r.getInt("total"));
                    }
            }
            catch (RuntimeException | SQLException e)
            {
                    log.exception(e, "tenantId[%s]:  VolumeClusters::getVolume - EXCEPTION ",tenantId.toString());
            }//catch (RuntimeException | SQLException e) - Global 
    }//private void getTotalHistoryForClusters( Long tenantId, Long profileId, Long groupId, Long startDate, Long endDate, int mediaType )


}//public class VolumeClusters
