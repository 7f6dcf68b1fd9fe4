/*
 * Serves an HTTP GET that lists the OAuth2 tokens stored for a tenant's profile as a JSON array.
 * After tenant access is checked and the profile id is resolved, each oauth_tokens row is mapped
 * to a Token and serialized through Token.toJSON. Any failure is logged and reported as
 * ERROR_GENERIC, still with HTTP 200.
 */
package com.renbelio.adminconsole.oauth2;

import com.renbelio.adminconsole.BaseProfileResource;
import com.renbelio.adminconsole.JSONResponse;
import com.renbelio.adminconsole.Utilities;
import com.renbelio.adminconsole.context.TenantContext;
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
	
	private List<Token> getTokens(long tenantId, long profileId)
			throws Exception {
		// The email is set after construction because the constructor does not take it. A NULL
		// creation_time makes getTimestamp return null, so toInstant throws a
		// NullPointerException.
		return Utilities.dbQueryForList(SELECT_TOKENS_QUERY, (resultset) -> {
			Token token = new Token(
				resultset.getLong("id"), 
				resultset.getTimestamp("creation_time").toInstant(), 
				resultset.getLong("client_profile_id"));
			token.setEmail(resultset.getString("email"));
			return token;
		}, tenantId, profileId);
	}

	@Get
	public void listTokens()
	{
		JSONResponse response = new JSONResponse();
		response.setMsgType(JSONResponse.MSG_LIST_OAUTH2_TOKENS);
		try {
			long tenantId = getTenantId();
			TenantContext.get(getRequest()).checkTenantAccess(tenantId);
			long profileId = getProfileId(tenantId);
			List<Token> tokens = getTokens(tenantId, profileId);
			response.setStatus(JSONResponse.RESULT_SUCCESS);
			response.setmJSArray(Utilities.iterableToJSONArray(tokens));
		} catch (Exception e) {
			log.exception(e, e.getMessage());
			response.setStatus(JSONResponse.ERROR_GENERIC);
		}
				
		getResponse().setEntity(new JsonRepresentation(response.toJSON()));
		getResponse().setStatus(Status.SUCCESS_OK);
	}
	
}
