/*
 * Picks the MailValidator for an account from its mode, account type and SMTP outbound setting,
 * using configuration flags to choose between the EWS and IDS Exchange validators.
 */
package com.syratec.adminconsole.email;

import com.renbelio.adminconsole.Configuration;

public class MailValidatorFactory {

    private MailValidatorFactory() {
    }

    public static MailValidator newMailValidator(EmailAccount emailAccount) {
        // Outbound goes to Exchange when the type is 8 and smtpOutbound is not 1, or when
        // smtpOutbound is 2 for any type. For example, type 8 with smtpOutbound 1 gets
        // OutboundValidator.
        if (emailAccount.getEmailMode() == EmailAccount.EmailMode.OUTBOUND) {
            if ((emailAccount.getAccountType() == 8
                && emailAccount.getSmtpOutbound() != 1)
                || emailAccount.getSmtpOutbound() == 2
            ) {
                return Configuration.getInstance().isUseEWSForExchangeOutbound()
                    ? new EWSExchangeValidator(emailAccount, EmailAccount.EmailMode.OUTBOUND)
                    : new IDSExchangeValidator(emailAccount, EmailAccount.EmailMode.OUTBOUND);
            }
            return new OutboundValidator(emailAccount);
        }

        // Every mode other than OUTBOUND reaches this point and is handled as inbound.
        if (emailAccount.getAccountType() == 8) {
            return Configuration.getInstance().isUseEWSForExchangeInbound()
                ? new EWSExchangeValidator(emailAccount, EmailAccount.EmailMode.INBOUND)
                : new IDSExchangeValidator(emailAccount, EmailAccount.EmailMode.INBOUND);
        }
        return new InboundValidator(emailAccount);
    }

}
