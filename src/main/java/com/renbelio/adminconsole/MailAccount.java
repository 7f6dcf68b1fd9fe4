package com.renbelio.adminconsole;

/**
 * The sending side of a profile's mail account, as the e-mail server needs it to answer a web
 * form request.
 */
public class MailAccount {

    /**
     * A profile without a mailbox: its mail comes in through the web form only.
     */
    public static final int ACCOUNT_TYPE_WEB_FORM = 0;

    /**
     * Compare with ACCOUNT_TYPE_WEB_FORM to tell a profile that has no mailbox.
     */
    private final int accountType;
    private final String smtpHost;
    private final int smtpPort;
    private final String smtpUsername;
    private final String smtpPassword;
    private final String replyEmailAddress;

    /**
     * Keeps only the sending fields, read from the profile account once here; the fields are
     * final, so later changes to that account are not seen by this object.
     */
    public MailAccount(ProfileEmailAccount account) {
        this.accountType = account.getAccountType();
        this.smtpHost = account.getSmtpHost();
        this.smtpPort = account.getSmtpPort();
        this.smtpUsername = account.getSmtpusername();
        this.smtpPassword = account.getSmtppassword();
        this.replyEmailAddress = account.getReplyEmailAddress();
    }

    public int getAccountType() {
        return accountType;
    }

    public String getSmtpHost() {
        return smtpHost;
    }

    public int getSmtpPort() {
        return smtpPort;
    }

    public String getSmtpUsername() {
        return smtpUsername;
    }

    public String getSmtpPassword() {
        return smtpPassword;
    }

    public String getReplyEmailAddress() {
        return replyEmailAddress;
    }
}
