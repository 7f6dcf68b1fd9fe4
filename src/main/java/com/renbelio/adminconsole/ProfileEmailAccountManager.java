/*
 * Stores and reads one mail account per profile in the mailaccounts table, keeping the username
 * and password attributes in a per-tenant customer vault, encrypted or as plain text.
 * saveEmailAccount checks any OAuth token ids against the same tenant and profile, then loads the
 * existing row if there is one. It merges the request into that row's vault values and issues an
 * UPDATE or INSERT inside one transaction. The two readers get the usernames through the vault,
 * and they either reveal passwords or replace them with an asterisk mask; sending that mask back
 * to saveEmailAccount keeps the stored password. Deletion is soft: rows get a deletionTime in
 * epoch seconds, and readers only return rows whose deletionTime is 0.
 */
package com.renbelio.adminconsole;

import com.syratec.db.vault.AttributeHelper;
import com.syratec.db.vault.CustomerVault;
import com.syratec.db.vault.MailAccountAttribute;
import com.syratec.db.vault.VaultAccess;
import com.syratec.db.vault.VaultValue;
import com.syratec.db.vault.VaultValues;
import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Every method is static except deleteEmailAccount, which needs an instance; each opens its own
 * ODBCAccess connection and, once connected, disconnects it in a finally block.
 */
public class ProfileEmailAccountManager
{

    /**
     * Column list for every MailAccountAttribute, shared by the existence SELECT and the INSERT
     * column list. The save code binds two parameters per vault value, the value and then its
     * vault id, so this list and the two strings below must name columns in the order those
     * bindings follow.
     */
    private static final String MAIL_ACCOUNT_ATTRIBUTES_STRING =
        AttributeHelper.allAttributesString(MailAccountAttribute.class);
    /**
     * Placeholders appended after the 22 fixed ones in the INSERT; their count must equal twice
     * the number of vault values bound there.
     */
    private static final String MAIL_ACCOUNT_ATTRIBUTE_PARAMS_STRING =
        AttributeHelper.allAttributeParamsString(MailAccountAttribute.class);
    /**
     * SET fragment placed last in the UPDATE, just before WHERE, so its placeholders take the
     * slots after the token ids and before profileId and tenantId.
     */
    private static final String MAIL_ACCOUNT_ATTRIBUTES_UPDATE_STRING =
        AttributeHelper.allAttributesUpdateString(MailAccountAttribute.class);

    /**
     * Copies the request's username and SMTP username into the vault values unconditionally, and
     * each password only when it differs from the mask the readers hand out. An empty string,
     * which the readers return when no password is stored, is not the mask, so it is passed to
     * setUpdatedValue like any real value.
     */
    private static void updateEncryptedValuesFromRequest(VaultValues encryptedValues, ProfileEmailAccount emailAccount)
    {

        encryptedValues.get(MailAccountAttribute.USERNAME).setUpdatedValue(emailAccount.username);

        // A masked password means the stored value is left unchanged
        if (!"**********".equals(emailAccount.password))
        {
            encryptedValues.get(MailAccountAttribute.PASSWORD).setUpdatedValue(emailAccount.password);
        }

        encryptedValues.get(MailAccountAttribute.SMTP_USERNAME).setUpdatedValue(emailAccount.smtpusername);
        if (!"**********".equals(emailAccount.smtppassword))
        {
            encryptedValues.get(MailAccountAttribute.SMTP_PASSWORD).setUpdatedValue(emailAccount.smtppassword);
        }
    }

    /**
     * Ensures that each non-null token id names a row in oauth_tokens owned by the given tenant
     * and profile; when both are null it returns at once without touching the database. Rows of
     * another tenant or profile are logged and mapped to null, so their id is missing from the
     * list and triggers the invalid-id exception.
     */
    private static void verifyTokensExist(ODBCAccess odbcAccess, Long tenantId, Long profileId, Long incomingTokenId, Long outgoingTokenId)
    {
        if (incomingTokenId == null && outgoingTokenId == null)
        {
            return;
        }

        try
        {
            // Both ids are looked up in a single query; the mapper below decides per row whether
            // it counts as a match.
            List<Long> matchingTokens = Utilities.dbQueryForList(
                odbcAccess,
                "SELECT id, tenant_id, profile_id FROM oauth_tokens WHERE id IN (?, ?)",
                rs ->
                {
                    long tokenId = rs.getLong("id");
                    long tokenTenantId = rs.getLong("tenant_id");
                    long tokenProfileId = rs.getLong("profile_id");

                    // tenantId is a Long and unboxes here, so this is a numeric comparison rather
                    // than a reference one.
                    if (tenantId != tokenTenantId)
                    {
                        Utilities.log.error(
                            "Token belongs to another tenant [%s]: [%s]", tokenTenantId, tokenId
                        );
                        return null;
                    }
                    if (profileId != tokenProfileId)
                    {
                        Utilities.log.error(
                            "Token belongs to another profile [%s]: [%s]", tokenProfileId, tokenId
                        );
                        return null;
                    }
                    return tokenId;
                },
                incomingTokenId,
                outgoingTokenId
            );

            // Example: incoming 7 owned by this profile and outgoing 9 owned by another profile
            // yields a list holding 7 but not 9, so this check passes and the next one throws.
            if (incomingTokenId != null && !matchingTokens.contains(incomingTokenId))
            {
                throw new IllegalArgumentException("Invalid token id: " + incomingTokenId);
            }

            if (outgoingTokenId != null && !matchingTokens.contains(outgoingTokenId))
            {
                throw new IllegalArgumentException("Invalid token id: " + outgoingTokenId);
            }
        }
        catch (Exception e)
        {
            // Catching Exception also catches the two IllegalArgumentExceptions above, so callers
            // see IllegalStateException both for a database error and for an unknown or foreign
            // token.
            throw new IllegalStateException("Error verifying token", e);
        }
    }

    /**
     * Creates or updates the mail account row for the request's profile and tenant, returning true
     * only when the write and the commit both succeed. Exceptions inside the try are logged and
     * turned into false, with the transaction rolled back. The toString calls and
     * Tenants.ensureKeyExists run before the try, so a null tenant or profile id, or a failure
     * there, propagates to the caller instead.
     */
    public static boolean saveEmailAccount(ProfileEmailAccount emailAccount)
    {
        Long tenantId = emailAccount.tenantId;

        LoggerI log = Log4jImp.getInstance();
        // status drives the finally block: only a true status is committed, and anything false,
        // including an early return, is rolled back.
        boolean status = false;

        log.debug("");
        log.debug("ProfileEmailAccount::updateEmailAccount tenantId[%s] profileId[%s]", tenantId.toString(),
            emailAccount.profileId.toString());

        Tenants.ensureKeyExists(tenantId);

        ODBCAccess odbcAccess = new ODBCAccess();
        try
        {
            // Returning here still runs the finally block, so rollback, setAutoCommit(true) and
            // Disconnect are called on this connection too.
            if (!odbcAccess.ConnectToContext(RESTAPI.mODBCContext))
            {
                log.error("ProfileEmailAccount::updateEmailAccount  ERROR CONNECTING TO DATABASE tenantId[%s] profileId[%s]",
                    tenantId.toString(), emailAccount.profileId.toString());
                return false;
            }

            // With auto-commit off, everything done through this connection from here on, the
            // token check included, shares one transaction and is committed or undone together.
            odbcAccess.setAutoCommit(false);

            // Runs before any write; if it throws, the catch below sets status to false and
            // nothing is committed.
            verifyTokensExist(
                odbcAccess,
                emailAccount.getTenantId(),
                emailAccount.getProfileId(),
                emailAccount.getIncomingTokenId(),
                emailAccount.getOutgoingTokenId()
            );

            boolean accountExists = false;
            VaultAccess customerVault = new CustomerVault(tenantId, odbcAccess);
            VaultValues vaultValues;

            // The lookup does not filter on deletionTime, so a soft-deleted row is found and takes
            // the UPDATE path, where deletionTime is reset to 0 and the account becomes visible to
            // the readers again.
            odbcAccess.CreatePrepareStatement(
                "SELECT " + MAIL_ACCOUNT_ATTRIBUTES_STRING + " FROM mailaccounts WHERE profileId = ? AND tenantId = ?"
            );
            odbcAccess.SetField(1, emailAccount.profileId);
            odbcAccess.SetField(2, tenantId);
            try (ResultSet resultSet = odbcAccess.Select())
            {
                if (resultSet.first())
                {
                    accountExists = true;
                    // Built from the stored columns, so any attribute the request leaves
                    // untouched, such as a masked password, starts from what is stored.
                    vaultValues = VaultValues.create(MailAccountAttribute.class, resultSet);
                }
                else
                {
                    // With no row yet, the vault values are created without stored data, and only
                    // the fields set from the request are added.
                    vaultValues = VaultValues.create(MailAccountAttribute.class);
                }
            }

            updateEncryptedValuesFromRequest(vaultValues, emailAccount);

            // Each value goes through the tenant's vault either encrypted or as plain text,
            // depending on the encryption setting for that value; this happens before the SQL is
            // built because addValue and addVaultId below bind the results.
            for (VaultValue vaultValue: vaultValues)
            {
                if (Utilities.getInstance().isEncryptionEnabled(vaultValue))
                {
                    vaultValue.updateEncrypted(customerVault, false);
                }
                else
                {
                    vaultValue.updatePlainText(customerVault);
                }
            }

            // fieldIdx is pre-incremented for every bind, so parameters are numbered from 1 in
            // exactly the order of the placeholders; adding a column means adding its bind at the
            // matching position.
            int fieldIdx = 0;
            if (accountExists)
            {
                // Seventeen fixed placeholders come before the attribute fragment. Example: with
                // four vault values the attribute parameters take 18 to 25, profileId takes 26 and
                // tenantId takes 27.
                String lvQuery = "UPDATE mailaccounts set "
                    + "accountType = ?, "
                    + "host = ?,"
                    + "port =?,"
                    + "smtpHost =?,"
                    + "smtpPort =?,"
                    + "replyEmailAddress =?,"
                    + "modificationTime= ?,"
                    + "deletionTime = 0, "
                    + "enableEmail = ?, "
                    + "enableSaveProcessedEmail = ?, "
                    + "enableAutoPushback= ?,"
                    + "autoPushback4LoggedinUsers = ?,"
                    + "autoPushbackInterval = ?,"
                    + "smtpOutbound = ?,"
                    + "enableReplyToHeader = ?,"
                    + "emailAddressOutbound = ?, "
                    + "incomingTokenId = ?, "
                    + "outgoingTokenId = ?, "
                    + MAIL_ACCOUNT_ATTRIBUTES_UPDATE_STRING
                    + " WHERE profileId = ? AND tenantId = ?";

                odbcAccess.CreatePrepareStatement(lvQuery);
                odbcAccess.SetField(++fieldIdx, emailAccount.accountType);
                odbcAccess.SetField(++fieldIdx, emailAccount.host);
                odbcAccess.SetField(++fieldIdx, emailAccount.port);
                odbcAccess.SetField(++fieldIdx, emailAccount.smtpHost);
                odbcAccess.SetField(++fieldIdx, emailAccount.smtpPort);
                odbcAccess.SetField(++fieldIdx, emailAccount.replyEmailAddress);
                // Modification time in whole seconds; integer division truncates, so 12,999 ms
                // becomes 12.
                odbcAccess.SetField(++fieldIdx, System.currentTimeMillis() / 1000);
                odbcAccess.SetField(++fieldIdx, emailAccount.enableEmail);
                odbcAccess.SetField(++fieldIdx, emailAccount.enableSaveProcessedEmail);
                odbcAccess.SetField(++fieldIdx, emailAccount.enableAutoPushback);
                odbcAccess.SetField(++fieldIdx, emailAccount.autoPushback4LoggedinUsers);
                odbcAccess.SetField(++fieldIdx, emailAccount.autoPushbackInterval);
                odbcAccess.SetField(++fieldIdx, emailAccount.smtpOutbound);
                odbcAccess.SetField(++fieldIdx, emailAccount.enableReplyToHeader);
                odbcAccess.SetField(++fieldIdx, emailAccount.emailAddressOutbound);
                // Token ids are Long and may be null, so they go through Utilities.setObjectOrNull
                // instead of SetField.
                Utilities.setObjectOrNull(odbcAccess, ++fieldIdx, emailAccount.getIncomingTokenId());
                Utilities.setObjectOrNull(odbcAccess, ++fieldIdx, emailAccount.getOutgoingTokenId());

                // Two parameters per value, value then vault id, in the iteration order of
                // vaultValues, which must match the column order of
                // MAIL_ACCOUNT_ATTRIBUTES_UPDATE_STRING.
                for (VaultValue encryptedValue: vaultValues)
                {
                    encryptedValue.addValue(++fieldIdx, odbcAccess);
                    encryptedValue.addVaultId(++fieldIdx, odbcAccess);
                }
                odbcAccess.SetField(++fieldIdx, emailAccount.profileId);
                odbcAccess.SetField(++fieldIdx, tenantId);
            }
            else
            {
                // Twenty-two fixed placeholders cover id through outgoingTokenId and the attribute
                // placeholders follow, so with four vault values the statement has 30 parameters.
                String lvQuery = "INSERT INTO mailaccounts (id,tenantId,profileId,accountType,host,"
                    + "port,smtpHost,smtpPort,replyEmailAddress,deletionTime,modificationTime,lastCheck,"
                    + "enableEmail,enableSaveProcessedEmail,enableAutoPushback,autoPushback4LoggedinUsers,"
                    + "autoPushbackInterval,smtpOutbound,enableReplyToHeader,emailAddressOutbound,"
                    + "incomingTokenId,outgoingTokenId,"
                    + MAIL_ACCOUNT_ATTRIBUTES_STRING
                    + ")VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,"
                    + MAIL_ACCOUNT_ATTRIBUTE_PARAMS_STRING
                    + ")";

                odbcAccess.CreatePrepareStatement(lvQuery);

                // The id comes from the request; this method does not generate one.
                odbcAccess.SetField(++fieldIdx, emailAccount.id);
                odbcAccess.SetField(++fieldIdx, tenantId);
                odbcAccess.SetField(++fieldIdx, emailAccount.profileId);
                odbcAccess.SetField(++fieldIdx, emailAccount.accountType);
                odbcAccess.SetField(++fieldIdx, emailAccount.host);
                odbcAccess.SetField(++fieldIdx, emailAccount.port);
                odbcAccess.SetField(++fieldIdx, emailAccount.smtpHost);
                odbcAccess.SetField(++fieldIdx, emailAccount.smtpPort);
                odbcAccess.SetField(++fieldIdx, emailAccount.replyEmailAddress);
                // deletionTime 0 marks the row as live for the readers, and lastCheck also starts
                // at 0.
                odbcAccess.SetField(++fieldIdx, 0);
                odbcAccess.SetField(++fieldIdx, System.currentTimeMillis() / 1000);
                odbcAccess.SetField(++fieldIdx, 0);
                odbcAccess.SetField(++fieldIdx, emailAccount.enableEmail);
                odbcAccess.SetField(++fieldIdx, emailAccount.enableSaveProcessedEmail);
                odbcAccess.SetField(++fieldIdx, emailAccount.enableAutoPushback);
                odbcAccess.SetField(++fieldIdx, emailAccount.autoPushback4LoggedinUsers);
                odbcAccess.SetField(++fieldIdx, emailAccount.autoPushbackInterval);
                odbcAccess.SetField(++fieldIdx, emailAccount.smtpOutbound);
                odbcAccess.SetField(++fieldIdx, emailAccount.enableReplyToHeader);
                odbcAccess.SetField(++fieldIdx, emailAccount.emailAddressOutbound);
                Utilities.setObjectOrNull(odbcAccess, ++fieldIdx, emailAccount.getIncomingTokenId());
                Utilities.setObjectOrNull(odbcAccess, ++fieldIdx, emailAccount.getOutgoingTokenId());
                for (VaultValue encryptedValue: vaultValues)
                {
                    encryptedValue.addValue(++fieldIdx, odbcAccess);
                    encryptedValue.addVaultId(++fieldIdx, odbcAccess);
                }
            }
            // A non-negative affected-row count counts as success; the final outcome is then
            // decided by commit in the finally block.
            status = (odbcAccess.InsertUpdate() >= 0);

        }
        catch (Exception e)
        {
            log.exception(e, "EXCEPTION: ProfileEmailAccount::updateEmailAccount");
            status = false;
        }
        finally
        {
            // commit's own result replaces status, so a failed commit falls through to the
            // rollback just below.
            if (status)
            {
                status = odbcAccess.commit();
            }
            if (!status)
            {
                odbcAccess.rollback();
            }
            // Restores auto-commit before the connection is released, whatever the outcome.
            odbcAccess.setAutoCommit(true);
            odbcAccess.Disconnect();
        }

        return status;
    }

    /**
     * Soft-deletes the row with the request's id within its tenant by stamping deletionTime with
     * the current epoch seconds. Only an update of exactly one row gives true; an unknown id (zero
     * rows) or a database error gives false. Unlike deleteEmailAccountByProfileId, enableEmail is
     * left as it is.
     */
    public boolean deleteEmailAccount(ProfileEmailAccount emailAccount)
    {
        LoggerI log = Log4jImp.getInstance();

        log.debug("ProfileEmailAccount::deleteEmailAccount tenantId[%s] profileId[%s]", emailAccount.tenantId.toString(),
            emailAccount.profileId.toString());

        ODBCAccess odbcAccess = new ODBCAccess();
        if (!odbcAccess.ConnectToContext(RESTAPI.mODBCContext))
        {
            log.error("ProfileEmailAccount::deleteEmailAccount  ERROR CONNECTING TO DATABASE tenantId[%s] profileId[%s]",
                emailAccount.tenantId.toString(), emailAccount.profileId.toString());
            return false;
        }

        try
        {
            String lvQuery = "UPDATE mailaccounts set deletionTime = ? WHERE id = ? AND tenantId = ?";
            odbcAccess.CreatePrepareStatement(lvQuery);
            odbcAccess.SetField(1, System.currentTimeMillis() / 1000);
            odbcAccess.SetField(2, emailAccount.id);
            odbcAccess.SetField(3, emailAccount.tenantId);
            int lvResult = odbcAccess.InsertUpdate();

            if (lvResult == 1)
            {
                return true;
            }

            return false;
        }
        catch (Exception e)
        {
            log.exception(e, "EXCEPTION: ProfileEmailAccount::deleteEmailAccount");
            return false;
        }
        finally
        {
            odbcAccess.Disconnect();
        }
    }

    /**
     * Returns the live account of one profile in a tenant, or null when there is none, when the
     * connection fails, or when any exception occurs. Usernames are always read through the vault.
     * Passwords are read from the vault only when exposePasswords is true; otherwise they become
     * the mask if a value is stored and an empty string if not.
     */
    public static ProfileEmailAccount getEmailAccountFromDB(Long tenantId, Long profileID, boolean exposePasswords)
    {
        LoggerI log = Log4jImp.getInstance();

        log.debug("ProfileEmailAccountManager::getEmailAccountFromDB tenantId[%s] profileId[%s]", tenantId.toString(),
            profileID.toString());

        ODBCAccess odbcAccess = new ODBCAccess();
        if (!odbcAccess.ConnectToContext(RESTAPI.mODBCContext))
        {
            log.error("ProfileEmailAccountManager::getEmailAccountFromDB  ERROR CONNECTING TO DATABASE tenantId[%s] profileId[%s]",
                tenantId.toString(), profileID.toString());
            return null;
        }

        try
        {
            VaultAccess customerVault = new CustomerVault(tenantId, odbcAccess);

            // Columns are read by name below, so their order in this list does not matter; only
            // rows with deletionTime 0 are returned.
            String lvQuery = "SELECT id,tenantId,profileId,accountType,host,port,username,usernameVaultId,"
                + "password,passwordVaultId,smtpHost,smtpPort,smtpusername,smtpusernameVaultId,"
                + "smtppassword,smtppasswordVaultId,replyEmailAddress,enableEmail,enableSaveProcessedEmail,"
                + "enableAutoPushback,autoPushbackInterval,autoPushback4LoggedinUsers,smtpOutbound,"
                + "enableReplyToHeader,emailAddressOutbound,incomingTokenId,outgoingTokenId FROM mailaccounts WHERE "
                + "tenantId = ? AND profileId = ? AND deletionTime = 0";
            odbcAccess.CreatePrepareStatement(lvQuery);
            odbcAccess.SetField(1, tenantId);
            odbcAccess.SetField(2, profileID);
            ResultSet r = odbcAccess.Select();
            // Only the first matching row is used; any further live rows for the same profile are
            // ignored.
            if (r.next())
            {
                VaultValues vaultValues = VaultValues.create(MailAccountAttribute.class, r);

                String password;
                String smtpPassword;

                // The masked form lets a client show that a password exists and send it back
                // unchanged; saveEmailAccount recognises the mask and keeps the stored secret.
                if (exposePasswords)
                {
                    password = vaultValues.get(MailAccountAttribute.PASSWORD).getValue(customerVault);
                    smtpPassword = vaultValues.get(MailAccountAttribute.SMTP_PASSWORD).getValue(customerVault);
                }
                else
                {
                    password = (vaultValues.get(MailAccountAttribute.PASSWORD).hasValue()) ? "**********" : "";
                    smtpPassword = (vaultValues.get(MailAccountAttribute.SMTP_PASSWORD).hasValue()) ? "**********" : "";
                }

                ProfileEmailAccount profileEmailAccount = new ProfileEmailAccount(
                    r.getString("id"),
                    profileID,
                    tenantId,
                    r.getInt("accountType"),
                    r.getString("host"),
                    r.getInt("port"),
                    vaultValues.get(MailAccountAttribute.USERNAME).getValue(customerVault),
                    password,
                    r.getString("smtpHost"),
                    r.getInt("smtpPort"),
                    vaultValues.get(MailAccountAttribute.SMTP_USERNAME).getValue(customerVault),
                    smtpPassword,
                    r.getString("replyEmailAddress"),
                    r.getInt("enableEmail"),
                    r.getInt("enableSaveProcessedEmail"),
                    r.getInt("enableAutoPushback"),
                    r.getInt("autoPushback4LoggedinUsers"),
                    r.getInt("autoPushbackInterval"),
                    r.getInt("smtpOutbound"),
                    r.getInt("enableReplyToHeader"),
                    r.getString("emailAddressOutbound")
                );

                // Read through Utilities.getObjectOrNull rather than getLong, which returns 0 for
                // SQL NULL, so the token ids land in nullable Longs.
                profileEmailAccount.setIncomingTokenId(Utilities.getObjectOrNull(r, "incomingTokenId", Long.class));
                profileEmailAccount.setOutgoingTokenId(Utilities.getObjectOrNull(r, "outgoingTokenId", Long.class));
                return profileEmailAccount;
            }
        }
        catch (Exception e)
        {
            log.exception(e, "EXCEPTION: ProfileEmailAccountManager::getEmailAccountFromDB");
            return null;
        }
        finally
        {
            odbcAccess.Disconnect();
        }
        // Reached only when the query returns no row.
        return null;
    }

    /**
     * Returns every live account of a tenant keyed by profileId, always with masked passwords. The
     * map is never null: it is empty when the connection fails, and it holds the rows read so far
     * when an exception stops the loop.
     */
    public static HashMap<Long, ProfileEmailAccount> getEmailAccountsForTenant(Long tenantId)
    {
        LoggerI log = Log4jImp.getInstance();

        log.debug("ProfileEmailAccountManager::getEmailAccountsForTenant tenantId[%s] ", tenantId.toString());

        ODBCAccess odbcAccess = new ODBCAccess();
        HashMap<Long, ProfileEmailAccount> lvMails = new HashMap<>();
        if (!odbcAccess.ConnectToContext(RESTAPI.mODBCContext))
        {
            log.error("ProfileEmailAccountManager::getEmailAccountFromDB  ERROR CONNECTING TO DATABASE tenantId[%s]",
                tenantId.toString());
            return lvMails;
        }

        try
        {
            VaultAccess customerVault = new CustomerVault(tenantId, odbcAccess);

            String lvQuery = "SELECT id,tenantId,profileId,accountType,host,port,username,usernameVaultId,"
                + "password,passwordVaultId,smtpHost,smtpPort,smtpusername,smtpusernameVaultId,"
                + "smtppassword,smtppasswordVaultId,replyEmailAddress,enableEmail,enableSaveProcessedEmail,"
                + "enableAutoPushback,autoPushback4LoggedinUsers,autoPushbackInterval,smtpOutbound,"
                + "enableReplyToHeader,emailAddressOutbound,incomingTokenId,outgoingTokenId FROM mailaccounts WHERE "
                + "tenantId = ? AND deletionTime = 0";
            odbcAccess.CreatePrepareStatement(lvQuery);
            odbcAccess.SetField(1, tenantId);
            ResultSet r = odbcAccess.Select();

            // A new object is built for each row; this variable only holds it between construction
            // and put.
            ProfileEmailAccount lvEmailAccount = null;
            while (r.next())
            {
                VaultValues vaultValues = VaultValues.create(MailAccountAttribute.class, r);

                lvEmailAccount = new ProfileEmailAccount(
                    r.getString("id"),
                    r.getLong("profileId"),
                    tenantId,
                    r.getInt("accountType"),
                    r.getString("host"),
                    r.getInt("port"),
                    vaultValues.get(MailAccountAttribute.USERNAME).getValue(customerVault),
                    (vaultValues.get(MailAccountAttribute.PASSWORD).hasValue()) ? "**********" : "",
                    r.getString("smtpHost"),
                    r.getInt("smtpPort"),
                    vaultValues.get(MailAccountAttribute.SMTP_USERNAME).getValue(customerVault),
                    (vaultValues.get(MailAccountAttribute.SMTP_PASSWORD).hasValue()) ? "**********" : "",
                    r.getString("replyEmailAddress"),
                    r.getInt("enableEmail"),
                    r.getInt("enableSaveProcessedEmail"),
                    r.getInt("enableAutoPushback"),
                    r.getInt("autoPushback4LoggedinUsers"),
                    r.getInt("autoPushbackInterval"),
                    r.getInt("smtpOutbound"),
                    r.getInt("enableReplyToHeader"),
                    r.getString("emailAddressOutbound")
                );

                lvEmailAccount.setIncomingTokenId(Utilities.getObjectOrNull(r, "incomingTokenId", Long.class));
                lvEmailAccount.setOutgoingTokenId(Utilities.getObjectOrNull(r, "outgoingTokenId", Long.class));
                // Keyed by profileId, so a later row for the same profile replaces an earlier one.
                // Example: two live rows for profile 12 leave only the second in the map.
                lvMails.put(r.getLong("profileId"), lvEmailAccount);

            }
        }
        catch (Exception e)
        {
            log.exception(e, "EXCEPTION: ProfileEmailAccountManager::getEmailAccountFromDB");
            return lvMails;
        }
        finally
        {
            odbcAccess.Disconnect();
        }

        return lvMails;
    }

    /**
     * Soft-deletes every row of one profile in a tenant and also sets enableEmail to 0, returning
     * true only when exactly one row changed. A profileId of 0 or below returns false before any
     * connection is opened; tenantid is not checked.
     */
    public static boolean deleteEmailAccountByProfileId(long tenantid, long profileId)
    {
        LoggerI log = Log4jImp.getInstance();

        log.debug("ProfileEmailAccount::deleteEmailAccountByProfileId tenantId[%d] profileId[%d]",
            tenantid, profileId);

        if (profileId <= 0)
        {
            return false;
        }

        ODBCAccess odbcAccess = new ODBCAccess();
        if (!odbcAccess.ConnectToContext(RESTAPI.mODBCContext))
        {
            log.error("ProfileEmailAccount::deleteEmailAccountByProfileId  ERROR CONNECTING TO DATABASE");
            return false;
        }

        try
        {
            // Rows are matched regardless of their current deletionTime, so rows that are already
            // deleted are stamped again and counted.
            String lvQuery = "UPDATE mailaccounts SET deletionTime = ?, enableEmail = 0 WHERE tenantId = ? AND profileId = ?";
            odbcAccess.CreatePrepareStatement(lvQuery);
            odbcAccess.SetField(1, System.currentTimeMillis() / 1000);
            odbcAccess.SetField(2, tenantid);
            odbcAccess.SetField(3, profileId);
            int lvResult = odbcAccess.InsertUpdate();

            // Any other count, zero or more than one, yields false even though rows may have been
            // updated.
            if (lvResult == 1)
            {
                return true;
            }

            return false;
        }
        catch (Exception e)
        {
            log.exception(e, "EXCEPTION: ProfileEmailAccount::deleteEmailAccountByProfileId");
            return false;
        }
        finally
        {
            odbcAccess.Disconnect();
        }
    }
}
