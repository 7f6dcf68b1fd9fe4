/*
 * Serves admin dashboard reports over Restlet. handleGet parses the tenant id from the URL path,
 * checks the caller may access that tenant, reads the report id and optional filters from the
 * query string, and passes them to handleAdminRequests. handleAdminRequests switches on the report
 * id, runs the matching report helper, and fills an AdminReportsResponse with its JSON arrays, a
 * few summary values and a readable filters line built from Utilities display helpers. handleGet
 * then echoes the report and template ids, adds a wildcard CORS origin and returns the response as
 * JSON with status 200, while doOptions answers CORS preflight requests. Requests share the
 * VisualIVRProfiles singleton, which the two over-time reports fill, read and delete under
 * PROFILES_LOCK.
 */
package com.renbelio.HFNReports;

import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.restlet.data.Form;
import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.Options;
import org.restlet.resource.ServerResource;

/**
 * Restlet creates a new ServerResource for each call, so everything a request needs lives in
 * locals. The static report ids and the lock are the only fields, and they are shared by all
 * requests.
 */
public class SCIMAdminDashboardReports extends ServerResource
{
  /**
   * Report ids sent in the reportId query parameter. Each value has a case in handleAdminRequests
   * and a label in getReportName, although some cases there use the bare number instead of the
   * constant (1, 2, 35 to 38, 117).
   */
  static final int PROFILE_VOLUME_NOT_REVIEWED_PROFILE = 1;
  static final int CLUSTERS_SUMARRY = 11;
  static final int TOP_SOURCES = 8;
  static final int TOP_SOURCES_PROFILE= 15;
  static final int TOP_SOURCES_CLUSTER = 14;
  static final int SPAM_SUMMARY  = 12;

  /**
   * Id 2 shares one case with 16, and 35 shares one with 36.
   */
  static final int TOP_VOICE_CLUSTER = 2;
  static final int TOP_VOICE_PROFILE = 16;
  static final int TOP_PROFILES = 35;
  static final int TOP_PROFILES_RETWEET = 36;
  static final int PROFILE_CLUSTER_COMPARE = 37;
  static final int PROFILE_DISPOSITION_COMPARE = 38;
  
  
  /**
   * Ids 100 and 114 share one case, as do 104 and 112. In each pair the raw reportId, or a test on
   * it, tells the two apart.
   */
  static final int WORKLOAD_SUMMARY       = 100;
  static final int GROUPS_SLA       = 101;
  static final int AGENTS_SLA       = 102;
  static final int AGENTS_OUTREACHED       = 103;

  static final int CURRENT_DISPOSITIONS       = 104;
  static final int HISTORY_DISPOSITIONS       = 105;
  static final int DISPOSITIONS_ANALYSIS       = 106;
  
  static final int NBA_SUMMARY       = 107;
  static final int RULES_SUMMARY       = 108;
  static final int WORKLOAD_SUMMARY_PROFILE       = 110;
  static final int WORKLOAD_SUMMARY_GROUP       = 111;
  static final int FINAL_DISPOSITIONS       = 112;
  static final int HIGH_PRIORITY       = 114;
  static final int WORKLOAD_SUMMARY_CLUSTER       = 116;
  static final int FIRST_RESPONSE_GROUP_SLA       = 117;

  static final int INTERACTION_SUMMARY       = 207;

  /**
   * Ids 208 to 212 call a getData whose last argument, 1, 2 or 3, picks the breakdown that matches
   * the title set in that case.
   */
  static final int VIVR_CUSTOMER_FEEDBACK_BY_PROFILE       = 208;
  static final int VIVR_CUSTOMER_FEEDBACK_BY_MEDIA       = 209;
  static final int VIVR_CUSTOMER_FEEDBACK_BY_GROUP       = 210;
  static final int VIVR_CHANNEL_FEEDBACK_BY_PROFILE       = 211;
  static final int VIVR_CHANNEL_FEEDBACK_BY_GROUP       = 212;

  /**
   * These ids are not in argument order: satisfaction (213) passes 1, recommendation (215) passes
   * 2 and rate (214) passes 3 to the pie chart helper.
   */
  private static final int VIVR_CSAT_PIE_BY_SATISFACTION = 213;
  private static final int VIVR_CSAT_PIE_BY_RECOMMENDATION = 215;
  private static final int VIVR_CSAT_PIE_BY_RATE = 214;

  /**
   * Id 216 passes breakdown 1 and 217 passes breakdown 2 to VisualIVRTotalsOverTimeSAT. Both run
   * inside PROFILES_LOCK.
   */
  static final int VIVR_CSAT_OVER_TIME_BY_PROFILE       = 216;
  static final int VIVR_CSAT_OVER_TIME_BY_MEDIA       = 217;

  /**
   * Ids 220 and 221 are the only reports that use the decoded filterKeywords value.
   */
  static final int COX_KEYWORD_DETAIL       = 220;
  static final int COX_KEYWORD_TREND       = 221;

  /**
   * Id 223 reads its goal percentage back from the helper and shows it both in avg and at the
   * start of the filters text.
   */
  static final int PERCENTUAL_SLA  = 223;

  /* Guards the shared VisualIVRProfiles instance from fill through delete */
  private static final Object PROFILES_LOCK = new Object();

 /* CORS preflight: return the allowed origins, methods and headers */
  @Options
  public void doOptions(Representation entity)
  {
    // Each call fetches the response headers again. Together these headers let any origin send
    // GET, POST and OPTIONS with Content-Type and Authorization, and Max-Age lets the browser
    // reuse this preflight answer for 60 seconds.
    SCIMDashboardReports.getMessageHeaders(getResponse()).add("Access-Control-Allow-Origin", "*");
    SCIMDashboardReports.getMessageHeaders(getResponse()).add("Access-Control-Allow-Methods", "GET,POST,OPTIONS");
    SCIMDashboardReports.getMessageHeaders(getResponse()).add("Access-Control-Allow-Headers", "Content-Type,Authorization");
    SCIMDashboardReports.getMessageHeaders(getResponse()).add("Access-Control-Allow-Credentials", "true");
    SCIMDashboardReports.getMessageHeaders(getResponse()).add("Access-Control-Max-Age", "60");
  }

  /**
   * Runs one report per request. A bad optional filter is logged and replaced by its default
   * instead of failing the request, so the report still runs with the filters that did parse.
   */
  @SuppressWarnings("unused")
  @Get /* GET returns results */
  public void handleGet()
  {
    LoggerI log = Log4jImp.getInstance();
    log.debug("SCIMAdminDashboardReports:");

    /* Get Requesting TenantId */
    Long tenantId = Long.parseLong((String)getRequest().getAttributes().get("tenantId"));
    // Tenant access is checked right after the path attribute is parsed, before any query value is
    // read or any report is run.
    TenantContext.get().checkTenantAccess(tenantId);
    // Seconds since the epoch, used only in the debug line below.
    long lvTime = System.currentTimeMillis()/1000;
    log.debug("SCIMAdminDashboardReports: tenantId[%s] timestamp[%s]",tenantId.toString(),lvTime);
    // A random id for this request. It is passed to handleAdminRequests so the report's log block
    // can be matched to this request.
    String lvUniqueRequestId = UUID.randomUUID().toString(); 

    /* GET FILTER PARAMS */
    /* Initialize */ 
    Integer reportId=-1;
    // -1 means the filter was missing or failed to parse. The value is passed to the report
    // helpers unchanged.
    Integer dashboardTemplateId = -1;
    Long  filterReportDateRangeStart = -1L;
    Long filterReportDateRangeEnd = -1L;
    Integer filterDataIntervals = -1;
    Long  filterGroupId = -1L;
    Long  filterProfileId = -1L;
    Long  filterClusterId = -1L;
    // timezone is overwritten with whatever getFirstValue returns, so "Unknown" survives only if
    // that call throws.
    String timezone = "Unknown";
    // Stays 0 when missing or non-numeric. It is passed on only to the workload and spam reports.
    int timezoneOffset = 0;

    // The JSON filters start as null and stay null unless their parameter decodes and parses.
    JSONArray attributes = null;
    JSONObject mediaTypes = null;
    JSONArray filterProfiles = null;
    JSONArray filterGroups = null;
    JSONArray filterClusters = null;
    // Stays empty when decoding fails.
    String keyWords = "";
    
    // A failure here, while reading the query form or parsing reportId, skips every later
    // parameter, so they keep their defaults. reportId then stays -1, which falls to the default
    // case and gives an empty response with status 200.
    try { 
      Form form = getRequest().getResourceRef().getQueryAsForm();
      /* Mandatory Parameters */
      reportId  = Integer.parseInt(form.getFirstValue("reportId"));
      /* Optional Parameters */
      try{ dashboardTemplateId = Integer.parseInt(form.getFirstValue("dashboardTemplateId")); }
      catch (Exception e) { dashboardTemplateId =-1; }

      // Each optional field has its own try, so one bad value resets only that field. For example,
      // filterGroupId=abc gives -1 for the group while the profile and cluster ids still parse.
      try { filterReportDateRangeStart = Long.parseLong(form.getFirstValue("filterReportDateRangeStart"));}
      catch (Exception e) { log.exception(e, "SCIMAdminDashboardReports: filterReportDateRangeStart Invalid Params"); filterReportDateRangeStart = -1l; }
      
      try{ filterReportDateRangeEnd = Long.parseLong(form.getFirstValue("filterReportDateRangeEnd")); }
      catch (Exception e) { log.exception(e, "SCIMAdminDashboardReports: filterReportDateRangeEnd Invalid Params"); filterReportDateRangeEnd =-1L; }
      
      // In the volume trend, spam and percentage SLA reports, the value 6 switches from 24 buckets
      // to 12. In the spam report, 2 to 6 also set the bucket width.
      try{ filterDataIntervals = Integer.parseInt(form.getFirstValue("filterDataIntervals")); }
      catch (Exception e) { log.exception(e, "SCIMAdminDashboardReports: filterDataIntervals Invalid Params"); filterDataIntervals = -1; }

      try { filterGroupId = Long.parseLong(form.getFirstValue("filterGroupId"));}
      catch (Exception e) { log.exception(e, "SCIMAdminDashboardReports: filterGroupId Invalid Params"); filterGroupId = -1l; }
      
      try{ filterProfileId = Long.parseLong(form.getFirstValue("filterProfileId")); }
      catch (Exception e) { log.exception(e, "SCIMAdminDashboardReports: ProfileID Invalid Params"); filterProfileId =-1L; }

      try{ filterClusterId = Long.parseLong(form.getFirstValue("filterClusterId")); }
      catch (Exception e) { log.exception(e, "SCIMAdminDashboardReports: ClusterId Invalid Params"); filterClusterId =-1L; }

      try{ timezone= form.getFirstValue("timezone");}
      catch (Exception e){ log.exception(e, "SCIMAdminDashboardReports:  Invalid timezone");}

      // A missing or non-numeric offset is logged and keeps the initial 0.
      try{ timezoneOffset= Integer.parseInt(form.getFirstValue("timezoneOffset")); }
      catch (Exception e) { log.exception(e, "SCIMAdminDashboardReports:  Invalid timezoneOffset"); }

      try {
        // Query values are URL-decoded once more before JSON parsing. An attributes string of five
        // characters or fewer, such as "[]" or "[{}]", is skipped, so attributes stay null.
        String jsonAttributes = java.net.URLDecoder.decode(form.getFirstValue("filterAttributes"), "UTF-8");
        if(null != jsonAttributes && jsonAttributes.length() > 5)    {
          attributes = new JSONArray(jsonAttributes);
          log.debug("GOT Attributes [%s]",attributes.toString());
        }
      }
      catch (Exception e) { log.exception(e, "SCIMAdminDashboardReports:  Invalid attributes"); attributes=null; }

      try{ 
        // Profiles, groups and clusters only need more than one character, so "[]" (two
        // characters) passes and gives an empty array instead of null. Malformed JSON falls to the
        // catch and resets the field to null.
        String jsonProfiles = java.net.URLDecoder.decode(form.getFirstValue("filterProfiles"), "UTF-8");
        if(null != jsonProfiles && jsonProfiles.length() > 1)    {
          filterProfiles = new JSONArray(jsonProfiles);
          log.debug("GOT filterProfiles [%s]",filterProfiles.toString());
        }
      }
      catch (Exception e) { log.exception(e, "SCIMAdminDashboardReports: filterProfiles Invalid Params"); filterProfiles =null; }

      try{ 
        // Parsed the same way as filterProfiles. filterGroups is used only by the PERCENTUAL_SLA
        // report.
        String jsonGroups = java.net.URLDecoder.decode(form.getFirstValue("filterGroups"), "UTF-8");
        if(null != jsonGroups && jsonGroups.length() > 1)    {
          filterGroups = new JSONArray(jsonGroups);
          log.debug("GOT filterGroups [%s]",filterGroups.toString());
        }
      }
      catch (Exception e) { log.exception(e, "SCIMAdminDashboardReports: filterGroups Invalid Params"); filterGroups =null; }

      try{ 
        // Parsed the same way as filterProfiles. filterClusters is used only by the
        // COX_KEYWORD_TREND report.
        String jsonClusters = java.net.URLDecoder.decode(form.getFirstValue("filterClusters"), "UTF-8");
        if(null != jsonClusters && jsonClusters.length() > 1)    {
          filterClusters = new JSONArray(jsonClusters);
          log.debug("GOT filterClusters [%s]",filterClusters.toString());
        }
      }
      catch (Exception e) { log.exception(e, "SCIMAdminDashboardReports: filterClusters Invalid Params"); filterClusters =null; }

      try {
        // Media types come as a JSON object, not an array. Any non-null decoded string is parsed,
        // and malformed JSON resets mediaTypes to null. Reports reduce it to one int through
        // Utilities.getMediaTypeFromJSON.
        String mediaAttributes = java.net.URLDecoder.decode(form.getFirstValue("filterMediaTypes"), "UTF-8");
        if(null != mediaAttributes)    {
          mediaTypes = new JSONObject(mediaAttributes);
          log.debug("GOT Dashboard mediaTypes [%s]",mediaTypes.toString());
        }
      }
      catch (Exception e) { log.exception(e, "SCIMAdminDashboardReports:  Invalid mediaTypes"); mediaTypes=null; }

      try {
        // The decoded keywords go unparsed to the keyword reports, and the trend report also shows
        // them in its filters text.
        keyWords = java.net.URLDecoder.decode(form.getFirstValue("filterKeywords"), "UTF-8");
      }
      catch (Exception e) { log.exception(e, "SCIMAdminDashboardReports:  Invalid keyWords"); }

    } catch (Exception e) {
      log.exception(e, "SCIMAdminDashboardReports: Invalid Params");
    }

    // Logged after defaults are applied, so -1 here means the value was missing or invalid.
    log.debug("SCIMAdminDashboardReports RUNNING: tenantId[%s] reportId [%d] dashboardTemplateId[%d] filterReportDateRangeEnd[%s] filterReportDateRangeStart[%s] timezoneOffset[%d] timezone[%s] keyWords[%s]", 
      tenantId.toString(),reportId, dashboardTemplateId, filterReportDateRangeEnd.toString(), filterReportDateRangeStart.toString(),timezoneOffset,timezone,keyWords);

    /* Initialize the reports Object */
    AdminReportsResponse lvResponse = handleAdminRequests(tenantId, reportId,dashboardTemplateId,
      filterReportDateRangeStart,filterReportDateRangeEnd,filterDataIntervals,filterGroupId,filterProfileId,filterClusterId,
      timezone,timezoneOffset, attributes,filterProfiles,filterGroups,filterClusters,mediaTypes,keyWords,lvUniqueRequestId);
    log.debug("");
    // getReportName gives a readable label for this log line only. An id it does not know gives an
    // empty string, which lower-cases without error.
    log.debug("-> INFO  :: TENANT[%s], REPORT[%s :: %s], dashboardtemplate[%s]", 
      tenantId, reportId, getReportName(reportId).toLowerCase(), dashboardTemplateId);
    // toJSON is built here for the log and built again below for the response body.
    log.debug("-> REPORT:: RESULTS ARE [%s]", lvResponse.toJSON().toString());
    log.debug("");
    // The CORS origin header is added to the GET response too, because browsers check it on the
    // actual response as well as on the preflight.
    SCIMDashboardReports.getMessageHeaders(getResponse()).add("Access-Control-Allow-Origin", "*");
    // The report and template ids are set after the report has run and echo what was parsed,
    // including -1 when parsing failed.
    lvResponse.setReportId(reportId);
    lvResponse.setDashboardTemplateId(dashboardTemplateId);
    // The status is 200 for every id, including unknown ids and DISPOSITIONS_ANALYSIS, which both
    // return an empty response.
    getResponse().setStatus(Status.SUCCESS_OK);
    Representation rep = new JsonRepresentation(lvResponse.toJSON());
    getResponse().setEntity(rep);
  }
  
  /**
   * Picks one case by reportId. Each case fills mJSArray1, plus mJSArray2 or mJSArray3 for some
   * reports, any summary fields the report has (avg, fastest, slowest, upTrend, title) and a
   * filters string. Unmatched ids leave the new response untouched.
   */
  private AdminReportsResponse handleAdminRequests(Long tenantId,int reportId,int dashboardTemplateId,
    long filterReportDateRangeStart, long filterReportDateRangeEnd, 
    int filterDataIntervals, long filterGroupId, long filterProfileId,long filterClusterId,
    String timezone, int timezoneOffest, JSONArray attributes, JSONArray filterProfiles, 
    JSONArray filterGroups, JSONArray filterClusters, JSONObject mediaTypes,String keyWords,String uniqueId)
  { 
    LoggerI log = Log4jImp.getInstance();
    
    long lvTime = System.currentTimeMillis()/1000;
    log.debug("");log.debug("");log.debug("|--- New Report ---|");
    // The request id and the formatted request time head each report's log block, so concurrent
    // requests can be told apart in the log.
    log.debug("RequestId[%s] ts[%s]",uniqueId,Utilities.getReportRequestTime(lvTime, timezone));
    log.debug("");
    /* Initialize the reports Object */
    AdminReportsResponse lvResponse = new AdminReportsResponse();
    // Case labels mix constants and bare numbers with the same values. Java rejects duplicate
    // labels, so a new id equal to an existing one will not compile.
    switch(reportId)
    {
      // Id 1 is a volume trend that ends at filterReportDateRangeEnd. The start date is not passed
      // to the query.
      case 1: /* REPORT VOLUME TREND */
      {
        log.debug(""); log.debug("RUNNING VOLUME TREND REPORT");log.debug("");
        VolumeTrend lvReportData = new VolumeTrend();
        // 24 buckets by default, or 12 when filterDataIntervals is 6. This matches the bucket
        // counts in SPAM_SUMMARY and PERCENTUAL_SLA.
        int lvIntervals = 24;
        if(filterDataIntervals == 6)lvIntervals=12;
        int lvMediaType = Utilities.getMediaTypeFromJSON(mediaTypes);
        // isTrendUp, getCurrentTotal and getPerDiff are read from this same helper instance after
        // this call.
        JSONArray lvArraydata =lvReportData.getVolumeTotals(tenantId,filterReportDateRangeEnd,
          filterDataIntervals,filterProfileId,filterClusterId,lvIntervals, attributes, null, timezone, lvMediaType, 
          0L, null, null);
        lvResponse.setmJSArray1(lvArraydata);
        // upTrend is set to 1 only when the trend is up. Otherwise it keeps the response's
        // default.
        if(lvReportData.isTrendUp())
        {
          lvResponse.setUpTrend(1);
        }
        // The current total goes out as a string in the fastest field, and the percentage
        // difference goes in avg.
        lvResponse.setFastest(""+lvReportData.getCurrentTotal());
        lvResponse.setAvg(lvReportData.getPerDiff());
        // The filters text joins display pieces with ", " and appends the timezone after a single
        // space. The same pattern repeats in most cases below.
        String filters = Utilities.getProfileDisplayForFilterProfiles(tenantId, filterProfiles);
        filters = filters+", "+Utilities.getClusterDisplay(filterClusterId, tenantId);
        filters = filters+", "+Utilities.getAttributesDisplay(attributes, tenantId);
        filters = filters+", "+Utilities.getMediatypeDisplay(lvMediaType);
        filters = filters+", "+ Utilities.getDataIntervalDisplay(filterDataIntervals);
        filters = filters+", "+ Utilities.getEndDateDisplay(filterReportDateRangeEnd, timezone);
        filters = filters+" "+timezone;
        lvResponse.setFilters(filters);
        break;
      }
      // Unlike the cluster and profile variants, this report filters by profile, cluster, media
      // type, attributes and both dates, and leaves mJSArray2 unset.
      case TOP_SOURCES:
      {
        TopSources lvReportData = new TopSources();
        int lvMediaType = Utilities.getMediaTypeFromJSON(mediaTypes);
        JSONArray lvArraydata = lvReportData.getTopSourcesForPeriod(tenantId, filterProfileId, filterClusterId,
            filterReportDateRangeStart, filterReportDateRangeEnd, lvMediaType, attributes, null);
        lvResponse.setmJSArray1(lvArraydata);

        String filters = Utilities.getProfileDisplay(tenantId, filterProfileId);
        filters = filters+", "+Utilities.getClusterDisplay(filterClusterId, tenantId);
        filters = filters+", "+Utilities.getMediatypeDisplay(lvMediaType);
        filters = filters+", "+ Utilities.getStartDateDisplay(filterReportDateRangeStart,timezone);
        filters = filters+", "+ Utilities.getEndDateDisplay(filterReportDateRangeEnd, timezone);
        filters = filters+" "+timezone;
        lvResponse.setFilters(filters);
        break;
      }
      case TOP_SOURCES_CLUSTER:
      {
        TopSources lvReportData = new TopSources();
        JSONArray lvArraydata = lvReportData.getTopSourcesByCluster(tenantId,filterReportDateRangeStart,filterReportDateRangeEnd);
        lvResponse.setmJSArray1(lvArraydata);
        // getProfileDataInformation is read from the same TopSources instance after the main query
        // and goes out as mJSArray2.
        JSONArray lvArraydata2 = lvReportData.getProfileDataInformation();
        lvResponse.setmJSArray2(lvArraydata2);
        String filters = Utilities.getStartDateDisplay(filterReportDateRangeStart,timezone);
        filters = filters+", "+Utilities.getEndDateDisplay(filterReportDateRangeEnd, timezone);
        filters = filters+" "+timezone;
        lvResponse.setFilters(filters);
        break;
      }
      // Same flow as TOP_SOURCES_CLUSTER, with a per-profile query. Only the date range reaches
      // the query.
      case TOP_SOURCES_PROFILE:
      {
        TopSources lvReportData = new TopSources();
        JSONArray lvArraydata = lvReportData.getTopSourcesByProfile(tenantId,filterReportDateRangeStart,filterReportDateRangeEnd);
        lvResponse.setmJSArray1(lvArraydata);
        JSONArray lvArraydata2 = lvReportData.getProfileDataInformation();
        lvResponse.setmJSArray2(lvArraydata2);
        String filters = Utilities.getStartDateDisplay(filterReportDateRangeStart,timezone);
        filters = filters+", "+Utilities.getEndDateDisplay(filterReportDateRangeEnd, timezone);
        filters = filters+" "+timezone;
        lvResponse.setFilters(filters);
        break;
      }
      // Ids 35 and 36 share this code. The raw reportId is passed to getTopProfiles, which
      // receives the cluster, date range and media type.
      case 35:
      case 36:
      {
        TopSources lvReportData = new TopSources();
        int lvMediaType = Utilities.getMediaTypeFromJSON(mediaTypes);
        JSONArray lvArraydata = lvReportData.getTopProfiles(tenantId,filterClusterId,filterReportDateRangeStart,filterReportDateRangeEnd,reportId,lvMediaType);
        lvResponse.setmJSArray1(lvArraydata);
        JSONArray lvArraydata2 = lvReportData.getProfileDataInformation();
        lvResponse.setmJSArray2(lvArraydata2);

        String filters = Utilities.getProfileDisplay(tenantId, filterProfileId);
        filters = filters+", "+Utilities.getClusterDisplay(filterClusterId, tenantId);
        filters = filters+", "+Utilities.getMediatypeDisplay(lvMediaType);
        filters = filters+", "+ Utilities.getStartDateDisplay(filterReportDateRangeStart,timezone);
        filters = filters+", "+ Utilities.getEndDateDisplay(filterReportDateRangeEnd, timezone);
        filters = filters+" "+timezone;
        lvResponse.setFilters(filters);
        break;
      }
      // Ids 37 and 38 differ only in the TopSources method they call. Both take just the tenant
      // and date range, and both return profile information as mJSArray2.
      case 37:
      {
        TopSources lvReportData = new TopSources();
        JSONArray lvArraydata = lvReportData.getProfileClusterCombination(tenantId,filterReportDateRangeStart,filterReportDateRangeEnd);
        lvResponse.setmJSArray1(lvArraydata);
        JSONArray lvArraydata2 = lvReportData.getProfileDataInformation();
        lvResponse.setmJSArray2(lvArraydata2);
        String filters = Utilities.getStartDateDisplay(filterReportDateRangeStart,timezone);
        filters = filters+", "+Utilities.getEndDateDisplay(filterReportDateRangeEnd, timezone);
        filters = filters+" "+timezone;
        lvResponse.setFilters(filters);

      break;
      }
      case 38:
      {
        TopSources lvReportData = new TopSources();
        JSONArray lvArraydata = lvReportData.getProfileDispositionCombination(tenantId,filterReportDateRangeStart,filterReportDateRangeEnd);
        lvResponse.setmJSArray1(lvArraydata);
        JSONArray lvArraydata2 = lvReportData.getProfileDataInformation();
        lvResponse.setmJSArray2(lvArraydata2);
        String filters = Utilities.getStartDateDisplay(filterReportDateRangeStart,timezone);
        filters = filters+", "+ Utilities.getEndDateDisplay(filterReportDateRangeEnd, timezone);
        filters = filters+" "+timezone;
        lvResponse.setFilters(filters);
        break;

      }
      // Ids 2 and 16 run the same profile totals query with profile, cluster, dates and media
      // type. getReportName labels them together.
      case 2: /*Top Influencers Trend By Media Type*/
      case TOP_VOICE_PROFILE: 
      {
        influenceRelevancy dashboardData = new influenceRelevancy();
        int lvMediaType = Utilities.getMediaTypeFromJSON(mediaTypes);
        JSONArray lvArraydata = dashboardData.getTotalsForProfile(tenantId, filterProfileId, filterClusterId, 
            filterReportDateRangeStart, filterReportDateRangeEnd, lvMediaType);
        lvResponse.setmJSArray1(lvArraydata);
        String filters = Utilities.getProfileDisplay(tenantId, filterProfileId);
        filters = filters+", "+Utilities.getClusterDisplay(filterClusterId, tenantId);
        filters = filters+", "+Utilities.getMediatypeDisplay(lvMediaType);
        filters = filters+", "+ Utilities.getStartDateDisplay(filterReportDateRangeStart,timezone);
        filters = filters+", "+ Utilities.getEndDateDisplay(filterReportDateRangeEnd, timezone);
        filters = filters+" "+timezone;
        lvResponse.setFilters(filters);
        break;
      }
      // Ids 100 and 114 share one query. The raw reportId, the timezone offset and a fixed count
      // of 12 buckets ending at filterReportDateRangeEnd are passed to getWorkloadSummary.
      case WORKLOAD_SUMMARY:
      case HIGH_PRIORITY:
      {
        DispositionSummary dashboardData = new DispositionSummary();
        int lvNumOfIntervals = 12;
        JSONArray lvArraydata = dashboardData.getWorkloadSummary(tenantId, filterProfileId, filterClusterId, filterReportDateRangeEnd,
          filterDataIntervals, lvNumOfIntervals, reportId, timezoneOffest, timezone);
        lvResponse.setmJSArray1(lvArraydata);
        String filters = Utilities.getProfileDisplay(tenantId, filterProfileId);
        filters = filters+", "+Utilities.getClusterDisplay(filterClusterId, tenantId);
        filters = filters+", "+ Utilities.getDataIntervalDisplay(filterDataIntervals);
        filters = filters+", "+ Utilities.getEndDateDisplay(filterReportDateRangeEnd, timezone);
        filters = filters+" "+timezone;
        lvResponse.setFilters(filters);
        break;
      }
      // Ids 110, 111 and 116 call per-profile, per-group and per-cluster workload queries that
      // take only the tenant and date range.
      case WORKLOAD_SUMMARY_PROFILE:
      {
        DispositionSummary dashboardData = new DispositionSummary();
        JSONArray lvArraydata = dashboardData.getWorkloadSummaryByProfile(tenantId, filterReportDateRangeStart, filterReportDateRangeEnd);
        lvResponse.setmJSArray1(lvArraydata);
        String filters = Utilities.getStartDateDisplay(filterReportDateRangeStart,timezone);
        filters = filters+", "+ Utilities.getEndDateDisplay(filterReportDateRangeEnd, timezone);
        filters = filters+" "+timezone;
        lvResponse.setFilters(filters);
      
       break;
      }
      case WORKLOAD_SUMMARY_GROUP:
      {
        DispositionSummary dashboardData = new DispositionSummary();
        JSONArray lvArraydata = dashboardData.getWorkloadSummaryByGroup(tenantId, filterReportDateRangeStart, filterReportDateRangeEnd);
        lvResponse.setmJSArray1(lvArraydata);
        String filters = Utilities.getStartDateDisplay(filterReportDateRangeStart,timezone);
        filters = filters+", "+ Utilities.getEndDateDisplay(filterReportDateRangeEnd, timezone);
        filters = filters+" "+timezone;
        lvResponse.setFilters(filters);
      
       break;
      }
      case WORKLOAD_SUMMARY_CLUSTER:
      {
        DispositionSummary dashboardData = new DispositionSummary();
        JSONArray lvArraydata = dashboardData.getWorkloadSummaryByCluster(tenantId, filterReportDateRangeStart, filterReportDateRangeEnd);
        lvResponse.setmJSArray1(lvArraydata);
        String filters = Utilities.getStartDateDisplay(filterReportDateRangeStart,timezone);
        filters = filters+", "+ Utilities.getEndDateDisplay(filterReportDateRangeEnd, timezone);
        filters = filters+" "+timezone;
        lvResponse.setFilters(filters);
      
       break;
      }
      // Passes false and a null profile list. FIRST_RESPONSE_GROUP_SLA calls the same getGroupSLA
      // with true and filterProfiles.
      case GROUPS_SLA:
      {
        GroupSLA dashboardData = new GroupSLA();
        int lvMediaType = Utilities.getMediaTypeFromJSON(mediaTypes);
        JSONArray lvArraydata = dashboardData.getGroupSLA(tenantId,filterProfileId,filterGroupId, 
            filterReportDateRangeStart, filterReportDateRangeEnd,false, null, lvMediaType, timezone, attributes, null);
        lvResponse.setmJSArray1(lvArraydata);
        
        String filters = Utilities.getProfileDisplay(tenantId, filterProfileId);
        filters = filters+", "+Utilities.getGroupDisplay(filterGroupId, tenantId);
        filters = filters+", "+Utilities.getMediatypeDisplay(lvMediaType);
        filters = filters+", "+ Utilities.getStartDateDisplay(filterReportDateRangeStart,timezone);
        filters = filters+", "+ Utilities.getEndDateDisplay(filterReportDateRangeEnd, timezone);
        filters = filters+" "+timezone;
        lvResponse.setFilters(filters);

        break;
      }
      case 117: /* FIRST_RESPONSE_GROUP_SLA */
      {
        GroupSLA dashboardData = new GroupSLA();
        int lvMediaType = Utilities.getMediaTypeFromJSON(mediaTypes);
        JSONArray lvArraydata = dashboardData.getGroupSLA(tenantId,filterProfileId,filterGroupId, 
          filterReportDateRangeStart, filterReportDateRangeEnd, true, filterProfiles, lvMediaType, timezone, attributes, null);

        lvResponse.setmJSArray1(lvArraydata);
        lvResponse.setAvg(60);
        lvResponse.setFastest("800");
        
        String filters = Utilities.getProfileDisplay(tenantId, filterProfileId);
        filters = filters+", "+Utilities.getGroupDisplay(filterGroupId, tenantId);
        filters = filters+", "+Utilities.getMediatypeDisplay(lvMediaType);
        filters = filters+", "+ Utilities.getStartDateDisplay(filterReportDateRangeStart,timezone);
        filters = filters+", "+ Utilities.getEndDateDisplay(filterReportDateRangeEnd, timezone);
        filters = filters+" "+timezone;
        lvResponse.setFilters(filters);

        break;
      }
      // AgentSLA gets profile, group, dates, media type and timezone.
      case AGENTS_SLA:
      {
        AgentSLA dashboardData = new AgentSLA();
        int lvMediaType = Utilities.getMediaTypeFromJSON(mediaTypes);
        JSONArray lvArraydata = dashboardData.getAgentSLA(tenantId,filterProfileId,filterGroupId, 
            filterReportDateRangeStart, filterReportDateRangeEnd, lvMediaType,timezone);
        lvResponse.setmJSArray1(lvArraydata);
        String filters = Utilities.getProfileDisplay(tenantId, filterProfileId);
        filters = filters+", "+Utilities.getGroupDisplay(filterGroupId, tenantId);
        filters = filters+", "+Utilities.getMediatypeDisplay(lvMediaType);
        filters = filters+", "+ Utilities.getStartDateDisplay(filterReportDateRangeStart,timezone);
        filters = filters+", "+ Utilities.getEndDateDisplay(filterReportDateRangeEnd, timezone);
        filters = filters+" "+timezone;
        lvResponse.setFilters(filters);
        // mSlowest and mFastest are read as fields of the helper after getAgentSLA has run, then
        // formatted by Utilities.formatIntoHHMMSS.
        lvResponse.setSlowest(Utilities.formatIntoHHMMSS(dashboardData.mSlowest, true));
        lvResponse.setFastest(Utilities.formatIntoHHMMSS(dashboardData.mFastest, true));


        break;
      }
      case AGENTS_OUTREACHED:
      {
        AgentSLA dashboardData = new AgentSLA();
        int lvMediaType = Utilities.getMediaTypeFromJSON(mediaTypes);
        JSONArray lvArraydata = dashboardData.getAgentOutreachTotals(tenantId,filterProfileId,filterGroupId, 
            filterReportDateRangeStart, filterReportDateRangeEnd,lvMediaType);
        lvResponse.setmJSArray1(lvArraydata);
        // avg and fastest hold the average and total outreach values, read back from the helper
        // after getAgentOutreachTotals.
        lvResponse.setAvg(dashboardData.getAvgTotal());
        lvResponse.setFastest(dashboardData.getTotalOutreachd().toString());
        
        String filters = Utilities.getProfileDisplay(tenantId, filterProfileId);
        filters = filters+", "+Utilities.getGroupDisplay(filterGroupId, tenantId);
        filters = filters+", "+Utilities.getMediatypeDisplay(lvMediaType);
        filters = filters+", "+ Utilities.getStartDateDisplay(filterReportDateRangeStart, timezone);
        filters = filters+", "+ Utilities.getEndDateDisplay(filterReportDateRangeEnd, timezone);
        filters = filters+" "+timezone;
        lvResponse.setFilters(filters);

        break;
      }
      case CURRENT_DISPOSITIONS:
      case FINAL_DISPOSITIONS:
      {
        DispositionSummary dashboardData = new DispositionSummary();
        int lvMediaType = Utilities.getMediaTypeFromJSON(mediaTypes);
        // Ids 104 and 112 share one query. The boolean is true only for FINAL_DISPOSITIONS, so 112
        // passes true and 104 passes false.
        JSONArray lvArraydata = dashboardData.getDispositionsForProfile(tenantId, filterProfileId, filterClusterId, 
            filterReportDateRangeStart, filterReportDateRangeEnd, FINAL_DISPOSITIONS == reportId, lvMediaType);
        lvResponse.setmJSArray1(lvArraydata);
        String filters = Utilities.getProfileDisplay(tenantId, filterProfileId);
        filters = filters+", "+Utilities.getMediatypeDisplay(lvMediaType);
        filters = filters+", "+ Utilities.getStartDateDisplay(filterReportDateRangeStart,timezone);
        filters = filters+", "+ Utilities.getEndDateDisplay(filterReportDateRangeEnd, timezone);
        filters = filters+" "+timezone;
        lvResponse.setFilters(filters);

        break;
      }
      // The history query takes profile, cluster and dates, while the filters text shows only the
      // profile and dates.
      case HISTORY_DISPOSITIONS:
      {
        DispositionSummary dashboardData = new DispositionSummary();
        JSONArray lvArraydata = dashboardData.getHistoryDispositionsForProfile(tenantId, filterProfileId, filterClusterId, 
            filterReportDateRangeStart, filterReportDateRangeEnd);
        lvResponse.setmJSArray1(lvArraydata);
        String filters = Utilities.getProfileDisplay(tenantId, filterProfileId);
        filters = filters+", "+ Utilities.getStartDateDisplay(filterReportDateRangeStart,timezone);
        filters = filters+", "+ Utilities.getEndDateDisplay(filterReportDateRangeEnd, timezone);
        filters = filters+" "+timezone;
        lvResponse.setFilters(filters);

        break;
      }
      case DISPOSITIONS_ANALYSIS:
      {
        /* no data for this report, the response stays empty */
        break;
      }
      // NBA_SUMMARY and RULES_SUMMARY use the same RulesManager with profile and date filters.
      // They differ only in the totals method they call.
      case NBA_SUMMARY:
      {
        RulesManager dashboardData = new RulesManager();
        JSONArray lvArraydata = dashboardData.getNBATotals(tenantId, filterProfileId, filterReportDateRangeStart, filterReportDateRangeEnd); 
        lvResponse.setmJSArray1(lvArraydata);
        String filters = Utilities.getProfileDisplay(tenantId, filterProfileId);
        filters = filters+", "+ Utilities.getStartDateDisplay(filterReportDateRangeStart,timezone);
        filters = filters+", "+ Utilities.getEndDateDisplay(filterReportDateRangeEnd, timezone);
        filters = filters+" "+timezone;
        lvResponse.setFilters(filters);

        break;
        
      }
      case RULES_SUMMARY:
      {
        RulesManager dashboardData = new RulesManager();
        JSONArray lvArraydata = dashboardData.getRulesTotals(tenantId, filterProfileId, filterReportDateRangeStart, filterReportDateRangeEnd); 
        lvResponse.setmJSArray1(lvArraydata);
        String filters = Utilities.getProfileDisplay(tenantId, filterProfileId);
        filters = filters+", "+ Utilities.getStartDateDisplay(filterReportDateRangeStart,timezone);
        filters = filters+", "+ Utilities.getEndDateDisplay(filterReportDateRangeEnd, timezone);
        filters = filters+" "+timezone;
        lvResponse.setFilters(filters);
        
        break;
      }
      case CLUSTERS_SUMARRY:
      {
        VolumeClusters dashboardData = new VolumeClusters();
        int lvMediaType = Utilities.getMediaTypeFromJSON(mediaTypes);
        // Here the filterGroupId is passed along with the profile id, but only profiles, media
        // and dates appear in the filter text.
        JSONArray lvArraydata = dashboardData.getVolumeForDate(tenantId, filterProfileId, filterGroupId, 
            filterReportDateRangeStart, filterReportDateRangeEnd, null,lvMediaType, attributes, null);
        lvResponse.setmJSArray1(lvArraydata);
        // avg carries the item total, read from the helper after getVolumeForDate.
        lvResponse.setAvg(dashboardData.getTotalItems());
        String filters = Utilities.getProfileDisplayForFilterProfiles(tenantId, filterProfiles);
        filters = filters+", "+Utilities.getMediatypeDisplay(lvMediaType);
        filters = filters+", "+ Utilities.getStartDateDisplay(filterReportDateRangeStart,timezone);
        filters = filters+", "+ Utilities.getEndDateDisplay(filterReportDateRangeEnd, timezone);
        filters = filters+" "+timezone;
        lvResponse.setFilters(filters);

        break;
      }
      case SPAM_SUMMARY:
      {
        Long lvEndTime = filterReportDateRangeEnd;
        int lvNumOfIntervals = 24;
        // Bucket width in seconds is 900 (15 minutes) unless filterDataIntervals is 2 to 6. Values
        // such as -1 or 1 keep 900.
        int lvIntervalInSec = 60 * 15;
        if(filterDataIntervals == 2)lvIntervalInSec = 60 * 30;
        if(filterDataIntervals == 3)lvIntervalInSec = 60 * 60 * 1;
        if(filterDataIntervals == 4)lvIntervalInSec = 60 * 60 * 24;
        if(filterDataIntervals == 5)lvIntervalInSec = 60 * 60 * 24 * 7;
        // Monthly buckets are a fixed 31 days, and only 12 of them are counted back.
        if(filterDataIntervals == 6)
        {
          lvIntervalInSec = 60 * 60 * 24 * 31;
          lvNumOfIntervals = 12;
        }
        
        // The start is the end minus width times count. For example, filterDataIntervals 3 gives
        // 3600 × 24 = 86400 s, one day before the end, and 6 gives 2678400 × 12 = 32140800 s. The
        // product is int arithmetic, and its largest value here, 32140800, fits in an int.
        Long lvStartTime = lvEndTime-(lvIntervalInSec*lvNumOfIntervals);
        SPAMSummary dashboardData = new SPAMSummary();
        int lvMediaType = Utilities.getMediaTypeFromJSON(mediaTypes);
        JSONArray lvArraydata = dashboardData.getTotals(tenantId, filterProfileId, filterClusterId, lvIntervalInSec, lvNumOfIntervals, lvStartTime, lvEndTime,
          filterDataIntervals, timezoneOffest, timezone, lvMediaType);
        lvResponse.setmJSArray1(lvArraydata);
        // The trend flag, current total and percentage difference are read back after getTotals
        // and placed in upTrend, fastest and avg, as in the volume trend report.
        if(dashboardData.isTrendUp())
        {
          lvResponse.setUpTrend(1);
        }
        lvResponse.setFastest(""+dashboardData.getCurrentTotal());
        lvResponse.setAvg(dashboardData.getPerDiff());
        String filters = Utilities.getProfileDisplayForFilterProfiles(tenantId, filterProfiles);
        filters = filters+", "+Utilities.getClusterDisplay(filterClusterId, tenantId);
        filters = filters+", "+Utilities.getMediatypeDisplay(lvMediaType);
        filters = filters+", "+ Utilities.getDataIntervalDisplay(filterDataIntervals);
        filters = filters+", "+ Utilities.getEndDateDisplay(filterReportDateRangeEnd, timezone);
        filters = filters+" "+timezone;
        lvResponse.setFilters(filters);
        break;
      }
      // Like the volume trend, this takes only the end date and filterDataIntervals for time, plus
      // profile, cluster, group, attributes and media type.
      case INTERACTION_SUMMARY:
      {
        InteractionSummary dashboardData = new InteractionSummary();
        int lvMediaType = Utilities.getMediaTypeFromJSON(mediaTypes);
        JSONArray lvArraydata = dashboardData.getData(tenantId, filterReportDateRangeEnd, 
            filterDataIntervals, filterProfileId, filterClusterId, attributes, timezone, filterGroupId, lvMediaType);
        lvResponse.setmJSArray1(lvArraydata);
        String filters = Utilities.getProfileDisplay(tenantId, filterProfileId);
        filters = filters+", "+Utilities.getGroupDisplay(filterGroupId, tenantId);
        filters = filters+", "+Utilities.getClusterDisplay(filterClusterId, tenantId);
        filters = filters+", "+Utilities.getMediatypeDisplay(lvMediaType);
        filters = filters+", "+Utilities.getAttributesDisplay(attributes, tenantId);
        filters = filters+", "+ Utilities.getDataIntervalDisplay(filterDataIntervals);

        filters = filters+", "+ Utilities.getEndDateDisplay(filterReportDateRangeEnd, timezone);
        filters = filters+" "+timezone;
        lvResponse.setFilters(filters);
        break;
      }
      // The filters text names the tenant instead of a profile because these queries take only the
      // tenant and dates.
      case VIVR_CUSTOMER_FEEDBACK_BY_PROFILE:
      {
        VisualIVRSentimentSAT dashboardData = new VisualIVRSentimentSAT();
        // Argument 1 here is the by-profile view. The next two cases pass 2 (media) and 3 (group)
        // to the same helper with the same dates.
        JSONArray lvArraydata = dashboardData.getData(tenantId, filterReportDateRangeStart, filterReportDateRangeEnd, 1);
        log.debug("");
        // The array's toString runs even when debug logging is off, because Java evaluates
        // arguments before the call. Large results are serialised here in every such case.
        log.debug(" RESULT DATA: %s",lvArraydata.toString());
        log.debug("");
        lvResponse.setmJSArray1(lvArraydata);
        String filters = "Tenant "+Utilities.getTenantName(tenantId);
        
        filters = filters+", "+ Utilities.getStartDateDisplay(filterReportDateRangeStart,timezone);
        filters = filters+", "+ Utilities.getEndDateDisplay(filterReportDateRangeEnd, timezone);
        filters = filters+" "+timezone;
        lvResponse.setFilters(filters);
        lvResponse.setTitle("Customer Feedback by Profile");
        break;
      }
      case VIVR_CUSTOMER_FEEDBACK_BY_MEDIA:
      {
        VisualIVRSentimentSAT dashboardData = new VisualIVRSentimentSAT();
        JSONArray lvArraydata = dashboardData.getData(tenantId, filterReportDateRangeStart, filterReportDateRangeEnd, 2);
        log.debug("");
        log.debug(" RESULT DATA: %s",lvArraydata.toString());
        log.debug("");
        lvResponse.setmJSArray1(lvArraydata);
        String filters ="Tenant "+Utilities.getTenantName(tenantId);
        filters = filters+", "+ Utilities.getStartDateDisplay(filterReportDateRangeStart,timezone);
        filters = filters+", "+ Utilities.getEndDateDisplay(filterReportDateRangeEnd, timezone);
        filters = filters+" "+timezone;
        lvResponse.setFilters(filters);
        lvResponse.setTitle("Customer Feedback by Media");
        
        break;
      }
      case VIVR_CUSTOMER_FEEDBACK_BY_GROUP:
      {
        VisualIVRSentimentSAT dashboardData = new VisualIVRSentimentSAT();
        JSONArray lvArraydata = dashboardData.getData(tenantId, filterReportDateRangeStart, filterReportDateRangeEnd, 3);
        log.debug("");
        log.debug(" RESULT DATA: %s",lvArraydata.toString());
        log.debug("");
        lvResponse.setmJSArray1(lvArraydata);
        String filters = "Tenant "+Utilities.getTenantName(tenantId);
        filters = filters+", "+ Utilities.getStartDateDisplay(filterReportDateRangeStart,timezone);
        filters = filters+", "+ Utilities.getEndDateDisplay(filterReportDateRangeEnd, timezone);
        filters = filters+" "+timezone;
        lvResponse.setFilters(filters);
        lvResponse.setTitle("Customer Feedback by Group");
        
        break;
      }
      // VisualIVRClusterBarSAT takes 1 for the by-profile view here and 2 for the by-group view in
      // the next case.
      case VIVR_CHANNEL_FEEDBACK_BY_PROFILE:
      {
        VisualIVRClusterBarSAT dashboardData = new VisualIVRClusterBarSAT();
        JSONArray lvArraydata = dashboardData.getData(tenantId, filterReportDateRangeStart, filterReportDateRangeEnd, 1);
        log.debug("");
        log.debug(" RESULT DATA: %s",lvArraydata.toString());
        log.debug("");
        lvResponse.setmJSArray1(lvArraydata);
        String filters = "Tenant "+Utilities.getTenantName(tenantId);
        
        filters = filters+", "+ Utilities.getStartDateDisplay(filterReportDateRangeStart,timezone);
        filters = filters+", "+ Utilities.getEndDateDisplay(filterReportDateRangeEnd, timezone);
        filters = filters+" "+timezone;
        lvResponse.setFilters(filters);
        lvResponse.setTitle("Channel Feedback  by Profile");
        
        break;
      }
      case VIVR_CHANNEL_FEEDBACK_BY_GROUP:
      {
        VisualIVRClusterBarSAT dashboardData = new VisualIVRClusterBarSAT();
        JSONArray lvArraydata = dashboardData.getData(tenantId, filterReportDateRangeStart, filterReportDateRangeEnd, 2);
        log.debug("");
        log.debug(" RESULT DATA: %s",lvArraydata.toString());
        log.debug("");
        lvResponse.setmJSArray1(lvArraydata);
        lvResponse.setmJSArray1(lvArraydata);
        String filters = "Tenant "+Utilities.getTenantName(tenantId);
        
        filters = filters+", "+ Utilities.getStartDateDisplay(filterReportDateRangeStart,timezone);
        filters = filters+", "+ Utilities.getEndDateDisplay(filterReportDateRangeEnd, timezone);
        filters = filters+" "+timezone;
        lvResponse.setFilters(filters);
        lvResponse.setTitle("Channel Feedback by Group");
        
        
        break;

      }
      case VIVR_CSAT_PIE_BY_SATISFACTION:
      {
        // Unlike the feedback reports, the pie queries also take filterProfileId. Argument 1 gives
        // the satisfaction view.
        VisualIVRSentimentPieChartSAT dashboardData = new VisualIVRSentimentPieChartSAT();
        JSONArray lvArraydata = dashboardData.getData(tenantId, filterProfileId, filterReportDateRangeStart, 
          filterReportDateRangeEnd, 1);
        log.debug("");
        log.debug(" RESULT DATA: %s",lvArraydata.toString());
        log.debug("");
        lvResponse.setmJSArray1(lvArraydata);
        lvResponse.setmJSArray1(lvArraydata);
        String filters = Utilities.getProfileDisplay(tenantId, filterProfileId);
        filters = filters+", "+ Utilities.getStartDateDisplay(filterReportDateRangeStart,timezone);
        filters = filters+", "+ Utilities.getEndDateDisplay(filterReportDateRangeEnd, timezone);
        filters = filters+" "+timezone;
        lvResponse.setFilters(filters);
        lvResponse.setTitle("Customer Sentiment by Satisfaction");
        
        break;
      }
      case VIVR_CSAT_PIE_BY_RECOMMENDATION:
      {

        VisualIVRSentimentPieChartSAT dashboardData = new VisualIVRSentimentPieChartSAT();
        // Argument 2 gives the recommendation view, even though this case's id (215) is higher
        // than the rate case's.
        JSONArray lvArraydata = dashboardData.getData(tenantId, filterProfileId, filterReportDateRangeStart, 
          filterReportDateRangeEnd, 2);
        log.debug("");
        log.debug(" RESULT DATA: %s",lvArraydata.toString());
        log.debug("");
        lvResponse.setmJSArray1(lvArraydata);
        String filters = Utilities.getProfileDisplay(tenantId, filterProfileId);
        filters = filters+", "+ Utilities.getStartDateDisplay(filterReportDateRangeStart,timezone);
        filters = filters+", "+ Utilities.getEndDateDisplay(filterReportDateRangeEnd, timezone);
        filters = filters+" "+timezone;
        lvResponse.setFilters(filters);
        lvResponse.setTitle("Customer Sentiment by Recommendation");
        
        break;
      }
      case VIVR_CSAT_PIE_BY_RATE:
      {
        VisualIVRSentimentPieChartSAT dashboardData = new VisualIVRSentimentPieChartSAT();
        // Argument 3 gives the rate view.
        JSONArray lvArraydata = dashboardData.getData(tenantId, filterProfileId, filterReportDateRangeStart, 
          filterReportDateRangeEnd, 3);
        log.debug("");
        log.debug(" RESULT DATA: %s",lvArraydata.toString());
        log.debug("");
        lvResponse.setmJSArray1(lvArraydata);
        String filters = Utilities.getProfileDisplay(tenantId, filterProfileId);
        filters = filters+", "+ Utilities.getStartDateDisplay(filterReportDateRangeStart,timezone);
        filters = filters+", "+ Utilities.getEndDateDisplay(filterReportDateRangeEnd, timezone);
        filters = filters+" "+timezone;
        lvResponse.setFilters(filters);
        lvResponse.setTitle("Customer Sentiment by Rate");
        
        
      
        break;
      }
      case VIVR_CSAT_OVER_TIME_BY_MEDIA:
      {
        VisualIVRTotalsOverTimeSAT dashboardData = new VisualIVRTotalsOverTimeSAT();
        // The lock covers getData, the read of the VisualIVRProfiles singleton and deleteInstance,
        // so another over-time request cannot read or delete that shared instance between these
        // steps. The filters text is built after the lock is released because it does not touch
        // the singleton.
        synchronized (PROFILES_LOCK) {
          JSONArray lvArraydata1 = dashboardData.getData(tenantId, filterReportDateRangeEnd, filterDataIntervals, timezone, 2);
          log.debug("");
          log.debug(" RESULT 1 DATA: %s",lvArraydata1.toString());
          log.debug("");
          lvResponse.setmJSArray1(lvArraydata1);
          // Profile information comes from the shared singleton, not from dashboardData, and goes
          // out as mJSArray2.
          JSONArray lvArraydata2 = VisualIVRProfiles.getInstance().getProfileDataInformation();
          log.debug("");
          log.debug(" RESULT 2 DATA: %s",lvArraydata2.toString());
          log.debug("");
          lvResponse.setmJSArray2(lvArraydata2);
          // The instance is dropped before the lock is released, so the next request that takes
          // the lock does not see this request's profile data.
          VisualIVRProfiles.getInstance().deleteInstance();
        }
        
        String filters = "Tenant "+Utilities.getTenantName(tenantId);
        filters = filters+", "+Utilities.getProfileDisplay(tenantId, filterProfileId);
        filters = filters+", "+ Utilities.getEndDateDisplay(filterReportDateRangeEnd, timezone);
        filters = filters+" "+timezone;
        lvResponse.setFilters(filters);
        lvResponse.setTitle("Completed Feedback Over Time by Media");
      
        break;
      }
      case VIVR_CSAT_OVER_TIME_BY_PROFILE:
      {
        VisualIVRTotalsOverTimeSAT dashboardData = new VisualIVRTotalsOverTimeSAT();
        synchronized (PROFILES_LOCK) {
          // Same steps as the by-media case, with breakdown 1.
          JSONArray lvArraydata1 = dashboardData.getData(tenantId, filterReportDateRangeEnd, filterDataIntervals, timezone, 1);
          log.debug("");
          log.debug(" RESULT 1 DATA: %s",lvArraydata1.toString());
          log.debug("");
          lvResponse.setmJSArray1(lvArraydata1);
          JSONArray lvArraydata2 = VisualIVRProfiles.getInstance().getProfileDataInformation();
          log.debug("");
          log.debug(" RESULT 2 DATA: %s",lvArraydata2.toString());
          log.debug("");
          lvResponse.setmJSArray2(lvArraydata2);
          VisualIVRProfiles.getInstance().deleteInstance();
        }
        
        String filters = "Tenant "+Utilities.getTenantName(tenantId);
        filters = filters+", "+Utilities.getProfileDisplay(tenantId, filterProfileId);
        filters = filters+", "+ Utilities.getEndDateDisplay(filterReportDateRangeEnd, timezone);
        filters = filters+" "+timezone;
        lvResponse.setFilters(filters);
        lvResponse.setTitle("Completed Feedback Over Time by Profile");
      
        break;
      }
      // Only the tenant, dates, keywords and timezone reach this query. The filters text is just
      // the timezone.
      case COX_KEYWORD_DETAIL:
      {
        KeyWordDetail dashboardData = new KeyWordDetail();
        JSONArray lvArraydata = dashboardData.getData(tenantId, filterReportDateRangeStart, filterReportDateRangeEnd, keyWords, timezone);
        log.debug("");
        log.debug(" RESULT DATA: %s",lvArraydata.toString());
        log.debug("");
        lvResponse.setmJSArray1(lvArraydata);
        String filters = timezone;
        lvResponse.setFilters(filters);
        lvResponse.setTitle("Key Word Data Detail Report");

        break;
      }
      case COX_KEYWORD_TREND:
      {
        // Takes the profile and cluster arrays, the end date and filterDataIntervals.
        // getItemsBySource and getTotals are read from the same helper afterwards.
        KeyWordTrend dashboardData = new KeyWordTrend();
        JSONArray lvArraydata = dashboardData.getData(tenantId, filterProfiles, filterClusters, filterReportDateRangeEnd, filterDataIntervals, keyWords, timezone);
        JSONArray lvArraydata2 = dashboardData.getItemsBySource();
        // mJSArray3 comes from the shared VisualIVRProfiles singleton.
        JSONArray lvArraydata3 = VisualIVRProfiles.getInstance().getProfileDataInformation();
        log.debug("");
        log.debug(" RESULT DATA: ");
        log.debug("  Array1: %s",lvArraydata.toString());
        log.debug("  Array2: %s",lvArraydata.toString());
        log.debug("  Array3: %s",lvArraydata.toString());
        lvResponse.setmJSArray1(lvArraydata);
        lvResponse.setmJSArray2(lvArraydata2);
        lvResponse.setmJSArray3(lvArraydata3);

        String filters = "Tenant "+Utilities.getTenantName(tenantId)  ;
        // This filters line uses mixed separators: two spaces before the keywords, a comma before
        // the item total, then a period before the profile and cluster displays.
        filters = filters+"  Keywords: "+ keyWords;
        filters = filters+",  Total Items "+dashboardData.getTotals();
        filters = filters+".  "+Utilities.getProfileDisplayForFilterProfiles(tenantId, filterProfiles)  ;
        filters = filters+", "+Utilities.getClusterDisplayForFilterClusters(filterClusters, tenantId);
        filters = filters+", "+Utilities.getEndDateDisplay(filterReportDateRangeEnd,timezone);
        
        lvResponse.setFilters(filters);
        lvResponse.setTitle("Key Word Trend Report");
      break;
      }
      case PERCENTUAL_SLA:
      {
        // 24 buckets ending at filterReportDateRangeEnd, or 12 when filterDataIntervals is 6.
        // Profiles and groups come from the parsed arrays.
        RelativeSLAbyPercentage dashboardData = new RelativeSLAbyPercentage();
        int lvIntervals = 24;
        if(filterDataIntervals == 6)lvIntervals=12;
        JSONArray lvArraydata =dashboardData.getData(tenantId, filterDataIntervals,lvIntervals ,filterReportDateRangeEnd,
          filterProfiles, filterGroups, timezone);
        lvResponse.setmJSArray1(lvArraydata);
        // The goal is read after getData and used twice. For example, a goal of 80 sets avg to 80
        // and starts the filters text with "Goal 80%, ".
        int goal = dashboardData.getSlaPercentage();
        lvResponse.setAvg(goal);
        String filters = "Goal "+goal+"%, ";
        filters = filters+Utilities.getProfileDisplayForFilterProfiles(tenantId, filterProfiles);
        filters = filters+", "+Utilities.getGroupDisplayFroFilterGroups(tenantId, filterGroups);
          filters = filters+", "+ Utilities.getDataIntervalDisplay(filterDataIntervals);
          filters = filters+", "+ Utilities.getEndDateDisplay(filterReportDateRangeEnd, timezone);
                  filters = filters+" "+timezone;
        
        lvResponse.setFilters(filters);
        break;

      }
      default:
      {
        /* unknown report ids return an empty response */
      }
    } 
    return lvResponse;
  }

  /**
   * Maps a report id to a label used only in handleGet's debug log. Paired ids share one label,
   * and any unknown id returns an empty string.
   */
  private String getReportName(int reportId)
  {
    switch(reportId)
    {
      case 1: return "PROFILE_VOLUME_NOT_REVIEWED_PROFILE";
      case 8: return "TOP_SOURCES";
      case 11: return "CLUSTERS_SUMARRY";
      case 12: return "SPAM_SUMMARY";
      case 14: return "TOP_SOURCES_CLUSTER";
      case 15: return "TOP_SOURCES_PROFILE";

      case 16:
      case 2: return "TOP_VOICE_CLUSTER - TOP_VOICE_PROFILE";
      case 35:
      case 36: return "TOP_PROFILES - TOP_PROFILES_RETWEET";
      case 37: return "PROFILE_CLUSTER_COMPARE";
      case 38: return "PROFILE_DISPOSITION_COMPARE";
      case 100: 
      case 114: return "HIGH_PRIORITY - WORKLOAD_SUMMARY";
      case 101: return "GROUPS_SLA";
      case 102: return "AGENTS_SLA";
      case 103: return "AGENTS_OUTREACHED";
      case 104: 
      case 112: return "FINAL_DISPOSITIONS - CURRENT_DISPOSITIONS";
      case 105: return "HISTORY_DISPOSITIONS";
      case 106: return "DISPOSITIONS_ANALYSIS";
      case 107: return "NBA_SUMMARY";
      case 108: return "RULES_SUMMARY";
      case 110: return "WORKLOAD_SUMMARY_PROFILE";
      case 111: return "WORKLOAD_SUMMARY_GROUP";
      case 116: return "WORKLOAD_SUMMARY_CLUSTER";
      case 117: return "FIRST_RESPONSE_GROUP_SLA";
      case 207: return "INTERACTION_SUMMARY";
      case 208: return "VIVR_CUSTOMER_FEEDBACK_BY_PROFILE";
      case 209: return "VIVR_CUSTOMER_FEEDBACK_BY_MEDIA";
      case 210: return "VIVR_CUSTOMER_FEEDBACK_BY_GROUP";
      case 211: return "VIVR_CHANNEL_FEEDBACK_BY_PROFILE";
      case 212: return "VIVR_CHANNEL_FEEDBACK_BY_GROUP";
      case 213: return "VIVR_CSAT_PIE_BY_SATISFACTION";
      case 214: return "VIVR_CSAT_PIE_BY_RATE";
      case 215: return "VIVR_CSAT_PIE_BY_RECOMMENDATION";
      case 216: return "VIVR_CSAT_OVER_TIME_BY_PROFILE";
      case 217: return "VIVR_CSAT_OVER_TIME_BY_MEDIA";
      case 220: return "ACME_KEYWORD_DETAIL";
      case 221: return "ACME_KEYWORD_TREND";

      default: return "";
   }
  }
    
}
