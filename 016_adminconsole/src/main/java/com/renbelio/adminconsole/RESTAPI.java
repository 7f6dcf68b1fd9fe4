/*
 * Builds the console's HTTP API at start-up. It first hands the two main data sources and the
 * custom-database credentials to ODBCAccessFactory, then maps URI templates to resource classes on
 * a Restlet Router, and finally copies context parameters into the shared Configuration singleton
 * and OAuth2Configuration. Most routes pass through a basic-authentication guard that checks
 * credentials with one shared SecureUserVerifier; a few are attached with no guard. Parameters are
 * read through getParamValue, with firstNonEmpty supplying defaults or fallbacks.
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
import com.renbelio.adminconsole.oauth2.TokenResource;
import com.renbelio.adminconsole.oauth2.TokensResource;
import com.renbelio.adminconsole.service.BackendRPCService;
import com.re.common.DatabaseAccess;

import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.core.kernel.MessageBusDriver;
import org.restlet.Application;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Status;
import org.restlet.resource.ServerResource;
import org.restlet.routing.Router;
import org.restlet.security.ChallengeAuthenticator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RESTAPI extends Application {

  private static final Logger LOGGER = LoggerFactory.getLogger(RESTAPI.class);

  /**
   * Static, so it is shared by every instance and reachable from other classes. It stays null
   * until createInboundRoot reaches its creation step inside the try block.
   */
  public static BackendRPCService backendRPCService;
  /**
   * Compared case-insensitively against the two mail-library parameters. Only a match turns the
   * corresponding Configuration flag on.
   */
  private static final String MS_EXCHANGE_LIB = "msExchange";

  /**
   * Returns the first value of the named context parameter, or null when the parameter is not set.
   * Every setting in this class is read this way.
   */
  private String getParamValue(String pName) {
    return getContext().getParameters().getFirstValue(pName);
  }

  /**
   * Returns s1 unless it is null or empty, otherwise s2 as given. For example, firstNonEmpty(null,
   * "60") gives "60", while firstNonEmpty("90", "60") gives "90".
   */
  private static String firstNonEmpty(String s1, String s2) {
    return s1 != null && !s1.isEmpty() ? s1 : s2;
  }

  private DatabaseAccess createVccCustomDatabaseAccess() {
    final String dbUser = getParamValue("five9.custdb.user");
    // The decrypted value wins, and the plain password parameter is used only when decryption
    // yields null or an empty string.
    final String dbPassword = firstNonEmpty(DecryptionSupport.decrypt(getParamValue("five9.custdb.encrypted_password")), getParamValue("five9.custdb.password"));
    // Uses the same numeric arguments as createSccCustomDatabaseAccess, so both custom databases
    // get identical settings.
    return new DatabaseAccess(dbUser, dbPassword, 10, 5, 2, 30000, 1, 3600);
  }

  private DatabaseAccess createSccCustomDatabaseAccess() {
    final String dbUser = getParamValue("five9.custsccdb.user");
    final String dbPassword = firstNonEmpty(DecryptionSupport.decrypt(getParamValue("five9.custsccdb.encrypted_password")), getParamValue("five9.custsccdb.password"));
    return new DatabaseAccess(dbUser, dbPassword, 10, 5, 2, 30000, 1, 3600);
  }

  /**
   * Long.MIN_VALUE marks an absent parameter. A value that is not a decimal long makes parseLong
   * throw, and because this runs before the try block in createInboundRoot, that exception is not
   * caught there.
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

  private Collection<Long> getSccMainClusters() {
    String sccMainClustersString = getParamValue("five9.custsccdb.main_clusters");
    if (StringUtils.isBlank(sccMainClustersString)) {
      return Collections.emptySet();
    } else {
      // Splits on commas, parses each piece and collects the results into a set, so "3,7,3"
      // becomes {3, 7}. Pieces are not trimmed, so "3, 7" throws on " 7", and an empty piece as in
      // "3,,7" throws too. A null or blank parameter gives an empty set instead.
      return Splitter.on(',').splitToStream(sccMainClustersString).map(Long::parseLong).collect(Collectors.toSet());
    }
  }

  @Override
  public synchronized Restlet createInboundRoot() {
    LOGGER.debug("Starting SoCoAdmin Restlet 10.0_01");
    LOGGER.debug("   Initialize DataBase Connections  java:comp/env/jdbc/AdminConsolePrimary");

    // Runs before any route exists and outside the try block, so an exception from these lookups
    // or from the factory calls leaves this method without returning a router.
    DataSource sccMainDataSource = DataSourceContextUtil.lookup("java:comp/env/jdbc/AdminConsolePrimary");
    DataSource vccMainDataSource = DataSourceContextUtil.lookup("java:comp/env/jdbc/Five9MainDBPrimary");
    // getSccMainClusters is evaluated here and again near the end for Configuration, which yields
    // two separate sets parsed from the same parameter.
    ODBCAccessFactory.initializeScc(sccMainDataSource, createSccCustomDatabaseAccess(), getDataCenterId(), getSccMainClusters());
    ODBCAccessFactory.initializeVcc(vccMainDataSource, createVccCustomDatabaseAccess());

    Router router = new Router(getContext());

    SecureUserVerifier adminVerifier = new SecureUserVerifier();

    // Each defineSecureApi call puts its own authenticator in front of the resource, while routes
    // added with router.attach reach their resource with no authentication.
    defineSecureApi(router, adminVerifier, "/tenants", TenantsResource.class);
    defineSecureApi(router, adminVerifier, "/tenants/{tenantName}", TenantResource.class);
    defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/id", TenantIdResource.class);
    // Attached directly, like the idp route and the session, logs and partition routes further
    // down.
    router.attach("/tenants/{tenantName}/{email}/login", TenantUserLoginResource.class);
    router.attach("/idp", IdpResource.class);
    defineSecureApi(router, adminVerifier, "/login", LoginResource.class);
    defineSecureApi(router, adminVerifier, "/tenant_globals/{tenantName}", Five9TenantGlobals.class);
    defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/users", UsersResource.class);
    defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/users/{email}", UserResource.class);
    defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/groups", GroupsResource.class);
    defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/groups/{name}", GroupResource.class);
    defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/groups/{name}/users", GroupUsersResource.class);
    defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/groups/{name}/users/{userId}", GroupUserResource.class);
    defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/communities", CommunitiesResource.class);
    defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/communities/{name}", CommunityResource.class);
    defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/clusters", ClustersResource.class);
    defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/clusters/{name}", ClusterResource.class);
    // The v2 templates identify clusters and profiles by id, whereas the older templates use a
    // name. Both forms can share a resource class, and only the path variables differ.
    defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/v2/clusters/{id}", ClusterResourceV2.class);
    defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/profiles", ProfilesResource.class);
    defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/profiles/{name}", ProfileResource.class);
    defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/profiles/{name}/verifyEmail", ValidateEmailAcctResource.class);
    defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/mailServers", TenantMailServersResource.class);
    defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/profiles/{name}/tokens", TokensResource.class);
    defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/profiles/{name}/authorizationStates", AuthorizationStateResource.class);
    defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/profiles/{name}/tokens/{tokenId}", TokenResource.class);
    defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/v2/profiles/{profileId}/verifyEmail", ValidateEmailAcctResource.class);
    defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/v2/profiles/{profileId}/tokens", TokensResource.class);
    defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/v2/profiles/{profileId}/authorizationStates", AuthorizationStateResource.class);
    defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/v2/profiles/{profileId}/tokens/{tokenId}", TokenResource.class);
    // These templates name their variables tenantId and id rather than tenantName and name, so the
    // request attributes Restlet fills from the path differ.
    defineSecureApi(router, adminVerifier, "/tenants/{tenantId}/profiles/{id}/rulesfile", ProfileRulesFile.class);
    defineSecureApi(router, adminVerifier, "/tenants/{tenantId}/profiles/{id}/nbafile", ProfileNBAFile.class);
    defineSecureApi(router, adminVerifier, "/tenants/{tenantId}/profiles/{id}/profileavatar", ProfileAvatar.class);
    defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/readoffers", ProactiveChat.class);
    defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/dispositions", DispositionsResource.class);
    defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/dispositions/{name}", DispositionResource.class);
    defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/userassists", UserAssistsResource.class);
    defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/userassists/{id}", UserAssistResource.class);
    defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/conversationsTopics", ConversationsCloudsResource.class);
    defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/conversationsTopics/{name}", ConversationCloudResource.class);
    defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/adminReports", AdminReportsResource.class);
    defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/attributes", AdminAttributesResource.class);
    defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/attributes/{id}", AdminAttributeResource.class);
    defineSecureApi(router, adminVerifier, "/mediaTypes", MediaTypesResource.class);
    defineSecureApi(router, adminVerifier, "/listeners", ListenersResource.class);
    defineSecureApi(router, adminVerifier, "/listenersMedia", ListenerMediaResource.class);
    defineSecureApi(router, adminVerifier, "/timezones", TimezoneResource.class);
    defineSecureApi(router, adminVerifier, "/tenants/{tenantId}/useravatar/{id}", UsersAvatar.class);
    defineSecureApi(router, adminVerifier, "/tenants/{tenantId}/tenantavatar", TenantsAvatar.class);
    defineSecureApi(router, adminVerifier, "/tenants_five9", Five9TenantsResource.class);
    defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/profiles_five9", Five9ProfilesResource.class);
    defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/users_five9", Five9UsersResource.class);
    defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/groups_five9", Five9GroupsResource.class);
    defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/dispositions_five9", Five9DispositionsResource.class);
    defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/user_group_five9", Five9GroupsUsersResource.class);
    defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/userProfile_groups_five9", Five9UserProfileGroupsUsersResource.class);
    defineSecureApi(router, adminVerifier, "/forcedTenantSync", ForcedTenantSync.class);
    // One resource class is mounted on three system templates, and only the third carries a
    // partitionId variable.
    defineSecureApi(router, adminVerifier, "/tenants/system/resources", SyncResources.class);
    defineSecureApi(router, adminVerifier, "/tenants/system/syncservers", SyncResources.class);
    defineSecureApi(router, adminVerifier, "/tenants/system/syncserversfortenant/{partitionId}", SyncResources.class);
    defineSecureApi(router, adminVerifier, "/tenants/system/contactsyncservices", GetContactSyncServices.class);
    defineSecureApi(router, adminVerifier, "/tenants/system/contactsyncservices/{partitionId}", ContactSyncServices.class);
    defineSecureApi(router, adminVerifier, "/tenants/system/gr/{partitionId}/{dataCenter}", PartitionSyncResource.class);
    defineSecureApi(router, adminVerifier, "/tenants/system/datacenter/{partitionId}", PartitionDataCenterResource.class);
    defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/nlp_group", NLPgroups.class);
    defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/nlp_group/{NlpGroupId}", NLPgroups.class);
    defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/nlp", NLPrecords.class);
    defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/nlp/{NlpId}", NLPrecords.class);
    defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/data_protection", DataProtectionRules.class);
    defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/data_protection/{ruleId}", DataProtectionRules.class);
    // Three templates share this resource: by profile with a media type, by profile without one,
    // and by request id.
    defineSecureApi(router, adminVerifier, "/tenants/{tenantId}/profiles/{profileId}/media/{mediaType}/bulk-disposition", BulkDispositionResource.class);
    defineSecureApi(router, adminVerifier, "/tenants/{tenantId}/profiles/{profileId}/bulk-disposition", BulkDispositionResource.class);
    defineSecureApi(router, adminVerifier, "/tenants/{tenantId}/bulk-disposition/{requestId}", BulkDispositionResource.class);
    defineSecureApi(router, adminVerifier, "/tenants/{tenantId}/create-schema", TenantMigrationResource.class);
    // Chat and video sessions share one resource class, and none of these session routes is
    // guarded.
    router.attach("/chat/session", Five9IVRChatResource.class);
    router.attach("/video/session", Five9IVRChatResource.class);
    router.attach("/email/session", Five9IVREmailResource.class);
    router.attach("/survey/session", Five9IVRSurveyResource.class);
    router.attach("/chat/session/{sessionId}", TextSessionResource.class);
    router.attach("/text/session/{sessionId}", TextSessionResource.class);
    router.attach("/tenants/{tenantId}/logs/{userId}", TenantUserLogs.class);
    router.attach("/partitions/{partitionId}/datacenter/{datacenterId}", MoveTenantToBackupServer.class);
    defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/businessHours", BusinessHoursResource.class);
    defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/profiles/{profileName}/businessHours", BusinessHoursResource.class);
    defineSecureApi(router, adminVerifier, "/tenants/{tenantName}/v2/profiles/{profileId}/businessHours", BusinessHoursResourceV2.class);

    // From here on the work is best effort: the first exception is logged, and every setting after
    // it keeps whatever Configuration already held. For example, a bulk_disposition.timeout of
    // "abc" makes parseInt throw, so the inter-request delay stays 0, the retry count 3 and the
    // cluster collection null.
    try {
      Configuration cnf = Configuration.getInstance();

      // The three path settings are overwritten only when present and non-empty, so otherwise the
      // empty-string defaults in Configuration remain.
      String lvPath = getParamValue("ftp.path");
      if (lvPath != null && !lvPath.isEmpty()) {
        cnf.setFtpPath(lvPath);
      }
      String lvSys = getParamValue("system.url");
      if (lvSys != null && !lvSys.isEmpty()) {
        cnf.setSystemUrl(lvSys);
      }
      String lvMsgBus = getParamValue("messagebus.path");
      if (lvMsgBus != null && !lvMsgBus.isEmpty()) {
        cnf.setMessagingPath(lvMsgBus);
        // The driver is constructed only when a messaging path is configured, and the instance is
        // not kept here.
        new MessageBusDriver(cnf.getMessagingPath());
      }

      backendRPCService = new BackendRPCService();
      backendRPCService.initialize();
      // Stored unconditionally, so an absent parameter stores null and isEncryptionKeyAvailable
      // then reports false.
      cnf.setMasterKey(getParamValue("masterkey.name"));
      cnf.setSyncUser(getParamValue("syncapi.user"));
      cnf.setSyncPassword(getParamValue("syncapi.password"));
      // equalsIgnoreCase returns false for a null argument, so a missing parameter leaves the flag
      // off.
      cnf.setUseEWSForExchangeInbound(MS_EXCHANGE_LIB.equalsIgnoreCase(getParamValue("five9.ms_exchange_library_inbound")));
      cnf.setUseEWSForExchangeOutbound(MS_EXCHANGE_LIB.equalsIgnoreCase(getParamValue("five9.ms_exchange_library_outbound")));

      // A non-numeric OAuth2 parameter throws out of this call, and through the shared catch every
      // setting below is skipped.
      initializeOAuth2Configuration();

      // parseBoolean is true only for "true" in any letter case, and anything else, including
      // null, gives false.
      cnf.setRightNowCredentialsEncryptionDisabled(Boolean.parseBoolean(getParamValue("five9.right_now_credentials_encryption_disabled")));

      cnf.setFlywayCustomerPath(getParamValue("flyway.customer_path"));
      cnf.setFlywayAllowOutOfOrder(Boolean.parseBoolean(firstNonEmpty(getParamValue("flyway.allow_out_of_order"), "false")));
      cnf.setBulkDispositionTimeout(Integer.parseInt(firstNonEmpty(getParamValue("bulk_disposition.timeout"), "60")));
      cnf.setBulkDispositionInterRequestDelay(Integer.parseInt(firstNonEmpty(getParamValue("bulk_disposition.inter_request_delay"), "600")));
      cnf.setCloudApiMaxRetries(Integer.parseInt(firstNonEmpty(getParamValue("five9.cloud_api_max_retries"), "3")));
      // Parses the same parameter that already succeeded before routing was set up, so a malformed
      // list never gets this far.
      cnf.setSccMainClusters(getSccMainClusters());
    } catch (Exception e) {
      LOGGER.error("EXCEPTION getting system urls from web.xml", e);
    }

    // Returned even when the try block failed part-way, in which case the routes are served with
    // the Configuration values set up to that point.
    return router;
  }

  /**
   * The redirect URL and custom state suffix are passed through as read, possibly null. The three
   * numbers default to 32, 172800 (2 * 24 * 60 * 60) and 60 when absent or empty, and a
   * non-numeric value throws NumberFormatException to the caller after the earlier setters have
   * already run.
   */
  private void initializeOAuth2Configuration() {
    String clientRedirectUrl = getParamValue("oauth2.client_redirect_url");
    OAuth2Configuration.setClientRedirectUrl(clientRedirectUrl);
    int authorizationStateSize = Integer.parseInt(firstNonEmpty(getParamValue("oauth2.authorization_state_size"), "32"));
    OAuth2Configuration.setAuthorizationStateLength(authorizationStateSize);
    int authorizationStateValidity = Integer.parseInt(firstNonEmpty(getParamValue("oauth2.authorization_state_validity_interval"), String.valueOf(2 * 24 * 60 * 60)));
    OAuth2Configuration.setAuthorizationStateValidity(authorizationStateValidity);
    OAuth2Configuration.setCustomStateSuffix(getParamValue("oauth2.custom_state_suffix"));
    int tokenRefreshWaitTme = Integer.parseInt(firstNonEmpty(getParamValue("oauth2.token_refresh_wait_time"), "60"));
    OAuth2Configuration.setTokenRefreshWaitTime(tokenRefreshWaitTme);
  }

  @Override
  protected void finalize() throws Throwable {
    super.finalize();
    // The field is static, so this shuts down whichever service the last createInboundRoot run
    // created.
    backendRPCService.shutdown();
  }

  // Guards the resource with HTTP basic authentication; failed challenges only answer 401.
  private void defineSecureApi(Router router, SecureUserVerifier verifier, String uriPattern, Class<? extends ServerResource> targetClass) {

    // Restlet's default challenge would also attach a basic-auth challenge request to the
    // response; this override replaces it, so only the status is set.
    ChallengeAuthenticator authenticator = new ChallengeAuthenticator(null, ChallengeScheme.HTTP_BASIC, "RenbeLioRealm") {
      @Override
      public void challenge(Response response, boolean stale) {
        response.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
      }
    };

    // A request reaches targetClass only after the verifier accepts its credentials. Given a
    // class, Restlet creates a new resource instance for each request.
    authenticator.setVerifier(verifier);
    authenticator.setNext(targetClass);

    router.attach(uriPattern, authenticator);
  }
}
