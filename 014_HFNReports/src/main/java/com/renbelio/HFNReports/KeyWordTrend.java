/*
 * Builds a keyword trend series for one tenant. getData hands off to runKeyWordDetail, which
 * derives a start time from the end time and an interval code, then asks a SOLR endpoint for ids
 * of items that match the keywords. Over one ODBC connection it runs two SQL queries: one loads
 * the matched items into keyWord_itemsList and one loads every item in the window into
 * total_itemsList. itemsOverTimeIntervals passes both lists to IntervalTotals, returns the
 * sentiment series, and stores a by-source breakdown and a total. getItemsBySource and getTotals
 * only reflect a getData call already made, and because the lists are never cleared, a reused
 * instance also carries items from earlier calls.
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

public class KeyWordTrend 
{
	LoggerI log = Log4jImp.getInstance();

	String tenant = "Acme";
	
	static String printDate = "";
	static String keywords = "";
	
	/**
	 * Matched items that passed the cluster filter and have a positive cluster; each one is
	 * classified into a sentiment interval.
	 */
	ConcurrentLinkedQueue<KeyWordDetailData> keyWord_itemsList = new ConcurrentLinkedQueue<KeyWordDetailData>();
	/**
	 * Every item in the window with a positive cluster outside the two excluded ids; each one is
	 * counted into the interval totals.
	 */
	ConcurrentLinkedQueue<KeyWordDetailData> total_itemsList = new ConcurrentLinkedQueue<KeyWordDetailData>();

	/**
	 * Set only when itemsOverTimeIntervals gets past its empty check, so it stays empty before
	 * that and keeps its old value after an empty run.
	 */
	JSONArray itemsBreakOut = new JSONArray(); 
	long totals = 0; 
	
	public KeyWordTrend()
	{
	}
	
	/**
	 * Only logs and delegates; the boxed tenantId is unboxed for runKeyWordDetail, so a null
	 * tenantId throws here.
	 */
	public JSONArray getData(
			Long tenantId,
			JSONArray filterProfiles,
			JSONArray filterClusters,
			long filterReportDateRangeEnd,
			int filterDataIntervals,
			String keyWords,
			String timezone
	)
	{
		log.debug("", new Object[] {  } );
		log.debug("KeyWordTrend.getData() v1.3", new Object[] {  } );
		log.debug("  Params -  KeyWords    %s ", 
						new Object[] {
										keyWords
	    	    	  				} );
	    log.debug("  profiles %s cluster %s", 
	    		new Object[] {
	    		    filterProfiles,
	   					filterClusters
	   					});
		log.debug("", new Object[] {  } );

		return runKeyWordDetail(tenantId, filterProfiles, filterClusters, filterReportDateRangeEnd,
				                filterDataIntervals,keyWords,timezone);

	}


	
	/***************************************************************************
	 * Run Key Word Detail
	 ***************************************************************************/
	private JSONArray runKeyWordDetail(
			  long tenantId, 
			  JSONArray filterProfiles,
			  JSONArray filterClusters,
			  long endPeriod,
			  int filterDataIntervals,
			  String keyWords,
			  String timeZone)
	{
		log.debug(" RunKeyWordDetail() tenant %s, profile %s, endPeriod %s, intervals %s, timezone %s, KEYWODS %s", 
				new Object[] {
					    tenantId, 
					    filterProfiles,
					    endPeriod,
					    filterDataIntervals,
					    timeZone,
					    keyWords
						});		

		// Returned empty if the connection fails or the keyword search finds nothing.
		JSONArray result = new JSONArray();
		
		ODBCAccess odbcAccess = new ODBCAccess();
	    if( !odbcAccess.ConnectToContext( Reports.mODBCContext ))
	    	return result;
	     
	    // Start time in the same seconds unit as endPeriod, or -1 for an interval code that
	    // calculateStartPeriod does not handle.
	    long startPeriod = calculateStartPeriod(endPeriod,filterDataIntervals,timeZone);

	    String lvQuery = "";
	    String params = "";
	    // Both queries end with this " AND " plus the profile fragment, and their binding loops
	    // put one profile id at each index from 4 on, so the fragment must hold exactly one
	    // placeholder per entry of filterProfiles.
	    params = " AND ";
	    
	    try{	   	   
	
	    	
	       // create query
	    	params = params + Utilities.filterProfiles(filterProfiles, "socialitems");

			//------------------------------------------------------
			// FIRST GET ITEMS 
		    //------------------------------------------------------
		    String KW_itemsList = getSOLRItems(startPeriod,endPeriod,keyWords,tenantId);
	
		    // Null means the search call failed and empty means no matches; either way no SQL runs
		    // and the interval fields keep their previous values.
		    if((KW_itemsList == null) || (KW_itemsList.isEmpty()))
		    		return result;
		    
			//------------------------------------------------------
			// ITEM LOOP  source --> sourcetag
		    //------------------------------------------------------
		    lvQuery = 
		    		 "  SELECT socialitems.id \t\t\tAS itemid, " +
								   "socialitems.datePublished \tAS date, " +
								   "socialitems.tenantId \t\tAS tenantid, " + 
								   "profiles.id \t\t\t\tAS profileid, " +
								   "profiles.name \t\t\t\tAS profilename, "+
								   " source, " +
								   "attributesvalues.attributeValue AS sourcetag, " + 		
								   "attributesvalues.attid AS attid, "  + 		
								   " CASE WHEN socialitemstags.manualSentiment IS NULL THEN "+   
								   "socialitemstags.sentimentScore ELSE socialitemstags.manualSentiment END AS sentiment, "+ 
								   " CASE WHEN socialitemstags.manualIssue IS NULL THEN "+  
		                           "  socialitemstags.autoIssue   " + 
		                           "ELSE socialitemstags.manualIssue END AS cluster " +
		                           "\t FROM socialitems "+ 
		                           " LEFT JOIN profiles " +
		      "\t\tON socialitems.profileId = profiles.id"+  
	          " LEFT JOIN socialitemstags " +
		      " ON socialitems.id = socialitemstags.socialItemId"+ 
	          " LEFT JOIN itemsAttributes " +
              " ON itemsAttributes.itemId = socialitems.id" +  
			  " LEFT JOIN attributesvalues"+
              " ON itemsAttributes.attributeValue = attributesvalues.attvalueId "+
			  " WHERE socialitems.id IN (" + KW_itemsList + ")"+
              " AND socialitems.tenantid = ?" +
              " AND datepublished BETWEEN ? AND ? " + params + " GROUP BY socialitems.id"
              ;				                
						                
		    // Query 1 keeps only the searched ids through the literal IN list and uses manual
		    // sentiment and manual issue in place of the automatic values when they are set. Its
		    // GROUP BY gives one row per item even when the item has several attribute rows.
		    log.debug("", new Object[] {  } );
		    log.debug(" QUERY 1 %s", new Object[] { lvQuery } );
		    log.debug("   SD %s - ED %s", 
		    		new Object[] { 
		    				startPeriod,
		    				endPeriod} );
		  
		    odbcAccess.CreatePrepareStatement(lvQuery);
		    // The IN list is literal text, so the placeholders are tenant, start, end and then the
		    // profiles, in the order they appear in the query.
		    int lvIndex = 1;
		    // param 1 tenantid
		    odbcAccess.SetField( lvIndex++, tenantId ); 
		    // param 2-3 Dates
		    odbcAccess.SetField( lvIndex++, (long) startPeriod); 
		    odbcAccess.SetField( lvIndex++, (long)endPeriod); 
        
		    // params 4 to n  profiles list
		    for(int i = 0; i < filterProfiles.length(); i ++){
		    	odbcAccess.SetField( lvIndex++, (long) filterProfiles.getLong(i)); 
		    }
		   
		    // Execute query
		    ResultSet r = odbcAccess.Select();
		    
		    //--------------------------------
		    // Cluster Filter
		    //--------------------------------
		    Map<Long, Long> mapOfFilterClusters = new HashMap<Long, Long>();
		    // convert JSON array to HashMap of Long
		    mapOfFilterClusters = Utilities.mapOfClusters(filterClusters);
			log.debug("", new Object[] {  } );
	    	log.debug("TOTAL CLUSTERS %s", new Object[] { mapOfFilterClusters.size() } );
			log.debug("", new Object[] {  } );
			// A filter holding only -1 means every cluster; the null map skips the membership
			// check below.
			if((mapOfFilterClusters.size() == 1) && (mapOfFilterClusters.containsKey(-1L)))
			{
			     log.debug("cluster -1, including all", new Object[] {  });
			     mapOfFilterClusters = null;
			}
		    while (r.next())
		    {
		    	KeyWordDetailData lvRes  = new KeyWordDetailData();
		  
		    	try{
        		    	//--------------------------------
		    			// Filter by Cluster if required
		    			//--------------------------------
		    			long clusterId = r.getLong("cluster");

		    			// getLong returns 0 for SQL NULL, so an item with no cluster reads as 0,
		    			// and with an active filter it is kept only if 0 is in the map.
		    			if(mapOfFilterClusters != null)
		    			   if(!mapOfFilterClusters.containsKey(clusterId))
		    				   continue;
	        

		         		   	// Only positive clusters are kept, so items with no cluster drop out
		         		   	// even when every cluster is allowed.
		         		   	if(clusterId > 0)
		         		   	{
		         		   		String attid = r.getString("attid");

		         		   		// Empty rather than null so the equalsIgnoreCase call further down
		         		   		// cannot fail.
		         		   		if(attid == null)
		         		   			attid = new String("");
		         		   					
				        	    // If the id or the profile can't be read the whole row is skipped;
				        	    // failures for sentiment, source, date and source tag are only
				        	    // logged and the row is kept.
				        	    try{
				                	    	lvRes.setItemid(r.getString("itemid"));
				            	}catch(Exception e){ 
				            			log.debug("Exception set ID", new Object[] { } );
				            			continue;
				            	}
				        	    try{
				                	    	lvRes.setProfile(r.getString("profilename"));
				            	}catch(Exception e){ 
				            			log.debug("Exception setProfile", new Object[] { } );
				            			continue;
				            	}
				        	    try{
			                	    	lvRes.setSentiment(r.getInt("sentiment"));
				        	    }catch(Exception e){
				        	    	log.debug("Exception setSentiment", new Object[] { } );
				        	    }


				        	    try{
				        	   	    	lvRes.setSource(r.getString("source"));
				        	    }catch(Exception e){ 
				        	    		log.debug("Exception setSource", new Object[] { } );
				        	    }
				        	    try{
				        	   	    	lvRes.setDate(r.getString("date"));
				        	    }catch(Exception e){ 
				        	    		log.debug("setDate exception", new Object[] { } );
				        	    		// The fallback date is the run time in epoch seconds.
				        	    		long time= System.currentTimeMillis()/1000; 
				        	    		lvRes.setDate(String.valueOf(time)); 
				        	    }
				        	    try{
				        	    	// The source tag is copied only when this row's attribute id
				        	    	// equals the fixed id; otherwise the item keeps its default
				        	    	// tag.
				        	    	if(attid.equalsIgnoreCase("bf83b068-d0a1-4d91-9332-4f2ef7710fde"))
				        	    		lvRes.setSource_tag(r.getString("sourcetag"));
				        	    }catch(Exception e){ 
									log.debug("setSource_tag exception", new Object[] { } );
				        	    }
				        	    
				        	    keyWord_itemsList.add(lvRes);
				        	    // Called for every kept item, whether or not a source tag was set
				        	    // above.
				        	    VisualIVRProfiles.getInstance().createNewProfile(lvRes.getSource_tag());
		         		   	}
		    		} catch (Exception e) {
		    			// Any other failure on a row is logged and the loop moves on to the next
		    			// row.
		    			log.exception(e,"Exception parsing item", new Object[] {  });
		    		}
		    }
		    
		    
		    log.debug("[keyWord_itemsList %s]", new Object[] { keyWord_itemsList.size() } );
		   
		    
			//------------------------------------------------------
			// LOOP ALL ITEMS
		    //------------------------------------------------------
		    lvQuery = 
		    		 "  SELECT socialitems.id as itemid, datepublished as date, "  + 
		    		 " itemsAttributes.attributeId AS attid, " +
					   "CASE WHEN socialitemstags.manualIssue IS NULL THEN "+  
			                           "  socialitemstags.autoIssue   " + 
			       "ELSE socialitemstags.manualIssue END AS cluster "+
				"\tFROM socialitems " + 
				" \tLEFT JOIN socialitemstags  "+
		        "ON socialitems.id = socialitemstags.socialItemId " +
				"LEFT JOIN itemsAttributes  "+
		        "ON itemsAttributes.itemId = socialitems.id "+
		        "AND itemsAttributes.attributeId = 'bf83b068-d0a1-4d91-9332-4f2ef7710fde' "+
				"WHERE socialitems.tenantId = ? "+
		        "AND socialitems.datepublished BETWEEN ? AND ?  "
               + params;

		    // Query 2 has no keyword restriction and covers the tenant's whole window under the
		    // same profile filter. The fixed id is in its join condition, so attid is either that
		    // id or NULL.
		    log.debug("", new Object[] {  } );
		    log.debug(" QUERY 2 %s", new Object[] { lvQuery } );
		    log.debug("   SD %s - ED %s - profiles %s", 
		    		new Object[] { 
		    				startPeriod,
		    				endPeriod,
		    				filterProfiles} );
		  
		    odbcAccess.CreatePrepareStatement(lvQuery);
		    // The new prepared statement needs the same binding layout as query 1: tenant, start,
		    // end, then the profiles.
		    lvIndex = 1;
		    // param 1 tenantid
		    odbcAccess.SetField( lvIndex++, tenantId ); 
		    // param 2-3 Dates
		    odbcAccess.SetField( lvIndex++, (long) startPeriod); 
		    odbcAccess.SetField( lvIndex++, (long)endPeriod); 

		    // params 4 to n  profiles list
		    for(int i = 0; i < filterProfiles.length(); i ++){
		    	odbcAccess.SetField( lvIndex++, (long) filterProfiles.getLong(i)); 
		    }
		   
		    // Execute query
		    r = odbcAccess.Select();
		    
		    while (r.next())
		    {
		    	
		        try{ 
		           
		        		long clusterId = r.getLong("cluster");
		        		String attid;
		        		// The cluster filter map is not used here; the totals cover every positive
		        		// cluster except these two ids.
		        		if(clusterId > 0 && clusterId != 624L && clusterId != 609L)
		        	    {
				    		attid = r.getString("attid");
				    		
					   		if(attid!=null && !attid.equalsIgnoreCase("bf83b068-d0a1-4d91-9332-4f2ef7710fde"))
				        		continue;
				        	
				        	KeyWordDetailData lvRes  = new KeyWordDetailData();
			        	    try{
			            	    	lvRes.setItemid(r.getString("itemid"));
			            	    	lvRes.setDate(r.getString("date"));
			            	    	// An item is added only when both its id and its date were
			            	    	// read.
			            	    	total_itemsList.add(lvRes);
				        	}catch(Exception e){
				        	    	log.exception(e,"Exception parsing item on item or date", new Object[] {  });
				        	}
				        	   
	        		    }
        		    	
        		}  catch (Exception e) {
	    			log.exception(e,"Exception parsing item on loop", new Object[] {  });
	    		}
     	    }


		} catch (Exception e) {
			// A failure in either query is logged, and the interval build still runs with whatever
			// the lists hold at that point.
			log.exception(e,"KeyWordDetail::runKeyWordDetail - EXCEPTION ", new Object[] {  });
		} 
	    finally{
	    		// Disconnecting here is enough because the interval build works only on the
	    		// in-memory lists.
	    		odbcAccess.Disconnect();
	    }
	    
	    
		log.debug("", new Object[] {  } );
		log.debug("", new Object[] {  } );
		log.debug("TOTAL ITEMS:", new Object[] { } );
		log.debug("\t\tKW List %s", new Object[] { keyWord_itemsList.size() } );
		log.debug("\t\tTO List %s", new Object[] { total_itemsList.size() } );
		log.debug("", new Object[] {  } );
		log.debug("", new Object[] {  } );

		result = itemsOverTimeIntervals(startPeriod,endPeriod,timeZone,filterDataIntervals);
	
   	   return result;
	}

	/**************************************************************************
	 * Query SOLR for items
	 **************************************************************************/
	public String getSOLRItems(long startPeriod,long endPeriod,String keyWords,long tenantid)
	{
		log.debug("getSOLRItems()", new Object[] {  } );
		log.debug("  KeyWords: %s", new Object[] { keyWords } );
		
		// The keywords reach SOLR as given, apart from one leading space; removeFirstBlank runs
		// outside the try below.
		String query =  removeFirstBlank(keyWords);
		log.debug("  Final Query: %s", new Object[] { query } );
		
		int total = 0;
		 try{
			    String solrURL = AutomatedReports.getInstance().getSOLRP_url();
                // A dismax query on sid_fullData with mm=0, so no minimum count of terms has to
                // match. It is filtered by tenant and by a creationTime range in the same units as
                // the SQL window, and the 2000-row cap limits the IN list to 2000 ids.
                String params = 
				 "?q=" + URLEncoder.encode(query, "UTF-8") + "&mm=0&fq=+sid_tenantId:" + tenantid + 
				 "&fq=+sid_creationTime:[" + startPeriod + " TO " + endPeriod + "]&sort=score desc&start=0" + 
				 "&rows=2000&df=sid_fullData&wt=json&indent=true&defType=dismax"; 
			    log.debug(" -> SOLRURL %s", new Object[] { solrURL+params } );
			    
			    String res = "";
			    JSONObject lvResult = null;
			    lvResult = HTTPConnection.httpGet(solrURL,params);
			    
			    // Null is passed up, and runKeyWordDetail treats it the same as no matches.
			    if(lvResult == null)
			         return null;
			    
			    
				JSONObject responseObj = lvResult.getJSONObject("response");
				JSONArray docs = responseObj.getJSONArray("docs");  		 
				
	 		   //Loop through the array elements
	 		   for (int i=0; i < docs.length(); i++)
	 		   {
	 			   try { 
		 			   if(docs.get(i) != null)
		 			   {
	 				   JSONObject lvItem = docs.getJSONObject(i);
	 				   // org.json getString throws when sid_id is missing; the empty catch below
	 				   // skips that doc without a log.
	 				   if(lvItem.getString("sid_id") == null ||
	 				     lvItem.getString("sid_id").isEmpty())
	 				      continue;
		 			   
	 				   // ids end up inside a quoted SQL list
	 				   if(res.isEmpty())
	 				       res = "'" + lvItem.getString("sid_id").replace("'", "''") + "'";
	 				   else
	 				       res = res  + ", " +  "'" + lvItem.getString("sid_id").replace("'", "''") + "'";
	 				
	 				   // Counts only ids that were appended.
	 				   total++;
		 			   }
	 			   }catch(Exception e){
	 				   
	 			   }
	 		   }
				
	 		   log.debug("", new Object[] {  } );
  		       log.debug("  [total items %s]", new Object[] { total  } );
 		       log.debug("", new Object[] {  } );

	 		   return res;
			    
		 }catch(Exception e){
		    	
		    	log.exception(e, "Exception parsing SOLR response", new Object[] {  });
		    	// A failed encode or a missing response or docs returns null.
		    	return null;
		 }

	}
	
	private String removeFirstBlank(String keyWords)
	{
		// An empty or null keyWords throws here, and since getSOLRItems' try has not started yet,
		// the exception goes to runKeyWordDetail's catch.
		String firstChar = String.valueOf(keyWords.charAt(0));
		// adjust for first character in key word list if space 
		if(firstChar.equalsIgnoreCase(" "))
			keyWords = keyWords.replaceFirst(" ", "");
		
		return keyWords;
				
	}
	
	/**
	 * Splits on commas, removes every space inside each term and makes each term a required quoted
	 * phrase. For example, "red car,blue" becomes " +"redcar" +"blue"" before URL encoding. Any
	 * failure returns "".
	 */
	public String generateQuery(String keyWords)
	{
		
		String res = "";
		try{
			// split by commas 
			String[] terms = keyWords.split(",");
			for(int i = 0; i < terms.length; i++){
							
				      String aux = terms[i];
					  String w = "+\"" + aux.replace(" ", "") + "\"";
					  res += " " + w;
							
			}
			
			res = URLEncoder.encode(res, "UTF-8");
		}catch(Exception e){
			log.exception(e, "Exception generateQuery()", new Object[] {  });
			res = "";
		}
		
		return res;
	}
	
	
	/*************************************************************************
	 *  Calculate the initial period based on the interval selected
	 *************************************************************************/
	private long calculateStartPeriod(long endPeriod, int filterIntervals,String timezone) 
	{
		
		log.debug("", new Object[] {  } );
		log.debug("  [calculateStartPeriod]", new Object[] {  } );
		log.debug("  [EP %s - I %s]", new Object[] { endPeriod, filterIntervals  } );
		
		// -1 stays the result for any code other than 1 to 6, and for a code-6 date that cannot be
		// rebuilt.
		long res = -1L;
		int back = 0;
		try{
			// 6 hours
			if(filterIntervals == 1) 
			{
				// Subtracting one second less than the span makes the inclusive BETWEEN cover
				// exactly the span: code 3 with end 86400 gives start 1, and 1 to 86400 is 86400
				// seconds.
				back = 6*3600-1;
				res = endPeriod - back;
			}
			if(filterIntervals == 2)
			{
				//12 hours
				back = 12*3600-1;
				res = endPeriod - back;
			}
			if(filterIntervals == 3)
			{
				back = 24*3600-1; // 1 DAY
				res = endPeriod - back;
			}

			if(filterIntervals == 4)
			{
				// Code 4: 24 days, back = 2,073,599.
				back = (24*3600*24)-1; // 24 DAYS
				res = endPeriod - back;
			}
			
			if(filterIntervals == 5)
			{
				// Code 5: 168 days, back = 14,515,199.
				back = ((168*3600*24))-1; // 168 DAYS = 24W
				res = endPeriod - back;
			
			}
			if(filterIntervals == 6)
			{
				
				// 2 YEARS back from the end date
				log.debug("", new Object[] {  } );
				
				 Date lvDate = new Date(endPeriod * 1000);
				 // The fields are read in the given zone; TimeZone.getTimeZone falls back to GMT
				 // for an id it does not know.
				 Calendar lvCal = Calendar.getInstance(TimeZone.getTimeZone(timezone));
				 lvCal.setTime(lvDate);
				 int year = lvCal.get(Calendar.YEAR);
				 // Calendar months start at 0 and Joda months start at 1, hence the +1.
				 int month = lvCal.get(Calendar.MONTH) + 1;
				 int day = lvCal.get(Calendar.DATE);
				 int hour = lvCal.get(Calendar.HOUR_OF_DAY);
				 int min = lvCal.get(Calendar.MINUTE);
				 log.debug("  [monthly -> DATE: %s/%s/%s : %s:%s]", new Object[] { month,day,year,hour,min  } );
				
				 // Joda builds this in the JVM default zone. A February 29 end date two years back
				 // throws, is caught, and leaves res at -1.
				 DateTime aDate = new DateTime(year-2, month, day, hour, min,0);
				 // Save seconds
				 res = aDate.getMillis() / 1000;
			}

		}catch(Exception e){
			
		}
		
		log.debug("  [res %s]", new Object[] { res  } );
		log.debug("", new Object[] {  } );

		return res;
	}
	
	/*************************************************************************
	 * Generates the time series for trends over time chart
	 *************************************************************************/
	private JSONArray itemsOverTimeIntervals(long startDate,long endDate,String timeZone,int filterIntervals)
	{	
		log.debug("", new Object[] {  } );
		log.debug(" itemsOverTimeIntervals() ", new Object[] {  } );
		log.debug("", new Object[] {  } );
		
		JSONArray result = new JSONArray();
		
		// An early return leaves itemsBreakOut and totals as they were.
		if(keyWord_itemsList.isEmpty())
		{
			return result;
		}
 
		// Calculate totals by interval
		IntervalTotals lvIntervalTotals = new IntervalTotals(startDate,endDate,
														     filterIntervals,
														     timeZone,
														     IntervalTotals.FOR_SENTIMENT,0);
		
		// Classify items into the time intervals
		for (KeyWordDetailData lvItem : keyWord_itemsList) 
		{
			// Keyword items feed the sentiment intervals, while the items at 561 only feed the
			// per-interval totals.
			lvIntervalTotals.addItemToIntervalForSentiment(lvItem);
		}
		for (KeyWordDetailData lvItem : total_itemsList) 
		{
			lvIntervalTotals.addItemToTotal(lvItem);
		}
		
		itemsBreakOut = lvIntervalTotals.generateBreakOutBySources();
		result = lvIntervalTotals.generateValuesResponseForSentiment();
		
		totals = lvIntervalTotals.getTotals();
	
		
		return result;

	}

	public JSONArray getItemsBySource()
	{
		// Holds the breakdown from the last interval build that got past its empty check.
		return itemsBreakOut;
	}
	
	public long getTotals()
	{
		// Zero until an interval build gets past its empty check.
		return totals;
	}

}
