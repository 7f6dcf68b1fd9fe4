package com.renbelio.HFNReports;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.logging.Level;

import org.restlet.Request;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.Header;
import org.restlet.engine.security.HttpBasicHelper;
import org.restlet.util.Series;

/**
 * This class overrides the HTTP basic authentication helper class to support
 * UTF-8 encoding of web service passwords.
 */
public class Utf8HttpBasicHelper extends HttpBasicHelper {
    /**
     * Decodes the Base64-encoded raw value of the provided challenge response
     * as a UTF-8 string.
     *
     * @param cr the challenge response
     * @return the credentials string provided by the challenge response, or
     *         null if there is no raw value or it cannot be decoded
     */
    private String decodeCredentialsString(ChallengeResponse cr) {
        String credentialsString = null;

        String rawValue = cr.getRawValue();
        if (rawValue == null) {
            return null;
        }

        try {
            // An invalid Base64 string raises IllegalArgumentException. That is logged and treated
            // as no credentials.
            byte[] bytes = Base64.getDecoder().decode(rawValue);
            if (bytes != null) {
                credentialsString = new String(bytes, StandardCharsets.UTF_8);
            }
        } catch (IllegalArgumentException e) {
            getLogger().log(Level.WARNING, e.getMessage(), e);
            return null;
        }

        return credentialsString;
    }

    @Override
    public void parseResponse(ChallengeResponse cr, Request request, Series<Header> headers) {
        String credentialsString = decodeCredentialsString(cr);

        if (credentialsString == null || credentialsString.isEmpty()) {
            getLogger().warning("No credentials provided");
            return;
        }

        // Splits at the first colon only, so the password may itself contain colons. A value
        // without a colon leaves the identifier and secret unset.
        int idx = credentialsString.indexOf(':');

        if (idx == -1) {
            getLogger().warning("Unable to parse credentials");
        } else {
            cr.setIdentifier(credentialsString.substring(0, idx));
            cr.setSecret(credentialsString.substring(idx + 1));
        }
    }
}
