/*
 * Reads the login cache and lockout settings once, when the class initializes, from system
 * properties or environment variables, with built-in defaults, and logs them. Static fields and
 * static blocks run in source order, so each log block sees the values declared above it.
 * LoginLockouts reads the lockout values on every counter increase.
 */
package com.syratec.foundation.login;

import com.syratec.foundation.env.Environment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LoginConfiguration {
    private static final Logger log = LoggerFactory.getLogger(LoginConfiguration.class);

    private LoginConfiguration() {
    }

    /**
     * A value that is not a valid integer throws NumberFormatException here, which makes class
     * initialization fail.
     */
    private static final int getIntProperty(String name, int defaultValue) {
        return Integer.parseInt(Environment.getInstance().getProperty(name, String.valueOf(defaultValue)));
    }

    public static final int LOGIN_DATA_CACHE_EXPIRATION_INTERVAL_IN_SECONDS =
            getIntProperty("com.syratec.scc.legacy.LoginConfiguration.cacheExpirationInterval", 15);

    public static final int LOGIN_DATA_CACHE_MAX_SIZE =
            getIntProperty("com.syratec.scc.legacy.LoginConfiguration.cacheMaxSize", 2000);

    static {
        log.info("Login cache configuration: expiration interval[{}]s, max cache size[{}]",
                LOGIN_DATA_CACHE_EXPIRATION_INTERVAL_IN_SECONDS,
                LOGIN_DATA_CACHE_MAX_SIZE);
    }

    public static final int LOGIN_LOCKOUT_MAX_ATTEMPTS =
            getIntProperty("com.syratec.scc.legacy.LoginConfiguration.lockoutMaxAttempts", 5);

    /**
     * The default of 15 * 60 is 900 seconds, which is fifteen minutes.
     */
    public static final int LOGIN_LOCKOUT_DURATION_IN_SECONDS =
            getIntProperty("com.syratec.scc.legacy.LoginConfiguration.lockoutDuration", 15 * 60);

    public static final int LOGIN_FAILURE_EXPIRATION_IN_SECONDS =
            getIntProperty("com.syratec.scc.legacy.LoginConfiguration.lockoutFailureExpiration", 3600);

    static {
        log.info("Login lockout configuration: max attempts[{}], lockout duration[{}]s, lockout failure expiration[{}]",
                LOGIN_LOCKOUT_MAX_ATTEMPTS,
                LOGIN_LOCKOUT_DURATION_IN_SECONDS,
                LOGIN_FAILURE_EXPIRATION_IN_SECONDS);
    }
}
