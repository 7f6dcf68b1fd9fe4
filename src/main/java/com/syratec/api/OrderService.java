package com.syratec.api;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

/**
 * Retrofit client interface of the cloud SMS order service. The path starts with "/", so it
 * resolves against the host root of the service URI.
 */
public interface OrderService {
    @Headers({"Content-Type: application/json"})
    @POST("/sms-service/v1/orders")
    Call<OrderResponse> createOrder(@Body OrderRequest order);
}
