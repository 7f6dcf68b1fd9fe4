/*
 * Tests an account's incoming mail settings by opening a Jakarta Mail Store over IMAP or POP3 and
 * reports the outcome as a ValidateResult. verify maps the numeric account type to a protocol and
 * resolves the login through configureCredentials. configureCredentials fills the username and
 * password fields either from the account or from an OAuth2 token. verify then builds session
 * properties keyed by the protocol name and connects. configureCredentials must run before the
 * connect, because store.connect reads those two fields.
 */
package com.syratec.adminconsole.email;

import com.renbelio.adminconsole.oauth2.response.Token;
import com.sun.mail.util.MailConnectException;

import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Store;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class InboundValidator implements MailValidator {

    private static final Logger LOGGER = LoggerFactory.getLogger(InboundValidator.class);
    private static final String TESTING_CONN_IB = "TESTING INCOMING EMAIL SERVER";

    /**
     * These are written by configureCredentials and read by the connect. With OAuth2 the password
     * holds the access token value.
     */
    private String username;
    private String password;
    private final EmailAccount emailAccount;

    InboundValidator(EmailAccount account) {
        this.emailAccount = account;
    }

    @Override
    @SuppressWarnings("UseSpecificCatch")
    public ValidateResult verify() {
        Properties properties = new Properties();
        String protocol;

        // Types 1 to 4 map to imap, pop3, imaps and pop3s. Type 5 also uses imaps, but turns off
        // the PLAIN and NTLM mechanisms.
        switch (emailAccount.getAccountType()) {
            case 1:
                protocol = "imap";
                break;

            case 2:
                protocol = "pop3";
                break;

            case 3:
                protocol = "imaps";
                break;

            case 4:
                protocol = "pop3s";
                break;

            case 5:
                protocol = "imaps";
                properties.put("mail.imaps.auth.plain.disable", "true");
                properties.put("mail.imaps.auth.ntlm.disable", "true");
                break;

            default:
                // An unknown account type returns code 7 without contacting the server;
                // MailValidatorManager gives it the generic connection-failed message.
                return new ValidateResult(false, 7, null);
        }

        ValidateResult result = new ValidateResult(false, 0, null);
        if (emailAccount == null) {
            return result;
        }

        // configureCredentials runs only when the account reports inbound credentials. Either
        // check failing gives code 5.
        if (!emailAccount.hasInboundCredentials() || !configureCredentials()) {
            result.setErrorCode(5);
            return result;
        }

        Session session;
        Store store = null;
        try {
            String connectionTimeout = String.valueOf(emailAccount.getConnectionTimeout());
            String timeout = String.valueOf(emailAccount.getTimeout());
            // Keys are built from the protocol name. For type 3 they are mail.imaps.host,
            // mail.imaps.port, mail.imaps.connectiontimeout and mail.imaps.timeout.
            properties.put("mail." + protocol + ".host", emailAccount.getHost());
            properties.put("mail." + protocol + ".port", emailAccount.getPort());
            properties.put("mail." + protocol + ".connectiontimeout", connectionTimeout);
            properties.put("mail." + protocol + ".timeout", timeout);
            properties.put("mail.store.protocol", protocol);

            // When a token id is set, XOAUTH2 is requested, and the password field then carries
            // the access token.
            boolean isOAuth2Configured = emailAccount.getIncomingTokenId() != null;
            if (isOAuth2Configured) {
                properties.put("mail." + protocol + ".auth.mechanisms", "XOAUTH2");
            }

            LOGGER.debug("{} - connect {}() Adding settings for host[{}] port[{}] connectionTimeout[{}] " +
                    " timeout[{}] properties: {}",
                TESTING_CONN_IB, protocol, emailAccount.getHost(), emailAccount.getPort(), connectionTimeout,
                timeout, properties);
            session = Session.getInstance(properties);
            try {
                store = session.getStore(protocol);
                store.connect(emailAccount.getHost(), emailAccount.getPort(), username, password);
                // Code 1 is set only if the store reports a connection; otherwise the result keeps
                // code 0.
                if (store.isConnected()) {
                    result.setErrorCode(1);
                    LOGGER.debug("{} - connect {}() SUCCESSFUL for {}",
                        TESTING_CONN_IB, protocol, emailAccount.getLogString());
                }
            } catch (MessagingException ex) {
                // AuthenticationFailedException gives 5 and MailConnectException gives 6. Any
                // other messaging error gives -2, which the manager reports as a host problem.
                if (ex instanceof AuthenticationFailedException) {
                    result.setErrorCode(5);
                } else if (ex instanceof MailConnectException) {
                    result.setErrorCode(6);
                } else {
                    result.setErrorCode(-2);
                }

                LOGGER.error("{} - EXCEPTION in connect: protocol[{}] for host[{}] username[{}] profileId[{}]",
                    TESTING_CONN_IB, protocol, emailAccount.getHost(), emailAccount.getUsername(),
                    emailAccount.getProfileId(), ex);
                result.setException(ex);
            }
        } catch (Exception ex) {
            // Failures outside the connect attempt, such as building the properties or the
            // session, also give code -2.
            LOGGER.error("{} - EXCEPTION in connect: protocol[{}] for host[{}] username[{}] profileId[{}]",
                TESTING_CONN_IB, protocol, emailAccount.getHost(), emailAccount.getUsername(),
                emailAccount.getProfileId(), ex);
            result.setErrorCode(-2);
            result.setException(ex);
        } finally {
            // The store is closed only when it connected, and close errors are ignored.
            if (store != null && store.isConnected()) {
                try {
                    store.close();
                } catch (MessagingException ex) {
                }
            }
        }

        return result;
    }

    /**
     * Returns false when the token lookup gives null or throws; the exception is logged and not
     * passed on. On success the two fields hold the login to use.
     */
    private boolean configureCredentials() {
        try {
            if (emailAccount.getIncomingTokenId() != null) {
                Token token = MailValidatorManager.getToken(emailAccount.getTenantId(),
                    emailAccount.getIncomingTokenId());
                if (token == null) {
                    return false;
                }
                username = token.getUsername();
                password = token.getAccessTokenValue();
            } else {
                username = emailAccount.getUsername();
                password = emailAccount.getPassword();
            }
            return true;
        } catch (Exception e) {
            LOGGER.error("Error while setting credentials", e);
            return false;
        }
    }

    /**
     * This validator always reports INBOUND, whatever mode the account carries.
     */
    @Override
    public EmailAccount.EmailMode getMode() {
        return EmailAccount.EmailMode.INBOUND;
    }

}
