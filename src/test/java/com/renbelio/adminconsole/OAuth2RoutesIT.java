/*
 * Checks the mail server, OAuth2 token and authorization-state routes of testdomain's Mailbox
 * profile as sysadmin, against seeded rows. Two helpers write to SCC main directly. update runs a
 * single statement. storeTokenSecrets stores a token's secrets in tenant 1's vault through
 * CustomerVault and writes their vault ids onto the token row. The delete test builds its own
 * token and mail account with these helpers. It then checks that the route removes the token and
 * its secrets and clears only the account link that pointed at that token.
 */
package com.renbelio.adminconsole;

import static com.renbelio.adminconsole.TenantsIT.SYSADMIN;
import static com.renbelio.adminconsole.TenantsIT.ok;
import static com.renbelio.adminconsole.TenantsIT.row;
import static com.renbelio.adminconsole.TenantsIT.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.re.common.ODBCAccess;
import com.syratec.db.vault.CustomerVault;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The OAuth2 mail routes over HTTP: mail servers, tokens and authorization states of db/14_mail_oauth.sql.
 */
class OAuth2RoutesIT {

	/**
	 * The field is package-private so that other tests can reuse it. Unlike the URL in row, this
	 * one carries the scrollTolerantForwardOnly option.
	 */
	static final String DB = "jdbc:mysql://127.0.0.1:3306/scc_main?scrollTolerantForwardOnly=true";
	private static final String PROFILE = "/tenants/testdomain/profiles/Mailbox";

	/**
	 * Binds args to the ? marks in order and ignores the update count.
	 */
	static void update(String sql, Object... args) throws Exception {
		try (Connection c = DriverManager.getConnection(DB, "root", ""); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			ps.executeUpdate();
		}
	}

	/** Stores a token's access and refresh tokens in testdomain's vault (the project's vault code) and links them to the token. */
	static void storeTokenSecrets(long tokenId, String accessToken, String refreshToken) throws Exception {
		try (Connection c = DriverManager.getConnection(DB, "root", "")) {
			// Opens tenant 1's vault over this connection and makes sure key mk1 exists before any
			// secret is added.
			CustomerVault vault = new CustomerVault(1, new ODBCAccess(c));
			vault.ensureKeyExists("mk1");
			long accessId = vault.addNewSecret(accessToken);
			long refreshId = vault.addNewSecret(refreshToken);
			// update opens a connection of its own to write the two vault ids onto the token row.
			update("UPDATE oauth_tokens SET access_token_vault_id = ?, refresh_token_vault_id = ? WHERE tenant_id = 1 AND id = ?",
					accessId, refreshId, tokenId);
		}
	}

	/**
	 * Collects each server's name in the order of the array.
	 */
	private static List<String> names(JSONArray servers) {
		List<String> names = new ArrayList<>();
		servers.forEach(s -> names.add(((JSONObject) s).getString("name")));
		return names;
	}

	@Test
	void listsMailServersOfTenant() throws Exception {
		JSONArray servers = ok("GET", "/tenants/testdomain/mailServers").getJSONArray("array");
		// The names are sorted so the check does not depend on the order the route returns.
		assertEquals(List.of("Local Exchange", "Local mail"), names(servers).stream().sorted().toList());
		// Finds Local mail by its position in the unsorted name list.
		JSONObject shared = servers.getJSONObject(names(servers).indexOf("Local mail"));
		JSONObject imap = shared.getJSONArray("protocols").getJSONObject(0);
		assertEquals("IMAP", imap.getString("protocolType"));
		JSONArray authentications = imap.getJSONArray("authenticationConfigurations");
		// the latest active message of basic authentication
		assertEquals("WARNING", authentications.getJSONObject(0).getJSONObject("deprecationMessage").getString("messageSeverity"));
		assertEquals(1400, authentications.getJSONObject(1).getLong("clientProfileId"));
		// another tenant sees the shared server only
		assertEquals(List.of("Local mail"), names(ok("GET", "/tenants/othertenant/mailServers").getJSONArray("array")));
	}

	@Test
	void listsTokensOfProfile() throws Exception {
		JSONObject token = ok("GET", PROFILE + "/tokens").getJSONArray("array").getJSONObject(0);
		assertEquals("1400", token.getString("id"));
		assertEquals("oauth.user@localhost", token.getString("email"));
	}

	@Test
	void createsAuthorizationState() throws Exception {
		// The JSON text is passed as one form key with an empty value, so send posts it as
		// {"clientProfileId":1400} followed by "=".
		String url = ok("POST", PROFILE + "/authorizationStates", "{\"clientProfileId\":1400}", "").getJSONArray("array").getString(0);
		assertTrue(url.startsWith("https://login.mail.example/oauth2/authorize?response_type=code&client_id=local-mail-client"
				+ "&redirect_uri=http%3A%2F%2Flocalhost%3A8080%2Fadminconsole%2Foauth2%2Fcallback&state="), url);
		// Takes everything after "&state=", which is 7 characters long, and URL-decodes it to
		// match state_value.
		String state = URLDecoder.decode(url.substring(url.indexOf("&state=") + 7), StandardCharsets.UTF_8);
		assertEquals(Arrays.asList(1L, 1400L, 1), row("SELECT tenant_id, profile_id, active FROM oauth_authorization_states WHERE state_value = ?", state));
		// a client profile of no mail server
		assertEquals(1000, new JSONObject(send("POST", PROFILE + "/authorizationStates", SYSADMIN, "{\"clientProfileId\":1499}", "").body()).getInt("Status"));
	}

	@Test
	void deletesTokenWithItsSecrets() throws Exception {
		// Token 1401 is inserted with a fixed id, so this insert needs no row 1401 to exist yet;
		// the delete below removes it again.
		update("INSERT INTO oauth_tokens (id, tenant_id, profile_id, creation_time, client_profile_id, email) VALUES (1401, 1, 1400, NOW(), 1400, 'old@localhost')");
		storeTokenSecrets(1401, "old-access", "old-refresh");
		// Keeps the vault ids so the check after the delete can look the secrets up.
		List<Object> vaultIds = row("SELECT access_token_vault_id, refresh_token_vault_id FROM oauth_tokens WHERE id = 1401");
		// The account uses token 1401 for incoming mail and seeded token 1400 for outgoing mail,
		// so only its incoming link refers to the deleted token.
		update("INSERT INTO mailaccounts (id, tenantId, profileId, incomingTokenId, outgoingTokenId) VALUES ('mailaccount-1401', 1, 1400, 1401, 1400)");

		ok("DELETE", PROFILE + "/tokens/1401");
		assertEquals(List.of(0L), row("SELECT COUNT(*) FROM oauth_tokens WHERE id = 1401"));
		assertEquals(List.of(0L), row("SELECT COUNT(*) FROM secret_vault WHERE id IN (?, ?)", vaultIds.get(0), vaultIds.get(1)));
		// Arrays.asList accepts the expected null, which List.of would reject. row returns only
		// the first account of profile 1400.
		assertEquals(Arrays.asList(null, 1400L), row("SELECT incomingTokenId, outgoingTokenId FROM mailaccounts WHERE profileId = 1400"));
		// Deleting the same token again answers Status 1000.
		assertEquals(1000, new JSONObject(send("DELETE", PROFILE + "/tokens/1401", SYSADMIN).body()).getInt("Status"));
	}
}
