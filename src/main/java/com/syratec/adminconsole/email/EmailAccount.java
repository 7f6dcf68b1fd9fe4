/*
 * Models a profile's mail account for the admin console, adding an inbound/outbound mode and an
 * SSL flag to the inherited connection settings. The credential checks accept either an OAuth2
 * token id or a non-empty username and password pair. getLogString builds a one-line description
 * whose fields depend on account type and mode.
 */
package com.syratec.adminconsole.email;

import com.renbelio.adminconsole.ProfileEmailAccount;

import org.apache.commons.lang3.StringUtils;

public class EmailAccount extends ProfileEmailAccount {

  public static final int ACCOUNT_TYPE_IMAP = 1;
  public static final int ACCOUNT_TYPE_POP3 = 2;
  public static final int ACCOUNT_TYPE_IMAP_SECURE = 3; // imaps
  public static final int ACCOUNT_TYPE_POP3_SECURE = 4; // pop3s
  public static final int ACCOUNT_TYPE_EXCHANGE_WEBMAIL = 5;
  /**
   * Exchange sits outside the 1 to 5 sequence, and getLogString gives it its own format.
   */
  public static final int ACCOUNT_TYPE_EXCHANGE = 8; // DB Value for Exchange Account Type

  public enum EmailMode {

    INBOUND(0, "Inbound"), OUTBOUND(1, "Outbound"), UNKNOWN(-1, "Unknown");

    private final int value;
    private final String label;

    EmailMode(int value, String label) {
      this.value = value;
      this.label = label;
    }

    public int value() {
      return value;
    }

    public String toString() {
      return label;
    }

    /**
     * Scans the three constants in turn; any id other than 0, 1 or -1 falls back to UNKNOWN, so
     * callers never get null.
     */
    public static EmailMode getById(int id) {
      for (EmailMode e : values()) {
        if (e.value == id) {
          return e;
        }
      }
      return UNKNOWN;
    }
  }

  /**
   * Only stored and reported in the outbound log line; the setter accepts any int.
   */
  private int useSSL = 0; //0-do not use, non-zero: use

  private EmailMode emailMode = EmailMode.INBOUND;


  public EmailAccount(String id, Long profileId, Long tenantId, int accountType, String host, int port, String username,
      String password, String smtpHost, int smtpPort, String smtpusername, String smtppassword,
      String replyEmailAddress, int enableEmail, int enableSaveProcessedEmail,
      int enableAutoPushback, int autoPushback4LoggedinUsers, int autoPushbackInterval, int emailMode,
      int smtpOutbound, int enableReplyToHeader, String emailAddressOutbound) {
    super(id, profileId, tenantId, accountType, host, port, username, password, smtpHost, smtpPort,
        smtpusername, smtppassword, replyEmailAddress, enableEmail,
        enableSaveProcessedEmail, enableAutoPushback, autoPushback4LoggedinUsers, autoPushbackInterval,
        smtpOutbound, enableReplyToHeader, emailAddressOutbound);
    // The raw int is mapped here, so the INBOUND initializer on the field is always replaced; for
    // example 1 gives OUTBOUND and 3 gives UNKNOWN.
    this.emailMode = EmailMode.getById(emailMode);
  }

  public boolean hasInboundCredentials(){
   // A token id alone is enough; otherwise both username and password must be non-null and
   // non-empty, so a user with a blank password fails.
   return (getIncomingTokenId() != null || (StringUtils.isNotEmpty(getUsername()) && StringUtils.isNotEmpty(getPassword())));
  }

  public boolean hasOutboundCredentials(){
    // Same rule for the SMTP side, using the outgoing token id and SMTP username and password.
    return (getOutgoingTokenId() != null || (StringUtils.isNotEmpty(getSmtpusername()) && StringUtils.isNotEmpty(getSmtppassword())));
  }

  public EmailMode getEmailMode() {
    return emailMode;
  }

  public int getUseSSL() {
    return useSSL;
  }

  /**
   * Set to 0 to not use and any other int value for supported methods
   */
  public void setUseSSL(int useSSL) {
    this.useSSL = useSSL;
  }

  public String getLogString() {
    String logStr = null;
    // Exchange accounts get the short format without a port, unless they are outbound with
    // smtpOutbound equal to 1; an Exchange account in OUTBOUND mode with smtpOutbound 1 falls
    // through to the generic Outbound line with port and useSSL.
    if (accountType == EmailAccount.ACCOUNT_TYPE_EXCHANGE && (emailMode == EmailMode.INBOUND || smtpOutbound != 1)) {
      if (emailMode == EmailMode.INBOUND) {
        logStr = String.format("Exchange Inbound tenantId[%s] host[%s] user[%s] ", tenantId, host, username);
      } else {
        logStr = String.format("Exchange Outbound tenantId[%s] host[%s] user[%s] ", tenantId, smtpHost, smtpusername);
      }
    } else if (emailMode == EmailMode.INBOUND) {
      logStr = String.format("Inbound tenantId[%s] host[%s] port[%s] user[%s] type[%d] ", tenantId, host, port, username,accountType);
    } else {
      // Both OUTBOUND and UNKNOWN modes reach this line for non-Exchange types.
      logStr = String.format("Outbound tenantId[%s] host[%s] port[%s] user[%s] type[%d] useSSL[%s]", tenantId, smtpHost, smtpPort, smtpusername, accountType, useSSL);
    }
    return logStr;
  }
}
