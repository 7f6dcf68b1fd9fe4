/*
 * Checks that an Exchange account's settings can reach the server through the EWS Java API, for
 * either the inbound or the outbound side. The constructor builds an ExchangeService once from the
 * account, choosing host and credentials by mode, and uses a bearer token instead of username and
 * password when a token id is stored. verify then binds the Inbox and maps the outcome to an error
 * code. If building the service fails, the field stays null and verify returns its default result
 * without contacting the server; otherwise verify closes the service at the end of the call.
 */
package com.syratec.adminconsole.email;

import static com.syratec.adminconsole.email.EmailAccount.EmailMode.INBOUND;
import static com.syratec.adminconsole.email.EmailAccount.EmailMode.OUTBOUND;

import com.syratec.adminconsole.email.EmailAccount.EmailMode;
import com.renbelio.adminconsole.RESTAPI;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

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

@Deprecated
public final class EWSExchangeValidator implements MailValidator {
    private static LoggerI LOG = Log4jImp.getInstance();
    private static final String TESTING_CONN_EXCHANGE = "TESTING EMAIL SERVER";

    private final EmailAccount emailAccount;
    private final EmailMode emailMode;
    private final ExchangeService service;

    /**
     * Credentials that send a bearer access token: the base preparation runs first, then the
     * Authorization header is added to each request it prepares.
     */
    private static final class AccessTokenCredentials extends ExchangeCredentials {

        private final String tokenValue;

        public AccessTokenCredentials(String tokenValue) {
            this.tokenValue = tokenValue;
        }

        @Override
        public void prepareWebRequest(HttpWebRequest client) throws URISyntaxException {
            super.prepareWebRequest(client);
            client.getHeaders().put("Authorization", "Bearer " + tokenValue);
        }
    }

    /**
     * The mode is checked outside the try, so an unexpected mode throws out of the constructor.
     * Any later failure, such as a malformed host URI or a failed token read, is logged and yields
     * null.
     */
    private static ExchangeService createService(EmailAccount emailAccount, EmailMode emailMode) {
        if (emailMode != INBOUND && emailMode != OUTBOUND) {
            throw new IllegalArgumentException("Unexpected e-mail mode: " + emailMode);
        }

        try {
            ExchangeService service = new ExchangeService(ExchangeVersion.Exchange2010_SP2);

            String accessToken = null;
            WebCredentials webCredentials = null;

            // Inbound uses the incoming host and login or incoming token id; outbound uses the
            // SMTP host and SMTP login or outgoing token id. A null token id selects password
            // credentials.
            if (emailMode == INBOUND) {
                service.setUrl(new URI(emailAccount.getHost()));

                if (emailAccount.getIncomingTokenId() == null) {
                    webCredentials = new WebCredentials(emailAccount.getUsername(), emailAccount.getPassword());
                } else {
                    accessToken = RESTAPI.tokenManager.readAccessToken(emailAccount.getTenantId(), emailAccount.getIncomingTokenId());
                }
            } else {
                service.setUrl(new URI(emailAccount.getSmtpHost()));

                if (emailAccount.getOutgoingTokenId() == null) {
                    webCredentials = new WebCredentials(emailAccount.getSmtpusername(), emailAccount.getSmtppassword());
                } else {
                    accessToken = RESTAPI.tokenManager.readAccessToken(emailAccount.getTenantId(), emailAccount.getOutgoingTokenId());
                }
            }

            // Only the password path sets webCredentials, so null here means a token id was
            // present and the token credentials with pre-authentication are used.
            if(webCredentials != null) {
                service.setCredentials(webCredentials);
            } else {
                service.setPreAuthenticate(true);
                service.setCredentials(new AccessTokenCredentials(accessToken));
            }

            return service;
        } catch(Exception ex) {
            LOG.exception(ex, "Exception in creating ExchangeService for %s", emailAccount.getLogString());
        }

        return null;
    }

    public EWSExchangeValidator(final EmailAccount emailAccount, final EmailMode emailMode) {
        this.emailAccount = emailAccount;
        this.emailMode = emailMode;
        this.service = createService(emailAccount, emailMode);
    }

    @Override
    public ValidateResult verify() {
        ValidateResult result = new ValidateResult(false, 0, null);

        if (service == null) {
            return result;
        }
        
        LOG.debug("%s: Connecting to %s...", TESTING_CONN_EXCHANGE, emailAccount.getLogString());

        try {
            // Binding the Inbox with only its id is a small request that needs both a reachable
            // host and accepted credentials, so returning normally means the settings work.
            Folder.bind(service, WellKnownFolderName.Inbox, PropertySet.IdOnly);
        } catch (ServiceRequestException svcEx) {
            String exStr = svcEx.toString();

            // Unauthorized responses are recognized by text in the exception's string form and get
            // code 5, which the manager reports as a login failure. Other request failures get the
            // connection-failed constant.
            if (exStr.indexOf("Unauthorized") > 0) {
                LOG.debug("%s - EXCEPTION: Authentication FAILED for %s: %s", TESTING_CONN_EXCHANGE, emailAccount.getLogString(), svcEx.getMessage());
                result.setErrorCode(5);
            } else {
                LOG.debug("%s - EXCEPTION: Connection FAILED for %s: %s", TESTING_CONN_EXCHANGE, emailAccount.getLogString(), svcEx.getMessage());
                result.setErrorCode(MailAcctConst.CONN_FAILED);
            }

            result.setException(svcEx);
            return result;
        } catch (Exception ex) {
            LOG.debug("%s - EXCEPTION: Connection FAILED for %s: %s", TESTING_CONN_EXCHANGE, emailAccount.getLogString(), ex.getMessage());
            // Any other exception gets code 0, which the manager reports with the host-settings
            // message.
            result.setErrorCode(0);
            result.setException(ex);
            return result;
        } finally {
            // Runs on success and on each failure path. Errors while closing are ignored so they
            // cannot replace the result already chosen.
            if (service != null) {
                try {
                    service.close();
                } catch (Exception ignore) {}
            }
        }

        result.setErrorCode(1);
        LOG.debug("%s - SUCCESSFUL: %s", TESTING_CONN_EXCHANGE, emailAccount.getLogString());
        return result;
    }

    @Override
    public EmailMode getMode() {
        return emailMode;
    }
}
