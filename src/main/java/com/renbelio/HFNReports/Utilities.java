/*
 * Static helpers for report generation. They turn filter values (profiles, groups, clusters,
 * attributes, media type, data interval) into header labels and into SQL fragments with
 * placeholders, and they format epoch-second timestamps and durations for a given time-zone ID.
 * Name lookups open a connection through ODBCAccessFactory in try-with-resources, prepare, bind
 * with SetField and read with Select. Most lookups by id pass each row's tenantId to TenantContext
 * before using it. SQL builders and the code that binds them must agree on placeholder count and
 * order, as getAttributesParams and loadAttributes do. Most methods catch their errors and return
 * a fallback such as "Unknown", "", 0 or null instead of throwing.
 */
package com.renbelio.HFNReports;

import com.syratec.db.ODBCAccessFactory;
import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.Request;

public class Utilities {
    /**
     * Only getRequestAttributeValueWithFallback uses this field; the other methods that log
     * declare a local logger of the same name, which shadows it.
     */
    private static final LoggerI log = Log4jImp.getInstance();

    /**
     * Built once, when the class is first initialized, from the base client URL that
     * AutomatedReports returns at that moment; a later change to that URL is not reflected here.
     */
    static String TREND_UP = AutomatedReports.getInstance().getBaseClient_url() + "/SCIMDATA/dashboards/trendUp.png";
    static String TREND_DOWN = AutomatedReports.getInstance().getBaseClient_url() + "/SCIMDATA/dashboards/trendDown.png";


    /**
     * Interval-type codes switched on by getDataIntervalDisplay and getOffSet; DATA_MONTHLY has a
     * label there but no fixed offset, so getOffSet returns 0 for it.
     */
    static final int DATA_INTERVALS_15 = 1;
    static final int DATA_INTERVALS_30 = 2;
    static final int DATA_HOURLY = 3;
    static final int DATA_DAILY = 4;
    static final int DATA_WEEKLY = 5;
    static final int DATA_MONTHLY = 6;

    /**
     * Interval lengths in seconds, e.g. 15 * 60 = 900 and the weekly value 7 * 24 * 3600 = 604800,
     * returned by getOffSet per interval code.
     */
    public static final int INTERVAL_15_SECS = 15 * 60;
    public static final int INTERVAL_30_SECS = 30 * 60;
    public static final int INTERVAL_1H_SECS = 60 * 60;
    public static final int INTERVAL_1D_SECS = 24 * 60 * 60;
    public static final int INTERVAL_1W_SECS = 7 * 24 * 60 * 60;


    /**
     * Takes a zero-based month as Calendar.MONTH yields it, so 0 gives "Jan" and 11 gives "Dec";
     * any value outside 0..11 falls through to "".
     */
    public static String getMonthdisplay(int month){
        switch (month) {
            case 0: return "Jan";
            case 1: return "Feb";
            case 2: return "Mar";
            case 3: return "Apr";
            case 4: return"May";
            case 5: return "Jun";
            case 6: return "Jul";
            case 7: return "Aug";
            case 8: return "Sep";
            case 9: return "Oct";
            case 10: return "Nov";
            case 11: return "Dec";
        }
        return "";
    }

    /**
     * A profile id of zero or below means no profile filter; otherwise the name comes from
     * getProfileName, so a failed or missing lookup shows as "Unknown". A null id fails on
     * unboxing with NullPointerException.
     */
    public static String getProfileDisplay(Long tenantId,Long filterProfileId) {
        String lvResponse;
        if (filterProfileId <= 0) {
            lvResponse = " Profiles:  All";
        }
        else {
            lvResponse = " Profile:  "  + getProfileName(tenantId,filterProfileId);
        }
        return lvResponse;
    }

    /**
     * Argument order is group then tenant, the reverse of getProfileDisplay and of getGroupName,
     * which this calls with (tenantId, filterGroupId).
     */
    public static String getGroupDisplay(Long filterGroupId,Long tenantId) {
        String lvResponse;
        if (filterGroupId <= 0) {
            lvResponse = " Groups:  All";
        }
        else {
            lvResponse = " Group:  "  +  getGroupName(tenantId,filterGroupId);
        }
        return lvResponse;
    }


    /**
     * Any code not listed, including 0, gets the 30-minute label, the same as DATA_INTERVALS_30.
     */
    public static String getDataIntervalDisplay(int filterDataIntervals) {
        String lvResponse = " Intervals: ";
        switch (filterDataIntervals) {
            case DATA_INTERVALS_15 :  return lvResponse +  " 15 minutes ";
            case DATA_INTERVALS_30 :  return lvResponse +  " 30 minutes ";
            case DATA_HOURLY :        return lvResponse +  " Hourly ";
            case DATA_DAILY :         return lvResponse +  " Daily ";
            case DATA_WEEKLY :        return lvResponse +  " Weekly ";
            case DATA_MONTHLY :       return lvResponse +  " Monthly ";
            default:                  return lvResponse +  " 30 minutes ";

        }

    }

    /**
     * getCluster returns null when the cluster is missing or the lookup fails, and string
     * concatenation then prints " Cluster: null".
     */
    public static String getClusterDisplay(Long filterClusterId,Long tenantId) {
        String lvResponse;
        if (filterClusterId <= 0) {
            lvResponse = " Clusters: All";
        }
        else {
            lvResponse = " Cluster: "  +  getCluster(filterClusterId,tenantId);
        }
        return lvResponse;
    }

    /**
     * Each element must be an object with string keys "attributeId" and "valueId", and the names
     * are joined with " and ", e.g. two elements give " Attributes: <name1> and <name2>". A null
     * array means "All", an empty array yields just " Attributes:", and any exception (a missing
     * key, for instance) blanks the whole label to "".
     */
    public static String getAttributesDisplay(JSONArray filterAttributes,Long tenantId) {
        if (filterAttributes == null) {
            return " Attributes: All";
        }
        String lvResponse = " Attributes:";
        try {
            int size = filterAttributes.length();
            for (int i = 0; i < size; i++) {
                String tmp;
                if (i > 0) {
                    tmp = " and ";
                }
                else {
                    tmp = " ";
                }
                tmp +=  (getAttributeName(tenantId,
                        filterAttributes.getJSONObject(i).getString("attributeId"),
                        filterAttributes.getJSONObject(i).getString("valueId")));

                lvResponse += tmp;
            }
        } catch (Exception e) {
            lvResponse = "";
        }

        return lvResponse;
    }



    /**
     * Prefixes the MM/dd/yyyy HH:mm text from getDateDisplay with its label; getStartDateDisplay
     * does the same for the start bound.
     */
    public static String getEndDateDisplay(Long endDate,String timezone) {
        return " End Date: " + getDateDisplay(endDate,timezone);

    }

    /**
     * The input is epoch seconds, multiplied by 1000 for Calendar. TimeZone.getTimeZone maps an
     * unrecognised ID to GMT instead of failing. Output is MM/dd/yyyy HH:mm on a 24-hour clock,
     * each field zero-padded to two digits, so 9:05 in month 7 on day 3 prints as "07/03/<year>
     * 09:05".
     */
    public static String getDateDisplay(Long dateToDisplay,String timezone)  {
        Calendar lvCal = Calendar.getInstance(TimeZone.getTimeZone(timezone));
        Long lvTimeToSet = dateToDisplay * 1000;
        lvCal.setTimeInMillis(lvTimeToSet);
        // Calendar.MONTH is zero-based, hence the + 1 before printing.
        int lvMonth = (lvCal.get(Calendar.MONTH) + 1);
        int lvDay = (lvCal.get(Calendar.DAY_OF_MONTH));
        int lvYear = (lvCal.get(Calendar.YEAR));
        int lvHour = (lvCal.get(Calendar.HOUR_OF_DAY));
        int lvMin = (lvCal.get(Calendar.MINUTE));

        String lvDateTimeStr = (lvMonth < 10 ? "0" : "") + lvMonth + "/" +
                (lvDay < 10 ? "0" : "") + lvDay + "/" +
                (lvYear < 10 ? "0" : "") + lvYear + " " +
                (lvHour < 10 ? "0" : "") + lvHour + ":" +
                (lvMin < 10 ? "0" : "") + lvMin;

        return lvDateTimeStr;
    }

    public static String getStartDateDisplay(Long startDate,String timezone) {
        return " Start Date: " + getDateDisplay(startDate,timezone);

    }

    /**
     * Integer division splits the seconds: 3725 gives 1 hour, remainder 125, then 2 minutes and 5
     * seconds, so "01:02:05". From 100 hours (360000 seconds) up it switches to whole days with
     * hours truncated, e.g. 400000 seconds is 111 hours and prints "4 days".
     */
    public static String formatIntoHHMMSS(int secsIn,boolean withLabel)   {

        int hours = secsIn / 3600,
                remainder = secsIn % 3600,
                minutes = remainder / 60,
                seconds = remainder % 60;

        if (hours > 99) {
            int days = hours / 24;
            if (withLabel) {
                return "" + days + " days";
            }
            return "" + days;
        }


        String lvResult = (hours < 10 ? "0" : "") + hours + ":" +
                (minutes < 10 ? "0" : "") + minutes + ":" +
                (seconds < 10 ? "0" : "") + seconds;

        if (withLabel) {
            lvResult += " (hh:mm:ss)";
        }

        return  lvResult;

    }

    /**
     * Hours are folded back into the minute count, so the result is total minutes and seconds
     * joined by a dot, not a decimal fraction: 3725 gives 62 minutes and 5 seconds, printed
     * "62.05".
     */
    public static String formatIntoMMSS(long secsIn)   {

        long hours = secsIn / 3600,
                remainder = secsIn % 3600,
                minutes = remainder / 60 + hours * 60,
                seconds = remainder % 60;

        return  minutes +
                "." + (seconds < 10 ? "0" : "") + seconds;

    }

    /**
     * Joins groups to their profiles, so each key is a profile id and each value is the name of
     * that profile's group. If two rows share a profile id, the later one wins. On any failure the
     * exception is logged and the map holds whatever rows were read before it.
     */
    public static Map<Long,String> getGroupsProfiles(Long tenantId) {
        LoggerI log = Log4jImp.getInstance();
        log.debug("getGroupsProfiles   tenantId[%s] ", tenantId.toString());

        Map<Long,String> lvMapOfGroupProfile = new HashMap<Long,String>();

        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            String lvQuery = "SELECT g.name, p.id FROM `groups` g join profiles p on g.id = p.groupId where g.tenantId = ?";
            odbcAccess.CreatePrepareStatement(lvQuery);
            odbcAccess.SetField(1,tenantId);
            ResultSet r = odbcAccess.Select();
            while (r.next()) {
                Long id = r.getLong("id");
                String name = r.getString("name");
                lvMapOfGroupProfile.put(id,name);
            }

        } catch (Exception e) {
            log.exception(e, "getGroupsProfiles - EXCEPTION ");

        }

        return lvMapOfGroupProfile;
    }

    /**
     * Returns cluster id to cluster name for the tenant; the tenant filter is in the query itself,
     * so no TenantContext check is made. A failure is logged and returns the rows read so far,
     * possibly none.
     */
    public static Map<Long,String> getCluseters(Long tenantId) {
        LoggerI log = Log4jImp.getInstance();
        log.debug("getCluseters   tenantId[%s] ", tenantId.toString());

        Map<Long,String> lvMapOfClusters = new HashMap<Long,String>();

        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            String lvQuery = "SELECT id,name FROM clusters where tenantId = ?";
            odbcAccess.CreatePrepareStatement(lvQuery);
            odbcAccess.SetField(1,tenantId);
            ResultSet r = odbcAccess.Select();
            while (r.next()) {
                Long id = r.getLong("id");
                String name = r.getString("name");
                lvMapOfClusters.put(id,name);
            }

        } catch (Exception e) {
            log.exception(e, "getCluseters - EXCEPTION ");

        }

        return lvMapOfClusters;

    }

    /**
     * Returns the cluster's name or null. The row's tenantId is checked before the name is
     * returned; any exception from that check or from the query is caught, logged, and also ends
     * in null.
     */
    public static String getCluster(Long clusterId,Long tenantId) {
        LoggerI log = Log4jImp.getInstance();
        log.debug("getCluseter   clusterId[%s] ", clusterId.toString());

        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            String lvQuery = "SELECT name, tenantId FROM clusters where id = ?";
            odbcAccess.CreatePrepareStatement(lvQuery);
            odbcAccess.SetField(1,clusterId);
            ResultSet r = odbcAccess.Select();
            if (r.next()) {
                TenantContext.get().checkTenantAccess(r.getLong("tenantId"));
                return r.getString("name");
            }

        } catch (Exception e) {
            log.exception(e, "getCluseters - EXCEPTION ");

        }

        return null;

    }


    /**
     * Starts from "Unknown" and keeps it when no row matches, the tenant check throws, or the
     * query fails. Only the first row is used, because the loop breaks after one pass.
     */
    public static String getProfileName(Long tenantId, Long profileId) {
        LoggerI log = Log4jImp.getInstance();
        log.debug("getProfileName   Profile[%s] ", profileId.toString());
        String lvResult = "Unknown";
        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            String lvQuery = "SELECT name, tenantId FROM profiles WHERE id = ? ";
            odbcAccess.CreatePrepareStatement(lvQuery);
            odbcAccess.SetField(1,profileId);
            ResultSet r = odbcAccess.Select();
            while (r.next()) {
                TenantContext.get().checkTenantAccess(r.getLong("tenantId"));
                lvResult = r.getString("name");
                break;
            }

        } catch (Exception e) {
            log.exception(e, "getProfileName - EXCEPTION ");

        }

        return lvResult;

    }

    /**
     * Same pattern as getProfileName: the first matching row's name after the tenant check, else
     * "Unknown".
     */
    public static String getGroupName(Long tenantId, Long groupId) {
        LoggerI log = Log4jImp.getInstance();
        log.debug("getGroupName   Group[%s] ", groupId.toString());
        String lvResult = "Unknown";
        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            String lvQuery = "SELECT name, tenantId from `groups` where id = ? ";
            odbcAccess.CreatePrepareStatement(lvQuery);
            odbcAccess.SetField(1,groupId);
            ResultSet r = odbcAccess.Select();
            while (r.next()) {
                TenantContext.get().checkTenantAccess(r.getLong("tenantId"));
                lvResult = r.getString("name");
                break;
            }

        } catch (Exception e) {
            log.exception(e, "getGroupName - EXCEPTION ");

        }

        return lvResult;
    }

    /**
     * Builds a literal SQL IN-list rather than a name. The leading -1 keeps the list non-empty:
     * members 7 and 9 give "( -1, 7, 9 )", and a group with no members gives "( -1 )". On any
     * exception, including a failed tenant check on any row, the result is reset to "Unknown",
     * which is not a list.
     */
    public static String getGroupUsers(Long tenantId, Long groupId) {
        LoggerI log = Log4jImp.getInstance();
        log.debug("getGroupUsers   Group[%s] ", groupId.toString());
        String  lvResult = "Unknown";
        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            String lvQuery = "SELECT gu.userId, g.tenantId FROM groupusers gu JOIN `groups` g ON gu.groupId = g.id where gu.groupId = ?";
            odbcAccess.CreatePrepareStatement(lvQuery);
            odbcAccess.SetField(1,groupId);
            ResultSet r = odbcAccess.Select();
            lvResult = "( -1";
            while (r.next()) {
                TenantContext.get().checkTenantAccess(r.getLong("tenantId"));
                lvResult += (", " + r.getLong("userId"));
            }

            lvResult += " )";

        } catch (Exception e) {
            lvResult =  "Unknown";
            log.exception(e, "getGroupName - EXCEPTION ");

        }

        return lvResult;
    }



    /**
     * Returns the rounded percent change from history to current, e.g. current 150 and history 120
     * give (30 / 120) * 100 = 25. A history of zero or below returns 0 instead of dividing. Either
     * argument being null fails on unboxing.
     */
    public static int calculatePercentageDifference (Integer currentTotal, Integer historyTotal) {


        if (historyTotal > 0) {
            Float current = currentTotal.floatValue();
            Float history = historyTotal.floatValue();
            Float lvCalc = ((current - history) / history) * 100.0f;
            return Math.round(lvCalc);

        }

        return 0;
    }

    /**
     * With two elements the result reads "  AND ( ( 1 = 2 ) OR ( attributeId = ? AND
     * attributeValue = ? ) OR ( ... ) ) ". A null array returns "" and adds no clause. The column
     * names are unqualified, so the surrounding query must resolve them uniquely.
     */
    public static String getAttributesParams(JSONArray attributes) {

        if (attributes == null) {
            return "";
        }

        // "1 = 2" lets every attribute pair be appended with OR, since a row holds one attribute
        // ("1 = 1" when the array is empty, so no filter applies); each pair adds two placeholders,
        // so the binding loop in loadAttributes must set attributeId then valueId for each
        // element, in array order.
        String attributesParams = "  AND ( ( 1 = " + (attributes.length() > 0 ? "2" : "1") + " )";
        int size = attributes.length();
        for (int i = 0; i < size ; i++ ){
            attributesParams += " OR ( attributeId = ? AND attributeValue = ? )";
        }

        attributesParams += " ) ";

        return attributesParams;
    }

    /**
     * Returns the first matching attribute value's display text after the tenant check; no row or
     * any exception gives "Unknown".
     */
    public static String getAttributeName(Long tenantId, String attributeId, String attributeValue) {
        LoggerI log = Log4jImp.getInstance();
        log.debug("getAttributeName");

        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)){
            String lvQuery = "SELECT attributevalue, tenantId FROM attributesvalues WHERE attid = ? AND attvalueid = ? ";
            odbcAccess.CreatePrepareStatement(lvQuery);
            odbcAccess.SetField(1,attributeId);
            odbcAccess.SetField(2,attributeValue);
            ResultSet r = odbcAccess.Select();
            while (r.next()) {
                TenantContext.get().checkTenantAccess(r.getLong("tenantId"));
                return r.getString("attributevalue");
            }

        } catch (Exception e) {
            log.exception(e, "getGroupName - EXCEPTION ");

        }

        return  "Unknown";
    }

    /**
     * Divides and then rounds to two decimals through DecimalFormat "#.00" (half-even rounding),
     * e.g. 10 / 3 = 3.333... becomes "3.33" and then 3.33f. Zero or negative item counts return 0
     * instead of dividing.
     */
    public static float  getAverageFloat(float totalTime, float totalItems) {

        if (totalItems <= 0) {
            return 0;
        }
        float lvTotTime = totalTime;
        float lvTotItems = totalItems;
        float result = lvTotTime / lvTotItems;


        DecimalFormat lvFormat = new DecimalFormat("#.00");
        return Float.valueOf(lvFormat.format(result)).floatValue();



    }

    /**
     * Month is 1-based, as Joda-Time expects. The day count comes from a noon time on the 2nd of
     * that month in the given zone, so a leap-year February yields 29. An unknown zone ID makes
     * DateTimeZone.forID throw IllegalArgumentException, which is not caught here.
     */
    public static int getDaysInMonth(int year, int month,String timezone)  {
        DateTimeZone dtz = DateTimeZone.forID(timezone);
        DateTime date = new DateTime(year, month, 2, 12, 0, dtz);
        return date.dayOfMonth().getMaximumValue();
    }

    /**
     * Reads the wall-clock year in the given zone, so around New Year two zones can return
     * different years for the same instant.
     */
    public static int getCurrentYear(String timezone) {
        DateTimeZone dtz = DateTimeZone.forID(timezone);
        DateTime date = new DateTime(System.currentTimeMillis(), dtz);
        return date.getYear();
    }

    /**
     * Encodes the three 0/1 flags "social", "chat" and "email" as a code: 1, 2 and 3 for a single
     * medium, 4, 5 and 6 for pairs, and 7 for all three or none. A null object, a missing key
     * (getInt throws and the catch swallows it) or any value other than 0 or 1 falls through to 1,
     * social only.
     */
    public static int getMediaTypeFromJSON(JSONObject mediaType) {
        LoggerI log = Log4jImp.getInstance();
        try {
            if (mediaType == null) {
                return 1;
            }

            log.debug("getMediaTypeFromJSON:: [%s]",mediaType.toString());

            int lvSocial = mediaType.getInt("social");
            int lvChat = mediaType.getInt("chat");
            int lvEmail = mediaType.getInt("email");

            // Social only
            if (lvSocial == 1 && lvChat == 0 && lvEmail == 0){
                return 1;
            }

            // Chat Only
            if (lvSocial == 0 && lvChat == 1 && lvEmail == 0){
                return 2;
            }

            // Email Only
            if (lvSocial == 0 && lvChat == 0 && lvEmail == 1){
                return 3;
            }

            // Social & chat
            if (lvSocial == 1 && lvChat == 1 && lvEmail == 0){
                return 4;
            }

            // Social & Email
            if (lvSocial == 1 && lvChat == 0 && lvEmail == 1){
                return 5;
            }

            // Chat and  Email
            if (lvSocial == 0 && lvChat == 1 && lvEmail == 1){
                return 6;
            }

            // all three
            if (lvSocial == 1 && lvChat == 1 && lvEmail == 1){
                return 7;
            }

            // none
            if (lvSocial == 0 && lvChat == 0 && lvEmail == 0){
                return 7;
            }

        } catch (Exception e) {
            // No media type
        }

        return 1;
    }


    /**
     * Label for the codes produced by getMediaTypeFromJSON; 7 and any unknown code both read as
     * "All".
     */
    public static String getMediatypeDisplay(int mediaType) {

        switch (mediaType) {

            // Social only
            case 1: return  " Media: Social ";

            // Chat only
            case 2: return " Media: Chat ";

            // Email
            case 3: return " Media: Email ";

            // Social & Chat
            case 4: return " Media: Social & Chat ";

            // Social & Email
            case 5: return " Media: Social & Email ";

            // Chat & Email
            case 6: return " Media: Chat & Email ";

            //all
            case 7: return " Media: All ";
            default: return " Media: All ";
        }

    }

    /**
     * Turns a media code into a filter on socialitems.mediaType, where values below 1000 are
     * social, 1000 and 1010 are chat, and 2000 is email. The pair cases use ranges, e.g. 4 keeps
     * everything up to 1010 and 6 everything from 1000 up. Code 7 and unknown codes return " ", so
     * no media filter is applied.
     */
    public static String mediaTypeParam(int mediaType) {

        switch (mediaType) {

            // Social only
            case 1: return  " AND socialitems.mediaType < 1000 ";

            // Chat only
            case 2: return " AND (socialitems.mediaType = 1000  OR socialitems.mediaType = 1010) ";

            // Email
            case 3: return " AND socialitems.mediaType = 2000 ";

            // Social & Chat
            case 4: return " AND socialitems.mediaType <= 1010 ";

            // Social & Email
            case 5: return " AND (socialitems.mediaType < 1000  OR socialitems.mediaType = 2000) ";

            // Chat & Email
            case 6: return " AND socialitems.mediaType >= 1000 ";

            default: return " ";
        }

    }

    /**
     * Same code-to-range mapping as mediaTypeParam, qualified with the volumeReports table.
     */
    public static String mediaTypeParamForVolumeReportsTable(int mediaType) {

        switch (mediaType) {

            // Social only
            case 1: return  " AND volumeReports.mediaType < 1000 ";

            // Chat only
            case 2: return " AND (volumeReports.mediaType = 1000  OR volumeReports.mediaType = 1010) ";

            // Email
            case 3: return " AND volumeReports.mediaType = 2000 ";

            // Social & Chat
            case 4: return " AND volumeReports.mediaType <= 1010 ";

            // Social & Email
            case 5: return " AND (volumeReports.mediaType < 1000  OR volumeReports.mediaType = 2000) ";

            // Chat & Email
            case 6: return " AND volumeReports.mediaType >= 1000 ";

            default: return " ";
        }

    }

    /**
     * Same mapping with an unqualified column, for queries where mediaType is unambiguous.
     */
    public static String mediaTypeParamVolumeReports(int mediaType) {

        switch (mediaType) {

            // Social only
            case 1: return  " AND mediaType < 1000 ";

            // Chat only
            case 2: return " AND (mediaType = 1000  OR mediaType = 1010) ";

            // Email
            case 3: return " AND mediaType = 2000 ";

            // Social & Chat
            case 4: return " AND mediaType <= 1010 ";

            // Social & Email
            case 5: return " AND (mediaType < 1000  OR mediaType = 2000) ";

            // Chat & Email
            case 6: return " AND mediaType >= 1000 ";

            default: return " ";
        }

    }





    /**
     * Cluster types use their own numbering, 1 to 4, separate from the media codes above; anything
     * else gives "Unknown".
     */
    public static String getClusterType(int type) {

        switch (type) {
            case 1:
                return "Social";
            case 2:
                return "Chat";
            case 3:
                return "Email";
            case 4:
                return "Voice";
            default:
                return  "Unknown";
        }

    }


    /**
     * Date-only form of getDateDisplay, MM/dd/yyyy followed by a trailing space, taking epoch
     * seconds in the given zone.
     */
    public static String getSimpleDisplay(Long dateToDisplay,String timezone)  {
        Calendar lvCal = Calendar.getInstance(TimeZone.getTimeZone(timezone));
        Long lvTimeToSet = dateToDisplay * 1000;
        lvCal.setTimeInMillis(lvTimeToSet);
        int lvMonth = (lvCal.get(Calendar.MONTH) + 1);
        int lvDay = (lvCal.get(Calendar.DAY_OF_MONTH));
        int lvYear = (lvCal.get(Calendar.YEAR));
        String lvDateTimeStr = (lvMonth < 10 ? "0" : "") + lvMonth + "/" +
                (lvDay < 10 ? "0" : "") + lvDay + "/" +
                (lvYear < 10 ? "0" : "") + lvYear + " ";

        return lvDateTimeStr;
    }

    /**
     * Maps an interval code to its length in seconds. DATA_MONTHLY and any unknown code return 0,
     * because months have no fixed length.
     */
    public  static int getOffSet(int intervalType) {
        LoggerI log = Log4jImp.getInstance();
        log.debug("[getOffSet for interval type %s]", intervalType );
        try {
            if (intervalType == DATA_INTERVALS_15) {
                return INTERVAL_15_SECS;
            }
            else if (intervalType == DATA_INTERVALS_30) {
                return INTERVAL_30_SECS;
            }
            else if (intervalType == DATA_HOURLY) {
                return INTERVAL_1H_SECS;
            }
            else if (intervalType == DATA_DAILY) {
                return INTERVAL_1D_SECS;
            }
            else if (intervalType == DATA_WEEKLY)  {
                return INTERVAL_1W_SECS;
            }

            return 0;
        } catch (Exception e) {
            log.exception(e, "getOffSet exception");
            return 0;
        }
    }

    /**
     * Reads from the main database rather than a tenant database, and makes no TenantContext
     * check. Returns the first row's name or "Unknown".
     */
    public static String getTenantName(Long tenantId) {
        LoggerI log = Log4jImp.getInstance();
        log.debug("getTenantName   Tenant[%s] ", tenantId.toString());
        String lvResult = "Unknown";
        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {
            String lvQuery = "SELECT name  FROM tenants WHERE id = ? ";
            odbcAccess.CreatePrepareStatement(lvQuery);
            odbcAccess.SetField(1,tenantId);
            ResultSet r = odbcAccess.Select();
            while (r.next()) {
                lvResult = r.getString("name");
                break;
            }

        } catch (Exception e) {
            log.exception(e, "getProfileName - EXCEPTION ");

        }

        return lvResult;

    }

    /**
     * Converts the 1-based month to Calendar's 0-based one. GregorianCalendar is lenient by
     * default, so out-of-range months roll over instead of failing: month 13 becomes January of
     * the next year and returns 31. Any exception returns 1.
     */
    public static int getLastDayOfMonth(int month,int year) {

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
//("mm/dd - HH:MM")
    public static String getDateDisplayNoYear(Long dateToDisplay,String timezone)  {
        // Same conversion as getDateDisplay without the year, giving "MM/dd - HH:mm", e.g. 9:05 on
        // day 3 of month 7 prints "07/03 - 09:05".
        Calendar lvCal = Calendar.getInstance(TimeZone.getTimeZone(timezone));
        Long lvTimeToSet = dateToDisplay * 1000;
        lvCal.setTimeInMillis(lvTimeToSet);
        int lvMonth = (lvCal.get(Calendar.MONTH) + 1);
        int lvDay = (lvCal.get(Calendar.DAY_OF_MONTH));
        int lvHour = (lvCal.get(Calendar.HOUR_OF_DAY));
        int lvMin = (lvCal.get(Calendar.MINUTE));

        String lvDateTimeStr = (lvMonth < 10 ? "0" : "") + lvMonth + "/" +
                (lvDay < 10 ? "0" : "") + lvDay + " - " +
                (lvHour < 10 ? "0" : "") + lvHour + ":" +
                (lvMin < 10 ? "0" : "") + lvMin;
        return lvDateTimeStr;
    }

    /**
     * Formats "MM/dd - HH:mm:ss,SS". Because the input is whole seconds times 1000, the
     * millisecond field is always 0 and prints as "00". The padding rule adds a zero only below
     * 10, so a millisecond value above 99 would print three digits.
     */
    public static String getReportRequestTime(Long dateToDisplay,String timezone)  {
        Calendar lvCal = Calendar.getInstance(TimeZone.getTimeZone(timezone));
        Long lvTimeToSet = dateToDisplay * 1000;
        lvCal.setTimeInMillis(lvTimeToSet);
        int lvMonth = (lvCal.get(Calendar.MONTH) + 1);
        int lvDay = (lvCal.get(Calendar.DAY_OF_MONTH));
        int lvHour = (lvCal.get(Calendar.HOUR_OF_DAY));
        int lvMin = (lvCal.get(Calendar.MINUTE));
        int lvSec = (lvCal.get(Calendar.SECOND));
        int lvMil = (lvCal.get(Calendar.MILLISECOND));

        String lvDateTimeStr = (lvMonth < 10 ? "0" : "") + lvMonth + "/" +
                (lvDay < 10 ? "0" : "") + lvDay + " - " +
                (lvHour < 10 ? "0" : "") + lvHour + ":" +
                (lvMin < 10 ? "0" : "") + lvMin + ":" +
                (lvSec < 10 ? "0" : "") + lvSec + "," +
                (lvMil < 10 ? "0" : "") + lvMil;

        return lvDateTimeStr;
    }

    /**
     * Counts values whose sentiment equals exactly 1.0, skipping null map values; getNegative does
     * the same for exactly -1.0.
     */
    public static int getPositive(Map<String,Item> items){
        int positive = 0;

        for (Map.Entry<String, Item> item :items.entrySet()) {
            if (item.getValue() == null) {
                continue;
            }
            if (item.getValue().getSentiment() == 1.0) {
                positive++;
            }
        }

        return positive;
    }

    public static int getNegative(Map<String,Item> items) {
        int negative = 0;

        for (Map.Entry<String, Item> item :items.entrySet()) {
            if (item.getValue() == null) {
                continue;
            }
            if (item.getValue().getSentiment() == -1.0) {
                negative++;
            }
        }

        return negative;
    }

    /**
     * List form of getPositive; unlike the map version it does not skip null elements, so every
     * element must be non-null.
     */
    public static int getPositiveFromList(List<Item> items){
        int positive = 0;

        for (Item item :items) {

            if (item.getSentiment() == 1.0) {
                positive++;
            }
        }

        return positive;
    }

    public static int getNegativeFromList(List<Item> items) {
        int negative = 0;

        for (Item item :items) {

            if (item.getSentiment() == -1.0) {
                negative++;
            }
        }

        return negative;
    }

    /**
     * Counts items with any spam score above 0.0. Elements must be non-null here too.
     */
    public static int getSpamItemsFromList(List<Item> items){
        int spam = 0;

        for (Item item :items) {

            if (item.getSpam() > 0.0) {
                spam++;
            }
        }


        return spam;
    }

    /**
     * Intersects the two maps by key: only keys present in both survive, and keys only in
     * attributes are dropped. For an attributes report the value comes from the attributes map,
     * which carries attrId and attrValue; otherwise the original item is kept. Keys a and b with
     * attributes holding only b give a one-entry map for b.
     */
    public static Map<String,Item> loadItemsWithAttributes(Map<String,Item> items,Map<String,Item> attributes,
                                                           boolean forAttributesReport) {
        Map<String,Item> lvRes = new HashMap<>();

        for (Map.Entry<String, Item> item :items.entrySet()) {

            if (attributes.containsKey(item.getKey())) {
                if (forAttributesReport) {
                    Item lvItemWithAttr = attributes.get(item.getKey());
                    lvRes.put(item.getKey(),lvItemWithAttr);
                }
                else {
                    lvRes.put(item.getKey(),item.getValue());
                }

            }
        }

        return lvRes;
     }



    /**
     * Returns null both for a null filter and for a query failure, which differs from an empty map
     * meaning no matches. Rows are keyed by itemId, so an item matching several attribute pairs
     * keeps only the last row read. A row that fails the tenant check or parsing is skipped by the
     * inner catch and the rest are still loaded.
     */
    public static Map<String,Item> loadAttributes(long tenantId, JSONArray attributes) {
        LoggerI log = Log4jImp.getInstance();


        if (attributes == null) {
            return null;
        }

        Map<String,Item> lvRes = new HashMap<>();
        log.debug("");
        log.debug("Utilities::LoadAttributes()");
        log.debug("  tenantId %s, attributes %s",tenantId,attributes.toString());

        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            // "WHERE 1 = 1" lets the fragment from getAttributesParams, which starts with AND, be
            // appended without a special case.
            String lvQuery = "SELECT itemsAttributes.*, attributes.tenantId FROM itemsAttributes " +
                    "JOIN attributes ON itemsAttributes.attributeId = attributes.id WHERE 1 = 1 ";

            lvQuery += getAttributesParams(attributes);

            odbcAccess.CreatePrepareStatement(lvQuery);

            int fieldCount = 1;

            int size = attributes.length();
            for (int i = 0; i < size; i++) {
                odbcAccess.SetField(fieldCount++, attributes.getJSONObject(i).getString("attributeId"));
                odbcAccess.SetField(fieldCount++, attributes.getJSONObject(i).getString("valueId"));
            }

            log.debug("  loadAttributes - query [%s]",lvQuery);

            ResultSet r = odbcAccess.Select();
            // The timer starts after Select has returned, so the logged queryTime covers only row
            // iteration and Item building, not query execution.
            long lvQueryTime = System.currentTimeMillis();
            while (r.next()) {
                try {
                    TenantContext.get().checkTenantAccess(r.getLong("tenantId"));
                    String lvItemId = r.getString("itemId");
                    Item lvItem = new Item();
                    lvItem.setId(lvItemId);
                    lvItem.setAttrId(r.getString("attributeId"));
                    lvItem.setAttrValue(r.getString("attributeValue"));
                    if (lvItem != null) {
                        lvRes.put(lvItemId, lvItem);
                    }
                }
                catch (Exception e) {
                    log.debug("EXCEPTION loadAttributes parsing one item");
                }
            }

            log.debug("Total Attr Items %s, queryTime %s mills",lvRes.size(),System.currentTimeMillis() - lvQueryTime);

            log.debug("");
            return lvRes;
        } catch (RuntimeException | SQLException e) {
            log.exception(e,"EXCEPTION loadAttributes()");
            // Discards any rows read before the failure, so callers get null rather than a partial
            // map.
            lvRes.clear();
            lvRes = null;

        }
        return lvRes;
    }


    /**
     * "All" applies when the array is null or empty or its first id is negative; a first id of 0
     * is looked up by name instead. Otherwise each id is resolved through getProfileName, each
     * opening its own connection, and the names are joined with ", ". Any error while building the
     * list blanks the result to "".
     */
    public static String getProfileDisplayForFilterProfiles(Long tenantId, JSONArray filterProfiles) {
        String lvResponse;
        try {
            if (filterProfiles == null || filterProfiles.length() <= 0 || filterProfiles.getLong(0) < 0) {
                lvResponse = " Profiles:  All";
            } else {
                try {
                    lvResponse  = " Profiles:  ";
                    for (int i = 0; i < filterProfiles.length(); i++ ) {
                        lvResponse += getProfileName(tenantId,filterProfiles.getLong(i)) + ", ";
                    }
                    // drop the trailing ", "
                    lvResponse = lvResponse.substring(0,lvResponse.length() - 2);
                } catch (Exception e) {
                    lvResponse = "";
                }
            }

        } catch (JSONException e) {
            lvResponse = " Profiles:  All";
        }
        return lvResponse;
    }

    /**
     * Shares the "All" test with the profile version. Each id is passed to getGroupDisplay, whose
     * argument order is group then tenant, and any exception in the loop blanks the result to "".
     */
    public static String getGroupDisplayFroFilterGroups(Long tenantId, JSONArray filterGroups) {
        String lvResponse;
        try {
            if (filterGroups == null || filterGroups.length() <= 0 || filterGroups.getLong(0) < 0) {
                lvResponse = " Groups:  All";
            } else {
                try {
                    lvResponse  = " Groups:  ";
                    for (int i = 0; i < filterGroups.length(); i++ ) {
                        lvResponse += getGroupDisplay(filterGroups.getLong(i),tenantId) + ", ";

                    }
                    // drop the trailing ", "
                    lvResponse = lvResponse.substring(0,lvResponse.length() - 2);
                } catch (Exception e) {
                    lvResponse = "";
                }
            }

        } catch (JSONException e) {
            lvResponse = " Groups:  All";
        }
        return lvResponse;
    }

    /**
     * Same pattern for clusters, via getClusterDisplay, which returns the "All" text for ids of 0
     * or below.
     */
    public static String getClusterDisplayForFilterClusters(JSONArray filterCluster,Long tenantId) {
        String lvResponse;
        try {
            if (filterCluster == null || filterCluster.length() <= 0 || filterCluster.getLong(0) < 0) {
                lvResponse = " Clusters:  All";
            } else {
                try {
                    lvResponse  = " Clusters:  ";
                    for (int i = 0; i < filterCluster.length(); i++ ) {
                        lvResponse += getClusterDisplay(filterCluster.getLong(i),tenantId) + ", ";

                    }
                    // drop the trailing ", "
                    lvResponse = lvResponse.substring(0,lvResponse.length() - 2);
                } catch (Exception e) {
                    lvResponse = "";
                }
            }

        } catch (JSONException e) {
            lvResponse = " Clusters:  All";
        }
        return lvResponse;
    }

    /**
     * Starts with a space and has no leading AND, so the caller supplies the join. No filter gives
     * one placeholder, "<table>.profileId > ?", which the caller must bind. Otherwise "( 1 = 2" is
     * followed by one " OR <table>.profileId = ? " per element, so the caller binds exactly
     * filterProfiles.length() values. Unlike the display methods, a first id of 0 also counts as
     * no filter.
     */
    public static String filterProfiles(JSONArray filterProfiles, String table) {
        String lvRes = " ";
        try {
            if (filterProfiles == null || filterProfiles.length() <= 0 || filterProfiles.getLong(0) <= 0) {
                lvRes += " " + table + ".profileId > ? ";
            }
            else {
                lvRes += "( 1 = 2";
                for (int i = 0; i < filterProfiles.length(); i++ ) {
                    lvRes += " OR " + table + ".profileId = ? ";
                }
                lvRes += " ) ";
            }

        } catch (JSONException e) {
        }
        return lvRes;
    }

    /**
     * Builds a literal IN-list, e.g. [3, 5] gives "(3, 5)". With no filter (null, empty, or a
     * first id of 0 or below) it returns "()", which callers must not splice into SQL unguarded. A
     * JSON error mid-loop returns the ids read so far.
     */
    public static String getProfilesFromFilterProfiles(JSONArray filterProfiles)  {
        String lvRes = "";
        try {
            if (filterProfiles == null || filterProfiles.length() <= 0 || filterProfiles.getLong(0) <= 0) {

            }
            else {
                for (int i = 0; i < filterProfiles.length(); i++ ) {
                    if (lvRes.isEmpty()) {
                        lvRes += filterProfiles.getLong(i);
                    }
                    else {
                        lvRes += ", " + filterProfiles.getLong(i);
                    }
                }

            }

        } catch (JSONException e) {
        }

        return "(" + lvRes + ")";
    }

    /**
     * Same literal IN-list construction as getProfilesFromFilterProfiles, applied to group ids.
     */
    public static String getGroupsFromFilterGroups(JSONArray filterGroups) {
        String lvRes = "";
        try {
            if (filterGroups == null || filterGroups.length() <= 0 || filterGroups.getLong(0) <= 0) {

            }
            else {
                for (int i = 0; i < filterGroups.length(); i++ ) {
                    if (lvRes.isEmpty()) {
                        lvRes += filterGroups.getLong(i);
                    }
                    else {
                        lvRes += ", " + filterGroups.getLong(i);
                    }
                }

            }

        } catch (JSONException e) {
        }

        return "(" + lvRes + ")";
    }

    /**
     * Used as a set: each cluster id maps to itself, so duplicates collapse and lookups by id are
     * constant-time. Any exception, such as a non-numeric element, stops the loop and keeps the
     * ids already added.
     */
    public static HashMap<Long,Long> mapOfClusters(JSONArray filterClusters) {
        HashMap<Long,Long> mapOfFilterClusters = new HashMap<>();

        try {
            if (filterClusters == null || filterClusters.length() <= 0) {

            }
            else {
                for (int i = 0; i < filterClusters.length(); i++ ) {
                    long cluster = filterClusters.getLong(i);
                    mapOfFilterClusters.put(cluster,cluster);
                }

            }

        } catch (Exception e) {
        }

        return mapOfFilterClusters;
    }

    /**
     * Moves the given epoch-second instant to 23:59:59.999 of the same local day in the zone, then
     * divides by 1000, so the result is the epoch second of 23:59:59 that day. The first
     * getInstance result is replaced on the next line, and the println writes to standard output
     * on every call. Any exception returns 0.
     */
    public static long getEndOfDay(long sd, String timeZone) {

        try {
            Calendar calendar = Calendar.getInstance();
            calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
            calendar.setTimeInMillis(sd * 1000);

            System.out.println(calendar.getTime());

            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MILLISECOND, 999);

            return calendar.getTimeInMillis() / 1000;
        }
        catch (Exception e) {
            return 0;
        }

    }

    /**
     * getObject alone may return a driver default for SQL NULL; checking wasNull right after that
     * read, before any other column is read, turns NULL into a Java null.
     */
    public static <T> T getObjectOrNull(ResultSet resultSet, String columnName, Class<T> type)
            throws SQLException {
        T value = resultSet.getObject(columnName, type);
        if (resultSet.wasNull())
            value = null;
        return value;
    }

    /**
     * Reads a Restlet request attribute, which must be a String or the cast throws, and
     * URL-decodes it as UTF-8, so "%20" and "+" both become spaces. A missing attribute returns
     * null. A malformed escape such as a lone "%" makes URLDecoder throw IllegalArgumentException,
     * which is not caught.
     */
    public static String getRequestAttributeValueWithFallback(Request request, String name) {
        final String value = (String) request.getAttributes().get(name);
        if (value == null)
            return value;
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            log.exception(e, e.getMessage());
            // fallback to undecoded value
            return value;
        }
    }

    /**
     * Null and strings of at most maxLen characters are returned unchanged; longer ones keep only
     * their first maxLen chars, e.g. "abcdef" with 3 gives "abc".
     */
    public static String trimString(String s, int maxLen) {
        if (s != null && s.length() > maxLen)
            return s.substring(0, maxLen);
        return s;
    }

}
