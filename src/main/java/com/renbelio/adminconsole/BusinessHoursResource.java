/*
 * REST resource for the business-hours record of a tenant, optionally narrowed to one profile,
 * with GET, POST create-or-update and DELETE. Each handler first calls extractTenantProfileIds,
 * which fills the tenant and profile fields from the URL and sets 400 on failure, and then checks
 * tenant access. Bodies are JSON with MsgType and Status codes, and the HTTP status is 200
 * whenever a handler gets that far. The record itself is converted by a Gson instance whose
 * adapters read and write dates as yyyy-mm-dd and times as HH:mm.
 */
package com.renbelio.adminconsole;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.renbelio.adminconsole.context.TenantContext;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.sql.Date;
import java.sql.Time;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.data.Form;
import org.restlet.data.Parameter;
import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Delete;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.ServerResource;

public class BusinessHoursResource extends ServerResource {

    private String tenantName = null;
    /**
     * -1 means unresolved; for profileId it also means that no profile was named, so the
     * tenant-level record is used.
     */
    private long tenantId = -1;
    private String profileName = null;
    private Long profileId = -1L;
    private LoggerI log;
    private Gson gson;

    public BusinessHoursResource() {
        super();
        log = Log4jImp.getInstance();
        // Registers adapters for both directions of java.sql.Date and Time, replacing Gson's
        // default formats for those types.
        gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new DateDeserializer())
                .registerTypeAdapter(Time.class, new TimeDeserializer())
                .registerTypeAdapter(Date.class, new DateSerializer())
                .registerTypeAdapter(Time.class, new TimeSerializer())
                .create();
    }

    @Get
    public void handleGet() {
        if (!extractTenantProfileIds()) {
            return;
        }
        // Verify that authenticated user has access to this tenant
        TenantContext.get(getRequest()).checkTenantAccess(tenantId);
        JSONObject jsonobj = new JSONObject();

        try {
            jsonobj.put("MsgType", JSONResponse.MSG_GET_BUSINESS_HOUR_DETAILS);
            // Starts as the error code and is replaced only when a detail object comes back, so a
            // null result reports the error code with HTTP 200.
            jsonobj.put("Status", JSONResponse.ERROR_GETTING_BUSINESS_HOUR_DETAILS);

            BusinessHoursDetail businessHoursDetail = BusinessHoursDetails.get(tenantId, profileId);
            if (businessHoursDetail != null) {
                // A detail with both ids at -1 is treated as nothing stored and reported as
                // RESULT_EMPTY rather than as an error.
                if (businessHoursDetail.getTenantId() == -1 && businessHoursDetail.getProfileId() == -1L) {
                    jsonobj.put("Status", JSONResponse.RESULT_EMPTY);
                } else {
                    // Goes through Gson so the custom date and time formats apply, then re-parses
                    // the result into org.json for the response.
                    JSONObject tempObj = new JSONObject(gson.toJson(businessHoursDetail));
                    jsonobj.put("BusinessHourDetails", tempObj);
                    jsonobj.put("Status", JSONResponse.RESULT_SUCCESS);
                }
            }
        } catch (JSONException ex) {
            log.exception(ex, "EXCEPTION: BusinessHoursResource::handleGet");
        }

        getResponse().setStatus(Status.SUCCESS_OK);
        Representation rep = new JsonRepresentation(jsonobj);
        getResponse().setEntity(rep);
    }

    @Post
    public Representation accept(Representation entity) {

        if (!extractTenantProfileIds()) {
            // Returning null leaves only the 400 status set by extractTenantProfileIds.
            return null;
        }
        // Verify that authenticated user has access to this tenant
        TenantContext.get(getRequest()).checkTenantAccess(tenantId);

        Form postForm = new Form(entity);

        if (postForm.isEmpty()) {
            log.error("BusinessHoursResource::accept Post form empty");
            getResponse().setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
            return null;
        }
        Parameter parameter = postForm.get(0);
        // The JSON is posted as a raw form body, so the whole document arrives as the name of the
        // first parameter.
        String jsonString = parameter.getName().toString();
        JSONObject jsonobj = new JSONObject();
        BusinessHoursDetail businessHoursDetail = null;

        // Read-in JSON
        try {
            // Any parse failure, including a date or time string the adapters reject, yields 400
            // with no body.
            businessHoursDetail = gson.fromJson(jsonString, BusinessHoursDetail.class);
        } catch (Exception ex) {
            log.exception(ex, "EXCEPTION: BusinessHoursResource::accept");
            getResponse().setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
            return null;
        }
        // Assign the tenantId from the URL. Overwrite any value passed in by the client
        businessHoursDetail.setTenantId(tenantId);
        // Assign the profileId from the URL
        businessHoursDetail.setProfileId(profileId);

        JSONResponse response = BusinessHoursDetails.createUpdate(businessHoursDetail);
        if (response.getStatus() == JSONResponse.RESULT_SUCCESS) {
            // Re-reads after a successful write so the response shows what was stored; on failure
            // no detail is returned, only the status from createUpdate.
            businessHoursDetail = BusinessHoursDetails.get(Long.valueOf(tenantId), profileId);
        } else {
            businessHoursDetail = null;
        }

        try {
            if (businessHoursDetail != null) {
                JSONObject tempObj = new JSONObject(gson.toJson(businessHoursDetail));
                jsonobj.put("BusinessHourDetails", tempObj);
            }
            // Status and MsgType come from createUpdate's response, so a failed save still answers
            // HTTP 200 and carries its error code in the body.
            jsonobj.put("Status", response.getStatus());
            jsonobj.put("MsgType", response.getMsgType());
        } catch (Exception ex) {
            log.exception(ex, "EXCEPTION: BusinessHoursResource::accept");
        }

        getResponse().setStatus(Status.SUCCESS_OK);
        Representation rep = new JsonRepresentation(jsonobj);
        getResponse().setEntity(rep);
        return rep;
    }

    @Delete
    public void handleDelete() {
        if (!extractTenantProfileIds()) {
            return;
        }
        // Verify that authenticated user has access to this tenant
        TenantContext.get(getRequest()).checkTenantAccess(tenantId);

        JSONObject jsonobj = new JSONObject();
        // The result code from delete goes to the client unchanged in Status.
        int status = BusinessHoursDetails.delete(tenantId, profileId);
        try {
            jsonobj.put("MsgType", JSONResponse.MSG_DELETE_BUSINESS_HOUR_DETAILS);
            jsonobj.put("Status", status);
        } catch (JSONException ex) {
            log.exception(ex, "EXCEPTION:");
        }
        getResponse().setStatus(Status.SUCCESS_OK);
        Representation rep = new JsonRepresentation(jsonobj);
        getResponse().setEntity(rep);
    }

    /**
     * Resolves the tenant and profile ids from the tenantName and
     * profileName request attributes.
     *
     * @return True if the tenantName and the optional profileName are
     * valid and False otherwise
     */
    private boolean extractTenantProfileIds() {
        try {
            // Both names arrive URL-encoded, e.g. "My%20Tenant" decodes to "My Tenant".
            tenantName = URLDecoder.decode((String) getRequest().getAttributes().get("tenantName"), "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            log.exception(ex,"EXCEPTION: BusinessHoursResource::extractTenantProfileIds");
            handleClientErrorBadRequest();
            return false;
        }
        try {
            // When no profileName attribute is present, decoding null throws, the empty catch
            // below swallows it, and profileName stays null, so the tenant-level record is used.
            profileName = URLDecoder.decode((String) getRequest().getAttributes().get("profileName"), "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            log.exception(ex, "EXCEPTION: BusinessHoursResource::extractTenantProfileIds");
            handleClientErrorBadRequest();
            return false;
        }
        catch (IllegalArgumentException ex) {
            log.exception(ex, "EXCEPTION: BusinessHoursResource::extractTenantProfileIds");
            handleClientErrorBadRequest();
            return false;
        }
        catch (Exception e) {

        }
        // Obtain tenantId from name
        tenantId = Tenants.getTenantId(tenantName);
        // A lookup result of -1 marks an unknown tenant name.
        if (tenantId == -1L) {
            log.error("BusinessHoursResource::extractTenantProfileIds(): tenantName " + tenantName + " invalid");
            handleClientErrorBadRequest();
            return false;
        }
        // Obtain profileId from name
        profileId = profileName != null ? Profiles.getProfileId(profileName, tenantId) : -1L;
        if (profileName != null && profileId == -1L) {
            log.error("BusinessHoursResource::extractTenantProfileIds(): profileName " + profileName + " invalid");
            handleClientErrorBadRequest();
            return false;
        }

        return true;
    }

    /**
     * Sets only the status; callers then return without an entity.
     */
    private void handleClientErrorBadRequest() {
        getResponse().setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
    }

    private class DateDeserializer implements JsonDeserializer<Date> {

        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Expects yyyy-mm-dd; any other form makes Date.valueOf throw
            // IllegalArgumentException, which accept turns into 400.
            return Date.valueOf(json.getAsString());
        }
    }

    private class TimeDeserializer implements JsonDeserializer<Time> {

        @Override
        public Time deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Client times come without seconds, so ":00" is appended before Time.valueOf; e.g.
            // "09:30" becomes 09:30:00, and input must therefore be HH:mm.
            return Time.valueOf(json.getAsString()+":00");
        }
    }

    private class DateSerializer implements JsonSerializer<Date> {

        @Override
        public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
            // java.sql.Date.toString gives yyyy-mm-dd, the same form that Date.valueOf reads back
            // in DateDeserializer.
            return new JsonPrimitive(src.toString());
        }
    }

    private class TimeSerializer implements JsonSerializer<Time> {

        @Override
        public JsonElement serialize(Time src, Type typeOfSrc, JsonSerializationContext context) {
            Date date = new Date(src.getTime());
            // Formats in the JVM default time zone and drops seconds, e.g. 09:30:15 is sent as
            // "09:30", which matches what TimeDeserializer accepts.
            DateFormat df = new SimpleDateFormat("HH:mm");
            return new JsonPrimitive(df.format(date));
        }
    }
}
