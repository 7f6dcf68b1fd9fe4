/*
 * Stores, reads and soft-deletes one mail account row per profile in the mailaccounts table, with
 * the username and password columns kept in vault form. saveEmailAccount reads any existing row's
 * vault columns, applies the request's credentials, runs each value through CustomerVault in
 * encrypted or plain form depending on Tenants.isEncryptionEnabled(), then writes an UPDATE or an
 * INSERT inside one transaction. The read methods rebuild ProfileEmailAccount objects from live
 * rows (deletionTime = 0), resolving usernames through the vault and returning passwords either
 * resolved or masked. Deletion stamps deletionTime with the current Unix seconds instead of
 * removing the row. Each method opens and disconnects its own ODBCAccess connection.
 */
package com.renbelio.adminconsole;

import com.syratec.db.vault.CustomerVault;
import com.syratec.db.vault.VaultAttribute;
import com.syratec.db.vault.VaultValue;
import com.syratec.db.vault.VaultValues;
import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.stream.Collectors;

public class ProfileEmailAccountManager {

    /**
     * Comma-separated vault column names in VaultAttribute.allAttributes() order, used in the
     * SELECT and INSERT column lists; the binding loops further down depend on this same order.
     */
    private static final String ATTRIBUTES_STRING = VaultAttribute.allAttributes().stream()
            .collect(Collectors.joining(", "));

    /**
     * One "?" per vault attribute, so with two attributes this is "?, ?", matching
     * ATTRIBUTES_STRING position for position in the INSERT.
     */
    private static final String ATTRIBUTE_PARAMS_STRING = VaultAttribute.allAttributes().stream()
            .map(v -> "?")
            .collect(Collectors.joining(", "));

    /**
     * The joining delimiter and suffix put "= ?" after every name, so attributes a and b give "a=
     * ?, b = ?". The save loops bind two parameters per VaultValue (value, then vault id), so the
     * attribute count must be twice the number of VaultValue entries, in the same order.
     */
    private static final String ATTRIBUTES_UPDATE_STRING = VaultAttribute.allAttributes().stream()
            .collect(Collectors.joining("= ?, ", "", " = ?"));


    /**
     * Usernames are always overwritten, but a password is applied only when it differs from the
     * ten-asterisk mask that the read methods hand out; a client that echoes the mask back leaves
     * the stored password untouched. A null password is not equal to the mask, so it is passed on
     * as the updated value.
     */
    private static void updateEncryptedValuesFromRequest(VaultValues encryptedValues, ProfileEmailAccount emailAccount) {
        encryptedValues.get(VaultAttribute.USERNAME).setUpdatedValue(emailAccount.username);

        if(!"**********".equals(emailAccount.password)) {
            encryptedValues.get(VaultAttribute.PASSWORD).setUpdatedValue(emailAccount.password);
        }

        encryptedValues.get(VaultAttribute.SMTP_USERNAME).setUpdatedValue(emailAccount.smtpusername);

        if(!"**********".equals(emailAccount.smtppassword)) {
            encryptedValues.get(VaultAttribute.SMTP_PASSWORD).setUpdatedValue(emailAccount.smtppassword);
        }
    }

    /**
     * Upsert keyed on profileId. Results are only logged: connection failures, exceptions and
     * failed commits all return silently, and the caller cannot tell them apart from success.
     */
    public static void saveEmailAccount(ProfileEmailAccount emailAccount) {
        final Long tenantId = emailAccount.tenantId;
        LoggerI log = Log4jImp.getInstance();
        log.debug("");
        log.debug("ProfileEmailAccount::updateEmailAccount tenantId[%s] profileId[%s]", tenantId.toString(), emailAccount.profileId.toString());

        // Runs before the connection and CustomerVault are created below, so the tenant key is
        // handled before any vault work starts.
        Tenants.ensureKeyExists(tenantId);

        ODBCAccess odbcAccess = new ODBCAccess();
        boolean status = false;
        try {
            if (!odbcAccess.ConnectToContext(RESTAPI.mODBCContext)) {
                log.error("ProfileEmailAccount::updateEmailAccount  ERROR CONNECTING TO DATABASE tenantId[%s] profileId[%s]", tenantId.toString(), emailAccount.profileId.toString());
                return;
            }
            boolean accountExists = false;

            // CustomerVault receives this same connection, so any statements it runs during the
            // value loop share one transaction with the row write and are committed or rolled back
            // with it in the finally block.
            odbcAccess.setAutoCommit(false);

            CustomerVault customerVault = new CustomerVault(tenantId, odbcAccess);

            // Matches on profileId alone, without tenantId or deletionTime, so a soft-deleted row
            // for the profile is found and revived by the UPDATE, which resets deletionTime to 0.
            String lvQuery = "SELECT " + ATTRIBUTES_STRING + " FROM mailaccounts WHERE profileId = ?";
            odbcAccess.CreatePrepareStatement(lvQuery);
            odbcAccess.SetField(1, emailAccount.profileId);

            VaultValues vaultValues;

            // first() decides between UPDATE and INSERT. When the result is empty, an empty
            // VaultValues is created and filled only from the request.
            try (ResultSet resultSet = odbcAccess.Select()) {
                if (resultSet.first()) {
                    accountExists = true;
                    vaultValues = VaultValues.create(resultSet);
                } else {
                    vaultValues = VaultValues.create();
                }
            }

            updateEncryptedValuesFromRequest(vaultValues, emailAccount);

            //depending on encryption enabled flag operation will be different.
            for (VaultValue vaultValue : vaultValues) {
                // The tenant flag is checked for each value, so every credential in one save takes
                // the same path unless the flag changes during the loop.
                if (Tenants.isEncryptionEnabled()) {
                    vaultValue.updateEncrypted(customerVault);
                } else {
                    vaultValue.updatePlainText(customerVault);
                }
            }

            // Pre-incremented before each bind, so the first placeholder gets index 1 and each
            // branch's binds must follow its SQL text exactly.
            int fieldIdx = 0;
            if (accountExists) {
                // Placeholders: 14 fixed columns, then one per vault attribute, then profileId in
                // the WHERE clause.
                lvQuery = "UPDATE mailaccounts set accountType = ?, host = ?,port =?,smtpHost =?,smtpPort =?,replyEmailAddress =?,deletionTime = 0," +
                        "modificationTime= ?,enableEmail = ?,enableAutoPushback= ?,autoPushback4LoggedinUsers = ?,autoPushbackInterval = ?," +
                        "smtpOutbound = ?,enableReplyToHeader = ?,emailAddressOutbound = ?, " + ATTRIBUTES_UPDATE_STRING
                        + " WHERE profileId = ?";

                odbcAccess.CreatePrepareStatement(lvQuery);

                odbcAccess.SetField(++fieldIdx, emailAccount.accountType);
                odbcAccess.SetField(++fieldIdx, emailAccount.host);
                odbcAccess.SetField(++fieldIdx, emailAccount.port);
                odbcAccess.SetField(++fieldIdx, emailAccount.smtpHost);
                odbcAccess.SetField(++fieldIdx, emailAccount.smtpPort);
                odbcAccess.SetField(++fieldIdx, emailAccount.replyEmailAddress);
                // Stored as whole seconds since the epoch, the same unit the delete methods write
                // into deletionTime.
                odbcAccess.SetField(++fieldIdx, System.currentTimeMillis() / 1000);
                odbcAccess.SetField(++fieldIdx, emailAccount.enableEmail);
                odbcAccess.SetField(++fieldIdx, emailAccount.enableAutoPushback);
                odbcAccess.SetField(++fieldIdx, emailAccount.autoPushback4LoggedinUsers);
                odbcAccess.SetField(++fieldIdx, emailAccount.autoPushbackInterval);
                odbcAccess.SetField(++fieldIdx, emailAccount.smtpOutbound);
                odbcAccess.SetField(++fieldIdx, emailAccount.enableReplyToHeader);
                odbcAccess.SetField(++fieldIdx, emailAccount.emailAddressOutbound);

                // Each VaultValue binds its value, then its vault id, into consecutive slots that
                // line up with ATTRIBUTES_UPDATE_STRING; profileId is bound after this loop.
                for (VaultValue encryptedValue : vaultValues) {
                    encryptedValue.addValue(++fieldIdx, odbcAccess);
                    encryptedValue.addVaultId(++fieldIdx, odbcAccess);
                }

                odbcAccess.SetField(++fieldIdx,emailAccount.profileId);
            } else {
                // The nineteen fixed placeholders match the nineteen named columns; the vault
                // placeholders come from ATTRIBUTE_PARAMS_STRING.
                lvQuery = "INSERT INTO mailaccounts (id,tenantId,profileId,accountType,host,port,smtpHost,smtpPort,replyEmailAddress,deletionTime,modificationTime,lastCheck,enableEmail,enableAutoPushback,autoPushback4LoggedinUsers,autoPushbackInterval,smtpOutbound,enableReplyToHeader,emailAddressOutbound," +
                        ATTRIBUTES_STRING + ")VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?," + ATTRIBUTE_PARAMS_STRING + ")";

                odbcAccess.CreatePrepareStatement(lvQuery);

                odbcAccess.SetField(++fieldIdx, emailAccount.id);
                odbcAccess.SetField(++fieldIdx, tenantId);
                odbcAccess.SetField(++fieldIdx, emailAccount.profileId);
                odbcAccess.SetField(++fieldIdx, emailAccount.accountType);
                odbcAccess.SetField(++fieldIdx, emailAccount.host);
                odbcAccess.SetField(++fieldIdx, emailAccount.port);
                odbcAccess.SetField(++fieldIdx, emailAccount.smtpHost);
                odbcAccess.SetField(++fieldIdx, emailAccount.smtpPort);
                odbcAccess.SetField(++fieldIdx, emailAccount.replyEmailAddress);
                // deletionTime 0 marks the row as live, which is what the read queries filter on.
                odbcAccess.SetField(++fieldIdx, 0);
                odbcAccess.SetField(++fieldIdx, System.currentTimeMillis() / 1000);
                // lastCheck starts at 0 for a new account.
                odbcAccess.SetField(++fieldIdx, 0);
                odbcAccess.SetField(++fieldIdx, emailAccount.enableEmail);
                odbcAccess.SetField(++fieldIdx, emailAccount.enableAutoPushback);
                odbcAccess.SetField(++fieldIdx, emailAccount.autoPushback4LoggedinUsers);
                odbcAccess.SetField(++fieldIdx, emailAccount.autoPushbackInterval);
                odbcAccess.SetField(++fieldIdx, emailAccount.smtpOutbound);
                odbcAccess.SetField(++fieldIdx, emailAccount.enableReplyToHeader);
                odbcAccess.SetField(++fieldIdx, emailAccount.emailAddressOutbound);

                for (VaultValue encryptedValue : vaultValues) {
                    encryptedValue.addValue(++fieldIdx, odbcAccess);
                    encryptedValue.addVaultId(++fieldIdx, odbcAccess);
                }
            }

            // Any non-negative row count counts as success, so an UPDATE that matches no rows
            // still leads to a commit.
            status = odbcAccess.InsertUpdate() >= 0;

        } catch (Exception e) {
            // The finally block still runs after this return; status is still false, so the
            // transaction is rolled back.
            log.exception(e, "EXCEPTION: ProfileEmailAccount::updateEmailAccount");
            return;
        } finally {
            // Commit only after a successful write. If commit itself returns false, status flips,
            // and the rollback below runs.
            if (status)
                status = odbcAccess.commit();

            if (!status) {
                odbcAccess.rollback();
            }
            // Autocommit is restored before disconnecting so the connection is not left in
            // transactional mode.
            odbcAccess.setAutoCommit(true);
            odbcAccess.Disconnect();
        }
    }

    /**
     * Soft-deletes by row id. Returns true only when exactly one row was updated; zero rows, a
     * connection failure or an exception give false.
     */
    public boolean deleteEmailAccount(ProfileEmailAccount emailAccount) {
        LoggerI log = Log4jImp.getInstance();
        log.debug("ProfileEmailAccount::deleteEmailAccount tenantId[%s] profileId[%s]", emailAccount.tenantId.toString(), emailAccount.profileId.toString());

        ODBCAccess odbcAccess = new ODBCAccess();
        if (false == odbcAccess.ConnectToContext(RESTAPI.mODBCContext)) {
            log.error("ProfileEmailAccount::deleteEmailAccount  ERROR CONNECTING TO DATABASE tenantId[%s] profileId[%s]", emailAccount.tenantId.toString(), emailAccount.profileId.toString());
            return false;
        }
        try {
            String lvQuery = "UPDATE mailaccounts set deletionTime = ? WHERE id = ?";
            odbcAccess.CreatePrepareStatement(lvQuery);
            odbcAccess.SetField(1, System.currentTimeMillis() / 1000);
            odbcAccess.SetField(2, emailAccount.id);
            int lvResult;
            lvResult = odbcAccess.InsertUpdate();
            if (lvResult == 1)
                return true;
            else
                return false;
        } catch (Exception e) {
            log.exception(e, "EXCEPTION: ProfileEmailAccount::deleteEmailAccount");
            return false;
        } finally {
            odbcAccess.Disconnect();
        }
    }


    /**
     * Returns null on connection failure, when no live row matches tenant and profile, or on any
     * exception. With exposePasswords false, passwords come back masked.
     */
    public static ProfileEmailAccount getEmailAccountFromDB(Long tenantId, Long profileId, boolean exposePasswords) {
        LoggerI log = Log4jImp.getInstance();
        log.debug("ProfileEmailAccountManager::getEmailAccountFromDB tenantId[%s] profileId[%s]", tenantId.toString(), profileId.toString());
        ODBCAccess odbcAccess = new ODBCAccess();
        if (false == odbcAccess.ConnectToContext(RESTAPI.mODBCContext)) {
            log.error("ProfileEmailAccountManager::getEmailAccountFromDB  ERROR CONNECTING TO DATABASE tenantId[%s] profileId[%s]", tenantId.toString(), profileId.toString());
            return null;
        }
        try {
            CustomerVault customerVault = new CustomerVault(tenantId, odbcAccess);

            String lvQuery = "SELECT id,tenantId,profileId,accountType,host,port,username,usernameVaultId,password,passwordVaultId," +
                    "smtpHost,smtpPort,smtpusername,smtpusernameVaultId,smtppassword,smtppasswordVaultId,replyEmailAddress,enableEmail," +
                    "enableAutoPushback,autoPushbackInterval,autoPushback4LoggedinUsers,smtpOutbound,enableReplyToHeader,emailAddressOutbound FROM mailaccounts WHERE tenantId = ? AND profileId = ? AND deletionTime = 0";
            odbcAccess.CreatePrepareStatement(lvQuery);
            odbcAccess.SetField(1, tenantId);
            odbcAccess.SetField(2, profileId);
            ResultSet r = odbcAccess.Select();
            // Only the first matching row is used; further rows are ignored.
            if (r.next() == false) {
                return null;
            }

            // Built from this row's vault columns; the values are resolved through customerVault
            // only when read with getValue.
            final VaultValues vaultValues = VaultValues.create(r);

            String password;
            String smtpPassword;

            if(exposePasswords) {
                password = vaultValues.get(VaultAttribute.PASSWORD).getValue(customerVault);
                smtpPassword = vaultValues.get(VaultAttribute.SMTP_PASSWORD).getValue(customerVault);
            } else {
                // A stored password becomes the mask and a missing one becomes "", so a client can
                // show whether a password is set. The mask round-trips safely through
                // updateEncryptedValuesFromRequest.
                password = vaultValues.get(VaultAttribute.PASSWORD).hasValue() ? "**********" : "";
                smtpPassword = vaultValues.get(VaultAttribute.SMTP_PASSWORD).hasValue() ? "**********" : "";
            }

            // profileId and tenantId come from the arguments rather than the row; the remaining
            // columns are read by name, so their order in the SELECT does not matter.
            return new ProfileEmailAccount(r.getString("id"), profileId, tenantId, r.getInt("accountType"), r.getString("host"), r.getInt("port"), vaultValues.get(VaultAttribute.USERNAME).getValue(customerVault), password,
                    r.getString("smtpHost"), r.getInt("smtpPort"), vaultValues.get(VaultAttribute.SMTP_USERNAME).getValue(customerVault), smtpPassword,
                    r.getString("replyEmailAddress"), r.getInt("enableEmail"), r.getInt("enableAutoPushback"), r.getInt("autoPushback4LoggedinUsers"),r.getInt("autoPushbackInterval"), r.getInt("smtpOutbound"), r.getInt("enableReplyToHeader"), r.getString("emailAddressOutbound"));

        } catch (Exception e) {
            log.exception(e, "EXCEPTION: ProfileEmailAccountManager::getEmailAccountFromDB");
            return null;
        } finally {
            odbcAccess.Disconnect();
        }
    }

    /**
     * Builds a map of live accounts keyed by profileId; if two live rows share a profileId, the
     * later one overwrites the earlier. On a connection failure the empty map is returned, and
     * after an exception the rows read so far are returned.
     */
    public static HashMap<Long, ProfileEmailAccount> getEmailAccountsForTenant(Long tenantId) {
        LoggerI log = Log4jImp.getInstance();
        log.debug("ProfileEmailAccountManager::getEmailAccountsForTenant tenantId[%s] ", tenantId.toString());
        ODBCAccess odbcAccess = new ODBCAccess();
        HashMap<Long, ProfileEmailAccount> lvMails = new HashMap<Long, ProfileEmailAccount>();
        if (false == odbcAccess.ConnectToContext(RESTAPI.mODBCContext)) {
            log.error("ProfileEmailAccountManager::getEmailAccountFromDB  ERROR CONNECTING TO DATABASE tenantId[%s]", tenantId.toString());
            return lvMails;
        }
        try {
            CustomerVault customerVault = new CustomerVault(tenantId, odbcAccess);
            String lvQuery = "SELECT id,tenantId,profileId,accountType,host,port,username,usernameVaultId,password,passwordVaultId," +
                    "smtpHost,smtpPort,smtpusername,smtpusernameVaultId,smtppassword,smtppasswordVaultId,replyEmailAddress,enableEmail," +
                    "enableAutoPushback,autoPushback4LoggedinUsers,autoPushbackInterval,smtpOutbound,enableReplyToHeader,emailAddressOutbound FROM mailaccounts WHERE tenantId = ? AND deletionTime = 0";
            odbcAccess.CreatePrepareStatement(lvQuery);
            odbcAccess.SetField(1, tenantId);
            ResultSet r = odbcAccess.Select();
            ProfileEmailAccount lvEmailAccount = null;
            while (r.next()) {
                final VaultValues vaultValues = VaultValues.create(r);

                // Passwords are always masked here, whatever the caller needs; only usernames are
                // resolved through the vault.
                lvEmailAccount = new ProfileEmailAccount(r.getString("id"), r.getLong("profileId"), tenantId, r.getInt("accountType"), r.getString("host"), r.getInt("port"), vaultValues.get(VaultAttribute.USERNAME).getValue(customerVault), vaultValues.get(VaultAttribute.PASSWORD).hasValue() ? "**********" : "",
                        r.getString("smtpHost"), r.getInt("smtpPort"), vaultValues.get(VaultAttribute.SMTP_USERNAME).getValue(customerVault), vaultValues.get(VaultAttribute.SMTP_PASSWORD).hasValue() ? "**********" : "",
                        r.getString("replyEmailAddress"), r.getInt("enableEmail"), r.getInt("enableAutoPushback"), r.getInt("autoPushback4LoggedinUsers"),r.getInt("autoPushbackInterval"), r.getInt("smtpOutbound"), r.getInt("enableReplyToHeader"), r.getString("emailAddressOutbound"));
                lvMails.put(r.getLong("profileId"), lvEmailAccount);
            }
        } catch (Exception e) {
            log.exception(e, "EXCEPTION: ProfileEmailAccountManager::getEmailAccountFromDB");
            return lvMails;
        } finally {
            odbcAccess.Disconnect();
        }
        return lvMails;
    }

    /**
     * Soft-deletes every row matching tenant and profile, and also clears enableEmail.
     * Non-positive profile ids are rejected before connecting.
     */
    public static boolean deleteEmailAccountByProfileId(long tenantid, long profileId) {
        LoggerI log = Log4jImp.getInstance();
        log.debug("ProfileEmailAccount::deleteEmailAccountByProfileId tenantId[%d] profileId[%d]", tenantid, profileId);
        if (profileId <= 0) {
            return false;
        }
        ODBCAccess odbcAccess = new ODBCAccess();
        if (false == odbcAccess.ConnectToContext(RESTAPI.mODBCContext)) {
            log.error("ProfileEmailAccount::deleteEmailAccountByProfileId  ERROR CONNECTING TO DATABASE");
            return false;
        }
        try {
            String lvQuery = "UPDATE mailaccounts SET deletionTime = ?, enableEmail = 0 WHERE tenantId = ? AND profileId = ?";
            odbcAccess.CreatePrepareStatement(lvQuery);
            odbcAccess.SetField(1, System.currentTimeMillis() / 1000);
            odbcAccess.SetField(2, tenantid);
            odbcAccess.SetField(3, profileId);
            int lvResult;
            lvResult = odbcAccess.InsertUpdate();
            // True only for exactly one updated row. When several rows match, they are still
            // updated, but the method reports false.
            if (lvResult == 1)
                return true;
            else
                return false;
        } catch (Exception e) {
            log.exception(e, "EXCEPTION: ProfileEmailAccount::deleteEmailAccountByProfileId");
            return false;
        } finally {
            odbcAccess.Disconnect();
        }
    }
}
