/*
 * Turns a mail-account settings check into a result with a message for the UI. The factory picks a
 * validator for the account, the validator runs the check and sets a numeric error code, and a
 * switch on that code writes the final error message. A missing validator is recorded with code 8
 * before the switch.
 */
package com.syratec.adminconsole.email;

public final class MailValidatorManager {
    // Exception messages that will be surfaced within the UI.
    private static final String AUTH_MSG_START = "Connection failed due to incorrect username or password";
    public static final String AUTH_FAIL_MSG = "Connection failed due to incorrect username or password.";
    public static final String AUTH_FAIL_MSG_POP3 = "Connection failed due to incorrect username or password or " + "check if the server requires a secure connection";
    // Exception messages that will be surfaced within the UI.
    public static final String CONNECTION_FAIL_MSG = "Connection failed due to incorrect host settings.";
    public static final String CONNECTION_SUCCESS_MSG = "Connection successful for %s email settings.";
    public static final String UNSUPPORTED_TYPE_MSG = "Unknown email type validation.";
    // Email refresh token messages that will be surfaced within the UI.
    public static final String TOKEN_REFRESH_TIMEOUT_MSG = "Request has been timed out. Please try again.";
    public static final String TOKEN_REFRESH_FAILURE_MSG = "Token refresh has failed, please check if it is still " +
            "authorized.";

    /**
     * Always returns a non-null result, and the message set in the switch replaces any message the
     * validator left. For example, code 5 on an account of type 2 gets the POP3 wording, while any
     * other type gets the plain authentication text.
     */
    public static ValidateResult verify(EmailAccount emailAcct) {
        ValidateResult result = null;

        MailValidator mailValidator = MailValidatorFactory.newMailValidator(emailAcct);

        if (mailValidator == null) {
            result = new ValidateResult(false, 0, null);
            result.setErrorCode(8);
            result.setErrorMsg(UNSUPPORTED_TYPE_MSG);
        } else {
            result = mailValidator.verify();
        }

        switch (result.getErrorCode()) {
            case 1:
                // This case is only reached with a validator present, because the no-validator
                // branch sets code 8. Exchange validators from either library get " Exchange"
                // appended to the mode text, so the message names both the side and the kind.
                String text = mailValidator.getMode().toString();
                if (mailValidator instanceof IDSExchangeValidator || mailValidator instanceof EWSExchangeValidator)
                    text += " Exchange";
                result.setErrorMsg(String.format(CONNECTION_SUCCESS_MSG, text));
                break;
            case 6:
            case -2:
                result.setErrorMsg(CONNECTION_FAIL_MSG);
                break;
            case 5:
                // account type 2 is POP3
                result.setErrorMsg(emailAcct.getAccountType() == 2 ? AUTH_FAIL_MSG_POP3 : AUTH_FAIL_MSG);
                break;
            // Codes not listed get the host-settings message. This includes 0, which both Exchange
            // validators set for unexpected exceptions.
            default:
                result.setErrorMsg(CONNECTION_FAIL_MSG);
                break;
        }

        return result;
    }
}
