/*
 * Checks Exchange account settings with a second Exchange client library, for the inbound or
 * outbound side. The constructor builds a Service from the account, picking host and either
 * username/password or an OAuth token by mode, and pins the request server version. verify applies
 * the account's timeouts, fetches the Inbox and maps the outcome to an error code. A failed build
 * leaves the service null, and verify then returns its default result without contacting the
 * server.
 */
package com.syratec.adminconsole.email;

import static com.syratec.adminconsole.email.EmailAccount.EmailMode.INBOUND;
import static com.syratec.adminconsole.email.EmailAccount.EmailMode.OUTBOUND;

import com.syratec.adminconsole.email.EmailAccount.EmailMode;
import com.renbelio.adminconsole.RESTAPI;
import com.independentsoft.exchange.OAuthToken;
import com.independentsoft.exchange.RequestServerVersion;
import com.independentsoft.exchange.Service;
import com.independentsoft.exchange.ServiceException;
import com.independentsoft.exchange.StandardFolder;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

public final class IDSExchangeValidator implements MailValidator {
    private static LoggerI LOG = Log4jImp.getInstance();
    private static final String TESTING_CONN_EXCHANGE = "TESTING EMAIL SERVER";

    private final EmailMode emailMode;
    private final EmailAccount emailAccount;
    private final Service service;

    /**
     * An unexpected mode throws before the try and reaches the constructor's caller. Any failure
     * after that, such as a failed token read, is logged and returns null.
     */
    private static Service createService(EmailAccount emailAccount, EmailMode emailMode) {
        if (emailMode != INBOUND && emailMode != OUTBOUND) {
            throw new IllegalArgumentException("Unexpected e-mail mode: " + emailMode);
        }

        try {
            Service service;
            if (emailMode == INBOUND) {
                service = new Service(emailAccount.getHost());
                // A null incoming token id selects username and password; otherwise the stored
                // access token for the tenant is read and sent as an OAuth token. The outbound
                // branch does the same with the SMTP fields and the outgoing token id.
                if (emailAccount.getIncomingTokenId() == null) {
                    service.setUsername(emailAccount.getUsername());
                    service.setPassword(emailAccount.getPassword());
                } else {
                    final String accessToken = RESTAPI.tokenManager.readAccessToken(emailAccount.getTenantId(), emailAccount.getIncomingTokenId());
                    service.setOAuthToken(new OAuthToken(accessToken));
                }
            } else {
                service = new Service(emailAccount.getSmtpHost());
                if (emailAccount.getOutgoingTokenId() == null) {
                    service.setUsername(emailAccount.getSmtpusername());
                    service.setPassword(emailAccount.getSmtppassword());
                } else {
                    final String accessToken = RESTAPI.tokenManager.readAccessToken(emailAccount.getTenantId(), emailAccount.getOutgoingTokenId());
                    service.setOAuthToken(new OAuthToken(accessToken));
                }
            }
            service.setRequestServerVersion(RequestServerVersion.EXCHANGE_2010_SP2);

            return service;
        } catch(Exception ex) {
            LOG.exception(ex, "Exception in creating ExchangeService for %s", emailAccount.getLogString());
        }

        return null;
    }

    public IDSExchangeValidator(final EmailAccount emailAccount, final EmailMode emailMode) {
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
            // Timeouts are applied on each call before the request. The connect timeout comes from
            // the account's connection timeout and the read timeout from its general timeout.
            service.setConnectTimeout(emailAccount.getConnectionTimeout());
            service.setReadTimeout(emailAccount.getTimeout());
            // Fetching the Inbox needs both a reachable host and accepted credentials, so
            // returning normally means the settings work.
            service.getFolder(StandardFolder.INBOX);
        } catch (ServiceException svcEx) {
            String code = svcEx.getResponseCode();

            LOG.error("Eror code[%s] while connecting to ExchangeService for %s", code, emailAccount.getLogString());

            // Only the response code "401" counts as a login failure (code 5). Other service
            // errors, including ones with a null response code, get the connection-failed
            // constant.
            if ("401".equals(code)) {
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
            // Exceptions other than ServiceException get code 0, which the manager reports with
            // the host-settings message.
            result.setErrorCode(0);
            result.setException(ex);
            return result;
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
