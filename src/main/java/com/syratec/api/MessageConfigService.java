/*
 * Retrofit interface for the messaging configuration API; CloudServicesFactory builds its
 * implementation with the environment's base URL and bearer token auth. Each method returns a
 * Call, which sends nothing until it is executed or enqueued.
 */
package com.syratec.api;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface MessageConfigService {
    @Headers({"Content-Type: application/json"})
    @POST("/messaging-config/v1/domains/{domainId}/campaigns/{campaignId}/socials")
    Call<String> updateSocials(@Path("domainId") Long domainId,
                               @Path("campaignId") Long campaignId,
                               @Body Socials socials);

    /**
     * The channel path segment is converted to text through Retrofit's converter, by default its
     * toString form.
     */
    @DELETE("/messaging-config/v1/domains/{domainId}/campaigns/{campaignId}/socials/{type}/{socialId}")
    Call<String> deleteSocial(@Path("domainId") Long domainId,
                              @Path("campaignId") Long campaignId,
                              @Path("type") Channel channel,
                              @Path("socialId") String socialId);

}
