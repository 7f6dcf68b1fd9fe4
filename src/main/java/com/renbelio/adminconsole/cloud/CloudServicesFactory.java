/*
 * Builds and caches clients for a remote messaging-configuration HTTP service. getSATCloudSettings
 * reads a domain's endpoints and credentials from the database and decrypts the client secret.
 * getMessageConfigService turns those settings into a client, held in a static map keyed by
 * environment id and version. Each map entry gets its auth token provider when it is created, and
 * its client later, and the client reuses that provider. The helper in this package checks
 * CloudSettings.isValid before it asks for a client.
 */
package com.renbelio.adminconsole.cloud;

import com.syratec.db.vault.CustomerVault;
import com.syratec.service.client.HttpClientType;
import com.syratec.service.client.ServiceClientBuilder;
import com.syratec.service.client.auth.AuthTokenProvider;
import com.syratec.service.client.auth.AuthType;
import com.syratec.service.client.auth.ser2cloudser.ServiceToCloudServiceAuthTokenProviderFactory;
import com.syratec.service.client.config.RequestLogLevel;
import com.syratec.service.client.interceptor.request.CustomHeaderAppender;
import com.renbelio.adminconsole.RESTAPI;
import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.nio.ByteBuffer;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class CloudServicesFactory {
    static LoggerI log = Log4jImp.getInstance();

    /**
     * Appended to the service URI to form the client's base URL, so the service URI must end with
     * a slash; for example, "api/" becomes "api/messaging-config/v1/".
     */
    public static String CLOUD_URL_PATH = "messaging-config/v1/";
    // Cached per cloud environment id and version
    private static Map<ImmutablePair<Long, String>, CloudServiceConfiguration> cloudServiceConfiguration = new ConcurrentHashMap<>();

    /**
     * If building the client returns null, the entry keeps null and the next call tries to build
     * it again.
     */
    public static MessagingConfigClient getMessageConfigService(CloudSettings cloudSettings) {
        log.debug("Getting service client from cache");
        CloudServiceConfiguration config = getCachedCloudConfiguration(cloudSettings);
        if (config.getCloudMessageConfigService() == null) {
            log.debug("creating new service client instance and adding to cache [%d]-[%s]", cloudSettings.getEnvId(), cloudSettings.getEnvVersion());
            MessagingConfigClient service = createMessagingConfigClient(cloudSettings);
            config.setCloudMessageConfigClient(service);
        }
        return config.getCloudMessageConfigService();
    }

    public static AuthTokenProvider getCloudAuthTokenProvider(CloudSettings cloudSettings) {
        CloudServiceConfiguration config =  getCachedCloudConfiguration(cloudSettings);
        return config.getAuthProvider();
    }

    /**
     * computeIfAbsent creates the entry and its provider at most once per key. Later calls with
     * the same env id and version get that same object, even if other settings such as the secret
     * have changed.
     */
    public static CloudServiceConfiguration getCachedCloudConfiguration(CloudSettings cloudSettings ) {
        log.debug("Retrieving cloud config from cache");
        CloudServiceConfiguration config = cloudServiceConfiguration.computeIfAbsent(new ImmutablePair<>(cloudSettings.getEnvId(), cloudSettings.getEnvVersion()), key -> {
            log.debug("adding new authTokenProvider to cache [%d]-[%s]", cloudSettings.getEnvId(), cloudSettings.getEnvVersion());
            CloudServiceConfiguration cfg = new CloudServiceConfiguration();
            cfg.setAuthProvider(createCloudAuthTokenProvider(cloudSettings));
            return cfg;
        });
        return config;
    }

    /**
     * Every request from this client carries two fixed caller headers and a bearer token from the
     * entry's provider. That provider was set when getCachedCloudConfiguration created the entry.
     */
    static public MessagingConfigClient createMessagingConfigClient(CloudSettings cloudSettings) {
        log.debug("Creating cloud messagingConfigClient for envId [%d], envVersion [%s]", cloudSettings.getEnvId(), cloudSettings.getEnvVersion());

        Map<String, String> headers = new HashMap<>();
        headers.put( "X-FIVE9-CallingRole", "Admin" );
        headers.put( "X-FIVE9-CallingService", "SCCAdmin" );
        CustomHeaderAppender customHeaderAppender = new CustomHeaderAppender(headers);
        AuthTokenProvider authTokenProvider = getCloudAuthTokenProvider(cloudSettings);
        // Without a provider no request could authenticate, so null is returned and the cache slot
        // stays empty.
        if (authTokenProvider == null) {
            log.debug("error creating auth token provider for MCS cloud service");
            return null;
        }
        // Bearer auth is used here whatever auth type the settings hold.
        return (MessagingConfigClient) new ServiceClientBuilder(cloudSettings.getServiceUri() + CLOUD_URL_PATH, MessagingConfigClient.class.getName())
                .setHttpClientType(HttpClientType.OKHTTP)
                .setLogLevel(RequestLogLevel.BASIC)
                .addRequestInterceptor(customHeaderAppender)
                .setAuthType(AuthType.BEARER)
                .setAuthTokenProvider(authTokenProvider)
                .build();
    }

    /**
     * The provider factory takes the client id, secret and auth host as a string map, and the HTTP
     * client type as the enum's string form.
     */
    static public AuthTokenProvider createCloudAuthTokenProvider(CloudSettings cloudSettings) {
        log.debug("Creating cloud authTokenProvider for envId [%d], envVersion [%s]", cloudSettings.getEnvId(), cloudSettings.getEnvVersion());
        Map<String, String> authTokenProviderParams = new HashMap<>();
        authTokenProviderParams.put("clientId", cloudSettings.getClientId());
        authTokenProviderParams.put( "clientSecret", cloudSettings.getSecret() );
        authTokenProviderParams.put( "cloudAuthHostname", cloudSettings.getAuthUri() );
        authTokenProviderParams.put("cloudAuthHttpClient", HttpClientType.OKHTTP.toString());

        return new ServiceToCloudServiceAuthTokenProviderFactory("SCCAdmin").create(authTokenProviderParams);
    }

    /**
     * Uses only the first row joining the domain to its cloud environment and to that
     * environment's service of type 2. It returns null when the connection or the row is missing.
     * After an exception it returns whatever fields were already set, so callers must check
     * isValid.
     */
    static public CloudSettings getSATCloudSettings(Long domainId) {
        log.debug("");
        log.debug("   getSATCloudSettings");
        log.debug("");
        ODBCAccess odbcAccess = new ODBCAccess();
        CloudSettings cloudSettings = new CloudSettings();
        String satUrl = null;
        // Returns before the try, so Disconnect only runs for a connection that was opened.
        if (!odbcAccess.ConnectToContext(RESTAPI.mODBCContextVCC)) {
            return null;
        }

        log.debug("Fetching SCC cloud configuration for org [%d]", domainId);
        try {
            String lvQuery="select " +
                    " d.id, ce.cloud_auth_type_fk as auth_type, ce.service_uri, ce.auth_uri, cs.id as cloud_service_id, cs.client_id as client_id_value, cs.client_secret_fk, ce.id as cloud_env_id, concat(ce.entity_version, cs.entity_version) as version" +
                    " from domain d" +
                    " inner join cloud_env ce on d.cloud_env_fk = ce.id" +
                    " inner join cloud_service cs on (cs.cloud_env_fk = ce.id )" +
                    " where d.id = ? and cs.service_type_fk = 2";

            odbcAccess.CreatePrepareStatement(lvQuery);
            odbcAccess.SetField(1, domainId);

            ResultSet r = odbcAccess.Select();

            if (! r.next()) {
                log.error("cloud credentials for SCC and domain [%d] not found.", domainId);
                return null;
            }

            cloudSettings.setServiceUri(r.getString("service_uri"));
            cloudSettings.setAuthUri(r.getString("auth_uri"));
            // Auth type 1 maps to BASIC; any other value maps to BEARER.
            cloudSettings.setAuthType(r.getInt("auth_type")== 1 ? AuthType.BASIC : AuthType.BEARER);
            cloudSettings.setClientId(r.getString("client_id_value"));
            cloudSettings.setEnvId(r.getLong("cloud_env_id"));
            cloudSettings.setEnvVersion(r.getString("version"));
            // The vault entry is client_secret_fk. The associated data is the cloud service id as
            // eight big-endian bytes, so id 5 gives seven zero bytes followed by 0x05.
            cloudSettings.setSecret(getDecryptedValue(odbcAccess, r.getLong("client_secret_fk"), ByteBuffer.allocate(Long.BYTES).putLong(r.getLong("cloud_service_id")).array()));

            log.debug("");
            log.debug("  SAT cloud service retrieved URI is [%s] and auth URI is [%s]", cloudSettings.getServiceUri(), cloudSettings.getAuthUri());
            log.debug("");
        } catch (Exception e) {
            log.exception(e, "Exception getting SAT cloud client URL for domain [%d]", domainId);
        } finally {
            odbcAccess.Disconnect();
        }
        return cloudSettings;
    }


    /**
     * Logs and returns null on any failure, which leaves the secret null and makes isValid false.
     */
    private static String getDecryptedValue(ODBCAccess access, Long id, byte[] aad) {
        LoggerI log = Log4jImp.getInstance();
        try {
            CustomerVault customerVault = new CustomerVault(id, access);
            return customerVault.getSecret(id, aad);
        } catch (Exception ex) {
            log.error("Cannot decrypt value from encrypted vault [%d]", id);
            log.exception(ex, ex.getMessage());
            return null;
        }
    }
}
