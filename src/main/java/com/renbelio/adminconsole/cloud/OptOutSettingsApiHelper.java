/*
 * Reads and writes a campaign's opt-out settings through the remote service. Each call loads fresh
 * settings from the database and stops if they fail isValid. Otherwise it takes the cached client
 * and runs one synchronous request, logging failures instead of throwing.
 */
package com.renbelio.adminconsole.cloud;

import com.renbelio.adminconsole.Five9CampaignTenant;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import retrofit2.Response;

public class OptOutSettingsApiHelper {

    static LoggerI log = Log4jImp.getInstance();

    /**
     * Returns the parsed body on a 2xx response. It returns null on invalid settings, a non-2xx
     * code or any exception, so the result alone cannot tell these cases apart.
     */
    static public OptOutSettings getOptOutSettingsCloud(Five9CampaignTenant five9CampaignTenant) {
        CloudSettings cloudSettings = CloudServicesFactory.getSATCloudSettings(five9CampaignTenant.getTenantId());
        if (cloudSettings == null || !cloudSettings.isValid()) {
            log.error("Cloud configuration is not valid.  Cannot use cloud API for domain [%d]", five9CampaignTenant.getTenantId());
            return null;
        }

        try {
            MessagingConfigClient configClientApi = CloudServicesFactory.getMessageConfigService(cloudSettings);
            // Tenant and campaign ids go into the URL path as decimal strings.
            Response<OptOutSettings> httpResponse = configClientApi.getOptOutDetails(String.valueOf(five9CampaignTenant.getTenantId()), String.valueOf(five9CampaignTenant.getCampaignId())).execute();
            if (!httpResponse.isSuccessful()) {
                // errorBody can be null, hence the guard; string() reads the whole error body.
                log.error("Messaging Configuration Service response code [%d] with body [%s]", httpResponse.code(), httpResponse.errorBody() != null ? httpResponse.errorBody().string() : "");
                return null;
            }
            return httpResponse.body();
        } catch (Exception e) {
            log.exception(e, "Messaging Configuration Service Exception");
        }
        return null;
    }

    /**
     * Returns true only when a response arrived with a 2xx code. An exception leaves httpResponse
     * null, and a non-2xx response is logged; both give false.
     */
    static public boolean setOptOutSettingsCloud(Five9CampaignTenant five9CampaignTenant, OptOutSettings optOutSettings) {
        CloudSettings cloudSettings = CloudServicesFactory.getSATCloudSettings(five9CampaignTenant.getTenantId());
        if (cloudSettings == null || !cloudSettings.isValid()) {
            log.error("Cloud configuration is not valid.  Cannot use cloud API for domain [%d]", five9CampaignTenant.getTenantId());
            return false;
        }

        Response<Void> httpResponse = null;
        try {
            MessagingConfigClient configClientApi = CloudServicesFactory.getMessageConfigService(cloudSettings);
            httpResponse = configClientApi.setOptOutDetails(String.valueOf(five9CampaignTenant.getTenantId()), String.valueOf(five9CampaignTenant.getCampaignId()), optOutSettings).execute();
            if (!httpResponse.isSuccessful()) {
                log.error("Messaging Configuration Service response code [%d] with body [%s]", httpResponse.code(), httpResponse.errorBody() != null ? httpResponse.errorBody().string() : "");
            }
        } catch (Exception e) {
            log.exception(e, "Error connecting to messaging services to set opt out details");
        }

        return httpResponse != null && httpResponse.isSuccessful();
    }
}
