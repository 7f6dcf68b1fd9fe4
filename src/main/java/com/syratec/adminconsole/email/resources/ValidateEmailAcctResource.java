/*
 * Tests a profile's email account settings against the mail server. POST reads the settings as
 * JSON from a form parameter name and resolves the tenant and profile ids. It puts stored
 * passwords in place of masked ones and, when an OAuth2 token id applies, waits for a token
 * refresh. It then calls MailValidatorManager.verify and returns the result in a JSONResponse. GET
 * decodes the names only for logging and replies RESULT_SUCCESS without validating anything. Every
 * path that returns a response uses HTTP 200, and the JSONResponse status and error message carry
 * the outcome.
 */
package com.syratec.adminconsole.email.resources;

import com.syratec.adminconsole.email.EmailAccount;
import com.syratec.adminconsole.email.JSONUtil;
import com.syratec.adminconsole.email.MailValidatorManager;
import com.syratec.adminconsole.email.ValidateResult;
import com.renbelio.adminconsole.JSONResponse;
import com.renbelio.adminconsole.ProfileEmailAccount;
import com.renbelio.adminconsole.ProfileEmailAccountManager;
import com.renbelio.adminconsole.Profiles;
import com.renbelio.adminconsole.RESTAPI;
import com.renbelio.adminconsole.Tenants;
import com.renbelio.adminconsole.context.TenantContext;
import com.renbelio.adminconsole.oauth2.OAuth2Configuration;
import com.renbelio.adminconsole.utils.LogUtils;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;
import org.restlet.data.Form;
import org.restlet.data.Parameter;
import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.ServerResource;

public class ValidateEmailAcctResource extends ServerResource {
    private static LoggerI log = Log4jImp.getInstance();
    /**
     * Long.MIN_VALUE marks a token id that was not supplied. The POST handler uses the same value
     * as the optLong default and maps it to null.
     */
    private final static long NULL_TOKEN_ID = Long.MIN_VALUE;

	@Get
	public void handleGet() {
		String tenantName = null;
		String profileName = null;

		try {
			tenantName = ((String) this.getRequest().getAttributes().get("tenantName"));
			profileName = ((String) this.getRequest().getAttributes().get("name"));

			// The null checks keep a missing path attribute null rather than passing it to
			// URLDecoder.
			if(tenantName != null){
				tenantName = URLDecoder.decode(tenantName, "UTF-8");
			}
			if(profileName != null){
				profileName = URLDecoder.decode(profileName, "UTF-8");
			}

		} catch(UnsupportedEncodingException e) {
		}

		log.debug(" ValidateEmailAcctResource:  HandleGet get profile email tenant[%s] profile [%s]",tenantName,profileName);

		JSONResponse jsonResp = new JSONResponse();


		jsonResp.setMsgType(JSONResponse.MSG_VALIDATE_PROFILE_EMAIL);
		jsonResp.setStatus(JSONResponse.RESULT_SUCCESS);

		this.getResponse().setStatus(Status.SUCCESS_OK);
		Representation rep = new JsonRepresentation(jsonResp.toJSON());
		this.getResponse().setEntity(rep);
	}

	@Post
	public Representation accept(Representation entity) {
		JSONResponse jsonResp = new JSONResponse();
		
		jsonResp.setMsgType(JSONResponse.MSG_VALIDATE_PROFILE_EMAIL);

		try {
			String tenantName = null;
			String profileName = null;

			try {
				tenantName = ((String) this.getRequest().getAttributes().get("tenantName"));
				profileName = ((String) this.getRequest().getAttributes().get("name"));

				if(tenantName != null){
					tenantName = URLDecoder.decode(tenantName, "UTF-8");
				}
				if(profileName != null){
					profileName = URLDecoder.decode(profileName, "UTF-8");
				}

			} catch(UnsupportedEncodingException e) {
			}

			log.debug("");
			log.debug(" ValidateEmailAcctResource:  HandlePOST validate email for Tenant [%s] Profile [%s]",tenantName,profileName);
			log.debug("");

			Form postForm = new Form(entity);
			// read in parameters
			JSONObject emailData;

			// These defaults survive when no parameter parses. A profileId of -1 means the profile
			// is looked up by name later.
			Long profileId = -1L;
			int emailMode = 0; // 0 - inbound , 1 - outbound 

			int		enableEmail = 0;
			int		enableSaveProcessedEmail = 0;
            int     enableAutoPushback = 0;
            int     autoPushback4LoggedinUsers = 0;
            int     autoPushbackInterval = 30;
			String	emailAddress = "";
			int		emailAccountType = -1;
			String	inHost = "";
			int	    inPort = 110;
			String	emailUsername = "";
			String	emailPassword = "";
			String	smtpHost = "";
			int		smtpPort = 25;
			String	smtpUsername = "";
			String	smtpPassword = "";
			long    connectionTimeOut = 10000;
			long    timeOut = 10000;
			int     smtpOutbound = 0;
            int     enableReplyToHeader = 0;
            String	emailAddressOutbound = "";
            
            long incomingTokenId = -1L;
            long outgoingTokenId = -1L;

			if (postForm != null) {
				// Every setting comes from one JSON object in the parameter name, and later
				// parameters overwrite earlier ones. If an exception occurs part way through, the
				// fields assigned before it keep the values already read, while the rest keep
				// their defaults.
				for (Parameter parameter : postForm) {
					try {
						emailData = new JSONObject(parameter.getName().toString());

						profileId = JSONUtil.getLong(emailData,"id");

						enableEmail 				= JSONUtil.getInt(emailData,"enableEmail");
						enableSaveProcessedEmail 	= JSONUtil.getInt(emailData,"enableSaveProcessedEmail");
                        enableAutoPushback =JSONUtil.getInt(emailData,"enableAutoPushback");
                        autoPushback4LoggedinUsers =JSONUtil.getInt(emailData,"autoPushback4LoggedinUsers");
                        autoPushbackInterval =JSONUtil.getInt(emailData,"autoPushbackInterval");
						emailAddress		 = JSONUtil.getString(emailData,"emailAddress");
						emailAccountType	= JSONUtil.getInt(emailData,"emailAccountType");

						inHost		 = JSONUtil.getString(emailData,"incomingHost");
						inPort		 = JSONUtil.getInt(emailData,"incomingPort");
						emailUsername = JSONUtil.getString(emailData,"incomingUsername");
						emailPassword = JSONUtil.getString(emailData,"incomingPassword");
                        // optLong returns Long.MIN_VALUE when the key is absent or not numeric,
                        // and that value is later turned into a null token id.
                        incomingTokenId = emailData.optLong("incomingTokenId", Long.MIN_VALUE);

						smtpHost 		= JSONUtil.getString(emailData,"outgoingHost");
						smtpPort 		= JSONUtil.getInt(emailData,"outgoingPort");
						smtpUsername 	= JSONUtil.getString(emailData,"outgoingUsername");
						smtpPassword 	= JSONUtil.getString(emailData,"outgoingPassword");
                        outgoingTokenId = emailData.optLong("outgoingTokenId", Long.MIN_VALUE);

						smtpOutbound =  JSONUtil.getInt(emailData,"smtpOutbound");
						emailMode =  JSONUtil.getInt(emailData,"emailMode");
                        enableReplyToHeader = JSONUtil.getInt(emailData, "enableReplyToHeader");
                        emailAddressOutbound = JSONUtil.getString(emailData,"emailAddressOutbound");

						log.debug("Input Data: %s", LogUtils.maskSensitiveParameters(emailData));
					} catch (Exception e) {
						log.exception(e,"EXCEPTION:");
					}
				}
			}

			// A mode of -1 is treated as inbound (0).
			if(emailMode == -1){
				emailMode = 0;
			}
			
			log.debug(" Handle Profile Email POST PARAMETERS ");
			long tenantId = -1;
			// Lookup failures are swallowed. The tenantId then stays -1 and profileId keeps
			// whatever value it had, and the access check below still runs with those values.
			try {
				tenantId = Tenants.getTenantId(tenantName);
				// The profile is resolved by name only when the JSON gave no id, that is, when
				// profileId is still -1.
				if(profileId.longValue() == -1) {
					profileId = Profiles.getProfileId(profileName, tenantId);
				} 
			} catch(Exception e){
			}

			TenantContext.get(this.getRequest()).checkTenantAccess(tenantId);
            // The stored account is only used to replace masked passwords. If there is none, a
            // masked value such as "**********" is passed on to validation as it is. Any other
            // value, including an empty string, is always used as given.
            ProfileEmailAccount existingAccount = ProfileEmailAccountManager.getEmailAccountFromDB(tenantId, profileId, true);
            if (existingAccount != null) {
                // masked passwords keep the stored ones
                if ("**********".equals(emailPassword)) {
                    emailPassword = existingAccount.getPassword();
                }
                if ("**********".equals(smtpPassword)) {
                    smtpPassword = existingAccount.getSmtppassword();
                }
            }
            
    		// A fresh random UUID gives this transient account object its own id. The object is
    		// built only for validation here.
    		EmailAccount email = new EmailAccount(UUID.randomUUID().toString(), profileId, tenantId,emailAccountType,inHost,inPort,emailUsername,emailPassword,smtpHost, smtpPort,smtpUsername,smtpPassword,emailAddress,
    				enableEmail,enableSaveProcessedEmail,enableAutoPushback,autoPushback4LoggedinUsers,autoPushbackInterval,emailMode,smtpOutbound,enableReplyToHeader, emailAddressOutbound);            
            email.setIncomingTokenId(incomingTokenId != Long.MIN_VALUE ? incomingTokenId : null);
            email.setOutgoingTokenId(outgoingTokenId != Long.MIN_VALUE ? outgoingTokenId : null);

            // OUTBOUND mode uses the outgoing token id and every other mode uses the incoming one.
            // A refresh is requested only when that id is not null.
            Long tokenId = email.getEmailMode() == EmailAccount.EmailMode.OUTBOUND ? email.getOutgoingTokenId() : email.getIncomingTokenId();
            if (tokenId != null) {
                try {
                    Future<Void> refreshFuture = RESTAPI.tokenManager.requestRefresh(tenantId, tokenId);
                    // The call blocks for up to the configured wait in seconds, and only its
                    // completion matters because the Future carries no value. An
                    // InterruptedException is not caught here and falls through to the outer
                    // catch.
                    refreshFuture.get(OAuth2Configuration.getTokenRefreshWaitTime(), TimeUnit.SECONDS);
                } catch (TimeoutException | ExecutionException e) {
                    log.exception(e, e.getMessage());
                    boolean isTimeout = e instanceof TimeoutException;
                    // A timeout yields status 58 with a retry message. A failed refresh yields
                    // ERROR_VALIDATING_PROFILE_EMAIL. Either way the response is returned at once
                    // and verify is skipped.
                    jsonResp.setStatus(isTimeout ? 58 : JSONResponse.ERROR_VALIDATING_PROFILE_EMAIL);
                    jsonResp.setErrorMsg(isTimeout ? "Request has been timed out. Please try again." : "Token refresh has failed, please check if it is still authorized.");
                    this.getResponse().setStatus(Status.SUCCESS_OK);
                    Representation rep = new JsonRepresentation(jsonResp.toJSON());
                    this.getResponse().setEntity(rep);
                    return rep;
                }
            }
            
            ValidateResult result = MailValidatorManager.verify(email);

            String state = null;
            if (result != null) {
                // An error code of 1 means success and any other code means failure, and the
                // validator's message is copied in both cases. A null result gives an error status
                // with no message, and state stays null in the log line.
                if (result.getErrorCode() == 1) {
                    jsonResp.setStatus(JSONResponse.RESULT_SUCCESS);
                    state = "SUCCESS";
                } else {
                    jsonResp.setStatus(JSONResponse.ERROR_VALIDATING_PROFILE_EMAIL);
                    state = "FAILED";
                }
                jsonResp.setErrorMsg(result.getErrorMsg());
            } else {
                jsonResp.setStatus(JSONResponse.ERROR_VALIDATING_PROFILE_EMAIL);
            }
            boolean bInbound = emailMode == 0;
            // The log label shows Exchange for that account type whatever the mode, and otherwise
            // Inbound or Outbound. The username logged is the incoming one for inbound mode and
            // the SMTP one otherwise.
            String acctTypeDisplay = emailAccountType == EmailAccount.ACCOUNT_TYPE_EXCHANGE ? "Exchange" : (bInbound ? "Inbound" : "Outbound");
            log.debug("VALIDATE TENANT[%s] PROFILE[%s] %s UserName[%s] %s", tenantName, profileName, acctTypeDisplay, bInbound ? emailUsername : smtpUsername, state);


			this.getResponse().setStatus(Status.SUCCESS_OK);
			Representation rep = new JsonRepresentation(jsonResp.toJSON());
			this.getResponse().setEntity(rep);
            return rep;
		} catch (Exception e) {
		// Any other exception, including one thrown by the access check, is reported as
		// ERROR_VALIDATING_PROFILE_EMAIL with HTTP 200.
		log.exception(e,"EXCEPTION: VALIDATE PROFILE EMAIL");

		jsonResp.setStatus(JSONResponse.ERROR_VALIDATING_PROFILE_EMAIL);

		this.getResponse().setStatus(Status.SUCCESS_OK);
		Representation rep = new JsonRepresentation(jsonResp.toJSON());
		this.getResponse().setEntity(rep);
		return rep;
	}

}
}
