/*
 * Chooses which MailValidator checks an email account. Each constant pairs a numeric type with an
 * anonymous Validator factory. The static getMailValidator routes on account type and mode.
 * Exchange accounts get ExchangeValidator unless they are outbound with SMTP outbound set to 1;
 * all other accounts get the outbound or inbound validator by mode.
 */
package com.syratec.adminconsole.email;

enum ValidatorContainer {
    
    INBOUND(0, new Validator() {
        @Override
        public MailValidator getMailValidator(EmailAccount emailAccount) {
            return new InboundValidator(emailAccount);
        }
    }), OUTBOUND(1, new Validator() {
        @Override
        public MailValidator getMailValidator(EmailAccount emailAccount) {
            return new OutboundValidator(emailAccount);
        }
    }),EXCHANGE(2, new Validator() {
		@Override
		public MailValidator getMailValidator(EmailAccount emailAccount) {
			return new ExchangeValidator(emailAccount);
		}
	});
    
    final int validatorType;
    final Validator validator;
    
    ValidatorContainer(int validatorType, Validator validator) {
        this.validatorType = validatorType;
        this.validator = validator;
    }
    
    public int getType() {
        return validatorType;
    }
    
    private MailValidator getMailValidatorInternal(EmailAccount emailAccount) {
        return validator.getMailValidator(emailAccount);
    }
    
    /**
     * The Exchange check comes first, so an Exchange account in inbound mode gets
     * ExchangeValidator rather than InboundValidator.
     */
    public static MailValidator getMailValidator(EmailAccount emailAccount) {
    	if(emailAccount.getAccountType()==EmailAccount.ACCOUNT_TYPE_EXCHANGE){
    		if(emailAccount.getSmtpOutbound() == 1 && emailAccount.getEmailMode() == EmailAccount.EmailMode.OUTBOUND){
                return OUTBOUND.getMailValidatorInternal(emailAccount);
    		}
            return EXCHANGE.getMailValidatorInternal(emailAccount);
    	}
        // Any mode other than OUTBOUND, including null, selects the inbound validator.
        if (emailAccount.getEmailMode() == EmailAccount.EmailMode.OUTBOUND) {
            return OUTBOUND.getMailValidatorInternal(emailAccount);
        } else {
            return INBOUND.getMailValidatorInternal(emailAccount);
        }
    }
}
