/*
 * Turns a parameter map into an AuthTokenProvider that gets tokens by an OAuth2 client-credentials
 * POST and caches them. create() checks the parameters and builds the token URL once. Each
 * provider then fetches lazily inside getToken() and keeps the token and its expiry in its own
 * fields. Providers are inner instances, so each sends the factory's serviceName as User-Agent,
 * and all of them share one static OkHttpClient.
 */
package com.syratec.service.client.auth.ser2cloudser;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syratec.service.client.auth.AuthTokenProvider;

import java.io.IOException;
import java.util.Map;

import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Creates token providers for calls from this service to cloud services: an OAuth2
 * client-credentials grant against {cloudAuthHostname}/oauth2/token, the client authenticated with
 * HTTP Basic. The token is fetched on first use and again once it has expired.
 */
public class ServiceToCloudServiceAuthTokenProviderFactory {
    private static final Logger LOGGER = LogManager.getLogger(ServiceToCloudServiceAuthTokenProviderFactory.class);
    /**
     * One client for every provider, so all token requests share OkHttp's connection pool.
     */
    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient();
    /** A token is renewed this long before the expiry its issuer gave. */
    private static final long EXPIRY_MARGIN_MS = 30_000;

    private final String serviceName;

    public ServiceToCloudServiceAuthTokenProviderFactory(String serviceName) {
        this.serviceName = serviceName;
    }

    /**
     * Keys: clientId, clientSecret, cloudAuthHostname (a host name or a base URL; https when no
     * scheme is given), cloudAuthHttpClient (only OKHTTP exists).
     */
    public AuthTokenProvider create(Map<String, String> params) {
        final String clientId = params.get("clientId");
        final String clientSecret = params.get("clientSecret");
        String authHost = params.get("cloudAuthHostname");
        // clientSecret is not checked here; only the id and the host must be non-empty.
        if (clientId == null || clientId.isEmpty() || authHost == null || authHost.isEmpty()) {
            throw new IllegalArgumentException("clientId and cloudAuthHostname are required");
        }
        if (!authHost.contains("://")) {
            authHost = "https://" + authHost;
        }
        final HttpUrl tokenUrl = HttpUrl.get(authHost).newBuilder().addPathSegments("oauth2/token").build();
        // Credentials.basic encodes id and secret into a complete "Basic ..." header value,
        // computed once per provider.
        return new ClientCredentialsTokenProvider(tokenUrl, Credentials.basic(clientId, String.valueOf(clientSecret)));
    }

    private final class ClientCredentialsTokenProvider implements AuthTokenProvider {
        private final HttpUrl tokenUrl;
        private final String clientCredentials;
        /**
         * Both fields are read and written only inside the synchronized getToken(); a null token
         * means nothing has been fetched yet.
         */
        private String token;
        private long expiresAt;

        ClientCredentialsTokenProvider(HttpUrl tokenUrl, String clientCredentials) {
            this.tokenUrl = tokenUrl;
            this.clientCredentials = clientCredentials;
        }

        @Override
        public synchronized String getToken() throws IOException {
            // While one caller fetches under the lock, the others wait and then find the new token
            // instead of fetching again.
            if (token == null || System.currentTimeMillis() >= expiresAt) {
                LOGGER.debug("Requesting cloud access token for {} from {}", serviceName, tokenUrl);
                final Request request = new Request.Builder().url(tokenUrl)
                        .header("Authorization", clientCredentials)
                        .header("User-Agent", serviceName)
                        .post(new FormBody.Builder().add("grant_type", "client_credentials").build())
                        .build();
                // try-with-resources closes the response; token and expiresAt are assigned only in
                // the last two lines, so when anything before them throws, both keep their old
                // values and the next call tries again.
                try (Response response = HTTP_CLIENT.newCall(request).execute()) {
                    if (!response.isSuccessful() || response.body() == null) {
                        throw new IOException("Token request to " + tokenUrl + " failed with HTTP " + response.code());
                    }
                    final JsonObject reply = JsonParser.parseString(response.body().string()).getAsJsonObject();
                    if (!reply.has("access_token")) {
                        throw new IOException("Token reply from " + tokenUrl + " has no access_token");
                    }
                    // expires_in is in seconds. For 3600 this gives 3_600_000 ms, minus the 30_000
                    // margin, so the token is renewed 3_570_000 ms after this fetch. A missing
                    // expires_in, or one of 30 or less, leaves expiresAt at now, and the next call
                    // fetches again.
                    final long expiresInMs = reply.has("expires_in") ? reply.get("expires_in").getAsLong() * 1000 : 0;
                    token = reply.get("access_token").getAsString();
                    expiresAt = System.currentTimeMillis() + Math.max(expiresInMs - EXPIRY_MARGIN_MS, 0);
                }
            }
            return token;
        }
    }
}
