package com.syratec.adminconsole.email;

/**
 * Tests the connection of one side (inbound or outbound) of a mail account.
 */
public interface MailValidator {

    /**
     * Returns the outcome as an error code, where 1 means the connection worked.
     */
    ValidateResult verify();

    EmailAccount.EmailMode getMode();
}
