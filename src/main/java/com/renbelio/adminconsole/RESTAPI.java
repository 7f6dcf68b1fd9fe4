/*
 * Sets up the admin console's REST application: when the container asks for the inbound root, it
 * wires the static database contexts and access factories, then maps URL templates to resource
 * classes on one router, and then copies web.xml parameters into the Utilities, Configuration and
 * OAuth2Configuration singletons. Most routes go through defineSecureApi, which puts an HTTP Basic
 * authenticator in front of each resource, and all of them share one verifier; a few session,
 * callback and login routes are attached directly. Resources reach the database through the public
 * static contexts and the token manager set here, so createInboundRoot must run before any request
 * is served.
 */
package com.renbelio.adminconsole;

import com.syratec.adminconsole.email.resources.ValidateEmailAcctResource;
import com.syratec.db.DataSourceContextUtil;
import com.syratec.db.ODBCAccessFactory;
import com.syratec.scc.security.DecryptionSupport;
import com.google.common.base.Splitter;
import com.renbelio.adminconsole.oauth2.AuthorizationStateResource;
import com.renbelio.adminconsole.oauth2.OAuth2Configuration;
import com.renbelio.adminconsole.oauth2.TenantMailServersResource;
import com.renbelio.adminconsole.oauth2.TokenManager;
import com.renbelio.adminconsole.oauth2.TokenResource;
import com.renbelio.adminconsole.oauth2.TokensResource;
import com.renbelio.adminconsole.service.BackendRPCService;
import com.re.common.DatabaseAccess;
import com.re.common.Five9CustDBUrlBuilder;
import com.re.common.ODBCContext;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.core.kernel.MessageBusDriver;
import org.restlet.Application;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.ChallengeScheme;
import org.restlet.resource.ServerResource;
import org.restlet.routing.Filter;
import org.restlet.routing.Router;
import org.restlet.security.ChallengeAuthenticator;

/**
 * Restlet application whose only entry point is createInboundRoot; the static fields below are
 * written there and read globally, so a second application instance in the same class loader would
 * overwrite them.
 */
public class RESTAPI extends Application {

    /**
     * Primary/secondary JNDI pair for the admin console database, assigned in createInboundRoot
     * and null until then.
     */
    public static ODBCContext mODBCContext;
    /**
     * Primary/secondary JNDI pair for the main VCC database, assigned right after mODBCContext.
     */
    public static ODBCContext mODBCContextVCC;

    /**
     * Created and initialized inside the configuration try block; if an earlier step there throws,
     * it stays null.
     */
    public static TokenManager tokenManager;
    public static BackendRPCService backendRPCService;
    /**
     * Compared case-insensitively against the inbound and outbound library parameters; any other
     * value, or a missing parameter, turns the EWS flag off.
     */
    private static final String MS_EXCHANGE_LIB = "msExchange";

    //return parameter value from web.xml
    public String getParamValue(String paramName) {
        // Reads the context parameter from the application's Restlet context and returns its first
        // value, which is null when the parameter is not configured.
        return (this.getContext().getParameters().getFirstValue(paramName));
    }
    
    /**
     * Returns the second string when the first is null or empty. Example: a decrypt result of ""
     * with a plain password of "pw" gives "pw"; if both are empty, the second value is returned,
     * even null.
     */
    private static final String firstNonEmpty(final String firstString, final String secondString) {
        return (firstString == null || firstString.isEmpty()) ? secondString : firstString;
    }

    /**
     * Builds the VCC customer database credentials from the custdb user and password parameters.
     * The decrypted password wins over the plain one, as set out in firstNonEmpty.
     */
    private DatabaseAccess createVccCustomDatabaseAccess() {
        final String dbUser = getParamValue("five9.custdb.user");
        final String dbPassword = firstNonEmpty(DecryptionSupport.decrypt(getParamValue("five9.custdb.encrypted_password")), getParamValue("five9.custdb.password"));
        // Uses the same pool arguments as createSccCustomDatabaseAccess, so both custom accesses
        // are tuned alike.
        return new DatabaseAccess(dbUser, dbPassword, 10, 5, 2, 30000, 1, 3600);
    }

    /**
     * Builds the SCC customer database credentials from the custsccdb parameters, following the
     * same decrypt-then-fallback rule as the VCC variant.
     */
    private DatabaseAccess createSccCustomDatabaseAccess() {
        final String dbUser = getParamValue("five9.custsccdb.user");
        final String dbPassword = firstNonEmpty(DecryptionSupport.decrypt(getParamValue("five9.custsccdb.encrypted_password")), getParamValue("five9.custsccdb.password"));
        return new DatabaseAccess(dbUser, dbPassword, 10, 5, 2, 30000, 1, 3600);
    }

    /**
     * Returns the configured data center id, or Long.MIN_VALUE as a sentinel when the parameter is
     * absent. An empty or non-numeric value throws NumberFormatException, and because this is
     * called outside the try block, startup of the inbound root fails.
     */
    private Long getDataCenterId() {
        String dataCenterIdString = getParamValue("five9.custsccdb.data_center_id");
        if (dataCenterIdString == null) {
            // no data center configured
            return Long.MIN_VALUE;
        } else {
            return Long.parseLong(dataCenterIdString);
        }
    }

    /**
     * Parses a comma-separated list of cluster ids into a set. Example: "3,7,3" gives {3, 7}, so
     * duplicates collapse. Blank input gives an empty set. Pieces are not trimmed, so "3, 7"
     * throws NumberFormatException on " 7".
     */
    private Collection<Long> getSccMainClusters() {
        String sccMainClustersString = getParamValue("five9.custsccdb.main_clusters");
        if (StringUtils.isBlank(sccMainClustersString)) {
            return Collections.emptySet();
        } else {
            return Splitter.on(',').splitToStream(sccMainClustersString).map(Long::parseLong).collect(Collectors.toSet());
        }
    }
    
    /**
     * Builds the whole routing chain once under the application lock. Database setup comes first,
     * so resources never see uninitialized factories; then routes are attached, then parameters
     * are loaded; a failure in parameter loading is only logged.
     */
    @Override
    public synchronized Restlet createInboundRoot() {
        LoggerI log = Log4jImp.getInstance();

        log.debug("");
        log.debug("");
        log.debug("Starting SoCoAdmin Restlet 10.0_01");
        log.debug("");
        log.debug("   Initialize DataBase Connections  java:comp/env/jdbc/AdminConsolePrimary");
        log.debug("");
        log.debug("");

        // Each context takes a primary and a secondary JNDI name; the static fields are replaced
        // on every call.
        mODBCContext = new ODBCContext("java:comp/env/jdbc/AdminConsolePrimary", "java:comp/env/jdbc/AdminConsoleSecondary");
        mODBCContextVCC = new ODBCContext("java:comp/env/jdbc/Five9MainDBPrimary", "java:comp/env/jdbc/Five9MainDBSecondary");

        // Must run before any code builds customer database URLs, because the template is loaded
        // from JNDI here.
        Five9CustDBUrlBuilder.initializeTemplate("java:comp/env/vccCustURLTemplate");

        // Only the primary data sources are given to the factories, unlike the ODBC contexts
        // above, which also get the secondary names.
        DataSource sccMainDataSource = DataSourceContextUtil.lookup("java:comp/env/jdbc/AdminConsolePrimary");
        DataSource vccMainDataSource = DataSourceContextUtil.lookup("java:comp/env/jdbc/Five9MainDBPrimary");
        // getDataCenterId and getSccMainClusters are evaluated here outside any try, so a
        // malformed parameter aborts createInboundRoot before any route is attached.
        ODBCAccessFactory.initializeScc(sccMainDataSource, createSccCustomDatabaseAccess(), getDataCenterId(), getSccMainClusters());
        ODBCAccessFactory.initializeVcc(vccMainDataSource, createVccCustomDatabaseAccess());

        // Attach the resources to the router
        Router router = new Router(this.getContext());
        // One verifier instance is shared by every guarded route, so any state it keeps is shared
        // across all secured resources.
        final SecureUserVerifier adminVerifier = new SecureUserVerifier();

        this.defineSecureApi(router, adminVerifier, "/tenants", TenantsResource.class);
        this.defineSecureApi(router, adminVerifier, "/tenants/{tenantName}", TenantResource.class);
        this.defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/id", TenantIdResource.class);
        // Attached without an authenticator, so login requests reach the resource without Basic
        // credentials.
        router.attach("/tenants/{tenantName}/{email}/login", UserLoginResource.class);
        this.defineSecureApi(router, adminVerifier, "/tenant_globals/{tenantName}", Five9TenantGlobals.class);
        this.defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/users", UsersResource.class);
        this.defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/users/{email}", UserResource.class);
        this.defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/groups", GroupsResource.class);
        this.defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/groups/{name}", GroupResource.class);
        this.defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/groups/{name}/users", GroupUsersResource.class);
        this.defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/groups/{name}/users/{userId}", GroupUserResource.class);
        this.defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/communities", CommunitiesResource.class);
        this.defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/communities/{name}", CommunityResource.class);
        this.defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/clusters", ClustersResource.class);
        this.defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/clusters/{name}", ClusterResource.class);
        this.defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/profiles", ProfilesResource.class);
        this.defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/profiles/{name}", ProfileResource.class);
        // Nested under the profile path, so the profile name in {name} is available to the email
        // validation resource.
        this.defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/profiles/{name}/verifyEmail", ValidateEmailAcctResource.class);

        // OAuth 2 endpoints
        this.defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/mailServers", TenantMailServersResource.class);
        // Token collection and single-token routes share the profile prefix; the more specific
        // template with {tokenId} is attached separately below.
        this.defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/profiles/{name}/tokens", TokensResource.class);
        this.defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/profiles/{name}/authorizationStates",
                AuthorizationStateResource.class);
        this.defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/profiles/{name}/tokens/{tokenId}", TokenResource.class);

        // Profile rules file, NBA file and avatar resources
        this.defineSecureApi(router, adminVerifier, "/tenants/{tenantId}/profiles/{id}/rulesfile", ProfileRulesFile.class);
        this.defineSecureApi(router, adminVerifier, "/tenants/{tenantId}/profiles/{id}/nbafile", ProfileNBAFile.class);
        this.defineSecureApi(router, adminVerifier, "/tenants/{tenantId}/profiles/{id}/profileavatar", ProfileAvatar.class);

        // Proactive chat offers are exposed under the readoffers segment instead of a name
        // matching the class.
        this.defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/readoffers", ProactiveChat.class);
        this.defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/dispositions", DispositionsResource.class);
        this.defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/dispositions/{name}", DispositionResource.class);
        this.defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/userassists", UserAssistsResource.class);
        this.defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/userassists/{id}", UserAssistResource.class);

        this.defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/conversationsTopics", ConversationsCloudsResource.class);
        this.defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/conversationsTopics/{name}", ConversationCloudResource.class);

        this.defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/adminReports", AdminReportsResource.class);

        this.defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/attributes", AdminAttributesResource.class);
        this.defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/attributes/{id}", AdminAttributeResource.class);
        this.defineSecureApi(router, adminVerifier, "/mediaTypes", MediaTypesResource.class);
        this.defineSecureApi(router, adminVerifier, "/listeners", ListenersResource.class);
        this.defineSecureApi(router, adminVerifier, "/listenersMedia", ListenerMediaResource.class);

        // Gets a list of time zones for the admin console user interface.
        this.defineSecureApi(router, adminVerifier, "/timezones", TimezoneResource.class);

        // Avatar routes use {tenantId}, matching the profile file routes above rather than the
        // tenant-name routes.
        this.defineSecureApi(router, adminVerifier, "/tenants/{tenantId}/useravatar/{id}", UsersAvatar.class);
        this.defineSecureApi(router, adminVerifier, "/tenants/{tenantId}/tenantavatar", TenantsAvatar.class);

        // virtual queues
        this.defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/vq/assigned", VirtualQueueAssignedResource.class);
        // The virtual queue routes carry counts, item ids, usernames and profile names as path
        // variables; {total} is passed to the resource as a string and is not checked here.
        this.defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/vq/assignedQueue/{profileName}", VirtualQueueAssignedQueueResource.class);
        this.defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/vq/newQueue/{profileName}/{total}", VirtualQueueNewQueueResource.class);
        this.defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/vq/new/{total}", VirtualQueueNewResource.class);
        this.defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/vq/assign/{itemId}/{username}", VirtualQueueAssignResource.class);
        this.defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/vq/assigned/{username}", VirtualQueueAssignedToUserResource.class);
        this.defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/vq/free/{itemId}", VirtualQueueFreeResource.class);
        this.defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/vq/freeAll/{username}", VirtualQueueFreeAllResource.class);
        this.defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/vq/freeAllQueue/{profileName}", VirtualQueueFreeAllQueueResource.class);

        // user access token REST resource
        this.defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/accesstoken/{username}", UserAccessTokenResource.class);

        // SoCo callback redirect
        router.attach("/cb/{code}", SoCoRedirect.class);

        // Five9 tenant, profile, user, group and disposition resources
        this.defineSecureApi(router, adminVerifier, "/tenants_five9", Five9TenantsResource.class);
        this.defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/profiles_five9", Five9ProfilesResource.class);
        this.defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/users_five9", Five9UsersResource.class);
        this.defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/groups_five9", Five9GroupsResource.class);
        this.defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/dispositions_five9", Five9DispositionsResource.class);

        // User/Group/Profile mapping
        this.defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/user_group_five9", Five9GroupsUsersResource.class);
        this.defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/userProfile_groups_five9", Five9UserProfileGroupsUsersResource.class);

        this.defineSecureApi(router, adminVerifier, "/forcedTenantSync", ForcedTenantSync.class);

        // system level calls (core system settings / discovery)
        this.defineSecureApi(router, adminVerifier, "/tenants/system/resources", SyncResources.class);
        // Three system templates map to SyncResources, so that class must tell the cases apart by
        // path or by the presence of {partitionId}.
        this.defineSecureApi(router, adminVerifier, "/tenants/system/syncservers", SyncResources.class);
        this.defineSecureApi(router, adminVerifier, "/tenants/system/syncserversfortenant/{partitionId}", SyncResources.class);
        this.defineSecureApi(router, adminVerifier, "/tenants/system/contactsyncservices", GetContactSyncServices.class);
        this.defineSecureApi(router, adminVerifier, "/tenants/system/contactsyncservices/{partitionId}", ContactSyncServices.class);
        this.defineSecureApi(router, adminVerifier, "/tenants/system/gr/{partitionId}/{dataCenter}", PartitionSyncResource.class);
        this.defineSecureApi(router, adminVerifier, "/tenants/system/datacenter/{partitionId}", PartitionDataCenterResource.class);

        // The group and record NLP resources each serve both the collection template and the item
        // template; the id variable is absent on the collection path.
        this.defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/nlp_group", NLPgroups.class);
        this.defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/nlp_group/{NlpGroupId}", NLPgroups.class);
        this.defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/nlp", NLPrecords.class);
        this.defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/nlp/{NlpId}", NLPrecords.class);
        this.defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/nlp_file/{NlpId}", NLPfiles.class);

        // Both the rule list and the single rule go to DataProtectionRules; {ruleId} is set only
        // on the second template.
        this.defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/data_protection", DataProtectionRules.class);
        this.defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/data_protection/{ruleId}", DataProtectionRules.class);

        // Chat and video session creation share one resource; these session endpoints, like those
        // below, have no Basic authentication guard.
        router.attach("/chat/session", Five9IVRChatResource.class);
        router.attach("/video/session", Five9IVRChatResource.class);
        router.attach("/email/session", Five9IVREmailResource.class);
        router.attach("/survey/session", Five9IVRSurveyResource.class);

        // Chat and text session routes by id share TextSessionResource; the log and partition move
        // routes below are also attached without a guard.
        router.attach("/chat/session/{sessionId}", TextSessionResource.class);
        router.attach("/text/session/{sessionId}", TextSessionResource.class);
        router.attach("/tenants/{tenantId}/logs/{userId}", TenantUserLogs.class);
        router.attach("/partitions/{partitionId}/datacenter/{datacenterId}", MoveTenantToBackupServer.class);

        // Business Hours Resource
        this.defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/businessHours", BusinessHoursResource.class);
        // The tenant-wide and profile-level business hours share one resource; {profileName} is
        // present only on the second template.
        this.defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/profiles/{profileName}/businessHours", BusinessHoursResource.class);

        // Called before the credentials block below, which calls createInstance again to reach the
        // same instance and store the custdb username and password.
        Five9Users.createInstance();

        // An exception from any step in this block skips every later step in it but is only
        // logged, so the router is still returned with partial configuration.
        try {
            String pvFTP_PATH = this.getParamValue("ftp.path");
            if (pvFTP_PATH != null && !pvFTP_PATH.isEmpty()) {
                // Only non-empty values replace the Utilities defaults; a missing or empty
                // parameter leaves the existing value alone.
                Utilities.getInstance().setFTP_PATH(pvFTP_PATH);
            }

            String pvSYSTEM_URL = this.getParamValue("system.url");
            if (pvSYSTEM_URL != null && !pvSYSTEM_URL.isEmpty()) {
                Utilities.getInstance().setSYSTEM_URL(pvSYSTEM_URL);
            }

            String pvTOKEN_ACCESS_URL = this.getParamValue("accesstoken.url");
            if (pvTOKEN_ACCESS_URL != null && !pvTOKEN_ACCESS_URL.isEmpty()) {
                Utilities.getInstance().setTOKEN_ACCESS_URL(pvTOKEN_ACCESS_URL);
            }

            String pvMESSAGING_PATH = this.getParamValue("messagebus.path");
            if (pvMESSAGING_PATH != null && !pvMESSAGING_PATH.isEmpty()) {
                Utilities.getInstance().setMESSAGING_PATH(pvMESSAGING_PATH);
                // A driver is created only when a messaging path is configured; the instance is
                // not stored here.
                new MessageBusDriver(Utilities.getInstance().getMESSAGING_PATH());
            }

            // Configuration gets the same FTP path and system URL as Utilities, again only when
            // they are non-empty.
            Configuration cnf = Configuration.getInstance();
            if (pvFTP_PATH != null && !pvFTP_PATH.isEmpty()) {
                cnf.setFtpPath(pvFTP_PATH);
            }
            if (pvSYSTEM_URL != null && !pvSYSTEM_URL.isEmpty()) {
                cnf.setSystemUrl(pvSYSTEM_URL);
            }
            cnf.setMasterKey(getParamValue("masterkey.name"));
            cnf.setSyncUser(getParamValue("syncapi.user"));
            cnf.setSyncPassword(getParamValue("syncapi.password"));
            // Boolean.parseBoolean treats a missing parameter or any text other than "true"
            // (ignoring case) as false.
            cnf.setRightNowCredentialsEncryptionDisabled(Boolean.parseBoolean(getParamValue("five9.right_now_credentials_encryption_disabled")));
            cnf.setFlywayCustomerPath(getParamValue("flyway.customer_path"));
            cnf.setFlywayAllowOutOfOrder(Boolean.parseBoolean(firstNonEmpty(getParamValue("flyway.allow_out_of_order"), "false")));
            // Missing or empty numeric parameters fall back to the literal defaults. Example: no
            // timeout parameter parses "60"; a value like "1m" throws, which skips the rest of
            // this block.
            cnf.setBulkDispositionTimeout(Integer.parseInt(firstNonEmpty(getParamValue("bulk_disposition.timeout"), "60")));
            cnf.setBulkDispositionInterRequestDelay(Integer.parseInt(firstNonEmpty(getParamValue("bulk_disposition.inter_request_delay"), "600")));
            cnf.setCloudApiMaxRetries(Integer.parseInt(firstNonEmpty(getParamValue("five9.cloud_api_max_retries"), "3")));
            // Parses the cluster list a second time; it cannot fail here, because the same parse
            // already passed at factory setup.
            cnf.setSccMainClusters(getSccMainClusters());

            // The token manager is created and initialized before initializeOAuth2Configuration
            // runs, so initialize runs before the OAuth2 settings are stored.
            tokenManager = new TokenManager();
            tokenManager.initialize();

            // Utilities gets the master key and sync credentials as well as Configuration, so both
            // singletons hold the same values.
            Utilities.getInstance().setMasterKey(this.getParamValue("masterkey.name"));

            Utilities.getInstance().setSyncUser(this.getParamValue("syncapi.user"));
            Utilities.getInstance().setSyncPassword(this.getParamValue("syncapi.password"));

            // select whether inbound / outbound MS Exchange should use EWS
            Utilities.getInstance().setUseEWSForExchangeInbound(MS_EXCHANGE_LIB.equalsIgnoreCase(getParamValue("five9.ms_exchange_library_inbound")));
            Utilities.getInstance().setUseEWSForExchangeOutbound(MS_EXCHANGE_LIB.equalsIgnoreCase(getParamValue("five9.ms_exchange_library_outbound")));
                        
            // A non-numeric OAuth2 size, validity or wait time throws here, and the CORS-unrelated
            // steps below (encryption flag, custdb credentials) are then skipped.
            this.initializeOAuth2Configuration();

            String pvSocoPassEncriptDisabled = this.getParamValue("five9.right_now_credentials_encryption_disabled");
            // Reads the same encryption flag that was already given to Configuration and applies
            // it to Utilities too.
            Utilities.getInstance().setRightNowCredentialsEncryptionDisabled(Boolean.parseBoolean(pvSocoPassEncriptDisabled));

            // CustDB login credentials from web.xml
            try {
                String pvF9User = this.getParamValue("five9.custdb.user");
                Five9Users.createInstance().setCustDBUsername(pvF9User);
                
                // prefer the decrypted password, fall back to the plain one
                String decryptedCustDBPass = DecryptionSupport.decrypt(this.getParamValue("five9.custdb.encrypted_password"));
                // Example: if decryption yields null or "", the plain password parameter is used;
                // if both are absent, the stored password is null.
                String pvF9Pass = firstNonEmpty(decryptedCustDBPass, this.getParamValue("five9.custdb.password"));
                Five9Users.createInstance().setCustDBPassword(pvF9Pass);
            } catch (Exception e) {
                log.exception(e, "EXCEPTION getting five9.custdb.user  five9.custdb.password");
            }

        } catch (Exception e) {
            log.exception(e, "EXCEPTION getting system urls from web.xml");
        }

        // the CORS headers that resources put in the raw header list reach the response as its properties
        return new Filter(getContext(), router) {
            @Override
            protected void afterHandle(Request request, Response response) {
                Utilities.moveCORSHeaders(response);
            }
        };
    }

    /**
     * Copies OAuth2 parameters into the static OAuth2Configuration. String values are stored as
     * read, possibly null; numeric values fall back to defaults only when missing or empty.
     * Example: an absent state size parses "32", and an absent refresh wait parses "60".
     */
    private void initializeOAuth2Configuration() {
        // Get the redirect URL of the client web application.
        final String clientRedirectUrl = this.getParamValue("oauth2.client_redirect_url");
        OAuth2Configuration.setClientRedirectUrl(clientRedirectUrl);
        
        //  Size of the authorization state used to identify callbacks from OAuth2 providers
        //  during the authorization handshakes.
        //  Use 32 as the default value.
        final String authorizationStateSizeStr = this.getParamValue("oauth2.authorization_state_size");
        final int authorizationStateSize = Integer.parseInt(firstNonEmpty(authorizationStateSizeStr, "32"));
        OAuth2Configuration.setAuthorizationStateLength(authorizationStateSize);
        
        //  Validity interval for the authorization state used to identify callbacks from OAuth2 providers
        //  during the authorization handshakes.
        //  Use 172800 as the default value.
        final String authorizationStateValidityStr = this.getParamValue("oauth2.authorization_state_validity_interval");
        final int authorizationStateValidity = Integer.parseInt(firstNonEmpty(authorizationStateValidityStr, "172800"));
        OAuth2Configuration.setAuthorizationStateValidity(authorizationStateValidity);
        
        // Set the custom state suffix.
        final String customStateSuffix = this.getParamValue("oauth2.custom_state_suffix");
        OAuth2Configuration.setCustomStateSuffix(customStateSuffix);    
        
        // Set the wait time for token refreshes.
        // The value defaults to 60.
        final String tokenRefreshWaitTimeStr = this.getParamValue("oauth2.token_refresh_wait_time");
        final int tokenRefreshWaitTme = Integer.parseInt(firstNonEmpty(tokenRefreshWaitTimeStr, "60"));
        OAuth2Configuration.setTokenRefreshWaitTime(tokenRefreshWaitTme);   
    }

    /**
     * Shuts the token manager down when the application object is finalized, after the superclass
     * finalizer has run.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        tokenManager.shutdown();
    }

    /**
     * Puts a fresh HTTP Basic authenticator with a null context and a fixed realm in front of the
     * resource class, so each template gets its own guard that shares the given verifier.
     */
    private void defineSecureApi(final Router router, final SecureUserVerifier verifier, final String pathTemplate,
            final Class<? extends ServerResource> resourceClass) {
        //  use basic authentication
        final ChallengeAuthenticator guard = new ChallengeAuthenticator(null, ChallengeScheme.HTTP_BASIC, "RenbeLioRealm");
        guard.setVerifier(verifier);
        // The guard forwards to the resource class only after the verifier accepts the
        // credentials; otherwise Restlet answers with an authentication challenge.
        guard.setNext(resourceClass);

        router.attach(pathTemplate, guard);
    }
}
