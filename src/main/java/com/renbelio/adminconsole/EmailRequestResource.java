/*
 * Accepts a web-form email request over HTTP POST, validates it against tenant and profile
 * lookups, and publishes it as a JSON message for downstream processing. accept URL-decodes the
 * body and hands it to handleEmailRequest, which resolves tenant, profile, group and mail account,
 * then sends the message to a per-tenant bus topic. A non-null item id from handleEmailRequest
 * yields a 200 JSON reply; a null id or an exception yields 400. Every response path adds the
 * Access-Control-Allow-Origin header so browser callers can read the outcome.
 */
package com.renbelio.adminconsole;

import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.net.URLDecoder;
import java.util.UUID;

import org.core.kernel.MessageBusDriver;
import org.json.JSONObject;
import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Options;
import org.restlet.resource.Post;
import org.restlet.resource.ServerResource;

public class EmailRequestResource extends ServerResource {
	
	/**
	 * Topic prefix; the numeric tenant id is appended, so tenant 42 publishes to this prefix
	 * followed by "42".
	 */
	public static String EMAIL_MESSAGES = "five9.EmailServerRequests_";

	/**
	 * Echoed as msgType in the success reply so the caller can match the response kind.
	 */
	private static int MSG_EMAIL_REQUEST = 800;
	
	@Options
	public void doOptions(Representation entity) {
		Five9IVRChatResource.getMessageHeaders(getResponse()).add("Access-Control-Allow-Origin", "*");
		Five9IVRChatResource.getMessageHeaders(getResponse()).add("Access-Control-Allow-Methods", "GET,POST,OPTIONS");
		Five9IVRChatResource.getMessageHeaders(getResponse()).add("Access-Control-Allow-Headers", "Content-Type,Authorization");
		Five9IVRChatResource.getMessageHeaders(getResponse()).add("Access-Control-Allow-Credentials", "true");
		Five9IVRChatResource.getMessageHeaders(getResponse()).add("Access-Control-Max-Age", "60");
	}	

	
	@Post
	public void accept(String jsonRequest) {
		LoggerI log = Log4jImp.getInstance();
		
		log.debug("EmailRequestResource: HANDLE POST email request");
		
		try {
			if (jsonRequest == null) {
				log.error("EmailRequestResource: No JSON request found");
				Five9IVRChatResource.getMessageHeaders(getResponse()).add("Access-Control-Allow-Origin", "*");
		
				getResponse().setStatus(Status.CLIENT_ERROR_BAD_REQUEST);	
				return;		
			}							
			// The body arrives form-encoded, so '+' becomes a space and %xx escapes are decoded; a
			// malformed escape throws and ends in the 400 below.
			String lvJSONRequest = URLDecoder.decode(jsonRequest,"UTF-8");
			
			log.debug("EmailRequestResource: %s", lvJSONRequest);
			String emailId = handleEmailRequest(lvJSONRequest);
		
			if (emailId != null) {
				JSONObject jsonobj = new JSONObject();
				
				jsonobj.put("msgType", MSG_EMAIL_REQUEST);
				jsonobj.put("status", 1);
				jsonobj.put("itemId", emailId);
			
					
				Representation rep = new JsonRepresentation(jsonobj);
				getResponse().setEntity(rep);
				Five9IVRChatResource.getMessageHeaders(getResponse()).add("Access-Control-Allow-Origin", "*");
		
				getResponse().setStatus(Status.SUCCESS_OK);
				log.debug("EmailRequestResource:: SUCCESS sent", lvJSONRequest);
	
				return;
			}	
						
		} catch (Exception e) {
			log.exception(e, "EXCEPTION:: POST EmailRequestResource");
		}
		Five9IVRChatResource.getMessageHeaders(getResponse()).add("Access-Control-Allow-Origin", "*");
		getResponse().setStatus(Status.CLIENT_ERROR_BAD_REQUEST);	
	}

	
	/**
	 * Returns the new item id, or null when a required field is missing (getString throws and is
	 * caught), the tenant or profile is unknown, or publishing fails.
	 */
	private String handleEmailRequest(String jsonRequest) {
		LoggerI log = Log4jImp.getInstance();
		try {
			JSONObject lvMsgJSON = new JSONObject(jsonRequest);
	
			String tenantName = lvMsgJSON.getString("tenantName");
			String profileName = lvMsgJSON.getString("profileName");

			String emailAddress = lvMsgJSON.getString("emailAddress");
			String name = lvMsgJSON.getString("name");
			String subject = lvMsgJSON.getString("subject");
			String msgBody = lvMsgJSON.getString("body");
			
			// -1 marks groupId as absent; a missing or non-numeric value keeps it, and the
			// profile's own group is used below.
			long groupId = -1;
			
			try {
				groupId = lvMsgJSON.getLong("groupId");
				
			} catch (Exception ex) {}
			
			Long tenantId = Tenants.getTenantId(tenantName);
			// Both null and -1 are treated as an unknown tenant.
			if (tenantId == null || tenantId == -1) {
				log.debug("handleEmailRequest: Invalid Tenant Name [%s]", jsonRequest);
				return null;
			}
			
			Long profileId = Profiles.getProfileId(profileName, tenantId);
			if (profileId == null || profileId == -1) {
				log.debug("handleEmailRequest: Invalid Profile Name [%s]", jsonRequest);
				return null;
			}
			
			if (groupId == -1) {
				groupId = Profiles.getProfileGroupId(profileId, tenantId);
			}
			
			MailAccount lvAccount = Profiles.loadEmailAccount(tenantId, profileId);
			// Defaults to the web-form account type when the profile has no mail account; the SMTP
			// fields are added only when one exists.
			int lvAccountType = MailAccount.ACCOUNT_TYPE_WEB_FORM;
			if (lvAccount != null)
				lvAccountType = lvAccount.getAccountType();
			
			// Send to processor
			JSONObject lvMessage = new JSONObject();
			// Random id returned to the caller and carried in the message, so both sides refer to
			// the same item.
			String emailId = UUID.randomUUID().toString();

			lvMessage.put("itemId", emailId);
			lvMessage.put("tenantId", tenantId);
			lvMessage.put("profileId", profileId);
			lvMessage.put("fromAddress", emailAddress);
			lvMessage.put("fromName", name);
			lvMessage.put("toAddress", "");
			lvMessage.put("replyToAddress", "");
			lvMessage.put("subject", subject);
			// Seconds since the epoch, not milliseconds.
			lvMessage.put("messageDate", System.currentTimeMillis()/1000);
			lvMessage.put("messageBody", msgBody);
			lvMessage.put("groupId", groupId);
			lvMessage.put("accountType", lvAccountType);
			if (lvAccount != null) {
				lvMessage.put("smtpHost", lvAccount.getSmtpHost());
				lvMessage.put("smtpPort", lvAccount.getSmtpPort());
				lvMessage.put("smtpusername", lvAccount.getSmtpUsername());
				lvMessage.put("smtppassword", lvAccount.getSmtpPassword());
				lvMessage.put("replyEmailAddress", lvAccount.getReplyEmailAddress());
			}
			
			// A new bus driver is built for each request, from the configured messaging path.
			MessageBusDriver messageBus = new MessageBusDriver(Utilities.getInstance().getMESSAGING_PATH());			
			messageBus.PubSub().Broadcast().NonDurables().basicSend(EMAIL_MESSAGES + tenantId,
					lvMessage.toString().getBytes());

			log.debug("handleEmailRequest: Success with group [%s]", groupId);
			return emailId;
		} catch (Exception e) {
			log.exception(e, "EXCEPTION::handleEmailRequest");
	
		}
		return null;
	}

}
