/*
 * Local stand-in for an Exchange server's Exchange Web Services endpoint (EWS), a server that can't be had
 * here. It serves one mailbox, given with its password, over plain HTTP at /EWS/Exchange.asmx, and answers
 * the one request the admin console's Exchange validators send (ews-java-api and the
 * com.independentsoft.exchange client both ask GetFolder for the inbox, ids only). HTTP Basic with that
 * mailbox and password is accepted, and so is an OAuth2 bearer token equal to the password; anything else
 * gets 401 with a Basic challenge.
 *
 *   java -cp ... standin.EwsServer <port> <mailbox> <password>
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EwsServer {

	private static final Pattern GET_FOLDER = Pattern.compile(
			"<(?:\\w+:)?GetFolder[\\s>].*<(?:\\w+:)?DistinguishedFolderId\\s+Id=\"(\\w+)\"", Pattern.DOTALL);

	private final String mailbox;
	private final String password;
	private final HttpServer server;

	public EwsServer(int port, String mailbox, String password) throws IOException {
		this.mailbox = mailbox;
		this.password = password;
		this.server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/EWS/Exchange.asmx", this::handle);
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 3) {
			System.err.println("usage: standin.EwsServer <port> <mailbox> <password>");
			System.exit(2);
		}
		new EwsServer(Integer.parseInt(args[0]), args[1], args[2]).start();
		System.out.println("EWS stand-in: http://localhost:" + args[0] + "/EWS/Exchange.asmx for " + args[1]);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private boolean authorized(String authorization) {
		if (authorization == null) {
			return false;
		}
		if (authorization.startsWith("Bearer ")) {
			return authorization.substring(7).equals(password);
		}
		if (authorization.startsWith("Basic ")) {
			String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
			return credentials.equals(mailbox + ":" + password);
		}
		return false;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"EWS\"");
			answer(exchange, 401, "");
			return;
		}
		Matcher getFolder = GET_FOLDER.matcher(request);
		if (!"POST".equals(exchange.getRequestMethod()) || !getFolder.find()) {
			answer(exchange, 500, envelope("<soap:Fault><faultcode>soap:Client</faultcode>"
					+ "<faultstring>The request is not supported.</faultstring></soap:Fault>"));
			return;
		}
		String folder = getFolder.group(1);
		String message;
		// Only the inbox is found here, while a real Exchange server also resolves the other
		// distinguished folders of a mailbox, such as calendar or drafts.
		if ("inbox".equals(folder)) {
			String folderId = Base64.getEncoder().encodeToString((mailbox + "/" + folder).getBytes(StandardCharsets.UTF_8));
			message = "<m:GetFolderResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode>"
					+ "<m:Folders><t:Folder><t:FolderId Id=\"" + folderId + "\" ChangeKey=\"AQAAAA==\"/></t:Folder></m:Folders>"
					+ "</m:GetFolderResponseMessage>";
		} else {
			message = "<m:GetFolderResponseMessage ResponseClass=\"Error\">"
					+ "<m:MessageText>The specified folder could not be found in the store.</m:MessageText>"
					+ "<m:ResponseCode>ErrorFolderNotFound</m:ResponseCode><m:DescriptiveLinkKey>0</m:DescriptiveLinkKey>"
					+ "</m:GetFolderResponseMessage>";
		}
		answer(exchange, 200, envelope("<m:GetFolderResponse><m:ResponseMessages>" + message
				+ "</m:ResponseMessages></m:GetFolderResponse>"));
	}

	private static String envelope(String body) {
		// This header always names Exchange2010_SP2, whatever version the request asks for, where
		// a real server reports its own.
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\""
				+ " xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">"
				+ "<soap:Header><t:ServerVersionInfo MajorVersion=\"14\" MinorVersion=\"3\" MajorBuildNumber=\"123\""
				+ " MinorBuildNumber=\"3\" Version=\"Exchange2010_SP2\"/></soap:Header>"
				+ "<soap:Body>" + body + "</soap:Body></soap:Envelope>";
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
