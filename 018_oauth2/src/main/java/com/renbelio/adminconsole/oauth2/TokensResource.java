/*
 * Serves a GET that lists the OAuth tokens stored for the caller's tenant and profile as a JSON
 * array. The tenant id is resolved first because the profile lookup needs it; rows from
 * oauth_tokens become Token objects wrapped in a JSONResponse.
 */
package com.renbelio.adminconsole.oauth2;

import com.renbelio.adminconsole.BaseProfileResource;
import com.renbelio.adminconsole.JSONResponse;
import com.renbelio.adminconsole.Utilities;
import com.renbelio.adminconsole.oauth2.response.Token;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.util.List;

import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.resource.Get;

public class TokensResource extends BaseProfileResource {

	private static final LoggerI log = Log4jImp.getInstance();
	private static final String SELECT_TOKENS_QUERY = "SELECT id, creation_time, client_profile_id, email FROM oauth_tokens WHERE tenant_id = ? AND profile_id = ?";

	private List<Token> getTokens(long tenantId, long profileId) throws Exception {
		return Utilities.dbQueryForList(SELECT_TOKENS_QUERY, rs -> {
			// Each row becomes a Token built from id, creation instant and client profile id, with
			// email set afterwards.
			Token token = new Token(rs.getLong("id"), rs.getTimestamp("creation_time").toInstant(), rs.getLong("client_profile_id"));
			token.setEmail(rs.getString("email"));
			return token;
		}, tenantId, profileId);
	}

	@Get
	public void listTokens() {
		JSONResponse response = new JSONResponse();
		response.setMsgType(124);
		try {
			long tenantId = getTenantId();
			List<Token> tokens = getTokens(tenantId, getProfileId(tenantId));
			response.setStatus(JSONResponse.RESULT_SUCCESS);
			response.setmJSArray(Utilities.iterableToJSONArray(tokens));
		} catch(Exception e) {
			log.exception(e, e.getMessage());
			// Failures are logged and signalled only through status 1000 in the JSON body.
			response.setStatus(1000);
		}
		getResponse().setEntity(new JsonRepresentation(response.toJSON()));
		// HTTP 200 is sent on success and failure alike, so clients must check the body's status.
		getResponse().setStatus(Status.SUCCESS_OK);
	}


}
