/*
 * Supplies the report code with static helpers in four groups: label and date strings for report
 * headers, SQL fragments with the bind order they need, short database lookups of names, users,
 * items and attribute values, and a mail sender for finished reports. Each lookup creates its own
 * ODBCAccess on the shared Reports.mODBCContext, prepares one statement, binds values by position,
 * reads the rows and disconnects in a finally block. No results are kept between calls. When the
 * connection or query fails, lookups fall back to "Unknown", an empty map or null. Fragment
 * builders and their callers must agree on placeholder count and order: a caller appends a
 * fragment such as getAttributesParams to its query and then binds values in the order the
 * fragment lists its question marks.
 */
package com.renbelio.HFNReports;

import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.InternetAddress;

import org.apache.commons.mail.EmailAttachment;
import org.apache.commons.mail.HtmlEmail;
import org.apache.commons.mail.MultiPartEmail;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utilities {
	
	/**
	 * Built once, when the class is first loaded, from the base client URL of the AutomatedReports
	 * singleton. That singleton must be set up before any Utilities member is touched, and a later
	 * change of the URL is not picked up here.
	 */
	static String TREND_UP = AutomatedReports.getInstance().getBaseClient_url() + "/SCIMDATA/dashboards/trendUp.png";
	static String TREND_DOWN = AutomatedReports.getInstance().getBaseClient_url() + "/SCIMDATA/dashboards/trendDown.png";
	

	/**
	 * Interval codes read by getDataIntervalDisplay and getOffSet. Both compare with ==, so
	 * callers must pass these exact codes.
	 */
	static final int DATA_INTERVALS_15 = 1;
	static final int DATA_INTERVALS_30 = 2;
	static final int DATA_HOURLY = 3;
	static final int DATA_DAILY = 4;
	static final int DATA_WEEKLY = 5;
	static final int DATA_MONTHLY = 6;
	/**
	 * Interval lengths in seconds are 900, 1800, 3600, 86400 and 604800, with the daily and weekly
	 * values derived from the hourly one. There is no monthly length, and getOffSet returns 0 for
	 * DATA_MONTHLY.
	 */
	public static final int INTERVAL_15_SECS = (15*60);
	public static final int INTERVAL_30_SECS = (30*60);
	public static final int INTERVAL_1H_SECS = (60*60);
	public static final int INTERVAL_1D_SECS = (24*INTERVAL_1H_SECS);
	public static final int INTERVAL_1W_SECS = (7*INTERVAL_1D_SECS);

	

	/**
	 * Maps a zero-based month, as in Calendar.MONTH, to a three-letter English name: 0 gives "Jan"
	 * and 11 gives "Dec". Anything outside 0..11 gives an empty string.
	 */
	public static String getMonthdisplay(int month) {

		switch (month) {

			case 0: return "Jan";
			case 1: return "Feb";
			case 2: return "Mar";
			case 3: return "Apr";
			case 4: return "May";
			case 5: return "Jun";
			case 6: return "Jul";
			case 7: return "Aug";
			case 8: return "Sep";
			case 9: return "Oct";
			case 10: return "Nov";
			case 11: return "Dec";

			default: return "";
		}

	}
	
	/**
	 * Maps Calendar.DAY_OF_WEEK values, where 1 is Sunday and 7 is Saturday, to short English
	 * names. Other values give an empty string.
	 */
	public static String getWeekDayDisplay(int day) {

		switch (day) {

			case 1: return "Sun";
			case 2: return "Mon";
			case 3: return "Tue";
			case 4: return "Wed";
			case 5: return "Thu";
			case 6: return "Fri";
			case 7: return "Sat";
			default: return "";
		}

	}

	/**
	 * An id of zero or less means no profile filter and yields the plural "All" label. A positive
	 * id is resolved by a database lookup and reads "Unknown" when no row matches. A null id
	 * throws on unboxing.
	 */
	public static String getProfileDisplay(Long filterProfileId) {
		String lvResponse;
		if(filterProfileId <= 0) {
			lvResponse = " Profiles:  All";
		} else {
			lvResponse = " Profile:  " + getProfileName(filterProfileId);
		}
		return lvResponse;
	}

	/**
	 * Same rule as getProfileDisplay, for groups: an id of 0 or less reads "All", and a positive
	 * id is resolved through getGroupName.
	 */
	public static String getGroupDisplay(Long filterGroupId) {
		String lvResponse;
		if(filterGroupId <= 0) {
			lvResponse = " Groups:  All"; 
		} else {
			lvResponse = " Group:  " + getGroupName(filterGroupId);
		}
		return lvResponse;
	}

	/**
	 * Turns a DATA_* code into a header label. Unrecognized codes, including 0, fall back to the
	 * 30-minute label.
	 */
	public static String getDataIntervalDisplay(int filterDataIntervals) {

		String lvResponse = " Intervals: ";

		switch(filterDataIntervals) {

			case DATA_INTERVALS_15 : return lvResponse + " 15 minutes ";
			case DATA_INTERVALS_30 : return lvResponse + " 30 minutes ";
			case DATA_HOURLY: return lvResponse + " Hourly ";
			case DATA_DAILY : return lvResponse + " Daily ";
			case DATA_WEEKLY : return lvResponse + " Weekly ";
			case DATA_MONTHLY : return lvResponse + " Monthly ";
			default : return lvResponse + " 30 minutes ";

		}
	}

	/**
	 * An id of 0 or less reads "All"; otherwise getCluster supplies the name. getCluster returns
	 * null when no row matches or the lookup fails, and the label then reads " Cluster: null".
	 */
	public static String getClusterDisplay(Long filterClusterId) {

		String lvResponse;
		if(filterClusterId <= 0) {
			lvResponse = " Clusters: All"; 
		} else {
			lvResponse = " Cluster: " + getCluster(filterClusterId);
		}
		return lvResponse;
	}

	/**
	 * Builds a header such as " Attributes: A and B" by looking up each entry's display value from
	 * its attributeId and valueId. A null array reads "All", and an empty one gives just "
	 * Attributes:".
	 */
	public static String getAttributesDisplay(JSONArray filterAttributes) {

		if(filterAttributes == null) {
			return " Attributes: All";
		}

		String lvResponse = " Attributes:";

		try {
			int size = filterAttributes.length();
			for(int i = 0; i < size; i++) {
				String tmp;
				if(i>0) {
					tmp = " and ";
				} else {
					tmp = " ";
				}

				// This costs one database round trip per entry. A missing key throws a
				// JSONException, which the catch below turns into an empty label for the whole
				// list.
				tmp += getAttributeName(filterAttributes.getJSONObject(i).getString("attributeId"),
						filterAttributes.getJSONObject(i).getString("valueId")); 

				lvResponse += tmp;
			}
		} catch(Exception e) {
			lvResponse = "";
		}

		return lvResponse;
	}

	
	public static String getEndDateDisplay(Long endDate,String timezone) {
		
		return " End Date: " + getDateDisplay(endDate,timezone);
	}
	
	/**
	 * The input is in epoch seconds, so it is multiplied by 1000 before being set as milliseconds.
	 * The result has the shape MM/dd/yyyy HH:mm in the given zone. An unknown zone ID makes
	 * TimeZone.getTimeZone return GMT rather than fail.
	 */
	public static String getDateDisplay(Long dateToDisplay,String timezone) {
		
		 Calendar lvCal = Calendar.getInstance(TimeZone.getTimeZone(timezone));
		 Long lvTimeToSet = dateToDisplay * 1000;
		 lvCal.setTimeInMillis(lvTimeToSet);

		 int lvMonth = lvCal.get(Calendar.MONTH)+1;
		 int lvDay = lvCal.get(Calendar.DAY_OF_MONTH);
		 int lvYear = lvCal.get(Calendar.YEAR);

		 int lvHour = lvCal.get(Calendar.HOUR_OF_DAY);
		 int lvMin = lvCal.get(Calendar.MINUTE);

		 // Each field is zero-padded to two digits by hand. The month was made one-based above
		 // because Calendar.MONTH starts at 0.
		 String lvDateTimeStr = (lvMonth < 10 ? "0" : "") +  lvMonth + "/"   +  
				 (lvDay < 10 ? "0" :"") + lvDay + "/" 
						 + (lvYear < 10 ? "0" : "")+ lvYear + " " +
					    (lvHour < 10 ? "0" : "") + lvHour + ":" + 
					    (lvMin < 10 ? "0" :"") + lvMin ;
		 
		 return lvDateTimeStr;
		
	}
	

	public static String getStartDateDisplay(Long startDate,String timezone) {
		
		return " Start Date: " + getDateDisplay(startDate,timezone);
	}
	
	/**
	 * Splits a second count into hours, minutes and seconds with integer division. For example
	 * 3725 gives "01:02:05", with " (hh:mm:ss)" appended when withLabel is set.
	 */
	public static String formatIntoHHMMSS(int secsIn, boolean withLabel)
	{
	    int hours = secsIn / 3600,
	        remainder = secsIn % 3600,
	        minutes = remainder / 60,
	        seconds = remainder % 60;

	    // Above 99 hours the two-digit clock no longer fits, so whole days are shown and the
	    // remainder is dropped. For example 360000 seconds is 100 hours, and 100 / 24 gives "4
	    // days".
	    if(hours > 99) {
	    	int days = hours / 24;
	    	if(withLabel) {
	    		return "" + days + " days";
	    	} else {
	    		return "" + days;
	    	}
	    } else {
	    	String lvResult = (hours < 10 ? "0" : "") + hours + ":" 
					    		+ (minutes < 10 ? "0" : "") + minutes 
					    		+ ":" + (seconds< 10 ? "0" : "") + seconds ;
	    	if(withLabel) {
	    		lvResult += " (hh:mm:ss)";
	    	}
	    	return lvResult;
	    }
	    
	}    
	
	/**
	 * Folds hours into the minute count and uses a dot as the separator. For 3725 seconds, minutes
	 * are 2 + 60 = 62 and seconds are 5, printed as "62.05".
	 */
	public static String formatIntoMMSS(long secsIn)
	{
	    long hours = secsIn / 3600;
		long remainder = secsIn % 3600;
		long minutes = (remainder / 60) + (hours*60);
		long seconds = remainder % 60;

		return ""
				+ minutes + "." + (seconds< 10 ? "0" : "") + seconds ;
	    
	}
	
	/**
	 * Only the seconds are zero-padded, so 3725 gives "1h2m05s".
	 */
	public static String formatIntoTimeString(int secsIn)
	{
	    int hours = secsIn / 3600,
	        remainder = secsIn % 3600,
	        minutes = remainder / 60,
	        seconds = remainder % 60;

      	return hours + "h" + minutes + "m" + (seconds< 10 ? "0" : "") + seconds + "s";
	    
	}
	
	/**
	 * Returns a map from profile id to the name of the group that owns the profile, limited to the
	 * tenant. A failed connection or query yields an empty map, not null.
	 */
	public static Map<Long,String> getGroupsProfiles(Long tenantId) {

		LoggerI log = Log4jImp.getInstance();
		log.debug("getGroupsProfiles   tenantId[%s] ",tenantId.toString());

		Map<Long,String> lvMapOfGroupProfile = new HashMap<Long,String>();
		
		ODBCAccess odbcAccess = new ODBCAccess();

		// A failed connection returns before the try, so Disconnect in the finally is not called
		// for a connection that never opened.
		if (!odbcAccess.ConnectToContext(Reports.mODBCContext))
		{
			return lvMapOfGroupProfile;	
		}

		try{

			String lvQuery = "SELECT groups.name, profiles.id FROM groups join profiles on groups.id = profiles.groupId where groups.tenantId = ?";
			
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, tenantId);

			ResultSet r = odbcAccess.Select();
			// step through the result set
			while (r.next()) {
				Long id = r.getLong("id");
				String name = r.getString("name");
				lvMapOfGroupProfile.put(id, name);
			}

			return lvMapOfGroupProfile;

		} catch (Exception e) {
			log.exception(e, "getGroupsProfiles - EXCEPTION ");
			return lvMapOfGroupProfile;
		} finally {
			odbcAccess.Disconnect();
		}
	}
	
	
	/**
	 * Returns cluster id to cluster name for the tenant, or an empty map when the connection or
	 * query fails.
	 */
	public static Map<Long,String> getCluseters(Long tenantId) {

		LoggerI log = Log4jImp.getInstance();
		log.debug("getCluseters   tenantId[%s] ",tenantId.toString());

		Map<Long,String> lvMapOfClusters = new HashMap<Long,String>();
		ODBCAccess odbcAccess = new ODBCAccess();

		if (!odbcAccess.ConnectToContext(Reports.mODBCContext))
		{
			return lvMapOfClusters;	
		}

		try{

			String lvQuery = "SELECT id,name FROM clusters where tenantId = ?";
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, tenantId);

			ResultSet r = odbcAccess.Select();
			// step through the result set
			while (r.next()) {
				Long id = r.getLong("id");
				String name = r.getString("name");
				lvMapOfClusters.put(id, name);
			}

			return lvMapOfClusters;

		} catch (Exception e) {
			log.exception(e, "getCluseters - EXCEPTION ");
			return lvMapOfClusters;
		} finally {
			odbcAccess.Disconnect();
		}
	}
	
	/**
	 * Returns the cluster's name, or null when the connection fails, no row matches or the query
	 * throws.
	 */
	public static String getCluster(Long clusterId) {

		LoggerI log = Log4jImp.getInstance();
		log.debug("getCluseter   clusterId[%s] ",clusterId.toString());

		ODBCAccess odbcAccess = new ODBCAccess();

		if (!odbcAccess.ConnectToContext(Reports.mODBCContext))
		{
			return null;	
		}

		try{

			String lvQuery = "SELECT name FROM clusters where id = ?";
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, clusterId);

			ResultSet r = odbcAccess.Select();
			// step through the result set
			if(r.next()) {
				String name = r.getString("name");
				return name;
			} else {
				return null;
			}

			

		} catch (Exception e) {
			log.exception(e, "getCluseters - EXCEPTION ");
			return null;
		} finally {
			odbcAccess.Disconnect();
		}
	}
	

	/**
	 * Returns the profile's name. It defaults to "Unknown" on a failed connection, a missing row
	 * or an error.
	 */
	public static String getProfileName(Long profileId) {

		LoggerI log = Log4jImp.getInstance();
		log.debug("getProfileName   Profile[%s] ",profileId.toString());

		String lvResult = "Unknown";

		ODBCAccess odbcAccess = new ODBCAccess();

		if (!odbcAccess.ConnectToContext(Reports.mODBCContext))
		{
			return lvResult;	
		}

		try{

			String lvQuery = "SELECT name  FROM profiles WHERE id = ? " ;
			
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1,  profileId);

			ResultSet r = odbcAccess.Select();
			// step through the result set
			if (r.next()) {
				
				lvResult = r.getString("name");
			
				
			}

			return lvResult;

		} catch (Exception e) {
			log.exception(e, "getProfileName - EXCEPTION ");
			return lvResult;
		} finally {
			odbcAccess.Disconnect();
		}
	}
	
	

	/**
	 * Returns the group's name, with the same "Unknown" default as getProfileName.
	 */
	public static String getGroupName(Long groupId) {

		LoggerI log = Log4jImp.getInstance();
		log.debug("getGroupName   Group[%s] ",groupId.toString());

		String lvResult = "Unknown";

		ODBCAccess odbcAccess = new ODBCAccess();

		if (!odbcAccess.ConnectToContext(Reports.mODBCContext))
		{
			return lvResult;	
		}

		try{

			String lvQuery = "SELECT name from groups where id = ? " ;
			
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1,  groupId);

			ResultSet r = odbcAccess.Select();
			// step through the result set
			if (r.next()) {
				
				lvResult = r.getString("name");
			
				
			}

			return lvResult;

		} catch (Exception e) {
			log.exception(e, "getGroupName - EXCEPTION ");
			return lvResult;
		} finally {
			odbcAccess.Disconnect();
		}
	}
	

	/**
	 * Produces a parenthesised SQL IN-list of the group's user ids, such as "( -1, 12, 40 )". The
	 * leading -1 keeps the list non-empty, so a group with no users still yields "( -1 )". Returns
	 * "Unknown" when the connection fails.
	 */
	public static String getGroupUsers(Long groupId) {

		LoggerI log = Log4jImp.getInstance();
		log.debug("getGroupUsers   Group[%s] ",groupId.toString());

		String lvResult = "Unknown";

		ODBCAccess odbcAccess = new ODBCAccess();

		if (!odbcAccess.ConnectToContext(Reports.mODBCContext))
		{
			return lvResult;	
		}
		
		try{

			String lvQuery = "SELECT userId FROM groupusers where groupId = ?" ;
			
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, groupId);

			ResultSet r = odbcAccess.Select();
			
			// step through the result set
			lvResult = "( -1";
			// Ids are read as numbers with getLong and appended without quotes.
			while (r.next()) {

				lvResult += ", " + r.getLong("userId");
		
			}
			lvResult += " )";
			return lvResult;

		} catch (Exception e) {
			log.exception(e, "getGroupName - EXCEPTION ");
			return lvResult;
		} finally {
			odbcAccess.Disconnect();
		}

	}

	/**
	 * Rounds the change from history to current as a whole percent: 150 against 100 gives 50, and
	 * 50 against 100 gives -50. A history of 0 or less returns 0 instead of dividing. Null
	 * arguments throw on unboxing.
	 */
	public static int calculatePercentageDifference(Integer currentTotal, Integer historyTotal) {

		if(historyTotal <= 0) {
			return 0;
		}

		Float current = currentTotal.floatValue();
		Float history = historyTotal.floatValue();
		Float lvCalc = ((current - history) / history) * 100; 

		return Math.round(lvCalc);

	}

	public static String getAttributesParams(JSONArray attributes) {

		if(attributes == null || attributes.length() == 0) {
			return "";
		}

		// Emits one "( attributeId = ? AND attributeValue = ? )" pair per array entry, all joined
		// with OR; callers must bind two values per entry in array order. A null or empty array
		// yields "" and adds no condition.
		String attributesParams = "  AND ( ( 1 = 2 )";

		// The seed "( 1 = 2 )" is always false, so each entry can be appended the same way as " OR
		// (...)". With three entries the fragment holds six placeholders.
		int size = attributes.length();
		for(int i = 0; i < size; i++) {

			attributesParams += " OR ( attributeId = ? AND attributeValue = ? )";
		}

		attributesParams += " ) ";

		return attributesParams;
	}

	/**
	 * Works like getAttributesParams but adds one placeholder per entry, for the attribute id
	 * alone. The seed is an attributeId '-100' term rather than 1 = 2. An empty array still
	 * produces the fragment with only the seed term, while a null array adds nothing.
	 */
	public static String getAttributesIdOnly(JSONArray attributes) {

		if(attributes == null) {
			return "";
		}

		String attributesParams = "  AND ( ( attributeId = '-100' )";

		int size = attributes.length();
		for(int i = 0; i < size; i++) {

			attributesParams += " OR ( attributeId = ? )";
		}

		attributesParams += " ) ";

		return attributesParams;
	}

	

	/**
	 * Returns a quoted SQL IN-list of the item ids that carry any of the given attribute id and
	 * value pairs, such as "( '-1','a1','b7' )". A null array returns null and a failed connection
	 * returns an empty string, so callers must handle three result shapes.
	 */
	public static String getItemsListForAttributes(JSONArray listOfAttributes) {

		LoggerI log = Log4jImp.getInstance();
		if(listOfAttributes == null) {
			return null;
		}

		log.debug("getItemsListForAttributes   listOfAttributes[%s] ",listOfAttributes.toString());

		String lvResult = "";
		ODBCAccess odbcAccess = new ODBCAccess();

		if (!odbcAccess.ConnectToContext(Reports.mODBCContext))
		{
			return lvResult;	
		}
		
		try{

			// The seed term uses fixed literals so each entry can be appended as " OR (...)".
			// Entries are read with the keys attributeId and attributeValue, whereas
			// getAttributesDisplay reads valueId.
			String param = " ( attributeId = '-100' AND  attributeValue = '-1000' ) ";
			int i;
			int length = listOfAttributes.length();
			for(i=0; i<length; i++) {
				param += " OR ( attributeId = ? AND  attributeValue = ? ) ";
			}
			
			String lvQuery = "SELECT itemId FROM itemsAttributes WHERE " + param;
			
			odbcAccess.CreatePrepareStatement(lvQuery);
			
			
			// Binds two values per entry, id then value, in array order, matching the order the
			// loop above wrote the placeholders. j ends at 2 * length + 1.
			int j=1;
			for(i=0; i<length; i++) {
				odbcAccess.SetField(j++, listOfAttributes.getJSONObject(i).getString("attributeId"));
				odbcAccess.SetField(j++, listOfAttributes.getJSONObject(i).getString("attributeValue"));
			}

			ResultSet r = odbcAccess.Select();
			
			// step through the result set
			lvResult = "( '-1'";
			// Item ids are strings and are wrapped in single quotes as they come from the
			// database. The "'-1'" seed keeps the list valid when nothing matches.
			while (r.next()) {

				lvResult += ",'" + r.getString("itemId") + "'";
		
			}
			lvResult += " )";
			
			return lvResult;

		} catch (Exception e) {
			log.exception(e, "getGroupName - EXCEPTION ");
			return lvResult;
		} finally {
			odbcAccess.Disconnect();
		}

	}

	

	/**
	 * Looks up the display text for one attribute id and value id pair. Returns "Unknown" for no
	 * match, a failed connection or an error.
	 */
	public static String getAttributeName(String attributeId, String attributeValue) {

		LoggerI log = Log4jImp.getInstance();
		log.debug("getAttributeName");
		
		ODBCAccess odbcAccess = new ODBCAccess();
		if (!odbcAccess.ConnectToContext(Reports.mODBCContext))
		{
			return "Unknown";	
		}
		
		try{

			String lvQuery = "SELECT attributevalue FROM attributesvalues WHERE attid = ? AND attvalueid = ? " ;
			
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1,  attributeId);
			odbcAccess.SetField(2,  attributeValue);
			
			ResultSet r = odbcAccess.Select();
			// step through the result set
			
			if (r.next()) {
				
				return r.getString("attributevalue");
			}
			
			
			
			return "Unknown";

		} catch (Exception e) {
			log.exception(e, "getGroupName - EXCEPTION ");
			return "Unknown";
		} finally {
			odbcAccess.Disconnect();
		}
	}
	

	/**
	 * Returns value id to display text for the whole tenant, or null on failure. Keys are value
	 * ids alone, so when two rows share a value id the later row replaces the earlier one.
	 */
	public static Map<String,String> getTenantAttributesValues(Long tenantId) {

		LoggerI log = Log4jImp.getInstance();
		log.debug("getTenantAttributes");
		
		ODBCAccess odbcAccess = new ODBCAccess();
		if (!odbcAccess.ConnectToContext(Reports.mODBCContext))
		{
			return null;	
		}
		
		try{

			// Reads every value id and its display text for the tenant.
			String lvQuery = "SELECT attvalueid,attributevalue  FROM attributesvalues WHERE tenantId = ? " ;
			
			// create a prepareStatement
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, tenantId);
			
			ResultSet r = odbcAccess.Select();
			// step through the result set
			
			Map<String,String> mapOfValues = new HashMap<String,String>();
			
			while(r.next()) {
				mapOfValues.put(r.getString("attvalueid"),r.getString("attributevalue"));
			}
			
			return mapOfValues;

		} catch (Exception e) {
			log.exception(e, "getGroupName - EXCEPTION ");
			return null;
		} finally {
			odbcAccess.Disconnect();
		}
	}
	
	
	/**
	 * Builds Profile objects keyed by id for the tenant. On connection or query failure it returns
	 * null rather than an empty map, so callers must check for null.
	 */
	public static Map<Long, Profile> getProfiles(Long tenantId) {

		LoggerI log = Log4jImp.getInstance();
		log.debug("getProfiles   tenantId[%s] ",tenantId.toString());

		

		ODBCAccess odbcAccess = new ODBCAccess();

		if (!odbcAccess.ConnectToContext(Reports.mODBCContext))
		{
			return null;	
		}

		try{

			String lvQuery = "SELECT id,name,groupId FROM profiles WHERE tenantId = ?";
			
			// create a prepareStatement
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, tenantId);
			ResultSet r = odbcAccess.Select();
			
			Map<Long,Profile> lvMapOfProfiles= new HashMap<Long,Profile>();
			
			// step through the result set
			while (r.next()) {
				
				Profile profile = new Profile(r.getLong("id"),r.getString("name"), r.getLong("groupId"));
				lvMapOfProfiles.put(profile.getId(), profile );
			}

			return lvMapOfProfiles;

		} catch (Exception e) {
			log.exception(e, "getGroupsProfiles - EXCEPTION ");
			return null;
		} finally {
			odbcAccess.Disconnect();
		}
	}
	

	/**
	 * Same shape as getProfiles for groups: keyed by group id, with null on failure.
	 */
	public static Map<Long, Group> getGroups(Long tenantId) {

		LoggerI log = Log4jImp.getInstance();
		log.debug("getGroups   tenantId[%s] ",tenantId.toString());

	

		ODBCAccess odbcAccess = new ODBCAccess();

		if (!odbcAccess.ConnectToContext(Reports.mODBCContext))
		{
			return null;	
		}

		try{

			String lvQuery = "SELECT id,name FROM groups WHERE tenantId = ?";
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, tenantId);
			ResultSet r = odbcAccess.Select();
			
			Map<Long,Group> lvMapOfGroups= new HashMap<Long,Group>();
			
			// step through the result set
			while (r.next()) {
				
				Group group = new Group(r.getLong("id"),r.getString("name"));
				lvMapOfGroups.put(group.getId(), group );
			}

			return lvMapOfGroups;

		} catch (Exception e) {
			log.exception(e, "getGroupsProfiles - EXCEPTION ");
			return null;
		} finally {
			odbcAccess.Disconnect();
		}
	}
	
	
/**
 * Builds Agent objects keyed by user id for the tenant's users whose deletionTime is 0. The agent
 * name is first and last name joined by a space, and -1 is passed as the third constructor
 * argument.
 */
public static Map<Long, Agent> getAgents(Long tenantId) {

		LoggerI log = Log4jImp.getInstance();
		log.debug("getAgents   tenantId[%s] ",tenantId.toString());

		ODBCAccess odbcAccess = new ODBCAccess();

		if (!odbcAccess.ConnectToContext(Reports.mODBCContext))
		{
			return null;	
		}

		try{

			String lvQuery = "SELECT id,fname,lname FROM users  WHERE tenantId = ? AND deletionTime = 0";
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, tenantId);
			ResultSet r = odbcAccess.Select();
			
			Map<Long,Agent> lvMapOfAgents= new HashMap<Long,Agent>();
			
			// step through the result set
			while (r.next()) {
				
				// String concatenation turns a null first or last name into the text "null".
				Agent agent = new Agent(r.getLong("id"),r.getString("fname") + " " + r.getString("lname"),-1l);
				lvMapOfAgents.put(agent.getUserId(), agent );
			}

			return lvMapOfAgents;

		} catch (Exception e) {
			log.exception(e, "getAgents - EXCEPTION ");
			return null;
		} finally {
			odbcAccess.Disconnect();
		}
	}
	
	
	/**
	 * Lists the user ids in one group. tenantId is only logged; the query filters by groupId
	 * alone. Returns null on failure and an empty list for a group without users.
	 */
	public static List<Long> getGroupsAgents(Long tenantId, Long groupId) {

		LoggerI log = Log4jImp.getInstance();
		log.debug("getGroupsAgents   tenantId[%s] ",tenantId.toString());

		ODBCAccess odbcAccess = new ODBCAccess();

		if (!odbcAccess.ConnectToContext(Reports.mODBCContext))
		{
			return null;	
		}

		try{

			String lvQuery = "SELECT userId FROM groupusers WHERE groupId = ?";
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, groupId);
			ResultSet r = odbcAccess.Select();

			List<Long> lvListOfAgents = new LinkedList<Long>();

			// step through the result set
			while (r.next()) {

				lvListOfAgents.add(r.getLong("userId"));
			}

			return lvListOfAgents;

		} catch (Exception e) {
			log.exception(e, "getAgents - EXCEPTION ");
			return null;
		} finally {
			odbcAccess.Disconnect();
		}
	}
	
	
	
	
	
	/**
	 * Divides in float, then rounds to two decimals through DecimalFormat("#.00"), whose default
	 * rounding is half-even. For example 10 over 3 gives 3.333..., formatted as "3.33" and parsed
	 * back to 3.33f. A count of 0 or less returns 0 instead of dividing. Values below 1 format
	 * without a leading zero, such as ".50", which Float.valueOf still parses as 0.5.
	 */
	public static float getAverage(long totalTime, long totalItems) {
		
		if(totalItems <= 0) {
			return 0.0f;
		} 
		float lvTotTime = totalTime;
		float lvTotItems = totalItems;
		
		float result = lvTotTime/lvTotItems;
		
		//2 is the no of decimal places you want
		DecimalFormat lvFormat = new DecimalFormat("#.00");

		return Float.valueOf(lvFormat.format(result));
	}
	
	
	/**
	 * Float version of getAverage, with the same zero guard and two-decimal rounding; 7.5 over 2
	 * gives 3.75.
	 */
	public static float getAverageFloat(float totalTime, float totalItems) {
		
		if(totalItems <= 0) {
			return 0.0f;
		} 
		float lvTotTime = totalTime;
		float lvTotItems = totalItems;
		
		float result = lvTotTime/lvTotItems;
		
		//2 is the no of decimal places you want
		DecimalFormat lvFormat = new DecimalFormat("#.00");
		
		float resultValue =Float.valueOf(lvFormat.format(result));

		return resultValue;
	}
	
	/**
	 * Joda months are one-based, 1 to 12, unlike Calendar.MONTH. The month is read in UTC, not in
	 * a tenant zone.
	 */
	public static Integer getCurrentMonthOfYear() {
		DateTimeZone dtz = DateTimeZone.forID("UTC");
		 DateTime date = new DateTime(System.currentTimeMillis(), dtz);
	     return date.getMonthOfYear();
		
	}
	
	/**
	 * Returns the ISO week number within the week-based year, in UTC. Days near a year boundary
	 * can therefore belong to week 1 or to the last week of the neighbouring year.
	 */
	public static Integer getCurrentWeekOfYear() {
		 DateTimeZone dtz = DateTimeZone.forID("UTC");
		 DateTime date = new DateTime(System.currentTimeMillis(), dtz);
		 return date.getWeekOfWeekyear();
		
	}
	
	
	/**
	 * Month is one-based here, as Joda expects. A fixed instant on day 2 at noon is built only to
	 * reach that month's day-of-month field, whose maximum is the month's length: month 2 gives 29
	 * in a leap year and 28 otherwise. DateTimeZone.forID throws for an unknown zone ID, unlike
	 * TimeZone.getTimeZone.
	 */
	public static int getDaysInMonth(int year, int month, String timezone) {
		
		
		
		DateTimeZone dtz = DateTimeZone.forID(timezone);
		
		DateTime date = new DateTime(year, month, 2, 12, 00, dtz);
		
		return date.dayOfMonth().getMaximumValue();
		
	}
	
	/**
	 * The year is read in the given zone, so around midnight at a year's end it can differ from
	 * the UTC year.
	 */
	public static int getCurrentYear(String timezone) {
		DateTimeZone dtz = DateTimeZone.forID(timezone);
		 DateTime date = new DateTime(System.currentTimeMillis(), dtz);
	     return date.getYear();
		
	}
	
	
	/**
	 * Day of month in UTC, 1 to 31.
	 */
	public static Integer getCurrentDayOfMonth() {
		 DateTimeZone dtz = DateTimeZone.forID("UTC");
		 DateTime date = new DateTime(System.currentTimeMillis(), dtz);
		 return date.getDayOfMonth();
		
	}
	
	/**
	 * Hour of day in UTC, 0 to 23.
	 */
	public static Integer getCurrentHourOfDay() {
		 DateTimeZone dtz = DateTimeZone.forID("UTC");
		 DateTime date = new DateTime(System.currentTimeMillis(), dtz);
		 return date.getHourOfDay();
		
	}
	
	
	/**
	 * Sends an HTML mail with an optional file attachment through the given SMTP host and port.
	 * Returns true only after send completes; any exception, including a malformed address, is
	 * logged and gives false. Authentication is set only when a username is supplied.
	 */
	public static boolean sendReportByEmail(String hostName, String toAddresses, String fromAddress, String subject, String body, String filename,
											String attachementDescription, String attachementVirtualName,
											int smtpPort, String smtpUsername, String smtpPassword ) {
		
		LoggerI log = Log4jImp.getInstance();
		try {
			
			MultiPartEmail email = new HtmlEmail();
		    
		    email.setHostName(hostName);
		    email.setSmtpPort(smtpPort);
		    if(smtpUsername != null) {
		    	email.setAuthentication(smtpUsername, smtpPassword);
		    }
		    
		    List<InternetAddress> lvToAddress = new LinkedList<InternetAddress>();
		    // Recipients arrive as one comma-separated string, and each piece becomes its own
		    // InternetAddress, so two comma-separated pieces give two recipients.
		    String[] lvAddressArray = toAddresses.split(",");
		    if(lvAddressArray == null) {
		    	InternetAddress lvInternetAddress = new InternetAddress(toAddresses);
		    	lvToAddress.add(lvInternetAddress);
		    } else {
		    	for(int i=0; i< lvAddressArray.length; i++) {
		    		InternetAddress lvInternetAddress = new InternetAddress(lvAddressArray[i]);
		    		lvToAddress.add(lvInternetAddress);
		    	}
		    }
		    
		    log.debug(" sending email to %s", lvToAddress.toString());
		    email.setTo(lvToAddress);
		   
		    email.setFrom(fromAddress);
		    
		    email.setSubject(subject);
		    
		    // A null or empty body is replaced by a default line so the message has text.
		    if(body == null || body.isEmpty()) {
		    	body = "Please find attached your report";
		    } 
		    email.setMsg(body);
		 
		    // The attachment is read from the filename path and shown to recipients under
		    // attachementVirtualName, with attachementDescription as its description. A null
		    // filename sends the mail without an attachment.
		    if(filename != null) {
			    // add the attachment
			    EmailAttachment attachment = new EmailAttachment();
			    attachment.setPath(filename);
			    attachment.setDisposition(EmailAttachment.ATTACHMENT);
			    attachment.setDescription(attachementDescription);
			    attachment.setName(attachementVirtualName);
	
			    // add the attachment
			    email.attach(attachment);
		    }
		    
		    // send the email
		    
		    email.send();
		    log.debug("SENT!");
		    
			return true;
	
		} catch (Exception e) {
	    	log.exception(e, "EXCEPTION:  sending email");
	    	
	    }
		
		return false;
		
	}
	

	/**
	 * Turns the social, chat and email flags into a code from 1 to 7. Codes 1, 2 and 3 mean a
	 * single medium, 4 social and chat, 5 social and email, 6 chat and email, and 7 all three. A
	 * null object, a missing flag, a flag that cannot be read as an int, or any value other than 0
	 * or 1 falls back to 1.
	 */
	public static int getMediaTypeFromJSON(JSONObject mediaType) {
		
		LoggerI log = Log4jImp.getInstance();
		try {
			
			if(mediaType == null) {
				return 1;
			}
			log.debug("getMediaTypeFromJSON:: [%s]",mediaType.toString());
			int lvSocial = mediaType.getInt("social");
			int lvChat = mediaType.getInt("chat");
			int lvEmail = mediaType.getInt("email");
			
			if (lvSocial == 1 && lvChat == 0 && lvEmail == 0) {
				
				return 1;
				
			} else if (lvSocial == 0 && lvChat == 1 && lvEmail == 0) {
				
				return 2;
				
			} else if (lvSocial == 0 && lvChat == 0 && lvEmail == 1) {
				
				return 3;
				
			} else if (lvSocial == 1 && lvChat == 1 && lvEmail == 0) {
				
				return 4;
				
			} else if (lvSocial == 1 && lvChat == 0 && lvEmail == 1) {
				
				return 5;
				
			} else if (lvSocial == 0 && lvChat == 1 && lvEmail == 1) {
				
				return 6;
				
			} else if (lvSocial == 1 && lvChat == 1 && lvEmail == 1) {
				
				// All flags set and no flag set both give 7. getMediatypeDisplay and the
				// mediaTypeParam methods treat 7 as no media filter.
				return 7;
				
			} else if (lvSocial == 0 && lvChat == 0 && lvEmail == 0) {
				
				return 7;
				
			}  else {
				
				return 1;
			}
			
		} catch (Exception e) {
	    	return 1;
	    	
	    }
	}
	
	
	/**
	 * Label for a code from getMediaTypeFromJSON; 7 and any unknown code read "All".
	 */
	public static String getMediatypeDisplay(int mediaType) {

		switch (mediaType) {
			

			case 1: return " Media: Social ";
			case 3: return " Media: Email ";
			case 2 :  return " Media: Chat ";
			case 4: return " Media: Social & Chat ";
			case 6: return " Media: Chat & Email ";
			case 5: return " Media: Social & Email ";
			default :  return " Media: All ";
			
			
		}
		
	}

	/**
	 * Maps the same codes to a condition on socialitems.mediaType for appending to a WHERE clause.
	 * Code 7 and unknown codes return a single space, adding no condition. Each fragment starts
	 * with AND, so the query must already have a WHERE with at least one term.
	 */
	public static String mediaTypeParam(int mediaType) {

		switch (mediaType) {
			
			 case 1:
				return " AND socialitems.mediaType < 1000 ";
				
			 case 2:
				return " AND (socialitems.mediaType = 1000  OR socialitems.mediaType = 1010) ";

			 case 3:
				return " AND socialitems.mediaType = 2000 ";
			
			 case 4:
				return " AND socialitems.mediaType <= 1010 ";

			 case 5:
				return " AND (socialitems.mediaType < 1000  OR socialitems.mediaType = 2000) ";

			 case 6:
				return " AND socialitems.mediaType >= 1000 ";
				

			
			default: return " ";
			
			
		}
		
	}
	
	
	/**
	 * Same conditions as mediaTypeParam, qualified with the volumeReports table. The three
	 * variants must be changed together when a code's condition changes.
	 */
	public static String mediaTypeParamForVolumeReportsTable(int mediaType) {

		switch (mediaType) {
			
			 case 1:
				return " AND volumeReports.mediaType < 1000 ";
				
			 case 2:
				return " AND (volumeReports.mediaType = 1000  OR volumeReports.mediaType = 1010) ";

			 case 3:
				return " AND volumeReports.mediaType = 2000 ";
			
			 case 4:
				return " AND volumeReports.mediaType <= 1010 ";

			 case 5:
				return " AND (volumeReports.mediaType < 1000  OR volumeReports.mediaType = 2000) ";

			 case 6:
				return " AND volumeReports.mediaType >= 1000 ";
				

			
			default: return " ";
			
			
		}
		
	}
	
	/**
	 * Same conditions again with an unqualified column, for queries over a single table.
	 */
	public static String mediaTypeParamVolumeReports(int mediaType) {

		switch (mediaType) {
			
			 case 1:
				return " AND mediaType < 1000 ";
				
			 case 2:
				return " AND (mediaType = 1000  OR mediaType = 1010) ";

			 case 3:
				return " AND mediaType = 2000 ";
			
			 case 4:
				return " AND mediaType <= 1010 ";

			 case 5:
				return " AND (mediaType < 1000  OR mediaType = 2000) ";

			 case 6:
				return " AND mediaType >= 1000 ";
				

			
			default: return " ";
			
			
		}
		
	}
	
	
	/**
	 * Name for a cluster type code; 1 to 4 are known and any other code reads "Unknown".
	 */
	public static String getClusterType(int type ) {
		
		switch (type) {

			case 1: return "Social";
			case 3: return "Email";
			case 2 :  return "Chat";
			case 4: return "Voice";

			default :  return "Unknown";
			
			
		}
		
	}
	
	

   /**
    * Date-only form MM/dd/yyyy of epoch seconds in the given zone, with a trailing space.
    */
   public static String getSimpleDisplay(Long dateToDisplay,String timezone) {
		
		 Calendar lvCal = Calendar.getInstance(TimeZone.getTimeZone(timezone));
		 Long lvTimeToSet = dateToDisplay * 1000;
		 lvCal.setTimeInMillis(lvTimeToSet);

		 int lvMonth = lvCal.get(Calendar.MONTH)+1;
		 int lvDay = lvCal.get(Calendar.DAY_OF_MONTH);
		 int lvYear = lvCal.get(Calendar.YEAR);

		 String lvDateTimeStr = (lvMonth < 10 ? "0" : "") +  lvMonth + "/"   +  
				 (lvDay < 10 ? "0" :"") + lvDay + "/" 
						 + (lvYear < 10 ? "0" : "")+ lvYear + " " ;
		 
		 return lvDateTimeStr;
		
	}

   /**
    * Returns the length in seconds of one interval of the given DATA_* type. DATA_MONTHLY and
    * unknown codes return 0, so a caller adding this offset moves by nothing for those codes.
    */
   public static int getOffSet(int intervalType) {
	   
	   LoggerI log = Log4jImp.getInstance();
	   log.debug("[getOffSet for interval type %s]",intervalType);
	   try {
		   
			if (intervalType == DATA_INTERVALS_15) {
				
				return Utilities.INTERVAL_15_SECS;
				
			} else if (intervalType == DATA_INTERVALS_30) {
				
				return Utilities.INTERVAL_30_SECS;
				
			} else if (intervalType == DATA_HOURLY) {
				
				return Utilities.INTERVAL_1H_SECS;
				
			} else if (intervalType == DATA_DAILY) {
				
				return Utilities.INTERVAL_1D_SECS;
				
			} else if (intervalType == DATA_WEEKLY) {
				
				return Utilities.INTERVAL_1W_SECS;
			
			} else {
				return 0;
			}
		}  catch (Exception e) {
		    	log.exception(e, "getOffSet exception");
		    	return 0;
		    	
		}
	}


   /**
    * Returns the tenant's name, or "Unknown" when the row is missing or the lookup fails.
    */
   public static String getTenantName(Long tenantId) {
		 //get the name for this tenant!!
       LoggerI log = Log4jImp.getInstance();
       log.debug("getTenantName   Tenant[%s] ",tenantId.toString());
       String lvResult = "Unknown";
       ODBCAccess odbcAccess = new ODBCAccess();

       if (!odbcAccess.ConnectToContext(Reports.mODBCContext))
       {
           return lvResult;	
       }

       try{

           String lvQuery = "SELECT name  FROM tenants WHERE id = ? " ;
           
           // create a prepared statement
           odbcAccess.CreatePrepareStatement(lvQuery);
           odbcAccess.SetField(1,  tenantId);

           ResultSet r = odbcAccess.Select();
           // step through the result set
           if (r.next()) {
           	
           	lvResult = r.getString("name");
           }

           return lvResult;

       } catch (Exception e) {
           log.exception(e, "getProfileName - EXCEPTION ");
           return lvResult;
       } finally {
           odbcAccess.Disconnect();
       }

	}
	
   /**
    * Takes a one-based month, converts it to the zero-based month GregorianCalendar expects, and
    * returns the actual maximum day: month 2 gives 29 in a leap year and 28 otherwise.
    * GregorianCalendar is lenient here, so month 13 rolls into January of the next year rather
    * than failing.
    */
   public static int getLastDayOfMonth(int month, int year) {
	   
	   
	   try {
		    int lvMonth = month - 1;
		    int lvYear = year;
	        Calendar mycal = new GregorianCalendar(lvYear, lvMonth, 1);

		    // Get the number of days in that month
		    return mycal.getActualMaximum(Calendar.DAY_OF_MONTH);
	   } catch (Exception e) {
		   return 1;
	   }
	   
   }
	
   /**
    * MM/dd - HH:mm in the given zone, without the year.
    */
   public static String getDateDisplayNoYear(Long dateToDisplay,String timezone) {
		
		 Calendar lvCal = Calendar.getInstance(TimeZone.getTimeZone(timezone));
		 Long lvTimeToSet = dateToDisplay * 1000;
		 lvCal.setTimeInMillis(lvTimeToSet);

		 int lvMonth = lvCal.get(Calendar.MONTH)+1;
		 int lvDay = lvCal.get(Calendar.DAY_OF_MONTH);

		 int lvHour = lvCal.get(Calendar.HOUR_OF_DAY);
		 int lvMin = lvCal.get(Calendar.MINUTE);

		 String lvDateTimeStr = (lvMonth < 10 ? "0" : "") +  lvMonth + "/"   +  
				 (lvDay < 10 ? "0" :"") + lvDay + " - " 
					    + (lvHour < 10 ? "0" : "") + lvHour + ":" + 
					    (lvMin < 10 ? "0" :"") + lvMin ;
		 
		 return lvDateTimeStr;
		
	}
   
   
   /**
    * Extends the getDateDisplayNoYear shape with seconds and a millisecond part after a comma. The
    * input is whole seconds times 1000, so the millisecond field is 0 and prints as "00".
    */
   public static String getReportRequestTime(Long dateToDisplay,String timezone) {
		
		 Calendar lvCal = Calendar.getInstance(TimeZone.getTimeZone(timezone));
		 Long lvTimeToSet = dateToDisplay * 1000;
		 lvCal.setTimeInMillis(lvTimeToSet);

		 int lvMonth = lvCal.get(Calendar.MONTH)+1;
		 int lvDay = lvCal.get(Calendar.DAY_OF_MONTH);
		 int lvHour = lvCal.get(Calendar.HOUR_OF_DAY);
		 int lvMin = lvCal.get(Calendar.MINUTE);
		 int lvSec = lvCal.get(Calendar.SECOND);
		 int lvMil = lvCal.get(Calendar.MILLISECOND);

		 // The millisecond part is padded only to two digits, so 5 would print as "05" and 500 as
		 // "500".
		 String lvDateTimeStr = (lvMonth < 10 ? "0" : "") +  lvMonth + "/"   +  
				 (lvDay < 10 ? "0" :"") + lvDay + " - " 
					    + (lvHour < 10 ? "0" : "") + lvHour + ":" + 
					    (lvMin < 10 ? "0" :"") + lvMin + ":" + 
					    (lvSec < 10 ? "0" :"") + lvSec  + "," +
					    (lvMil < 10 ? "0" :"") + lvMil;
		 
		 return lvDateTimeStr;
		
	}
   
   
   /**
    * Formats a duration as hours and minutes, rounding the minutes up when any seconds remain. For
    * example 3,661,000 ms is 1 h 1 min 1 s and prints "01 hours, 02 min". Negative input prints
    * "-", and hours are not wrapped at 24.
    */
   public static String  getHoursFromMills(long millis) {
	   
	   if(millis < 0) {
		   return "-";
	   }
	   
	   try {
		   
		   long hours = TimeUnit.MILLISECONDS.toHours(millis);
		   // Minutes and seconds are what remains after removing the larger whole units; TimeUnit
		   // conversions truncate.
		   long mins = TimeUnit.MILLISECONDS.toMinutes(millis) - 
			      TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis));
			long secs = TimeUnit.MILLISECONDS.toSeconds(millis) - 
			      TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis));
			
			if(secs > 0) {
				mins++;
			}
			
			 return String.format("%02d hours, %02d min",
					 hours, mins);
		   
	   } catch(Exception e) {
		   return "-";
	   }
   }
   
/**
 * Same split as getHoursFromMills but without rounding, so 3,661,000 ms prints "01 hours, 01 min,
 * 01 sec". Negative input prints all zeros.
 */
public static String  getHoursMinsAndSecsFromMills(long millis) {
	   
	   if(millis < 0) {
		   return String.format("%02d hours, %02d min, %02d sec",
						   0, 0,0);
	   }
	   
	   try {
		   
		   long hours = TimeUnit.MILLISECONDS.toHours(millis);
		   long mins = TimeUnit.MILLISECONDS.toMinutes(millis) - 
			      TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis));
			long secs = TimeUnit.MILLISECONDS.toSeconds(millis) - 
			      TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis));
			
			
			 return String.format("%02d hours, %02d min, %02d sec",
					 hours, mins,secs);
		   
	   } catch(Exception e) {
		   
		   return String.format("%02d hours, %02d min, %02d sec",
				   0, 0,0);
	}
   }

/**
 * Joins the map's non-null keys into a quoted list for an SQL IN clause, such as 'a1','b7'. An
 * empty map gives an empty string, and the order follows the map's iteration.
 */
public static String getListOfItemsIds(Map<String,Item> items) {
	   
	   String lvRes = "";
	   for(Entry<String, Item> item : items.entrySet()) {
			if(item.getKey() == null) {
				continue;
			} 
			// Doubling single quotes keeps a quote inside its literal, so ab'c becomes 'ab''c'.
			String lvKey = item.getKey().replace("'", "''");
			if(lvRes.isEmpty()) {
				lvRes =  "'" + lvKey + "'";
			} else {
				lvRes = lvRes + ",'" +  lvKey + "'";
			}
			

		}
   
   return lvRes;
   
}

	/**
	 * Collects the non-null keys in one fixed order. Callers use this single list both to count
	 * placeholders and to bind values, so the two stay aligned.
	 */
	private static List<String> getItemKeys(Map<String,Item> items) {
		List<String> lvKeys = new LinkedList<String>();
		for(String key : items.keySet()) {
			if(key != null) {
				lvKeys.add(key);
			}
		}
		return lvKeys;
	}

	/**
	 * Comma-separated question marks for an IN clause: 3 gives "?,?,?" and 0 gives an empty
	 * string.
	 */
	private static String getPlaceholders(int count) {
		StringBuilder lvRes = new StringBuilder();
		for(int i = 0; i < count; i++) {
			if(i > 0) {
				lvRes.append(",");
			}
			lvRes.append("?");
		}
		return lvRes.toString();
	}



	/**
	 * Counts items whose sentiment is exactly 1.0. Entries with null values are skipped, and any
	 * other sentiment value is not counted.
	 */
	public static int getPositive(Map<String,Item> items) {
		int positive = 0;
		for(Entry<String, Item> item : items.entrySet()) {
			if(item.getValue() == null) {
				continue;
			}
			if(item.getValue().getSentiment() == 1.0) {
				positive++;
			}
		}
		return positive;
	}
	
	/**
	 * Counts items whose sentiment is exactly -1.0, skipping null values.
	 */
	public static int getNegative(Map<String,Item> items) {
		int negative = 0;
		for(Entry<String, Item> item : items.entrySet()) {
			if(item.getValue() == null) {
				continue;
			}
			if(item.getValue().getSentiment() == -1.0) {
				negative++;
			}
		}
		return negative;
	}
	
	/**
	 * List form of getPositive, matching 1.0 exactly.
	 */
	public static int getPositiveFromList(List<Item> items) {
		int positive = 0;
		for(Item item : items) {
			if(item.getSentiment() == 1.0) {
				positive++;
			}
		}
		return positive;
	}
	
	public static int getNegativeFromList(List<Item> items) {
		int negative = 0;
		for(Item item : items) {
			if(item.getSentiment() == -1.0) {
				negative++;
			}
		}
		return negative;
	}
	
	/**
	 * Any spam score above 0.0 counts as spam.
	 */
	public static int getSpamItemsFromList(List<Item> items) {
		int spam = 0;
		for(Item item : items) {
			if(item.getSpam() > 0.0) {
				spam++;
			}
		}
		return spam;
	}
	

	/**
	 * Keeps only the items that have at least one row in itemsAttributes matching one of the given
	 * attribute id and value pairs. The returned map holds the same Item objects as the input. If
	 * the connection fails or the query throws, the input map is returned unfiltered.
	 */
	public static Map<String,Item> loadAttributesDEB(Map<String,Item> items, JSONArray attributes) {
		
		LoggerI log = Log4jImp.getInstance();
		Map<String,Item> lvRes = new HashMap<String,Item>();
		
		log.debug("");
		if(attributes == null) {
			log.debug("attr is null!!!!");
		}
		ODBCAccess odbcAccess = new ODBCAccess();
		if (!odbcAccess.ConnectToContext(Reports.mODBCContext))
		{
			return items;	
		}
		log.debug(" Utilities::LoadAttributes()");
		// A null attributes array is logged as "null".
		log.debug("  total items %s, attributes %s" , items.size(), String.valueOf(attributes));
		try {

			// The bind order must match the query text: first the item keys for the IN list, then
			// two values per attribute in array order for the getAttributesParams fragment. With 2
			// items and 3 attributes the statement takes 2 + 6 = 8 values.
			List<String> itemKeys = getItemKeys(items);
			String lvQuery = "SELECT * FROM itemsAttributes WHERE itemId IN (" + getPlaceholders(itemKeys.size()) + ") " ;
			lvQuery = lvQuery + getAttributesParams(attributes);
			// create a prepared statement
			odbcAccess.CreatePrepareStatement(lvQuery);
			int fieldCount = 1;
			for(String itemKey : itemKeys) {
				odbcAccess.SetField(fieldCount++, itemKey);
			}
			int size = attributes.length();
			for(int i = 0; i < size; i++) {
				
				// Value ids are read with the key valueId here, as in getAttributesDisplay.
				odbcAccess.SetField(fieldCount++, attributes.getJSONObject(i).getString("attributeId"));
				odbcAccess.SetField(fieldCount++, attributes.getJSONObject(i).getString("valueId"));
			}
			
			log.debug("  loadAttributes - query [%s]", lvQuery);
			ResultSet r = odbcAccess.Select();
			while (r.next()) {
				try{
					String lvItemId = r.getString("itemId");
					
					// An item id comes back once per matching attribute row, and putting it into
					// the map again collapses the duplicates.
					Item lvItem = items.get(lvItemId);
					if(lvItem != null) {
						lvRes.put(lvItemId, lvItem );
					}
					
				} catch (Exception e) {
					
					log.debug("EXCEPTION loadAttributes parsing one item");
				}

			}
			log.debug("");
			log.debug("  Total Attr Items %s", lvRes.size());
			log.debug("");
			return lvRes;
			

		} catch (Exception e) {
				log.exception(e, "EXCEPTION loadAttributes()");

		} finally {
			odbcAccess.Disconnect();
		}

	 
		log.debug("");
		return items;
	}
	
	/**
	 * Keeps the entries of items whose key also appears in attributes. For the attributes report,
	 * the Item from the attributes map is kept, carrying the attribute id and value; otherwise the
	 * original Item from items is kept.
	 */
	public static Map<String,Item> loadItemsWithAttributes(Map<String,Item> items, Map<String,Item> attributes, boolean forAttributesReport) {
		Map<String,Item> lvRes = new HashMap<String,Item>();
		for(Entry<String, Item> item : items.entrySet()) {
			if(attributes.containsKey(item.getKey())) {
				if(forAttributesReport) {
					Item lvItemWithAttr = attributes.get(item.getKey());
					lvRes.put(item.getKey(), lvItemWithAttr);
				} else {
					lvRes.put(item.getKey(), item.getValue());
				}
			}
		}
		
		return lvRes;
	}
	
	/**
	 * Loads each item carrying one of the given attribute pairs as a new Item holding only the id,
	 * attribute id and attribute value, keyed by item id. tenantId is only logged. A null array, a
	 * failed connection or a query error returns null.
	 */
	public static Map<String,Item> loadAttributes(long tenantId, JSONArray attributes) {

		LoggerI log = Log4jImp.getInstance();

		if(attributes == null) {
			return null;
		}

		Map<String,Item> lvRes = new HashMap<String,Item>();

		log.debug("");
		ODBCAccess odbcAccess = new ODBCAccess();
		if (!odbcAccess.ConnectToContext(Reports.mODBCContext))
		{
			return null;	
		}
		log.debug("Utilities::LoadAttributes()");
		log.debug("  tenantId %s, attributes %s" , tenantId, attributes.toString());
		try {

			// "WHERE 1 = 1" gives the AND-led fragment from getAttributesParams a term to attach
			// to. An empty array makes that fragment empty, and the query then reads every row of
			// itemsAttributes.
			String lvQuery = "SELECT * FROM itemsAttributes WHERE 1 = 1 " ;
			lvQuery = lvQuery + getAttributesParams(attributes);
			// create a prepared statement
			odbcAccess.CreatePrepareStatement(lvQuery);
			int fieldCount = 1;
			int size = attributes.length();
			for(int i = 0; i < size; i++) {
				
				odbcAccess.SetField(fieldCount++, attributes.getJSONObject(i).getString("attributeId"));
				odbcAccess.SetField(fieldCount++, attributes.getJSONObject(i).getString("valueId"));
			}
			
			log.debug("  loadAttributes - query [%s]", lvQuery);
			ResultSet r = odbcAccess.Select();
			long lvQueryTime = System.currentTimeMillis();
			while (r.next()) {
				try{
					// When one item matches several pairs, each later row replaces the earlier
					// Item, so the item keeps the last attribute the database returned.
					String lvItemId = r.getString("itemId");
					Item lvItem = new Item();
					lvItem.setId(lvItemId);
					lvItem.setAttrId(r.getString("attributeId"));
					lvItem.setAttrValue(r.getString("attributeValue"));
					if(lvItem != null) {
						lvRes.put(lvItemId, lvItem );
					}

				} catch (Exception e) {


					log.debug("EXCEPTION loadAttributes parsing one item");
				}

			}
			log.debug("Total Attr Items %s, queryTime %s mills", lvRes.size(), (System.currentTimeMillis() - lvQueryTime));
			log.debug("");
			return lvRes;

		} catch (Exception e) {
			log.exception(e, "EXCEPTION loadAttributes()");
			return null;
		} finally {
			odbcAccess.Disconnect();
		}

	} 
	


	/**
	 * Loads the itemsAttributes rows for one attribute id, with no tenant filter, as item id to
	 * Item with that attribute's value. Returns null on connection or query failure. An item with
	 * several rows keeps the last.
	 */
	public static Map<String,Item> loadAttributesForCox(String attributeId) {

		LoggerI log = Log4jImp.getInstance();


		Map<String,Item> lvRes = new HashMap<String,Item>();

		log.debug("");
		ODBCAccess odbcAccess = new ODBCAccess();
		if (!odbcAccess.ConnectToContext(Reports.mODBCContext))
		{
			return null;	
		}
		log.debug(" Utilities::loadAttributesForCox()");
		
		try {

			String lvQuery = "SELECT * FROM itemsAttributes WHERE attributeId = ? " ;

			// create a prepared statement
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, attributeId);
			
			
			log.debug("  loadAttributes - query [%s]", lvQuery);
			ResultSet r = odbcAccess.Select();
			while (r.next()) {
				try{
					String lvItemId = r.getString("itemId");
					Item lvItem = new Item();
					lvItem.setId(lvItemId);
					lvItem.setAttrId(r.getString("attributeId"));
					lvItem.setAttrValue(r.getString("attributeValue"));
					if(lvItem != null) {
						lvRes.put(lvItemId, lvItem );
					}

				} catch (Exception e) {


					log.debug("EXCEPTION loadAttributesForCox parsing one item");
				}

			}
			log.debug("");
			log.debug("Total Attr Items %s", lvRes.size());
			log.debug("");
			return lvRes;

		} catch (Exception e) {
			log.exception(e, "EXCEPTION loadAttributesForCox()");
			return null;
		} finally {
			odbcAccess.Disconnect();
		}

	} 
	
	
	/**
	 * Lists profile names for a filter array, such as " Profiles:  A, B". Null, empty, or a
	 * negative first element means no filter and reads "All"; only the first element is tested.
	 * Any error while building the names gives an empty string.
	 */
	public static String getProfileDisplayForFilterProfiles(JSONArray filterProfiles) {
		String lvResponse;
		try {
			if(filterProfiles == null || filterProfiles.length() <= 0 || filterProfiles.getLong(0) < 0) {
				lvResponse = " Profiles:  All";
			} else {
				try {
					lvResponse = " Profiles:  ";
					for(int i = 0; i < filterProfiles.length(); i++) {
						
						lvResponse = lvResponse + getProfileName(filterProfiles.getLong(i)) + ", ";
					}
					// drop the trailing ", "
					lvResponse = lvResponse.substring(0, lvResponse.length() - 2 );
				} catch(Exception e) {
					lvResponse = "";
				}
			}
		} catch (JSONException e) {
			lvResponse = " Profiles:  All";
		}

		return lvResponse;
	}

	/**
	 * Each element is passed through getGroupDisplay, so each piece carries its own label. One
	 * group gives " Groups:   Group:  " followed by its name, and a 0 element adds " Groups:  All"
	 * inside the list.
	 */
	public static String getGroupDisplayFroFilterGroups(JSONArray filterGroups) {
		String lvResponse;
		try {
			if(filterGroups == null || filterGroups.length() <= 0 || filterGroups.getLong(0) < 0 ) {
				lvResponse = " Groups:  All"; 
			} else {
				try {
					lvResponse = " Groups:  ";
					for(int i = 0; i < filterGroups.length(); i++) {
						
						lvResponse = lvResponse + getGroupDisplay(filterGroups.getLong(i)) + ", ";
					}
					// drop the trailing ", "
					lvResponse = lvResponse.substring(0, lvResponse.length() - 2 );
				} catch(Exception e) {
					lvResponse = "";
				}
				
			}
		} catch (JSONException e) {
			lvResponse = " Groups:  All"; 
		}
		
		return lvResponse;
	}
	

	/**
	 * Same scheme with getClusterDisplay, so each entry repeats the " Cluster: " label before its
	 * name.
	 */
	public static String getClusterDisplayForFilterClusters(JSONArray filterCluster) {

		String lvResponse;
		try {
			if(filterCluster == null || filterCluster.length() <= 0 || filterCluster.getLong(0) < 0 ) {
				lvResponse = " Clusters:  All"; 
			} else {
				try {
					lvResponse = " Clusters:  ";
					for(int i = 0; i < filterCluster.length(); i++) {
						
						lvResponse = lvResponse + getClusterDisplay(filterCluster.getLong(i)) + ", ";
					}
					// drop the trailing ", "
					lvResponse = lvResponse.substring(0, lvResponse.length() - 2 );
				} catch(Exception e) {
					lvResponse = "";
				}
				
			}
		} catch (JSONException e) {
			lvResponse = " Clusters:  All"; 
		}
		return lvResponse;
	}

	/**
	 * Returns value id to display text for one attribute of the tenant, or null on connection or
	 * query failure. The query aliases the columns as value and id, and the loop reads them under
	 * those names.
	 */
	public static Map<String,String> loadAttributesValuesFromId(long tenantId, String attributeId) {

		LoggerI log = Log4jImp.getInstance();


		Map<String,String> lvRes = new HashMap<String,String>();

		log.debug("");
		log.debug("loading values for tenant %s attid %s",tenantId, attributeId);
		ODBCAccess odbcAccess = new ODBCAccess();
		if (!odbcAccess.ConnectToContext(Reports.mODBCContext))
		{
			return null;	
		}
		log.debug(" Utilities::loadAttributesValuesFromId()");
		
		try {

			String lvQuery = "SELECT attributevalue AS value, attvalueId AS id FROM attributesvalues WHERE tenantid = ? AND attid = ? " ;

			// create a prepared statement
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, Long.valueOf(tenantId));
			odbcAccess.SetField(2, attributeId);
			
			
			log.debug("  loadAttributesValuesFromId - query [%s]", lvQuery);
			ResultSet r = odbcAccess.Select();
			while (r.next()) {
				try{
					String id = r.getString("id");
					String value = r.getString("value");
					
					lvRes.put(id, value);
					

				} catch (Exception e) {


					log.debug("EXCEPTION loadAttributesValuesFromId parsing one item");
				}

			}
			log.debug("");
			log.debug("Total values found %s", lvRes.size());
			log.debug("");
			return lvRes;

		} catch (Exception e) {
			log.exception(e, "EXCEPTION loadAttributesForCox()");
			return null;
		} finally {
			odbcAccess.Disconnect();
		}

	} 
	
	
	/**
	 * Fetches every attribute row of the given items and keeps only those whose attributeId equals
	 * pAttributeId, ignoring case, keyed by item id. Null or empty items, a map whose keys are all
	 * null, a failed connection and a query error all return null.
	 */
	public static Map<String,Item> loadAttributesForCoxByItems(Map<String,Item> items, String pAttributeId) {
		LoggerI log = Log4jImp.getInstance();
		
		Map<String,Item> lvRes = new HashMap<String,Item>();
		
		log.debug("");
		if(items == null || items.isEmpty()) {
			return null;
		}
		ODBCAccess odbcAccess = new ODBCAccess();
		if (!odbcAccess.ConnectToContext(Reports.mODBCContext))
		{
			return null;	
		}
		log.debug(" Utilities::loadAttributesForCoxByItems()");
		
		List<String> itemKeys = getItemKeys(items);
		
		if(itemKeys.isEmpty()) {
			return null;
		}
		

		try{

			String lvQuery = "SELECT * FROM itemsAttributes WHERE itemId IN ("+ getPlaceholders(itemKeys.size()) +")   "  ;

			// create a prepareStatement
			odbcAccess.CreatePrepareStatement(lvQuery);
			int fieldCount = 1;
			for(String itemKey : itemKeys) {
				odbcAccess.SetField(fieldCount++, itemKey);
			}
			
			long lvQueryTime = System.currentTimeMillis();

			log.debug("  loadAttributesForCoxByItems - query [%s]", lvQuery);
			ResultSet r = odbcAccess.Select();
			while (r.next()) {
				try{
					
					// The attribute filter runs in Java, not in SQL, so the query returns all
					// attribute rows of the items. A row with a null attributeId throws here, is
					// logged, and is skipped.
					if(!r.getString("attributeId").equalsIgnoreCase(pAttributeId)) {
						continue;
					}
					String lvItemId = r.getString("itemId");
					Item lvItem = new Item();
					lvItem.setId(lvItemId);
					lvItem.setAttrId(r.getString("attributeId"));
					lvItem.setAttrValue(r.getString("attributeValue"));
					if(lvItem != null) {
						lvRes.put(lvItemId, lvItem );
					}

				} catch (Exception e) {


					log.debug("EXCEPTION loadAttributesForCoxByItems parsing one item");
				}

			}
			log.debug("   loadAttributesForCoxByItems() total Attr Items %s, queryTime %s mills", lvRes.size(), (System.currentTimeMillis() - lvQueryTime));
			log.debug("");
			return lvRes;

		} catch (Exception e) {
			log.exception(e, "EXCEPTION loadAttributesForCoxByItems()");
			return null;
		} finally {
			odbcAccess.Disconnect();
		}

	}

	/**
	 * Builds the profile condition for the given table alias, without a leading AND. With no
	 * filter (null, empty, or a first element of 0 or less) it is "table.profileId > ?" and the
	 * caller binds one value. Otherwise it is "( 1 = 2 OR table.profileId = ? ... )" with one
	 * placeholder per element, bound in array order.
	 */
	public static String filterProfiles(JSONArray filterProfiles, String table) {

		String lvRes = " ";

		try {
			if(filterProfiles == null || filterProfiles.length() <= 0 || filterProfiles.getLong(0) <= 0) {
				
				lvRes += " " + table + ".profileId > ? ";
				
			} else {
				
				lvRes += "( 1 = 2";
				for(int i = 0; i < filterProfiles.length(); i++) {
					lvRes += " OR " + table +".profileId = ? ";
				}
				lvRes += " ) ";
			}
			
		} catch (JSONException e) {
		}
			
		return lvRes;
	}
	
	/**
	 * Builds a list of plain numbers such as "(3, 5)" from the filter. With no filter, tested as
	 * in filterProfiles, it returns "()". A JSON error stops the loop and returns what was built
	 * so far.
	 */
	public static String getProfilesFromFilterProfiles(JSONArray filterProfiles) {

		String lvRes = "";
		
		try {
			if(filterProfiles != null && filterProfiles.length() > 0 && filterProfiles.getLong(0) > 0) {
				for(int i = 0; i < filterProfiles.length(); i++) {
					if(lvRes.isEmpty()) {
						lvRes += filterProfiles.getLong(i); 
					} else {
						lvRes += ", " + filterProfiles.getLong(i);
					}
				}
			} 
		} catch (JSONException e) {
			
		}

		return "(" +lvRes + ")";
	}
	
	/**
	 * Same as getProfilesFromFilterProfiles, for group ids.
	 */
	public static String getGroupsFromFilterGroups(JSONArray filterGroups) {

		String lvRes = "";
		
		try {
			if(filterGroups != null && filterGroups.length() > 0 && filterGroups.getLong(0) > 0) {
				for(int i = 0; i < filterGroups.length(); i++) {
					if(lvRes.isEmpty()) {
						lvRes += filterGroups.getLong(i); 
					} else {
						lvRes += ", " + filterGroups.getLong(i);
					}
				}
			} 
		} catch (JSONException e) {
			
		}

		return "(" +lvRes + ")";
	}
	
	
	/**
	 * Maps each cluster id to itself so callers can test membership with containsKey. Null or
	 * empty input gives an empty map, and an error keeps the ids read before it.
	 */
	public static HashMap<Long,Long> mapOfClusters(JSONArray filterClusters) {
		
		HashMap<Long,Long> mapOfFilterClusters = new HashMap<Long,Long>();
		try {
			if(filterClusters != null && filterClusters.length() > 0) {
				for(int i = 0; i < filterClusters.length(); i++) {
					Long cluster = filterClusters.getLong(i);
					mapOfFilterClusters.put(cluster, cluster);
				}
			} 
		} catch (Exception e) {
			
		}
		return mapOfFilterClusters;
		
	}
	
	/**
	 * Formats epoch seconds as "Www, dd Mon yyyy HH:mm" in the given zone. getMonthdisplay
	 * receives lvMonth - 1 because it expects the zero-based month that was shifted up above.
	 */
	public static String onBrandTenantReportTimeStamp(Long dateToDisplay,String timezone) {
		
		 Calendar lvCal = Calendar.getInstance(TimeZone.getTimeZone(timezone));
		 Long lvTimeToSet = dateToDisplay * 1000;
		 lvCal.setTimeInMillis(lvTimeToSet);

		 String dayOfWeek = getWeekDayDisplay(lvCal.get(Calendar.DAY_OF_WEEK));
		 int lvYear = lvCal.get(Calendar.YEAR);
		 int lvMonth = lvCal.get(Calendar.MONTH)+ 1;
		 int lvDay = lvCal.get(Calendar.DAY_OF_MONTH);

		 int lvHour = lvCal.get(Calendar.HOUR_OF_DAY);
		 int lvMin = lvCal.get(Calendar.MINUTE);

		 String lvRes = dayOfWeek  + ", "   +  
				 (lvDay < 10 ? "0" :"") + lvDay + " " 
						 + getMonthdisplay(lvMonth - 1) + " "  + lvYear + " " +
					    (lvHour < 10 ? "0" : "") + lvHour + ":" + 
					    (lvMin < 10 ? "0" :"") + lvMin ;
		 
		 return lvRes;
		
	}
	
	/**
	 * Year-first yyyy/MM/dd form of epoch seconds in the given zone.
	 */
	public static String onBrandTenantReportDate(Long dateToDisplay,String timezone) {
		
		 Calendar lvCal = Calendar.getInstance(TimeZone.getTimeZone(timezone));
		 Long lvTimeToSet = dateToDisplay * 1000;
		 lvCal.setTimeInMillis(lvTimeToSet);
		 
		 int lvYear = lvCal.get(Calendar.YEAR);
		 int lvMonth = lvCal.get(Calendar.MONTH)+ 1;
		 int lvDay = lvCal.get(Calendar.DAY_OF_MONTH);

		 String lvDateTimeStr =  lvYear + "/" + (lvMonth < 10 ? "0" : "") +  lvMonth + "/"   +  
				 (lvDay < 10 ? "0" :"") + lvDay;
		 
		 return lvDateTimeStr;
		
	}
	
	

	/**
	 * HH:mm:ss of epoch seconds in the given zone.
	 */
	public static String onBrandTenantReportHour(Long dateToDisplay,String timezone) {
		
		 Calendar lvCal = Calendar.getInstance(TimeZone.getTimeZone(timezone));
		 Long lvTimeToSet = dateToDisplay * 1000;
		 lvCal.setTimeInMillis(lvTimeToSet);

		 int lvHour = lvCal.get(Calendar.HOUR_OF_DAY);
		 int lvMin = lvCal.get(Calendar.MINUTE);
		 int lvSec = lvCal.get(Calendar.SECOND);

		 String lvDateTimeStr =  (lvHour < 10 ? "0" : "") + lvHour + ":" + 
					    (lvMin < 10 ? "0" :"") + lvMin  + ":" + 
					    (lvSec < 10 ? "0" :"") + lvSec  ;
		 
		 return lvDateTimeStr;
	}
	
	
	 /**
	  * Formats a duration as HH:mm:ss without wrapping the hours, so 90,000,000 ms is 25 hours and
	  * prints "25:00:00". Negative input prints "00:00:00".
	  */
	 public static String onBrandTenantReportTime(long millis) {
		   
		   if(millis < 0) {
			   return String.format("%02d:%02d:%02d",
							   0, 0,0);
		   }
		   
		   try {
			   
			   long hours = TimeUnit.MILLISECONDS.toHours(millis);
			   long mins = TimeUnit.MILLISECONDS.toMinutes(millis) - 
				      TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis));
				long secs = TimeUnit.MILLISECONDS.toSeconds(millis) - 
				      TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis));
				
				
				 return String.format("%02d:%02d:%02d",
						 hours, mins,secs);
			   
		   } catch(Exception e) {
			   
			   return String.format("%02d:%02d:%02d",
					   0, 0,0);
		}
	   }
	 
	 
	 /**
	  * Takes epoch seconds and returns the epoch second of the last moment of that local day in
	  * timeZone. The millisecond value 999 is dropped by the division, so the result falls on
	  * 23:59:59. An unknown zone ID falls back to GMT, and any error returns 0.
	  */
	 public static long getEndOfDay(long sd, String timeZone) {
		 try {
			 
			 Calendar calendar = Calendar.getInstance();
			 calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
			 calendar.setTimeInMillis(sd*1000);
			 // Writes the starting instant to standard output on each call, outside the logger.
			 System.out.println(calendar.getTime());
			 calendar.set(Calendar.HOUR_OF_DAY,23);
			 calendar.set(Calendar.MINUTE,59);
			 calendar.set(Calendar.SECOND,59);
			 calendar.set(Calendar.MILLISECOND,999);
			return calendar.getTimeInMillis()/1000;
			 
		 } catch(Exception e) {
			 return 0;
		 }
		 
	 }
	 

}
