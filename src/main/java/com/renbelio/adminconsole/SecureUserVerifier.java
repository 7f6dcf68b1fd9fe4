package com.renbelio.adminconsole;

import com.renbelio.adminconsole.context.TenantContext;
import com.syratec.foundation.login.HashUtils;
import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.restlet.Request;
import org.restlet.ext.servlet.ServletUtils;
import org.restlet.routing.Template;
import org.restlet.routing.Variable;
import org.restlet.security.SecretVerifier;
import org.mindrot.jbcrypt.BCrypt;

/**
 * Restlet verifier for the admin console. Identifiers take one of three forms: the configured sync
 * user, "-1;;email" for a sysadmin, or "tenant;;email" for a tenant user.
 */
public class SecureUserVerifier extends SecretVerifier {
	public SecureUserVerifier() {	
		initializeTemplates();
	}
	
	private static final LoggerI log = Log4jImp.getInstance();

	// Resources at the root
	private static final Set<String> rootResources = new HashSet<String>(Arrays.asList(
			"mediaTypes",
			"listeners",
			"listenersMedia",
			"timezones"));
	
	// Resources within tenants
	private static final Set<String> tenantResources = new HashSet<String>(Arrays.asList(
			"tenant_globals",
			"tenants"));
	
	/**
	 * Static but filled by every constructor call, so each new verifier rebuilds the shared
	 * template.
	 */
	private static Template oneSegment;
	
	private static void initializeTemplates() {
		// Matches the relative path as exactly one segment. A path holding a slash fails to match,
		// so isUserAuthorized returns false for it.
		oneSegment = new Template("{segment}", 1);
		oneSegment.getVariables().put("segment", new Variable(14));
	}

	//log the authenticated user, but convert the \r, \n and " characters
	//so it does not compromise the logs
	private static String sanitizeLogValue(String value){
		if (value == null) {
			return null;
		}
		// Returns the same instance when there is nothing to replace, so the common case allocates
		// no new string.
		if (value.indexOf('\r' ) < 0 && value.indexOf('\n' ) < 0 && value.indexOf('\"' ) < 0){   
			return value;
		}
		// Each of CR, LF and double quote becomes '_', so "a\nb" is stored as "a_b". The length
		// stays the same.
		String escapedValue=value.replace( '\r', '_' ).replace( '\n', '_' ).replace( '\"', '_' );
		log.info("Escaping meta-characters: escaped value=[%s]", escapedValue);
		return escapedValue;
	}
	
	private static void setAuthenticatedUsername(String username) {
		// Must run inside a servlet-backed Restlet call, because it reads the current request.
		HttpServletRequest servletRequest = ServletUtils.getRequest(Request.getCurrent());
		servletRequest.setAttribute("com_syratec_user", sanitizeLogValue(username));
	}
	
	@Override
	public int verify(String identifier, char[] secretCharArray) {
		int result = verifyCredentials(identifier, secretCharArray);
		
		// The username attribute is set only on success, so a failed login leaves the request
		// without a user.
		if (result == RESULT_VALID) {
			// Save logged in user to servlet request
			setAuthenticatedUsername(identifier);
		}
		
		return result;
	}

	private int verifyCredentials(String identifier, char[] secretCharArray) {
		int verificationResult = RESULT_INVALID;
		
		try
		{
			log.debug("Verify identifier[%s]...",identifier);
			
			// The char array is turned into a String here, so the secret stays on the heap until
			// it is garbage collected.
			String secret = new String(secretCharArray);

			// The sync-user check ignores case, so "SYNC" and "sync" take the same branch.
			if (identifier.equalsIgnoreCase(Utilities.getInstance().getSyncUser()))
				verificationResult=verifySyncUser(identifier, secret);
			else 
				verificationResult=verifyVCCUser(identifier, secret);

		} catch (Exception ex)
		{
			// Any exception, including a null identifier, leaves the result at RESULT_INVALID.
			log.exception(ex, "verify: %s", getExceptionString(identifier));
		}
		
		return verificationResult;
		
	}
	
	private int verifySyncUser(String identifier, String secret) {
		try {
			boolean secretMatches = HashUtils.verifyPassword(Utilities.getInstance().getSyncPassword(), secret);
			if (!secretMatches)
				return RESULT_INVALID;

			// The context is set only after the password check passes, so a failed attempt never
			// gains the sync context.
			TenantContext.initializeSyncUserContext();
			return RESULT_VALID;
		} catch (Exception ex)
		{
			log.exception(ex, "verify: %s", getExceptionString(identifier));
			return RESULT_INVALID;
		}
	}

	/**
	 * Validate that given login credentials is authorized for
	 * given REST URI.
	 * 
	 * The tenant context must be derived from the login credentials,
	 * not merely the URI on which verification is being done.
	 * 
	 * @param loginTenantName
	 * @param user
	 * 
	 * @return True if user credentials is valid, false if not.
	 */
	public boolean isUserAuthorized(String loginTenantName, String user) {
		log.debug("isUserAuthorized: Checking if this tenant[%s] identifier[%s] is authorized...",loginTenantName, user);
		
		Map<String, Object> variables = new HashMap<String, Object>();
		Request request = Request.getCurrent();
		String relativePath = request.getResourceRef().getRelativeRef(request.getRootRef()).getPath(false);
		// The template parser returns the number of characters matched, or a value of 0 or less
		// when the path does not match.
		int matched = oneSegment.parse(relativePath, variables);
		if (matched > 0) {
			final String segment = (String) variables.get("segment");
			
			// Root resources are allowed for any verified login, with no tenant check.
			if (rootResources.contains(segment))
				return true;
			
			// Segments outside both sets are denied by default. Adding a resource means listing it
			// in one of the sets.
			if (!tenantResources.contains(segment))
				return false;

			/*
			 * A login on the "system" tenant gets no access
			 * to tenant resources.
			 */
			if ("system".equalsIgnoreCase(loginTenantName))
				return false;

			// Besides authorizing, this call also sets the admin tenant context.
			return verifyUserOnTenant(loginTenantName, user);
		}

		return false;
	}
	
	public static boolean verifyUserOnTenant(String tenantName, String user) {
		ODBCAccess odbcAccess= new ODBCAccess();


		// If the connection fails, the method returns false and does not log a reason.
		if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext)) {
			try {
				log.debug("verifyUserOnTenant: Checking database for tenant[%s] user[%s]...",tenantName, user);
				// A user row matches on either email or externalId, and only if it is not deleted
				// (deletionTime = 0).
				odbcAccess.CreatePrepareStatement("SELECT tenants.id as `tenantId`, tenants.name as `tenantName` " +
						"FROM users, tenants " +
						"WHERE (users.email = ? OR users.externalId = ?) " +
						" AND users.tenantId = tenants.id " +
						"AND tenants.name=? " +
						" AND users.deletionTime = 0");
				odbcAccess.SetField(1,user);
				// The same value is bound to both email and externalId.
				odbcAccess.SetField(2,user);
				odbcAccess.SetField(3, tenantName);
				ResultSet r = odbcAccess.Select();
				
				// one record as response so don't loop, just do one fetch ...
				if (r.next()) {
					String tName = r.getString("tenantName");
					// The tenant context takes its name from the database row, not from the
					// caller's argument.
					TenantContext.initializeAdminContext(tName, Utilities.getObjectOrNull(r, "tenantId", Long.class));

					return true;
				}
			} catch (Exception ex) {
				log.exception(ex, "verifyUserOnTenant EXCEPTION");
			} finally {
				// Runs on every path after the connection opened, including the early return true.
				odbcAccess.Disconnect();
			}

		}		
		return false;
	}

	private String getExceptionString(String identifier) {
		return String.format("Exception in verifying identifier[%s]",identifier);
	}

	private int verifyVCCUser(String identifier, String securePass) {
		try {
			// The split limit of 2 keeps any further ";;" inside the email part. For example,
			// "acme;;a;;b" gives tenant "acme" and email "a;;b".
			String lvTMP[] = identifier.split(";;",2);
			
			// there was just one result, bail
			if ((lvTMP == null)||( lvTMP.length != 2))
				return RESULT_INVALID;
			
			// securePass here is base64 encoded, change to pure password

			java.util.Base64.Decoder decoder = java.util.Base64.getDecoder(); 
			// A password that is not valid Base64 throws here and is caught below as
			// RESULT_INVALID.
			byte[] decodedByte =decoder.decode(securePass); 
			// Decodes with the platform default charset, so non-ASCII passwords depend on the JVM
			// settings.
			String decodedString = new String(decodedByte);
			securePass = decodedString;
			
			String tenantName = lvTMP[0];
			String email = lvTMP[1];
			
			// if we didn't get valid values, bail
			if ((email == null) || (email.isEmpty()))
				return RESULT_INVALID;
				
			// no password, bail
			if ((securePass == null) ||( securePass.isEmpty()))
				return RESULT_INVALID;
			
			// first check if this is a sysadmin, null tenant but everything else valid
			if (tenantName.compareToIgnoreCase("-1") == 0){
				// The sysadmin path skips the URI resource check in isUserAuthorized.
				return verifySysAdmin(email,securePass);
			}
			
			// check what tenant this is, bail of invalid tenant here
			if (!isUserAuthorized(tenantName,email))
				return RESULT_INVALID;

			// first check if we have already created this user, if so just return by comparing passwords
			if (Five9Users.getInstance().authorizeUser(tenantName, email, securePass))
				return RESULT_VALID;

			// now we have a valid user and tenant name, but we have no record of it locally, try to authenticate
			int authorization = Five9Users.getInstance().authorizeVCCUser(Tenants.getFive9domainIdFromTenantId(Tenants.getTenantId(tenantName)), email, securePass) ;
			// if we didn't get a Valid result, just return with this
			if (authorization != RESULT_VALID){
				// Non-valid codes from the VCC check are passed back to the caller unchanged.
				return authorization;
			}

			// We have now verified that the user is registered for the given tenant, so add the user and return valid			
			Five9Users.getInstance().addUser(tenantName, email, securePass);

			// Always RESULT_VALID at this point.
			return authorization;
		} catch (Exception ex) {
			log.exception(ex, "verifyUser: %s",getExceptionString(identifier));
			return RESULT_INVALID;
		}

	}

	/**
	 * The same flow as the instance method, but it checks tenant membership directly and does not
	 * look at the request URI. The password is taken as already decoded.
	 */
	public static  int verifyVCCUser(String tenantName, String user, String securePass) {
		// always assume invalid
		int authorization = RESULT_INVALID;

		try {
			log.debug(" VerifyVCCUser tenantName [%s] user [%s]",tenantName, user);
			// first check if this is a sysadmin, null tenant but everything else valid
			if (tenantName.compareToIgnoreCase("-1") == 0)
				return verifySysAdmin(user, securePass);

			// check what tenant this is, bail of invalid tenant here
			if (!verifyUserOnTenant(tenantName, user))
				return authorization;

			// first check if we have already created this user, if so just return by comparing passwords
			if (Five9Users.getInstance().authorizeUser(tenantName, user, securePass))
				return RESULT_VALID;

			// no local record, try to authenticate the VCC user
			authorization = Five9Users.getInstance().authorizeVCCUser(Tenants.getFive9domainIdFromTenantId(Tenants.getTenantId(tenantName)), user, securePass) ;
			// if we didn't get a Valid result, just return with this
			if (authorization != RESULT_VALID)
				return authorization;

			// We have now verified that the user is registered for the given tenant, so add the user and return valid			
			Five9Users.getInstance().addUser(tenantName, user, securePass);

			return authorization;
		} catch (Exception ex) {
			log.exception(ex, "EXCEPTION VERIFYING USER");
			return RESULT_INVALID;
		} 	

	}
	
	/**
	 * Attempt SysAdmin login using passwd_hash or accessToken
	 */
	public static int verifySysAdmin(String user, String passwordToCheck) {
		// Always return invalid if no password is sent in.
		if ((passwordToCheck != null) && (!passwordToCheck.isEmpty()))
		{
			// Runs only for a non-empty password. An empty or null password skips the database
			// entirely.
			ODBCAccess odbcAccess= new ODBCAccess();

			if (!odbcAccess.ConnectToContext(RESTAPI.mODBCContext))
				return RESULT_INVALID;

			try {
				// Sysadmins are users with no tenant, meaning a null tenantId or -1.
				odbcAccess.CreatePrepareStatement("SELECT user_credentials.password_hash, users.accessToken " +
						"FROM users JOIN user_credentials ON users.id = user_credentials.user_id " +
						"WHERE users.email = ? " +
						"AND (users.tenantId IS NULL OR users.tenantId = -1) " +
						"AND users.deletionTime = 0");
				odbcAccess.SetField(1,user);
				ResultSet r = odbcAccess.Select();

				String passwordHash = null ;
				String accessToken = null;

				// one record as response so don't loop, just do one fetch ...
				if (r.next()){
					passwordHash = r.getString("password_hash");
					accessToken = r.getString("accessToken");

					boolean hasPasswordHash = ((passwordHash != null) && (!passwordHash.isEmpty()));

					// first check the password hash
					if ((hasPasswordHash) && (HashUtils.verifyPassword(passwordHash, passwordToCheck))) { 
						TenantContext.initializeSysadminContext(); 
						return RESULT_VALID;
					}

					// if we don't have a passwd hash, or it didn't match, we may be using the accesstoken, check it next
					log.debug("verifyUser: Using acccesstoken to authenticate for identifier[%s] ",user);
					// The access token column holds a bcrypt hash, so it is compared with checkpw,
					// not plain equality.
					if ((accessToken != null) && (!accessToken.isEmpty()) && (BCrypt.checkpw(passwordToCheck, accessToken))){
						log.debug("verifyUser: Acccesstoken valid for identifier[%s] ",user);
						TenantContext.initializeSysadminContext(); 
						return RESULT_VALID;
					}

				} else {
					return RESULT_INVALID;
				}
			} catch (Exception ex) {
				// After an exception, the finally block still disconnects and the method falls
				// through to RESULT_INVALID.
				log.exception(ex, "EXCEPTION");
			} finally {
				// Always disconnect
				odbcAccess.Disconnect();
			}

			log.debug("verifyUser: Acccesstoken NOT VALID identifier[%s] ",user);
			return RESULT_INVALID;
		} 

		return RESULT_INVALID;
	}
}
