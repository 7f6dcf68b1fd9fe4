/*
 * Tests an inbound mail account by connecting to its IMAP or POP3 store and reporting the outcome
 * as a ValidateResult error code. verify maps the account type to a protocol, loads credentials
 * through configureCredentials, builds JavaMail session properties from the account's host, port
 * and timeouts, then tries to connect. Credentials come either from an OAuth2 token, whose access
 * token is sent as the password with XOAUTH2, or from the account's stored username and password.
 * They sit in fields that configureCredentials must fill before the connect, and any connected
 * store is closed before verify returns.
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

  private String username;
  private String password;
  private final EmailAccount emailAccount;

  InboundValidator(EmailAccount emailAccount) {
    this.emailAccount = emailAccount;
  }

  @Override
  public ValidateResult verify() {
    String protocol;
    Properties props = new Properties();
    // Account types 1 to 5 choose the store protocol, and type 5 is imaps with the PLAIN and NTLM
    // auth mechanisms disabled; any other type returns at once with code 7.
    switch (emailAccount.getAccountType()) {
      case 1 -> protocol = "imap";
      case 2 -> protocol = "pop3";
      case 3 -> protocol = "imaps";
      case 4 -> protocol = "pop3s";
      case 5 -> {
        protocol = "imaps";
        props.put("mail.imaps.auth.plain.disable", "true");
        props.put("mail.imaps.auth.ntlm.disable", "true");
      }
      default -> {
        return new ValidateResult(false, 7, null);
      }
    }

    // Starts as a failure and gets its code later: 5 for missing credentials or a rejected login,
    // 6 for an unreachable server, -2 for other errors, 1 for a connected store.
    ValidateResult result = new ValidateResult(false, 0, null);
    if (null == emailAccount) {
      return result;
    }

    if (!emailAccount.hasInboundCredentials() || !configureCredentials()) {
      result.setErrorCode(5);
      return result;
    }

      Store store = null;
      try {
        String timeoutValue = String.valueOf(emailAccount.getConnectionTimeout());
        String sockTimeout = String.valueOf(emailAccount.getTimeout());
        props.put("mail." + protocol + ".host", emailAccount.getHost());
        props.put("mail."+ protocol +".port", emailAccount.getPort());
        props.put("mail."+ protocol +".connectiontimeout", timeoutValue);
        props.put("mail."+ protocol +".timeout", sockTimeout);
        // Keys are built per protocol, so for type 3 the host goes under mail.imaps.host.
        props.put("mail."+ protocol +".ssl.checkserveridentity", true);
        props.put("mail.store.protocol", protocol);

        // A stored incoming token id switches the login to XOAUTH2, which matches
        // configureCredentials putting the access token into password.
        boolean isOAuth2Configured = emailAccount.getIncomingTokenId() != null;
        if (isOAuth2Configured) {
          props.put("mail." + protocol + ".auth.mechanisms", "XOAUTH2");
        }

        LOGGER.debug("{} - connect {}() Adding settings for host[{}] port[{}] connectionTimeout[{}]  timeout[{}] properties: {}",
            TESTING_CONN_IB, protocol, emailAccount.getHost(), emailAccount.getPort(), timeoutValue, sockTimeout, props);

        Session session = Session.getInstance(props);
        try {
          store = session.getStore(protocol);
          store.connect(emailAccount.getHost(), emailAccount.getPort(), username, password);

          if (store.isConnected()) {
            result.setErrorCode(1);
            LOGGER.debug("{} - connect {}() SUCCESSFUL for {}", TESTING_CONN_IB, protocol, emailAccount.getLogString());
          }

        } catch (MessagingException ex) {
          // AuthenticationFailedException and MailConnectException are checked first, so only
          // other MessagingExceptions get -2; the exception is kept on the result in every case.
          if (ex instanceof AuthenticationFailedException) {
            result.setErrorCode(5);
          } else if (ex instanceof MailConnectException) {
            result.setErrorCode(6);
          } else {
            result.setErrorCode(-2);
          }
          LOGGER.error("{} - EXCEPTION in connect: protocol[{}] for host[{}] username[{}] profileId[{}]",
              TESTING_CONN_IB, protocol, emailAccount.getHost(), emailAccount.getUsername(), emailAccount.getProfileId(), ex);
          result.setException(ex);
        }

      } catch (Exception ex) {
        LOGGER.error("{} - EXCEPTION in connect: protocol[{}] for host[{}] username[{}] profileId[{}]",
            TESTING_CONN_IB, protocol, emailAccount.getHost(), emailAccount.getUsername(), emailAccount.getProfileId(), ex);
        result.setErrorCode(-2);
        result.setException(ex);
      } finally {
        // Only a store that is still connected is closed, and a close failure is ignored so it
        // cannot replace the result.
        if (store != null && store.isConnected()) {
          try {
            store.close();
          } catch (MessagingException ignored) {}
        }
      }

    return result;
  }

  /**
   * Returns false when a token id is set but no token is found, or when the lookup throws; verify
   * reports both as code 5.
   */
  private boolean configureCredentials() {
    try {
      if (emailAccount.getIncomingTokenId() != null) {
        Token accessToken = MailValidatorManager.getToken(emailAccount.getTenantId(), emailAccount.getIncomingTokenId());
        if (accessToken == null) {
          return false;
        }
        this.username = accessToken.getUsername();
        this.password = accessToken.getAccessTokenValue();
      } else {
        this.username = emailAccount.getUsername();
        this.password = emailAccount.getPassword();
      }
      return true;
    } catch (Exception ex) {
      LOGGER.error("Error while setting credentials", ex);
      return false ;
    }
  }

  @Override
  public EmailAccount.EmailMode getMode() {
    return EmailAccount.EmailMode.INBOUND;
  }
}
