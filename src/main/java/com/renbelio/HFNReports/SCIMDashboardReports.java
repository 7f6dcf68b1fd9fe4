/*
 * Restlet resource for a tenant's dashboard report request that answers CORS preflight, GET and
 * POST. Both data handlers take tenantId from the request attributes and pass it to
 * TenantContext's access check. They then parse the dashboard parameters from the query string
 * (GET) or the form body (POST), falling back to a default field by field, and log what they got.
 * Each reply that gets that far is status 200 with an empty JSON entity and an allow-any-origin
 * header, whatever the parameters held. All three handlers add headers through getMessageHeaders.
 */
package com.renbelio.HFNReports;

import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.net.URLDecoder;
import java.util.concurrent.ConcurrentMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.restlet.Message;
import org.restlet.data.Form;
import org.restlet.data.Status;
import org.restlet.data.Header;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.Options;
import org.restlet.resource.Post;
import org.restlet.resource.ServerResource;
import org.restlet.util.Series;

public class SCIMDashboardReports extends ServerResource {

    /**
     * Attribute key under which Restlet keeps a message's extra HTTP headers; headers added to the
     * series stored here are sent with the response.
     */
    private static final String HEADERS_KEY = "org.restlet.http.headers";

    /**
     * Returns the header series stored on the message, creating and storing an empty one on first
     * use. putIfAbsent covers a race: if another thread stored a series between the get and the
     * put, that series is returned, so headers never go to a series the message does not hold.
     * Later calls on the same response return the same series, which is why the handlers can call
     * it once per header.
     */
    static Series<Header> getMessageHeaders(Message message)
    {
        ConcurrentMap<String, Object> attrs = message.getAttributes();
        Series<Header> headers = (Series) attrs.get(HEADERS_KEY);

        if(headers == null) {
            headers = new Series<>(Header.class);
            Series<Header> prev = (Series) attrs.putIfAbsent(HEADERS_KEY, headers);
            if(prev != null) {
                headers = prev;
            }
        }

        return headers;
    }

    @Options
    public void doOptions(Representation entity) {

        LoggerI log = Log4jImp.getInstance();
        log.debug("SCIMDashboardReports: HandleOPTIONS 2");
        // Preflight reply: any origin, the three methods this resource handles, the Content-Type
        // and Authorization request headers, credentials allowed, and the answer cached for 60
        // seconds; no entity is set.
        this.getMessageHeaders(this.getResponse()).add("Access-Control-Allow-Origin", "*");
        this.getMessageHeaders(this.getResponse()).add("Access-Control-Allow-Methods", "GET,POST,OPTIONS");
        this.getMessageHeaders(this.getResponse()).add("Access-Control-Allow-Headers", "Content-Type,Authorization");
        this.getMessageHeaders(this.getResponse()).add("Access-Control-Allow-Credentials", "true");
        this.getMessageHeaders(this.getResponse()).add("Access-Control-Max-Age", "60");
        log.debug("SCIMDashboardReports: HandleOPTIONS Allow - origin 3");
    }

    @Get
    public void handleGet(){

        LoggerI log = Log4jImp.getInstance();

        log.debug("SCIMDashboardReports: Handle Get Request");

        // Parsed outside the try, so a missing or non-numeric tenantId throws
        // NumberFormatException out of the handler before the access check or any parameter
        // parsing.
        Long tenantId = Long.parseLong((String) getRequest().getAttributes().get("tenantId"));
        TenantContext.get().checkTenantAccess(tenantId);
        log.debug("SCIMDashboardReports: tenantId[%s]", tenantId.toString());
        // Defaults that stay when a parameter is missing or unparsable; the log line after the try
        // shows them, e.g. dashBoardId[-1].
        Integer templateId = -1;
        String virtualScreenId = null;
        Long dashBoardId = -1L;
        Long filterProfileId = -1L;
        Long filterClusterId = -1L;
        String timezone = "Unknown";
        int timezoneOffset = 0;
        JSONArray attributes  = null;
        JSONObject mediaTypes  = null;

        try {
            Form form = getRequest().getResourceRef().getQueryAsForm();
            log.debug("SCIMDashboardReports: tenantId[%s] FORM [%s]", tenantId.toString(), form.toString());
            // These three are required: a failure in any of them jumps to the outer catch and
            // skips every later parameter. For example, dashboardId=abc keeps templateId and
            // virtualScreenId but leaves dashBoardId, filterProfileId, filterClusterId, timezone
            // and timezoneOffset at their defaults, and attributes and mediaTypes null.
            templateId = Integer.parseInt(form.getFirstValue("dashboardTemplateId"));
            virtualScreenId = form.getFirstValue("virtualScreenId");
            dashBoardId = Long.parseLong(form.getFirstValue("dashboardId"));
            filterProfileId = Long.parseLong(form.getFirstValue("filterProfileId"));

            try {
                // Optional in GET: a missing or bad filterClusterId is dropped without a log line
                // and stays -1, unlike POST, where it is required.
                filterClusterId = Long.parseLong(form.getFirstValue("filterClusterId"));

            } catch (Exception e) {

            }

            try {
                // A missing timezone makes URLDecoder.decode throw on null; the catch logs it,
                // keeps "Unknown", and the later parameters are still read.
                timezone = URLDecoder.decode(form.getFirstValue("timezone"), "UTF-8");

            } catch (Exception e) {
                log.exception(e, "SCIMAdminDashboardReports:  Invalid timezone");
            }

            try {
                timezoneOffset = Integer.parseInt(form.getFirstValue("timezoneOffset"));

            } catch (Exception e) {
                log.exception(e, "SCIMAdminDashboardReports:  Invalid timezoneOffset");
            }

            try {
                // The true argument matches the parameter name ignoring case. A missing or empty
                // value leaves attributes null with only a debug line; text that is not a JSON
                // array is logged and also leaves null.
                String formAttributes = form.getFirstValue("filterAttributes", true);
                if ((formAttributes != null) && !formAttributes.isEmpty()){
                    String jsonAttributes = URLDecoder.decode(formAttributes, "UTF-8");
                    if (jsonAttributes != null) {
                        attributes = new JSONArray(jsonAttributes);
                        log.debug("GOT DAshboard Attributes [%s]", attributes.toString());
                    }
                }else {
                    log.debug("Form filterAttributes Empty");
                }
            } catch (Exception e) {
                log.exception(e, "SCIMAdminDashboardReports:  Invalid attributes");
                attributes = null;
            }

            try {
                // Decode runs before the null check, so a missing filterMediaTypes ends in the
                // catch as a logged exception with mediaTypes null, the same as text that is not a
                // JSON object.
                String mediaAttributes = URLDecoder.decode(form.getFirstValue("filterMediaTypes", true), "UTF-8");
                if (mediaAttributes != null) {
                    log.debug("GOT Dashboard mediaTypes Before PARSE[%s]", mediaAttributes);
                    mediaTypes = new JSONObject(mediaAttributes);
                    log.debug("GOT Dashboard mediaTypes [%s]", mediaTypes.toString());
                }
            } catch (Exception e) {
                log.exception(e, "EXCEPTION: SCIMAdminDashboardReports:  Invalid mediaTypes");
                mediaTypes = null;
            }

        } catch(Exception e) {
            log.exception(e, "SCIMDashboardReports: Invalid Params");
        }

        // templateId and timezoneOffset go to %d; the Long fields are passed as strings, and
        // String.valueOf prints a missing virtualScreenId as "null".
        log.debug("SCIMDashboardReports: GET tenantId[%s] virtualScreenId [%s] dashBoardId[%s] templateId[%d] timezone[%s] timezoneOffset[%d] filterClusterId[%s] filterProfileId[%s]",
                tenantId.toString(), String.valueOf(virtualScreenId), dashBoardId.toString(), templateId, timezone, timezoneOffset, filterClusterId.toString(), filterProfileId.toString());

        // Once here, the reply is the same whichever parameters parsed: 200 with an empty JSON
        // entity.
        this.getMessageHeaders(this.getResponse()).add("Access-Control-Allow-Origin", "*");
        this.getResponse().setStatus(Status.SUCCESS_OK);
        this.getResponse().setEntity(new JsonRepresentation(""));

    }
    /**
     * Same flow as handleGet, except that parameters come from the request body parsed as a web
     * form, names match case-sensitively, and filterClusterId is required, so its failure skips
     * timezone and everything after. The empty JSON representation is both set on the response and
     * returned.
     */
    @Post
    public Representation handlePOST(Representation entity) {

        LoggerI log = Log4jImp.getInstance();

        log.debug("SCIMDashboardReports: Handle POST REquest");

        // As in handleGet, a missing or non-numeric tenantId throws before the access check.
        Long tenantId = Long.parseLong((String) getRequest().getAttributes().get("tenantId"));
        TenantContext.get().checkTenantAccess(tenantId);
        log.debug("SCIMDashboardReports: tenantId[%s]", tenantId.toString());
        Integer templateId = -1;
        String virtualScreenId = null;
        Long dashBoardId = -1L;
        Long filterProfileId = -1L;
        Long filterClusterId = -1L;
        String timezone = "Unknown";
        int timezoneOffset = 0;
        JSONArray attributes  = null;
        JSONObject mediaTypes  = null;
        try {

            Form form = new Form(entity);
            templateId = Integer.parseInt(form.getFirstValue("dashboardTemplateId"));
            virtualScreenId = form.getFirstValue("virtualScreenId");
            dashBoardId = Long.parseLong(form.getFirstValue("dashboardId"));
            filterProfileId = Long.parseLong(form.getFirstValue("filterProfileId"));
            filterClusterId = Long.parseLong(form.getFirstValue("filterClusterId"));

            try {
                timezone = URLDecoder.decode(form.getFirstValue("timezone"), "UTF-8");

            } catch (Exception e) {
                log.exception(e, "SCIMAdminDashboardReports:  Invalid timezone");
            }

            try {
                timezoneOffset = Integer.parseInt(form.getFirstValue("timezoneOffset"));

            } catch (Exception e) {
                log.exception(e, "SCIMAdminDashboardReports:  Invalid timezoneOffset");
            }

            try {

                // Only a decoded value longer than five characters is parsed: "[]" and "[1,2]"
                // leave attributes null, while "[1,22]" is parsed. A missing filterAttributes
                // throws in decode and is logged.
                String jsonAttributes = URLDecoder.decode(form.getFirstValue("filterAttributes"), "UTF-8");
                if ((jsonAttributes != null) && (jsonAttributes.length() > 5)){
                    attributes = new JSONArray(jsonAttributes);
                    log.debug("GOT DAshboard Attributes [%s]", attributes.toString());
                }
            } catch (Exception e) {
                log.exception(e, "SCIMAdminDashboardReports:  Invalid attributes");
                attributes = null;
            }

            try {
                // A missing filterMediaTypes throws in decode and lands in the catch, leaving
                // mediaTypes null.
                String mediaAttributes = URLDecoder.decode(form.getFirstValue("filterMediaTypes"), "UTF-8");
                if (mediaAttributes != null) {
                    mediaTypes = new JSONObject(mediaAttributes);
                    log.debug("GOT Dashboard mediaTypes [%s]", mediaTypes.toString());
                }
            } catch (Exception e) {
                log.exception(e, "SCIMAdminDashboardReports:  Invalid mediaTypes");
                mediaTypes = null;
            }

        } catch(Exception e) {
            log.exception(e, "SCIMDashboardReports: Invalid Params");
        }

        log.debug("SCIMDashboardReports: POST tenantId[%s] virtualScreenId [%s] dashBoardId[%s] templateId[%d] timezone[%s] timezoneOffset[%d] filterClusterId[%s] filterProfileId[%s]",
                tenantId.toString(), String.valueOf(virtualScreenId), dashBoardId.toString(), templateId,timezone, timezoneOffset, filterClusterId.toString(), filterProfileId.toString());

        this.getMessageHeaders(this.getResponse()).add("Access-Control-Allow-Origin", "*");
        this.getResponse().setStatus(Status.SUCCESS_OK);
        Representation rep = new JsonRepresentation("");
        this.getResponse().setEntity(rep);
        return rep;

    }
}
