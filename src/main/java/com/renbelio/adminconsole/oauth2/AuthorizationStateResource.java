/*
 * Starts an OAuth2 authorization-code flow for a mail client profile on a POST. It checks tenant
 * access, creates a random state, builds the authorization server URL from the profile's URL
 * template and client id, stores the state with an expiry, and returns the URL as the single
 * element of a JSON array. The profile is found only if some mail server protocol that uses it
 * belongs to the tenant or to no tenant. The HTTP status is 200 in every case, and success or
 * failure is reported in the JSON status field.
 */
package com.renbelio.adminconsole.oauth2;

import com.renbelio.adminconsole.BaseProfileResource;
import com.renbelio.adminconsole.JSONResponse;
import com.renbelio.adminconsole.Tenants;
import com.renbelio.adminconsole.Utilities;
import com.renbelio.adminconsole.context.TenantContext;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Post;
import org.restlet.routing.Template;

/**
 * Resource for creation of Authorization Code URLs in order to request
 * authorization data from users
 *
 */
public class AuthorizationStateResource extends BaseProfileResource {

    private static final LoggerI log = Log4jImp.getInstance();

    /**
     * Shared by all requests, so calls to it are synchronized in generateStateValue.
     */
    private static final SecureRandom secureRandom = new SecureRandom();
    /**
     * Parameters are the client profile id, then the tenant id; a profile used only by another
     * tenant's mail servers yields no row.
     */
    private static final String GET_AUTHORIZATION_SERVER_REDIRECT_URL_DATA =
              "SELECT ocp.authorization_url, ocp.client_id FROM oauth_client_profiles ocp "
            + "WHERE "
            + "\tocp.id = ? AND "
            + "\tEXISTS(SELECT * FROM mail_servers_protocols msp JOIN mail_servers ms ON msp.server_id = ms.id "
            + "WHERE msp.oauth_client_profile_id = ocp.id AND (ms.tenant_id IS NULL OR ms.tenant_id = ?)) ";
  

    /**
     * The configured length is in bytes before Base64, so 32 bytes give 44 characters with one '='
     * pad; the standard alphabet may include '+' and '/', which expandPlaceholders URL-encodes.
     */
    private static String generateStateValue() {
        int authorizationStateLength = OAuth2Configuration.getAuthorizationStateLength();
        byte stateBytes[] = new byte[authorizationStateLength];

        synchronized (secureRandom) {
            secureRandom.nextBytes(stateBytes);
        }

        return Base64.getEncoder().encodeToString(stateBytes);
    }

    private void saveAuthorizationState(
            long tenantId,
            long profileId,
            long clientProfileId,
            String stateValue,
            String redirectUrl,
            Instant expires) throws Exception {

        // expires is passed as Unix seconds and converted with FROM_UNIXTIME, and every new state
        // is stored as active.
        String sql = "INSERT INTO oauth_authorization_states("
                + "client_profile_id, tenant_id, profile_id, "
                + "state_value, expires, active, redirect_url) VALUES(?, ?, ?, ?, FROM_UNIXTIME(?), 1, ?)";

        int updatedRows = Utilities.dbUpdate(sql,
                clientProfileId,
                tenantId,
                profileId,
                stateValue,
                expires.toEpochMilli() / 1000L,
                redirectUrl);
        // No inserted row throws, which createAuthorizationState reports as a generic error.
        if (updatedRows <= 0) {
            throw new IllegalStateException("Failed to save authorization state");
        }
    }

    /**
     * Replaces {name} variables in the stored URL with map values, URL-encoded because encoding is
     * on; for example, "...?client_id={clientId}&state={state}" takes the client id and the
     * suffixed state.
     */
    private String expandPlaceholders (String authorizationUrl, Map<String, Object> variablesMap) {
        Template template = new Template(authorizationUrl);
        template.setEncodingVariables(true);
        return template.format(variablesMap);
    }

    private String generateRedirectUrl(
            long tenantId,
            long profileId,
            long clientProfileId,
            String redirectUrl,
            String state) throws Exception {

        String customStateSuffix = OAuth2Configuration.getCustomStateSuffix();
        // Only the URL gets the suffix: state "abc=" with suffix "eu" becomes "abc=@eu" in the
        // URL, while the unsuffixed "abc=" is what gets saved.
        String stateWithSuffix = StringUtils.isNotEmpty(customStateSuffix)
                ? state + "@" + customStateSuffix
                : state;

        // A null from the callback, for an empty URL or client id, makes createAuthorizationState
        // report an error instead of saving the state.
        return Utilities.dbQuery(GET_AUTHORIZATION_SERVER_REDIRECT_URL_DATA, rs ->  {
            String authorizationUrl = rs.getString("authorization_url");
            String clientId = rs.getString("client_id");

            if (StringUtils.isEmpty(authorizationUrl)) {
                log.error("Authorization url is empty");
                return null;
            }
            if (StringUtils.isEmpty(clientId)) {
                log.error("Client id is empty");
                return null;
            }

            Map<String, Object> paramsMap = new HashMap<>();
            paramsMap.put("redirectUrl", redirectUrl);
            paramsMap.put("state", stateWithSuffix);
            paramsMap.put("clientId", clientId);

            return expandPlaceholders(authorizationUrl, paramsMap);
        }, clientProfileId, tenantId);
    }

    /**
     * Processes authorization state requests and generates redirect URLs
     */
    @Post
    public void createAuthorizationState(Representation entity) {
        JSONResponse response = new JSONResponse();
        response.setMsgType(JSONResponse.MSG_CREATE_OAUTH2_AUTHORIZATION_STATE);

        try {
            JSONObject requestData = getRequestData(entity);

            long tenantId = getTenantId();

            // The Forbidden ResourceException is a runtime exception and is caught below, so a
            // refused tenant also ends as ERROR_GENERIC with HTTP 200.
            TenantContext.get(getRequest()).checkTenantAccess(tenantId);
            long profileId = getProfileId(tenantId);

            Tenants.ensureKeyExists(tenantId);

            String authorizationServerUrl = null;

            String redirectUrl = OAuth2Configuration.getClientRedirectUrl();
            String stateValue = generateStateValue();

            // A missing clientProfileId gives Long.MIN_VALUE, which, like zero or a negative id,
            // fails the check below and skips the lookup.
            long clientProfileId = requestData.optLong("clientProfileId", Long.MIN_VALUE);

            if (clientProfileId > 0) {
                authorizationServerUrl = generateRedirectUrl(tenantId,
                        profileId, clientProfileId, redirectUrl, stateValue);
            }

            if (authorizationServerUrl == null) {
                log.error("Failed to generate authorization service URL for clientProfileId: [%s]", clientProfileId);
                response.setStatus(JSONResponse.ERROR_GENERIC);
            } else {

                // Validity is in seconds, so 600 makes the state expire ten minutes after now.
                int authorizationStateValidity = OAuth2Configuration.getAuthorizationStateValidity();

                // Saved only after a URL was built, so no state row exists for a failed request.
                saveAuthorizationState(tenantId, profileId, clientProfileId,
                        stateValue, redirectUrl,
                        Instant.now().plus(authorizationStateValidity, ChronoUnit.SECONDS));

                JSONArray result = new JSONArray();
                result.put(authorizationServerUrl);
                response.setmJSArray(result);
                response.setStatus(JSONResponse.RESULT_SUCCESS);
            }

        } catch (Exception e) {
            log.exception(e, e.getMessage());
            response.setStatus(JSONResponse.ERROR_GENERIC);
        }

        getResponse().setStatus(Status.SUCCESS_OK);
        getResponse().setEntity(new JsonRepresentation(response.toJSON()));
    }
}
