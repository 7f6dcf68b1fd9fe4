/*
 * Holds one agent's counters and time totals in seconds, filled either by set calls from grouped
 * counts or by add calls per item, and renders them as one JSON row with averages in minutes.
 * toJSON derives neutral as the remainder of outreached after spam, positive and negative, clamped
 * at 0.
 */
package com.renbelio.HFNReports;

import java.text.DecimalFormat;

import org.json.JSONObject;

public class AgentSLAData {
	
	int outreached = 0;
	int outreachedSpam = 0;
	int outreachedPositive = 0;
	int outreachedNeutral = 0;
	int outreachedNegative = 0;
	
	long totalHandleTime = 0;
	long totalProgressTime = 0;
	long maxHandleTime = 0;
	long avgProgressTime = 0;
	long totalResolutionTime = 0;
	
	String name = "";
	int assigned = 0;
	/**
	 * Stays TREND_UP unless setTrend runs, as for agents with no row in the history window.
	 */
	String bullet = Utilities.TREND_UP;
	
	
	/**
	 * Returns null if building the object throws; as side effects it recomputes outreachedNeutral
	 * and totalResolutionTime.
	 */
	public JSONObject toJSON()
	{
		try
		{
			
			JSONObject lvJSON = new JSONObject();

			lvJSON.put( "name",  name);
			calculateNeutralTotals();
			lvJSON.put( "outreached",  outreached);
			lvJSON.put( "outreachedSpam",  outreachedSpam);
			lvJSON.put( "outreachedPositive",  outreachedPositive);
			lvJSON.put( "outreachedNegative",  outreachedNegative);
			int lvNeutral = outreached - outreachedSpam - outreachedPositive - outreachedNegative;
			if ( lvNeutral < 0 )
				lvNeutral = 0;
			
			lvJSON.put( "outreachedNeutral",  lvNeutral);
			
			lvJSON.put( "bullet",  bullet);
			
			// Integer division truncates to whole minutes: 150 seconds becomes 2.
			lvJSON.put( "maxHandleTime",  maxHandleTime / 60 );
			
	        // "#.0" keeps one decimal and drops the leading zero, so half a minute shows as ".5".
	        DecimalFormat df= new DecimalFormat("#.0");
			
			Float lvDoubleHT = (float) 0;
			String lvAvgHandleTime = "0.0";
			if ( totalHandleTime > 0 && outreached > 0  )
			{
				// Divides by all outreached items, including those that added no time: 900 seconds
				// over 4 items is 225 seconds, 3.75 minutes, shown as "3.8".
				lvDoubleHT = (float) totalHandleTime / outreached;
				lvDoubleHT = lvDoubleHT / 60;
					
					
				lvAvgHandleTime =  df.format(lvDoubleHT);//format total values for display to one decimal place
			}			
			
			lvJSON.put( "avgHandleTime",  lvAvgHandleTime );
			
			Float lvDoublePT = (float) 0;
			String lvAvgProgressTime = "0.0";
			if ( totalProgressTime > 0 && outreached > 0  )
			{
				lvDoublePT = (float) totalProgressTime / outreached;
				lvDoublePT = lvDoublePT / 60;
				lvAvgProgressTime = df.format(lvDoublePT);
			}			
			
			lvJSON.put( "avgProgressTime",  lvAvgProgressTime );
			
			//Calculate resolution time
			totalResolutionTime = totalHandleTime - totalProgressTime;

			Float lvDoubleRT = (float) 0;
			String lvAvgResolutionTime = "0.0";
			if ( totalResolutionTime > 0 && outreached > 0  )
			{
				
				lvDoubleRT = (float) totalResolutionTime / outreached;
				lvDoubleRT = lvDoubleRT / 60;
				lvAvgResolutionTime = df.format(lvDoubleRT);
			}			
			
			lvJSON.put( "avgResolutionTime",  lvAvgResolutionTime );
			
			lvJSON.put( "assigned",  assigned );
		
			return lvJSON;
			
		}
		catch ( Exception ex ){}

		return null;

	}
	public long getAvgProgressTime() {
		return avgProgressTime;
	}
	public void setAvgProgressTime(long avgProgressTime) {
		this.avgProgressTime = avgProgressTime;
	}
	public Long getMaxHandleTime() {
		return maxHandleTime;
	}
	public void setMaxHandleTime(long maxHandleTime) {
		this.maxHandleTime = maxHandleTime;
	}
	/**
	 * Keeps the largest value seen; starting at 0, negative inputs never register.
	 */
	public void setMaxHandleTimeIfBigger(long maxHandleTime) {
		if ( maxHandleTime > this.maxHandleTime )
			this.maxHandleTime = maxHandleTime;
	}
	
	/**
	 * outreached must be set first; a history total equal to it yields TREND_DOWN.
	 */
	public void setTrend( int pastHistoryTotal )
	{
		if ( pastHistoryTotal < outreached )
			bullet = Utilities.TREND_UP;
		else
			bullet = Utilities.TREND_DOWN;
	}
	
	public void calculateNeutralTotals(  )
	{
		// Example: 10 outreached, 2 spam, 5 positive and 4 negative give -1, clamped to 0.
		outreachedNeutral = outreached - outreachedSpam - outreachedPositive - outreachedNegative;
		if ( outreachedNeutral < 0 )
			outreachedNeutral = 0;
	}
	
	
	public void setAssigned(int assigned) {
		this.assigned = assigned;
	}
	
	public void setOutreached(int outreached) {
		this.outreached = outreached;
	}
	
	public void addOutreached(int outreached) {
		this.outreached += outreached;
	}
	
	public void setOutreachedSpam(int outreachedSpam) {
		this.outreachedSpam = outreachedSpam;
	}
	
	public void addOutreachedSpam(int outreachedSpam) {
		this.outreachedSpam += outreachedSpam;
	}
	
	public void setOutreachedPositive(int outreachedPositive) {
		this.outreachedPositive = outreachedPositive;
	}
	
	public void addOutreachedPositive(int outreachedPositive) {
		this.outreachedPositive += outreachedPositive;
	}
	public void setOutreachedNeutral(int outreachedNeutral) {
		this.outreachedNeutral = outreachedNeutral;
	}
	
	public void addOutreachedNeutral(int outreachedNeutral) {
		this.outreachedNeutral += outreachedNeutral;
	}
	
	public void setOutreachedNegative(int outreachedNegative) {
		this.outreachedNegative = outreachedNegative;
	}
	
	public void addOutreachedNegative(int outreachedNegative) {
		this.outreachedNegative += outreachedNegative;
	}
	
	public void addHandleTime(long handleTime) {
		totalHandleTime += handleTime;
	}
	
	public void addProgressTime(long progressTime) {
		totalProgressTime += progressTime;
	}
	
	public void setName(String name) {
		this.name = name;
	}

}
