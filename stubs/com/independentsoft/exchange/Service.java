/*
 * Local stand-in for the commercial Exchange Web Services client (com.independentsoft.exchange),
 * which no registry serves. Only the calls this project makes; it speaks EWS SOAP over HTTPS.
 */
package com.independentsoft.exchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An EWS endpoint with its credentials: a password (HTTP Basic) or an OAuth token (Bearer).
 * The url may also be a bare host name, which means https://host/EWS/Exchange.asmx.
 */
public class Service {

    private static final Pattern RESPONSE_CODE = Pattern.compile("<(?:\\w+:)?ResponseCode>([^<]*)<");

    private final String url;
    private String username;
    private String password;
    private OAuthToken oAuthToken;
    private RequestServerVersion requestServerVersion = RequestServerVersion.EXCHANGE_2010_SP2;
    private long connectTimeout;
    private long readTimeout;

    public Service(String url) {
        this.url = url.startsWith("http://") || url.startsWith("https://") ? url : "https://" + url + "/EWS/Exchange.asmx";
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setOAuthToken(OAuthToken oAuthToken) {
        this.oAuthToken = oAuthToken;
    }

    public void setRequestServerVersion(RequestServerVersion requestServerVersion) {
        this.requestServerVersion = requestServerVersion;
    }

    public void setConnectTimeout(long connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setReadTimeout(long readTimeout) {
        this.readTimeout = readTimeout;
    }

    /**
     * Reads the folder (GetFolder, ids only); throws when the server does not answer 200 or
     * answers an EWS error.
     */
    public void getFolder(StandardFolder folder) throws ServiceException {
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\""
                + " xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\">"
                + "<soap:Header><t:RequestServerVersion Version=\"" + requestServerVersion.getValue() + "\"/></soap:Header>"
                + "<soap:Body><m:GetFolder><m:FolderShape><t:BaseShape>IdOnly</t:BaseShape></m:FolderShape>"
                + "<m:FolderIds><t:DistinguishedFolderId Id=\"" + folder.getDistinguishedId() + "\"/></m:FolderIds>"
                + "</m:GetFolder></soap:Body></soap:Envelope>";
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout((int) Math.min(connectTimeout, Integer.MAX_VALUE));
            connection.setReadTimeout((int) Math.min(readTimeout, Integer.MAX_VALUE));
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            if (oAuthToken != null) {
                connection.setRequestProperty("Authorization", "Bearer " + oAuthToken.getAccessToken());
            } else {
                String credentials = username + ":" + password;
                connection.setRequestProperty("Authorization",
                        "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new ServiceException("EWS answered HTTP " + status, String.valueOf(status), null);
            }
            String answer = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            Matcher code = RESPONSE_CODE.matcher(answer);
            if (code.find() && !"NoError".equals(code.group(1))) {
                throw new ServiceException("EWS answered " + code.group(1), code.group(1), null);
            }
        } catch (IOException e) {
            throw new ServiceException(e.getMessage(), null, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
