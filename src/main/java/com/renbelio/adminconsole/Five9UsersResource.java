/*
 * Serves the users of one tenant, whose name is taken from the URL path and URL-decoded as UTF-8.
 * GET returns all users of that tenant. POST reads a form and either creates a user or, when
 * delete=1, removes one and cleans up its related records. Both methods check tenant access
 * through TenantContext before reading or changing anything, and call the static Users, Groups and
 * Tenants helpers. Each wraps its outcome in a JSONResponse that carries a message type and a
 * status code, while the HTTP status is set to 200.
 */
package com.renbelio.adminconsole;

import com.renbelio.adminconsole.context.TenantContext;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.restlet.data.Form;
import org.restlet.data.Parameter;
import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.ServerResource;

public class Five9UsersResource extends ServerResource {

	@Get
	public void handleGet() {

		LoggerI log = Log4jImp.getInstance();
		String lvTenantName = null;
		String lvTenantNameTmp = (String) getRequest().getAttributes().get("tenantName");
		
		try {
			
			// Decoding turns escapes back into characters, so a path value of "Acme%20Co" becomes
			// "Acme Co" before it is logged, checked and looked up.
			lvTenantName = URLDecoder.decode(lvTenantNameTmp, "UTF-8");
			
		} catch (UnsupportedEncodingException e) {
			
			// The platform is required to support UTF-8, so this fallback is not expected to run;
			// if it does, the raw, still-encoded attribute is used.
			lvTenantName =  (String) getRequest().getAttributes().get("tenantName");
		}
			
		log.debug("USERS:  HandleGet Returning all users for a tenant [%s]", lvTenantName);

		// The access check uses the decoded name, the same string that is passed to the user
		// lookup below.
		TenantContext.get(getRequest()).checkTenantAccess(lvTenantName);
		
		JSONArray lvArrayOfTenants;
		lvArrayOfTenants = Users.getTenantsUsers(lvTenantName);

		JSONResponse lvResponse = new JSONResponse();
		lvResponse.setMsgType(JSONResponse.MSG_GET_USERS);
		
		// A null array from the lookup is reported as RESULT_EMPTY with no array attached, so
		// clients must read the JSON status field.
		if (lvArrayOfTenants == null) {
			lvResponse.setStatus(JSONResponse.RESULT_EMPTY);
		} else {
			
			lvResponse.setStatus(JSONResponse.RESULT_SUCCESS);
			lvResponse.setmJSArray(lvArrayOfTenants);
		}

		// HTTP 200 is sent on this path whatever the lookup found; the outcome is carried only by
		// the status inside the JSON body.
		getResponse().setStatus(Status.SUCCESS_OK);
		Representation rep = new JsonRepresentation(lvResponse.toJSON());
		getResponse().setEntity(rep);
	}

	@Post
	public Representation accept(Representation entity) {

		LoggerI log = Log4jImp.getInstance();
		String lvTenantName = null;
		String lvTenantNameTmp = (String) getRequest().getAttributes().get("tenantName");
		
		try {
			
			lvTenantName = URLDecoder.decode(lvTenantNameTmp, "UTF-8");
			
		} catch (UnsupportedEncodingException e) {

			log.exception(e, "");
			lvTenantName =  (String) getRequest().getAttributes().get("tenantName");
		}
		
		log.debug("");
		log.debug("USERS:  HandlePOST create a five9 user for tenant[%s]", lvTenantName);
		
		Form lvPostForm = new Form(entity);

		// Defaults used when a field is absent: email stays null, the numeric counts and ACD types
		// are 0, the four channel enabled flags are 1, five9userId is "0" and tenantId is -1.
		String email = null;
		String fname = "";
		String lname = "";
		int role = -1;
		long tenantId = -1; 
		String externalid = "";
		long five9partitionId = 0;
		long five9domainId = 0;
		String five9userId = "0";
		int max_social = 0;
		int max_emails = 0;
		int max_chats = 0;
		int max_cases = 0;
		int social_acd_type = 0;
		int email_acd_type = 0;
		int chat_acd_type = 0;
		int case_acd_type = 0;
		int social_enabled = 1;
		int chat_enabled = 1;
		int email_enabled = 1;
		int case_enabled = 1;
		String avatarURL = "";

		boolean delete = false;
		
		if (lvPostForm != null) {

			// Each parameter name is matched case-insensitively, and its value is read with
			// getFirstValue(name, true), which also ignores case; if a field is sent twice, the
			// first value is used both times.
			for (Parameter parameter : lvPostForm) {

				if (parameter.getName().compareToIgnoreCase("email") == 0) {
					email = lvPostForm.getFirstValue("email", true);
				}
				if (parameter.getName().compareToIgnoreCase("fname") == 0) {
					fname = lvPostForm.getFirstValue("fname", true);
				}
				if (parameter.getName().compareToIgnoreCase("lname") == 0) {
					lname = lvPostForm.getFirstValue("lname", true);
				}

				if (parameter.getName().compareToIgnoreCase("role") == 0) {

					// role, tenantId and delete are parsed outside any try block, so a non-numeric
					// value for any of them ends the request with a NumberFormatException.
					role = Integer.parseInt(lvPostForm.getFirstValue("role",true));
				}

				if (parameter.getName().compareToIgnoreCase("tenantId") == 0) {

					tenantId = Long.parseLong(lvPostForm.getFirstValue("tenantId", true));
				}

				if (parameter.getName().compareToIgnoreCase("externalId") == 0) {

					externalid = lvPostForm.getFirstValue("externalId", true);
				}
				
				// Inside this block a value that fails to parse is swallowed and the field keeps
				// its default. For example, five9partitionId=abc leaves it at 0, which also skips
				// the tenant lookup below.
				try {
					
					if (parameter.getName().compareToIgnoreCase("five9partitionId") == 0) {
						
						five9partitionId = Long.parseLong(lvPostForm.getFirstValue("five9partitionId", true));
						
						
					}
					if (parameter.getName().compareToIgnoreCase("five9domainId") == 0) {
						
						five9domainId = Long.parseLong(lvPostForm.getFirstValue("five9domainId", true));
						
						
					}
					if (parameter.getName().compareToIgnoreCase("five9id") == 0) {
						
						five9userId = lvPostForm.getFirstValue("five9id", true);
					}
				
				}catch(Exception e) {}
				
				// A malformed count is dropped silently here; max_chats=x keeps 0.
				try {
					
					if (parameter.getName().compareToIgnoreCase("max_social") == 0) {

						max_social = Integer.parseInt(lvPostForm.getFirstValue("max_social", true));
					}
					if (parameter.getName().compareToIgnoreCase("max_emails") == 0) {

						max_emails = Integer.parseInt(lvPostForm.getFirstValue("max_emails", true));
					}
					if (parameter.getName().compareToIgnoreCase("max_chats") == 0) {

						max_chats = Integer.parseInt(lvPostForm.getFirstValue("max_chats", true));
					}
					if (parameter.getName().compareToIgnoreCase("max_cases") == 0) {

						max_cases = Integer.parseInt(lvPostForm.getFirstValue("max_cases", true));
					}
					
					
				} catch (Exception e) {	
					
				}
					
				
				// The same silent fallback to 0 applies to the four ACD type fields.
				try {
					
					if (parameter.getName().compareToIgnoreCase("acd_social") == 0) {

						social_acd_type = Integer.parseInt(lvPostForm.getFirstValue("acd_social", true));
					}
					if (parameter.getName().compareToIgnoreCase("acd_email") == 0) {

						email_acd_type = Integer.parseInt(lvPostForm.getFirstValue("acd_email", true));
					}
					if (parameter.getName().compareToIgnoreCase("acd_chat") == 0) {

						chat_acd_type = Integer.parseInt(lvPostForm.getFirstValue("acd_chat", true));
					}
					if (parameter.getName().compareToIgnoreCase("acd_case") == 0) {

						case_acd_type = Integer.parseInt(lvPostForm.getFirstValue("acd_case", true));
					}
					
				} catch (Exception e) {	
					
				}
				
				// A malformed enabled flag keeps its default of 1, not 0.
				try {
					
					if(parameter.getName().compareToIgnoreCase("social_enabled") == 0) {
						
						social_enabled = Integer.parseInt(lvPostForm.getFirstValue("social_enabled",true));
					}
					if(parameter.getName().compareToIgnoreCase("email_enabled") == 0) {
						
						email_enabled = Integer.parseInt(lvPostForm.getFirstValue("email_enabled",true));
					}
					if(parameter.getName().compareToIgnoreCase("chat_enabled") == 0) {
						
						chat_enabled = Integer.parseInt(lvPostForm.getFirstValue("chat_enabled",true));
					}
					if(parameter.getName().compareToIgnoreCase("case_enabled") == 0) {
						
						case_enabled = Integer.parseInt(lvPostForm.getFirstValue("case_enabled",true));
					}
					
				} catch (Exception e) {}
				
				if (parameter.getName().compareToIgnoreCase("delete") == 0) {
					
					// Only a value that parses to exactly 1 turns delete on; "0" sets it back to
					// false.
					delete = Long.parseLong(lvPostForm.getFirstValue("delete", true)) == 1;
				}
				
				try {
					if(parameter.getName().compareToIgnoreCase("avatar") == 0) {
							
						avatarURL = lvPostForm.getFirstValue("avatar",true);
					}
				}catch(Exception e) {}
				
				if(delete) {
					log.debug("DELETE");
				}
				
			}
		}
		
		// A non-zero partition id replaces any posted tenantId with the tenant resolved from the
		// partition and domain ids. For example, tenantId=5 with five9partitionId=100 and
		// five9domainId=7 ends up using getTenantIdFromFive9Id(100, 7).
		if(five9partitionId !=0) {
			
			log.debug("");
			tenantId = Tenants.getTenantIdFromFive9Id(five9partitionId, five9domainId);
			
			log.debug(" # Five9PartitionId %s, DomainId %s = MinoNixTenantId = %s", five9partitionId, five9domainId, tenantId);
			
			log.debug(" # ID %s Email %s, Role %s, Tenant %s, Social %s, Emails %s, Chats %s, SocialACD %s, EmailACD %s, ChatACD %s",
					
						five9userId, email, role, tenantId, max_social, max_emails, max_chats, social_acd_type,email_acd_type, chat_acd_type);
			
			log.debug("");
			log.debug(" # externalid %s, Case %s, CaseACD %s",externalid, max_cases,case_acd_type);
			
			if(!avatarURL.isEmpty()) {
				log.debug(" # AVATAR URL %s",avatarURL);
			}

		}

		JSONResponse lvResponse = new JSONResponse();
		lvResponse.setMsgType(JSONResponse.MSG_CREATE_USER);
		// Both the resolved numeric tenant id and the path tenant name must pass the access check
		// before anything is created or deleted.
		TenantContext.get(getRequest()).checkTenantAccess(tenantId);
		TenantContext.get(getRequest()).checkTenantAccess(lvTenantName);
		
		int status;
		if(delete) {
						
			// The user is removed from all groups first, then its user record, active login and
			// assigned interactions are handled. Only the result of deleteFive9User decides the
			// status. Long.valueOf throws if five9id is not numeric; when five9id is absent, the
			// default "0" is used.
			Groups.deleteFive9UserFromAllGroups(tenantId,Long.valueOf(five9userId));
			boolean deleteUserSuccessful = Users.deleteFive9User(tenantId,five9userId);
			Users.deleteUserFromActiveLogin(tenantId,five9userId);
			Users.moveAssignedInteractionsToQueue(tenantId,five9userId);

			if(deleteUserSuccessful)
				status = JSONResponse.RESULT_SUCCESS;
			else
				 status = JSONResponse.ERROR_DELETING_USER;
		}
		else{
			
			boolean lvUserCreated = false;
			lvUserCreated = Users.createFive9User(email, fname, lname, role, tenantId, externalid, five9userId,
												  max_social, max_emails, max_chats, max_cases, 
												  social_acd_type, email_acd_type, chat_acd_type, case_acd_type,
												  social_enabled, chat_enabled, email_enabled, case_enabled,avatarURL,"");
	
			if (!lvUserCreated) {
				status = JSONResponse.ERROR_CREATING_USER;
			
			} else {
							
				// On success the new user is read back by the path tenant name and its five9 id,
				// and returned as the response array.
				JSONArray lvArrayOfUsers = Users.getUserFromId(lvTenantName, five9userId);
				lvResponse.setmJSArray(lvArrayOfUsers);
				status = JSONResponse.RESULT_SUCCESS;	
			}
		}
	
		lvResponse.setStatus(status);
		getResponse().setStatus(Status.SUCCESS_OK);
		Representation rep = new JsonRepresentation(lvResponse.toJSON());
		getResponse().setEntity(rep);

		return rep;
	}
}
