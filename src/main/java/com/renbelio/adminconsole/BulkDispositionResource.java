/*
 * Runs, previews and reports on bulk dispositions of a tenant profile's interactions, for sysadmin
 * callers only. A POST checks the path ids and a per-profile request gap, then reads whether the
 * tenant or profile uses unified (VCC) dispositions. It parses the JSON body into
 * BulkDispositionParams and either counts the matching socialitems rows or saves a system_actions
 * row and waits on a backend RPC. A GET returns one saved system_actions row with its status
 * events in time order. Helpers leave error codes and the response detail in instance fields, and
 * buildResponse turns these into the JSON reply.
 */
package com.renbelio.adminconsole;

import com.syratec.db.ODBCAccessFactory;
import com.renbelio.adminconsole.context.TenantContext;
import com.re.common.ODBCAccess;

import java.io.IOException;
import java.net.URLDecoder;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Parameter;
import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.ServerResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BulkDispositionResource extends ServerResource {
    private static final Logger LOGGER = LoggerFactory.getLogger(BulkDispositionResource.class);

    /**
     * Returned as the error text when the backend future does not finish within the configured
     * timeout.
     */
    public static final String EMAIL_QUERY_BASED_BULK_DISPOSITION_TIMEOUT_MSG = "Request has been timed out. Please try again.";
    /**
     * Returned as the error text for any other failure while submitting the request to the
     * backend.
     */
    public static final String EMAIL_QUERY_BASED_BULK_DISPOSITION_FAILURE_MSG = "Request has failed, please check permission/parametrs and try again.";

    public static final String START_TIME = "startTime";
    public static final String REQUEST_ID = "requestId";
    public static final String END_TIME = "endTime";
    public static final String DISPOSITION_ID = "dispositionId";
    public static final String IS_CLOSE = "isClose";

    public static final String UTF_8 = "UTF-8";
    public static final String DETAIL = "detail";
    public static final String PROFILE_ID = "profileId";
    public static final String MEDIA_TYPE = "mediaType";
    public static final String ACTION_TYPE = "actionType";
    public static final String PARAMETERS = "parameters";
    public static final String PAYLOAD = "payload";
    public static final String SR_NUMBER = "srNumber";
    public static final String EVENT_TYPE = "eventType";
    public static final String EVENT_TIME = "eventTime";
    public static final String EVENT_DATA = "eventData";

    private static final String UNEXPECTED_ERROR = "Unexpected error";

    /**
     * Disposition id used when the request carries no body or no disposition, for profiles that
     * use unified (VCC) dispositions.
     */
    private static final long VCC_DISPOSITION_ID_ABANDON = -5;
    /**
     * Disposition id used in the same no-disposition case for profiles that do not use unified
     * dispositions.
     */
    private static final long SCC_DISPOSITION_ID_ABANDON = -1000;

    /**
     * Skill ids from the request that had no matching group row; addGroupIds fills it and
     * buildRequestParameters puts it into the error text.
     */
    private List<Long> missingSkills = new ArrayList<>();
    /**
     * Numeric error code set by the helpers on failure; accept returns it only when submitRequest
     * fails.
     */
    private int lastError = 0;
    /**
     * Error text paired with lastError; buildParameters also copies it into the bad-request
     * detail.
     */
    private String lastErrorMsg;

    /**
     * Single JSON object that buildResponse wraps in the reply's data array. Helpers create it or
     * add to it in turn: "status" from saveSubmittedRequest, then "details" from submitRequest.
     * The bad-request and preview helpers replace it outright.
     */
    private JSONObject responseDetail = null;

    /**
     * Turns the media type codes returned by getMediaType into the labels stored in the
     * system_actions media_type column.
     */
    private static Map<Integer, String> mediaTypeMap = new HashMap<>();
    static {
        mediaTypeMap.put(1000, "Chat");
        mediaTypeMap.put(2000, "Email");

        mediaTypeMap.put(0, "Any");
    }

    /**
     * Replaces any earlier detail. The path names the offending input in JSONPath form, such as
     * "$.tenantId", or is empty for errors that apply to the whole request.
     */
    private void setBadRequestDetail(String path, String message) throws JSONException {
        responseDetail = new JSONObject();
        responseDetail.put("message", message);
        responseDetail.put("path", path);
    }

    /**
     * Chooses singular or plural wording; for example a count of 3 gives "3 interactions will be
     * affected". A failed count query also reports 0, so it gives the "No interaction" text.
     */
    private void setPreviewRequestDetail(long count) throws JSONException {
        responseDetail = new JSONObject();
        if( count == 0 )
            responseDetail.put("message", "No interaction will be affected");
        else if( count == 1 )
            responseDetail.put("message", "One interaction will be affected");
        else
            responseDetail.put("message", count + " interactions will be affected");
    }

    /**
     * Returns the stored status of one submitted request. A tenant id that is numeric but unknown
     * is not rejected here, unlike in accept; the lookup then finds no row.
     */
    @Get
    public Representation handleGet() {
        try {
            TenantContext tenantContext = TenantContext.get(getRequest());
            if( !tenantContext.isSysadmin() ) {
                LOGGER.error("BulkDispositionResource::handleGet - GET - Authenticated user not autorized");
                setBadRequestDetail("", "Authenticated user not autorized");
                return buildResponse(Status.CLIENT_ERROR_UNAUTHORIZED, 0, null);
            }

            // getTenantId returns -1 for a missing or non-numeric path value, so -1 here means the
            // path could not be parsed.
            long tenantId = getTenantId();
            if( tenantId == -1 ) {
                LOGGER.error("BulkDispositionResource::handleGet - GET - Wrong tenantId provided");
                setBadRequestDetail("$.tenantId", "Wrong tenantId provided");
                return buildResponse(Status.CLIENT_ERROR_BAD_REQUEST, 0, null);
            }

            long requestId = getRequestId();
            if( requestId == -1 ) {
                LOGGER.error("BulkDispositionResource::handleGet - GET - Wrong requestId provided");
                setBadRequestDetail("$.requestId", "Wrong requestId provided");
                return buildResponse(Status.CLIENT_ERROR_BAD_REQUEST, 0, null);
            }

            // A null result, when no row matches, leaves the data array empty, so the caller still
            // gets 200 with no detail.
            responseDetail = loadSystemActionStatus(tenantId, requestId);
        } catch( Exception e ) {
            LOGGER.error("EXCEPTION: BulkDispositionResource::handleGet - GET", e);
            return buildResponse(Status.SERVER_ERROR_INTERNAL, JSONResponse.ERROR_QUERY_BASED_BULK_DISPOSITION, e.getMessage() );
        }

        return buildResponse(Status.SUCCESS_OK, 0, null);
    }

    @Post
    public Representation accept(Representation entity) {
        try {
            TenantContext tenantContext = TenantContext.get(getRequest());
            if( !tenantContext.isSysadmin() ) {
                LOGGER.error("BulkDispositionResource::accept - POST - Authenticated user not autorized");
                setBadRequestDetail("", "Authenticated user not autorized");
                return buildResponse(Status.CLIENT_ERROR_UNAUTHORIZED, 0, null);
            }

            long tenantId = getTenantId();
            // An unparsable id is -1, which is expected to have no tenant name, so this one check
            // covers both bad format and unknown tenant.
            if( Tenants.getTenantName(tenantId) == null ) {
                LOGGER.error("BulkDispositionResource::accept - POST - Wrong tenantId provided");
                setBadRequestDetail("$.tenantId", "Wrong tenantId provided");
                return buildResponse(Status.CLIENT_ERROR_BAD_REQUEST, 0, null);
            }

            long profileId = getProfileId();
            if( Profiles.getProfileTenant( profileId, tenantId) == null ) {
                LOGGER.error("BulkDispositionResource::accept - POST - Wrong profileId provided");
                setBadRequestDetail("$.profileId", "Wrong profileId provided");
                return buildResponse(Status.CLIENT_ERROR_BAD_REQUEST, 0, null);
            }

            // Runs before the new request is saved, so it looks only at earlier incomplete
            // requests for this profile.
            if( !checkRequestAllowed(tenantId, profileId) ) {
                LOGGER.error("BulkDispositionResource::accept - POST - Simultaneous request not allowed for the same profile");
                setBadRequestDetail("", "Simultaneous request not allowed for the same profile");
                return buildResponse(Status.CLIENT_ERROR_BAD_REQUEST, 0, null);
            }

            int mediaType = getMediaType();
            if( mediaType == -1 ) {
                LOGGER.error("BulkDispositionResource::accept - POST - Wrong media type provided");
                setBadRequestDetail("$.mediaType", "Wrong mediaType provided");
                return buildResponse(Status.CLIENT_ERROR_BAD_REQUEST, 0, null);
            }

            LOGGER.debug("BulkDispositionResource::accept - POST - tenantid[{}] - profileId[{}]", tenantId, profileId);

            // readUnifiedDisposition never returns null as written, so a profile mismatch is
            // caught by the Profiles check above, not by the null test below.
            Boolean unifiedDisposition = readUnifiedDisposition(tenantId, profileId);
            LOGGER.debug("BulkDispositionResource::accept - POST - unifiedDispostion[{}]", unifiedDisposition);
            if (unifiedDisposition == null) {
                LOGGER.error("BulkDispositionResource::accept - POST - Wrong tenantId or profileId provided");
                setBadRequestDetail("", "Not able to mach the profileId to the tenantId");
                return buildResponse(Status.CLIENT_ERROR_BAD_REQUEST, 0, null);
            }

            boolean preview = isPreview();
            // For a real run this call also saves the request row, so a row exists even if the
            // backend submission then fails or times out.
            BulkDispositionParams parameters = buildParameters(tenantId, profileId, mediaType, unifiedDisposition, entity, preview);
            if( parameters == null )
                return buildResponse(Status.CLIENT_ERROR_BAD_REQUEST, 0, null);

            if( preview ) {
                // A preview only counts rows. Nothing is saved or submitted, and the reply carries
                // just the count message.
                long count = previewRequest( tenantId, parameters);
                setPreviewRequestDetail(count);
            } else if( !submitRequest(tenantId, parameters)) {
                return buildResponse(Status.SUCCESS_OK, lastError, lastErrorMsg);
            }
        } catch( Exception e ) {
            LOGGER.error("EXCEPTION: BulkDispositionResource::accept - POST", e);
            return buildResponse(Status.SUCCESS_OK, JSONResponse.ERROR_QUERY_BASED_BULK_DISPOSITION, e.getMessage() );
        }

        return buildResponse(Status.SUCCESS_OK, 0, null);
    }

    /**
     * Reads the "preview" query value. A missing value makes getValues return null, and decode
     * then throws, so any missing or unparsable value leaves preview false. Only "true", in any
     * letter case, turns it on.
     */
    private boolean isPreview() {
        boolean preview = false;
        try {
            String value = URLDecoder.decode(getQuery().getValues("preview"), UTF_8);
            preview = Boolean.parseBoolean(value);
        } catch (Exception ignore) {}

        return preview;
    }

    /**
     * Returns null after setting the bad-request detail, which accept turns into a 400. When
     * preview is false, the request is saved at the end, so only requests that pass validation get
     * a system_actions row.
     */
    private BulkDispositionParams buildParameters(long tenantId, long profileId, int mediaType, boolean unifiedDisposition, Representation entity, boolean preview) throws JSONException {
        BulkDispositionParams parameters = new BulkDispositionParams(tenantId, profileId, mediaType);
        parameters.setUnifiedDisposition(unifiedDisposition);

        String payload = getPayload( entity );
        if( !extractRequestParameters( tenantId, profileId, unifiedDisposition, payload, parameters)) {
            setBadRequestDetail("", lastErrorMsg);
            return null;
        }

        // Closing user only makes sense for a closing disposition. The close flag was set by
        // addDispositionId or by the no-body default, so this check must come after
        // extractRequestParameters.
        if( !parameters.isClose() && parameters.getClosingUserId() > 0 ) {
            LOGGER.error("BulkDispositionResource::accept - POST - Closing user not allowed when an open disposition is used");
            setBadRequestDetail("", "Closing user not allowed when an open disposition is used");
            return null;
        }

        if( !preview )
            saveSubmittedRequest("BULK_DISPOSITION", parameters, payload);
        return parameters;
    }

    /**
     * Parses an ISO-8601 instant in UTC form, ending in Z, into epoch seconds. Empty, missing or
     * unparsable values all return -1, which callers treat as invalid.
     */
    private long convertTime( JSONObject jsonobj, String fieldName ) {
        try {
            String fieldValue = jsonobj.optString(fieldName);
            if (fieldValue == null || fieldValue.isEmpty()) return -1;
            return Instant.parse(fieldValue).getEpochSecond();
        } catch( Exception e ) {
            LOGGER.error( "BulkDispositionResource::convertTime() failed", e );
            return -1;
        }
    }

    /**
     * Turns an external user name into the internal user id through readSCCUserId. Missing values,
     * unknown users, ids of zero or below, and lookup errors all become -1.
     */
    private long getUserId( long tenantId, JSONObject jsonobj, String fieldName ) {
        try {
            String fieldValue = jsonobj.optString(fieldName);
            if (fieldValue == null || fieldValue.isEmpty()) return -1;

            Long id = readSCCUserId(tenantId, fieldValue);
            if (id <= 0)
                return -1;
            else
                return id;
        } catch( Exception e ) {
            LOGGER.error( "BulkDispositionResource::getUserId() failed", e );
            return -1;
        }
    }

    /**
     * Each of the optional body fields startTime, endTime, user and closingUser is converted only
     * when present. An absent field keeps the params default, and only a present but unusable one
     * fails. The codes are 61 start, 62 end, 63 user, 66 closing user and 64 skills. The first
     * failure wins and stops the rest.
     */
    private boolean buildRequestParameters(Long tenantId, JSONObject jsonobj, BulkDispositionParams parameters) {
        if (jsonobj.has("startTime")) {
            parameters.setStartTime(convertTime( jsonobj, "startTime"));
            if( parameters.getStartTime() == -1 ) {
                LOGGER.error("BulkDispositionResource::buildRequestParameters - Wrong start time provided");
                lastError = 61;
                lastErrorMsg = "Wrong start time provided";
                return false;
            }
        }

        if (jsonobj.has("endTime")) {
            parameters.setEndTime(convertTime( jsonobj, "endTime"));
            if( parameters.getEndTime() == -1 ) {
                LOGGER.error("BulkDispositionResource::buildRequestParameters - Wrong end time provided");
                lastError = 62;
                lastErrorMsg = "Wrong end time provided";
                return false;
            }
        }

        if (jsonobj.has("user")) {
            parameters.setUserId(getUserId( tenantId, jsonobj, "user"));
            if( parameters.getUserId() == -1 ) {
                LOGGER.error("BulkDispositionResource::buildRequestParameters - Wrong user provided");
                lastError = 63;
                lastErrorMsg = "Wrong user provided";
                return false;
            }
        }

        if (jsonobj.has("closingUser")) {
            parameters.setClosingUserId(getUserId( tenantId, jsonobj, "closingUser"));
            if( parameters.getClosingUserId() == -1 ) {
                LOGGER.error("BulkDispositionResource::buildRequestParameters - Wrong closing user provided");
                lastError = 66;
                lastErrorMsg = "Wrong closing user provided";
                return false;
            }
        }

        // Runs even when skillIds is absent; addGroupIds then returns true without touching the
        // params.
        if (!addGroupIds(tenantId, parameters, jsonobj)) {
            LOGGER.error("BulkDispositionResource::buildRequestParameters - Skill(s) not found: " + missingSkills.toString());
            lastError = 64;
            lastErrorMsg = "Missing skills provided: " + missingSkills.toString();
            return false;
        }

        return true;
    }

    /**
     * Accepts the body either as JSON, with a blank body treated as none, or as a form whose first
     * parameter name holds the raw JSON text. Any other shape yields null, and null means "no
     * body" to extractRequestParameters.
     */
    private String getPayload(Representation entity) {
        if( entity != null && MediaType.APPLICATION_JSON.equals(entity.getMediaType(), true) ) {
            try {
                String text = entity.getText();
                return (text == null || text.trim().isEmpty()) ? null : text;
            } catch (IOException e) {
                LOGGER.error("EXCEPTION: BulkDispositionResource::getPayload()", e);
                return null;
            }
        }

        Form postForm = new Form(entity);
        if( !postForm.isEmpty()) {
            Parameter parameter = postForm.get(0);
            return parameter.getName();
        }

        return null;
    }

    /**
     * With a body, it fills the filters and then resolves the disposition, in that order, so a
     * filter error is reported before a disposition error. With no body, the request becomes a
     * close using the no-disposition id for the profile's mode, with no filters. A malformed JSON
     * string throws JSONException out to accept, which answers with its generic error.
     */
    private boolean extractRequestParameters(Long tenantId, long profileId, boolean unifiedDisposition, String jsonString, BulkDispositionParams parameters) throws JSONException {

        if( jsonString != null ) {
            LOGGER.debug("BulkDispositionResource::buildRequestParameters - body[{}]", jsonString);

            JSONObject jsonobj = new JSONObject(jsonString);

            if (!buildRequestParameters(tenantId, jsonobj, parameters)) {
                return false;
            }

            if (!addDispositionId(tenantId, profileId, unifiedDisposition, parameters, jsonobj)) {
                LOGGER.error("BulkDispositionResource::buildRequestParameters - Wrong disposition name provided");
                lastError = 65;
                lastErrorMsg = "Wrong disposition name provided";
                return false;
            }

            // optString gives an empty string when srNumber is absent, so the saved row gets an
            // empty value, not null.
            parameters.setSrNumber(jsonobj.optString(SR_NUMBER));
        } else {
            parameters.setClose(true);
            parameters.setDispositionId(unifiedDisposition ? VCC_DISPOSITION_ID_ABANDON : SCC_DISPOSITION_ID_ABANDON);
        }

        LOGGER.debug("BulkDispositionResource::buildRequestParameters - parameters[{}]", String.valueOf(parameters));

        return true;
    }

    /**
     * Blocks the request thread for up to the configured number of seconds. On success, any
     * backend "detail" object is added under "details" beside the status saved earlier. On
     * timeout, or on any other failure including a null payload, it sets lastError and
     * lastErrorMsg and returns false.
     */
    private boolean submitRequest(long tenantId, BulkDispositionParams parameters) {
        try {
            Future<JSONObject> future = requestBulkDisposition(tenantId, parameters);

            // Submit request and wait for complete
            JSONObject paylod = future.get(Configuration.getInstance().getBulkDispositionTimeout(), TimeUnit.SECONDS);
            if( paylod.has(DETAIL) ) {
                if( responseDetail == null )
                    responseDetail = new JSONObject();

                responseDetail.put("details", paylod.getJSONObject(DETAIL));
            }
            return true;
        } catch (TimeoutException e) {
            LOGGER.error(UNEXPECTED_ERROR, e);
            lastError = JSONResponse.ERROR_QUERY_BASED_BULK_DISPOSITION_TIMEOUT;
            lastErrorMsg = EMAIL_QUERY_BASED_BULK_DISPOSITION_TIMEOUT_MSG;
        } catch (Exception e) {
            LOGGER.error(UNEXPECTED_ERROR, e);
            lastError = JSONResponse.ERROR_QUERY_BASED_BULK_DISPOSITION;
            lastErrorMsg = EMAIL_QUERY_BASED_BULK_DISPOSITION_FAILURE_MSG;
        }

        return false;
    }

    /**
     * The error status and message are set only when both a positive code and a message are given;
     * a call with 0 and null sends a plain success body. The HTTP status and entity are set on the
     * response as well as returned.
     */
    private Representation buildResponse(Status httpStatus, int status, String errorMsg) {
        JSONResponse jsonResp = new JSONResponse();
        jsonResp.setMsgType(JSONResponse.MSG_QUERY_BASED_BULK_DISPOSITION);

        if (status > 0 && errorMsg != null) {
            jsonResp.setStatus(status);
            jsonResp.setErrorMsg(errorMsg);
        }

        JSONArray data = new JSONArray();
        if( responseDetail != null )
            data.put(responseDetail);

        if (data.length() > 0)
            jsonResp.setmJSArray(data);

        getResponse().setStatus(httpStatus);
        Representation rep = new JsonRepresentation(jsonResp.toJSON());
        getResponse().setEntity(rep);

        return rep;
    }

    /**
     * Reads the tenantId path attribute. A missing or non-numeric value is logged and gives -1.
     */
    private long getTenantId() {
        long tenantId = -1;
        try {
            String id = URLDecoder.decode((String) getRequest().getAttributes().get("tenantId"), UTF_8);
            tenantId = Long.valueOf(id);
        } catch (Exception ex) {
            LOGGER.error("EXCEPTION: BulkDispositionResource::getTenantId()", ex);
        }

        return tenantId;
    }

    private long getProfileId() {
        long profileId = -1;
        try {
            String id = URLDecoder.decode((String) getRequest().getAttributes().get("profileId"), UTF_8);
            profileId = Long.valueOf(id);
        } catch (Exception ex) {
            LOGGER.error("EXCEPTION: BulkDispositionResource::getProfileId()", ex);
        }

        return profileId;
    }

    /**
     * Gives 0 ("Any") when the mediaType attribute is absent, 1000 for "chat" and 2000 for
     * "email". Any other value, or a decoding error, gives -1, which accept rejects.
     */
    private int getMediaType() {
        try {
            if (getRequest().getAttributes().get("mediaType") == null) {
                return 0;
            }

            String value = URLDecoder.decode((String) getRequest().getAttributes().get("mediaType"), UTF_8);
            if ("chat".equals(value)) {
                return 1000;
            } else if ("email".equals(value)) {
                return 2000;
            }
        } catch (Exception ex) {
            LOGGER.error("EXCEPTION", ex);
        }

        return -1;
    }

    private long getRequestId() {
        long requestId = -1;
        try {
            String id = URLDecoder.decode((String) getRequest().getAttributes().get("requestId"), UTF_8);
            requestId = Long.valueOf(id);
        } catch (Exception ex) {
            LOGGER.error("EXCEPTION: BulkDispositionResource::getRequestId()", ex);
        }

        return requestId;
    }

    /**
     * Checks that every requested skill id exists as a group of the tenant. For example, skillIds
     * [3, 7, 7] becomes the set {3, 7}. If only group 3 is found, missingSkills ends as [7] and
     * the method returns false. An empty skillIds array leaves nothing missing, so it passes with
     * an empty group list. A non-array skillIds or non-numeric entries throw, which is logged, and
     * the result stays false.
     */
    private boolean addGroupIds(long tenantId, BulkDispositionParams parameters, JSONObject jsonobj) {
        boolean valid = true;
        try {
            if( jsonobj.has("skillIds") ) {
                valid = false;
                JSONArray jsonSkillIds = jsonobj.getJSONArray("skillIds");
                if( jsonSkillIds != null ) {
                    missingSkills = new ArrayList<>();
                    Set<Long> skillIds = new HashSet<>();
                    for (int i = 0; i < jsonSkillIds.length(); i++) {
                        skillIds.add(jsonSkillIds.getLong(i));
                    }

                    missingSkills = skillIds.stream().collect(Collectors.toList());
                    Set<Long> groups = readSCCGroupIds(tenantId, missingSkills);
                    JSONArray groupsIds = new JSONArray();
                    for (Long entry : groups) {
                        // The entry is a Long, so this removes by value, not by index.
                        missingSkills.remove(entry);
                        groupsIds.put(entry);
                    }

                    if (missingSkills.isEmpty()) {
                        valid = true;
                        parameters.setGroupsIds(groupsIds);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("BulkDispositionResource::addGroupIds() failed", e);
        }

        return valid;
    }

    /**
     * Without a "disposition" field the interaction is closed with the no-disposition id. With
     * one, the name must resolve in the store that matches the profile's mode, or the result is
     * false. The lookup map holds at most one entry, so findFirst takes that row's id and close
     * flag.
     */
    private boolean addDispositionId(long tenantId, long profileId, boolean unifiedDisposition, BulkDispositionParams parameters, JSONObject jsonobj) {
        boolean valid = true;
        try {
            if( jsonobj.has("disposition") ) {
                valid = false;

                String name = jsonobj.getString("disposition");
                Map<Long, Boolean> dispositions;
                if( unifiedDisposition ) {
                    // In unified mode the lookup runs in the VCC store of the tenant's mapped
                    // domain. It is narrowed to the mapped profile's campaign when such a mapping
                    // exists.
                    dispositions = readVCCDispositionId(Tenants.getFive9domainIdFromTenantId(tenantId), name, Profiles.getFive9ProfileId(tenantId, profileId));
                    LOGGER.debug("BulkDispositionResource::addDispositionId() - VCC dispositionId[{}]", dispositions);
                } else {
                    dispositions = readSCCDispositionId(tenantId, name);
                    LOGGER.debug("BulkDispositionResource::addDispositionId() - SCC dispositionId[{}]", dispositions);
                }

                if (!dispositions.isEmpty()) {
                    dispositions.entrySet().stream().findFirst().ifPresent(entry -> {
                        parameters.setClose(entry.getValue());
                        parameters.setDispositionId(entry.getKey());
                    });
                    // Any negative disposition id is forced to close, even when the looked-up flag
                    // says otherwise.
                    if( parameters.getDispositionId() < 0 ) {
                        parameters.setClose(true);
                    }

                    valid = true;
                }
            } else {
                // Automatic close interaction if no disposition is attached
                parameters.setClose(true);
                parameters.setDispositionId(unifiedDisposition ? VCC_DISPOSITION_ID_ABANDON : SCC_DISPOSITION_ID_ABANDON);
            }
        } catch (Exception ex) {
            LOGGER.error("EXCEPTION: BulkDispositionResource::addDispositionId()", ex);
        }

        return valid;
    }

    private Future<JSONObject> requestBulkDisposition(long tenantId, BulkDispositionParams parameters) throws Exception {
        return RESTAPI.backendRPCService.requestBulkDisposition(tenantId, parameters);
    }

    /**
     * Returns true when the tenant row has vccDispositionOnly equal to 1, without querying the
     * profile. Otherwise it asks the profile row, and false is returned when neither is set or
     * when both queries fail.
     */
    private Boolean readUnifiedDisposition(long tenantId, long profileId) {
        Boolean unifiedDisposition = null;
        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {
            unifiedDisposition = odbcAccess.Query("SELECT vccDispositionOnly = 1 FROM tenants WHERE id = ?",
                    rs -> rs.getBoolean(1),
                    tenantId);
        } catch (Exception e) {
            LOGGER.error("EXCEPTION: Utilities::readUnifiedDispostion from tenant", e);
        }

        if( unifiedDisposition != null && Boolean.TRUE.equals(unifiedDisposition))
            return unifiedDisposition;

        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            unifiedDisposition = odbcAccess.Query("select vccDispositionOnly = 1 from profiles where tenantId = ? and id = ?",
                    r -> r.getBoolean(1),
                    tenantId, profileId);
        } catch (Exception e) {
            LOGGER.error("EXCEPTION: Utilities::readUnifiedDispostion", e);
        }

        return Boolean.TRUE.equals(unifiedDisposition);
    }

    /**
     * Finds a general disposition, one with no campaign, by name. When names repeat, the highest
     * id wins. isClose is 1 when bit 38 of flags is clear. The map is empty when nothing matches
     * or the query fails.
     */
    private Map<Long, Boolean> readVCCDispositionId(long domainId, String name) {
        Map<Long, Boolean> result = new HashMap<>();
        try (ODBCAccess odbcAccess = ODBCAccessFactory.createVccCustomer(domainId)) {
            String lvQuery = "select id, (flags & (1 << 38)) = 0 as isClose from pd_disposition where name = ? and pd_campaign_fk is null order by id desc";
            odbcAccess.CreatePrepareStatement(lvQuery);

            odbcAccess.SetField(1, name);

            ResultSet r = odbcAccess.Select();
            if (r.next()) {
                result.put(r.getLong("id"), r.getInt(IS_CLOSE) == 1);
            }
        } catch (Exception ex) {
            LOGGER.error("EXCEPTION: BulkDispositionResource::readVCCDispositionId()", ex);
        }

        return result;
    }

    /**
     * Like readVCCDispositionId, but also accepts dispositions of the given campaign. Rows are
     * sorted by campaign key descending, so where NULL sorts last in descending order, a
     * campaign-specific row wins over a general one with the same name.
     */
    private Map<Long, Boolean> readVCCDispositionIdByCampaign(long domainId, String name, Long five9profileId) {
        Map<Long, Boolean> result = new HashMap<>();
        try (ODBCAccess odbcAccess = ODBCAccessFactory.createVccCustomer(domainId)) {
            String lvQuery = "select id, (flags & (1 << 38)) = 0 as isClose, pd_campaign_fk from pd_disposition where name = ? and (pd_campaign_fk is null or pd_campaign_fk = ?) order by pd_campaign_fk desc, id desc";
            odbcAccess.CreatePrepareStatement(lvQuery);

            odbcAccess.SetField(1, name);
            odbcAccess.SetField(2, five9profileId);

            ResultSet r = odbcAccess.Select();
            if (r.next()) {
                result.put(r.getLong("id"), r.getInt(IS_CLOSE) == 1);
            }
        } catch (Exception ex) {
            LOGGER.error("EXCEPTION: BulkDispositionResource::readVCCDispositionId()", ex);
        }

        return result;
    }

    /**
     * Picks the campaign-aware lookup only when a mapped profile id exists.
     */
    private Map<Long, Boolean> readVCCDispositionId(long domainId, String name, Long five9profileId) {
        return (five9profileId != null) ? readVCCDispositionIdByCampaign(domainId, name, five9profileId) : readVCCDispositionId(domainId, name);
    }

    /**
     * Looks up the tenant's disposition by exact name and takes the first row returned. The map is
     * empty when none matches or the query fails.
     */
    private Map<Long, Boolean> readSCCDispositionId(long tenantId, String name) {
        Map<Long, Boolean> result = new HashMap<>();
        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            String query = "select id, isClose from dispositions where tenantId = ? and disposition = ?";
            odbcAccess.CreatePrepareStatement(query);

            odbcAccess.SetField(1, tenantId);
            odbcAccess.SetField(2, name);

            ResultSet r = odbcAccess.Select();
            if (r.next()) {
                result.put(r.getLong("id"), r.getInt(IS_CLOSE) == 1);
            }
        } catch (Exception e) {
            LOGGER.error("EXCEPTION: BulkDispositionResource::readSCCDispositionId", e);
        }

        return result;
    }

    /**
     * Matches the user by externalId within the tenant. It returns -1 when there is no row or the
     * query fails.
     */
    private long readSCCUserId(long tenantId, String username) {

        Long id = null;
        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            String query = "select id from users where tenantId = ? and externalId = ?";
            odbcAccess.CreatePrepareStatement(query);

            odbcAccess.SetField(1, tenantId);
            odbcAccess.SetField(2, username);

            ResultSet r = odbcAccess.Select();
            if (r.next()) {
                id = r.getLong(1);
            }
        } catch (Exception e) {
            LOGGER.error("EXCEPTION: BulkDispositionResource::readSCCUserId", e);
        }

        return  id != null ? id : -1;
    }

    /**
     * Returns the subset of the given ids that exist as groups of the tenant. Ids are joined
     * straight into the IN list, so each must be a Long. On a query error the result is an empty
     * set, which makes every skill count as missing.
     */
    private Set<Long> readSCCGroupIds(long tenantId, List<Long> skillIds) {
        Set<Long> result = new HashSet<>();
        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            String ids = skillIds.stream().map(Object::toString).collect(Collectors.joining(","));
            String query = "select id from `groups` where tenantId = ? and id in (" + ids + ")";
            odbcAccess.CreatePrepareStatement(query);

            odbcAccess.SetField(1, tenantId);

            ResultSet r = odbcAccess.Select();
            while (r.next()) {
                result.add(r.getLong("id"));
            }
        } catch (Exception e) {
            LOGGER.error("EXCEPTION: BulkDispositionResource::readSCCGroupIds", e);
        }

        return result;
    }

    /**
     * Inserts the request into system_actions before it is sent to the backend. On success it
     * stores the new row id in the params and puts a "status" object into responseDetail. That
     * object carries requestId and a statusURL built from the tenant and row id. On failure it
     * only logs, and submission goes ahead without a systemActionId.
     */
    private void saveSubmittedRequest(String actionType, BulkDispositionParams parameters, String payload) {
        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(parameters.getTenantId())) {
            // Media type codes not in mediaTypeMap store a null label.
            String mediaType = mediaTypeMap.get(parameters.getMediaType());

            String query = "INSERT INTO system_actions (tenant_id, profile_id, media_type, action_type, parameters, payload, sr_number) VALUES (?, ?, ?, ?, ?, ?, ?)";
            // Stores both the parsed params, as JSON, and the raw payload, so
            // loadSystemActionStatus can return both.
            Long id = Utilities.dbInsertAndGetLastId(odbcAccess, query, parameters.getTenantId(), parameters.getProfileId(), mediaType, actionType, parameters.toJSON().toString(), payload, parameters.getSrNumber());
            if (id != null) {
                parameters.setSystemActionId(id);

                JSONObject status = new JSONObject();

                StringBuilder urlBuilder = new StringBuilder();
                urlBuilder.append("/tenants/").append(parameters.getTenantId()).append("/bulk-disposition/").append(parameters.getSystemActionId());

                status.put(REQUEST_ID, parameters.getSystemActionId());
                status.put("statusURL", urlBuilder.toString());

                if( responseDetail == null )
                    responseDetail = new JSONObject();

                responseDetail.put("status", status);
            }
        } catch (Exception ex) {
            LOGGER.error(UNEXPECTED_ERROR, ex);
        }
    }

    /**
     * Counts unresponded socialitems of the profile that match the media type, datePublished
     * range, worker and group filters. Only positive values add a filter, so the -1 and 0 defaults
     * mean "no limit". The disposition, closing user and srNumber do not change the count. Any
     * error leaves the count at 0.
     */
    private long previewRequest(long tenantId, BulkDispositionParams parameters) {
        long count = 0;
        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            StringBuilder builder = new StringBuilder("select count(*) from socialitems where tenantId = ? and profileId = ? and wasResponded = 0  and (submediaType is null or submediaType != 101)");

            // A specific media type narrows the count; "Any" (0) instead excludes one fixed media
            // type.
            if (parameters.getMediaType() > 0) {
                builder.append(" and mediaType = ").append(parameters.getMediaType());
            } else {
                builder.append(" and mediaType != 5000");
            }

            // Start and end times are the epoch seconds from convertTime, compared inclusively
            // with datePublished.
            if (parameters.getStartTime() > 0) {
                builder.append(" and datePublished >= ").append(parameters.getStartTime());
            }
            if (parameters.getEndTime() > 0) {
                builder.append(" and datePublished <= ").append(parameters.getEndTime());
            }

            if (parameters.getUserId() > 0) {
                builder.append(" and workedById = ").append(parameters.getUserId());
            }

            // Group ids come from addGroupIds, so each one has already been checked to exist for
            // this tenant.
            if (parameters.getGroupsIds() != null) {
                String ids = Arrays.stream(Utilities.convertToLongsArray(parameters.getGroupsIds())).map(Object::toString).collect(Collectors.joining(","));
                builder.append(" and groupId in (").append(ids).append(")");
            }

            LOGGER.debug("query[{}]", builder);
            count = odbcAccess.Query(builder.toString(),
                    rs -> rs.getLong(1),
                    tenantId, parameters.getProfileId());
        } catch (RuntimeException | SQLException e) {
            LOGGER.error("EXCEPTION: BulkDispositionResource::checkRequestAllowed", e);
        }

        return count;
    }

    /**
     * Allows a new request only when the profile has no incomplete system action, or its newest
     * incomplete one is older than the configured gap in seconds. For example, with a gap of 300
     * and a pending request made 100 seconds ago, it returns false. A query error also returns
     * false, so the request is refused.
     */
    private boolean checkRequestAllowed(Long tenantId, Long profileId) {
        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            Timestamp lastRequestTime = odbcAccess.Query("SELECT request_time FROM system_actions WHERE tenant_id = ? AND profile_id = ? AND complete = 0 ORDER BY request_time DESC LIMIT 1",
                                                                        rs -> rs.getTimestamp(1),
                                                                        tenantId, profileId);

            return (lastRequestTime == null || lastRequestTime.before(Timestamp.from(Instant.now().minusSeconds(Configuration.getInstance().getBulkDispositionInterRequestDelay()))));
        } catch (Exception e) {
            LOGGER.error("EXCEPTION: BulkDispositionResource::checkRequestAllowed", e);
        }

        return false;
    }

    /**
     * Joins the action row with its status events in time order. The first row supplies the
     * request fields, and each row with an event time adds one event. An action with no events
     * gives one row with a null time, so "events" is an empty array. No matching action returns
     * null, as does a query error.
     */
    private JSONObject loadSystemActionStatus(long tenantId, long requestId) {
        JSONObject result = null;

        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            JSONArray events = new JSONArray();

            String query = "SELECT profile_id, media_type, action_type, parameters, payload, sr_number, event_type, event_time, event_data FROM system_actions sa LEFT JOIN system_actions_status_events se ON sa.id = se.system_action_id WHERE sa.tenant_id = ? AND sa.id = ? ORDER BY event_time ASC";
            List<JSONObject> rows = odbcAccess.QueryForList(query,
                    rs -> {
                        JSONObject row = new JSONObject();
                        try {
                            row.put(PROFILE_ID, rs.getLong("profile_id"));
                            row.put(MEDIA_TYPE, rs.getString("media_type"));
                            row.put(ACTION_TYPE, rs.getString("action_type"));
                            row.put(PARAMETERS, rs.getString("parameters"));
                            row.put(PAYLOAD, rs.getString("payload"));
                            row.put(SR_NUMBER, rs.getString("sr_number"));
                            row.put(EVENT_TYPE, rs.getString("event_type"));
                            Timestamp eventTime = rs.getTimestamp("event_time");
                            if( eventTime != null )
                                row.put(EVENT_TIME, eventTime.getTime());
                            row.put(EVENT_DATA, rs.getString("event_data"));
                        } catch (JSONException e) {
                            // The row mapper cannot throw checked JSON errors, so they are
                            // wrapped. The RuntimeException handler below then catches them and
                            // the method returns null.
                            throw new IllegalArgumentException(e.getMessage(), e);
                        }
                        return row;
                    },
                    tenantId, requestId);

            for( JSONObject row : rows ) {
                if( result == null ) {
                    result = new JSONObject();
                    result.put(PROFILE_ID, row.getLong(PROFILE_ID));
                    result.putOpt(MEDIA_TYPE, row.optString(MEDIA_TYPE));
                    result.putOpt(ACTION_TYPE, row.optString(ACTION_TYPE));
                    result.putOpt(SR_NUMBER, row.optString(SR_NUMBER));

                    // Stored parameters and payload text are turned back into JSON objects for the
                    // reply.
                    result.put(PARAMETERS, Utilities.createJSONObject(row.optString(PARAMETERS)));
                    result.put(PAYLOAD, Utilities.createJSONObject(row.optString(PAYLOAD)));
                }

                if( !row.has(EVENT_TIME) )
                    continue;

                JSONObject event = new JSONObject();
                event.putOpt(EVENT_TYPE, row.optString(EVENT_TYPE));
                // Event times are formatted in the server's default time zone with a numeric
                // offset, for example +0000 when that zone is UTC.
                event.putOpt(EVENT_TIME, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date(row.optLong(EVENT_TIME))));
                event.put(EVENT_DATA, Utilities.createJSONObject(row.optString(EVENT_DATA)));

                events.put(event);
            }

            if( result != null )
                result.put("events", events);

            LOGGER.debug("BulkDispositionResource::loadSystemActionStatus - result[{}]", result);
        } catch ( RuntimeException | SQLException e) {
            LOGGER.error("EXCEPTION: BulkDispositionResource::loadSystemActionStatus", e);
        }

        return result;
    }
}
