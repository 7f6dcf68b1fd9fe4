/*
 * Checks whether an Exchange Web Services endpoint accepts an account's inbound or outbound
 * settings by binding to the Inbox folder. createService builds an ExchangeService for the chosen
 * mode. It uses plain web credentials when the account has no token id for that mode, and
 * otherwise a bearer token loaded through MailValidatorManager.getToken and wrapped in
 * AccessTokenCredentials. verify first checks that credentials exist, then creates the service,
 * tries the bind, maps the outcome to a ValidateResult error code and closes the service.
 */
package com.syratec.adminconsole.email;

import com.renbelio.adminconsole.oauth2.response.Token;

import java.net.URI;
import java.net.URISyntaxException;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceRequestException;
import microsoft.exchange.webservices.data.core.request.HttpWebRequest;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.credential.ExchangeCredentials;
import microsoft.exchange.webservices.data.credential.WebCredentials;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public final class EWSExchangeValidator implements MailValidator {

    private static final Logger LOGGER = LoggerFactory.getLogger(EWSExchangeValidator.class);
    /**
     * Prefix for every debug line written by verify, so log entries from this check can be
     * grouped.
     */
    private static final String TESTING_CONN_EXCHANGE = "TESTING EMAIL SERVER";

    /**
     * Both fields are set once by the constructor and read by verify; the mode decides which host
     * and credentials createService uses.
     */
    private final EmailAccount emailAccount;
    private final EmailAccount.EmailMode emailMode;

    /**
     * Sends an OAuth2 access token as an HTTP bearer header instead of a username and password.
     */
    private static final class AccessTokenCredentials extends ExchangeCredentials {

        private final String tokenValue;

        public AccessTokenCredentials(String tokenValue) {
            this.tokenValue = tokenValue;
        }

        @Override
        public void prepareWebRequest(HttpWebRequest client) throws URISyntaxException {
            // The base preparation runs first, and the Authorization header is then added to the
            // same request headers.
            super.prepareWebRequest(client);
            client.getHeaders().put("Authorization", "Bearer " + tokenValue);
        }
    }

    /**
     * Creates and initializes an ExchangeService.
     *
     * @return The ExchangeService.
     */
    private static ExchangeService createService(EmailAccount emailAccount, EmailAccount.EmailMode emailMode) {
        // Only INBOUND and OUTBOUND are handled. This check sits before the try, so the exception
        // reaches the caller instead of being logged and turned into null.
        if (emailMode != EmailAccount.EmailMode.INBOUND && emailMode != EmailAccount.EmailMode.OUTBOUND) {
            throw new IllegalArgumentException("Unexpected e-mail mode: " + emailMode);
        }
        WebCredentials webCredentials;
        ExchangeService service;
        Token accessToken = null;
        try {
            service = new ExchangeService(ExchangeVersion.Exchange2010_SP2);
            webCredentials = null;
            // Inbound uses the host and the incoming token id. Outbound uses the SMTP host, the
            // SMTP username and password, and the outgoing token id.
            if (emailMode == EmailAccount.EmailMode.INBOUND) {
                service.setUrl(new URI(emailAccount.getHost()));
                if (emailAccount.getIncomingTokenId() == null) {
                    webCredentials = new WebCredentials(emailAccount.getUsername(), emailAccount.getPassword());
                } else {
                    accessToken = MailValidatorManager.getToken(emailAccount.getTenantId(), emailAccount.getIncomingTokenId());
                }
            } else {
                service.setUrl(new URI(emailAccount.getSmtpHost()));
                if (emailAccount.getOutgoingTokenId() == null) {
                    webCredentials = new WebCredentials(emailAccount.getSmtpusername(), emailAccount.getSmtppassword());
                } else {
                    accessToken = MailValidatorManager.getToken(emailAccount.getTenantId(), emailAccount.getOutgoingTokenId());
                }
            }

            // webCredentials is still null exactly when a token id was set, so the token branch is
            // taken.
            if (webCredentials != null) {
                service.setCredentials(webCredentials);
            } else {
                // Pre-authentication is switched on together with the bearer credentials.
                service.setPreAuthenticate(true);
                service.setCredentials(new AccessTokenCredentials(accessToken.getAccessTokenValue()));
            }
            return service;

        } catch (Exception ex) {
            // Any exception in the try, such as a malformed URI, a failing token lookup or a token
            // that came back null, is logged here and turned into a null return, which verify
            // reports as code 0.
            LOGGER.error("Exception in creating ExchangeService for {}", emailAccount.getLogString(), ex);
            return null;
        }
    }

    /**
     * Initialize the class.
     */
    public EWSExchangeValidator(EmailAccount emailAccount, EmailAccount.EmailMode mode) {
        this.emailAccount = emailAccount;
        this.emailMode = mode;
    }

    @Override
    @SuppressWarnings("UseSpecificCatch")
    public ValidateResult verify() {
        // The mode picks which credential set must be present; without it no connection is tried
        // and code 5, the authentication failure code, is returned.
        boolean hasCredentials = (emailMode == EmailAccount.EmailMode.INBOUND)
            ? emailAccount.hasInboundCredentials() : emailAccount.hasOutboundCredentials();
        if (!hasCredentials) {
            return new ValidateResult(false, 5, null);
        }

        ExchangeService service = EWSExchangeValidator.createService(emailAccount, emailMode);
        // The result starts as a failure with code 0 and keeps that code when no service could be
        // built.
        ValidateResult result = new ValidateResult(false, 0, null);
        if (service == null) {
            return result;
        }

        LOGGER.debug("{}: Connecting to {}...", TESTING_CONN_EXCHANGE, emailAccount.getLogString());

        try {
            // test connection
            Folder.bind(service, WellKnownFolderName.Inbox, PropertySet.IdOnly);
        } catch (ServiceRequestException svcEx) {
            String exStr = svcEx.toString();
            // The failure is treated as an authentication problem only when the exception text
            // contains "Unauthorized" after its first character; that gives code 5, and anything
            // else gives the connection-failed code.
            if (exStr.indexOf("Unauthorized") > 0) {
                LOGGER.debug("{} - EXCEPTION: Authentication FAILED for {}: {}",
                    TESTING_CONN_EXCHANGE, emailAccount.getLogString(), svcEx.getMessage());
                result.setErrorCode(5);
            } else {
                LOGGER.debug("{} - EXCEPTION: Connection FAILED for {}: {}",
                    TESTING_CONN_EXCHANGE, emailAccount.getLogString(), svcEx.getMessage());
                result.setErrorCode(MailAcctConst.CONN_FAILED);
            }
            result.setException(svcEx);
            return result;

        } catch (Exception ex) {
            // Any other exception keeps code 0, which MailValidatorManager reports with its
            // generic connection-failed message.
            LOGGER.debug("{} - EXCEPTION: Connection FAILED for {}: {}",
                TESTING_CONN_EXCHANGE, emailAccount.getLogString(), ex.getMessage());
            result.setErrorCode(0);
            result.setException(ex);
            return result;

        } finally {
            // Errors while closing are ignored, so they cannot replace the result already chosen.
            if (service != null) {
                try {
                    service.close();
                } catch (Exception e) {
                }
            }
        }

        // This line is reached only when the bind threw nothing; code 1 means success.
        result.setErrorCode(1);
        LOGGER.debug("{} - SUCCESSFUL: {}", TESTING_CONN_EXCHANGE, emailAccount.getLogString());
        return result;
    }

    /**
     * MailValidatorManager uses this mode to build the success message.
     */
    @Override
    public EmailAccount.EmailMode getMode() {
        return emailMode;
    }
}
