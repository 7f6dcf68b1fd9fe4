/*
 * Retrofit interface where both calls address one campaign under one domain, with paths resolved
 * against the base URL the factory builds. The helper runs each Call synchronously with execute.
 */
package com.renbelio.adminconsole.cloud;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface MessagingConfigClient {
    @Headers( "Content-Type: application/json" )
    @PUT( "domains/{domainId}/campaigns/{campaignId}/optout")
    Call<Void> setOptOutDetails( @Path("domainId") String tenantId, @Path("campaignId") String campaignId, @Body OptOutSettings optOutSettings);

    @Headers( "Content-Type: application/json" )
    @GET( "domains/{domainId}/campaigns/{campaignId}" )
    Call<OptOutSettings> getOptOutDetails( @Path("domainId") String tenantId, @Path("campaignId") String campaignId);
}
