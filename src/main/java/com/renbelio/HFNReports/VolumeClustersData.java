package com.renbelio.HFNReports;

import org.json.JSONObject;

/**
 * Per-cluster row of the volume report, serialized with toJSON. Fields never set, such as the
 * bullet when no trend is set, come out as 0 or null.
 */
public class VolumeClustersData 
{
    String  name;
    int     total;
    int     totalHistory;
    int     positive;
    int     neutral; 
    int     negative;
    int     totalSpam;
    String  description;
    String  sentimentColor;
    String  bullet;
    
    static String SENTIMENT_POSITIVE_COLOR       = "#77933C";
    static String SENTIMENT_NEUTRAL_COLOR        = "#558ED5";
    static String SENTIMENT_NEGATIVE_COLOR       = "#953735";
    
    
    /**
     * Returns null if building the JSON object fails. JSONArray.put would then store null for that
     * cluster.
     */
    public JSONObject toJSON()
    {
            try
            {           
                    JSONObject lvJSON = new JSONObject();

                    lvJSON.put( "name" , name );
                    lvJSON.put( "total" , total );
                    lvJSON.put( "totalHistory" , totalHistory );
                    lvJSON.put( "positive" , positive );
                    lvJSON.put( "neutral" , neutral );
                    lvJSON.put( "negative" , negative );
                    lvJSON.put( "totalSpam" , totalSpam );
                    lvJSON.put( "description" , description );
                    lvJSON.put( "color" , sentimentColor );
                    lvJSON.put( "bullet" , bullet );
                

                    return lvJSON;
            }//try
            catch (Exception e)
            {

            }

            return null;
    }//public JSONObject toJSON()
    
    public void setDescription( String _description )
    {
            description = _description;
    }//public void setDescription( String _description )
    
    /**
     * Must be called after the counts are set. Positive wins a tie with neutral but must strictly
     * beat negative, and negative must strictly beat both others. For example, 3/3/1 is positive
     * and 2/2/2 is neutral.
     */
    public void setSentimentColor()
    {
            sentimentColor              = SENTIMENT_NEUTRAL_COLOR;
            
            if ( (positive >= neutral) && (positive > negative) )
            {
                    sentimentColor      = SENTIMENT_POSITIVE_COLOR;
                    return;
            }//if ( (positive >= neutral) && (positive > negative) )
            
            if ( (negative > positive) && (negative > neutral) )
            {
                    sentimentColor      = SENTIMENT_NEGATIVE_COLOR;
                    return;
            }//if ( (negative > positive) && (negative > neutral) )
    }//public void setSentimentColor()
    
    /**
     * true selects Utilities.TREND_UP and false selects Utilities.TREND_DOWN. The chosen value
     * goes out as "bullet" in toJSON.
     */
    public void setTrend( boolean isUp )
    {
        if ( isUp )
        {
            bullet  = Utilities.TREND_UP;
        }//if ( isUp )
        else
        {
            bullet  = Utilities.TREND_DOWN;
        }//else
    }//public void setTrend( boolean isUp)
    
    
    public void setName( String _name )
    {
            name = _name;
    }//public void setName( String _name )
    
    public void setTotal( int _total)
    {
            total = _total;
    }//public void setTotal( int _total)
    
    public void setTotalHistory( int _totalHistory )
    {
            totalHistory = _totalHistory;
    }//public void setTotalHistory( int _totalHistory)
    
    public void setPositive( int _positive )
    {
            positive = _positive;
    }//public void setPositive( int _positive )
    
    public void setNeutral( int _neutral )
    {
            neutral = _neutral;
    }//public void setNeutral( int _neutral )
    
    public void setNegative( int _negative)
    {
            negative = _negative;
    }//public void setNegative( int _negative)
    
    public void setTotalSpam(int _totalSpam )
    {
            totalSpam = _totalSpam;
    }//public void setTotalSpam(int _totalSpam )

}//public class VolumeClustersData
