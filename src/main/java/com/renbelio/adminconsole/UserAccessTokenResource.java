/*
 * Handles GET and POST alike: checks tenant access, makes a random token, stores its bcrypt hash
 * on the user's row and returns the plain token with a login URL. The plain token appears only in
 * this response and the database keeps only its hash, so a lost token can only be replaced by
 * calling again.
 */
package com.renbelio.adminconsole;

import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;
import com.renbelio.adminconsole.context.TenantContext;
import com.syratec.db.ODBCAccessFactory;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mindrot.jbcrypt.BCrypt;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.Post;

/**
 * Makes a new access token for a user: /tenants/{tenantName}/accesstoken/{username}. The token
 * replaces the user's earlier one; only its bcrypt hash is kept in users.accessToken, where
 * SecureUserVerifier checks it as the user's password. The tenant name "-1" names the sysadmins.
 */
public class UserAccessTokenResource extends BaseResource {

    private static final LoggerI log = Log4jImp.getInstance();

    /**
     * Message code handed to buildResponse for this operation.
     */
    private static final int MSG_CREATE_ACCESS_TOKEN = 130;

    /**
     * One generator shared by all requests; SecureRandom may be used from several threads.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    @Get
    public Representation handleGet() {
        return createToken();
    }

    /**
     * The request body is ignored; POST does exactly what GET does.
     */
    @Post
    public Representation accept(Representation entity) {
        return createToken();
    }

    private Representation createToken() {
        Map<String, String> params = getAttributes("UserAccessTokenResource");
        String tenantName = params.get("tenantname");
        String username = params.get("username");
        // Checked before any token is generated or stored.
        TenantContext.get(getRequest()).checkTenantAccess(tenantName);

        return buildResponse(MSG_CREATE_ACCESS_TOKEN, response -> {
            // 24 random bytes encode to 32 URL-safe Base64 characters (24 × 8 / 6 = 32) with no
            // padding, so the token can go into a URL unchanged.
            byte[] bytes = new byte[24];
            RANDOM.nextBytes(bytes);
            String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);

            // A new salt each time makes the same token hash differently on every call; when
            // storing fails no token is returned and the row keeps whatever hash it had.
            if (!storeToken(tenantName, username, BCrypt.hashpw(token, BCrypt.gensalt()))) {
                response.setStatus(JSONResponse.ERROR_LOADING_USER);
                return;
            }
            JSONObject json = new JSONObject();
            json.put("username", username);
            json.put("accessToken", token);
            json.put("url", Utilities.getInstance().getTOKEN_ACCESS_URL()
                    + "?tenant=" + URLEncoder.encode(tenantName, StandardCharsets.UTF_8)
                    + "&username=" + URLEncoder.encode(username, StandardCharsets.UTF_8));
            response.setmJSArray(new JSONArray().put(json));
        });
    }

    /**
     * False when the tenant or the live user is unknown.
     */
    private static boolean storeToken(String tenantName, String username, String tokenHash) {
        // Ends with "AND " so that one of the two tenant conditions below completes it; only live
        // users, with deletionTime 0, can match.
        String sql = "UPDATE users SET accessToken = ?, modificationTime = ? WHERE email = ? AND deletionTime = 0 AND ";
        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {
            // Seconds since the epoch, the same unit Five9User uses for its token time.
            long now = System.currentTimeMillis() / 1000;
            if ("-1".equals(tenantName)) {
                // Sysadmins are rows with no tenant or tenant -1; true only if at least one row
                // was updated.
                return odbcAccess.InsertUpdate(sql + "(tenantId IS NULL OR tenantId = -1)", tokenHash, now, username) > 0;
            }
            // -1 stands for an unknown tenant name, and the update is then skipped.
            long tenantId = Tenants.getTenantId(tenantName);
            return tenantId != -1
                    && odbcAccess.InsertUpdate(sql + "tenantId = ?", tokenHash, now, username, tenantId) > 0;
        } catch (SQLException e) {
            // A database error counts as a failed store, so the caller answers ERROR_LOADING_USER.
            log.exception(e, "EXCEPTION: UserAccessTokenResource tenant [%s] user [%s]", tenantName, username);
            return false;
        }
    }
}
