/*
 * Resolves an issuer's JWKS URI through its OpenID Connect discovery document. getJwksUri turns
 * the issuer into the discovery URL, and on a miss the shared static cache fetches that JSON over
 * HTTP and parses it; the jwks_uri field is then returned. A successful load is reused for five
 * minutes after it is written, while a failed load is not stored.
 */
package com.syratec.jwt;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

@SuppressWarnings("UnstableApiUsage")
public final class MetadataProvider {
    /**
     * 120 seconds in milliseconds (120000), used for both the connect and the read timeout.
     */
    private static final int TIMEOUT = (int) TimeUnit.SECONDS.toMillis(120L);
    private static final String METADATA_PATH = "/.well-known/openid-configuration";
    private static final LoadingCache<String, Metadata> METADATA_CACHE = CacheBuilder.newBuilder()
        .expireAfterWrite(5L, TimeUnit.MINUTES)
        .build(CacheLoader.from(MetadataProvider::loadMetadata));

    private static String getMetadataUrl(String issuerUrl) {
        // An issuer already ending in the discovery path is used unchanged; otherwise trailing
        // slashes are stripped first, so "a/b/" and "a/b" both become
        // "a/b/.well-known/openid-configuration".
        if (issuerUrl.endsWith(METADATA_PATH)) {
            return issuerUrl;
        }
        return StringUtils.stripEnd(issuerUrl, "/") + METADATA_PATH;
    }

    private static Metadata loadMetadata(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(TIMEOUT);
            c.setReadTimeout(TIMEOUT);
            var responseCode = c.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                // Any status other than 200 fails the load, and the exception reaches the caller
                // of getUnchecked wrapped by the cache.
                throw new IllegalArgumentException("Unexpected response code: " + c.getResponseCode());
            }
            try (var is = c.getInputStream();
                 var reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
                // Unknown JSON fields are ignored; a missing jwks_uri leaves the field null, which
                // getJwksUri then rejects.
                return new GsonBuilder().create().fromJson(reader, Metadata.class);
            }
        } catch (IOException ex) {
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }

    public static String getJwksUri(String issuer) {
        Validate.notBlank(issuer, "Issuer is required");
        // getUnchecked wraps loader failures in an unchecked exception rather than a checked
        // ExecutionException.
        var uri = METADATA_CACHE.getUnchecked(getMetadataUrl(issuer)).getJwksUri();
        if (StringUtils.isBlank(uri)) {
            throw new IllegalStateException("Unable to get JWKS URI for issuer: " + issuer);
        }
        return uri;
    }

    private MetadataProvider() {
    }

    @Data
    private static final class Metadata {
        @SerializedName("jwks_uri")
        private String jwksUri;
    }
}
