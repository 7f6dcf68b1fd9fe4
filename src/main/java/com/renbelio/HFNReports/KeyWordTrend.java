/*
 * Builds a keyword trend for one tenant. A full-text search turns the keywords into item ids, then
 * two SQL queries gather details for those items and for every item in the same time window.
 * getData delegates to runKeyWordDetail, which derives the window start from the end time and
 * interval code, fills the keyword and total queues, and hands both to IntervalTotals for
 * per-interval sentiment values. That last step also stores a per-source breakout and an overall
 * total, which getItemsBySource and getTotals return, so those getters reflect the last call that
 * got as far as building interval totals.
 */
package com.renbelio.HFNReports;

import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.net.URLEncoder;
import java.sql.Date;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

public class KeyWordTrend {
	
	LoggerI									log								= Log4jImp.getInstance();	
	/**
	 * Keyword-matched items with profile, sentiment, source, date and an optional source tag,
	 * filled by the first query loop and fed to IntervalTotals.addItemToIntervalForSentiment.
	 */
	ConcurrentLinkedQueue< KeyWordDetailData >				keyWord_itemsList 			= new ConcurrentLinkedQueue<KeyWordDetailData>();
	/**
	 * Every qualifying item in the window, holding only id and date, filled by the totals loop and
	 * fed to IntervalTotals.addItemToTotal.
	 */
	ConcurrentLinkedQueue < KeyWordDetailData >				total_itemsList 			= new ConcurrentLinkedQueue<KeyWordDetailData>();
	/**
	 * Set only by itemsOverTimeIntervals, so these keep an empty array and 0 until a run reaches
	 * that step with keyword items.
	 */
	JSONArray												itemsBreakOut 				= new JSONArray();
	long													totals 						= 0;	

	public JSONArray getData( Long tenantId, JSONArray filterProfiles, JSONArray filterClusters, long filterReportDateRangeEnd, int filterDataIntervals, String aKeyWord, String AutomatedTimezone ) {
		log.debug("", new Object[0]);
		log.debug("KeyWordTrend.getData() v1.3", new Object[0]);
		log.debug("  Params -  KeyWords    %s ", new Object[]{ aKeyWord });
		log.debug("  profiles %s cluster %s", new Object[]{ filterProfiles, filterClusters });
		log.debug("", new Object[0]);
		
		return runKeyWordDetail( tenantId, filterProfiles, filterClusters, filterReportDateRangeEnd, filterDataIntervals, aKeyWord, AutomatedTimezone );
	}

	private JSONArray runKeyWordDetail( long tenantId, JSONArray filterProfiles, JSONArray filterClusters, long endPeriod, int filterDataIntervals, String kwList, String timeZone )
	{		
		String										KW_itemsList	= null;
		JSONArray									result 			= new JSONArray ();
		ODBCAccess									odbcAccess 		= new ODBCAccess ();
		String 										params	 		= " AND ";
		
		log.debug(" RunKeyWordDetail() tenant %s, profile %s, endPeriod %s, intervals %s, timezone %s, KEYWODS %s", 
									new Object[] { tenantId, 
												   filterProfiles, 
												   endPeriod, 
												   filterDataIntervals, 
												   timeZone, 
												   kwList });

		// Without a connection the caller gets an empty array and the stored breakout and totals
		// are left untouched.
		if ( !odbcAccess.ConnectToContext(Reports.mODBCContext) )
			return result;

		// Computed outside the try block, so an unknown interval code gives -1 and the window runs
		// from -1 to the end time.
		long startPeriod = calculateStartPeriod( endPeriod, filterDataIntervals, timeZone );

		try
		{
			// The profile clause is appended to both queries; because one value per profile is
			// bound after the three fixed placeholders, this clause must carry exactly that many
			// placeholders.
			params = params + Utilities.filterProfiles ( filterProfiles, "socialitems" );
			
			// The search hits become a quoted, comma-separated id list that is spliced into the IN
			// clause below.
			KW_itemsList = getSOLRItems ( startPeriod, endPeriod, kwList, tenantId );

			// No hits, or a failed search, returns before either query runs; the return still
			// passes through the finally block, so the connection is closed.
			if ( KW_itemsList == null || KW_itemsList.isEmpty() ) 
				return result;

			// The joins can yield several rows per item, one for each attribute value; GROUP BY
			// keeps a single row per item id.
			String lvQuery = "  SELECT socialitems.id \t\t\tAS itemid, " +
							 "socialitems.datePublished \tAS date, " +
							 "socialitems.tenantId \t\tAS tenantid, " +
							 "profiles.id \t\t\t\tAS profileid, " +
							 "profiles.name \t\t\t\tAS profilename,  " +							 
							 "source, " +
							 "attributesvalues.attributeValue AS sourcetag, " +
							 "attributesvalues.attid AS attid, " +
							 " CASE WHEN socialitemstags.manualSentiment IS NULL THEN socialitemstags.sentimentScore ELSE socialitemstags.manualSentiment END AS sentiment, " +
							 " CASE WHEN socialitemstags.manualIssue IS NULL THEN " +
							 "  socialitemstags.autoIssue " +
							 "  ELSE socialitemstags.manualIssue END AS cluster " +
							 "\t FROM socialitems " +
							 " LEFT JOIN profiles " +
							 "\t\tON socialitems.profileId = profiles.id" + 
							 " LEFT JOIN socialitemstags " +
							 " ON socialitems.id = socialitemstags.socialItemId" + 
							 " LEFT JOIN itemsAttributes " +
							 " ON itemsAttributes.itemId = socialitems.id" +
							 " LEFT JOIN attributesvalues ON itemsAttributes.attributeValue = attributesvalues.attvalueId " + 
							 " WHERE socialitems.id IN (" + KW_itemsList + ")" +
							 " AND socialitems.tenantid = ? AND datepublished BETWEEN ? AND ? " + params +
							 " GROUP BY socialitems.id"; 
			
			log.debug("", new Object[0]);
			log.debug(" QUERY 1 %s", new Object[]{ lvQuery });
			log.debug("   SD %s - ED %s", new Object[]{ startPeriod, endPeriod});
			
			odbcAccess.CreatePrepareStatement(lvQuery);	

			// Placeholders are bound in query order: tenant, then window start and end, all as
			// epoch seconds, which BETWEEN treats as inclusive.
			odbcAccess.SetField( 1, tenantId ); 
			odbcAccess.SetField( 2, startPeriod );
			odbcAccess.SetField( 3, endPeriod );
			
			int lvIndex = 4;
			for ( int i = 0; i < filterProfiles.length(); i++ )
					odbcAccess.SetField( lvIndex++, filterProfiles.getLong(i) );
			
			ResultSet r = odbcAccess.Select();
			Map< Long, Long > mapOfFilterClusters = new HashMap< Long, Long >();				
			mapOfFilterClusters = Utilities.mapOfClusters ( filterClusters );
			
			log.debug("", new Object[0]);
			log.debug("TOTAL CLUSTERS %s", new Object[]{ mapOfFilterClusters.size() });
			log.debug("", new Object[0]);
			
			// A filter holding only -1 means all clusters; a null map turns off the membership
			// test below.
			if ( ( mapOfFilterClusters.size() == 1) && ( mapOfFilterClusters.containsKey ( -1L ) ) )
			{
				log.debug("cluster -1, including all", new Object[0]);
				mapOfFilterClusters = null;
			}
			
			while ( r.next() )
			{	
				KeyWordDetailData lvRes = new KeyWordDetailData();
				
				try 
				{
					long clusterId  = r.getLong ( "cluster" );
					// JDBC getLong returns 0 for SQL NULL, so items with no tag row land in
					// cluster 0 and are dropped even when all clusters are selected.
					if ( ( mapOfFilterClusters != null && !mapOfFilterClusters.containsKey( clusterId ) ) || ( clusterId <= 0 ) )
						continue;
					
					String attid = r.getString ( "attid" );
					
					if ( attid == null )
						attid = new String ("");				
					
					// An item whose id or profile name cannot be read is skipped entirely, while
					// failures on sentiment or source keep the item with that field unset.
					try 
					{	lvRes.setItemid( r.getString ( "itemid" ) ); 
					}
					catch ( Exception exc )
					{ log.debug("Exception set ID", new Object[0]); 
						continue;
					}
					try 
					{ 
						lvRes.setProfile( r.getString ( "profilename" ) ); 
					}
					catch ( Exception exc )
					{ log.debug("Exception setProfile", new Object[0] ); 
						continue;
					}
					
					try{ lvRes.setSentiment( r.getInt ( "sentiment" ) );
					}
					catch ( Exception exc)
					{ log.debug("Exception setSentiment", new Object[0] );
					}
					
					try{ lvRes.setSource( r.getString ( "source" ) );
					}
					catch ( Exception exc)
					{ log.debug("Exception setSource", new Object[0] );
					}

					try{ lvRes.setDate( r.getString ( "date" ) );
					}
					catch ( Exception exc){ 
						// An unreadable date falls back to the current time in epoch seconds, the
						// same unit as the window bounds.
						log.debug("setDate exception", new Object[0] );
					
						long time = ( System.currentTimeMillis() / 1000L);
						lvRes.setDate( String.valueOf(time) ); // sets def value
					}
					
					try{ 
							// The source tag is taken only when this row's attribute is the one
							// named in the comment; otherwise it stays unset.
							if ( ( attid.equalsIgnoreCase ( "bf83b068-d0a1-4d91-9332-4f2ef7710fde" ) ) ) // source tag...
								lvRes.setSource_tag( r.getString ( "sourcetag" ) );	
					}
					catch ( Exception exc){ 
						log.debug("setSource_tag exception", new Object[0] );
					}							

					
					keyWord_itemsList.add( lvRes ); 
					// The item's source tag is passed to the shared VisualIVRProfiles instance
					// whether or not a tag was set above.
					VisualIVRProfiles.getInstance().createNewProfile( lvRes.getSource_tag() );
				}
				catch ( Exception screw )
				{
					log.exception ( screw , "Exception parsing item", new Object[0]);
				}
			}
			
			log.debug ( "[keyWord_itemsList %s]", new Object[]{ keyWord_itemsList.size() } );		
			
			
			/******* TOTALS ****/
			lvQuery = "  SELECT socialitems.id as itemid, datepublished as date, " +
					  " itemsAttributes.attributeId AS attid, " +
					  "CASE WHEN socialitemstags.manualIssue IS NULL THEN " +
					  "  socialitemstags.autoIssue " +
					  "  ELSE socialitemstags.manualIssue END AS cluster " +
					  "\tFROM socialitems  " +
					  "\tLEFT JOIN socialitemstags " +
					  " ON socialitems.id = socialitemstags.socialItemId" + 
					  " LEFT JOIN itemsAttributes " +
					  " ON itemsAttributes.itemId = socialitems.id" +
					  " AND itemsAttributes.attributeId = 'bf83b068-d0a1-4d91-9332-4f2ef7710fde'" +
					  " WHERE socialitems.tenantId = ? AND socialitems.datepublished BETWEEN ? AND ?  " + params;
			
			log.debug("", new Object[0]);
			log.debug(" QUERY 2 %s", new Object[]{ lvQuery });
			log.debug("   SD %s - ED %s - profiles %s", new Object[]{ startPeriod, endPeriod, filterProfiles });
			
			// This second query has no keyword or cluster filter, so it counts every item for the
			// tenant, window and profiles; its left join matches only the source tag attribute.
			odbcAccess.CreatePrepareStatement(lvQuery);	

			odbcAccess.SetField( 1, tenantId ); 
			odbcAccess.SetField( 2, startPeriod );
			odbcAccess.SetField( 3, endPeriod );
			
			lvIndex = 4;
			for ( int i = 0; i < filterProfiles.length(); i++ )
					odbcAccess.SetField( lvIndex++, filterProfiles.getLong(i) );
			
			r = odbcAccess.Select();
			
			while ( r.next() )
			{
				try 
				{
					// As above, a missing tag row reads as 0 and is skipped by the first test.
					long clusterId  = r.getLong ( "cluster" );
					if ( ( clusterId <= 0 ) || (clusterId == 624) || ( clusterId == 609 ) )  // these clusters are excluded from totals
						continue;			
					
					String attid = r.getString ( "attid" );
					// Rows with no attribute, or with the source tag attribute, are counted. The
					// join only matches the source tag attribute, so an item without it gives one
					// row with no attribute.
					if ( ( attid == null ) || ( attid.equalsIgnoreCase ( "bf83b068-d0a1-4d91-9332-4f2ef7710fde" ) ) )
					{
						KeyWordDetailData lvRes = new KeyWordDetailData();	
						
						// If either the id or the date fails, the item is left out of the totals
						// rather than given a default.
						try 
						{	
							lvRes.setItemid( r.getString ( "itemid" ) ); 
							lvRes.setDate( r.getString ( "date" ) );
							total_itemsList.add( lvRes ); 
						}
						catch ( Exception exc )
						{
							log.exception ( exc, "Exception parsing item on item or date", new Object[0]);
						}
					}
				}
				catch ( Exception screw )
				{
					log.exception ( screw, "Exception parsing item on loop", new Object[0]);
				}
			}
		}
		catch ( Exception ex )
		{
			log.exception ( ex, "KeyWordDetail::runKeyWordDetail - EXCEPTION ", new Object[0]);
		}
		finally{
			// Disconnecting happens on every path out of the try, including the early returns; the
			// interval step below works only on the in-memory queues.
			odbcAccess.Disconnect();
		}
		
		log.debug("", new Object[0]);
		log.debug("", new Object[0]);
		log.debug("TOTAL ITEMS:", new Object[0]);
		log.debug("\t\tKW List %s", new Object[]{ keyWord_itemsList.size() });
		log.debug("\t\tTO List %s", new Object[]{ total_itemsList.size() });
		log.debug("", new Object[0]);
		log.debug("", new Object[0]);
		
		// Runs even after a caught exception, so partly filled queues still produce a result.
		result = itemsOverTimeIntervals( startPeriod, endPeriod, timeZone, filterDataIntervals );
		
		return result;
	}
	
	/**
	 * Searches for the keywords under the dismax parser with mm=0, filtered to the tenant and
	 * creation-time window, and returns up to 2000 ids sorted by score. The result is a list such
	 * as 'a''b', 'c' for ids a'b and c, an empty string when nothing matches, or null when the
	 * HTTP call returns nothing or the response cannot be parsed.
	 */
	public String getSOLRItems ( long startPeriod, long endPeriod, String KeyWords, long tenantid  )
	{
		log.debug( "getSOLRItems()", new Object[0]);
		log.debug( "  KeyWords: %s", new Object[]{ KeyWords });
		
		String query = removeFirstBlank ( KeyWords );			
			
		log.debug("  Final Query: %s" , new Object[]{ query });	
		
		int total = 0;
			
		try
		{
			String solrURL = AutomatedReports.getInstance().getSOLRP_url();		    
		    // Only the keyword text is URL-encoded; the time range uses the same epoch-second
		    // bounds as the SQL queries.
		    String params  =  "?q="+URLEncoder.encode( query, "UTF-8" )+"&mm=0&fq=+sid_tenantId:"+tenantid+"&fq=+sid_creationTime:["+startPeriod+" TO "+endPeriod+"]" +
											"&sort=score desc&start=0&rows=2000&df=sid_fullData&wt=json&indent=true&defType=dismax";
	 									  
		    log.debug(" -> SOLRURL %s",   new Object[] { solrURL + params });	

		    String res ="";
		    JSONObject lvResult = null;
		    
		    lvResult = HTTPConnection.httpGet( solrURL, params);
		   
		    if ( lvResult == null )  return null;
		    	    
	    	JSONObject responseObj = lvResult.getJSONObject ( "response" );		
	    	JSONArray docs = responseObj.getJSONArray ( "docs" );

		    for ( int iterator = 0; iterator < docs.length(); iterator++ )
		    {
		    	// A document that fails to parse is skipped silently, and documents whose sid_id
		    	// is empty are not counted.
		    	try
		    	{
					if ( docs.get(iterator) != null )
					{
					    JSONObject lvItem = docs.getJSONObject ( iterator );
					    if ( ( lvItem.getString( "sid_id" ) != null ) && ( !lvItem.getString( "sid_id" ).isEmpty() ) )
					    {
						    // ids are embedded in a SQL IN list, so quotes are escaped
						    String lvId = lvItem.getString( "sid_id" ).replace( "'", "''" );
						    if ( res.isEmpty() )
						    	res =  "'" + lvId + "'";
						    else
						    	res +=  ", '" + lvId + "'";	  
						    
							total++;
					    }   
					}
		    	}
		    	catch ( Exception ex ){}
		    }
	    	log.debug("", new Object[0]);               			
	    	log.debug("  [total items %s]", new Object[]{ total });    
	    	log.debug("", new Object[0]);
	    	
			return res;
		}
		catch ( Exception ex )
		{ log.exception ( ex, "Exception parsing SOLR response", new Object[0]); }
	
		return null;
	}
	
	/**
	 * Drops a single leading space and leaves any later spaces in place; a non-empty string is
	 * required, because charAt(0) throws on an empty one.
	 */
	private String removeFirstBlank (String KeyWords )
	{
		String firstChar = String.valueOf( KeyWords.charAt(0) );		
		
		if ( firstChar.equalsIgnoreCase ( " " ) ) 
		{
			KeyWords = KeyWords.replaceFirst ( " ", "" );
		}
		
		return KeyWords;
	}
	
	/**
	 * Codes 1 through 5 subtract a fixed span minus one second, so the inclusive window covers the
	 * whole span; for example, code 1 with end 1,000,000 gives 978,401, which is 21,600 seconds
	 * counted inclusively. Any other code, or an exception, returns -1.
	 */
	private long calculateStartPeriod ( long endPeriod, int filterIntervals, String timezone )
	{ 
		log.debug("", new Object[0]);
		log.debug("  [calculateStartPeriod]", new Object[0]);
		log.debug("  [EP %s - I %s]", new Object[]{ endPeriod, filterIntervals } );
		
		long res = -1;

		try
		{
			if ( filterIntervals == 1 )
			{
				int back = 21599; //6 hours
				
				res = endPeriod - back;
			}				
			
			if ( filterIntervals == 2 )
			{
				int back = 43199; // 12 hours
				
				res = endPeriod - back;
			}				
			
			if ( filterIntervals == 3 )
			{
				int back = 86399; // 24 hours
				
				res = endPeriod - back;
			}				
			
			if ( filterIntervals == 4 )
			{
				int back = 2073599; // 24 days
				
				res = endPeriod - back;
			}	
			
			if ( filterIntervals == 5 )
			{
				int back = 14515199; // 24 weeks
				
				res = endPeriod - back;
			}	
			
			// Reads the calendar fields of the end time in the requested zone, rebuilds the time
			// with seconds set to zero, then subtracts two years and converts back to epoch
			// seconds.
			if ( filterIntervals == 6 ) // two years
			{
							
				log.debug("", new Object[0]);

				/********* get date two years ago  *********************/
				Date lvDate = new Date ( endPeriod * 1000L );
				
				Calendar lvCal = Calendar.getInstance( TimeZone.getTimeZone( timezone ) );
				lvCal.setTime(lvDate);
				int year  = lvCal.get(Calendar.YEAR);
				int month = lvCal.get(Calendar.MONTH);
			    int day   = lvCal.get(Calendar.DAY_OF_MONTH);
			    int hour  = lvCal.get(Calendar.HOUR_OF_DAY);
			    int min   = lvCal.get(Calendar.MINUTE);
			    // Calendar months start at 0 but Joda months start at 1, so March comes back as 2
			    // and is passed as 3.
			    month = month + 1;
			    
			    log.debug("  [monthly -> DATE: %s/%s/%s : %s:%s]", new Object[]{ month, day, year, hour, min } );
			    
			    DateTime aDate = new org.joda.time.DateTime ( year, ( month ), day, hour, min, 0 ).minusYears ( 2 );
				res = aDate.getMillis() / 1000;
			}
			
		} catch ( Exception ignore ) {}	

		log.debug("  [res %s]", new Object[]{ res } );
		log.debug("", new Object[0]);
		
		return res;
	}

	private JSONArray itemsOverTimeIntervals (  long startDate, long endDate, String timeZone, int filterIntervals ) 
	{		
		log.debug("", new Object[0]);
		log.debug( " itemsOverTimeIntervals() ", new Object[0]);
		log.debug("", new Object[0]);
		
		JSONArray result = new JSONArray();

		// nothing to chart without keyword items
		if ( keyWord_itemsList.isEmpty() ) return result;
		
		// Keyword items are added before totals, and then the breakout, the values and the grand
		// total are all read from the same IntervalTotals instance.
		IntervalTotals lvIntervalTotals = new IntervalTotals ( startDate, endDate, filterIntervals, timeZone, IntervalTotals.FOR_SENTIMENT, 0 );		
		
		for ( KeyWordDetailData lvItem : keyWord_itemsList )
			lvIntervalTotals.addItemToIntervalForSentiment ( lvItem );
		
		for ( KeyWordDetailData lvItem : total_itemsList )
			lvIntervalTotals.addItemToTotal ( lvItem );
			
		itemsBreakOut = lvIntervalTotals.generateBreakOutBySources();
			
		result = lvIntervalTotals.generateValuesResponseForSentiment();
		totals = lvIntervalTotals.getTotals();
		
		return result;
	}
	
	/**
	 * These return the values stored by the last run that reached itemsOverTimeIntervals with
	 * keyword items.
	 */
	public JSONArray getItemsBySource (){ return itemsBreakOut; }
	public long getTotals () { return totals; }
}
