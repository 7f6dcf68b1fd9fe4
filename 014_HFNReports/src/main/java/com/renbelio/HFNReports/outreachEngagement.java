/*
 * Produces two dashboard series for one tenant from social items, using their response and
 * disposition timestamps. getOutreachForProfile builds 17 points of responded-item counts: one
 * historical average, then sixteen half-hour slots ending now. It calls getTotalForPeriod once per
 * point, so each count opens its own connection. getDispositionsForProfile runs a single grouped
 * query over the last eight hours. In every query a profileId of -1 widens the filter to all
 * profiles, and the bounds are passed as seconds taken from the system clock.
 */
package com.renbelio.HFNReports;

import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;

/**
 * This class generates the data for the outreach engagement dashboard graphs.
 * 
 */
public class outreachEngagement {

/**
 * Builds the responded-item totals for the last 8 hours in 30 minute slots,
 * preceded by the average slot total of the same 8 hours one day earlier.
 * @param tenantId
 * @param profileId
 * @return 
 */
   
    public JSONArray getOutreachForProfile(Long tenantId, Long profileId) {
        JSONArray lvArray   = new JSONArray();

        LoggerI log = Log4jImp.getInstance();
        log.debug("tenantId[%s]:  getRealTimeTotalsForProfile  getTotals For Profile[%s] ",  tenantId.toString(), profileId.toString());        
                       
        // Current time in whole seconds; every window below is measured back from it.
        Long lvNow = (System.currentTimeMillis() / 1000L);
        
        int lvTotalPeriod = 0;
        Calendar lvCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        
        // The history window is the same eight hours shifted back one day (86400 s), running from
        // now-115200 to now-86400.
        long lvEndTime = lvNow - 86400; 
        lvTotalPeriod = getTotalForPeriod(tenantId, profileId, lvEndTime - (60*60*8) , lvEndTime);
        
        outreachData lvData = new outreachData();        
        lvData.setId("History");
        // Integer division by 16 turns the eight-hour total into a truncated average per half-hour
        // slot, so 50 becomes 3.
        lvData.setValue(lvTotalPeriod / 16);
        lvArray.put(lvData.toJSON());
                
        // i counts down so the slots come out oldest first: i=16 covers now-28800 to now-27000,
        // and i=1 covers now-1800 to now.
        for(int i = 16; i >= 1 ; i--  ){
         
            lvData = new outreachData();
            
            long lvStartTime = lvNow - (60*i*30); 
            lvTotalPeriod = getTotalForPeriod(tenantId, profileId, lvStartTime , lvStartTime + 30*60 );

            /**
             * label the slot with its end time.
             */
            lvCal.clear();	
            // The calendar is set to GMT, so the labels show GMT clock time whatever the server's
            // zone is.
            lvCal.setTimeInMillis((lvStartTime + 30*60)*1000);
            int Hr24 = lvCal.get(Calendar.HOUR_OF_DAY); // 24 hour clock
            int Min = lvCal.get(Calendar.MINUTE);
            
            // The pattern ##00 forces two digits per field, so 9 hours and 5 minutes formats as
            // 09:05.
            DecimalFormat myFormatter = new DecimalFormat("##00");
            String lvTime = myFormatter.format(Hr24) + ":" + myFormatter.format(Min);
                       
            lvData.setId(lvTime);                                   
            lvData.setValue(lvTotalPeriod);
                     
            lvArray.put(lvData.toJSON());            
        }
        
        return lvArray;
    }
    
    /**
     * Counts responded items whose resDate lies in the inclusive range. It returns 0 when the
     * connection fails, no row comes back or an exception is logged, so callers cannot tell a
     * failure from an empty slot.
     */
    int  getTotalForPeriod(Long tenantId, Long profileId, Long startPeriod, Long endPeriod) {
        LoggerI log = Log4jImp.getInstance();
        log.debug("tenantId[%s]:  getTotalForPeriod  getTotals For Profile[%s] ",  tenantId.toString(), profileId.toString());
        int lvTotals = 0;

        ODBCAccess odbcAccess = new ODBCAccess();
        if (odbcAccess.ConnectToContext(Reports.mODBCContext)) {
            try {

                String lvQuery;
                // For -1 the count covers all items with profileId above 0; otherwise it covers
                // only the given profile. The two branches bind three and four placeholders, so
                // each keeps its own SetField sequence.
                if (profileId == -1){ // DEFAULT ALL PROFILES
                    
                    lvQuery = "SELECT COUNT(*) as total FROM socialitems WHERE tenantId = ?" +
                         " AND profileId > 0 AND wasResponded = 1 AND resDate BETWEEN ? AND ?";
                    
                    odbcAccess.CreatePrepareStatement(lvQuery);
                    odbcAccess.SetField(1, tenantId);                                    
                    odbcAccess.SetField(2, startPeriod);
                    odbcAccess.SetField(3, endPeriod);

                }else{
                     lvQuery = "SELECT COUNT(*) as total FROM socialitems WHERE tenantId = ?" +
                         " AND profileId = ? AND wasResponded = 1 AND resDate BETWEEN ? AND ?";
                    
                    odbcAccess.CreatePrepareStatement(lvQuery);
                    odbcAccess.SetField(1, tenantId);
                    odbcAccess.SetField(2, profileId);                                    
                    odbcAccess.SetField(3, startPeriod);
                    odbcAccess.SetField(4, endPeriod);
                    
                }
                
                
                log.debug("tenantId[%s]:  getTotalForPeriod - query [%s]", tenantId.toString(), lvQuery);
                
                ResultSet r = odbcAccess.Select();

                if (r.next()) {
                    lvTotals = r.getInt("total");
                }
                
            } catch (Exception e) {
                log.exception(e, "tenantId[%s]:  DashboardInfluenceTRA - EXCEPTION ", tenantId.toString());
            } finally {
                odbcAccess.Disconnect();
            }
        }

        return lvTotals;

    }
    
    
    /**
     * Counts the dispositions set in the last 8 hours, grouped by disposition label.
     * @param tenantId
     * @param profileId
     * @return 
     */
        
    public JSONArray getDispositionsForProfile(Long tenantId, Long profileId) {
        JSONArray lvArray   = new JSONArray();

        LoggerI log = Log4jImp.getInstance();
        log.debug("tenantId[%s]:  getDispositionsForProfile   For Profile[%s] ",  tenantId.toString(), profileId.toString());        
                                
        // The window is the last eight hours, ending at the current time in seconds.
        Long endPeriod = System.currentTimeMillis() / 1000L;
        Long startPeriod = endPeriod - (60*60*8); // -- LAST 8 Hours
        
        ODBCAccess odbcAccess = new ODBCAccess();
        if (odbcAccess.ConnectToContext(Reports.mODBCContext)) {
            try {

                String lvQuery;
        
                // Here the all-profiles filter is profileId > -1, so profile 0 is included. The
                // inner join drops items whose dispositionId matches no dispositions row.
                if (profileId == -1){ // DEFAULT ALL PROFILES
                    
                    lvQuery = "select count(*) as total ,disposition from socialitems  join dispositions on dispositions.id = socialitems.dispositionId  where socialitems.tenantId = ? AND profileId > -1 and dispositionTime BETWEEN ? AND ? GROUP BY disposition";
                    
                    odbcAccess.CreatePrepareStatement(lvQuery);
                    odbcAccess.SetField(1, tenantId);                                    
                    odbcAccess.SetField(2, startPeriod);
                    odbcAccess.SetField(3, endPeriod);

                }else{
                     lvQuery = "select count(*) as total ,disposition from socialitems  join dispositions on dispositions.id = socialitems.dispositionId  where socialitems.tenantId = ? AND profileId = ? and dispositionTime BETWEEN ? AND ? GROUP BY disposition";
                    
                    odbcAccess.CreatePrepareStatement(lvQuery);
                    odbcAccess.SetField(1, tenantId);
                    odbcAccess.SetField(2, profileId);                                    
                    odbcAccess.SetField(3, startPeriod);
                    odbcAccess.SetField(4, endPeriod);
                    
                }
                
                log.debug("tenantId[%s]:  getTotalForPeriod - query [%s] [%s] [%s]", tenantId.toString(), lvQuery, startPeriod.toString(), endPeriod.toString());
                
                ResultSet r = odbcAccess.Select();

                int lvLen = 0;
                
                while (r.next()) {
                    
                    outreachData lvData = new outreachData();
                    
                    String lvLabel = r.getString("disposition");
                    
                    // Labels longer than 20 characters are cut to their first 20. A null label
                    // throws here, and the outer catch logs it and returns the entries built so
                    // far.
                    lvLen = lvLabel.length();
                    if (lvLen > 20)
                            lvData.setId(lvLabel.substring(0, 20));
                    else
                            lvData.setId(lvLabel);

                    // The grouping by disposition gives one element per distinct label with its
                    // count.
                    lvData.setValue(r.getInt("total"));                    

                    lvArray.put(lvData.toJSON());    

                }
                
            } catch (Exception e) {
                log.exception(e, "tenantId[%s]:  DashboardInfluenceTRA - EXCEPTION ", tenantId.toString());
            } finally {
                odbcAccess.Disconnect();
            }
        }

        return lvArray;
    }
        
}
