/*
 * Checks an account's outgoing SMTP settings by building a test message and opening and closing a
 * connection to the server, without ever sending the message. verify picks an encryption mode and
 * calls verify0 once per mode it tries. verify0 builds the message through createSmtpMessage,
 * getEmailSession, getOutboundProperties and setSessProperties, then connects and turns the
 * outcome into a numeric code in a ValidateResult. The mode is stored on the shared EmailAccount
 * through setUseSSL and read back when the properties are built, so it must be set before each
 * verify0 call.
 */
package com.syratec.adminconsole.email;

import com.syratec.adminconsole.email.EmailAccount.EmailMode;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;
import com.sun.mail.smtp.SMTPTransport;
import com.sun.mail.util.MailConnectException;

import java.util.Properties;

import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements MailValidator for the outbound direction and keeps no per-call state apart from the
 * mode it writes onto the account.
 */
public final class OutboundValidator implements MailValidator {

    private static LoggerI log = Log4jImp.getInstance();

    /**
     * Supplies host, port and credentials, and is also changed by verify: afterwards its useSSL
     * value is the last mode tried.
     */
    private final EmailAccount emailAccount;
    private static final String TESTING_CONN_OB = "TESTING OUTGOING EMAIL SERVER";

    private static final String TEST_FROM_ADDRESS = "connection.test@mail.example";
    private static final String TEST_TO_ADDRESS = "connection.test@mail.example";
    private static final String TEST_FROM_NAME = "Connection Tester";

    public OutboundValidator(EmailAccount emailAccount) {
        this.emailAccount = emailAccount;
    }

    /**
     * Uses 10000 ms for both the connect and the read timeout, so an unreachable server fails
     * after about ten seconds instead of hanging. The "mail.smtp.auth" value of true is replaced
     * by false when setSessProperties runs in mode 0.
     */
    private Properties getOutboundProperties() {
        Properties props = new Properties();
        props.put("mail.smtp.user", TEST_FROM_ADDRESS);
        props.put("mail.smtp.host", emailAccount.getSmtpHost());
        props.put("mail.smtp.port", emailAccount.getSmtpPort());
        props.put("mail.smtp.debug", "true");
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.sendpartial", "true");
        props.put("mail.smtp.timeout", 10000); // 10 seconds
        props.put("mail.smtp.connectiontimeout", 10000); // 10 seconds

        setSessProperties(props);

        return props;
    }

    /**
     * Builds a new Session for every call with Session.getInstance rather than the shared default.
     * The authenticator hands back the account's credentials as they were read when the session
     * was created.
     */
    private Session getEmailSession() {
        final String username = emailAccount.getSmtpusername();
        final String password = emailAccount.getSmtppassword();

        Properties props = getOutboundProperties();

        Session session = Session.getInstance(props, new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(username, password);
            }
        });

        return session;
    }

    /**
     * Returns null instead of throwing when anything fails. The failure is logged here, and
     * verify0 turns a null message into error code 0.
     */
    private Message createSmtpMessage() {
        Message message = null;

        try {
            Session session = getEmailSession();

            message = new MimeMessage(session);
            message.setFrom(new InternetAddress(TEST_FROM_ADDRESS, TEST_FROM_NAME));
            message.setSubject("Testing Connection...");

            message.addRecipient(Message.RecipientType.TO, new InternetAddress(TEST_TO_ADDRESS));
            // A missing recipient is raised as SendFailedException, so the catch below logs it and
            // the method returns null.
            Address[] addresses = message.getAllRecipients();
            if (addresses == null || addresses.length == 0) {
                String noRecipientErr = String.format("Exception - no recipient addresses for tenantId[%s] userName[%s] to[%s]",
                        emailAccount.getTenantId(), emailAccount.getSmtpusername(), TEST_TO_ADDRESS);

                throw new SendFailedException(noRecipientErr);
            }

            return message;
        } catch(Exception ex) {
            log.exception(ex, "Exception in preparing SMTP message for %s", emailAccount.getLogString());
        }

        return null;
    }

    @Override
    public ValidateResult verify() {

        // Picks the first mode from the port. For example, port 587 starts with STARTTLS (1),
        // while 465 or any other port starts with SSL (2).
        ValidateResult result = null;
        // 1 = STARTTLS, 2 = SSL, 0 = no encryption
        if (emailAccount.getSmtpPort() == 587)
            emailAccount.setUseSSL(1);
        else
            emailAccount.setUseSSL(2);

        result = verify0();
        // on connection failure retry with the other mode, then without encryption, where no
        // credentials are sent
        if (result.getErrorCode() == MailAcctConst.CONN_FAILED) {
            if (emailAccount.getUseSSL() == 1)
                emailAccount.setUseSSL(2);
            else
                emailAccount.setUseSSL(1);

            result = verify0();
            if (result.getErrorCode() == MailAcctConst.CONN_FAILED) {
                emailAccount.setUseSSL(0);
                result = verify0();
            }
        }

        return result;
    }

    /**
     * Returns true for a transport that is not an SMTPTransport, so such a transport is not
     * treated as lacking authentication. For SMTP it checks the extensions the server announced in
     * its EHLO reply.
     */
    private boolean isAuthenticationSupported(Transport transport) {
        if (!(transport instanceof SMTPTransport)) {
            log.error("Unsupported transport type: {}. Transport implementation class is: {}", transport, transport.getClass());
            return true;
        }

        SMTPTransport smtpTransport = (SMTPTransport) transport;
        return smtpTransport.supportsExtension("AUTH") || smtpTransport.supportsExtension("AUTH=LOGIN");
    }

    /**
     * Result codes: 0 when the message cannot be built or an unexpected exception occurs, 5 on an
     * authentication failure, 6 on MailConnectException, CONN_FAILED on other messaging errors or
     * credentials that would go unencrypted, and 1 on success. If the connection ends up not
     * connected, the initial 0 stays.
     */
    private ValidateResult verify0() {
        ValidateResult result = new ValidateResult(false, 0, null);

        Message message = createSmtpMessage();
        if (message == null) {
            result.setErrorCode(0);
            return result;
        }

        Session s = message.getSession();
        if (s == null) {
            s = Session.getDefaultInstance(System.getProperties(), null); // fall back to the default session
        }

        Transport transport = null;
        try {
            Address[] addresses = message.getAllRecipients();
            for (int i = 0; i < addresses.length; i++) {
                log.debug("address type: %s", addresses[i].getType());
            }
            // The transport is picked from the first recipient's address type, which for an
            // InternetAddress yields the SMTP transport.
            transport = s.getTransport(addresses[0]);

            String username = emailAccount.getSmtpusername();
            String password = emailAccount.getSmtppassword();

            try {
                log.debug("%s: Connecting to %s...", TESTING_CONN_OB,  emailAccount.getLogString());
                // In mode 0 no credentials are passed to connect, so the password is never sent
                // over an unencrypted connection.
                if (emailAccount.getUseSSL() == 0)
                    transport.connect();
                else
                    transport.connect(username, password);
            } catch (AuthenticationFailedException ex) {
                log.error("%s - EXCEPTION: Authentication FAILED for %s: %s", TESTING_CONN_OB, emailAccount.getLogString(), ex.getMessage());
                log.exception(ex, "%s - EXCEPTION: Authentication FAILED for %s", TESTING_CONN_OB, emailAccount.getLogString());
                result.setErrorCode(5);
                result.setException(ex);
                return result;
            } catch (MessagingException ex) {
                log.error("%s - EXCEPTION: Connection FAILED for %s: %s", TESTING_CONN_OB,  emailAccount.getLogString(), ex.getMessage());
                log.exception(ex, "%s - EXCEPTION: Connection FAILED for %s", TESTING_CONN_OB,  emailAccount.getLogString());
                // MailConnectException marks a failure to reach the host or port. It gets code 6,
                // which does not trigger a mode retry unless it equals CONN_FAILED.
                if (ex instanceof MailConnectException) {
                    result.setErrorCode(6);
                } else {
                    result.setErrorCode(MailAcctConst.CONN_FAILED);
                }
                result.setException(ex);
                return result;
            }

            if (transport != null && transport.isConnected()) {
                // credentials that could only be sent unencrypted count as a failed connection
                if (StringUtils.isNotEmpty(username) && StringUtils.isNotEmpty(password) && (emailAccount.getUseSSL() == 0 || !isAuthenticationSupported(transport))) {
                    log.debug("%s - Server does not support authentication: %s", TESTING_CONN_OB, emailAccount.getLogString());
                    result.setErrorCode(MailAcctConst.CONN_FAILED);
                } else {
                    log.debug("%s - SUCCESSFUL: %s",  TESTING_CONN_OB, emailAccount.getLogString());
                    result.setErrorCode(1);
                }
            }
        } catch(Exception ex) {
            log.exception(ex, "%s - EXCEPTION: Connection FAILED for %s", TESTING_CONN_OB, emailAccount.getLogString());
            result.setErrorCode(0);
            result.setException(ex);
            return result;
        } finally {
            // Closing in finally releases the connection on every return path. Close errors are
            // ignored so they cannot replace the result that was already set.
            if (transport != null) {
                try {
                    transport.close();
                } catch (MessagingException ignore) {
                }
                transport = null;
            }
        }

        return result;
    }

    /**
     * Edits the given properties in place. Mode 1 requires STARTTLS. Mode 2 wraps the configured
     * port in an SSL socket with no fallback to plain text. Any other value turns SMTP
     * authentication off.
     */
    public void setSessProperties(Properties props) {

        switch (emailAccount.getUseSSL()) {
            case 1:
                props.put("mail.smtp.starttls.enable", "true");
                props.put("mail.smtp.starttls.required", "true");
                props.remove("mail.smtp.socketFactory.port");
                props.remove("mail.smtp.socketFactory.class");
                break;
            case 2:
                props.put("mail.smtp.socketFactory.port", emailAccount.getSmtpPort());
                props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                props.put("mail.smtp.socketFactory.fallback", "false");
                props.remove("mail.smtp.starttls.enable");
                break;
            default:
                props.put("mail.smtp.auth", "false");
                props.remove("mail.smtp.starttls.enable");
                props.remove("mail.smtp.socketFactory.port");
                props.remove("mail.smtp.socketFactory.class");
                break;
        }
    }

    @Override
    public EmailMode getMode() {
        return EmailMode.OUTBOUND;
    }
}
