/*
 * Picks the validator for an account: outbound accounts go to an Exchange validator or
 * OutboundValidator, and every other mode goes to an Exchange validator or InboundValidator.
 */
package com.syratec.adminconsole.email;

import static com.syratec.adminconsole.email.EmailAccount.EmailMode.INBOUND;
import static com.syratec.adminconsole.email.EmailAccount.EmailMode.OUTBOUND;

import com.renbelio.adminconsole.Utilities;

public class MailValidatorFactory {

    private MailValidatorFactory() {
    }

    public static MailValidator newMailValidator(EmailAccount emailAccount) {
        // Outbound uses Exchange when the account is Exchange type and smtpOutbound is not 1, or
        // whenever smtpOutbound is 2. For example, an Exchange account with smtpOutbound 1 gets
        // OutboundValidator.
        if (emailAccount.getEmailMode() == OUTBOUND) {
            // account type 8 is Exchange
            if ((emailAccount.getAccountType() == EmailAccount.ACCOUNT_TYPE_EXCHANGE && emailAccount.getSmtpOutbound() != 1)
                || emailAccount.getSmtpOutbound() == 2) {
                // A Utilities setting, read separately for the outbound and inbound sides, chooses
                // the EWS validator over the IDS one.
                return Utilities.getInstance().isUseEWSForExchangeOutbound()
                        ? new EWSExchangeValidator(emailAccount, OUTBOUND)
                        : new IDSExchangeValidator(emailAccount, OUTBOUND);
            } else {
                return new OutboundValidator(emailAccount);
            }
        } else {
            if (emailAccount.getAccountType() == EmailAccount.ACCOUNT_TYPE_EXCHANGE) {
                return  Utilities.getInstance().isUseEWSForExchangeInbound()
                        ? new EWSExchangeValidator(emailAccount, INBOUND)
                        : new IDSExchangeValidator(emailAccount, INBOUND);
            } else {
                return new InboundValidator(emailAccount);
            }
        }
    }
}
