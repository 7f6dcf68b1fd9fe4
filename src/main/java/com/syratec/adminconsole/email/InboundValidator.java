/*
 * Tests whether an account's incoming mail server accepts a login by mapping the account type to a
 * JavaMail store protocol, resolving credentials, opening a store connection and closing it again.
 * verify is the entry point: it picks the protocol, calls configureCredentials to fill the
 * username and password fields, and adds OAuth2 properties when an incoming token id is set. It
 * reports the outcome as an error code in a ValidateResult, where 1 means connected and other
 * codes tell where the attempt stopped.
 */
package com.syratec.adminconsole.email;

import com.syratec.adminconsole.email.EmailAccount.EmailMode;
import com.renbelio.adminconsole.oauth2.response.Token;
import com.sun.mail.util.MailConnectException;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class InboundValidator implements MailValidator {
    private static final Logger LOGGER = LoggerFactory.getLogger(InboundValidator.class);
    private static final String TESTING_CONN_IB = "TESTING INCOMING EMAIL SERVER";
    /**
     * Filled by configureCredentials on each verify call and read by store.connect, so they must
     * be set before connecting; with OAuth2 the password holds the access token.
     */
    private String username;
    private String password;
    private final EmailAccount emailAccount;

    /**
     * Package-private, so instances are built inside this package; the account is reused by every
     * verify call.
     */
    InboundValidator(EmailAccount acctData) {
        this.emailAccount = acctData;
    }

    @Override
    public ValidateResult verify() {
        String protocol;
        Properties properties = new Properties();
        // Chooses the store protocol before anything else; a type with no inbound protocol here,
        // such as Exchange (8), returns error code 7 at once.
        switch (emailAccount.getAccountType()) {
            case EmailAccount.ACCOUNT_TYPE_POP3_SECURE:
                protocol = "pop3s";
                break;
            case EmailAccount.ACCOUNT_TYPE_POP3:
                protocol = "pop3";
                break;
            case EmailAccount.ACCOUNT_TYPE_IMAP_SECURE:
                protocol = "imaps";
                break;
            case EmailAccount.ACCOUNT_TYPE_IMAP:
                protocol = "imap";
                break;
            // Exchange webmail connects over imaps with plain and NTLM authentication turned off,
            // leaving the other mechanisms for the login.
            case EmailAccount.ACCOUNT_TYPE_EXCHANGE_WEBMAIL:
                protocol = "imaps";
                properties.put("mail.imaps.auth.plain.disable", "true");
                properties.put("mail.imaps.auth.ntlm.disable", "true");
                break;
            default:
                return new ValidateResult(false, 7, null);
        }

        // Error code 0 stays in place if connect returns without throwing but the store reports it
        // is not connected.
        ValidateResult result = new ValidateResult(false, 0, null);
        if (emailAccount == null) {
            return result;
        }

        // Short-circuit order matters: configureCredentials runs only when credentials are
        // present, and a failed token lookup also yields code 5.
        if(!emailAccount.hasInboundCredentials() || !configureCredentials()){
            result.setErrorCode(5);
            return result;
        }

        Store store = null;
        try {
            String connectionTimeout = String.valueOf(emailAccount.getConnectionTimeout());
            String timeout = String.valueOf(emailAccount.getTimeout());
            // Property keys are built from the protocol name, for example mail.imaps.host for an
            // IMAP secure account, so they match the store requested below.
            properties.put("mail." + protocol + ".host", emailAccount.getHost());
            properties.put("mail." + protocol + ".port", emailAccount.getPort());
            properties.put("mail." + protocol + ".connectiontimeout", connectionTimeout);
            properties.put("mail." + protocol + ".timeout", timeout);
            properties.put("mail." + protocol + ".ssl.checkserveridentity", true);
            properties.put("mail.store.protocol", protocol);
            // A present incoming token id switches login to XOAUTH2, with the token's access value
            // passed as the password.
            boolean isOAuth2Configured = emailAccount.getIncomingTokenId() != null;
            if (isOAuth2Configured) {
                addOauth2AuthProperties(properties, protocol);
            }

            LOGGER.debug("{} - connect {}() Adding settings for host[{}] port[{}] connectionTimeout[{}]  timeout[{}] properties: {}",
                    TESTING_CONN_IB, protocol, emailAccount.getHost(), emailAccount.getPort(), connectionTimeout, timeout, properties
            );

            Session session = Session.getInstance(properties);
            try {
                store = session.getStore(protocol);
                // Uses the resolved username and password fields, not the account's stored ones,
                // so OAuth2 logins send the token's username.
                store.connect(emailAccount.getHost(), emailAccount.getPort(), username, password);
                if (store.isConnected()) {
                    result.setErrorCode(1);
                    LOGGER.debug("{} - connect {}() SUCCESSFUL for {}", TESTING_CONN_IB, protocol, emailAccount.getLogString());
                }
            } catch (MessagingException ex) {
                if (ex instanceof AuthenticationFailedException) {
                    // This constant has the value 5, the same code used above when credentials are
                    // missing or cannot be resolved.
                    result.setErrorCode(EmailAccount.ACCOUNT_TYPE_EXCHANGE_WEBMAIL);
                } else if (ex instanceof MailConnectException) {
                    // MailConnectException marks a failure to reach the host and port at all, and
                    // is reported as code 6.
                    result.setErrorCode(6);
                } else {
                    result.setErrorCode(MailAcctConst.CONN_FAILED);
                }
                LOGGER.error("{} - EXCEPTION in connect: protocol[{}] for host[{}] username[{}] profileId[{}]",
                        TESTING_CONN_IB, protocol, emailAccount.getHost(), username, emailAccount.getProfileId(), ex
                );
                result.setException(ex);
            }
        } catch (Exception ex) {
            // Catches failures outside the messaging calls, such as errors while building
            // properties; this log uses the account's stored username rather than the resolved
            // one.
            LOGGER.error("{} - EXCEPTION in connect: protocol[{}] for host[{}] username[{}] profileId[{}]",
                    TESTING_CONN_IB, protocol, emailAccount.getHost(), emailAccount.getUsername(), emailAccount.getProfileId(), ex
            );

            result.setErrorCode(MailAcctConst.CONN_FAILED);
            result.setException(ex);
        } finally {
            // Closes only a connected store; a failure while closing is ignored so it cannot
            // replace the result already set.
            if (store != null && store.isConnected()) {
                try {
                    store.close();
                } catch (MessagingException mex) {
                }
            }
        }

        return result;
    }

    private void addOauth2AuthProperties(Properties properties, String protocol) {
        // Limits authentication to XOAUTH2 for the chosen protocol.
        properties.put("mail." + protocol + ".auth.mechanisms", "XOAUTH2");
        // pop3s also needs the two-line XOAUTH2 format.
        if (emailAccount.getAccountType() == EmailAccount.ACCOUNT_TYPE_POP3_SECURE) {
            properties.put("mail.pop3s.auth.xoauth2.two.line.authentication.format", "true");
        }
    }

    private boolean configureCredentials() {
        try {
            // With a token id, credentials come from the token fetched for the tenant; a null
            // token returns false and leaves the fields as they were.
            if (emailAccount.getIncomingTokenId() != null) {
                Token token = MailValidatorManager.getToken(emailAccount.getTenantId(), emailAccount.getIncomingTokenId());
                if (token == null) {
                    return false;
                }
                username = token.getUsername();
                password = token.getAccessTokenValue();
            } else {
                this.username = emailAccount.getUsername();
                this.password = emailAccount.getPassword();
            }
        } catch (Exception e) {
            // Any exception from the lookup is logged and reported as false, which verify turns
            // into code 5.
            LOGGER.error("Error while setting credentials", e);
            return false;
        }

        return true;
    }

    @Override
    public EmailMode getMode() {
        // Fixed value, since this class only tests incoming connections.
        return EmailMode.INBOUND;
    }
}
