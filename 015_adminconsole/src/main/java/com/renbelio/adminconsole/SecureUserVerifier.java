/*
 * Authenticates Restlet requests for the admin console by checking an identifier and secret
 * against one of several credential sources, and offers tenant-level authorization checks based on
 * the request path. verify stores the current request path and delegates to verifyCredentials,
 * which chooses a fixed partner account, the sync user for sync API requests, or a tenant user
 * parsed from a compound identifier. On success, verify records the username as a servlet request
 * attribute. Tenant users are first matched against the tenant named in the path through database
 * queries; tenant "-1" goes to verifySysAdmin, and the other checks go to a users singleton. The
 * static methods perform the same database and user checks without relying on the stored path.
 */
package com.renbelio.adminconsole;

import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.net.URLDecoder;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.ext.servlet.ServletUtils;
import org.restlet.security.SecretVerifier;

public class SecureUserVerifier extends SecretVerifier {

    /**
     * Request path captured by verify; hasTenantFromPath, getTenantNameFromPath and the log
     * messages read it, so it reflects the most recent verify call on this instance.
     */
    protected String path = null;

    private static LoggerI log = Log4jImp.getInstance();

    @Override
    protected String getIdentifier(Request request, Response response) {
        return super.getIdentifier(request, response);
    }

    /**
     * Replaces \r (character Cr ) and \n (character Lf ) and " with _underscore
     */
    private static String sanitizeLogValue(String value) {

        if (value == null)
            return null;

        // Returns the same string untouched when it has none of the three characters, and logs
        // only when something was replaced.
        if (value.indexOf('\r') < 0 && value.indexOf('\n') < 0 && value.indexOf('\"') < 0) {
            return value;
        }
        // For example "a\r\nb" becomes "a__b", so a username cannot inject line breaks or quotes
        // into log lines.
        String escapedValue = value.replace('\r', '_').replace('\n', '_').replace('\"', '_');
        log.info("Escaping meta-characters: escaped value=[%s]", escapedValue);
        return escapedValue;
    }

    private static void setAuthenticatedUsername(String username) {

        // Relies on the current Restlet request being backed by a servlet request, so that the
        // attribute is visible to servlet-side code.
        HttpServletRequest servletRequest = ServletUtils.getRequest( Request.getCurrent( ) );
        servletRequest.setAttribute("com_syratec_user", sanitizeLogValue(username));

    }

    /**
     * Synchronized so that the path stored here is not replaced by another call to this verifier
     * before verifyCredentials and isUserAuthorized have read it.
     */
    @Override
    public synchronized int verify(String identifier, char[] secretCharArray) {
        // remember the request path for the later authorization checks
        path = Request.getCurrent().getResourceRef().getPath();
        // The username is stored only for RESULT_VALID; invalid results leave the servlet request
        // unchanged.
        int result = verifyCredentials(identifier, secretCharArray);

        if (result == RESULT_VALID) {
            setAuthenticatedUsername(identifier);
        }
        return result;
    }

    private int verifyCredentials(String identifier, char[] secretCharArray) {

        try {

            // The char array is turned into a String because every checker below takes a String
            // secret.
            String secret = new String(secretCharArray);

            log.debug("Verify path[%s] identifier[%s]...", path, identifier);

            // fixed service account; its password hash (HashUtils) comes from PARTNER_SERVICE_PASSWORD_HASH
            if ( identifier.equals("partnerServiceUser") ) {
                
                // If the environment variable is unset, getenv returns null; any exception thrown
                // by the hash check is caught below and reported as RESULT_INVALID.
                if ( HashUtils.verifyPassword( System.getenv("PARTNER_SERVICE_PASSWORD_HASH"), secret ) ) {
                    
                    return RESULT_VALID;
                }
                
                return RESULT_INVALID;
            }

            // Sync requests have the sync user and password
            if (RESTAPI.isSyncRequest()) {
                log.debug("Verifying credentials for sync API request path[%s] identifier[%s]...", path, identifier);
                // Sync requests are checked only against the sync account and never fall through
                // to tenant users.
                return verifySyncUser(identifier, secret);
            }

            else{
                return verifyVCCUser( identifier, secret );
            }            
            
        } catch (Exception e) {
            // Any exception from the checks above is logged with the path and identifier and
            // treated as a failed login.
            log.exception(e, "verify: %s", getExceptionString(identifier));
            return RESULT_INVALID;
        }

    }

    private int verifySyncUser(final String identifier, final String secret) {

        // The user name match ignores case, but the password must still match the stored hash.
        if (!identifier.equalsIgnoreCase(Utilities.getInstance().getSyncUser())) {

            return RESULT_INVALID;

        }

        // compare hashed passwords
        try {

            boolean secretMatches = HashUtils.verifyPassword(Utilities.getInstance().getSyncPassword(), secret);

            if (!secretMatches) {

               return RESULT_INVALID;
            }

            return RESULT_VALID;

        } catch (Exception e) {
            log.exception(e, "verify: %s", getExceptionString(identifier));
            return RESULT_INVALID;
        }
    }

    public boolean isUserAuthorized(String loginTenantName, String user) {
        boolean bRet = false;

        log.debug("isUserAuthorized: Checking if this tenant[%s] identifier[%s] is authorized...", loginTenantName,
                user);

        // Tenant "-1" is authorized for every path; any other tenant passes if the path has no
        // "/tenants" part or if the user exists in the tenant named by the path.
        if (loginTenantName != null && loginTenantName.equalsIgnoreCase("-1")) // system admin tenant
            bRet = true;

        else
            bRet = hasTenantFromPath() == false || hasTenantUser(getTenantNameFromPath(), user) == true;

        log.debug("isUserAuthorized: tenant[%s] identifier[%s] authorized[%s]", loginTenantName, user, bRet);
        return bRet;

    }

    public boolean hasTenantFromPath() {
        // Matches "/tenants" anywhere in the path, including "/tenants" with no trailing slash,
        // where getTenantNameFromPath finds no name and returns null.
        if (path != null)
            return path.indexOf("/tenants") > -1;
        return false;
    }

    public String getTenantNameFromPath() {

        String tenantName = null;

        if (path != null) {

            String tenantPath;

            final int index = path.indexOf("/tenants/");

            if (index > -1) {

                // 9 is the length of "/tenants/"; for "/api/tenants/acme%20co/users" this leaves
                // "acme%20co/users", the segment up to the next slash is "acme%20co", and decoding
                // gives "acme co".
                tenantPath = path.substring(index + 9);

                if (tenantPath != null && tenantPath.trim().length() > 0) {

                    int lastSlash = tenantPath.indexOf("/");

                    if (lastSlash > -1)
                        tenantName = tenantPath.substring(0, lastSlash);
                    else
                        tenantName = tenantPath.trim();
                }
            }
        }

        try {

            // A decoding failure is logged and the still-encoded name is returned.
            if (tenantName != null)
                tenantName = URLDecoder.decode(tenantName, "UTF-8");

            else
                log.debug("Invalid tenant from the URL path[%s]", path);
        } catch (Exception ex) {
            log.exception(ex, "Exception in decoding the tenantName[%s] from the URL path[%s]", tenantName, path);
        }

        return tenantName;

    }

    public boolean hasTenantUser(String tenantName, String user) {

        ODBCAccess odbcAccess = new ODBCAccess();

        if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext)) {            
            try {

                log.debug("hasTenantUser: Checking database for tenant[%s] user[%s]...", tenantName, user);

                // The user may be given by email or external id, and the tenant by id or name, so
                // the same value is bound twice for each; deleted users, where deletionTime is not
                // 0, never match.
                String sql = "SELECT users.password, users.accessToken FROM users,tenants " + "WHERE (users.email = ? OR users.externalId = ?)  "
                        + "AND users.tenantId = tenants.id  " + "AND (tenants.id=? OR tenants.name=?)  "
                        + "AND users.deletionTime = 0";

                odbcAccess.CreatePrepareStatement(sql);

                odbcAccess.SetField(1, user);
                odbcAccess.SetField(2, user);
                odbcAccess.SetField(3, tenantName);
                odbcAccess.SetField(4, tenantName);

                ResultSet resultSet = odbcAccess.Select();

                // Existence of any row is enough; the selected password and token columns are not
                // read.
                if (resultSet.next())
                    return true;

            } catch (SQLException e) {
                log.exception(e, "hasTenantUser: %s in database", getExceptionString(user));
            } finally {
                // Disconnect runs in finally, so the connection is closed on the early return as
                // well.
                odbcAccess.Disconnect();
            }

        }

        return false;
    }

    /**
     * Same query as hasTenantUser, but static so it can be used without a stored path; it also
     * catches every exception, not only SQLException.
     */
    public static boolean verifyUserOnTenant(String tenantName, String user) {

        ODBCAccess odbcAccess = new ODBCAccess();

        if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext)) {
            try {

                log.debug("verifyUserOnTenant: Checking database for tenant[%s] user[%s]...", tenantName, user);

                String sql = "SELECT users.password, users.accessToken FROM users,tenants " + "WHERE (users.email = ? OR users.externalId = ?)  "
                        + "AND users.tenantId = tenants.id  " + "AND (tenants.id=? OR tenants.name=?)  "
                        + "AND users.deletionTime = 0";
                odbcAccess.CreatePrepareStatement(sql);

                odbcAccess.SetField(1, user);
                odbcAccess.SetField(2, user);
                odbcAccess.SetField(3, tenantName);
                odbcAccess.SetField(4, tenantName);

                ResultSet resultSet = odbcAccess.Select();

                if (resultSet.next()) {

                    return true;
                }

            } catch (Exception e) {
                log.exception(e, "verifyUserOnTenant EXCEPTION");
            } finally {
                odbcAccess.Disconnect();
            }

        }

        return false;

    }

    private String getExceptionString(String user) {
        return String.format("Exception in verifying path[%s] identifier[%s]", path, user);
    }

    private int verifyVCCUser(String identifier, String securePass) {

        try {

            // Type 1 marks a Base64-encoded password and type 2 a plain one; the value is passed
            // on to authorizeVCCUser.
            int type = 1;
            
            // "tenant;;user" carries a Base64 encoded password, "tenant;-;-user" a plain one
            String[] parts = identifier.split(";;",2);
            
            if (parts != null && parts.length == 2) {            	
            	java.util.Base64.Decoder decoder = java.util.Base64.getDecoder();
                byte[] decodedByte = decoder.decode(securePass);
                String decodedString = new String(decodedByte);            
                securePass = decodedString;                
            } else {
            	type = 2;
            	// For "acme;-;-bob" the parts are "acme" and "bob"; an identifier with neither
            	// separator yields one part, so parts[1] throws and the catch returns
            	// RESULT_INVALID.
            	parts = identifier.split(";-;-",2);
            }        
            
            String tenantName = parts[0];
            String email = parts[1];
            if (email == null || email.isEmpty() )
                return RESULT_INVALID;
            
            if ( securePass == null|| securePass.isEmpty() )
                return RESULT_INVALID;
            
            if ( tenantName.compareToIgnoreCase( "-1" ) == 0 ) {
                
                return verifySysAdmin( email, securePass );
            }

            // This checks the tenant from the request path, not the tenant from the identifier.
            if ( !isUserAuthorized( tenantName, email ) )
                return RESULT_INVALID;

            // A positive authorizeUser result accepts the login directly; otherwise the
            // credentials must pass authorizeVCCUser and are then registered with addUser.
            if (Five9Users.getInstance().authorizeUser(tenantName, email, securePass))
                return RESULT_VALID;

            if (!Five9Users.getInstance().authorizeVCCUser(tenantName, email, securePass, type))
                return RESULT_INVALID;

            Five9Users.getInstance().addUser(tenantName, email, securePass);

            return RESULT_VALID;

        } catch (Exception e) {
            log.exception(e, "verifyUser: %s", getExceptionString(identifier));
            return RESULT_INVALID;
        }

    }
    
    /**
     * Unlike the identifier-based overload, this takes the tenant, user and password separately
     * and does not decode the password. It checks tenant membership with verifyUserOnTenant
     * instead of the path, and always passes type 1.
     */
    public static int verifyVCCUser(String tenantName, String user, String securePass){

        try {

            log.debug( " VerifyVCCUser tenantName [%s] user [%s]",tenantName, user);

            if ( tenantName.compareToIgnoreCase( "-1" ) == 0 ) {
                return verifySysAdmin( user, securePass );
            }

            if ( !verifyUserOnTenant( tenantName, user ) )
                return RESULT_INVALID;

            if (Five9Users.getInstance().authorizeUser(tenantName, user, securePass))
                return RESULT_VALID;

            if (!Five9Users.getInstance().authorizeVCCUser(tenantName, user, securePass, 1))
                return RESULT_INVALID;

            Five9Users.getInstance().addUser(tenantName, user, securePass);

            return RESULT_VALID;

        } catch (Exception e) {
            log.exception(e, "EXCEPTION VERIFYING USER");
            return RESULT_INVALID;
        }


    }
    public static int verifySysAdmin( String user, String securePass ) {

        log.debug("verifySysAdmin: Verifying verifySysAdmin in DB for identifier[%s]...", user);

        ODBCAccess odbcAccess = new ODBCAccess();

        if ( !odbcAccess.ConnectToContext( RESTAPI.mODBCContext) )
            return RESULT_INVALID;

        try {

            // The user is looked up by email across all tenants, and only the first returned row
            // is checked.
            String sql = "SELECT users.password, users.accessToken FROM users " + "WHERE"
                    + " users.email = ? " + "AND users.deletionTime = 0";
            odbcAccess.CreatePrepareStatement( sql );

            odbcAccess.SetField( 1, user );

            ResultSet resultSet = odbcAccess.Select();

            String encPass = null;
            String accessToken = null;
            if ( resultSet.next() ) {

                encPass = resultSet.getString( "password" );
                accessToken = resultSet.getString( "accessToken" );

                // The stored password hash is tried first; if it is empty or does not match, the
                // secret is checked as a bcrypt access token.
                if ( !( encPass == null || encPass.isEmpty() ) &&  HashUtils.verifyPassword( encPass, securePass )) {

                    return RESULT_VALID;
                } else {

                    log.debug("verifyUser: Using acccesstoken to authenticate for identifier[%s] ", user);

                    // If checkpw throws, for example on a null token, the exception is logged and
                    // the method falls through to RESULT_INVALID.
                    if ( !( securePass == null || securePass.isEmpty() ) && BCrypt.checkpw( securePass, accessToken ) ) {
                        
                        log.debug("verifyUser: Acccesstoken valid for identifier[%s] ", user);
                        return RESULT_VALID;
                    }
                }

            }
        } catch ( Exception e ) {
            log.exception( e, "EXCEPTION" );
        } finally {

            // Runs after either return as well, so each lookup releases its connection.
            odbcAccess.Disconnect();
        }
        
        log.debug("verifyUser: Acccesstoken NOT VALID identifier[%s] ", user);
        return RESULT_INVALID;
    }
}
