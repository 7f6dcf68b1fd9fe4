/*
 * Builds and caches authenticated HTTP clients for cloud services, keyed by an environment pair
 * whose left value is a cloud environment id. getCachedCloudConfiguration loads that environment's
 * database row once through loadCloudServiceConfiguration, decrypts the client secret, attaches an
 * auth token provider and stores the result in a shared concurrent map. The service getters then
 * build a client on first use with createCloudService and keep it on that cached configuration. A
 * configuration must exist and carry its auth provider before any client can be built from it.
 */
package com.syratec.api;

import com.syratec.db.vault.CustomerVault;
import com.syratec.service.client.HttpClientType;
import com.syratec.service.client.ServiceClientBuilder;
import com.syratec.service.client.auth.AuthTokenProvider;
import com.syratec.service.client.auth.AuthType;
import com.syratec.service.client.auth.ser2cloudser.ServiceToCloudServiceAuthTokenProviderFactory;
import com.syratec.service.client.config.HttpClientConfig;
import com.google.common.primitives.Longs;
import com.re.common.ODBCAccess;
import com.dalvetec.utils.CloudServiceConfiguration;
import com.dalvetec.utils.Five9Sync;
import com.dalvetec.utils.StartupProperties;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class CloudServicesFactory {
    private static final Logger LOGGER = LogManager.getLogger(CloudServicesFactory.class);
    /**
     * Shared by all threads; holds one configuration per environment pair. computeIfAbsent stores
     * nothing when the loader returns null, so an environment whose load failed is queried again
     * on the next lookup.
     */
    private static Map<ImmutablePair<Long, String>, CloudServiceConfiguration> cloudServiceConfiguration = new ConcurrentHashMap<>();

    /**
     * Joins the environment, its auth type and its services, keeping only services whose type key
     * is 2; the one parameter is the environment id, and the loader reads only the first row.
     */
    private static final String SQL_GET_DOMAIN_CLOUD_CONFIG = "SELECT ce.id as cloud_env_id, ce.name as cloud_env_name, " +
            "ce.service_uri, ce.auth_uri, cs.service_type_fk as cloud_srv_type, cat.name as auth_type, cs.id as " +
            "service_id, cs.client_id, cs.client_secret_fk  FROM cloud_env ce inner join cloud_auth_type cat on " +
            "(ce.cloud_auth_type_fk = cat.id) " +
            "inner join cloud_service cs on (cs.cloud_env_fk = ce.id and cs.service_type_fk = 2 ) " +
            " where ce.id = ?";

    /**
     * Not instantiable; every member is static.
     */
    private CloudServicesFactory(){

    }

    /**
     * Hands the client id, decrypted secret, auth host and the OkHttp client type to the token
     * provider factory as string parameters, naming the factory with the client name from startup
     * properties. Called once per cached environment, from the cache loader.
     */
    private static AuthTokenProvider createCloudAuthTokenProvider(CloudServiceConfiguration configuration){
        Map<String, String> authTokenProviderParams = new HashMap<>();
        authTokenProviderParams.put("clientId", configuration.getClientId());
        authTokenProviderParams.put("clientSecret", configuration.getClientSecret());
        authTokenProviderParams.put("cloudAuthHostname", configuration.getAuthBaseURL());
        authTokenProviderParams.put("cloudAuthHttpClient", HttpClientType.OKHTTP.toString());
        return new ServiceToCloudServiceAuthTokenProviderFactory(StartupProperties.getInstance().getCloudServicesStartupConfiguration().getClientName()).create(authTokenProviderParams);
    }

    /**
     * Returns null when the environment has no configuration; otherwise builds the client on the
     * first call and returns the same stored instance afterwards. Exceptions from
     * createCloudService, such as a missing base URL, reach the caller.
     */
    public static MessageConfigService getMessageConfigService(ImmutablePair<Long, String> environment) {
        CloudServiceConfiguration config = getCachedCloudConfiguration(environment);
        if (config != null && config.getCloudMessageConfigService() == null) {
            LOGGER.debug("Create MessageConfigService instance for environment [{}]", environment.getLeft());
            final MessageConfigService service = createCloudService(MessageConfigService.class, config);
            config.setCloudMessageConfigService(service);
        }
        return config == null ? null : config.getCloudMessageConfigService();
    }

    /**
     * Same lookup and lazy creation as the message config client, but kept in the configuration's
     * separate order service slot.
     */
    public static OrderService getOrderService(ImmutablePair<Long, String> environment) {
        CloudServiceConfiguration config = getCachedCloudConfiguration(environment);
        if (config != null && config.getCloudOrderService() == null) {
            LOGGER.debug("Create OrderService instance for environment [{}]", environment.getLeft());
            final OrderService service = createCloudService(OrderService.class, config);
            config.setCloudOrderService(service);
        }
        return config == null ? null : config.getCloudOrderService();
    }

    /**
     * The database query and token provider creation run inside computeIfAbsent, so they happen
     * while the entry for this key is being computed, and a null result leaves no entry.
     */
    public static CloudServiceConfiguration getCachedCloudConfiguration(ImmutablePair<Long, String> environment) {
        final CloudServiceConfiguration config = cloudServiceConfiguration.computeIfAbsent(environment, key -> {
            LOGGER.debug("Load CloudServiceConfiguration for environment [{}]", key);
            // Only the left element, the environment id, drives the load; pairs with the same id
            // but a different right element are cached and loaded separately.
            CloudServiceConfiguration cfg = loadCloudServiceConfiguration(key.getLeft());
            if (cfg != null) {
                LOGGER.debug("Create CloudAuthTokenProvider for environment [{}]", key);
                // The provider is attached before the value is stored in the map, so every cached
                // configuration already has the provider that createCloudService requires.
                cfg.setAuthProvider(createCloudAuthTokenProvider(cfg));
            } else {
                LOGGER.debug("CloudServiceConfiguration is not defined for environment [{}]", key);
            }
            return cfg;
        });
        return config;
    }

    /**
     * Checks the base URL and auth provider first, throwing IllegalArgumentException or
     * IllegalStateException, then builds a bearer token client over OkHttp for the given interface
     * type.
     */
    private static <T> T createCloudService(Class<T> clazz, CloudServiceConfiguration configuration) {
        LOGGER.debug("Create instance of the cloud service [{}] for environment [{}]", clazz, configuration.getId());

        StartupProperties startupProperties = StartupProperties.getInstance();
        if (StringUtils.isEmpty(configuration.getServiceBaseURL())) {
            throw new IllegalArgumentException("Base URL is missing!");
        }
        final AuthTokenProvider authTokenProvider = configuration.getAuthProvider();
        if (authTokenProvider == null) {
            throw new IllegalStateException("Exception obtaining authentication provider");
        }

        final HttpClientConfig httpClientConfig = new HttpClientConfig();
        // Startup timeouts are milliseconds but the client takes whole seconds, and toSeconds
        // truncates: 60000 gives 60, 1500 gives 1, and 999 or less gives 0.
        httpClientConfig.setConnectionTimeOutInSeconds((int) TimeUnit.MILLISECONDS.toSeconds(startupProperties.getCloudServicesStartupConfiguration().getConnectionTimeout()));
        httpClientConfig.setReadTimeOutInSeconds((int) TimeUnit.MILLISECONDS.toSeconds(startupProperties.getCloudServicesStartupConfiguration().getReadTimeout()));
        httpClientConfig.setPooledConnectionTimeOutInSeconds((int) TimeUnit.MILLISECONDS.toSeconds(startupProperties.getCloudServicesStartupConfiguration().getPooledConnectionTimeout()));
        // Connection and retry limits pass through unchanged; their startup getters have no
        // fallback, so an unset value arrives as 0.
        httpClientConfig.setMaxConnectionsPerHost(startupProperties.getCloudServicesStartupConfiguration().getMaxConnections());
        httpClientConfig.setMaxRetries(startupProperties.getCloudServicesStartupConfiguration().getMaxRetries());

        return new ServiceClientBuilder(configuration.getServiceBaseURL(), clazz)
                .setHttpClientType(HttpClientType.OKHTTP)
                .setAuthType(AuthType.BEARER)
                .setHttpClientConfiguration(httpClientConfig)
                .setAuthTokenProvider(authTokenProvider)
                .build();
    }

    /**
     * Returns null when access is unavailable, the connection fails, no row matches, the secret
     * cannot be decrypted, or SQL fails.
     * The connection is closed in every path after the connect attempt.
     */
    static CloudServiceConfiguration loadCloudServiceConfiguration(final Long envId) {
        // Both the access object and the data source it connects to come from the Five9Sync
        // singleton.
        final ODBCAccess odbcAccess = Five9Sync.getInstance().getODBCAccess();
        if (odbcAccess == null) {
            LOGGER.debug("Cannot create ODBCAccess for reading cloud configuration");
            return null;
        }
        try {
            if (!odbcAccess.ConnectToDataSource(Five9Sync.getInstance().getDBDataSource())) {
                LOGGER.debug("Cannot create connection to VCC maindb datasource for reading cloud configuration");
                return null;
            }

            LOGGER.debug("Query database for cloud configuration for environment [{}]", envId);
            odbcAccess.CreatePrepareStatement(SQL_GET_DOMAIN_CLOUD_CONFIG);
            odbcAccess.SetField(1, envId);
            ResultSet resultSet = odbcAccess.Select();
            // first() moves to the first row; any further matching rows are ignored.
            if (resultSet.first()) {
                final CloudServiceConfiguration configuration = new CloudServiceConfiguration();
                configuration.setId(envId);
                configuration.setName(resultSet.getString("cloud_env_name"));
                configuration.setServiceBaseURL(resultSet.getString("service_uri"));
                configuration.setAuthBaseURL(resultSet.getString("auth_uri"));
                configuration.setAuthenticationMethod(resultSet.getString("auth_type"));
                configuration.setClientId(resultSet.getString("client_id"));
                // The vault entry is found by client_secret_fk, and the service row id is passed
                // as the aad argument as 8 big-endian bytes, for example id 7 becomes seven zero
                // bytes followed by 7. This runs while the connection is still open.
                configuration.setClientSecret(getDecryptedValue(odbcAccess, resultSet.getLong("client_secret_fk"),
                        Longs.toByteArray(resultSet.getLong("service_id"))));
                // A null secret returns no configuration, so nothing is cached and the next lookup
                // loads again.
                if (configuration.getClientSecret() == null) {
                    LOGGER.debug("Client secret is not available for environment [{}]", envId);
                    return null;
                }
                LOGGER.debug("Cloud configuration [{}] [{}] was retrieved from database", configuration.getId(), configuration.getName());
                return configuration;
            } else {
                LOGGER.debug("Cloud configuration is empty for environment [{}]", envId);
            }
        } catch (SQLException e) {
            LOGGER.error("Exception during attempt to read cloud configuration for [{}]", envId);
            LOGGER.error(e.getMessage(), e);
        } finally {
            // Also runs for the early returns inside the try block, so the connection is released
            // whether a configuration is returned or not.
            odbcAccess.Disconnect();
        }

        return null;
    }

    /**
     * Returns null on any failure, so no configuration is built and the load is tried again later.
     */
    private static String getDecryptedValue(final ODBCAccess access, final Long id, byte[] aad) {
        try {
            // The vault is built on the caller's open access, so this must be called before the
            // loader's finally block disconnects it.
            final CustomerVault customerVault = new CustomerVault(id, access);
            return customerVault.getSecret(id, aad);
        } catch (Exception ex) {
            LOGGER.error("Cannot decrypt value from encrypted vault [{}]", id);
            LOGGER.error(ex.getMessage(), ex);
            return null;
        }
    }
}
