/*
 * Checks two more ways into the reports: a Basic header whose password is a portal launch id, and
 * an RSA-signed JWT sent as a Bearer token. portalToken() and bearer() build the header values,
 * and ReportsIT.get() sends them to one report URL. The JWT test first starts a SignInIssuer on
 * port 8981 with its key id and public key. It stops the issuer in finally so the port is freed
 * even when an assertion fails.
 */
package com.renbelio.HFNReports;

import static com.renbelio.HFNReports.ReportsIT.get;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.time.Instant;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import signin.SignInIssuer;

/**
 * The reports' other logins (ReportsGuard): the portal token ("tenant;-;-email", password = the portal's launch
 * id; db/16_reports_solr_logins.sql seeds launch 1600 of reportsadmin) and the JWT (Bearer) of the sign-in issuer
 * that vcc_main.vcc_config names (http://localhost:8981: the stand-in stubs/signin/SignInIssuer, started here).
 */
class ReportsLoginIT {

	static final String REPORT = "/SCIMAdminReports/1?reportId=8&filterReportDateRangeStart=1699920000"
			+ "&filterReportDateRangeEnd=1700006399&timezone=UTC";

	/**
	 * Unlike ReportsIT.basic, the password is not Base64-encoded first; the launch id goes in as
	 * plain text.
	 */
	static String portalToken(String user, String launchId) {
		return "Basic " + Base64.getEncoder().encodeToString((user + ":" + launchId).getBytes(StandardCharsets.UTF_8));
	}

	static String bearer(KeyPair key, String... roles) {
		// The key id must match the one the issuer was started with. domainId is the string "1",
		// and the token expires 300 seconds after it is made.
		return "Bearer " + JWT.create().withKeyId("issuer-key").withIssuer("http://localhost:8981")
				.withArrayClaim("roles", roles).withClaim("domainId", "1").withExpiresAt(Instant.now().plusSeconds(300))
				.sign(Algorithm.RSA256((RSAPublicKey) key.getPublic(), (RSAPrivateKey) key.getPrivate()));
	}

	@Test
	void portalTokenIsTheLaunchId() throws Exception {
		// Only launch 1600 is accepted, so a neighbouring id like 1601 must fail with 401.
		assertEquals(401, get(REPORT, portalToken("testdomain;-;-reportsadmin@example.com", "1601")).statusCode());
		assertEquals(200, get(REPORT, portalToken("testdomain;-;-reportsadmin@example.com", "1600")).statusCode());
	}

	@Test
	void jwtOfTheIssuerWithTheDomainAdminRole() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair issuerKey = generator.generateKeyPair();
		SignInIssuer issuer = new SignInIssuer(8981, "issuer-key", (RSAPublicKey) issuerKey.getPublic());
		issuer.start();
		try {
			assertEquals(200, get(REPORT, bearer(issuerKey, "DomainAdmin")).statusCode());
			// Changing "/1?" to "/2?" switches the report's tenant; the token is still for domain
			// 1, so the answer is 403, not 401.
			assertEquals(403, get(REPORT.replace("/1?", "/2?"), bearer(issuerKey, "DomainAdmin")).statusCode());
			// A token without the DomainAdmin role is refused as unauthenticated (401), not as out
			// of scope.
			assertEquals(401, get(REPORT, bearer(issuerKey, "DomainSupervisor")).statusCode());
			// A new key pair signs with a key the issuer does not publish, so the signature check
			// fails with 401.
			assertEquals(401, get(REPORT, bearer(generator.generateKeyPair(), "DomainAdmin")).statusCode());
		} finally {
			issuer.stop();
		}
	}
}
