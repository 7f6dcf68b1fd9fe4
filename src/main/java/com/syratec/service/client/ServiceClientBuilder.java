/*
 * Collects client settings through chained setters, then build turns them into a retrofit2 proxy
 * of the service interface. build checks that an auth type has a token provider, then builds an
 * OkHttp client whose interceptors run in a fixed order: request logging, caller interceptors, the
 * Authorization header, and retries nearest the network. Each build call makes a new OkHttp
 * client, dispatcher and connection pool from the current settings.
 */
package com.syratec.service.client;

import com.syratec.service.client.auth.AuthTokenProvider;
import com.syratec.service.client.auth.AuthType;
import com.syratec.service.client.config.HttpClientConfig;
import com.syratec.service.client.config.RequestLogLevel;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds a retrofit2 client of a service interface: OkHttp with the configured timeouts, pool and
 * retries, the Authorization header from the token provider, extra request interceptors and
 * optional request logging. String replies are passed through as text, everything else is JSON.
 */
public class ServiceClientBuilder {
    private static final Logger LOGGER = LogManager.getLogger(ServiceClientBuilder.class);

    /**
     * Registered before the Gson factory; Retrofit uses the first factory that returns a
     * converter, so returning null for non-String types hands them to Gson.
     */
    private static final Converter.Factory STRING_REPLIES = new Converter.Factory() {
        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            return type == String.class ? (Converter<ResponseBody, String>) ResponseBody::string : null;
        }
    };

    private final String baseUrl;
    private final Class<?> api;
    private HttpClientType httpClientType = HttpClientType.OKHTTP;
    private AuthType authType;
    private AuthTokenProvider authTokenProvider;
    /**
     * These defaults apply when setHttpClientConfiguration is never called; passing null there
     * makes build throw at the first getter.
     */
    private HttpClientConfig httpClientConfig = new HttpClientConfig();
    private RequestLogLevel logLevel;
    private final List<Interceptor> requestInterceptors = new ArrayList<>();

    public ServiceClientBuilder(String baseUrl, Class<?> api) {
        this.baseUrl = baseUrl;
        this.api = api;
    }

    public ServiceClientBuilder(String baseUrl, String ifaceClassName) {
        // A class name that cannot be loaded fails here, at construction, as an
        // IllegalArgumentException.
        this(baseUrl, loadInterface(ifaceClassName));
    }

    private static Class<?> loadInterface(String ifaceClassName) {
        try {
            return Class.forName(ifaceClassName);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Unknown service interface " + ifaceClassName, e);
        }
    }

    public ServiceClientBuilder setHttpClientType(HttpClientType httpClientType) {
        this.httpClientType = httpClientType;
        return this;
    }

    public ServiceClientBuilder setAuthType(AuthType authType) {
        this.authType = authType;
        return this;
    }

    public ServiceClientBuilder setAuthTokenProvider(AuthTokenProvider authTokenProvider) {
        this.authTokenProvider = authTokenProvider;
        return this;
    }

    public ServiceClientBuilder setHttpClientConfiguration(HttpClientConfig httpClientConfig) {
        this.httpClientConfig = httpClientConfig;
        return this;
    }

    public ServiceClientBuilder setLogLevel(RequestLogLevel logLevel) {
        this.logLevel = logLevel;
        return this;
    }

    public ServiceClientBuilder addRequestInterceptor(Interceptor interceptor) {
        requestInterceptors.add(interceptor);
        return this;
    }

    /**
     * The cast is unchecked: T must be a supertype of api, or the caller gets a ClassCastException
     * at the assignment.
     */
    @SuppressWarnings("unchecked")
    public <T> T build() {
        LOGGER.debug("Building {} client of {} for {}", httpClientType, api.getName(), baseUrl);
        // A token provider without an auth type is accepted and ignored.
        if (authType != null && authTokenProvider == null) {
            throw new IllegalStateException("Auth type " + authType + " needs an auth token provider");
        }
        final Dispatcher dispatcher = new Dispatcher();
        // The per-host limit sets both the concurrent requests per host and the idle connections
        // kept in the pool; idle connections older than the pooled timeout are evicted.
        dispatcher.setMaxRequestsPerHost(httpClientConfig.getMaxConnectionsPerHost());
        final OkHttpClient.Builder client = new OkHttpClient.Builder()
                .connectTimeout(httpClientConfig.getConnectionTimeOutInSeconds(), TimeUnit.SECONDS)
                .readTimeout(httpClientConfig.getReadTimeOutInSeconds(), TimeUnit.SECONDS)
                .connectionPool(new ConnectionPool(httpClientConfig.getMaxConnectionsPerHost(),
                        httpClientConfig.getPooledConnectionTimeOutInSeconds(), TimeUnit.SECONDS))
                .dispatcher(dispatcher);
        // Any non-null level turns logging on; the level's value is not consulted here. Added
        // first, the logger sees each call once, times all retries together, and sees the request
        // before the Authorization header is added.
        if (logLevel != null) {
            client.addInterceptor(ServiceClientBuilder::logRequest);
        }
        requestInterceptors.forEach(client::addInterceptor);
        if (authType != null) {
            // The provider is asked for a token on every request, not once per client; retries
            // reuse the header added here.
            client.addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                    .header("Authorization", authType.header(authTokenProvider.getToken())).build()));
        }
        final int maxRetries = httpClientConfig.getMaxRetries();
        if (maxRetries > 0) {
            client.addInterceptor(chain -> {
                // With maxRetries 2 there are three attempts: attempts 0 and 1 log and retry, and
                // attempt 2 rethrows. Only IOExceptions are retried; an HTTP error status is a
                // normal response and returns at once.
                for (int attempt = 0; ; attempt++) {
                    try {
                        return chain.proceed(chain.request());
                    } catch (IOException e) {
                        if (attempt >= maxRetries) {
                            throw e;
                        }
                        LOGGER.warn("Retrying {} after: {}", chain.request().url(), e.getMessage());
                    }
                }
            });
        }
        return (T) new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client.build())
                .addConverterFactory(STRING_REPLIES)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(api);
    }

    /**
     * Logs at info on the way out and on the way back; if proceed throws, no closing line is
     * written and the exception passes up.
     */
    private static Response logRequest(Interceptor.Chain chain) throws IOException {
        final Request request = chain.request();
        final long start = System.nanoTime();
        LOGGER.info("--> {} {}", request.method(), request.url());
        final Response response = chain.proceed(request);
        LOGGER.info("<-- {} {} ({} ms)", response.code(), request.url(),
                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));
        return response;
    }
}
