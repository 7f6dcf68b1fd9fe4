/*
 * Updates and deletes one tenant's assist entry, which holds a name, a response text and two int
 * rich flags, chosen by the "tenantname" and "id" path attributes. POST accepts either a JSON body
 * or a form-encoded body. In the JSON form the response text arrives URL-encoded and is decoded
 * here; in the form-encoded body it is taken as given. After the tenant access check, the fields
 * go to UserAssistanceManager.update. On success the stored entry is read back by id and returned
 * in the JSONResponse. DELETE checks access against the tenant that owns the assist id, then
 * deletes it.
 */
package com.renbelio.adminconsole;

import com.syratec.adminconsole.email.JSONUtil;
import com.renbelio.adminconsole.context.TenantContext;

import java.net.URLDecoder;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Delete;
import org.restlet.resource.Post;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserAssistResource extends BaseResource {

    private static final Logger LOGGER = LoggerFactory.getLogger(UserAssistResource.class);

    public UserAssistResource() {
    }

    @Post
    public Representation handleUpdateAssist(Representation entity) {

        Map<String, String> params = getAttributes("Handle update an assist");
        String tenantName = params.get("tenantname");
        String id = params.get("id");
        // Access is checked before the body is read, so no parsing or update happens for a tenant
        // the caller may not use.
        TenantContext.get(getRequest()).checkTenantAccess(tenantName);

        String resp = null;
        String name = null;
        int isRichText = 0;
        int isRichControls = 0;
        String jsonRequest = null;

        // If reading the text fails, jsonRequest stays null and control falls to the form branch,
        // which parses the original entity instead.
        try {
            jsonRequest = entity.getText();
            LOGGER.debug("USERASSIST:  HandlePOST tenantName[{}] assistanceId[{}]", tenantName, id);
        } catch (Exception e) {
            LOGGER.error("USERASSIST:  HandlePOST tenantName[{}] assistanceId[{}] jsonRequest[{}]", tenantName, id,
                    jsonRequest, e);
        }

        // JSON parsing is used only when the body was read and its media type is not form-encoded;
        // everything else goes to the form parser.
        if (jsonRequest != null && !MediaType.APPLICATION_WWW_FORM.isCompatible(entity.getMediaType())) {
            try {
                JSONObject json = new JSONObject(jsonRequest);
                name = JSONUtil.getString(json, "name");

                String encodedResponse = JSONUtil.getString(json, "response");
                isRichText = JSONUtil.getInt(json, "isRichText");
                isRichControls = JSONUtil.getInt(json, "isRichControls");

                // Only the JSON path URL-decodes the response, e.g. "Hi%20there" becomes "Hi
                // there"; a missing field leaves resp null.
                if (encodedResponse != null) resp = URLDecoder.decode(encodedResponse, "UTF-8");
            } catch (Exception e) {
                LOGGER.error("USERASSIST:  HandlePOST tenantName [{}] assistanceName [{}] jsonRequest[{}]", tenantName,
                        name, jsonRequest, e);
                // Any JSON or decoding error returns ERROR_UPDATING_USER_ASSIST at once, and the
                // update is never attempted.
                return buildResponse(JSONResponse.MSG_UPDATE_USER_ASSIST, (response) -> {
                    response.setStatus(JSONResponse.ERROR_UPDATING_USER_ASSIST);
                });
            }
        } else {
            // The body text already read is wrapped again so that the form parser gets the same
            // content.
            Map<String, String> postParams = getPostParams(jsonRequest != null ? new StringRepresentation(jsonRequest) : entity);
            name = postParams.get("name");
            resp = postParams.get("response");
            // Integer.parseInt throws if "isrichtext" or "isrichcontrols" is missing or
            // non-numeric; unlike the JSON branch, nothing here catches that.
            isRichText = Integer.parseInt(postParams.get("isrichtext"));
            isRichControls = Integer.parseInt(postParams.get("isrichcontrols"));
        }

        return buildUpdateAssistResponse(tenantName, id, name, resp, isRichText, isRichControls);
    }

    private Representation buildUpdateAssistResponse(String tenantName, String id, String name, String resp,
            int isRichText, int isRichControls) {
        // Sets ERROR_UPDATING_USER_ASSIST when update reports false; otherwise it attaches the
        // freshly read entry and sets RESULT_SUCCESS.
        return buildResponse(JSONResponse.MSG_UPDATE_USER_ASSIST, (response) -> {

            if (!UserAssistanceManager.update(tenantName, id, name, resp, isRichText, isRichControls)) {
                response.setStatus(JSONResponse.ERROR_UPDATING_USER_ASSIST);
                return;
            }

            // Reads back by id with null as the second argument, so the reply shows the stored
            // values rather than the request's.
            JSONArray lvArrayOfUsers = UserAssistanceManager.get(tenantName, null, id);
            response.setmJSArray(lvArrayOfUsers);
            response.setStatus(JSONResponse.RESULT_SUCCESS);
        });
    }

    @Delete
    public void handleDeleteAssist() {

        Map<String, String> params = getAttributes("Handle update an assist");
        String id = params.get("id");
        String tenantName = params.get("tenantname");
        // The tenant name is turned into an id because the ownership lookup below needs the
        // numeric form.
        long tenantId = Tenants.getTenantId(tenantName);

        // Access is checked against the tenant returned for this assist id, not against the
        // tenantname given in the path.
        TenantContext.get(getRequest()).checkTenantAccess(UserAssistanceManager.getAssistanceTenant(tenantId, id));
        buildResponse(JSONResponse.MSG_DELETE_USER_ASSIST, (response) -> {
            // The id is set before the delete, so it is echoed in the reply whether or not the
            // delete succeeds.
            response.setId(id);
            if (!UserAssistanceManager.delete(tenantName, id)) {
                response.setStatus(JSONResponse.ERROR_DELETING_USER_ASSIST);
            }
        });

    }
}
