/*
 * Checks whether an email account can reach its Exchange server through the EWS Java API. The
 * constructor builds an ExchangeService from either the inbound or the SMTP host and credentials,
 * depending on the account's mode. verify then binds to the Inbox and maps the outcome to an error
 * code on a ValidateResult. Whenever a service exists, verify closes it before returning.
 */
package com.syratec.adminconsole.email;

import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.net.URI;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceRequestException;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.credential.WebCredentials;

public final class ExchangeValidator implements MailValidator {
	private static LoggerI LOG = Log4jImp.getInstance();
	/**
	 * Prefix that starts every debug message written by verify.
	 */
	private static final String TESTING_CONN_EXCHANGE = "TESTING EMAIL SERVER";
	private EmailAccount emailAccount = null;
	private ExchangeService service = null;
	
	/**
	 * Failures here, such as a host that new URI cannot parse, are only logged, so construction
	 * still succeeds with an incomplete or null service.
	 */
	public ExchangeValidator(EmailAccount emailAccount) {
		this.emailAccount = emailAccount;
		try {
			service = new ExchangeService(ExchangeVersion.Exchange2010_SP2);		
			// INBOUND uses the host, username and password fields; any other mode uses the SMTP
			// host and SMTP credentials.
			if (emailAccount.getEmailMode() == EmailAccount.EmailMode.INBOUND) {
				service.setUrl(new URI(emailAccount.getHost()));
				service.setCredentials(new WebCredentials(emailAccount.getUsername(), emailAccount.getPassword()));
			} else {
				service.setUrl(new URI(emailAccount.getSmtpHost()));
				service.setCredentials(new WebCredentials(emailAccount.getSmtpusername(), emailAccount.getSmtppassword()));
			}
		} catch (Exception ex) {
			LOG.exception(ex, "Exception in creating ExchangeService for %s",emailAccount.getLogString());
		}
	}

	@Override
	public EmailAccount.EmailMode getMode() {
		return emailAccount.getEmailMode();
	}

	@Override
	public ValidateResult verify() {
		// Starts as a failure with code 0 and no exception; only the path after the try block sets
		// code 1.
		ValidateResult result = new ValidateResult(false, 0, null);
		
		LOG.debug("%s: Connecting to %s...",TESTING_CONN_EXCHANGE,emailAccount.getLogString());
		
		try {
			// Binding the Inbox with IdOnly is a small authenticated request; the returned folder
			// is ignored, and only whether the call throws matters.
			Folder.bind(service, WellKnownFolderName.Inbox, PropertySet.IdOnly);
		} catch (ServiceRequestException svcEx) {
			String exStr = svcEx.toString();
			// When Unauthorized appears after the first character of the exception text, the
			// result is an authentication failure with code 5; every other service error becomes
			// CONN_FAILED.
			if (exStr.indexOf("Unauthorized") > 0) {
				LOG.debug("%s - EXCEPTION: Authentication FAILED for %s: %s",
						 TESTING_CONN_EXCHANGE,emailAccount.getLogString(), svcEx.getMessage());
				result.setErrorCode(5);
			} else {
				LOG.debug("%s - EXCEPTION: Connection FAILED for %s: %s",
						 TESTING_CONN_EXCHANGE, emailAccount.getLogString(), svcEx.getMessage());				
				result.setErrorCode(MailAcctConst.CONN_FAILED);
			}
			result.setException(svcEx);
			return result;
		} catch (Exception ex) {
			LOG.debug("%s - EXCEPTION: Connection FAILED for %s: %s",
					 TESTING_CONN_EXCHANGE,emailAccount.getLogString(), ex.getMessage());
			result.setErrorCode(0);
			result.setException(ex);
			return result;
		} finally {
			// This runs on both failure returns and on success, so the service is closed after the
			// first verify on an instance.
			if (service != null) {
				try { service.close(); } catch (Exception e) {}
			}
		}
		
		// Reached only when the bind did not throw.
		result.setErrorCode(1);
		LOG.debug("%s - SUCCESSFUL: %s",TESTING_CONN_EXCHANGE, emailAccount.getLogString());
		
		return result;
	}
}
