package signin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;

/**
 * Local stand-in for the sign-in (OpenID Connect) issuer of the reports' JWT login, which can't be had here. It
 * holds one RSA public key (key id = its name) and serves what ReportsGuard reads from an issuer:
 * {issuer}/.well-known/openid-configuration (issuer, jwks_uri) and the JWKS at {issuer}/jwks. The issuer is
 * http://localhost:{port}; vcc_main.vcc_config com.syratec.auth.phoenix.issuer names it (8981 in the seed).
 * Tokens are signed with the matching private key by whoever holds it (the tests, or by hand from the key store).
 *
 * By hand: java -cp target/classes signin.SignInIssuer keyStore.p12 storePassword alias [port]
 */
public class SignInIssuer {

	private final HttpServer server;

	public SignInIssuer(int port, String keyId, RSAPublicKey key) throws IOException {
		String issuer = "http://localhost:" + port;
		String configuration = "{\"issuer\":\"" + issuer + "\",\"jwks_uri\":\"" + issuer + "/jwks\"}";
		String jwks = "{\"keys\":[{\"kty\":\"RSA\",\"use\":\"sig\",\"alg\":\"RS256\",\"kid\":\"" + keyId
				+ "\",\"n\":\"" + base64Url(key.getModulus()) + "\",\"e\":\"" + base64Url(key.getPublicExponent()) + "\"}]}";
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/.well-known/openid-configuration", exchange -> answer(exchange, configuration));
		server.createContext("/jwks", exchange -> answer(exchange, jwks));
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** Only the exact path, and only GET; anything else is 404 / 405. */
	private static void answer(HttpExchange exchange, String json) throws IOException {
		int status = !exchange.getRequestURI().getPath().equals(exchange.getHttpContext().getPath()) ? 404
				: !"GET".equals(exchange.getRequestMethod()) ? 405 : 200;
		byte[] body = status == 200 ? json.getBytes(StandardCharsets.UTF_8) : new byte[0];
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Unsigned big-endian bytes, base64url without padding (RFC 7518 6.3.1). */
	private static String base64Url(BigInteger value) {
		byte[] bytes = value.toByteArray();
		if (bytes.length > 1 && bytes[0] == 0) {
			bytes = Arrays.copyOfRange(bytes, 1, bytes.length);
		}
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("usage: SignInIssuer keyStore storePassword alias [port]");
			System.exit(2);
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(args[0])) {
			keyStore.load(in, args[1].toCharArray());
		}
		int port = args.length > 3 ? Integer.parseInt(args[3]) : 8981;
		new SignInIssuer(port, args[2], (RSAPublicKey) keyStore.getCertificate(args[2]).getPublicKey()).start();
		System.out.println("Sign-in issuer http://localhost:" + port + " serving key " + args[2]);
	}
}
