/*
 * Splits a report range into consecutive time windows, feeds report records into those windows and
 * returns each window's values as JSON. The constructor picks one of three window builders from
 * pType. IVR windows go into intervals, while sentiment and SLA windows both go into
 * intervalsForSentiment. Callers then feed records through the add method that matches that list,
 * and only after that call the matching generate method, because a window counts records only
 * while it is being fed. Window bounds are epoch seconds, and window labels are formatted in
 * timeZone.
 */
package com.renbelio.HFNReports;

import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONArray;

public class IntervalTotals 
{
    
    LoggerI log = Log4jImp.getInstance();
    
    /**
     * Values for pType in the constructor. Each one selects one window builder, and any other
     * value builds no windows.
     */
    public static int FOR_IVR = 0;
    public static int FOR_SENTIMENT = 1;
    public static int FOR_SLA = 2;
    
    /**
     * Filled only by calculateIntervals, and read only by addItemToInterval and
     * generateValuesResponse.
     */
    List<IntervalValue> intervals = null;
    /**
     * Shared by the sentiment and SLA builders, so both report kinds use the same window class and
     * the same feeding and generate methods.
     */
    List<IntervalValueForSentiment> intervalsForSentiment = null;
    
    /**
     * Passed to Utilities for the end-of-day bound of daily windows and for every window label.
     */
    String timeZone = "";
    
    /**
     * Number of daily windows, read only by the type 4 branches, where zero is replaced by 24.
     */
    int totalIntervals = 0;
    
    /**
     * Running sum of each window's kwTotalCount. Each call to generateValuesResponseForSentiment
     * adds to it, so repeated calls keep adding.
     */
    long totals = 0;
    
    /**
     * endDate is read only by the sentiment and SLA builders. The window lists are created here,
     * so a generate method on an unbuilt kind returns an empty array.
     */
    public IntervalTotals( long  startDate , 
                       long  endDate, 
                       int   intervalType ,
                       String pTTZZ ,
                       int    pType,
                       int    pIntervals )
    {
        intervals = new ArrayList<IntervalValue>();
        intervalsForSentiment = new ArrayList<IntervalValueForSentiment>();
        totalIntervals = pIntervals;
        // Set before any builder runs, because setId, setIdMon and the end-of-day bound all read
        // timeZone.
        timeZone = pTTZZ;
        if ( pType == FOR_SENTIMENT )
        {
            calculateIntervalsForSentiment(startDate,endDate,intervalType);
        }
        else if ( pType == FOR_IVR )
        {
            calculateIntervals( startDate , endDate , intervalType );
        } 
        else if ( pType == FOR_SLA)
        {
            calculateIntervalsForSLA(startDate, endDate, intervalType);
        }
    }
    
    /**
     * Appends 25 IVR windows starting at startDate; endDate is not read, so the count does not
     * depend on the range. Type 6 steps by calendar months, and any other type with a non-zero
     * offset uses fixed-length windows.
     */
    public void calculateIntervals( long  startDate , long  endDate ,int   intervalType  )
    {
        
        log.debug("");
        log.debug(" CalculateIntervals()");
        log.debug("");
        // In the fixed-length branch, offset is added to a start to get its end.
        int  offset = Utilities.getOffSet( intervalType);
        log.debug(" offset: " + offset);
        // interval type 6 is monthly: intervals follow calendar months
        if ( intervalType == 6  )
        {
            log.debug("Generate By Date Intervals 1Month: SD %s",startDate);

            long    sd      = startDate;
            
            try
            {
                // startDate is epoch seconds, hence the multiply by 1000. Calendar.getInstance
                // reads the fields in the JVM default time zone, not in timeZone.
                Date lvDate = new Date (sd * 1000L);
                Calendar lvCal = Calendar.getInstance();
                lvCal.setTime( lvDate );
                int year    = lvCal.get( Calendar.YEAR );
                int month   = lvCal.get( Calendar.MONTH ) + 1;
                int day     = lvCal.get( Calendar.DAY_OF_MONTH);
                
                int hour    = lvCal.get ( Calendar.HOUR_OF_DAY  );
                int min     = lvCal.get ( Calendar.MINUTE );


                log.debug("  monthly -> DATE: %s/%s/%s : %s:%s",month,day,year,hour,min);

                // Each pass builds one window. It starts at the saved day and time in month, and
                // ends at the same day and time in the next month.
                for ( int i = 0 ; i < 25 ; i++  )
                {

                    log.debug("Creating new interval");
                    IntervalValue lvInterval = new IntervalValue();

                    
                    // When the start day passes 28, day is the start day or the last day of the
                    // month being built, whichever is smaller.
                    if ( lvCal.get( Calendar.DAY_OF_MONTH ) > 28 )
                    {
                        // lvCal is never moved, so it always holds the original start day.
                        // Example: a start on the 31st in a month whose getLastDayOfMonth is 30
                        // starts that window on the 30th. A later month with 31 days goes back to
                        // the 31st.
                        day = Math.min( lvCal.get( Calendar.DAY_OF_MONTH ), Utilities.getLastDayOfMonth(month,year) );
                    }
                    // Joda's field constructor also uses the default zone. Seconds are set to
                    // zero, so any seconds in startDate are dropped.
                    DateTime aDate = new DateTime( year, month,day, hour, min, 0);
                    sd = aDate.getMillis() / 1000;
                    
                    lvInterval.setStartDate(sd);
                    lvInterval.setId(setIdMon(sd));
                    // December rolls over to January of the next year, so the end falls in the
                    // following month.
                    if ( month < 12 )
                    {
                        month++;
                    }
                    else
                    {
                        month = 1;
                        year++;
                    }
                    // The end date uses the start day, limited to the last day of the next month.
                    day = Math.min( lvCal.get( Calendar.DAY_OF_MONTH ), Utilities.getLastDayOfMonth(month,year) );
                    aDate = new DateTime( year, month,day, hour, min, 0);
                    sd = aDate.getMillis() / 1000;
                    // The end equals the next window's start, because the next pass rebuilds the
                    // same year, month and day.
                    lvInterval.setEndDate( sd );

                    log.debug(" - lvInterval ID: %s  || sd: %s  ed: %s",
                                   lvInterval.getId(),lvInterval.getStartDate(),lvInterval.getEndDate());
                    intervals.add(lvInterval);
                }

            }
            catch( Exception e )
            {
                log.exception( e, "Exception creating intervals");
            }
            
        }
        else
        {
            // With a zero offset, no windows are built.
            if ( offset == 0 )
                return;
            
            log.debug("Generate By Month Intervals %s",intervalType);
            long    sd      = startDate;
            
            try
            {
                for ( int i = 0 ; i < 25 ; i++  )
                {

                    log.debug("Creating new interval");
                    IntervalValue lvInterval = new IntervalValue();

                    lvInterval.setStartDate(sd);
                    lvInterval.setEndDate(sd + offset);
                    // Types below 4 get a label without the year, and higher types get the simple
                    // display used for monthly windows.
                    if (intervalType < 4 )
                    {
                        lvInterval.setId(setId(sd));
                    }
                    else
                    {
                        lvInterval.setId(setIdMon(sd));
                    }
                    intervals.add(lvInterval);
                    // Windows are closed and do not overlap, because the next start is one past
                    // the previous end. Example: with start 0 and offset 3599, the windows are
                    // [0,3599], [3600,7199], [7200,10799], and so on.
                    sd = sd + offset + 1;
                }

            }
            catch( Exception e )
            {
                log.exception( e, "Exception creating intervals");
            }
        }
        log.debug(" Intervals created: " + intervals.size() );

    }

    /**
     * Fills intervalsForSentiment. Type 4 builds day windows cut at the end of day in timeZone,
     * type 6 builds calendar-month windows as calculateIntervals does, and any other type builds
     * fixed-length windows that stop near endDate.
     */
    public void calculateIntervalsForSentiment( long  startDate , 
                                                long  endDate ,
                                                int   intervalType  )
    {
        log.debug(" calculateIntervalsForSentiment() ");
        log.debug("");
        int  offset = Utilities.getOffSet( intervalType );
        log.debug("offset: " + offset);
        // interval type 4 is daily
        if (intervalType == 4)
        {
            log.debug(" Daily");
            long    sd      = startDate;
            // The first window ends at the end of the start's day in timeZone, so it can be
            // shorter than a full day.
            long ed = Utilities.getEndOfDay(sd, timeZone);
            if ( totalIntervals ==0 )
                totalIntervals = 24;
            
            try
            {
                // This loop does not stop at endDate; it always makes totalIntervals windows.
                for ( int i = 0 ; i < totalIntervals ; i++  )
                {
                    log.debug("Creating new interval");
                    IntervalValueForSentiment lvInterval = new IntervalValueForSentiment();
                    lvInterval.setStartDate(sd);
                    lvInterval.setEndDate(ed);
                    lvInterval.setId(setIdMon(sd));
                    intervalsForSentiment.add(lvInterval);
                    log.debug("ST %s ET %s EoD %s",sd,endDate,ed);

                    // The next start is one past the previous end. The next end is a day later, or
                    // endDate once the current end has passed endDate.
                    sd = ed + 1;

                    if ( ed > endDate )
                    {
                        ed = endDate;
                    }
                    else
                    {
                        ed += 86400L;
                    }
                }
                // Returns so that the type 4 windows are not followed by windows from the branches
                // below.
                return ; 
            }
            catch( Exception e )
            {
                log.exception( e, "Exception creating intervals");
            }
        }

        // Uses the same month stepping, day clamping and default-zone fields as
        // calculateIntervals, but fills intervalsForSentiment.
        if ( intervalType == 6  )
        {
            log.debug("Generate By Date Intervals 1Month: SD %s",startDate);

            long    sd      = startDate;
            
            try
            {
                Date lvDate = new Date (sd * 1000L);
                Calendar lvCal = Calendar.getInstance();
                lvCal.setTime( lvDate );
                int year    = lvCal.get( Calendar.YEAR );
                int month   = lvCal.get( Calendar.MONTH ) + 1;
                int day     = lvCal.get( Calendar.DAY_OF_MONTH);
                
                int hour    = lvCal.get ( Calendar.HOUR_OF_DAY  );
                int min     = lvCal.get ( Calendar.MINUTE );


                log.debug("  monthly -> DATE: %s/%s/%s : %s:%s",month,day,year,hour,min);

                for ( int i = 0 ; i < 25 ; i++  )
                {

                    log.debug("Creating new interval");
                    IntervalValueForSentiment lvInterval = new IntervalValueForSentiment();

                    
                    if ( lvCal.get( Calendar.DAY_OF_MONTH ) > 28 )
                    {
                        day = Math.min( lvCal.get( Calendar.DAY_OF_MONTH ), Utilities.getLastDayOfMonth(month,year) );
                    }
                    DateTime aDate = new DateTime( year, month,day, hour, min, 0);
                    sd = aDate.getMillis() / 1000;
                    
                    lvInterval.setStartDate(sd);
                    lvInterval.setId(setIdMon(sd));
                    if ( month < 12 )
                    {
                        month++;
                    }
                    else
                    {
                        month = 1;
                        year++;
                    }
                    day = Math.min( lvCal.get( Calendar.DAY_OF_MONTH ), Utilities.getLastDayOfMonth(month,year) );
                    aDate = new DateTime( year, month,day, hour, min, 0);
                    sd = aDate.getMillis() / 1000;
                    lvInterval.setEndDate( sd );

                    log.debug(" - lvInterval ID: %s  || sd: %s  ed: %s",
                                   lvInterval.getId(),lvInterval.getStartDate(),lvInterval.getEndDate());
                    intervalsForSentiment.add(lvInterval);
                }

            }
            catch( Exception e )
            {
                log.exception( e, "Exception creating intervals");
            }
            
        }
        else
        {
        
            if ( offset == 0 )
                return;

            log.debug("Generate By type %s",intervalType);
            long    sd      = startDate;
            long    ed      = sd + offset;

            try
            {
                // Builds at most 24 windows, and stops once the next start is more than one past
                // endDate. Example: start 0, offset 3599 and endDate 7199 give [0,3599],
                // [3600,7199] and [7200,10799]; then sd is 10800, which is over 7200, so the loop
                // stops. The last window reaches past endDate.
                for ( int i = 0 ; i < 24 ; i++  )
                {

                    log.debug("Creating new interval");
                    IntervalValueForSentiment lvInterval = new IntervalValueForSentiment();
                    
                    ed = sd + offset;
                    lvInterval.setStartDate(sd);
                    lvInterval.setEndDate(ed);
                
                    // Every fixed-length sentiment window gets the label without the year,
                    // whatever its type.
                    lvInterval.setId(setId(sd));
                    intervalsForSentiment.add(lvInterval);
                    
                    log.debug("ST %s ET %s EoD %s",sd,endDate,ed);

                    sd = ed + 1;

                    if ( ed > endDate )
                    {
                        ed = endDate;
                    }
                    else
                    {
                        ed += offset;
                    }
                    if ( sd > ( endDate+1 ))
                    {
                        break;
                    }
                }
            }
            catch( Exception e )
            {
                log.exception( e, "Exception creating intervals");
            }
        }
        log.debug(" Intervals reg created: " + intervals.size() + " or for sentiment " + intervalsForSentiment.size() );
    }
    
    /**
     * Builds the same three kinds of windows as calculateIntervalsForSentiment into
     * intervalsForSentiment. The windows are later fed by addItemForSLA and read by
     * generateValuesResponseForSLAReport.
     */
    public void calculateIntervalsForSLA( long  pStartDate , 
                                                long  pEndDate ,
                                                int   pIntervalType  )
    {
        log.debug(" calculateIntervalsForSLA() ");
        log.debug("");
        int  offset = Utilities.getOffSet( pIntervalType );
        log.debug("offset: " + offset);
        if (pIntervalType == 4)
        {
            log.debug(" Daily");
            long    sd      = pStartDate;
            // The first day window ends at the end of the start's day in timeZone.
            long ed = Utilities.getEndOfDay(sd, timeZone);
            // Zero means the default of 24 daily windows.
            if ( totalIntervals ==0 )
                totalIntervals = 24;
            
            try
            {
                for ( int i = 0 ; i < totalIntervals ; i++  )
                {
                    log.debug("Creating new interval");
                    IntervalValueForSentiment lvInterval = new IntervalValueForSentiment();
                    lvInterval.setStartDate(sd);
                    lvInterval.setEndDate(ed);
                    lvInterval.setId(setIdMon(sd));
                    intervalsForSentiment.add(lvInterval);
                    log.debug("ST %s ET %s EoD %s",sd,pEndDate,ed);

                    sd = ed + 1;

                    if ( ed > pEndDate )
                    {
                        ed = pEndDate;
                    }
                    else
                    {
                        ed += 86400L;
                    }
                }
                // Stops here so that the daily windows are not followed by monthly or fixed-length
                // ones.
                return ; 
            }
            catch( Exception e )
            {
                log.exception( e, "Exception creating intervals calculateIntervalsForSLA");
            }
        }

        if ( pIntervalType == 6  )
        {
            log.debug("Generate By Date Intervals 1Month: SD %s",pStartDate);

            long    sd      = pStartDate;
            
            try
            {
                Date lvDate = new Date (sd * 1000L);
                Calendar lvCal = Calendar.getInstance();
                lvCal.setTime( lvDate );
                int year    = lvCal.get( Calendar.YEAR );
                int month   = lvCal.get( Calendar.MONTH ) + 1;
                int day     = lvCal.get( Calendar.DAY_OF_MONTH);
                
                int hour    = lvCal.get ( Calendar.HOUR_OF_DAY  );
                int min     = lvCal.get ( Calendar.MINUTE );


                log.debug("  monthly -> DATE: %s/%s/%s : %s:%s",month,day,year,hour,min);

                for ( int i = 0 ; i < 25 ; i++  )
                {

                    log.debug("Creating new interval");
                    IntervalValueForSentiment lvInterval = new IntervalValueForSentiment();

                    
                    if ( lvCal.get( Calendar.DAY_OF_MONTH ) > 28 )
                    {
                        // The same clamp as in calculateIntervals: the original start day from
                        // lvCal is limited to the last day of the month being built.
                        day = Math.min( lvCal.get( Calendar.DAY_OF_MONTH ), Utilities.getLastDayOfMonth(month,year) );
                    }
                    DateTime aDate = new DateTime( year, month,day, hour, min, 0);
                    sd = aDate.getMillis() / 1000;
                    
                    lvInterval.setStartDate(sd);
                    lvInterval.setId(setIdMon(sd));
                    if ( month < 12 )
                    {
                        month++;
                    }
                    else
                    {
                        month = 1;
                        year++;
                    }
                    day = Math.min( lvCal.get( Calendar.DAY_OF_MONTH ), Utilities.getLastDayOfMonth(month,year) );
                    aDate = new DateTime( year, month,day, hour, min, 0);
                    sd = aDate.getMillis() / 1000;
                    lvInterval.setEndDate( sd );

                    log.debug(" - lvInterval ID: %s  || sd: %s  ed: %s",
                                   lvInterval.getId(),lvInterval.getStartDate(),lvInterval.getEndDate());
                    intervalsForSentiment.add(lvInterval);
                }

            }
            catch( Exception e )
            {
                log.exception( e, "Exception creating intervals");
            }
        }
        else
        {
            if ( offset == 0 )
                return;

            log.debug("Generate By type %s",pIntervalType);
            long    sd      = pStartDate;
            long    ed      = sd + offset;

            try
            {
                // Builds at most 24 windows, and stops once the next start is more than one past
                // pEndDate.
                for ( int i = 0 ; i < 24 ; i++  )
                {
                    log.debug("Creating new interval");
                    IntervalValueForSentiment lvInterval = new IntervalValueForSentiment();
                    
                    ed = sd + offset;
                    lvInterval.setStartDate(sd);
                    lvInterval.setEndDate(ed);
                    lvInterval.setId(setId(sd));
                    intervalsForSentiment.add(lvInterval);
                    log.debug("ST %s ET %s EoD %s",sd,pEndDate,ed);

                    sd = ed + 1;
                    if ( ed > pEndDate )
                    {
                        ed = pEndDate;
                    }
                    else
                    {
                        ed += offset;
                    }
                    if ( sd > ( pEndDate+1 ))
                    {
                        break;
                    }
                }
            }
            catch( Exception e )
            {
                log.exception( e, "Exception creating intervals");
            }
        }
        log.debug(" Intervals reg created: " + intervals.size() + " or for sentiment " + intervalsForSentiment.size() );
    }
    /**
     * Label in timeZone without the year, used for fixed-length windows.
     */
    private String setId(long sd)
    {
        String date = Utilities.getDateDisplayNoYear(sd,timeZone);
        log.debug("   --  %s tz %s ->  %s",sd,timeZone,date);
        return date;
    }
    /**
     * Label in timeZone used for daily and monthly windows and for IVR types from 4 up.
     */
    private String setIdMon(long sd)
    {
        return Utilities.getSimpleDisplay(sd,timeZone);
    }
    /**
     * Feeds only intervals, so it has an effect only after an FOR_IVR build.
     */
    public void addItemToInterval ( VivrTotalsOverTime pItem )
    {
        for ( IntervalValue lvInterval: intervals )
        {
            lvInterval.addItem(pItem);
        }
    }
    /**
     * Returns one JSON value per IVR window, in list order. An exception stops the loop and
     * returns the values built so far.
     */
    public JSONArray generateValuesResponse()
    {
        JSONArray result = new JSONArray();
        try
        {
            for ( IntervalValue lvInterval: intervals )
            {
                result.put(lvInterval.valuesToJSON());
            }
        }
        catch(Exception e )
        {
            
        }
        return result;
    }

    /**
     * Each window counts the record only when checkDate accepts the record's date.
     */
    public void addItemToIntervalForSentiment (KeyWordDetailData pItem)
    {
        for ( IntervalValueForSentiment lvInterval: intervalsForSentiment )
        {
            lvInterval.addItem(pItem);
        }
    }
    /**
     * Feeds the per-window total, which is separate from the sentiment counts that
     * addItemToIntervalForSentiment adds.
     */
    public void addItemToTotal (KeyWordDetailData pItem)
    {
        for ( IntervalValueForSentiment lvInterval: intervalsForSentiment )
        {
            lvInterval.addItemToTotal(pItem);
        }
    }
    /**
     * valuesToJSON sets each window's kwTotalCount, so totals must be summed after it in the same
     * pass. Calling this method again adds the same counts to totals a second time.
     */
    public JSONArray generateValuesResponseForSentiment()
    {
        JSONArray result = new JSONArray();
        try
        {
            for ( IntervalValueForSentiment lvInterval: intervalsForSentiment )
            {
                result.put(lvInterval.valuesToJSON());
                totals += lvInterval.getKwTotalCount();
            }
        }
        catch(Exception e )
        {
            
        }
        return result;
    }
    
    /**
     * Needs addItemToIntervalForSentiment to have run first, because each window's per-source map
     * is created there.
     */
    public JSONArray generateBreakOutBySources()
    {
        JSONArray result = new JSONArray();
        try
        {
            for ( IntervalValueForSentiment lvInterval: intervalsForSentiment )
            {
                result.put(lvInterval.valuesBySource());
            }
        }
        catch(Exception e )
        {
            
        }

        return result;
    }

    /**
     * Each window counts the SLA record by its start time. An exception in one window skips the
     * remaining windows and is logged.
     */
    public void addItemForSLA ( SLATotals pItem )
    {
        try
        {
            for ( IntervalValueForSentiment lvInterval: intervalsForSentiment )
            {
                lvInterval.addItemForSLA(pItem);
            }
        }
        catch ( Exception e )
        {
            log.exception( e , "Exception adding items to interval for volume report");
        }
    }
    
    /**
     * Returns one object per window holding the item count, the SLA hit count and the percentage.
     */
    public JSONArray generateValuesResponseForSLAReport()
    {
        JSONArray result = new JSONArray();

        try
        {
            for ( IntervalValueForSentiment lvInterval: intervalsForSentiment )
            {
                result.put(lvInterval.valuesForSLAReportToJSON());
            }
        }
        catch(Exception e )
        {
            
        }

        return result;
    }
    
    /**
     * Stays zero until generateValuesResponseForSentiment has run.
     */
    public long getTotals()
    {
        return totals;
    }
}
