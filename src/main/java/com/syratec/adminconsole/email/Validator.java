package com.syratec.adminconsole.email;

/**
 * Makes the validator for a mail account.
 */
public interface Validator {

    /**
     * Each implementation in ValidatorContainer builds a new validator on every call.
     */
    MailValidator getMailValidator(EmailAccount emailAccount);
}
