/*
 * Loads and stores tenant profiles and their related rows in a per-tenant database reached through
 * ODBCAccessFactory.createSccCustomer, and each database call opens and closes its own connection.
 * Readers build Profile objects from SELECT_QUERY with the nlp_training_files join appended,
 * either one profile at a time with a further query per related table, or a whole tenant at once
 * from tenant-wide maps in getTenantsProfiles. Writers store the profiles row first, passing the
 * chat password through the customer vault, and then replace the side tables for media types,
 * attributes and redaction rules, each on its own connection. Chat settings live in chatprofiles
 * keyed by the profile id, and the SMS opt-out values live in a separate table that is
 * synchronised with a cloud API before the database when SMS is enabled. Profiles are soft-deleted
 * by stamping deletionTime, and many reads filter on deletionTime = 0.
 */
package com.renbelio.adminconsole;

import com.syratec.db.ODBCAccessFactory;
import com.syratec.db.exception.DatabaseConnectionUnavailableException;
import com.syratec.db.vault.AttributeHelper;
import com.syratec.db.vault.CustomerVault;
import com.syratec.db.vault.ProfileAttribute;
import com.syratec.db.vault.VaultAccess;
import com.syratec.db.vault.VaultValue;
import com.syratec.db.vault.VaultValues;
import com.syratec.foundation.model.ChatSmsOptoutOptions;
import com.syratec.foundation.model.IdGenerator;
import com.syratec.foundation.util.GlobalChatSmsOptOutOptionsCache;
import com.renbelio.adminconsole.cloud.OptOutSettings;
import com.renbelio.adminconsole.cloud.OptOutSettingsApiHelper;
import com.renbelio.adminconsole.utils.QueryHelper;
import com.re.common.ODBCAccess;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All members are static and the class holds no per-call state, so callers use it as a set of
 * functions. Any method may be called on its own, and ordering matters only inside the create and
 * update flows, where the profiles row must exist before its side tables are written.
 */
public class Profiles {

    private static final Logger LOGGER = LoggerFactory.getLogger(Profiles.class);
    private static final String UNEXPECTED_ERROR = "Unexpected error";
    /**
     * These three are the column names of the LEFT JOINed chatsmsoptoutoptions row. Both chat
     * readers pass them to Utilities.getObjectOrNull so that a profile without an opt-out row
     * reads as null and the global fallback values can take over.
     */
    private static final String OPTOUT_KEYWORD = "sms_optout_keyword";
    private static final String OPTOUT_INSTRUCTION = "sms_optout_instruction";
    private static final String OPTOUT_FREQUENCY = "sms_optout_instruction_frequency";

    /**
     * Ends with "FROM profiles " so that each caller appends the nlp_training_files LEFT JOIN and
     * its own WHERE clause. The join is required because validation_status and parsing_errors are
     * listed here. The rn_chat_password and rn_chat_password_vault_id columns are included so
     * VaultValues.create can read the stored secret from the same row.
     */
    public static String SELECT_QUERY = "SELECT profiles.id, profiles.tenantId, profiles.name, profiles.period, profiles.rulesFileName,"
            + " profiles.nbaFileName,profiles.groupId, profiles.creationTime, profiles.deletionTime,"
            + "profiles.modificationTime, profiles.externalId, profiles.emailStarvation, profiles.chatStarvation, profiles.socialStarvation, "
            + "profiles.chatAutoAccept, profiles.emailAutoAccept, profiles.socialAutoAccept, profiles.chatTimeToAccept, profiles.emailTimeToAccept, profiles.socialTimeToAccept,"
            + " profiles.enableEW4Email, profiles.enableEW4Chat, profiles.enableEW4Case, profiles.vccDispositionOnly, profiles.profileConsolesBaseURL, profiles.avatarName, profiles.avatarUrl, "
            + "profiles.ASenable, profiles.ASbackToQueueTimeInMinutesForChat, "
            + "profiles.ASbackToQueueTimeInMinutesForSocial, profiles.ASbackToQueueTimeInMinutesForEmail, "
            + "profiles.AShistoricalAgeForAgentMatchInDays, profiles.enableRNChat, profiles.rn_chat_endpoint,"
            + " profiles.rn_appId, profiles.rn_chat_username, profiles.rn_chat_password, profiles.rn_chat_password_vault_id, "
            + "nlp_training_files.validation_status, nlp_training_files.parsing_errors "
            + "FROM profiles ";
    
    /**
     * Disposition links are keyed only by profile, so the join to profiles is what limits the rows
     * to one tenant. getTenantsProfiles hands this query to QueryHelper, which groups the
     * dispositionId values into one JSONArray per profileId.
     */
    private static final String SELECT_TENANT_PROFILES_DISPOSITIONS = "SELECT profiledispositions.profileId, profiledispositions.dispositionId FROM profiledispositions INNER JOIN profiles ON profiles.id = profiledispositions.profileId WHERE profiles.tenantId = ?";
    
    /**
     * These strings are computed once, at class load, from the ProfileAttribute enumeration: a
     * column list, a placeholder list and a SET list. They must stay in step with the binding
     * loops in createProfile and updateProfile, which bind a value and a vault id for each
     * VaultValue.
     */
    private static final String PROFILE_ATTRIBUTES_STRING = AttributeHelper.allAttributesString(ProfileAttribute.class);
    private static final String PROFILE_ATTRIBUTE_PARAMS_STRING = AttributeHelper.allAttributeParamsString(ProfileAttribute.class);
    private static final String PROFILE_ATTRIBUTES_UPDATE_STRING = AttributeHelper.allAttributesUpdateString(ProfileAttribute.class);

    /**
     * Called by createProfile and updateProfile just before every vault value is re-encrypted. In
     * createProfile the VaultValues start empty, so a masked password leaves nothing stored. In
     * updateProfile they hold the row's current secret, so the mask keeps that secret. For
     * example, sending back the mask unchanged skips setUpdatedValue, sending "" stores an empty
     * password, and sending "abc" replaces the secret.
     */
    private static void updateEncryptedValuesFromRequest(VaultValues encryptedValues, String rnPassword) {
        //Only update values if the value has been changed
        //If not updated, this will re-store the retrieved value with same value and vaultId.
        
        // Value support password masking
        // If value = **********, it means the client did not update the password
        // so, we'll keep the old password. Otherwise, use empty string for no password
        if (!"**********".equals(rnPassword)) {
            encryptedValues.get(ProfileAttribute.PROFILE_RN_CHAT_PASSWORD).setUpdatedValue(rnPassword);
        }
    }
    /**
     * Builds the JSON list of all non-deleted profiles of a tenant with a fixed number of queries
     * instead of several per profile. The profile rows are read first, then eight tenant-wide maps
     * (chat, email accounts, surveys, dispositions, assists, media, attributes, rules), and each
     * profile is filled from those maps by id. Failures are logged and never thrown. A bad row or
     * a failing profile is skipped, so the array can be shorter than the number of stored
     * profiles.
     */
    public static JSONArray getTenantsProfiles(String pTenantName) {
        LOGGER.debug("getTenantsProfiles() From Database tenant[{}], starttime[{}]", pTenantName, System.currentTimeMillis() / 1000);
        Long lvTenantId = Tenants.getTenantId(pTenantName);
        JSONArray lvArrayOfUsers = new JSONArray();
        List<Profile> lvListOfProfiles = new ArrayList<>(); 
        Profile newProfile = null;
    ResultSet r=null;

        // The connection is closed when this block ends, before the tenant-wide maps are loaded.
        // Each of those loaders opens its own connection.
        try ( ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(lvTenantId)) {
            odbcAccess.CreatePrepareStatement(SELECT_QUERY + 
                    " LEFT JOIN nlp_training_files ON profiles.id = nlp_training_files.id "
                    + "WHERE profiles.tenantId = ? AND profiles.deletionTime = 0");
            odbcAccess.SetField(1, lvTenantId);
            r = odbcAccess.Select();
            while (r.next()) {
                try {
                    // getProfileFromQuery_new maps only the columns of the row and issues no
                    // further queries. The related data is attached in the loop below from the
                    // bulk maps, which keeps the cost from growing by seven queries per profile.
                    newProfile = Profiles.getProfileFromQuery_new(r);
                    if (newProfile != null) {
                        lvListOfProfiles.add(newProfile);
                    }   
                } catch (Exception e) {
                    LOGGER.error("getTenantsProfiles()::Exception loading profile", e);
                }
            }
        } catch (Exception e) {
            // If the connection or the SELECT fails, the array is returned still empty, even when
            // some profiles were already parsed into the list.
            LOGGER.error(UNEXPECTED_ERROR, e);
            return lvArrayOfUsers;
        }
        LOGGER.debug(" total profiles found [{}]", lvListOfProfiles.size());
        // Returning here skips the eight tenant-wide queries when there is nothing to attach them
        // to.
        if (lvListOfProfiles.isEmpty()) {
            return lvArrayOfUsers;
        }
        // Besides the stored chat settings, the map always holds a default entry under key -1,
        // which the loop uses for profiles that have no chatprofiles row. Unlike getProfileChat,
        // these entries are not passed through applyCloudSettings, so the opt-out values come from
        // the database or the global fallback.
        HashMap<Long, ProfileChat> lvProfilesChat = getProfilesChatForTenant(lvTenantId);
        ProfileChat lvProfileChat = null;

        HashMap<Long, ProfileEmailAccount> lvMailAccounts = ProfileEmailAccountManager.getEmailAccountsForTenant(lvTenantId);
        ProfileEmailAccount lvProfileEmailAccount = null;

        HashMap<Long, ProfileSurvey> lvProfileSurveys = getProfileSurveysForTenant(lvTenantId);
        ProfileSurvey lvProfileSurvey = null;
        // The lambda pulls the dispositionId of each row, and QueryHelper collects those values
        // into a JSONArray per profileId, bound to this tenant.
        Map<Long, JSONArray> dispositions = QueryHelper.getRelatedObjectsMap(SELECT_TENANT_PROFILES_DISPOSITIONS, "profileId", lvTenantId, (ResultSet r1) -> r1.getString("dispositionId"));
        Map<Long, JSONArray> assists = UserAssistanceManager.getTenantUserAssists(lvTenantId);
        Map<Long, JSONArray> media = getTenantProfilesMediaTypes(lvTenantId);
        Map<Long, JSONArray> attributes = AttributeManager.getTenantProfilesAttributes(lvTenantId);
        Map<Long, JSONArray> rules = DataProtectionCommon.getTenantProfilesRules(lvTenantId);
        LOGGER.debug(" loading specific info");
        //Get this profiles related data
        for (Profile lvProfile : lvListOfProfiles) {
            // A failure while attaching data or serialising one profile drops only that profile
            // from the output.
            try {
                Long profileId = lvProfile.getId();
                //Chat Info, there will be a default loaded regardless
                lvProfileChat = lvProfilesChat.get(profileId);
                // A profile without a chatprofiles row gets the shared default ProfileChat. Every
                // such profile receives the same object, so changing it through one profile would
                // show in the others.
                if (lvProfileChat == null) {
                    lvProfileChat = lvProfilesChat.get(-1L);
                }

                lvProfile.setProfileChat(lvProfileChat);
                
                // A missing email account or survey is passed on as null, while the JSON arrays
                // below are never null.
                lvProfileEmailAccount = lvMailAccounts.get(profileId);
                lvProfile.setProfileEmailAccount(lvProfileEmailAccount);

                lvProfileSurvey = lvProfileSurveys.get(profileId);
                lvProfile.setProfileSurvey(lvProfileSurvey);
    
                // computeIfAbsent stores an empty array in the map for profiles with no rows, so
                // each setter receives a non-null JSONArray. The assists map feeds
                // setListOfProfiles.
                lvProfile.setListOfProfiles(assists.computeIfAbsent(profileId, k -> new JSONArray()));
                lvProfile.setDispositions(dispositions.computeIfAbsent(profileId, k -> new JSONArray()));
                lvProfile.setListeners(media.computeIfAbsent(profileId, k -> new JSONArray()));
                lvProfile.setAttributes(attributes.computeIfAbsent(profileId, k -> new JSONArray()));
                lvProfile.setRules(rules.computeIfAbsent(profileId, k -> new JSONArray()));
    
                lvArrayOfUsers.put(lvProfile.toJSON());

            } catch (Exception e) {
                LOGGER.error("EXCEPTION: getTenantsProfiles-loop", e);
            }
        }
        LOGGER.debug("  endtime {}", System.currentTimeMillis() / 1000);
           
        return lvArrayOfUsers;
    }

    /**
     * Unlike getProfile, this lookup does not filter on deletionTime, so a soft-deleted profile is
     * still returned by its id. It returns null when no row matches or when any step fails, and
     * the failure is only logged.
     */
    public static Profile getProfileFromId(Long tenantId, Long profileId) {
        LOGGER.debug("getProfileFromId() From Database tenant [{}]  profile name [{}]", tenantId.toString(), profileId.toString());
        Profile lvProfile;
        try ( ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            odbcAccess.CreatePrepareStatement(SELECT_QUERY + 
                    " LEFT JOIN nlp_training_files ON profiles.id = nlp_training_files.id "
                    + "WHERE   profiles.tenantId = ? AND profiles.id = ?");   
            odbcAccess.SetField(1, tenantId);
            odbcAccess.SetField(2, profileId);
            ResultSet r = odbcAccess.Select();
            if (r.next()) {
                // The full mapper issues seven more lookups for the related data, each on its own
                // connection, while this connection is still open.
                lvProfile = getProfileFromQuery(r);
                return lvProfile;
            }

        } catch (Exception e) {
            LOGGER.error(UNEXPECTED_ERROR, e);
        }
        return null;  //there is no profile with that profile id
    }

    /**
     * Maps the current row of a SELECT_QUERY result to a Profile and then loads the related data
     * with one call per table. The cursor must already sit on a row, because this method never
     * calls next. A null result set or any failure outside the inner try blocks is logged and
     * yields null.
     */
    public static Profile getProfileFromQuery(ResultSet r) throws Exception {
        if (r == null) {
            LOGGER.error("getProfileFromQuery is empty");
            return null;
        }
        LOGGER.debug("getProfileFromQuery() - {}", r.toString());
        try {
            // Reads the encrypted columns of the row only to learn whether a password is stored.
            // The secret itself never reaches the Profile.
            VaultValues vaultValues = VaultValues.create(ProfileAttribute.class, r);
            // The client sees ten asterisks when a password exists and "" when none does.
            // updateEncryptedValuesFromRequest treats that exact mask as "keep the stored value".
            String rnPassword = vaultValues.get(ProfileAttribute.PROFILE_RN_CHAT_PASSWORD).hasValue() ? "**********" : "";

    
            Profile profile = new Profile(); 
            profile.setId(r.getLong("id"));
            profile.setTenantId(r.getLong("tenantId"));
            profile.setName(r.getString("name"));
            profile.setPeriod(r.getInt("period"));
            profile.setGroupId(r.getLong("groupId"));
            profile.setCreationTime(r.getLong("creationTime"));
            profile.setDeletionTime(r.getLong("deletionTime"));
            profile.setModificationTime(r.getLong("modificationTime"));
    
            try {
                // Keeps the part of the stored name after the last "/" and after its first three
                // "_"-separated segments. For example, "dir/5_a_b_rules_v2.drl" yields
                // "5_a_b_rules_v2.drl", which splits into five parts, and parts 3 and 4 are
                // rejoined as "rules_v2.drl". A null name, a name whose only "/" is at index 0 or
                // that has none, or a name with three or fewer parts gives "".
                String ruleFile = r.getString("rulesFileName");
                if (ruleFile != null){ 
                    int startIndex = ruleFile.lastIndexOf("/"); //remove path
                    if (startIndex > 0){
                        String lvFileName = ruleFile.substring(startIndex+1);
                        String[] tmp = lvFileName.split("_"); //remove tenant id
                        // "5_a_b.drl" splits into only three parts, so no file name remains and ""
                        // is stored.
                        if (tmp.length > 3){
                            String filename = tmp[3]; 
                            for (int i = 4; i < tmp.length; i++){
                                 filename += "_" + tmp[i];
                             }
                            profile.setRulesFile(filename);
                        } else {
                            profile.setRulesFile("");
                        }
                    } else {
                            profile.setRulesFile("");
                    }
                } else {
                    profile.setRulesFile("");
                }
            } catch (Exception e){
                LOGGER.error("EXCEPTION getting rules File for profile", e);
                profile.setRulesFile("");
            }
            try {
                // nbaFileName follows the same path-and-prefix rules as rulesFileName above, so
                // "dir/5_a_b_c.xml" gives "c.xml".
                String nbaFile = r.getString("nbaFileName");
                if (nbaFile != null){ 
                    int startIndex = nbaFile.lastIndexOf("/"); //remove path
                    if (startIndex > 0){
                        String lvFileName = nbaFile.substring(startIndex+1);
                        String[] tmp = lvFileName.split("_"); //remove tenant id
                        if (tmp.length > 3){
                            String filename = tmp[3]; 
                            for (int i = 4; i < tmp.length; i++){
                                 filename += "_" + tmp[i];
                             }
    
                             profile.setNbaFile(filename);
                        } else {
                            profile.setNbaFile("");
                        }
                    } else {
                        profile.setNbaFile("");
                    }
                } else {
                    profile.setNbaFile("");
                }
            } catch (Exception e){
                LOGGER.error("EXCEPTION getting nba File for profile", e);
                profile.setNbaFile("");
            }
            profile.setExternalId(r.getString("externalId"));
            profile.setEmailStarvation(r.getInt("emailStarvation"));
            profile.setChatStarvation(r.getInt("chatStarvation"));
            profile.setSocialStarvation(r.getInt("socialStarvation"));
            profile.setChatAutoAccept(r.getInt("chatAutoAccept"));
            profile.setEmailAutoAccept(r.getInt("emailAutoAccept"));
            profile.setSocialAutoAccept(r.getInt("socialAutoAccept"));
            profile.setChatTimeToAccept(r.getInt("chatTimeToAccept"));
            profile.setEmailTimeToAccept(r.getInt("emailTimeToAccept"));
            profile.setSocialTimeToAccept(r.getInt("socialTimeToAccept"));
            profile.setEnableEW4Email(r.getInt("enableEW4Email"));
            profile.setEnableEW4Chat(r.getInt("enableEW4Chat"));
            profile.setEnableEW4Case(r.getInt("enableEW4Case"));
            profile.setVCCDispositionOnly(r.getInt("vccDispositionOnly"));
            profile.setAvatarName(r.getString("avatarName"));
            profile.setAvatarUrl(r.getString("avatarUrl"));
            profile.setProfileConsolesBaseURL(r.getString("profileConsolesBaseURL"));
            // Each of these seven lookups opens its own connection. A lookup that catches its own
            // error can return null, and that null reaches the Profile.
            profile.setListOfProfiles(UserAssistanceManager.getUserAssists(profile.getTenantId(), profile.getId()));
            profile.setDispositions(getProfileDispositions(profile.getTenantId(), profile.getId()));
            profile.setListeners(getProfileMediaTypes(profile.getTenantId(), profile.getId()));
            profile.setAttributes(AttributeManager.getProfilesAttributes(profile.getTenantId(), profile.getId()));
            profile.setProfileChat(getProfileChat(profile.getTenantId(), profile.getId()));
            profile.setProfileEmailAccount(ProfileEmailAccountManager.getEmailAccountFromDB(profile.getTenantId(), profile.getId(),false));
            profile.setProfileSurvey(getProfileSurvey(profile.getTenantId(), profile.getId()));
            // Any failure reading these five columns is silently ignored. The setters that ran
            // before the failure keep their values and the later ones are skipped.
            try {
                profile.setASenable(r.getInt("ASenable"));
                profile.setASbackToQueueTimeInMinutesForChat(r.getInt("ASbackToQueueTimeInMinutesForChat"));
                profile.setASbackToQueueTimeInMinutesForEmail(r.getInt("ASbackToQueueTimeInMinutesForEmail"));
                profile.setASbackToQueueTimeInMinutesForSocial(r.getInt("ASbackToQueueTimeInMinutesForSocial"));
                profile.setAShistoricalAgeForAgentMatchInDays(r.getInt("AShistoricalAgeForAgentMatchInDays"));
            } catch (Exception e) {
    
            }
            profile.setEnableRNChat(r.getInt("enableRNChat"));
            profile.setRn_chat_endpoint(r.getString("rn_chat_endpoint"));
            profile.setRn_appId(r.getString("rn_appId"));
            profile.setRn_chat_username(r.getString("rn_chat_username"));
            // The masked value from the start of the method is stored, never the secret.
            profile.setRn_chat_password(rnPassword);
            
            try {
                // An NLP status failure is logged and leaves the status unset without dropping the
                // profile.
                profile.setNlpTrainFileStatus(
                        convertNlpTrainStatus(
                                r.getInt("validation_status"), 
                                r.getString("parsing_errors")));
            } catch (Exception e) {
                LOGGER.error("Exception getting NLP train status", e); 
            }
    
            LOGGER.debug("Profile[{}] returned", profile.getName());
    
            return profile;
        } catch (Exception e) {
            LOGGER.error(UNEXPECTED_ERROR, e);
        }
        return null;    
    }

    /**
     * Performs the same row mapping as getProfileFromQuery, but without the seven related lookups
     * and with trace rather than debug logging, so it costs no extra queries. Callers must attach
     * chat, email, survey and the JSON lists themselves, as getTenantsProfiles does from its
     * tenant-wide maps. A null result set or an unexpected failure yields null.
     */
    public static Profile getProfileFromQuery_new(ResultSet r){
        if (r == null) {
            LOGGER.error("getProfileFromQuery_new is empty");
            return null;
        }
        try {
            VaultValues vaultValues = VaultValues.create(ProfileAttribute.class, r);
            // The same masking rule as in getProfileFromQuery applies: ten asterisks when a secret
            // exists, "" when none does.
            String rnPassword = vaultValues.get(ProfileAttribute.PROFILE_RN_CHAT_PASSWORD).hasValue() ? "**********" : "";

    
            Profile profile = new Profile(); 
            profile.setId(r.getLong("id"));
            profile.setTenantId(r.getLong("tenantId"));
            profile.setName(r.getString("name"));
            profile.setPeriod(r.getInt("period"));
            profile.setGroupId(r.getLong("groupId"));
            profile.setCreationTime(r.getLong("creationTime"));
            profile.setDeletionTime(r.getLong("deletionTime"));
            profile.setModificationTime(r.getLong("modificationTime"));
    
            try {
                // The rules and nba file names are trimmed exactly as in getProfileFromQuery, so a
                // change to that parsing must be made in both methods.
                String ruleFile = r.getString("rulesFileName");
                if (ruleFile != null){ 
                    int startIndex = ruleFile.lastIndexOf("/"); //remove path
                    if (startIndex > 0){
                        String lvFileName = ruleFile.substring(startIndex+1);
                        String[] tmp = lvFileName.split("_"); //remove tenant id
                        if (tmp.length > 3){
                            String filename = tmp[3]; 
                            for (int i = 4; i < tmp.length; i++){
                                 filename += "_" + tmp[i];
                             }
                            profile.setRulesFile(filename);
                        } else {
                            profile.setRulesFile("");
                        }
                    } else {
                            profile.setRulesFile("");
                    }
                } else {
                    profile.setRulesFile("");
                }
            } catch (Exception e){
                LOGGER.error("EXCEPTION getting rules File for profile", e);
                profile.setRulesFile("");
            }
            try {
                String nbaFile = r.getString("nbaFileName");
                if (nbaFile != null){ 
                    int startIndex = nbaFile.lastIndexOf("/"); //remove path
                    if (startIndex > 0){
                        String lvFileName = nbaFile.substring(startIndex+1);
                        String[] tmp = lvFileName.split("_"); //remove tenant id
                        if (tmp.length > 3){
                            String filename = tmp[3]; 
                            for (int i = 4; i < tmp.length; i++){
                                 filename += "_" + tmp[i];
                             }
    
                             profile.setNbaFile(filename);
                        } else {
                            profile.setNbaFile("");
                        }
                    } else {
                        profile.setNbaFile("");
                    }
                } else {
                    profile.setNbaFile("");
                }
            } catch (Exception e){
                LOGGER.error("EXCEPTION getting nba File for profile", e);
                profile.setNbaFile("");
            }
            profile.setExternalId(r.getString("externalId"));
            profile.setEmailStarvation(r.getInt("emailStarvation"));
            profile.setChatStarvation(r.getInt("chatStarvation"));
            profile.setSocialStarvation(r.getInt("socialStarvation"));
            profile.setChatAutoAccept(r.getInt("chatAutoAccept"));
            profile.setEmailAutoAccept(r.getInt("emailAutoAccept"));
            profile.setSocialAutoAccept(r.getInt("socialAutoAccept"));
            profile.setChatTimeToAccept(r.getInt("chatTimeToAccept"));
            profile.setEmailTimeToAccept(r.getInt("emailTimeToAccept"));
            profile.setSocialTimeToAccept(r.getInt("socialTimeToAccept"));
            profile.setEnableEW4Email(r.getInt("enableEW4Email"));
            profile.setEnableEW4Chat(r.getInt("enableEW4Chat"));
            profile.setEnableEW4Case(r.getInt("enableEW4Case"));
            profile.setVCCDispositionOnly(r.getInt("vccDispositionOnly"));
            profile.setAvatarName(r.getString("avatarName"));
            profile.setAvatarUrl(r.getString("avatarUrl"));
            profile.setProfileConsolesBaseURL(r.getString("profileConsolesBaseURL"));
    
            try {
                // As in the other mapper, a failure on any of these five columns is ignored and
                // the remaining ones stay unset.
                profile.setASenable(r.getInt("ASenable"));
                profile.setASbackToQueueTimeInMinutesForChat(r.getInt("ASbackToQueueTimeInMinutesForChat"));
                profile.setASbackToQueueTimeInMinutesForEmail(r.getInt("ASbackToQueueTimeInMinutesForEmail"));
                profile.setASbackToQueueTimeInMinutesForSocial(r.getInt("ASbackToQueueTimeInMinutesForSocial"));
                profile.setAShistoricalAgeForAgentMatchInDays(r.getInt("AShistoricalAgeForAgentMatchInDays"));
            } catch (Exception e) {
    
            }
            profile.setEnableRNChat(r.getInt("enableRNChat"));
            profile.setRn_chat_endpoint(r.getString("rn_chat_endpoint"));
            profile.setRn_appId(r.getString("rn_appId"));
            profile.setRn_chat_username(r.getString("rn_chat_username"));
            profile.setRn_chat_password(rnPassword);
            
            try {
                profile.setNlpTrainFileStatus(
                        convertNlpTrainStatus(
                                r.getInt("validation_status"), 
                                r.getString("parsing_errors")));
            } catch (Exception e) {
                LOGGER.error("Exception getting NLP train status", e); 
            }
    
            LOGGER.trace("Profile[{}] returned", profile.getName());
    
            return profile;
        } catch (Exception e) {
            LOGGER.error(UNEXPECTED_ERROR, e);
        }
        return null;    
    }

    /**
     * Turns the validation code into display text. 0 gives the scheduled message, 1 gives the
     * success message, and -1 passes the stored parsing_errors text through, which may be null.
     * Any other code gives "".
     */
    private static String convertNlpTrainStatus(int validationStatus, String error) {
        String status ="";
        if (validationStatus == 0) { //SCHEDULED
            status = "File has been uploaded and scheduled for train processing";
        } else if (validationStatus == 1) { //OK
            status = "File has been processed successfully";
        } else if (validationStatus == -1) {
            status = error;
        }
        return status;
    }

    /**
     * Resolves the tenant name to an id first, then matches only non-deleted profiles with exactly
     * that name. If several rows match, only the first is used. Null means no match or a logged
     * failure.
     */
    public static Profile getProfile(String tenantName, String name) {
        Long lvTenantId = Tenants.getTenantId(tenantName);
        Profile lvProfile;
        try ( ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(lvTenantId)) {
            odbcAccess.CreatePrepareStatement(SELECT_QUERY + 
                    " LEFT JOIN nlp_training_files ON profiles.id = nlp_training_files.id "
                    + "WHERE  profiles.tenantId = ? AND profiles.name = ? AND  profiles.deletionTime = 0");
            odbcAccess.SetField(1, lvTenantId);
            odbcAccess.SetField(2, name);
            ResultSet r = odbcAccess.Select();
            if (r.next()) {         
                lvProfile = getProfileFromQuery(r);
                return lvProfile;
            }
        } catch (Exception e) {
            LOGGER.error(UNEXPECTED_ERROR, e);
        } 
        return null;  //there is no profile for a tenant with that name
    }

    /**
     * Inserts a new profiles row with the chat password stored through the customer vault. It then
     * writes the media types, the attributes and the system redaction rules for the new id. It
     * returns the new id, or -1L when validation fails, the name is taken, the insert affects no
     * row or an exception occurs. The follow-up writes run on separate connections and swallow
     * their own errors, so a positive id does not prove that they succeeded.
     */
    public static Long createProfile(String name, Long tenantId, int period, Long groupId, List<ProfileActiveMedia> listOfMediaTypes,
            JSONArray listOfAttributes, String externalId, String avatarName, String avatarUrl, int ASenable, int ASbackToQueueTimeInMinutesForChat,
            int ASbackToQueueTimeInMinutesForSocial, int ASbackToQueueTimeInMinutesForEmail, int AShistoricalAgeForAgentMatchInDays, int enableRNChat,
            String rn_chat_endpoint, String rn_appId, String rn_chat_username, String rn_chat_password,
            int outEmail, int emailStarvation, int chatStarvation, int socialStarvation, String profileConsolesBaseURL,
            int chatAutoAccept, int emailAutoAccept, int socialAutoAccept, int chatTimeToAccept, int emailTimeToAccept, int socialTimeToAccept, int enableEW4Email, int enableEW4Chat,
            int enableEW4Case) {
        LOGGER.debug("createProfile() Database");
        int lvResult = -2;
        // Only -1 is rejected here. Any other negative tenant id reaches profileExists, which
        // returns true for it, so the method still returns -1L.
        if (name == null || tenantId == -1) {          
            LOGGER.error("ERROR: createProfile() Name and tenantId are mandatory");
            return -1L;  
        }
        // profileExists also answers true when the database connection is unavailable, so a
        // connection outage makes creation return -1L rather than risk a duplicate name.
        if (Profiles.profileExists(tenantId, name)) {      
            return -1L;
        }
        Long lvProfileId = -1L;
        try {
            try ( ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
                VaultAccess customerVault = new CustomerVault(tenantId, odbcAccess);
                // A fresh VaultValues has no stored secret, so the password is stored only when
                // the request sends something other than the mask.
                VaultValues vaultValues = VaultValues.create(ProfileAttribute.class);
                updateEncryptedValuesFromRequest(vaultValues, rn_chat_password);
                // Every vault value is re-encrypted through the tenant vault before the INSERT, so
                // the value and vault id bound below are the encrypted forms.
                for (VaultValue vaultValue: vaultValues) {
                    vaultValue.updateEncrypted(customerVault, false);
                }

                int fieldIdx = 0;
                // Timestamps are epoch seconds, and creationTime and modificationTime share this
                // one value.
                Long lvNow = System.currentTimeMillis() / 1000;
                // The 33 literal placeholders cover the listed columns from tenantId to
                // vccDispositionOnly, and PROFILE_ATTRIBUTE_PARAMS_STRING adds those for the vault
                // columns. Each SetField below must follow the column order exactly, because
                // binding is by position.
                String lvQuery = "INSERT INTO profiles (tenantId, name, period, groupId, creationTime, modificationTime,"
                        + "externalId, avatarName, avatarUrl ,  ASenable, ASbackToQueueTimeInMinutesForChat, ASbackToQueueTimeInMinutesForSocial,"
                        + " ASbackToQueueTimeInMinutesForEmail, AShistoricalAgeForAgentMatchInDays,  enableRNChat, rn_chat_endpoint, rn_appId,"
                        + " rn_chat_username,  outEmail, emailStarvation, chatStarvation, socialStarvation, profileConsolesBaseURL, "
                        + "chatAutoAccept, emailAutoAccept, socialAutoAccept, chatTimeToAccept, emailTimeToAccept, socialTimeToAccept, "
                        + " enableEW4Email, enableEW4Chat, enableEW4Case, vccDispositionOnly, "
                        + PROFILE_ATTRIBUTES_STRING
                        + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,"
                        + PROFILE_ATTRIBUTE_PARAMS_STRING + ")";

                LOGGER.debug("createProfile() lvQuery: [{}]", lvQuery);
                odbcAccess.CreatePrepareStatement(lvQuery);
                // fieldIdx is advanced before each bind, so the first parameter is 1, and the 33
                // plain binds end with fieldIdx at 33.
                fieldIdx = fieldIdx + 1;
                odbcAccess.SetField(fieldIdx, tenantId);
                fieldIdx = fieldIdx + 1;
                odbcAccess.SetField(fieldIdx, name);
                fieldIdx = fieldIdx + 1;
                odbcAccess.SetField(fieldIdx, period);
                
                fieldIdx = fieldIdx + 1;
                odbcAccess.SetField(fieldIdx, groupId);
                
                fieldIdx = fieldIdx + 1;
                odbcAccess.SetField(fieldIdx, lvNow);
                fieldIdx = fieldIdx + 1;
                odbcAccess.SetField(fieldIdx, lvNow);
                
                fieldIdx = fieldIdx + 1;
                odbcAccess.SetField(fieldIdx, externalId);
                fieldIdx = fieldIdx + 1;
                odbcAccess.SetField(fieldIdx, avatarName);
                fieldIdx = fieldIdx + 1;
                odbcAccess.SetField(fieldIdx, avatarUrl);
        
                fieldIdx = fieldIdx + 1;
                odbcAccess.SetField(fieldIdx, ASenable);
        
                fieldIdx = fieldIdx + 1;
                odbcAccess.SetField(fieldIdx, ASbackToQueueTimeInMinutesForChat);
                
                fieldIdx = fieldIdx + 1;
                odbcAccess.SetField(fieldIdx, ASbackToQueueTimeInMinutesForSocial);
                
                fieldIdx = fieldIdx + 1;
                odbcAccess.SetField(fieldIdx, ASbackToQueueTimeInMinutesForEmail);
                
                fieldIdx = fieldIdx + 1;
                odbcAccess.SetField(fieldIdx, AShistoricalAgeForAgentMatchInDays);
        
                fieldIdx = fieldIdx + 1;
                odbcAccess.SetField(fieldIdx, enableRNChat);
        
                fieldIdx = fieldIdx + 1;
                odbcAccess.SetField(fieldIdx, rn_chat_endpoint);
                fieldIdx = fieldIdx + 1;
                odbcAccess.SetField(fieldIdx, rn_appId);
                fieldIdx = fieldIdx + 1;
                odbcAccess.SetField(fieldIdx, rn_chat_username);
                

                fieldIdx = fieldIdx + 1;
                odbcAccess.SetField(fieldIdx, outEmail);
                
                fieldIdx = fieldIdx + 1;
                odbcAccess.SetField(fieldIdx, emailStarvation);
                fieldIdx = fieldIdx + 1;
                odbcAccess.SetField(fieldIdx, chatStarvation);
                fieldIdx = fieldIdx + 1;
                odbcAccess.SetField(fieldIdx, socialStarvation);
                fieldIdx = fieldIdx + 1;
                odbcAccess.SetField(fieldIdx, profileConsolesBaseURL);
        
                
                fieldIdx = fieldIdx + 1;
                odbcAccess.SetField(fieldIdx, chatAutoAccept);
                fieldIdx = fieldIdx + 1;
                odbcAccess.SetField(fieldIdx, emailAutoAccept);
                fieldIdx = fieldIdx + 1;
                odbcAccess.SetField(fieldIdx, socialAutoAccept);
        
                fieldIdx = fieldIdx + 1;
                odbcAccess.SetField(fieldIdx, chatTimeToAccept);
                fieldIdx = fieldIdx + 1;
                odbcAccess.SetField(fieldIdx, emailTimeToAccept);
                fieldIdx = fieldIdx + 1;
                odbcAccess.SetField(fieldIdx, socialTimeToAccept);
                
                fieldIdx = fieldIdx + 1;
                odbcAccess.SetField(fieldIdx, enableEW4Email);
                fieldIdx = fieldIdx + 1;
                odbcAccess.SetField(fieldIdx, enableEW4Chat);
                fieldIdx = fieldIdx + 1;
                odbcAccess.SetField(fieldIdx, enableEW4Case);
                fieldIdx = fieldIdx + 1;
                odbcAccess.SetField(fieldIdx, 0); //vccDispositionOnly = 0.

                // Encrypted fields go in at the end of the property list.
                for (VaultValue encryptedValue: vaultValues) {
                    // Each vault value takes two consecutive parameters, the value and then the
                    // vault id. With one vault value, they land at 34 and 35.
                    fieldIdx = fieldIdx + 1;
                    encryptedValue.addValue(fieldIdx, odbcAccess);
                    fieldIdx = fieldIdx + 1;
                    encryptedValue.addVaultId(fieldIdx, odbcAccess);
                }

                // Zero affected rows means nothing was stored, so -1L is returned before any
                // follow-up write.
                lvResult = odbcAccess.InsertUpdate();
                if (lvResult < 1) {
                    return -1L;
                }
                // The generated key is read while this connection is still open, since the
                // follow-up writes below each open a new connection.
                lvProfileId = Utilities.getLastInsertId(odbcAccess);
            }

            // The side tables are written only after the row exists. A null media list is skipped,
            // a null attribute list leaves no attributes, and the tenant's system redaction rules
            // are always linked.
            if (lvProfileId > 0) {
                updateProfileMediaTypes(tenantId, lvProfileId, listOfMediaTypes);
                createProfileAttributes(tenantId, lvProfileId, listOfAttributes);
                setDefaultRedactionRules(tenantId, lvProfileId);
            }
            return lvProfileId;
        } catch (Exception e) {
            LOGGER.error("Exception - Profiles.createProfile()", e);
            return -1L;
        }
    }

    /* *
     * method: profileExists
     * purpose: Checks in the db if a profile with specified name exists for a specific tenant
     * @return: true if a profile with that name already exists for the tenant, false if not
     */
    public static boolean profileExists(long tenantId, String profileName) {
        // The result is used as a guard before saving, so uncertain answers lean towards true.
        // Only a clean query that finds no row, or an SQLException, yields false.
        boolean result = false;
        LOGGER.debug(" check if profile exists tenantid [{}] profileName [{}]", tenantId, profileName);
        // A negative tenant id or a null or empty name is reported as existing, so createProfile
        // refuses it.
        if (tenantId < 0 || profileName == null || profileName.isEmpty()) {
            return true;
        }

        try ( ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            odbcAccess.CreatePrepareStatement("SELECT id FROM profiles WHERE name = ? AND tenantid = ? AND deletionTime = 0 ");
            odbcAccess.SetField(1, profileName);
            odbcAccess.SetField(2, tenantId);
            ResultSet r = odbcAccess.Select(); 
            if (r.next()) {
                LOGGER.debug("Profile exists!");
                return true;
            }
        } catch (DatabaseConnectionUnavailableException e) {
            LOGGER.error("EXCEPTION: profileExists, database connection", e);
            result = true; //prevent wrong save
        } catch (SQLException e) {
            // A plain SQLException is logged and falls through to false, unlike the
            // connection-unavailable case above.
            LOGGER.error("EXCEPTION: profileExists", e);
        }
        LOGGER.debug("Profile does not exist!");
        return result; 
    }

    /**
     * Updates the profiles row inside an explicit transaction, keeping the stored password unless
     * a new one is sent. It then replaces the media, attribute and rule side tables outside that
     * transaction. The return value reflects only the commit of the profiles row. The side-table
     * writes do not affect it, and they are skipped entirely when the update throws.
     */
    public static boolean updateProfile(String lvTenantName, Long profileId, String name, int period, Long groupId,
            List<ProfileActiveMedia> listOfMediaTypes, JSONArray listOfAttributes, JSONArray listOfRules, 
            String externalId, String avatarName, String avatarUrl, Long five9ProfileId, Long five9partitionId, Long five9domainId,
            int ASenable, int ASbackToQueueTimeInMinutesForChat, int ASbackToQueueTimeInMinutesForSocial, int ASbackToQueueTimeInMinutesForEmail,
            int AShistoricalAgeForAgentMatchInDays, int enableRNChat, String rn_chat_endpoint, String rn_appId, String rn_chat_username, String rn_chat_password,
            int outEmail, int emailStarvation, int chatStarvation, int socialStarvation, String profileConsolesBaseURL,
            int chatAutoAccept, int emailAutoAccept, int socialAutoAccept, int chatTimeToAccept, int emailTimeToAccept, int socialTimeToAccept,
            int enableEW4Email, int enableEW4Chat, int enableEW4Case, int vccDispositionOnly) {
        
        boolean status = false;
        if (profileId == null || name == null) {           
            LOGGER.error("ERROR: updateProfile() id and name are mandatory");
            return false;
        }
        int fieldIdx = 0; 
        int lvResult = 0;
        // The tenant is resolved from its name, and the same id is used for the vault, the lookup
        // of the current secret and the side-table writes.
        Long tenantId = Tenants.getTenantId(lvTenantName);
        boolean isException = false;
        ODBCAccess odbcAccess = null;
        try {
            odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId);
            // Autocommit is turned off so the vault writes made through this same connection and
            // the UPDATE commit or roll back together in the finally block.
            odbcAccess.setAutoCommit(false);
            VaultAccess customerVault = new CustomerVault(tenantId, odbcAccess); 
            VaultValues vaultValues;

            // Only the vault columns are read, so the current secret and vault id can be carried
            // over when the request sends the mask.
            odbcAccess.CreatePrepareStatement("SELECT " + PROFILE_ATTRIBUTES_STRING + " FROM profiles WHERE id = ? and tenantId = ?");
            odbcAccess.SetField(1, profileId);
            odbcAccess.SetField(2, tenantId);
            try (ResultSet resultSet = odbcAccess.Select()) {
                // If the row is missing, fresh values are used, so the password becomes whatever
                // the request sent, or nothing when it sent the mask.
                if (resultSet.first()) {
                    // Retrieve the vault values if exist.
                    vaultValues = VaultValues.create(ProfileAttribute.class, resultSet);
                } else {
                    vaultValues = VaultValues.create(ProfileAttribute.class);
                }
            }
            updateEncryptedValuesFromRequest(vaultValues, rn_chat_password);
            for (VaultValue vaultValue: vaultValues) {
                vaultValue.updateEncrypted(customerVault, false);
            }

            Long lvNow = System.currentTimeMillis() / 1000;
            // The UPDATE has 31 plain placeholders, from name to vccDispositionOnly, then the
            // vault SET pairs, then the id in the WHERE clause. The binds below must follow that
            // order.
            String lvQuery = "UPDATE profiles SET name = ?, period= ?, groupId = ?, modificationTime = ?, externalId = ?, "
                    + "avatarName = ?, avatarUrl = ?, ASenable  = ?, ASbackToQueueTimeInMinutesForChat = ?, "
                    + "ASbackToQueueTimeInMinutesForSocial = ?, ASbackToQueueTimeInMinutesForEmail = ?, "
                    + "AShistoricalAgeForAgentMatchInDays = ?, enableRNChat = ?, rn_chat_endpoint = ?, rn_appId = ?,"
                    + " rn_chat_username = ?, "
                    + "outEmail = ?, emailStarvation = ?, chatStarvation = ?, socialStarvation = ?, profileConsolesBaseURL = ?, "
                    + "chatAutoAccept = ?, emailAutoAccept = ?, socialAutoAccept = ?, chatTimeToAccept = ?, "
                    + "emailTimeToAccept = ?, socialTimeToAccept = ?, enableEW4Email = ?, enableEW4Chat = ?, enableEW4Case = ?, "
                    + "vccDispositionOnly = IF(? !=0, 1, vccDispositionOnly), " // To prevent accidental value clearing.
                    + PROFILE_ATTRIBUTES_UPDATE_STRING
                    + " WHERE id = ?";

            odbcAccess.CreatePrepareStatement(lvQuery);
            fieldIdx = fieldIdx + 1;
            odbcAccess.SetField(fieldIdx, name);
            fieldIdx = fieldIdx + 1;
            odbcAccess.SetField(fieldIdx, period);
            fieldIdx = fieldIdx + 1;
            odbcAccess.SetField(fieldIdx, groupId);
            fieldIdx = fieldIdx + 1;
            odbcAccess.SetField(fieldIdx, lvNow);
            fieldIdx = fieldIdx + 1;
            odbcAccess.SetField(fieldIdx, externalId);
            fieldIdx = fieldIdx + 1;
            odbcAccess.SetField(fieldIdx, avatarName);
            fieldIdx = fieldIdx + 1;
            odbcAccess.SetField(fieldIdx, avatarUrl);
            
            fieldIdx = fieldIdx + 1;
            odbcAccess.SetField(fieldIdx, ASenable);
            fieldIdx = fieldIdx + 1;
            odbcAccess.SetField(fieldIdx, ASbackToQueueTimeInMinutesForChat);
            fieldIdx = fieldIdx + 1;
            odbcAccess.SetField(fieldIdx, ASbackToQueueTimeInMinutesForSocial);
            fieldIdx = fieldIdx + 1;
            odbcAccess.SetField(fieldIdx, ASbackToQueueTimeInMinutesForEmail);
            fieldIdx = fieldIdx + 1;
            odbcAccess.SetField(fieldIdx, AShistoricalAgeForAgentMatchInDays);
            fieldIdx = fieldIdx + 1;
            odbcAccess.SetField(fieldIdx, enableRNChat);
            fieldIdx = fieldIdx + 1;
            odbcAccess.SetField(fieldIdx, rn_chat_endpoint);
            fieldIdx = fieldIdx + 1;
            odbcAccess.SetField(fieldIdx, rn_appId);
            fieldIdx = fieldIdx + 1;
            odbcAccess.SetField(fieldIdx, rn_chat_username);
            fieldIdx = fieldIdx + 1;
            odbcAccess.SetField(fieldIdx, outEmail);
            fieldIdx = fieldIdx + 1;
            odbcAccess.SetField(fieldIdx, emailStarvation);
            fieldIdx = fieldIdx + 1;
            odbcAccess.SetField(fieldIdx, chatStarvation);
            fieldIdx = fieldIdx + 1;
            odbcAccess.SetField(fieldIdx, socialStarvation);
            fieldIdx = fieldIdx + 1;
            odbcAccess.SetField(fieldIdx, profileConsolesBaseURL);
            fieldIdx = fieldIdx + 1;
            odbcAccess.SetField(fieldIdx, chatAutoAccept);
            fieldIdx = fieldIdx + 1;
            odbcAccess.SetField(fieldIdx, emailAutoAccept);
            fieldIdx = fieldIdx + 1;
            odbcAccess.SetField(fieldIdx, socialAutoAccept);
            fieldIdx = fieldIdx + 1;            
            odbcAccess.SetField(fieldIdx, chatTimeToAccept);
            fieldIdx = fieldIdx + 1;  
            odbcAccess.SetField(fieldIdx, emailTimeToAccept); 
            fieldIdx = fieldIdx + 1;  
            odbcAccess.SetField(fieldIdx,  socialTimeToAccept); 
            fieldIdx = fieldIdx + 1;
            odbcAccess.SetField(fieldIdx,  enableEW4Email); 
            fieldIdx = fieldIdx + 1;
            odbcAccess.SetField(fieldIdx,  enableEW4Chat); 
            fieldIdx = fieldIdx + 1;
            odbcAccess.SetField(fieldIdx,  enableEW4Case);
            fieldIdx = fieldIdx + 1;
            // This value only feeds the IF in the SET clause. For example, 0 keeps the stored flag
            // whatever it was, and any non-zero value such as 5 stores 1, so this update can set
            // the flag but never clear it.
            odbcAccess.SetField(fieldIdx,  vccDispositionOnly);

            // Encrypted fields go in at the end of the property list.
            for (VaultValue encryptedValue: vaultValues) {
                // The vault pairs continue after parameter 31. With one vault value they take 32
                // and 33, and the id below then takes 34.
                fieldIdx = fieldIdx + 1;
                encryptedValue.addValue(fieldIdx, odbcAccess);
                fieldIdx = fieldIdx + 1;
                encryptedValue.addVaultId(fieldIdx, odbcAccess);
            }

            // The id is bound last to match the trailing WHERE clause, after every SET parameter.
            fieldIdx = fieldIdx + 1;
            odbcAccess.SetField(fieldIdx,  profileId);

            lvResult = odbcAccess.InsertUpdate();
        } catch (Exception e) {
            LOGGER.error("EXCEPTION: Database updateProfile", e);
            isException = true;
        } finally {
            if (odbcAccess != null) {
                // The commit is attempted whenever lvResult is not negative. If the commit does
                // not report success, the transaction is rolled back. Autocommit is restored
                // before the connection is closed.
                if (lvResult >= 0) {
                    status = odbcAccess.commit();
                }
                if (!status) {
                    odbcAccess.rollback();
                }
                odbcAccess.setAutoCommit(true);
                odbcAccess.close();
            }
        }

        // The side tables are rewritten only when no exception occurred. A null media list leaves
        // the media untouched, a null attribute list leaves the profile with no attributes, and a
        // null rule list leaves the rules as they were.
        if (!isException) {
            updateProfileMediaTypes(tenantId, profileId, listOfMediaTypes);
            deleteProfileAttributes(tenantId, profileId);
            createProfileAttributes(tenantId, profileId, listOfAttributes);
            addProfileRules(tenantId, profileId, listOfRules);        
        }
        return status;
    }

    /**
     * Soft-deletes the profile and removes its assist, disposition and redaction-rule links, then
     * its email account. The result is true only if the deletionTime update touched at least one
     * row. The link deletions and the email removal do not affect it.
     */
    public static boolean deleteProfile(long tenantid, long profileId) {
        LOGGER.debug("deleteProfile() Database tenant [{}] profile [{}]", tenantid, profileId);
        // Negative ids are rejected without touching the database.
        if ( profileId < 0) {
            return false;
        }
        int lvResult = -1;
        try {
            try ( ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantid)) {
                Long lvNow = System.currentTimeMillis() / 1000;
                // The row is kept and stamped with the deletion time in epoch seconds, which the
                // deletionTime = 0 filters elsewhere treat as deleted.
                odbcAccess.CreatePrepareStatement("UPDATE profiles SET deletionTime = ? WHERE id = ?");
                odbcAccess.SetField(1, lvNow);
                odbcAccess.SetField(2, profileId);
                lvResult = odbcAccess.InsertUpdate();

                // These link deletes run whether or not the stamp matched a row, and their row
                // counts are ignored.
                odbcAccess.CreatePrepareStatement("DELETE FROM profileuserassist WHERE profileId = ?");
                odbcAccess.SetField(1, profileId);
                odbcAccess.InsertUpdate();
                odbcAccess.CreatePrepareStatement("DELETE FROM profiledispositions WHERE profileId = ?");
                odbcAccess.SetField(1, profileId);
                odbcAccess.InsertUpdate();
                odbcAccess.CreatePrepareStatement("DELETE FROM profiles_x_redaction_rules WHERE profileId = ?");
                odbcAccess.SetField(1, profileId);
                odbcAccess.InsertUpdate();
            }
       
            // The email account is removed after the connection is closed, through its own manager
            // call.
            ProfileEmailAccountManager.deleteEmailAccountByProfileId(tenantid, profileId);
       
        } catch (Exception e) {
            LOGGER.error("EXCEPTION: deleteProfile", e);
        }
        return (lvResult >= 1);
    }

    /**
     * Returns the disposition ids as strings in query order, an empty array when there are none,
     * and null on an SQLException, so callers must handle both.
     */
    public static JSONArray getProfileDispositions(long tenantId, long profileId) {
        try ( ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            odbcAccess.CreatePrepareStatement("SELECT dispositionId FROM profiledispositions WHERE  profileId = ?");
            odbcAccess.SetField(1, profileId);
            ResultSet r = odbcAccess.Select();
            JSONArray lvArrayOfDispositionIds = new JSONArray();
            while (r.next()) {
                lvArrayOfDispositionIds.put(r.getString("dispositionId"));
            }
            return lvArrayOfDispositionIds;
        } catch (SQLException e) {
            LOGGER.error("EXCEPTION: get twitteraccounts", e);
            return null;
        }
    }

    /**
     * Inserts one link row per id, reading each element with getLong. Null or empty input returns
     * true without opening a connection. Only a DatabaseConnectionUnavailableException returns
     * false. Any other failure, such as a non-numeric element, is logged and still returns true,
     * and the rows inserted before it stay.
     */
    public static boolean addProfileDispositions(long tenantId, long profileId, JSONArray lvArrayOfDispositionIds) {

        if (lvArrayOfDispositionIds == null || lvArrayOfDispositionIds.length() == 0) {
            return true;
        }

        LOGGER.debug("profileId [{}] dispositionIds [{}] ", profileId, lvArrayOfDispositionIds);
        try ( ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            Long lvDispositionId = -1L;
            for (int i = 0; i < lvArrayOfDispositionIds.length(); i++) {
                lvDispositionId = lvArrayOfDispositionIds.getLong(i);
                // The statement is prepared again for every element. No duplicate check is made,
                // so calling this twice with the same ids inserts each link twice.
                odbcAccess.CreatePrepareStatement("INSERT INTO profiledispositions (tenantId, profileId, dispositionid) VALUES(?,?,?)");
                odbcAccess.SetField(1, tenantId);
                odbcAccess.SetField(2, profileId);
                odbcAccess.SetField(3, lvDispositionId);
                odbcAccess.InsertUpdate();
            }
        } catch (DatabaseConnectionUnavailableException e) {
            LOGGER.error("EXCEPTION: addProfileDiposition", e);
            return false;
        } catch (Exception e) {
            LOGGER.error(UNEXPECTED_ERROR, e);
        }
        return true;
    }

    /**
     * Removes every disposition link of the profile. As in addProfileDispositions, only an
     * unavailable connection gives false, and other failures are logged and return true.
     */
    public static boolean deleteProfileDispositions(long tenantId, long profileId) {
        try ( ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            odbcAccess.CreatePrepareStatement("DELETE FROM profiledispositions WHERE profileId = ?");
            odbcAccess.SetField(1, profileId);
            odbcAccess.InsertUpdate();
        } catch (DatabaseConnectionUnavailableException e) {
            LOGGER.error("EXCEPTION: addProfileDiposition", e);
            return false;
        } catch (Exception e) {
            LOGGER.error(UNEXPECTED_ERROR, e);
        }
        return true;
    }

    /* *
   * method: getProfileId
   * purpose: Gets the profile id from db to tenant
   * @return: returns profile id 
   */
    public static Long getProfileId(String pName, Long tenantId) {
        // Matches only non-deleted profiles by exact name. If several match, the first row's id is
        // returned, and -1L means no match or a logged SQLException.
        try ( ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            odbcAccess.CreatePrepareStatement("SELECT id FROM profiles WHERE tenantId = ? AND name = ? AND deletiontime = 0  ");
            odbcAccess.SetField(1, tenantId);
            odbcAccess.SetField(2, pName);
            ResultSet r = odbcAccess.Select();
            if (r.next()) {
                return r.getLong("id");
            }
        } catch (SQLException e) {
            LOGGER.error("EXCEPTION: getProfileId", e);
        }
        return -1L; // profile not found
    }

    /**
     * Matches either column with the same value, so one call can return several ids, for example
     * when one profile's name equals another's externalId. The query has no deletionTime filter,
     * so soft-deleted profiles are included too. An empty list means no match, and null means an
     * SQLException.
     */
    public static List<Long> getProfileIdFromNameOrExternalId(String pName, Long tenantId ) {
        try ( ODBCAccess  odbcAccess  = ODBCAccessFactory.createSccCustomer(tenantId) ) {
            odbcAccess.CreatePrepareStatement("SELECT id FROM profiles WHERE tenantId = ? AND (name = ?  OR externalId = ?)");
            odbcAccess.SetField (1, tenantId);
            odbcAccess.SetField (2,pName);
            odbcAccess.SetField (3,pName);
            ResultSet r = odbcAccess.Select(); 
            List<Long> listOfProfiles = new LinkedList<>();
            while (r.next()) {
                    listOfProfiles.add(r.getLong("id"));
            }
            return listOfProfiles;
        } catch (SQLException e) {
            LOGGER.error("EXCEPTION: getProfileIdFromNameOrExternalId", e);
            return null;
        }

    }

    /**
     * Groups the media rows of one profile by listenerId into Listener objects and returns their
     * JSON. For example, the rows (1, 1000), (1, 1010) and (2, 2000) give two listeners, the first
     * holding two media entries. The order follows HashMap iteration, and failures return whatever
     * was built, usually an empty array.
     */
    public static JSONArray getProfileMediaTypes(Long tenantId, Long profileId) {
        JSONArray lvArrayOfUsers = new JSONArray();
        try ( ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            
            Map<Integer, Listener> mapOfListeners = new HashMap<>();
            odbcAccess.CreatePrepareStatement("SELECT listenerId ,mediaTypeId, isActive FROM profileslistenersmedia  WHERE tenantId = ? and profileId = ?");
            
            odbcAccess.SetField(1, tenantId);
            odbcAccess.SetField(2, profileId);
            ResultSet r = odbcAccess.Select();
            while (r.next()) {
                handleProfileMedia(r, profileId, mapOfListeners);
            }
            for (Map.Entry<Integer, Listener> entry : mapOfListeners.entrySet()) {
                lvArrayOfUsers.put(entry.getValue().toJSON());
            }
        } catch (SQLException e) {
            LOGGER.error("EXCEPTION: getProfileMediaTypes", e);
        }
        return lvArrayOfUsers;
    }

    /**
     * Does the same grouping as getProfileMediaTypes for every profile of the tenant in one query,
     * keyed first by profileId and then by listenerId. Profiles without media rows are absent from
     * the map, which getTenantsProfiles fills with empty arrays.
     */
    public static Map<Long, JSONArray> getTenantProfilesMediaTypes(Long tenantId) {
        Map<Long, JSONArray> res = new HashMap<>();
        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {

            Map<Long, Map<Integer,  Listener>> profilesMapOfListeners = new HashMap<>();
            
            odbcAccess.CreatePrepareStatement("SELECT profileId, listenerId ,mediaTypeId, isActive FROM profileslistenersmedia WHERE tenantId = ?");
            
            odbcAccess.SetField(1, tenantId);
            ResultSet r = odbcAccess.Select();
            while (r.next()) {
                Long profileId = r.getLong("profileId");
                Map<Integer, Listener> mapOfListeners = profilesMapOfListeners.computeIfAbsent(profileId, k -> new HashMap<>());
                handleProfileMedia(r, profileId, mapOfListeners);
            }

            for (Map.Entry<Long,Map<Integer, Listener>> profileEntry : profilesMapOfListeners.entrySet()) {
                JSONArray lvArrayOfUsers = new JSONArray();
                for (Map.Entry<Integer, Listener> entry : profileEntry.getValue().entrySet()) {
                    lvArrayOfUsers.put(entry.getValue().toJSON());
                }
                res.put(profileEntry.getKey(), lvArrayOfUsers);
            }
            
        } catch (SQLException e) {
            LOGGER.error("EXCEPTION: getProfileMediaTypes", e);
        }
        return res;
    }
    
    /**
     * Adds one ProfileActiveMedia for the current row to its listener, creating the listener with
     * empty strings for its two text fields on first sight of its id.
     */
    private static void handleProfileMedia(ResultSet r, Long profileId, Map<Integer, Listener> mapOfListeners) throws SQLException {
        ProfileActiveMedia lvProfileMedia = new ProfileActiveMedia(profileId, r.getInt("listenerId"),r.getInt("mediaTypeId"), r.getInt("isActive"));

        Integer listenerId = r.getInt("listenerId");

        Listener lvListener = mapOfListeners.computeIfAbsent(listenerId, k -> new Listener(listenerId, "", ""));
        lvListener.addProfileActiveMedia(lvProfileMedia);
    }

    /**
     * A null list means "leave as is" and returns before any delete. An empty list deletes every
     * media row of the profile and inserts nothing. Otherwise all rows are deleted and the given
     * ones inserted on the same connection, and the first failure stops the remaining inserts.
     */
    public static void updateProfileMediaTypes(Long tenantId, Long profileId, List<ProfileActiveMedia> listOfMediaTypes) {
        if (listOfMediaTypes == null) {
            LOGGER.debug("No mediatypes to insert");
            return;
        }
        try ( ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            odbcAccess.CreatePrepareStatement("DELETE FROM profileslistenersmedia  WHERE tenantId = ? and profileId = ?");
            odbcAccess.SetField(1, tenantId);
            odbcAccess.SetField(2, profileId);
            odbcAccess.InsertUpdate();

            for (ProfileActiveMedia profileMedia : listOfMediaTypes) {
                odbcAccess.CreatePrepareStatement("INSERT INTO profileslistenersmedia (tenantId,profileId,listenerId,mediaTypeId,isActive) "
                        + "VALUES (?,?,?,?,?) ");
                odbcAccess.SetField(1, tenantId);
                odbcAccess.SetField(2, profileId);
                odbcAccess.SetField(3, profileMedia.getListenerId());
                odbcAccess.SetField(4, profileMedia.getMediaTypeId());
                odbcAccess.SetField(5, profileMedia.getIsActive());
                odbcAccess.InsertUpdate();
            }
        } catch (Exception e) {
            LOGGER.error("EXCEPTION: updateProfileMediaTypes", e);
        }
    }

    /**
     * Removes every attribute link of the profile. Errors are only logged, so callers cannot tell
     * a failure from success.
     */
    public static void deleteProfileAttributes(Long tenantId, Long profileId) {
        try ( ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            // delete all profile attributes
            odbcAccess.CreatePrepareStatement("DELETE FROM profilesattributes  WHERE tenantId = ? and profileId = ?");
            odbcAccess.SetField(1, tenantId);
            odbcAccess.SetField(2, profileId);
            odbcAccess.InsertUpdate();
        } catch (Exception e) {
            LOGGER.error("EXCEPTION: updateProfileMediaTypes", e);
        }
    }

    /**
     * A null list leaves the rules untouched. Otherwise all links are deleted on a separate
     * connection and one row is inserted per entry. The first character of each entry is a marker
     * and the rest is the rule id.
     */
    public static void addProfileRules (Long tenantId, Long profileId, JSONArray listOfRules) {
        if (listOfRules == null) {
            return;
        } 
        deleteProfileRules(tenantId, profileId);
        
        try ( ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            LOGGER.debug("insert profile rules: {}", listOfRules);
            for (int j = 0; j < listOfRules.length(); j++) {
                String rule = listOfRules.getString(j);
                // For example, "S12" stores ruleId "12" with is_system 1, and any other first
                // character, as in "C7", stores "7" with is_system 0. An empty entry throws, and
                // the remaining entries are then skipped.
                String ruleId = rule.substring(1);
                boolean isSystem = rule.startsWith("S");
                odbcAccess.CreatePrepareStatement("INSERT INTO profiles_x_redaction_rules (tenantId, profileId, ruleId, is_system)"
                        + " VALUES (?,?,?,?) ");
                odbcAccess.SetField(1, tenantId);
                odbcAccess.SetField(2, profileId);
                odbcAccess.SetField(3, ruleId);
                odbcAccess.SetField(4, isSystem ? 1 : 0);
                
                odbcAccess.InsertUpdate();
            }
        } catch (Exception e) {
            LOGGER.error("EXCEPTION: addProfileRules", e);
        }       
    }
    /**
     * Removes every redaction-rule link of the profile within this tenant. It is called by
     * addProfileRules before the new links are inserted.
     */
    public static void deleteProfileRules(long tenantId, long profileId) {
        LOGGER.debug("tenantId[{}] deleteProfileRules() profile [{}]", tenantId, profileId);
        try ( ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            odbcAccess.CreatePrepareStatement("DELETE FROM profiles_x_redaction_rules WHERE tenantid = ? AND profileId = ? ");
            odbcAccess.SetField(1, tenantId);
            odbcAccess.SetField(2, profileId);
            odbcAccess.InsertUpdate();

        } catch (Exception e) {
            LOGGER.error("EXCEPTION: deleteProfileRules", e);
        }
    }

    /**
     * Always deletes the existing links first, so null input clears the attributes rather than
     * keeping them. Each element is read as a string id, and the first failing insert stops the
     * remaining ones.
     */
    public static void createProfileAttributes(Long tenantId, Long profileId, JSONArray listOfAttributes) {
        // delete all profile attributes
        deleteProfileAttributes(tenantId, profileId);
        if (listOfAttributes == null) {
            return;
        }
        try ( ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            for (int j = 0; j < listOfAttributes.length(); j++) {
                String attributeId = listOfAttributes.getString(j);
                odbcAccess.CreatePrepareStatement("INSERT INTO profilesattributes (tenantId,profileId,attributeId) VALUES (?,?,?) ");
                odbcAccess.SetField(1, tenantId);
                odbcAccess.SetField(2, profileId);
                odbcAccess.SetField(3, attributeId);
                odbcAccess.InsertUpdate();

            }
        } catch (Exception e) {
            LOGGER.error("EXCEPTION: updateProfileAttributes", e);
        }

    }

    /**
     * Links every system rule returned by DataProtectionCommon to the profile with is_system fixed
     * at 1. An empty rule list writes nothing. No existing links are removed, so calling this
     * twice for one profile inserts the links twice.
     */
    public static void setDefaultRedactionRules(Long tenantId, Long profileId) {
        DataProtectionCommon dataProtectionCommon = new DataProtectionCommon();
        ArrayList<DataProtectionRuleInfo> ruleList = dataProtectionCommon.getSystemRules();
        if (ruleList.isEmpty()) {
            return;
        }
        
        try ( ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            long ruleId = -1;
            for  (DataProtectionRuleInfo r : ruleList) {
                LOGGER.debug("adding Global rules");

                ruleId = r.getId();
                odbcAccess.CreatePrepareStatement("INSERT INTO profiles_x_redaction_rules (tenantId, profileId, ruleId, is_system) VALUES (?,?,?,1) ");
                odbcAccess.SetField(1, tenantId);
                odbcAccess.SetField(2, profileId);
                odbcAccess.SetField(3, ruleId);               
                
                odbcAccess.InsertUpdate();
            }
        } catch (Exception e) {
            LOGGER.error("EXCEPTION: updateProfileAttributes", e);
        }

    }

    /**
     * Creates or refreshes the local profile that mirrors an external profile, identified by its
     * partition, domain and external profile ids. An existing non-deleted row has its name,
     * modification time, partition and domain updated. Otherwise a minimal row is inserted and
     * given default media, no attributes and the system redaction rules. The id is returned in
     * either case, or -1L on invalid input, a failed insert or an exception.
     */
    public static Long createFive9Profile(String name, Long tenantId, Long five9ProfileId, Long five9partitionId, Long five9domainId) {

        int lvResult = -2;
        if (name == null || tenantId == -1) {           
            LOGGER.error("ERROR: createProfile() Name and tenantId are mandatory");
            return -1L;
        }
        try ( ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            Long lvNow = System.currentTimeMillis() / 1000;
            // The match uses the three external ids and the deletion stamp, so a soft-deleted
            // mirror is never revived and a new row is inserted instead.
            String lvCheckQuery = "SELECT id FROM profiles WHERE five9partitionId = ? AND five9domainId = ? AND five9ProfileId = ? AND deletionTime = 0";
            odbcAccess.CreatePrepareStatement(lvCheckQuery);
            odbcAccess.SetField(1, five9partitionId);
            odbcAccess.SetField(2, five9domainId);
            odbcAccess.SetField(3, five9ProfileId);
            ResultSet r = odbcAccess.Select();
  
            Long lvProfileId;
            if (r.next()) {
                // The id is read through getInt and widened, so ids above the int range would not
                // survive this read.
                lvProfileId = (long) r.getInt("id");
                LOGGER.debug("UPDATE profileId[{}], name[{}], ts[{}], partitionId[{}], domainId[{}]", lvProfileId, name, lvNow, five9partitionId, five9domainId);
                String lvQuery = "UPDATE profiles SET name = ?, modificationTime = ?, five9partitionId = ?, five9domainid = ? WHERE id  = ?;";
                odbcAccess.CreatePrepareStatement(lvQuery);
                odbcAccess.SetField(1, name);
                odbcAccess.SetField(2, lvNow);
                odbcAccess.SetField(3, five9partitionId);
                odbcAccess.SetField(4, five9domainId);
                odbcAccess.SetField(5, lvProfileId);
                // The row count of this update is not checked, so the found id is returned even
                // when the update changes nothing.
                lvResult = odbcAccess.InsertUpdate();
            } else {
                LOGGER.debug("INSERT tenantId[{}], name[{}], ts[{}], partitionId[{}], domainId[{}], five9ProfileId[{}]", tenantId, name, lvNow, five9partitionId, five9domainId, five9ProfileId);
                lvResult = odbcAccess.InsertUpdate("INSERT INTO profiles(tenantId, name, creationtime, five9partitionid, five9domainid, five9ProfileId) "
                    + "VALUES(?, ?, ?, ?, ?, ?)", new Object[]{tenantId, name, lvNow, five9partitionId, five9domainId, five9ProfileId});
                if (lvResult < 1) {
                    return -1L;
                }
                // The generated key is read on the same connection that ran the INSERT.
                lvProfileId = Utilities.getLastInsertId(odbcAccess);
                List<ProfileActiveMedia> listOfMediaTypes = new ArrayList<>();
                // A new mirror starts with three media-type rows on listener 1, each with isActive
                // 0.
                listOfMediaTypes.add(new ProfileActiveMedia(lvProfileId, 1, 1000, 0));
                listOfMediaTypes.add(new ProfileActiveMedia(lvProfileId, 1, 1010, 0));
                listOfMediaTypes.add(new ProfileActiveMedia(lvProfileId, 1, 2000, 0));
                
                updateProfileMediaTypes(tenantId, lvProfileId, listOfMediaTypes);
                // Passing null here only deletes, leaving the new profile with no attribute links.
                createProfileAttributes(tenantId, lvProfileId, null);
                setDefaultRedactionRules(tenantId, lvProfileId);
            }
            return lvProfileId;
        } catch (SQLException | RuntimeException e) {
            LOGGER.error("EXCEPTION: createProfile Database", e);
        }
        return -1L;
    }

    /**
     * Like createFive9Profile but always inserts, choosing the new row's id inside the INSERT
     * itself, and without first checking for an existing mirror. The new id is found again by the
     * three external ids rather than through a generated key. It returns -1L on invalid input, a
     * failed insert or an exception.
     */
    public static Long createFive9ProfileWithUnusedId(String name, Long tenantId, Long five9ProfileId, Long five9partitionId, Long five9domainId) {
        int lvResult = -2;
        Long lvProfileId = -1L;
        if (name == null || tenantId == -1) {       
            LOGGER.error("ERROR: createFive9ProfileWithUnusedId() Name and tenantId are mandatory");
            return lvProfileId;    
        }
        try ( ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            Long lvNow = System.currentTimeMillis() / 1000;
            // The subquery picks the first id whose successor is free, plus one. For example, with
            // ids 1, 2, 3 and 7 it checks 2, 3 and 4 in turn and returns 4. With no rows in the
            // table, the subquery yields no value. vccDispositionOnly is stored as 0.
            String lvQuery = "INSERT INTO profiles (tenantId, name, creationtime, five9partitionid, five9domainid, five9ProfileId, id, vccDispositionOnly ) "
                    + " VALUES (?,?,?,?,?,?,(SELECT p1.id+1 AS Unused FROM profiles AS p1 LEFT JOIN profiles AS p2 ON p1.id+1 = p2.id WHERE p2.id IS NULL ORDER BY p1.id LIMIT 1),0)";
            odbcAccess.CreatePrepareStatement(lvQuery);
            odbcAccess.SetField(1, tenantId);
            odbcAccess.SetField(2, name);
            odbcAccess.SetField(3, lvNow);
            odbcAccess.SetField(4, five9partitionId);
            odbcAccess.SetField(5, five9domainId);
            odbcAccess.SetField(6, five9ProfileId);
            lvResult = odbcAccess.InsertUpdate();
            if (lvResult < 1) {
                return -1L;
            }

            // The id is found again by the external ids. If several non-deleted rows share them,
            // the first row returned is used.
            String lvCheckQuery = "SELECT id FROM profiles WHERE five9partitionId = ? AND five9domainId = ? AND five9ProfileId = ? AND deletionTime = 0";
            odbcAccess.CreatePrepareStatement(lvCheckQuery);
            odbcAccess.SetField(1, five9partitionId);
            odbcAccess.SetField(2, five9domainId);
            odbcAccess.SetField(3, five9ProfileId);
            ResultSet r = odbcAccess.Select();
            // When no row matches, the defaults are skipped and -1L is returned even though the
            // insert succeeded.
            if (r.next()) {
                lvProfileId = r.getLong("id");
                List<ProfileActiveMedia> listOfMediaTypes = new ArrayList<>();
                listOfMediaTypes.add(new ProfileActiveMedia(lvProfileId, 1, 1000, 0));
                listOfMediaTypes.add(new ProfileActiveMedia(lvProfileId, 1, 1010, 0));
                listOfMediaTypes.add(new ProfileActiveMedia(lvProfileId, 1, 2000, 0));
                
                updateProfileMediaTypes(tenantId, lvProfileId, listOfMediaTypes);
                createProfileAttributes(tenantId, lvProfileId, null);
                setDefaultRedactionRules(tenantId, lvProfileId);
            }
            return lvProfileId;
        } catch (Exception e) {
            LOGGER.error("EXCEPTION: createFive9ProfileWithUnusedId Database", e);
        }
        return -1L;
    }

    /**
     * Soft-deletes every profile of the tenant that carries this external profile id, then removes
     * the email account of the matching local profile. The result is true if the stamp touched at
     * least one row.
     */
    public static boolean deleteFive9Profile(long five9profileId, long tenantid) {
        LOGGER.debug("five9ProfileId[{}], tenantId[{}]", five9profileId, tenantid);
        int lvResult = -1;
        try {
            try ( ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantid)) {
                Long lvNow = System.currentTimeMillis() / 1000;
                odbcAccess.CreatePrepareStatement("UPDATE profiles SET deletionTime = ? WHERE five9profileId = ? AND tenantId = ?");
                odbcAccess.SetField(1, lvNow);
                odbcAccess.SetField(2, five9profileId);
                odbcAccess.SetField(3, tenantid);
                lvResult = odbcAccess.InsertUpdate();
            }
 
            // getProfileIdFromVCCid does not filter on deletionTime, so it still finds the row
            // stamped just above. If nothing matches, -1 is passed to the email deletion.
            long sccProfileId = getProfileIdFromVCCid(five9profileId, tenantid);
            ProfileEmailAccountManager.deleteEmailAccountByProfileId(tenantid, sccProfileId);
        } catch (Exception e) {
            LOGGER.error(UNEXPECTED_ERROR, e);
        }
        return lvResult >= 1;
    }

    /**
     * Returns the non-deleted survey of one profile, or null when none exists or the query fails.
     * If several rows match, the first is used.
     */
    public static ProfileSurvey getProfileSurvey(Long tenantId, Long profileId) {
        try ( ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            odbcAccess.CreatePrepareStatement("SELECT templateId,templateQuestion,templateThankyouMessage,enableSurvey FROM "+
                    "profilesurvey WHERE profileId = ? and deletionTime = 0");
            odbcAccess.SetField(1, profileId);
            ResultSet r = odbcAccess.Select();
            if (r.next()) {
                ProfileSurvey survey = new ProfileSurvey(tenantId, profileId,r.getInt("templateId"),r.getString("templateQuestion"),r.getString("templateThankyouMessage"),r.getInt("enableSurvey"));
                LOGGER.debug("FOUND SURVEY for tenantId[{}], profileId[{}]", tenantId, profileId);
                return survey;
            }
            LOGGER.debug("NO SURVEY FOUND for tenantId[{}], profileId[{}]", tenantId, profileId);
        } catch (SQLException e) {
            LOGGER.error("EXCEPTION: getProfileSurvey", e);
        }
        return null;
    }

    /**
     * Maps each profile of the tenant to its non-deleted survey. When one profile has several such
     * rows, the last one read replaces the earlier ones. Failures leave the map with what was read
     * so far.
     */
    public static HashMap<Long,ProfileSurvey> getProfileSurveysForTenant(Long tenantId) {
        HashMap<Long,ProfileSurvey> lvProfileSurveys = new HashMap<>();
        try ( ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            odbcAccess.CreatePrepareStatement("SELECT * FROM profilesurvey WHERE tenantId = ? AND deletionTime = 0");
            odbcAccess.SetField(1, tenantId);
            ResultSet r = odbcAccess.Select();
            ProfileSurvey survey = null;
            while (r.next()) {
                survey = new ProfileSurvey(tenantId, r.getLong("profileId"),r.getInt("templateId"),r.getString("templateQuestion"),r.getString("templateThankyouMessage"),r.getInt("enableSurvey"));
                lvProfileSurveys.put(r.getLong("profileId"), survey);
            }
        } catch (SQLException e) {
            LOGGER.error("EXCEPTION: getProfileSurveysForTenant", e);
        }
        return lvProfileSurveys;
    }

    /**
     * Inserts a new survey row with a generated id, the creation time in epoch seconds and both
     * the modification and deletion stamps at 0, which keeps it visible to the readers above.
     */
    public static boolean saveProfileSurvey(Long tenantId, ProfileSurvey profileSurvey) {
        try ( ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            odbcAccess.CreatePrepareStatement("INSERT INTO  profilesurvey (id,tenantId, profileId,templateId,templateQuestion,templateThankyouMessage,enableSurvey,"
                    + "creationTime,modificationTime,deletionTime) "
                    + " VALUES (?,?,?,?,?,?,?,?,?,?)");
            odbcAccess.SetField(1, IdGenerator.generate());
            odbcAccess.SetField(2, profileSurvey.getTenantId());
            odbcAccess.SetField(3, profileSurvey.getProfileId());
            odbcAccess.SetField(4, profileSurvey.getTemplateId());
            odbcAccess.SetField(5, profileSurvey.getTemplateQuestion());
            odbcAccess.SetField(6, profileSurvey.getTemplateThankyouMessage());
            odbcAccess.SetField(7, profileSurvey.getEnableSurvey());
            odbcAccess.SetField(8, System.currentTimeMillis()/1000);
            odbcAccess.SetField(9, 0);
            odbcAccess.SetField(10, 0);
            
            int lvResult = odbcAccess.InsertUpdate();
            if (lvResult > 0) {
                return true;
            }
        } catch (Exception e) {
            LOGGER.error("EXCEPTION: saveProfileSurvey", e);
        }
        return false;
    }

    /**
     * Updates the survey by profile id and falls back to inserting one when no row was changed, so
     * it works as an upsert. An exception returns false without attempting the insert.
     */
    public static boolean updateProfileSurvey(long tenantId, ProfileSurvey profileSurvey) {
        try ( ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            odbcAccess.CreatePrepareStatement("UPDATE profilesurvey set templateId = ?,templateQuestion = ?,templateThankyouMessage = ?,"
                    + "enableSurvey = ?,modificationTime = ? WHERE profileId = ? ");
            odbcAccess.SetField(1, profileSurvey.getTemplateId());
            odbcAccess.SetField(2, profileSurvey.getTemplateQuestion());
            odbcAccess.SetField(3, profileSurvey.getTemplateThankyouMessage());
            odbcAccess.SetField(4, profileSurvey.getEnableSurvey());
            odbcAccess.SetField(5, (Long) (System.currentTimeMillis()/1000));
            odbcAccess.SetField(6, profileSurvey.getProfileId());
            
            int lvResult = odbcAccess.InsertUpdate();
            if (lvResult > 0) {
                return true;
            }
        } catch (Exception e) {
            LOGGER.error("EXCEPTION: updateProfileSurvey", e);
            return false;
        }
        // Reached only when the update affected no row.
        return saveProfileSurvey(tenantId, profileSurvey);
    }

    /**
     * Reads one profile's chat settings, filling missing opt-out values from the global cache, and
     * uses built-in defaults when the profile has no chatprofiles row. The result then passes
     * through applyCloudSettings. An SQLException leaves the object null, and applyCloudSettings
     * then returns null as well.
     */
    public static ProfileChat getProfileChat (Long tenantId, Long profileId) {
        ProfileChat profileChat = null;
        try ( ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            odbcAccess.CreatePrepareStatement(
                    "SELECT  waitMessage,welcomeMessage,chatbotTimeoutMessage,terminateMessage,"
                    + "transferMessage,dynamicWaitMessage, noServiceMessage,enableProactiveChat, "
                    + "consecutivePagesOnly, chatOfferCondition, proactiveChatQuestion, "
                    + "proactiveChatTimeSpent, proactiveChatHoverDuration, proactiveChatNumberOfPages, "
                    + "proactiveChatOfferTimeout, proactiveChatNumberOfOffer, proactiveEstimatedWaitTime,"
                    + "enableChatRequeue,chatRequeueIdleTime,sendChatToCustomer, "
                    + "enableCustomerRequestChatTranscript, sendChatEmailAddresses, "
                    + "enablePreviewChat, previewContactEditAllowed, previewAutoAccept, previewAutoEngage, "
                    + "autoEngageMessage, emailRequired, "
                    + "enableComfortMessage, comfortMessage, comfortMessageTimeOut, enableAutoClose, "
                    + "customerIdleTimeout, autoCloseWarnMessage, autoCloseMessage, enableChatBot, enable_sms, "
                    + "  sms.sms_optout_instruction, sms.sms_optout_keyword, sms.sms_optout_instruction_frequency "
                    + " FROM chatprofiles "
                    + "LEFT JOIN chatsmsoptoutoptions sms on sms.profile_id = chatprofiles.id "
                    + " WHERE chatprofiles.id = ? ");

            odbcAccess.SetField(1, profileId);
            ResultSet r = odbcAccess.Select();
            // The fallback is read once per call. If the cache returns null, missing opt-out
            // values stay null, and the frequency then becomes 0 further down.
            ChatSmsOptoutOptions fallbackOptions = GlobalChatSmsOptOutOptionsCache.getInstance().getChatSmsOptOutOptions();
            if (r.next()) {
                String optoutKeyword = Utilities.getObjectOrNull(r, OPTOUT_KEYWORD, String.class);
                // Each opt-out field falls back on its own. For example, a stored keyword with a
                // null instruction keeps the keyword and takes only the instruction from the
                // cache.
                if (optoutKeyword == null && fallbackOptions != null) {
                    optoutKeyword = fallbackOptions.getOptOutKeyword();
                }
                    
                String optoutInstruction = Utilities.getObjectOrNull(r, OPTOUT_INSTRUCTION, String.class);
                if (optoutInstruction == null && fallbackOptions != null) {
                    optoutInstruction = fallbackOptions.getOptOutInstruction();
                }
                
                Integer optoutFrequency = Utilities.getObjectOrNull(r, OPTOUT_FREQUENCY, Integer.class);
                if (optoutFrequency == null && fallbackOptions != null) {
                    optoutFrequency = fallbackOptions.getOptOutFrequency();
                }
                
            // The constructor takes the welcome message before the wait message, unlike the column
            // order of the SELECT, so arguments must be matched by name and not by position.
            profileChat = new ProfileChat(r.getString("welcomeMessage"),
                    r.getString("waitMessage"),
                    r.getString("terminateMessage"),
                    r.getString("chatbotTimeoutMessage"),
                    r.getString("transferMessage"),
                    r.getString("dynamicWaitMessage"),
                    r.getString("noServiceMessage"),
                    r.getInt("enableProactiveChat"),
                    r.getInt("consecutivePagesOnly"),
                    r.getString("chatOfferCondition"),
                    r.getString("proactiveChatQuestion"),
                    r.getInt("proactiveChatTimeSpent"),
                    r.getInt("proactiveChatHoverDuration"),
                    r.getInt("proactiveChatNumberOfPages"),
                    r.getInt("proactiveChatOfferTimeout"),
                    r.getInt("proactiveChatNumberOfOffer"),
                    r.getInt("proactiveEstimatedWaitTime"),
                    r.getInt("enableChatRequeue"),
                    r.getInt("chatRequeueIdleTime"),
                    r.getInt("sendChatToCustomer"),
                    r.getInt("enableCustomerRequestChatTranscript"),
                    r.getString("sendChatEmailAddresses"),
                    r.getInt("enablePreviewChat"),
                    r.getInt("previewContactEditAllowed"),
                    r.getInt("previewAutoAccept"),
                    r.getInt("previewAutoEngage"),
                    r.getString("autoEngageMessage"),
                    r.getInt("emailRequired"),
                    r.getInt("enableComfortMessage"),
                    r.getString("comfortMessage"),
                    r.getInt("comfortMessageTimeOut"),
                    r.getInt("enableAutoClose"),
                    r.getInt("customerIdleTimeout"),
                    r.getString("autoCloseWarnMessage"),
                    r.getString("autoCloseMessage"),
                    r.getInt("enableChatBot"),
                    r.getInt("enable_sms"), 
                    optoutInstruction, 
                    optoutKeyword, 
                    //Old DB records may not have the value here, so use default if null.
                    (optoutFrequency != null ? optoutFrequency : 0));
            } else {
                // No stored chat settings for this profile, so default values are returned
                profileChat = createDefaultChatProfile();
            }
        } catch (SQLException e) {
            LOGGER.error("EXCEPTION: getProfileChat", e);
        }
        // Runs on both the stored and the default settings. For the default, SMS is 0, so the
        // object is returned unchanged.
        return applyCloudSettings(tenantId, profileId, profileChat);
    }
    
    /**
     * Overlays the opt-out settings held in the cloud when SMS is enabled, so the cloud values win
     * over the database ones. A failed campaign and tenant lookup returns null and discards the
     * whole chat profile. A null cloud answer keeps the database values.
     */
    private static ProfileChat applyCloudSettings(Long tenantId, Long profileId, ProfileChat profileChat) {
        if (profileChat == null) {
            return null;
        }
        if (profileChat.getSmsEnabled() == 1) {
            Five9CampaignTenant five9CampaignTenant = getFive9CampaignAndTenant(tenantId, profileId);
            if (five9CampaignTenant == null) {
                LOGGER.error("Five9 Campaign and Tenant lookup failed for profileId [{}]", profileId);
                return null;
            }
            OptOutSettings optOutDto = OptOutSettingsApiHelper.getOptOutSettingsCloud(five9CampaignTenant);
            if (optOutDto == null) {
                return profileChat;
            }
            // Frequency, phrase and keyword are all replaced together from the same cloud answer.
            profileChat.setSmsOptoutFrequency(optOutDto.getAutoOptOut().getIntVal());
            profileChat.setSmsOptoutInstruction(optOutDto.getOptOutPhrase());
            profileChat.setSmsOptoutKeyword(optOutDto.getStopKeyword());   
        }
        return profileChat;
    }

    /**
     * Loads the chat settings of every profile of the tenant, keyed by profile id, with the same
     * opt-out fallback rules as getProfileChat but without the cloud overlay. On an SQLException,
     * the map keeps the default entry and whatever rows were read.
     */
    public static HashMap<Long,ProfileChat> getProfilesChatForTenant(Long tenantId) {
        HashMap<Long,ProfileChat> lvProfiles = new HashMap<>();
        ProfileChat profileChat = null;

        profileChat = createDefaultChatProfile();
        // Key -1 is reserved for the default that getTenantsProfiles hands to profiles without a
        // row. A real profile with id -1 would replace it.
        lvProfiles.put(-1L, profileChat); // default profile

        ChatSmsOptoutOptions fallbackOptions = GlobalChatSmsOptOutOptionsCache.getInstance().getChatSmsOptOutOptions();
        try ( ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            odbcAccess.CreatePrepareStatement(
                "SELECT chatprofiles.*, sms.sms_optout_instruction,  sms.sms_optout_keyword, sms.sms_optout_instruction_frequency "
                    + "FROM chatprofiles  "
                    + "LEFT JOIN chatsmsoptoutoptions sms on sms.profile_id = chatprofiles.id and sms.tenant_id = chatprofiles.tenantId  "
                    + "WHERE  chatprofiles.tenantId = ? ");
            odbcAccess.SetField(1, tenantId);
            ResultSet r = odbcAccess.Select();
            while (r.next()) {
                String optoutKeyword = Utilities.getObjectOrNull(r, OPTOUT_KEYWORD, String.class);
                if (optoutKeyword == null && fallbackOptions != null) {
                    optoutKeyword = fallbackOptions.getOptOutKeyword();
                }
                    
                String optoutInstruction = Utilities.getObjectOrNull(r, OPTOUT_INSTRUCTION, String.class);
                if (optoutInstruction == null && fallbackOptions != null) {
                    optoutInstruction = fallbackOptions.getOptOutInstruction();
                }
                
                Integer optoutFrequency = Utilities.getObjectOrNull(r, OPTOUT_FREQUENCY, Integer.class);
                if (optoutFrequency == null && fallbackOptions != null) {
                    optoutFrequency = fallbackOptions.getOptOutFrequency();
                }
                    
                profileChat = new ProfileChat(r.getString("welcomeMessage"),
                        r.getString("waitMessage"),
                        r.getString("terminateMessage"),
                        r.getString("chatbotTimeoutMessage"),
                        r.getString("transferMessage"),
                        r.getString("dynamicWaitMessage"),
                        r.getString("noServiceMessage"),
                        r.getInt("enableProactiveChat"),
                        r.getInt("consecutivePagesOnly"),
                        r.getString("chatOfferCondition"),
                        r.getString("proactiveChatQuestion"),
                        r.getInt("proactiveChatTimeSpent"),
                        r.getInt("proactiveChatHoverDuration"),
                        r.getInt("proactiveChatNumberOfPages"),
                        r.getInt("proactiveChatOfferTimeout"),
                        r.getInt("proactiveChatNumberOfOffer"),
                        r.getInt("proactiveEstimatedWaitTime"),
                        r.getInt("enableChatRequeue"),
                        r.getInt("chatRequeueIdleTime"),
                        r.getInt("sendChatToCustomer"),
                        r.getInt("enableCustomerRequestChatTranscript"),
                        r.getString("sendChatEmailAddresses"),
                        r.getInt("enablePreviewChat"),
                        r.getInt("previewContactEditAllowed"),
                        r.getInt("previewAutoAccept"),
                        r.getInt("previewAutoEngage"),
                        r.getString("autoEngageMessage"),
                        r.getInt("emailRequired"),
                        r.getInt("enableComfortMessage"),
                        r.getString("comfortMessage"),
                        r.getInt("comfortMessageTimeOut"),
                        r.getInt("enableAutoClose"),
                        r.getInt("customerIdleTimeout"),
                        r.getString("autoCloseWarnMessage"),
                        r.getString("autoCloseMessage"),
                        r.getInt("enableChatBot"),
                        r.getInt("enable_sms"), 
                        optoutInstruction, 
                        optoutKeyword, 
                        //Old DB records may not have the value here, so use default if null.
                        (optoutFrequency != null ? optoutFrequency : 0));
                lvProfiles.put(r.getLong("id"), profileChat); // get the profile id as key
            }
        } catch (SQLException e) {
            LOGGER.error("EXCEPTION: getProfilesChatForTenant", e);
        }
        return lvProfiles;
    }

    /**
     * Returns a new default on every call. The final three arguments, the opt-out instruction,
     * keyword and frequency 0, must match the literals that upsertSMSOptoutSettingsForProfile
     * compares against, or unchanged defaults would be treated as changes.
     */
    private static ProfileChat createDefaultChatProfile(){
        ProfileChat profileChat;
        profileChat = new ProfileChat("",  "", "Thank you",
                    "The session with the virtual agent has timed out. To continue the conversation, start another session.",
                    "", "Your expected wait time to be serviced by an agent is <wait>",
                    "We are currently unable to service your request. Please contact us during normal business hours.",
                    0,0,"Amount_of_time_spent","Do you need help?",10,10,1,10,1,1,0,120,0,0,
                "",0,0,0,0,"An Agent is ready to chat with you.",1,0,
                "I am still researching your question. Thank you for your patience.",120,
                0,180,
                "I have not heard from you in a while, are you still there?","Chat closed due to customer inactivity.",0,
                0, "Reply STOP to stop receiving messages", "STOP", 0);
        return profileChat;
    }

    /**
     * Inserts the chatprofiles row, using the profile id as its primary key, then writes the
     * opt-out settings through upsertSMSOptoutSettingsForProfile. The result is true only when
     * both steps succeed. If the opt-out step fails, the inserted chat row stays in place.
     */
    public static boolean saveProfileChat(long profileId, long tenantId, String waitMessage,String welcomeMessage,
                String terminateMessage,String chatbotTimeoutMessage,String transferMessage, String dynamicWaitMessage,
                String noServiceMessage, int enableProactiveChat, int consecutivePagesOnly, String chatOfferCondition,
                String proactiveChatQuestion, int proactiveChatTimeSpent, int proactiveChatHoverDuration, 
                int proactiveChatNumberOfPages, int proactiveChatOfferTimeout, int proactiveChatNumberOfOffer, 
                int proactiveEstimatedWaitTime, int enableChatRequeue, int chatRequeueIdleTime, int sendChatToCustomer, 
                int enableCustomerRequestChatTranscript, String sendChatEmailAddresses, int enablePreviewChat, 
                int previewContactEditAllowed, int previewAutoAccept, int previewAutoEngage, 
                String autoEngageMessage, int emailRequired, int enableComfortMessage, String comfortMessage, 
                int comfortMessageTimeOut, int enableAutoClose, int customerIdleTimeout, String autoCloseWarnMessage, 
                String autoCloseMessage, int enableChatBot, int smsEnabled, 
                String smsOptoutInstruction, String smsOptoutKeyword, int smsOptoutFrequency) {
        
        int lvResult = 0;  
        int idxAccess = 0; 
        try ( ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            // 39 columns and 39 placeholders. The opt-out values are not columns of this table.
            odbcAccess.CreatePrepareStatement("INSERT INTO  chatprofiles (id,tenantId,"
                    + "waitMessage,welcomeMessage,chatbotTimeoutMessage,terminateMessage,"
                    + "dynamicWaitMessage,noServiceMessage,enableProactiveChat,"
                    + "consecutivePagesOnly,chatOfferCondition,proactiveChatQuestion,"
                    + "proactiveChatTimeSpent,proactiveChatHoverDuration,proactiveChatNumberOfPages,"
                    + "proactiveChatOfferTimeout,proactiveChatNumberOfOffer,proactiveEstimatedWaitTime,"
                    + "enableChatRequeue,chatRequeueIdleTime,sendChatToCustomer,"
                    + "enableCustomerRequestChatTranscript,sendChatEmailAddresses,"
                    + " enablePreviewChat, previewContactEditAllowed, previewAutoAccept, previewAutoEngage, "
                    + "autoEngageMessage, emailRequired, enableComfortMessage, comfortMessage, comfortMessageTimeOut, "
                    + "enableAutoClose, customerIdleTimeout, autoCloseWarnMessage, autoCloseMessage,"
                    + " transferMessage, enableChatBot, enable_sms)  "
                    + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,"
                    + "?,?,?,?,?,?,?,?,?,?,?,?)");
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, profileId);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, tenantId);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, waitMessage);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, welcomeMessage);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, chatbotTimeoutMessage);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, terminateMessage);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, dynamicWaitMessage);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, noServiceMessage);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, enableProactiveChat);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, consecutivePagesOnly);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, chatOfferCondition);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, proactiveChatQuestion);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, proactiveChatTimeSpent);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, proactiveChatHoverDuration);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, proactiveChatNumberOfPages);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, proactiveChatOfferTimeout);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, proactiveChatNumberOfOffer);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, proactiveEstimatedWaitTime);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, enableChatRequeue);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, chatRequeueIdleTime);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, sendChatToCustomer);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, enableCustomerRequestChatTranscript);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, sendChatEmailAddresses);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, enablePreviewChat);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, previewContactEditAllowed);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, previewAutoAccept);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, previewAutoEngage);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, autoEngageMessage);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, emailRequired);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, enableComfortMessage);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, comfortMessage);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, comfortMessageTimeOut);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, enableAutoClose);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, customerIdleTimeout);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, autoCloseWarnMessage);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, autoCloseMessage);
            idxAccess = idxAccess + 1;
            // transferMessage is bound 37th to match its place near the end of the column list,
            // not its place in the parameter list.
            odbcAccess.SetField(idxAccess, transferMessage);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, enableChatBot);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, smsEnabled);
            
            lvResult = odbcAccess.InsertUpdate();
            if (lvResult < 1) {
                return false;
            }           
        } catch (Exception e) {
            LOGGER.error("EXCEPTION: saveProfileChat", e);
            return false;
        }
        // Runs only after a successful insert, since both failure paths above return early.
        boolean optOutSuccess = upsertSMSOptoutSettingsForProfile(smsEnabled, profileId, tenantId, smsOptoutInstruction, smsOptoutKeyword, smsOptoutFrequency);
        return lvResult > 0 && optOutSuccess;
    }

    /**
     * Skips everything, database included, when all three values equal the built-in defaults,
     * SMS is disabled and no opt-out row is stored for the profile.
     * Otherwise, with SMS enabled, the cloud is updated first and the database only if that
     * succeeds. If the database then fails, the cloud change is reverted. Returns the database
     * outcome.
     */
    public static boolean upsertSMSOptoutSettingsForProfile(int smsEnabled, long profileId, long tenantId, String smsOptoutInstruction, String smsOptoutKeyword, int smsOptoutFrequency) {

        // The comparison is against the defaults from createDefaultChatProfile. Defaults are still
        // written when SMS is enabled or a row is stored, so earlier non-default values are reset.
        boolean changed = 0 != smsOptoutFrequency || !"Reply STOP to stop receiving messages".equals(smsOptoutInstruction) || !"STOP".equals(smsOptoutKeyword);
        // For example, frequency 0, instruction "Reply STOP to stop receiving messages" and
        // keyword "STOP" with SMS at 0 and no stored row returns true at once. A changed keyword,
        // SMS set to 1, or an existing row goes on to the write.
        if (!changed && smsEnabled != 1 && !hasStoredOptoutRow(tenantId, profileId)) {
            LOGGER.debug("No changes detected in sms optout settings for profileId[{}]", profileId);
            return true;
        }

        boolean cloudSuccess = true;
        boolean cloudChanged = false;
        boolean dbSuccess = false;
        OptOutSettings optOutOriginal = null;
        OptOutSettings optOutSettings = new OptOutSettings();
        // The request values are packed into the same form the cloud returns, so equals can tell
        // whether a cloud write is needed at all.
        optOutSettings.setAutoOptOut(OptOutFrequency.fromInt(smsOptoutFrequency));
        optOutSettings.setOptOutPhrase(smsOptoutInstruction);
        optOutSettings.setStopKeyword(smsOptoutKeyword);

        //push optout settings to cloud.  Only push optout settings to cloud if 
        //sms is enabled.
        Five9CampaignTenant five9CampaignTenant = null;
        // With SMS enabled, no database write happens unless the cloud lookup and any needed cloud
        // write succeed. Every early return here leaves both stores untouched.
        if (smsEnabled == 1) {
            try {

                five9CampaignTenant = Profiles.getFive9CampaignAndTenant(tenantId, profileId);
                if (five9CampaignTenant == null) {
                    LOGGER.error("Five9 Campaign and Tenant lookup failed for profileId [{}]", profileId);
                    return false;
                }
                // The current cloud values are kept so that they can be restored if the database
                // write fails below.
                optOutOriginal = OptOutSettingsApiHelper.getOptOutSettingsCloud(five9CampaignTenant);
                // When the cloud already matches, no write is made, cloudChanged stays false, and
                // no revert is attempted later.
                if (!optOutSettings.equals(optOutOriginal)) {
                    cloudSuccess = OptOutSettingsApiHelper.setOptOutSettingsCloud(five9CampaignTenant, optOutSettings);
                    cloudChanged = true;
                }
            } catch (Exception e) {
                LOGGER.error("Exception updating opt-out information in cloud.  DB Update cancelled.", e);
                return false;
            }
            if (!cloudSuccess) {
                LOGGER.error("Error updating opt-out information in cloud.  DB Update cancelled.");
                return false;

            }
        }

        //Table is used for both create and update
        int lvResult = 0;

        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {

            
            // A single statement inserts the row for a new profile or overwrites the three values
            // of an existing one. Parameters 6 to 8 repeat 3 to 5 for the ON DUPLICATE KEY part.
            odbcAccess.CreatePrepareStatement(
                    "INSERT INTO chatsmsoptoutoptions (tenant_id, profile_id, sms_optout_instruction, sms_optout_keyword, sms_optout_instruction_frequency)  "
                    + "VALUES (?,?,?,?,?)  "
                    + "ON DUPLICATE KEY UPDATE sms_optout_instruction =?, sms_optout_keyword = ?, sms_optout_instruction_frequency = ?"
            );

            odbcAccess.SetField(1, tenantId);
            odbcAccess.SetField(2, profileId);
            odbcAccess.SetField(3, smsOptoutInstruction);
            odbcAccess.SetField(4, smsOptoutKeyword);
            odbcAccess.SetField(5, smsOptoutFrequency);

            //ON DUPLICATE KEY parameters
            odbcAccess.SetField(6, smsOptoutInstruction);
            odbcAccess.SetField(7, smsOptoutKeyword);
            odbcAccess.SetField(8, smsOptoutFrequency);
            
            lvResult = odbcAccess.InsertUpdate();
            // Only a positive row count counts as success. An exception leaves dbSuccess false.
            if (lvResult > 0) {
                dbSuccess = true;
            }

        } catch (Exception e) {
            LOGGER.error("EXCEPTION: upsertSMSOptoutSettingsForProfile", e);
        }

        //if you made cloud change but could not make db change, try to undo cloud change
        if (smsEnabled == 1) {
            // The revert runs only when this call actually changed the cloud and the database then
            // failed. A revert that throws or reports failure is logged, and the method still
            // returns false.
            if (!dbSuccess && cloudChanged && cloudSuccess) {
                try {
                    cloudSuccess = OptOutSettingsApiHelper.setOptOutSettingsCloud(five9CampaignTenant, optOutOriginal);
                } catch (Exception e) {
                    LOGGER.error("MCS Api Error: Could not reset cloud opt out values after database failure: cloud and db data are inconsistent.", e);
                }
                if (!cloudSuccess) {
                    LOGGER.error("MCS Api Error: Could not reset cloud opt out values after database failure: cloud and db data are inconsistent.");
                }
            }
        }

        //return false if db change fails. If cloud fails, db will not be changed at all.
        return dbSuccess;
    }
        
    /**
     * Reports whether the profile already has an opt-out row. On any error it answers true, so the
     * caller goes ahead with the write instead of skipping it.
     */
    private static boolean hasStoredOptoutRow(long tenantId, long profileId) {
        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            odbcAccess.CreatePrepareStatement("SELECT profile_id FROM chatsmsoptoutoptions WHERE tenant_id = ? AND profile_id = ?");
            odbcAccess.SetField(1, tenantId);
            odbcAccess.SetField(2, profileId);
            ResultSet r = odbcAccess.Select();
            return r.next();
        } catch (Exception e) {
            LOGGER.error("EXCEPTION: hasStoredOptoutRow", e);
            return true;
        }
    }

    /**
     * Unpacks the ProfileChat into the long form below. The getGoodbyeMessage value fills the
     * terminateMessage parameter.
     */
    public static boolean updateProfileChat(long profileId, long tenantId, ProfileChat profilechat) {
        return updateProfileChat (profileId, tenantId, 
                                    profilechat.getWaitMessage (), 
                                    profilechat.getWelcomeMessage (), 
                                    profilechat.getGoodbyeMessage (), 
                                    profilechat.getChatbotTimeoutMessage (),
                                    profilechat.getTransferMessage (), 
                                    profilechat.getDynamicWaitMessage (), 
                                    profilechat.getNoServiceMessage (),
                                    profilechat.getEnableProactiveChat (), 
            profilechat.getConsecutivePagesOnly (), 
            profilechat.getChatOfferCondition (), profilechat.getProactiveChatQuestion (), 
            profilechat.getProactiveChatTimeSpent (), profilechat.getProactiveChatHoverDuration (),
            profilechat.getProactiveChatNumberOfPages (), profilechat.getProactiveChatOfferTimeout (),
            profilechat.getProactiveChatNumberOfOffer (), profilechat.getProactiveEstimatedWaitTime (), 
            profilechat.getEnableChatRequeue (),profilechat.getChatRequeueIdleTime (), 
            profilechat.getSendChatToCustomer (), profilechat.getEnableCustomerRequestChatTranscript (),profilechat.getSendChatEmailAddresses (), 
            profilechat.getEnablePreviewChat (),profilechat.getPreviewContactEditAllowed (), profilechat.getPreviewAutoAccept (), 
            profilechat.getPreviewAutoEngage (),profilechat.getAutoEngageMessage (),
            profilechat.getEmailRequired (), profilechat.getEnableComfortMessage (), profilechat.getComfortMessage (), 
            profilechat.getComfortMessageTimeOut (), profilechat.getEnableAutoClose (), 
            profilechat.getCustomerIdleTimeout (), profilechat.getAutoCloseWarnMessage (), profilechat.getAutoCloseMessage (), 
            profilechat.getEnableChatBot (), profilechat.getSmsEnabled (), profilechat.getSmsOptoutInstruction (), profilechat.getSmsOptoutKeyword (), profilechat.getSmsOptoutFrequency ());
    }

    /**
     * Updates the chatprofiles row whose id is the profile id, then writes the opt-out settings.
     * If no row was updated, the call is handed to saveProfileChat with every argument, which
     * inserts the row and writes the opt-out settings itself.
     */
    public static boolean updateProfileChat(long profileId, long tenantId, String waitMessage,String welcomeMessage,
                String terminateMessage,String chatbotTimeoutMessage,String transferMessage, String dynamicWaitMessage,
                String noServiceMessage, int enableProactiveChat, int consecutivePagesOnly, String chatOfferCondition,
                String proactiveChatQuestion, int proactiveChatTimeSpent, int proactiveChatHoverDuration, 
                int proactiveChatNumberOfPages, int proactiveChatOfferTimeout, int proactiveChatNumberOfOffer, 
                int proactiveEstimatedWaitTime, int enableChatRequeue, int chatRequeueIdleTime, int sendChatToCustomer, 
                int enableCustomerRequestChatTranscript, String sendChatEmailAddresses, int enablePreviewChat, 
                int previewContactEditAllowed, int previewAutoAccept, int previewAutoEngage, 
                String autoEngageMessage, int emailRequired, int enableComfortMessage, String comfortMessage, 
                int comfortMessageTimeOut, int enableAutoClose, int customerIdleTimeout, String autoCloseWarnMessage, 
                String autoCloseMessage, int enableChatBot, int smsEnabled, 
                String smsOptoutInstruction, String smsOptoutKeyword, int smsOptoutFrequency) {
        
        int lvResult = 0; 
        int idxAccess = 0;
        try ( ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId) ) {
            // 37 SET placeholders plus the id in the WHERE clause, 38 in all, bound in this exact
            // order. transferMessage again comes near the end.
            odbcAccess.CreatePrepareStatement("UPDATE  chatprofiles set waitMessage = ?, welcomeMessage =? ,"
                    + "terminateMessage = ?, chatbotTimeoutMessage = ?, dynamicWaitMessage = ?,noServiceMessage = ?, "
                    + "enableProactiveChat=?, consecutivePagesOnly=?, chatOfferCondition=?, proactiveChatQuestion=?,"
                    + " proactiveChatTimeSpent=?, proactiveChatHoverDuration=?, proactiveChatNumberOfPages=?,"
                    + " proactiveChatOfferTimeout=?, proactiveChatNumberOfOffer=?, proactiveEstimatedWaitTime=?, "
                    + "enableChatRequeue=?, chatRequeueIdleTime=?, sendChatToCustomer=?, "
                    + "enableCustomerRequestChatTranscript=?, sendChatEmailAddresses=?,"
                    + " enablePreviewChat=?, previewContactEditAllowed=?, previewAutoAccept=?, previewAutoEngage=?, "
                    + "autoEngageMessage=?, emailRequired=?, enableComfortMessage=?, comfortMessage=?, "
                    + "comfortMessageTimeOut=?, enableAutoClose=?, customerIdleTimeout=?, "
                    + "autoCloseWarnMessage=?, autoCloseMessage=?, "
                    + "transferMessage=?, enableChatBot=?, enable_sms=? WHERE id = ? ");
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, waitMessage);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, welcomeMessage);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, terminateMessage);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, chatbotTimeoutMessage);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, dynamicWaitMessage);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, noServiceMessage);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, enableProactiveChat);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, consecutivePagesOnly);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, chatOfferCondition);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, proactiveChatQuestion);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, proactiveChatTimeSpent);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, proactiveChatHoverDuration);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, proactiveChatNumberOfPages);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, proactiveChatOfferTimeout);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, proactiveChatNumberOfOffer);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, proactiveEstimatedWaitTime);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, enableChatRequeue);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, chatRequeueIdleTime);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, sendChatToCustomer);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, enableCustomerRequestChatTranscript);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, sendChatEmailAddresses);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, enablePreviewChat);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, previewContactEditAllowed);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, previewAutoAccept);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, previewAutoEngage);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, autoEngageMessage);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, emailRequired);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, enableComfortMessage);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, comfortMessage);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, comfortMessageTimeOut);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, enableAutoClose);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, customerIdleTimeout);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, autoCloseWarnMessage);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, autoCloseMessage);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, transferMessage);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, enableChatBot);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, smsEnabled);
            idxAccess = idxAccess + 1;
            odbcAccess.SetField(idxAccess, profileId);
            lvResult = odbcAccess.InsertUpdate();
            if (lvResult < 1) {
                // The insert path returns from here, so the opt-out step at the end of this method
                // does not run a second time.
                return (saveProfileChat(profileId, tenantId, waitMessage, welcomeMessage, terminateMessage, chatbotTimeoutMessage, transferMessage, dynamicWaitMessage,
                        noServiceMessage, enableProactiveChat, consecutivePagesOnly, chatOfferCondition, proactiveChatQuestion, proactiveChatTimeSpent, proactiveChatHoverDuration, 
                        proactiveChatNumberOfPages, proactiveChatOfferTimeout, proactiveChatNumberOfOffer, proactiveEstimatedWaitTime, enableChatRequeue, chatRequeueIdleTime, sendChatToCustomer, 
                        enableCustomerRequestChatTranscript, sendChatEmailAddresses, enablePreviewChat, previewContactEditAllowed, previewAutoAccept, previewAutoEngage, 
                        autoEngageMessage, emailRequired, enableComfortMessage, comfortMessage, comfortMessageTimeOut, enableAutoClose, customerIdleTimeout, autoCloseWarnMessage, 
                        autoCloseMessage, enableChatBot, smsEnabled, smsOptoutInstruction, smsOptoutKeyword, smsOptoutFrequency));
            }
        
        } catch (Exception e) {
            LOGGER.error("EXCEPTION: updateProfileChat", e);
            return false;
        }
        
        // Runs only after an update that changed at least one row. An exception above returns
        // false before this point.
        boolean optOutSuccess = upsertSMSOptoutSettingsForProfile(smsEnabled, profileId, tenantId, smsOptoutInstruction, smsOptoutKeyword, smsOptoutFrequency);
        return lvResult > 0 && optOutSuccess;
    } 

    /**
     * Reads the external domain id as the tenant id and the external profile id as the campaign
     * id. It returns null when no row matches, when either value is 0, or when the query fails.
     * Both applyCloudSettings and upsertSMSOptoutSettingsForProfile stop on null.
     */
    public static Five9CampaignTenant getFive9CampaignAndTenant(Long tenantId, Long lvProfileId) {
        Five9CampaignTenant five9CampaignTenant = null;
        try ( ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            //now we need to get the five9 tenantId and camapaignId for this profile
            String lvQuery = "SELECT five9domainId, five9ProfileId FROM profiles WHERE id = ? AND tenantId = ?";
            odbcAccess.CreatePrepareStatement(lvQuery);
            odbcAccess.SetField(1, lvProfileId);
            odbcAccess.SetField(2, tenantId);
            ResultSet r = odbcAccess.Select();

            if (r.next()) {
                five9CampaignTenant = new Five9CampaignTenant();
                five9CampaignTenant.setTenantId(r.getLong("five9domainId"));
                five9CampaignTenant.setCampaignId(r.getLong("five9ProfileId"));
                // A 0 in either column counts as not linked, so the partly filled object is
                // dropped.
                if (five9CampaignTenant.getTenantId() == 0 || five9CampaignTenant.getCampaignId() == 0) {
                    LOGGER.error("five9domainId or five9TenantId is 0 for this profile");
                    return null;
                }
                LOGGER.debug("profile's five9domainid[{}], five9profileid[{}]", five9CampaignTenant.getTenantId(), five9CampaignTenant.getCampaignId());
            }
        } catch (Exception e) {
            LOGGER.error("Exception getting profile info", e);
        }
        return five9CampaignTenant;
    }
    
    /**
     * Maps an external profile id to the local id within one tenant, including soft-deleted rows,
     * and returns -1L when none matches or the query fails.
     */
    public static Long getProfileIdFromVCCid(long vccProfileId, long tenantId) {
        try ( ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            odbcAccess.CreatePrepareStatement("SELECT id FROM profiles WHERE five9profileid = ? AND tenantid = ? ");
            odbcAccess.SetField(1, vccProfileId);
            odbcAccess.SetField(2, tenantId);
            ResultSet r = odbcAccess.Select();
            if (r.next()) {
                return r.getLong("id");
            }
        } catch (SQLException e) {
            LOGGER.error("EXCEPTION: getProfileIdFromVCCid", e);
        }
        return -1L;
    }

    /**
     * Removes this rule's links from every profile of the tenant. Errors are only logged.
     */
    public static void deleteRule(Long tenantId, Long ruleId) { //Delete a rule from all profiles that refer to it
        LOGGER.debug("tenantId[{}]  ruleId[{}]", tenantId, ruleId);
        try ( ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            odbcAccess.CreatePrepareStatement("DELETE FROM profiles_x_redaction_rules WHERE tenantid = ? AND ruleId = ? ");
            odbcAccess.SetField(1, tenantId);
            odbcAccess.SetField(2, ruleId);
            odbcAccess.InsertUpdate();

        } catch (Exception e) {
            LOGGER.error("EXCEPTION: deleteRule", e);
        }
    }

    /**
     * Looks up the tenant of a profile through the given tenant's connection. Any failure is
     * logged and yields null.
     */
    public static Long getProfileTenant(Long profileId, Long tenantId) {
        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            return odbcAccess.Query("SELECT tenantId FROM profiles WHERE id = ?", rs -> Utilities.getObjectOrNull(rs, "tenantId", Long.class), profileId);
        } catch (Exception e) {
            LOGGER.error(UNEXPECTED_ERROR, e);
        }
        return null;
    }

}
