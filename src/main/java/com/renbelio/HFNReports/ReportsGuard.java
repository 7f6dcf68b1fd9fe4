/*
 * Authenticates requests to the reports APIs and, on success, sets up the tenant context for the
 * caller. A Bearer JWT is checked against the configured issuer's signing keys and must carry the
 * DomainAdmin role and a domainId claim. Other credentials arrive as an identifier and secret. The
 * identifier holds a tenant name and a user separated by a marker, and that marker decides between
 * token verification and Base64-encoded password verification. Password logins go through the
 * cached login data and its lock flag, increase the lockout counter when they fail, and reset it
 * when they succeed. Tenant "-1" selects a sysadmin lookup in the main database.
 */
package com.renbelio.HFNReports;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.syratec.db.ODBCAccessFactory;
import com.syratec.foundation.login.HashUtils;
import com.syratec.foundation.login.LoginConfiguration;
import com.syratec.foundation.login.LoginData;
import com.syratec.foundation.login.LoginDataCache;
import com.syratec.foundation.login.LoginLockouts;
import com.syratec.foundation.util.IDConvertor;
import com.syratec.jwt.Algorithms;
import com.syratec.jwt.KeyProvider;
import com.syratec.jwt.MetadataProvider;
import com.syratec.phoenix.config.PhoenixConfiguration;
import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.sql.ResultSet;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Optional;

import javax.security.auth.login.LoginException;

import lombok.Value;

import org.apache.commons.lang3.StringUtils;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.restlet.security.SecretVerifier;

/**
 * Verifies access to the Reports APIs.
 *
 * Reports is accessible for sysadmin and domain admins only.
 */
public class ReportsGuard extends SecretVerifier {
  /**
   * These mirror Restlet Verifier's RESULT_VALID (4), RESULT_INVALID (-1) and RESULT_UNKNOWN (5),
   * which ChallengeAuthenticator interprets.
   */
  private static final int SUCCESS = 4;
  private static final int FAILURE = -1;
  private static final int UNKNOWN = 5;

  /**
   * Composite key for {@link LoginData} cache.
   */
  @Value
  private static final class UserKey {
    private final long domainId;
    private final String userId;
  }  
  
  /**
   * Entries expire after the configured interval and the cache holds at most the configured number
   * of entries.
   */
  private final LoginDataCache loginDataCache = new LoginDataCache(
	      Duration.of(
	    		  LoginConfiguration.LOGIN_DATA_CACHE_EXPIRATION_INTERVAL_IN_SECONDS,
	    		  ChronoUnit.SECONDS),
	      LoginConfiguration.LOGIN_DATA_CACHE_MAX_SIZE);
  
  private static LoggerI log = Log4jImp.getInstance();

  @Override
  public int verify(final Request request, final Response response) {
    final ChallengeResponse challengeResponse = request.getChallengeResponse();
    if (challengeResponse != null) {
      // A Bearer scheme carries a JWT that is verified directly;
      // any other scheme falls back to the identifier/secret check
      final String token = Optional.ofNullable(challengeResponse.getScheme())
          .map(ChallengeScheme::getTechnicalName)
          .filter(technicalName -> "Bearer".equalsIgnoreCase(technicalName))
          .map(ignoredName -> challengeResponse.getRawValue())
          .orElse(null);

      // A Bearer scheme with an empty raw value falls through to super.verify.
      if (StringUtils.isNotEmpty(token)) {
        return verifyToken(token);
      }
    }

    // SecretVerifier pulls the identifier and secret out of the challenge response and calls
    // verify(identifier, secret) below.
    return super.verify(request, response);
  }

  @Override
  public int verify(final String identifier, final char[] secretCharArray) {
    try {
      
      int type = 1; //tenant,token
      String secret = new String(secretCharArray);
	String tid= Thread.currentThread().getName();
      	log.debug("", new Object[0]);
	log.debug("%s - verify: %s ", new Object[] { tid, identifier});

      String lvTMP[];
      String tenantName = "";
      String email = "";

      // "tenantA;-;-userB" selects token mode. Otherwise "tenantA;;userB" selects password mode.
      // The limit of 2 keeps any further separators inside the user part.
      lvTMP = identifier.split(";-;-", 2);
      if (lvTMP == null || lvTMP.length != 2) {
        lvTMP = identifier.split(";;", 2);
        type = 2; //tenant,password

        //Decode Base64 secret
        Base64.Decoder decoder = Base64.getDecoder();
        // In password mode the secret arrives Base64-encoded. It is decoded into a String with the
        // platform default charset before the emptiness check.
        byte[] decodedByte = decoder.decode(secret);
        secret = new String(decodedByte);

      }
      if (lvTMP == null || lvTMP.length != 2) {
        throw new LoginException("Unexpected identifier string format");
      } else {
        tenantName = lvTMP[0];
        email = lvTMP[1];
      }
      if (email == null || email.isEmpty()) {
        throw new LoginException("Username is empty");
      }
      if (secret == null || secret.isEmpty()) {
        throw new LoginException("Password is empty");
      }

      // The literal tenant name "-1" means the sysadmin. It keeps tenantId at -1 and skips the
      // tenant lookup.
      final boolean sysadminTenant = "-1".equalsIgnoreCase(tenantName);
      long tenantId = -1;
      if (!sysadminTenant) { // try to get tenant id by tenant name
        tenantId = TenantDataCache.get().getTenantId(tenantName);
        // A tenant id of zero or below from the cache means the name is unknown.
        if (tenantId <= 0) {
          throw new LoginException("No such tenant");
        }
      }

      // Looked up for both modes, so a token login also needs the user to exist in the login data.
      final LoginData loginData = loginDataCache.getLoginData(tenantId, email);
      if (loginData == null) {
        throw new LoginException("No such user");
      }
	

      // Token mode has no lock check and no lockout counting; those apply only to the password
      // branch below.
      if (type == 1) {
        if (sysadminTenant) { //Not-implemented sysadmin token
          throw new LoginException("sysadmin user does not have tokens");
        }

        final int tokenVerificationResult = verifyToken(tenantName, email, secret);
        if (tokenVerificationResult == SUCCESS) {
          TenantContext.initializeAdminContext(tenantId);
        }
        return tokenVerificationResult;
      } else {

        // A locked user is rejected before the password is checked, so the counter does not grow
        // further.
        if (loginData.isLocked()) {
          throw new LoginException("User is locked");
        }

        final int result;
        if (sysadminTenant) {
          result = verifySysAdmin(email, secret);
        } else {
          result = verifyAdmin(tenantName, email, secret);
        }

        if (result == SUCCESS) {
          if (sysadminTenant) {
            TenantContext.initializeSysadminContext();
          } else {
            TenantContext.initializeAdminContext(tenantId);
          }

          // The cache entry is evicted only when there is a counter to reset. Otherwise the cached
          // data stays valid.
          if (loginData.getLockoutCounter() > 0) {
            resetLockoutsCounter(tenantId, email, loginData.getUserId());
          }

          return SUCCESS;
        }

        // Increase lockouts counter on a failed login
        if (result != UNKNOWN) {
          // UNKNOWN results do not count as failed attempts. Every other non-success result does.
          LoginLockouts.increaseLockoutsCounter(tenantId, loginData.getUserId());
        }

        return FAILURE;
      }
    } catch (final ResourceException e) {
      // propagate ResourceException
      throw e;
    } catch (final Exception e) {
      // Restlet sees the 500 as a ResourceException instead of a verification result.
      log.exception(e, "EXCEPTION in user verification", new Object[0]);
      throw new ResourceException(Status.SERVER_ERROR_INTERNAL);
    }
  }

  /**
   * A JWT that fails to decode or verify gives UNKNOWN, because JWTDecodeException is a
   * JWTVerificationException. Configuration, key lookup or parse failures give a 500.
   */
  private int verifyToken(final String token) {
    try {
      final DecodedJWT jwt = JWT.decode(token);

      final String issuer = PhoenixConfiguration.get().getIssuer();
      if (StringUtils.isBlank(issuer)) {
        throw new IllegalStateException("Issuer is empty");
      }

      // The key is chosen by the token's kid from the issuer's JWKS, and the algorithm comes from
      // the token's own alg header.
      final String jwksUri = MetadataProvider.getJwksUri(issuer);
      final PublicKey signingKey = KeyProvider.get(jwksUri, jwt.getKeyId());
      final Algorithm algorithm = Algorithms.create(jwt.getAlgorithm(), signingKey);

      // Allows 30 seconds of clock skew. The issuer must match exactly, the roles array must
      // contain DomainAdmin, and domainId must be present.
      JWT.require(algorithm)
        .acceptLeeway(30)
        .withIssuer(issuer)
        .withArrayClaim("roles", new String[] { "DomainAdmin" }) // specify allowed roles
        .withClaimPresence("domainId")
      .build()
      .verify(jwt);

      // The domainId claim is read as a string and parsed. A non-numeric value causes a
      // NumberFormatException, which becomes a 500.
      final String domainIdString = jwt.getClaim("domainId").asString();
      final Long domainId = Long.parseLong(domainIdString);
      final long tenantId = IDConvertor.getInstance().getSCCTenantId(domainId);
      TenantContext.initializeAdminContext(tenantId);

      return SUCCESS;
    } catch (final ResourceException e) {
      // propagate ResourceException
      throw e;
    } catch (final JWTVerificationException e) {
      log.exception(e, e.getMessage(), new Object[0]);
      return UNKNOWN;
    } catch (final Exception e) {
      log.exception(e, e.getMessage(), new Object[0]);
      throw new ResourceException(Status.SERVER_ERROR_INTERNAL);
    }
  }

  /**
   * Already-authorized credentials succeed at once. Otherwise a successful portal-token check
   * registers them through addUser before SUCCESS is returned.
   */
  public int verifyToken(final String tenantName, final String email, final String secret) {
    if (Five9Users.getInstance().authorizeUser(tenantName, email, secret)) {
      return SUCCESS;
    }

    log.debug("verify from VCC portal tenantName[%s] email[%s]", new Object[] { tenantName, email });
    if (Five9Users.getInstance().verifyPortalToken(tenantName, email, secret)) {
      Five9Users.getInstance().addUser(tenantName, email, secret);
      return SUCCESS;
    }

    return FAILURE;
  }

  /**
   * Verifies that a domain admin user is able to login to Reports.
   * 
   * @param tenantName Tenant Name
   * @param email User Email
   * @param secret User secret
   * @return verification result code
   * @throws Exception 
   */
  public int verifyAdmin(final String tenantName, final String email, final String secret) throws Exception {
    if (Five9Users.getInstance().authorizeUser(tenantName, email, secret)) {
      return SUCCESS;
    }

    // UNAUTHORIZED throws a 403, which verify re-throws. Any other non-success result returns its
    // own code, which verify maps to FAILURE after possibly counting a lockout.
    final PasswordValidationResult passwordValidationResult = Five9Users.getInstance().verifyPassword(tenantName, email, secret);
    if (passwordValidationResult == PasswordValidationResult.SUCCESS) {
      Five9Users.getInstance().addUser(tenantName, email, secret);
      return SUCCESS;
    }
    if (passwordValidationResult == PasswordValidationResult.UNAUTHORIZED) {	
    	log.warn("User is unauthorized: tenant[%s], user[%s]", new Object[] { tenantName, email });
      throw new ResourceException(Status.CLIENT_ERROR_FORBIDDEN);
    }
    return passwordValidationResult.getResult();
  }
  
  /**
   * The cache entry is evicted first so the next lookup reads the reset counter. Errors are only
   * logged, so a successful login stays successful.
   */
  public void resetLockoutsCounter(final long tenantId, final String email, final long userId) {
	    try {
	      // Evict cached login data
	      loginDataCache.evict(tenantId, email);
	      // Reset lockout counter
	      LoginLockouts.resetLockoutsCounter(tenantId, userId);
	    } catch (final Exception e) {
	      log.error(e.getMessage(), new Object[] { e });
	    }
	  }

  
  /**
   * Returns FAILURE for an empty password, for no matching user, for a database error, for a blank
   * hash or for a hash-check error.
   */
  public int verifySysAdmin(final String user, final String passwordToCheck) {
	    log.debug("verifySysAdmin: Verifying verifySysAdmin in DB for identifier[%s]...", new Object[] { user });

	    if (passwordToCheck == null || passwordToCheck.isEmpty()) {
	      return FAILURE;
	    }

	    String passwordHash = null;
	    // Matches only users with no tenant or tenant -1 who are not deleted. Only the first row
	    // is read.
	    try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {
	      odbcAccess.CreatePrepareStatement(
	    		  "SELECT user_credentials.password_hash FROM users JOIN user_credentials"
	    	        + " ON users.id = user_credentials.user_id WHERE users.email = ? AND (users.tenantId IS NULL OR users.tenantId = -1)"
	    	        + " AND users.deletionTime = 0");

	      odbcAccess.SetField(1, user);

	      final ResultSet r = odbcAccess.Select();

	      if (r.next()) {
	        passwordHash = r.getString("password_hash");
	      }
	    } catch (final Exception e) {
	    	log.exception(e, "EXCEPTION", new Object[0]);
	    }

	    final boolean hasPasswordHash = passwordHash != null && !passwordHash.isEmpty();
	    try {
	      if (hasPasswordHash && HashUtils.verifyPassword(passwordHash, passwordToCheck)) {
	        return SUCCESS;
	      } else {
	        return FAILURE;
	      }
	    } catch (final GeneralSecurityException e) {
	      log.exception(e, "verifyUser: Exception for identifier[%s]", new Object[] { user });
	      return FAILURE;
	    }
	  }
}
