package com.syratec.service.client.auth;

import java.io.IOException;

/**
 * Supplies the token a service client puts in the Authorization header of every request.
 */
public interface AuthTokenProvider {
    /**
     * Called for each request; failing to obtain a token throws IOException.
     */
    String getToken() throws IOException;
}
