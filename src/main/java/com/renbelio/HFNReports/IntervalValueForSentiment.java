/*
 * Holds one time window and counts the records whose time falls inside it: sentiment sign counts
 * with per-source tallies, a plain total, and SLA hits. Records arrive through addItem,
 * addItemToTotal and addItemForSLA, and each of these first checks the record's time with
 * checkDate. The window is then read back as JSON through valuesToJSON, valuesBySource or
 * valuesForSLAReportToJSON. total is shared by addItemToTotal and addItemForSLA.
 */
package com.renbelio.HFNReports;

import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Interval values class with sentiment + sources totals +  SLA report
 */
public class IntervalValueForSentiment 
{
    LoggerI log = Log4jImp.getInstance();

    String      id = ""; // date
    
    /**
     * Epoch-second bounds. checkDate treats the start as exclusive and the end as inclusive.
     */
    long        startDate = 0;
    long        endDate = 0;
    
    /**
     * Incremented by both addItemToTotal and addItemForSLA.
     */
    long        total = 0;
    
    long        positive = 0;
    long        neutral = 0;
    long        negative = 0;
    
    /**
     * Counts SLA records whose slaTime does not exceed their profileSLA.
     */
    long slaItems = 0;

    /**
     * Set only by valuesToJSON, so it reads zero before that call.
     */
    long kwTotalCount = 0;
    
    // totals per source, keyed by profile name
    Map<String,Long> sourcesTotals = null;
    
    /**
     * Example: for the window [100,200], 100 is out, while 101 and 200 are in.
     */
    public boolean checkDate(long pDate)
    {
        return ( ( pDate > startDate ) && 
                 ( pDate <= endDate ));
    }
    
    public void addItem ( KeyWordDetailData pItem )
    {
        try
        {
            // Built on the first call, even when the record falls outside the window. Every
            // profile name is seeded at zero, so sources with no records still appear in
            // valuesBySource.
            if ( sourcesTotals == null )
            {
                ArrayList<String> sourcesNames = VisualIVRProfiles.getInstance().getProfilesNames();
                sourcesTotals = new HashMap<String, Long>();
                
                for ( String lvSourceName: sourcesNames )
                {
                    sourcesTotals.put(lvSourceName, new Long(0));
                }
            }

        
            // Item dates are numeric strings. A non-numeric date throws NumberFormatException,
            // which is logged below, and the record is skipped.
            if ( checkDate( Long.parseLong(pItem.getDate()) ))
            {

                // Exactly one of the three sign counters grows for each record accepted by
                // checkDate.
                if ( pItem.getSentiment() < 0 )
                {
                    negative++;
                }
                if ( pItem.getSentiment() == 0 )
                {
                    neutral++;
                }
                if ( pItem.getSentiment() > 0 )
                {
                    positive++;
                }
                // source
                try
                {
                    String source = pItem.getSource_tag();
                    log.debug("  SOURCE %s",source);
                    Long total = sourcesTotals.get(source);
                    if ( total == null )
                    {
                        // A source missing from the profile list starts at zero and is added as a
                        // new key.
                        total = new Long(0);
                    }
                    
                    total = total + 1;
                    log.debug("  TOTAL %s",total);
                    
                    sourcesTotals.put(source, total);
                }
                catch(Exception e )
                {
                    
                }
            }
        }
        catch(Exception e )
        {
            log.exception(e, "");
        }
    }
    
    public void addItemToTotal ( KeyWordDetailData pItem )
    {
        try
        {
            if ( checkDate( Long.parseLong(pItem.getDate()) ))
            {
                total++;
            }
        }
        catch(Exception e )
        {
            log.exception(e, "");
        }
    }

    
    public JSONObject valuesToJSON()
    {
        try
        {
            // kwtotal counts only records from addItem. total is the separate count from
            // addItemToTotal or addItemForSLA.
            long kwtotal = positive + neutral + negative;
            
            kwTotalCount = kwtotal;
            
            JSONObject lvJSON = new JSONObject();
            lvJSON.put("id", id);
            lvJSON.put("total",total);
            lvJSON.put("kwtotal",kwtotal);
            lvJSON.put("positive", positive);
            lvJSON.put("neutral", neutral);
            lvJSON.put("negative", negative);

            log.debug("res: %s",lvJSON.toString());
            log.debug("-------------------------------------------------------");

            return lvJSON;
        }
        catch(Exception e )
        {
            log.exception( e , "EXCEPTION::toJSON" );
        }
        return null;

    }

    /**
     * Keys are profile ids looked up from the source names. If addItem never ran, sourcesTotals is
     * null, the loop throws, and null is returned after logging.
     */
    public JSONObject valuesBySource()
    {
        try
        {
            JSONObject lvJSON = new JSONObject();
            lvJSON.put("id",id);

            for ( Map.Entry<String,Long> value : sourcesTotals.entrySet() ) 
            {
                String sourceId = VisualIVRProfiles.getInstance().getProfileIdFromName(value.getKey());
                long sourceTotal = value.getValue();
                
                log.debug("id %s --  Source %s sourceId %s  value %s",id,value.getKey(),sourceId,sourceTotal);
                lvJSON.put(sourceId,sourceTotal);
            }
            log.debug("res: %s",lvJSON.toString());
            log.debug("-------------------------------------------------------");

            return lvJSON;
            
            
        }
        catch(Exception e )
        {
            log.exception( e , "EXCEPTION::toJSON" );
        }
        return null;
    }
    
    public final LoggerI getLog() {
        return log;
    }

    public final void setLog(LoggerI log) {
        this.log = log;
    }

    public final String getId() {
        return id;
    }

    public final void setId(String id) {
        this.id = id;
    }

    public final long getStartDate() {
        return startDate;
    }

    public final void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public final long getEndDate() {
        return endDate;
    }

    public final void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    public final long getTotal() {
        return total;
    }

    public final void setTotal(long total) {
        this.total = total;
    }

    public final long getPositive() {
        return positive;
    }

    public final void setPositive(long positive) {
        this.positive = positive;
    }

    public final long getNeutral() {
        return neutral;
    }

    public final void setNeutral(long neutral) {
        this.neutral = neutral;
    }

    public final long getNegative() {
        return negative;
    }

    public final void setNegative(long negative) {
        this.negative = negative;
    }

    public final long getKwTotalCount() {
        return kwTotalCount;
    }

    /**
     * The item's start time decides which window it belongs to. An item whose slaTime is not above
     * its profileSLA also counts as a hit.
     */
    public void addItemForSLA(SLATotals pItem) 
    {
        if ( !checkDate( pItem.getStartTime() ))
        {
            return;
        }
        
        total++;
        if ( pItem.getSlaTime() <= pItem.getProfileSLA())
        {
            slaItems ++;
        }
    }
    

    public JSONObject valuesForSLAReportToJSON()
    {
        try
        {
            JSONObject lvJSON = new JSONObject();
            lvJSON.put("id", id);
            lvJSON.put("totalItems",total);
            lvJSON.put("slaItems",slaItems);
            lvJSON.put("percent", calculatePercentage());
            return lvJSON;
        }
        catch(Exception e )
        {
            log.exception( e , "EXCEPTION::toJSON" );
        }
        return null;

    }
    /**
     * Returns the hit share of total as text with at most two decimals, in the default locale.
     * Example: slaItems 2 and total 3 give 66.666…, shown as 66.67. A zero on either side gives
     * 0.00 without dividing.
     */
    private String calculatePercentage()
    {
        if ( ( slaItems == 0 ) || (total == 0 ))
        {
            return "0.00";
        }
        
        try
        {
            float percent = slaItems * 100.0F / total;
            DecimalFormat df = new DecimalFormat();
            df.setMaximumFractionDigits(2);
            return df.format(percent);
        }
        catch(Exception e )
        {
            log.exception( e , "Exception calculating percentage");
        }
        
        return "0.00";
        
    }
}
