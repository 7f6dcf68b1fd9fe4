/*
 * Handles an HTTP DELETE that removes one OAuth2 token of a tenant's profile, together with its
 * secret_vault entries, and clears mail account references to it, all inside one manually managed
 * transaction. Tenant access is checked before the profile id is resolved, and the token id comes
 * from the "tokenId" request attribute. The transaction is committed only when the delete matched
 * rows and is otherwise rolled back. The HTTP status is always 200, and the outcome is carried in
 * the JSON response status.
 */
package com.renbelio.adminconsole.oauth2;

import com.renbelio.adminconsole.BaseProfileResource;
import com.renbelio.adminconsole.JSONResponse;
import com.renbelio.adminconsole.Utilities;
import com.renbelio.adminconsole.context.TenantContext;
import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.resource.Delete;

public class TokenResource extends BaseProfileResource {
	
	private static final LoggerI log = Log4jImp.getInstance();
	
	/**
	 * The LEFT JOIN lets one statement delete the token row along with whichever secret_vault rows
	 * match either its access or its refresh vault id, while a token with no vault rows is still
	 * deleted.
	 */
	private static final String DELETE_TOKEN_QUERY =
			"DELETE t, sv " +
			"\tFROM oauth_tokens t " +
			"\tLEFT JOIN secret_vault sv ON sv.id IN (t.access_token_vault_id, t.refresh_token_vault_id) " + 
			"WHERE t.tenant_id = ? AND t.profile_id = ? AND t.id = ?";
	
	/**
	 * Each IF leaves a column unchanged unless it equals the token id, so one update clears either
	 * or both references across every mail account of the profile.
	 */
	private static final String NULLIFY_TOKEN_REFRENCES_QUERY =
			"UPDATE mailaccounts ma SET " +
			"\tincomingTokenId = IF(incomingTokenId = ?, NULL, incomingTokenId), " +
			"\toutgoingTokenId = IF(outgoingTokenId = ?, NULL, outgoingTokenId) " +
			"WHERE ma.tenantId = ? AND ma.profileId = ?";
	
	@Delete
	public void deleteToken()  {
		JSONResponse response = new JSONResponse();
		response.setMsgType(JSONResponse.MSG_DELETE_OAUTH2_TOKEN);
		
		ODBCAccess odbcAccess = null;
		boolean status = false;
		try {
			odbcAccess = Utilities.connectToDatabase();
			// Autocommit is off so the delete and the reference clearing succeed or fail together,
			// with the decision made in the finally block.
			odbcAccess.setAutoCommit(false);
			long tenantId = getTenantId();
			TenantContext.get(getRequest()).checkTenantAccess(tenantId);
			long profileId = getProfileId(tenantId);
			String tokenIdString = (String)getRequest().getAttributes().get("tokenId");
			// A missing or non-numeric tokenId throws here, which is reported as ERROR_GENERIC and
			// leads to a rollback.
			Long tokenId = Long.parseLong(tokenIdString);
			int updatedRows = Utilities.dbUpdate(odbcAccess, DELETE_TOKEN_QUERY, tenantId, profileId, tokenId);
			// This runs even when nothing was deleted, and its row count is ignored, so the
			// rollback below is what undoes it in that case.
			Utilities.dbUpdate(
				odbcAccess, 
				NULLIFY_TOKEN_REFRENCES_QUERY, 
				tokenId, 
				tokenId, 
				tenantId, 
				profileId);
			// Success rests only on the delete's count, which with the join can include vault
			// rows, e.g. 3 for a token plus two vault entries.
			if (updatedRows > 0) {
				status = true;
				response.setStatus(JSONResponse.RESULT_SUCCESS);
			} else {
				response.setStatus(JSONResponse.ERROR_DELETING_OAUTH2_TOKEN_NOT_FOUND);
			}
		} catch (Exception e) {
			log.exception(e, e.getMessage());
			response.setStatus(JSONResponse.ERROR_GENERIC);
		} finally {
			if (odbcAccess != null) {
		        if (status) {
		        	// commit() reports success as a boolean, so a failed commit falls into the
		        	// rollback branch below.
		        	status = odbcAccess.commit();
		        }

		        if (!status) {
		        	response.setStatus(JSONResponse.ERROR_GENERIC);
		        	odbcAccess.rollback();
		        }
		        // Autocommit is restored before the connection is released.
		        odbcAccess.setAutoCommit(true);
				odbcAccess.Disconnect();
			}
		}
		getResponse().setStatus(Status.SUCCESS_OK);
		getResponse().setEntity(new JsonRepresentation(response.toJSON()));
	}
}
