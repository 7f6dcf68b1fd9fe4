package com.renbelio.adminconsole;

import static com.renbelio.adminconsole.TenantsIT.SYSADMIN;
import static com.renbelio.adminconsole.TenantsIT.send;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.syratec.adminconsole.email.MailValidatorManager;

import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.EwsServer;
import standin.TokenService;

/**
 * Email account verification over HTTP (POST .../verifyEmail) against peers started here: GreenMail for IMAP,
 * IMAPS, POP3, POP3S and SMTP (its TLS certificate is the one Jetty trusts, see the pom), the EWS stand-in for
 * both Exchange validators (web.xml: inbound through ews-java-api, outbound through the other client) and the
 * token-service stand-in that answers the admin console's OAuth2 refresh requests on RabbitMQ.
 */
class VerifyEmailIT {

	private static final String PATH = "/tenants/testdomain/profiles/Mailbox/verifyEmail";
	private static final String PASSWORD = "Mail-Pass1";
	private static final String ACCESS_TOKEN = "it-access-token";
	private static final String EWS_URL = "http://localhost:8481/EWS/Exchange.asmx";

	private static GreenMail greenMail;
	private static EwsServer ews;
	private static TokenService tokenService;

	@BeforeAll
	static void startPeers() throws Exception {
		greenMail = new GreenMail(ServerSetupTest.ALL);
		greenMail.start();
		greenMail.setUser("agent@localhost", "agent@localhost", PASSWORD);
		// GreenMail checks an XOAUTH2 access token as the user's password
		greenMail.setUser("oauth.user@localhost", "oauth.user@localhost", ACCESS_TOKEN);
		ews = new EwsServer(8481, "exchange.agent@localhost", PASSWORD);
		ews.start();
		tokenService = new TokenService(OAuth2RoutesIT.DB, "root", "", null);
		tokenService.start();
		OAuth2RoutesIT.storeTokenSecrets(1400, ACCESS_TOKEN, "it-refresh-token");
	}

	@AfterAll
	static void stopPeers() {
		tokenService.stop();
		ews.stop();
		greenMail.stop();
	}

	private static JSONObject verify(JSONObject account) throws Exception {
		// the admin console reads the account from the name of the posted form field
		HttpResponse<String> response = send("POST", PATH, SYSADMIN, account.toString(), "");
		assertEquals(200, response.statusCode(), response.body());
		return new JSONObject(response.body());
	}

	private static JSONObject inbound(int type, String host, int port, String username, String password) {
		return new JSONObject().put("emailAccountType", type).put("incomingHost", host).put("incomingPort", port)
				.put("incomingUsername", username).put("incomingPassword", password);
	}

	private static JSONObject outbound(int type, String host, int port, String username, String password) {
		return new JSONObject().put("emailMode", 1).put("emailAccountType", type).put("outgoingHost", host)
				.put("outgoingPort", port).put("outgoingUsername", username).put("outgoingPassword", password);
	}

	private static void assertAnswer(int status, String message, JSONObject answer) {
		assertEquals(status, answer.getInt("Status"), answer.toString());
		assertEquals(message, answer.getString("errorMsg"));
	}

	@Test
	void verifiesInboundAccountOfEachType() throws Exception {
		// IMAP, POP3, IMAPS, POP3S, and Exchange webmail (IMAPS)
		int[][] typesAndPorts = {{1, 3143}, {2, 3110}, {3, 3993}, {4, 3995}, {5, 3993}};
		for (int[] typeAndPort : typesAndPorts) {
			assertAnswer(1, "Connection successful for Inbound email settings.",
					verify(inbound(typeAndPort[0], "localhost", typeAndPort[1], "agent@localhost", PASSWORD)));
		}
		assertAnswer(52, MailValidatorManager.AUTH_FAIL_MSG, verify(inbound(1, "localhost", 3143, "agent@localhost", "wrong")));
		assertAnswer(52, MailValidatorManager.AUTH_FAIL_MSG_POP3, verify(inbound(2, "localhost", 3110, "agent@localhost", "wrong")));
	}

	@Test
	void verifiesSmtpAccount() throws Exception {
		assertAnswer(1, "Connection successful for Outbound email settings.",
				verify(outbound(1, "localhost", 3465, "agent@localhost", PASSWORD)));
		assertAnswer(52, MailValidatorManager.AUTH_FAIL_MSG, verify(outbound(1, "localhost", 3465, "agent@localhost", "wrong")));
		// plain SMTP without STARTTLS: the password is not sent unencrypted, so the check fails
		assertEquals(52, verify(outbound(1, "localhost", 3025, "agent@localhost", PASSWORD)).getInt("Status"));
	}

	@Test
	void verifiesExchangeAccountThroughBothValidators() throws Exception {
		assertAnswer(1, "Connection successful for Inbound Exchange email settings.",
				verify(inbound(8, EWS_URL, 0, "exchange.agent@localhost", PASSWORD)));
		assertAnswer(52, MailValidatorManager.AUTH_FAIL_MSG, verify(inbound(8, EWS_URL, 0, "exchange.agent@localhost", "wrong")));
		assertAnswer(1, "Connection successful for Outbound Exchange email settings.",
				verify(outbound(8, EWS_URL, 0, "exchange.agent@localhost", PASSWORD)));
		assertAnswer(52, MailValidatorManager.AUTH_FAIL_MSG, verify(outbound(8, EWS_URL, 0, "exchange.agent@localhost", "wrong")));
	}

	@Test
	void verifiesOAuth2AccountWithRefreshedToken() throws Exception {
		assertAnswer(1, "Connection successful for Inbound email settings.",
				verify(inbound(1, "localhost", 3143, null, null).put("incomingTokenId", 1400)));
		// no such token: the token service refuses the refresh and nothing is tried
		assertAnswer(52, MailValidatorManager.TOKEN_REFRESH_FAILURE_MSG,
				verify(inbound(1, "localhost", 3143, null, null).put("incomingTokenId", 1499)));
	}
}
