/*
 * Local stand-in for the backend token service, a server outside this program. It answers the admin
 * console's OAuth2 token refresh requests (TokenManager) on the message bus: requests come on
 * Five9.SCCAdminRequests, answers go to Five9.SCCAdminResponses. A refresh succeeds for a token that
 * exists in oauth_tokens for the tenant and whose access and refresh tokens read back from the tenant's
 * vault; it fails for any other. There is no OAuth2 provider here to exchange the refresh token with, so
 * the stored access token is kept (as while it is still valid).
 *
 *   java -cp ... standin.TokenService <jdbcUrl> <dbUser> <dbPassword> [<messageBusPath>]
 *
 * The vault needs the key store settings VAULT_KEYSTORE / VAULT_KEYSTORE_PASSWORD (README).
 */
package standin;

import com.re.common.ODBCAccess;
import com.syratec.db.vault.CustomerVault;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.LinkedBlockingQueue;

import org.core.kernel.BrCastNonDurables;
import org.core.kernel.MessageBusDriver;
import org.json.JSONObject;

public final class TokenService {

	private static final String REQUESTS_TOPIC_NAME = "Five9.SCCAdminRequests";
	private static final String RESPONSES_TOPIC_NAME = "Five9.SCCAdminResponses";
	private static final int SCC_ADMIN_TOKEN_REFRESH_REQUEST = 70000;
	private static final int SCC_ADMIN_TOKEN_REFRESH_RESPONSE = 70001;
	private static final int RPC_EVENTS = 10005;

	private final String jdbcUrl;
	private final String dbUser;
	private final String dbPassword;
	private final BrCastNonDurables messageBus;
	private final LinkedBlockingQueue<byte[]> requests = new LinkedBlockingQueue<>();
	private final Thread worker = new Thread(this::serve, "token-service");
	private String consumerTag;

	public TokenService(String jdbcUrl, String dbUser, String dbPassword, String messageBusPath) {
		this.jdbcUrl = jdbcUrl;
		this.dbUser = dbUser;
		this.dbPassword = dbPassword;
		this.messageBus = new MessageBusDriver(messageBusPath).PubSub().Broadcast().NonDurables();
	}

	public static void main(String[] args) {
		if (args.length < 3) {
			System.err.println("usage: standin.TokenService <jdbcUrl> <dbUser> <dbPassword> [<messageBusPath>]");
			System.exit(2);
		}
		new TokenService(args[0], args[1], args[2], args.length > 3 ? args[3] : null).start();
		System.out.println("token service: answering on " + RESPONSES_TOPIC_NAME);
	}

	public void start() {
		consumerTag = messageBus.startPush(REQUESTS_TOPIC_NAME, requests);
		worker.start();
	}

	public void stop() {
		worker.interrupt();
		messageBus.stopPush(consumerTag);
	}

	private void serve() {
		while (!Thread.currentThread().isInterrupted()) {
			try {
				JSONObject request = new JSONObject(new String(requests.take(), StandardCharsets.US_ASCII));
				if (request.getJSONObject("header").optInt("msgType") != SCC_ADMIN_TOKEN_REFRESH_REQUEST) {
					continue;
				}
				JSONObject body = request.getJSONObject("body");
				boolean refreshed = refresh(body.getLong("tenantId"), body.getLong("tokenId"));

				JSONObject message = new JSONObject()
						.put("context", new JSONObject().put("eventId", RPC_EVENTS).put("messageId", SCC_ADMIN_TOKEN_REFRESH_RESPONSE))
						.put("payLoad", new JSONObject().put("requestId", body.getString("requestId")).put("result", refreshed));
				String response = new JSONObject().put("message", message.toString()).toString();
				messageBus.basicSend(RESPONSES_TOPIC_NAME, response.getBytes(StandardCharsets.UTF_8));
			} catch (InterruptedException e) {
				return;
			} catch (Exception e) {
				System.err.println("token service: request dropped: " + e);
			}
		}
	}

	private boolean refresh(long tenantId, long tokenId) {
		try (Connection connection = DriverManager.getConnection(jdbcUrl, dbUser, dbPassword);
				PreparedStatement statement = connection.prepareStatement(
						"SELECT access_token_vault_id, refresh_token_vault_id FROM oauth_tokens WHERE tenant_id = ? AND id = ?")) {
			statement.setLong(1, tenantId);
			statement.setLong(2, tokenId);
			long accessVaultId;
			long refreshVaultId;
			try (ResultSet row = statement.executeQuery()) {
				if (!row.next()) {
					return false;
				}
				accessVaultId = row.getLong(1);
				refreshVaultId = row.getLong(2);
			}
			CustomerVault vault = new CustomerVault(tenantId, new ODBCAccess(connection));
			return accessVaultId > 0 && refreshVaultId > 0
					&& !vault.getSecret(accessVaultId).isEmpty() && !vault.getSecret(refreshVaultId).isEmpty();
		} catch (Exception e) {
			System.err.println("token service: token " + tokenId + " of tenant " + tenantId + " not refreshed: " + e);
			return false;
		}
	}
}
