/*
 * Runs validation for an account and turns the validator's numeric code into a user-facing
 * message. It also loads the OAuth2 tokens the validators log in with. verify gets a validator
 * from MailValidatorFactory, runs it, then sets the message from the error code. getToken reads a
 * token row for the tenant and fills in the secret from that tenant's vault.
 */
package com.syratec.adminconsole.email;

import com.syratec.db.ODBCAccessFactory;
import com.syratec.db.vault.CustomerVault;
import com.renbelio.adminconsole.oauth2.response.Token;
import com.re.common.ODBCAccess;

import java.sql.ResultSet;
import java.sql.SQLException;

public final class MailValidatorManager {

    private static final String AUTH_MSG_START = "Connection failed due to incorrect username or password";
    public static final String AUTH_FAIL_MSG = AUTH_MSG_START + ".";
    public static final String AUTH_FAIL_MSG_POP3 = AUTH_MSG_START
        + " or check if the server requires a secure connection";
    public static final String CONNECTION_FAIL_MSG = "Connection failed due to incorrect host settings.";
    public static final String CONNECTION_SUCCESS_MSG = "Connection successful for %s email settings.";
    public static final String UNSUPPORTED_TYPE_MSG = "Unknown email type validation.";
    public static final String TOKEN_REFRESH_TIMEOUT_MSG = "Request has been timed out. Please try again.";
    public static final String TOKEN_REFRESH_FAILURE_MSG = "Token refresh has failed, please check"
        + " if it is still authorized.";


    public static ValidateResult verify(EmailAccount emailAcct) {
        ValidateResult result = null;

        MailValidator mailValidator = MailValidatorFactory.newMailValidator(emailAcct);
        if (mailValidator == null) {

            // unsupported type
            result = new ValidateResult(false, 0, null);
            result.setErrorCode(8);
            result.setErrorMsg(UNSUPPORTED_TYPE_MSG);

        } else {
            result = mailValidator.verify();
        }

        // Codes 5, -2, 6 and 1 get specific messages. Any other code, such as 0 or 7, falls to the
        // default.
        switch (result.getErrorCode()) {
            case 5:
                // Only POP3 accounts get the longer message that also suggests checking for a
                // required secure connection.
                result.setErrorMsg((emailAcct.getAccountType() != EmailAccount.ACCOUNT_TYPE_POP3) ?
                    AUTH_FAIL_MSG : AUTH_FAIL_MSG_POP3);
                break;
            case -2:
            case 6:
                result.setErrorMsg(CONNECTION_FAIL_MSG);
                break;
            case 1:
                // The text is the mode's string, with " Exchange" appended for either Exchange
                // validator, and is inserted into the %s of the success message.
                String text = mailValidator.getMode().toString();
                if (mailValidator instanceof IDSExchangeValidator || mailValidator instanceof EWSExchangeValidator) {
                    text += " Exchange";
                }
                result.setErrorMsg(String.format(CONNECTION_SUCCESS_MSG, text));
                break;
            default:
                result.setErrorMsg(CONNECTION_FAIL_MSG);
        }

        return result;
    }

    public static Token getToken(long tenantId, long tokenId) throws Exception {
        Token token = null;
        // The vault lookup reuses this connection, so it must happen inside the try before the
        // connection is closed.
        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            token = odbcAccess.Query(GET_TOKEN_BY_ID, rs -> mapRowToToken(tenantId, tokenId, rs), tenantId, tokenId);
            // If the query returns no token, the vault is skipped and null is returned, which the
            // validators treat as missing credentials.
            if (token != null) {
                CustomerVault vault = new CustomerVault(tenantId, odbcAccess);
                String tokenValue = vault.getSecret(token.getAccessTokenVaultId());
                token.setAccessTokenValue(tokenValue);
            }
        } catch (Exception e) {
            throw e;
        }
        return token;
    }

    /**
     * Only the vault id and username are mapped; the access token value is filled in afterwards by
     * getToken.
     */
    private static Token mapRowToToken(long tenantId, long tokenId, ResultSet rs) throws SQLException {
        Token token = new Token();
        token.setAccessTokenVaultId(rs.getLong("access_token_vault_id"));
        token.setUsername(rs.getString("username"));
        return token;
    }

    /**
     * Selects one token by tenant and id; the two parameters are bound in that order.
     */
    private static final String GET_TOKEN_BY_ID = "SELECT "
        + " access_token_vault_id, "
        + " username "
        + "FROM oauth_tokens "
        + "WHERE tenant_id = ? "
        + "AND id = ?";

}
