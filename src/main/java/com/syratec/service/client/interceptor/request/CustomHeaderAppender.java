/*
 * OkHttp interceptor that sets one fixed group of headers on every request before passing it down
 * the chain.
 */
package com.syratec.service.client.interceptor.request;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds fixed headers to every request of a service client.
 */
public class CustomHeaderAppender implements Interceptor {
    private final Map<String, String> headers;

    public CustomHeaderAppender(Map<String, String> headers) {
        // Copied, so later changes to the caller's map do not reach requests.
        this.headers = new HashMap<>(headers);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder request = chain.request().newBuilder();
        // header() replaces any header of the same name already on the request.
        headers.forEach(request::header);
        return chain.proceed(request.build());
    }
}
