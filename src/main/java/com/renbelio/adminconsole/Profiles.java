/*
 * Static data-access helpers for contact-center profiles. Public methods typically open their own
 * ODBCAccess on RESTAPI.mODBCContext, or a per-tenant one from ODBCAccessFactory, run prepared
 * statements against the profiles table and its child tables, and release the connection before
 * returning. Profiles are soft-deleted by stamping deletionTime with epoch seconds; the tenant
 * listings, getProfile and getProfileId filter on deletionTime = 0. Create and update push the
 * chat password through a customer vault, write the profile row, then rebuild child rows for media
 * types, attributes and redaction rules by deleting and reinserting. Chat settings live in
 * chatprofiles keyed by profile id, and SMS opt-out settings are kept in chatsmsoptoutoptions and
 * mirrored to a cloud API for SMS-enabled profiles; the only shared state is the logger and the
 * query constants.
 */
package com.renbelio.adminconsole;

import com.syratec.db.ODBCAccessFactory;
import com.syratec.db.vault.AttributeHelper;
import com.syratec.db.vault.CustomerVault;
import com.syratec.db.vault.ProfileAttribute;
import com.syratec.db.vault.VaultAccess;
import com.syratec.db.vault.VaultValue;
import com.syratec.db.vault.VaultValues;
import com.renbelio.adminconsole.cloud.OptOutSettings;
import com.renbelio.adminconsole.cloud.OptOutSettingsApiHelper;
import com.renbelio.adminconsole.utils.QueryHelper;
import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;

/**
 * Handles functions related to the profiles
 *
 */
public class Profiles {

    /**
     * Shared logger; a few methods shadow it with a local LoggerI obtained from the same
     * Log4jImp.getInstance() call.
     */
    static LoggerI log = Log4jImp.getInstance();

    /**
     * Column list used by getTenantsProfiles, getProfileFromId and getProfile. It stops at FROM
     * profiles, so every caller must append the LEFT JOIN on nlp_training_files, because the last
     * two columns come from that table. getProfileFromQuery and getProfileFromQuery_new read these
     * columns by name, so a new read in either needs its column added here. The two
     * rn_chat_password columns are listed so that VaultValues.create can take the profile's vault
     * attributes from the same row.
     */
    public static String SELECT_QUERY =
             "SELECT"
                + " profiles.id,"
                + " profiles.tenantId,"
                + " profiles.name,"
                + " profiles.period,"
                + " profiles.rulesFileName,"
                + " profiles.nbaFileName,"
                + "profiles.groupId,"
                + " profiles.creationTime,"
                + " profiles.deletionTime,"
                + "profiles.modificationTime,"
                + " profiles.externalId,"
                + " profiles.emailStarvation,"
                + " profiles.chatStarvation,"
                + " profiles.socialStarvation,"
                + " profiles.chatAutoAccept,"
                + " profiles.emailAutoAccept,"
                + " profiles.socialAutoAccept,"
                + " profiles.chatTimeToAccept,"
                + " profiles.emailTimeToAccept,"
                + " profiles.socialTimeToAccept,"
                + " profiles.enableEW4Email,"
                + " profiles.enableEW4Chat,"
                + " profiles.enableEW4Case,"
                + " profiles.vccDispositionOnly,"
                + " profiles.profileConsolesBaseURL,"
                + " profiles.avatarName,"
                + " profiles.avatarUrl,"
                + " profiles.ASenable,"
                + " profiles.ASbackToQueueTimeInMinutesForChat,"
                + " profiles.ASbackToQueueTimeInMinutesForSocial,"
                + " profiles.ASbackToQueueTimeInMinutesForEmail,"
                + " profiles.AShistoricalAgeForAgentMatchInDays,"
                +  " profiles.enableRNChat,"
                +  " profiles.rn_chat_endpoint,"
                +  " profiles.rn_appId,"
                +  " profiles.rn_chat_username,"
                +  " profiles.rn_chat_password,"
                +  " profiles.rn_chat_password_vault_id,"
                + " nlp_training_files.validation_status,"
                + " nlp_training_files.parsing_errors"
                + " FROM profiles ";

	/**
	 * Dispositions of every profile of one tenant in a single query; the join through profiles
	 * only serves the tenant filter. getTenantsProfiles groups these rows by profileId, so it does
	 * not need one getProfileDispositions call per profile.
	 */
	private static final String SELECT_TENANT_PROFILES_DISPOSITIONS = "SELECT profiledispositions.profileId, profiledispositions.dispositionId"
		    + " FROM profiledispositions"
		    + " INNER JOIN profiles ON profiles.id = profiledispositions.profileId"
		    + " WHERE profiles.tenantId = ?";
    /**
     * Column, placeholder and SET fragments generated from ProfileAttribute and spliced into the
     * INSERT in createProfile and into the vault SELECT and UPDATE in updateProfile. The binding
     * loops there add a value and then a vault id for each VaultValue in turn, so these fragments
     * must list the attributes in the order in which VaultValues built from the same class
     * iterates.
     */
    private static final String PROFILE_ATTRIBUTES_STRING = AttributeHelper.allAttributesString(ProfileAttribute.class);
    private static final String PROFILE_ATTRIBUTE_PARAMS_STRING = AttributeHelper.allAttributeParamsString(ProfileAttribute.class);
    private static final String PROFILE_ATTRIBUTES_UPDATE_STRING = AttributeHelper.allAttributesUpdateString(ProfileAttribute.class);

    /**
     * Stages a new chat password only when the request sends something other than the mask that
     * the profile readers put in place of a stored password; echoing the mask back leaves the
     * vault value as it was loaded. Any other string, including an empty one, becomes the updated
     * value that the callers then write through the customer vault.
     */
    private static void updateEncryptedValuesFromRequest(VaultValues encryptedValues, String rnPassword) {
        if (!"**********".equals(rnPassword)) {
            encryptedValues.get(ProfileAttribute.PROFILE_RN_CHAT_PASSWORD).setUpdatedValue(rnPassword);
        }
    }

    /**
     * Get the list of profiles for the given tenant
     *
     * @param pTenantName
     * @return
     */
    public static JSONArray getTenantsProfiles(String pTenantName) {
        log.debug("", new Object[0]);
        log.debug("getTenantsProfiles() From Database tenant[%s]", new Object[]{pTenantName});
        log.debug("  starttime %s", new Object[]{System.currentTimeMillis() / 1000L});
        log.debug("", new Object[0]);

        // The resolved tenant id is reused for the profile query and for every tenant-wide loader
        // below.
        Long lvTenantId = Tenants.getTenantId(pTenantName);

        // Receives one JSON object per profile from Profile.toJSON; it comes back empty when the
        // connection cannot be opened.
        JSONArray lvArrayOfUsers = new JSONArray();
        ODBCAccess odbcAccess = new ODBCAccess();
        List<Profile> lvListOfProfiles = new ArrayList<>();

        // When the connection fails the method skips the tenant-wide loaders and returns the empty
        // array.
        if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext)) {
            try {
                // Rows are mapped with getProfileFromQuery_new, which fills only the columns of
                // the row; the related data is attached afterwards from tenant-wide maps, so the
                // number of queries does not grow with the number of profiles, unlike mapping each
                // row with getProfileFromQuery.
                odbcAccess.CreatePrepareStatement(SELECT_QUERY + " LEFT JOIN nlp_training_files ON profiles.id = nlp_training_files.id WHERE profiles.tenantId = ? AND profiles.deletionTime = 0");
                odbcAccess.SetField(1, lvTenantId);
                ResultSet r = odbcAccess.Select();
                Profile profile = null;
                while (r.next()) {
                    // A row that fails to map is logged and skipped so one bad profile does not
                    // empty the whole list; getProfileFromQuery_new itself turns its exceptions
                    // into null, which the null check drops.
                    try {
                        profile = getProfileFromQuery_new(r);
                        if (profile != null) {
                            lvListOfProfiles.add(profile);
                        }
                    } catch (Exception e2) {
                        log.exception(e2, "getTenantsProfiles()::Exception loading profile", new Object[0]);
                    }
                }
            } catch (Exception e) {
                log.exception(e, "EXCEPTION: getTenantsProfiles", new Object[0]);
            } finally {
                // The listing connection is released before the loaders below run, since each of
                // them opens its own.
                odbcAccess.Disconnect();
            }

            log.debug("", new Object[0]);
            log.debug(" total profiles found [%s]", new Object[]{lvListOfProfiles.size()});
            log.debug("", new Object[0]);

            // Besides one entry per chatprofiles row, this map holds a default chat profile under
            // key -1 that the loop falls back to; it is empty only when that loader could not
            // connect, in which case profiles get a null chat.
            HashMap<Long, ProfileChat> lvProfilesChat = getProfilesChatForTenant(lvTenantId);
            ProfileChat lvProfileChat = null;

            // Email accounts and surveys have no fallback entry, so a profile without one gets
            // null for it.
            HashMap<Long, ProfileEmailAccount> lvMailAccounts = ProfileEmailAccountManager.getEmailAccountsForTenant(lvTenantId);
            ProfileEmailAccount lvProfileEmailAccount = null;

            HashMap<Long, ProfileSurvey> lvProfileSurveys = getProfileSurveysForTenant(lvTenantId);
            ProfileSurvey lvProfileSurvey = null;

            // The arguments name profileId as the grouping column and map each row to its
            // dispositionId string, the same shape that getProfileDispositions returns for a
            // single profile.
            Map<Long, JSONArray> dispositions = QueryHelper.getRelatedObjectsMap(SELECT_TENANT_PROFILES_DISPOSITIONS,
                "profileId",
                lvTenantId,
                r -> r.getString("dispositionId")
            );

            // These maps are keyed by profile id and may lack profiles that have no rows; the loop
            // supplies empty arrays for those.
            Map<Long, JSONArray> assists = UserAssistanceManager.getTenantUserAssists(lvTenantId);
            Map<Long, JSONArray> media = getTenantProfilesMediaTypes(lvTenantId);
            Map<Long, JSONArray> attributes = AttributeManager.getTenantProfilesAttributes(lvTenantId);
            Map<Long, JSONArray> rules = DataProtectionCommon.getTenantProfilesRules(lvTenantId);

            log.debug("", new Object[0]);
            log.debug(" loading specific info", new Object[0]);
            log.debug("", new Object[0]);
            for (Profile lvProfile : lvListOfProfiles) {
                try {
                    Long profileId = lvProfile.getId();

                    // The fallback default comes from the same map entry for every profile lacking
                    // its own chatprofiles row, so all those profiles share one ProfileChat
                    // object.
                    lvProfileChat = lvProfilesChat.get(profileId);
                    if (lvProfileChat == null) {
                        lvProfileChat = lvProfilesChat.get(-1L);
                    }
                    lvProfile.setProfileChat(lvProfileChat);

                    lvProfileEmailAccount = lvMailAccounts.get(profileId);
                    lvProfile.setProfileEmailAccount(lvProfileEmailAccount);

                    lvProfileSurvey = lvProfileSurveys.get(profileId);
                    lvProfile.setProfileSurvey(lvProfileSurvey);

                    // computeIfAbsent returns the stored array or stores and returns a new empty
                    // one, so every profile gets a non-null array. The assist map feeds
                    // setListOfProfiles and the media map feeds setListeners.
                    lvProfile.setListOfProfiles(assists.computeIfAbsent(profileId, k -> new JSONArray()));
                    lvProfile.setDispositions(dispositions.computeIfAbsent(profileId, k -> new JSONArray()));
                    lvProfile.setListeners(media.computeIfAbsent(profileId, k -> new JSONArray()));
                    lvProfile.setAttributes(attributes.computeIfAbsent(profileId, k -> new JSONArray()));
                    lvProfile.setRules(rules.computeIfAbsent(profileId, k -> new JSONArray()));

                    // A failure while attaching data or serializing one profile is logged and
                    // leaves only that profile out of the result.
                    lvArrayOfUsers.put(lvProfile.toJSON());
                } catch (Exception e) {
                    log.exception(e, "EXCEPTION: getTenantsProfiles-loop", new Object[0]);
                }
            }
        }

        log.debug("", new Object[0]);
        log.debug("  endtime %s", new Object[]{System.currentTimeMillis() / 1000L});
        log.debug("", new Object[0]);

        // Profiles appear in the order the listing query returned them; that query has no ORDER
        // BY, so the order is whatever the database produces.
        return lvArrayOfUsers;
    }

    /**
     * Get the list of profiles names for the given tenant
     *
     * @param pTenantName
     * @return
     */
    public static JSONArray getTenantsProfilesNames(String pTenantName) {
        log.debug("getTenantsProfilesNames() From Database [%s]", new Object[]{pTenantName});
        Long lvTenantId = Tenants.getTenantId(pTenantName);
        JSONArray lvProfilesNames = new JSONArray();
        ODBCAccess odbcAccess = new ODBCAccess();

        // Only names of profiles that are not soft-deleted are returned; the array is empty both
        // when the tenant has none and when the connection or query fails.
        if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext)) {
            try {
                odbcAccess.CreatePrepareStatement("SELECT name FROM profiles WHERE profiles.tenantId = ? AND profiles.deletionTime = 0");
                odbcAccess.SetField(1, lvTenantId);
                ResultSet r = odbcAccess.Select();
                while (r.next()) {
                    lvProfilesNames.put(r.getString("name"));
                }
            } catch (Exception e) {
                log.exception(e, "EXCEPTION: getTenantsProfilesNames", new Object[0]);
            } finally {
                odbcAccess.Disconnect();
            }
        }
        return lvProfilesNames;
    }

    /**
     * Get profile information
     *
     * @param tenantId
     * @param profileId
     * @return
     */
    public static Profile getProfileFromId(Long tenantId, Long profileId) {
        // Both ids must be non-null because they are logged through toString() before anything
        // else runs.
        log.debug("getProfileFromId() From Database tenant [%s]  profile name [%s]", new Object[]{tenantId.toString(), profileId.toString()});
        ODBCAccess odbcAccess = new ODBCAccess();
        if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext)) {
            try {
                // Unlike getProfile, there is no deletionTime filter here, so a soft-deleted
                // profile is still returned.
                odbcAccess.CreatePrepareStatement(SELECT_QUERY + " LEFT JOIN nlp_training_files ON profiles.id = nlp_training_files.id WHERE "
                        + "  profiles.tenantId = ? AND profiles.id = ?");
                odbcAccess.SetField(1, tenantId);
                odbcAccess.SetField(2, profileId);

                ResultSet r = odbcAccess.Select();
                if (!r.next()) {
                    return null;
                } else {
                    // Only the first row is mapped, through getProfileFromQuery, which also loads
                    // the related tables. The return expression is evaluated before the finally
                    // block, so those helper queries open their connections while this one is
                    // still open.
                    return getProfileFromQuery(r);
                }

            } catch (Exception e) {
                log.exception(e, "EXCEPTION: getProfile", new Object[0]);
            } finally {
                odbcAccess.Disconnect();
            }
        }
        // null covers a missing row, a failed connection and any exception in the query or
        // mapping.
        return null;
    }
    
    /**
     * Builds a Profile from a row the caller has already positioned with next(), then loads
     * assists, dispositions, media types, attributes, chat, email account and survey through
     * separate helpers that each open a connection. A null row gives null, and exceptions inside
     * the main try are logged and also give null, so callers see null rather than the declared
     * exception.
     */
    public static Profile getProfileFromQuery(ResultSet r) throws Exception {
    	if (r == null) {
            log.error("getProfileFromQuery is empty", new Object[0]);
            return null;
        }
    	log.debug("getProfileFromQuery() - %s", new Object[]{r.toString()});
    	try {
            VaultValues vaultValues = VaultValues.create(ProfileAttribute.class, r);
            // The stored password is not copied onto the Profile: a stored value is shown as the
            // mask that updateEncryptedValuesFromRequest recognizes on the way back, and no stored
            // value shows as an empty string.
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
	        
	        // The stored path is reduced to a display name by taking the part after the last slash
	        // and dropping its first three underscore-separated parts; for example
	        // dir/a_b_c_my_rules.json splits into a, b, c, my and rules.json and becomes
	        // my_rules.json. No slash, a last slash at index 0, or fewer than four parts give an
	        // empty name, and any error here only blanks the rules file without stopping the
	        // mapping.
	        try {
	        	String ruleFile = r.getString("rulesFileName");
	        	if (ruleFile != null) {
	        		int startIndex = ruleFile.lastIndexOf("/");
	                if (startIndex > 0) {
	                	String lvFileName = ruleFile.substring(startIndex + 1);
	                	// split drops trailing empty strings, so a name such as x_y_z_ yields only
	                	// three parts and maps to an empty name.
	                	String[] tmp =lvFileName.split("_");
	                	if (tmp.length > 3) {
	                    	String filename=tmp[3];
	                    	for (int i=4;i<tmp.length;i++) {
	                    		filename+= "_" + tmp[i];
	                    	}
	                    	profile.setRulesFile(filename);
	                    }
	                	else {
	                    	profile.setRulesFile("");
	                    }
	                }
	                else {
	                    profile.setRulesFile("");
	                }
	        	}
	        	else {
	                profile.setRulesFile("");
	            }
	        }
	        catch(Exception e) {
	        	log.exception(e, "EXCEPTION getting rules File for profile", new Object[0]);
	        	profile.setRulesFile("");
	        }
	        
	        // The next-best-action file name is reduced with exactly the same rules as the rules
	        // file above.
	        try {
	        	String nbaFile = r.getString("nbaFileName");
	        	if (nbaFile != null) {  
	                int startIndex = nbaFile.lastIndexOf("/");
	                if (startIndex > 0) {
	                    String lvFileName = nbaFile.substring(startIndex + 1);
	                    String[] tmp =lvFileName.split("_");
	                    if (tmp.length > 3) {
	                    	String filename=tmp[3];
	                    	for (int i=4;i<tmp.length;i++) {
	                    		filename+= "_" + tmp[i];
	                    	}
	                    	profile.setNbaFile(filename);
	                    }
	                    else {
	                    	profile.setNbaFile("");
	                    }                 
	                }
	                else {
	                    profile.setNbaFile("");
	                }
	        	}
	        	else {
	                profile.setNbaFile("");
	            }
	        }
	        catch(Exception e) {
	        	log.exception(e, "EXCEPTION getting nba File for profile", new Object[0]);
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
	        		
	        // Each call below opens its own connection and runs at least one query, per mapped
	        // profile; the tenant listing avoids this cost by using getProfileFromQuery_new and
	        // tenant-wide maps.
	        profile.setListOfProfiles(UserAssistanceManager.getUserAssists(profile.getTenantId(), profile.getId()));
	        profile.setDispositions(getProfileDispositions(profile.getId()));
	        profile.setListeners(getProfileMediaTypes(profile.getTenantId(), profile.getId()));
	        profile.setAttributes(AttributeManager.getProfilesAttributes(profile.getTenantId(), profile.getId()));
	        // getProfileChat may call the cloud opt-out API for SMS-enabled profiles and can
	        // return null, for example when the campaign lookup fails.
	        profile.setProfileChat(getProfileChat(profile.getTenantId(), profile.getId()));
	        // The third argument is false here, while loadEmailAccount, which returns the account
	        // with its passwords, passes true to the same call.
	        profile.setProfileEmailAccount(ProfileEmailAccountManager.getEmailAccountFromDB(profile.getTenantId(), profile.getId(), false));
	        profile.setProfileSurvey(getProfileSurvey(profile.getTenantId(), profile.getId()));

	        // Errors reading the auto-assign columns are ignored
	        try {
	            // If one of these reads throws, the AS fields after it are left as the Profile had
	            // them and mapping continues.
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
	            // With no nlp_training_files row the LEFT JOIN yields NULL, which getInt reads as
	            // 0, so such a profile reports the uploaded-and-scheduled message.
	            profile.setNlpTrainFileStatus(convertNlpTrainStatus(r.getInt("validation_status"), r.getString("parsing_errors")));
	        }
	        catch(Exception e) {
	            log.exception(e, "Exception getting NLP train status", new Object[0]);
	        }



	        log.debug("Profile[%s] returned", new Object[]{profile.getName()});
	        return profile;
    	}
        catch (Exception e) {
            log.exception(e, "EXCEPTION: getProfile", new Object[0]);
            return null;
        }
    }


    
    /**
     * Same row mapping as getProfileFromQuery without the per-profile helper queries, so assists,
     * dispositions, media types, attributes, chat, email account and survey stay as Profile
     * initializes them until the caller sets them. Every exception is caught here and turned into
     * null, so callers only need a null check. The column mapping is duplicated from
     * getProfileFromQuery, so a change to one must be copied to the other to keep listings and
     * single reads alike.
     */
    public static Profile getProfileFromQuery_new (ResultSet r) {
        if (r == null) {
            log.error("getProfileFromQuery_new is empty", new Object[0]);
            return null;
        }
        log.debug("getProfileFromQuery_new() - %s", new Object[]{r.toString()});
        try {
            VaultValues vaultValues = VaultValues.create(ProfileAttribute.class, r);
            // Same masking as in getProfileFromQuery: a stored password becomes the mask, none
            // becomes an empty string.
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

            // Same three-part prefix stripping as in getProfileFromQuery: a/1_2_3_x.txt becomes
            // x.txt, and anything with fewer than four parts becomes empty.
            try {
                String ruleFile = r.getString("rulesFileName");
                if (ruleFile != null) {
                    int startIndex = ruleFile.lastIndexOf("/");
                    if (startIndex > 0) {
                        String lvFileName = ruleFile.substring(startIndex + 1);
                        String[] tmp =lvFileName.split("_");
                        if (tmp.length > 3) {
                            String filename=tmp[3];
                            for (int i=4;i<tmp.length;i++) {
                                filename+= "_" + tmp[i];
                            }
                            profile.setRulesFile(filename);
                        }
                        else {
                            profile.setRulesFile("");
                        }
                    }
                    else {
                        profile.setRulesFile("");
                    }
                }
                else {
                    profile.setRulesFile("");
                }
            }
            catch(Exception e) {
                log.exception(e, "EXCEPTION getting rules File for profile", new Object[0]);
                profile.setRulesFile("");
            }

            // The nba file goes through the identical reduction.
            try {
                String nbaFile = r.getString("nbaFileName");
                if (nbaFile != null) {
                    int startIndex = nbaFile.lastIndexOf("/");
                    if (startIndex > 0) {
                        String lvFileName = nbaFile.substring(startIndex + 1);
                        String[] tmp =lvFileName.split("_");
                        if (tmp.length > 3) {
                            String filename=tmp[3];
                            for (int i=4;i<tmp.length;i++) {
                                filename+= "_" + tmp[i];
                            }
                            profile.setNbaFile(filename);
                        }
                        else {
                            profile.setNbaFile("");
                        }
                    }
                    else {
                        profile.setNbaFile("");
                    }
                }
                else {
                    profile.setNbaFile("");
                }
            }
            catch(Exception e) {
                log.exception(e, "EXCEPTION getting nba File for profile", new Object[0]);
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

            // Errors reading the auto-assign columns are ignored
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
            profile.setRn_chat_password(rnPassword);

            try {
                // A profile without a training-file row reads status 0 here and therefore shows
                // the scheduled message.
                profile.setNlpTrainFileStatus(convertNlpTrainStatus(r.getInt("validation_status"), r.getString("parsing_errors")));
            }
            catch(Exception e) {
                log.exception(e, "Exception getting NLP train status", new Object[0]);
            }

            log.debug("Profile[%s] returned", new Object[]{profile.getName()});
            return profile;
        }
        catch (Exception e) {
            log.exception(e, "EXCEPTION: getProfile", new Object[0]);
            return null;
        }
    }

    /**
     * Maps the validation status to display text: 0 and 1 to fixed messages, -1 to the stored
     * parsing errors, which may themselves be null, and any other value to an empty string.
     */
    private static String convertNlpTrainStatus(int validationStatus, String error) {
	    String status = "";
	    if(validationStatus == 0) {
	        status = "File has been uploaded and scheduled for train processing";
        } else if(validationStatus == 1) {
	        status = "File has been processed successfully";
        } else if(validationStatus == -1) {
	        status = error;
        }
	    return status;
    }
    /**
     * Get profile information
     *
     * @param tenantName
     * @param name
     * @return
     */
    public static Profile getProfile(String tenantName, String name) {
        // Looks up a live profile of the tenant by its name; only the first matching row is
        // mapped.
        log.debug("getProfile() From Database tenant [%s]  prfile name [%s]", new Object[]{tenantName, name});
        Long lvTenantId = Tenants.getTenantId(tenantName);
        ODBCAccess odbcAccess = new ODBCAccess();
        if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext)) {
            try {
                // The deletionTime filter means a soft-deleted profile is not found by name,
                // unlike the id lookup in getProfileFromId.
                odbcAccess.CreatePrepareStatement(SELECT_QUERY
                    + " LEFT JOIN nlp_training_files ON profiles.id = nlp_training_files.id WHERE "
                    + " profiles.tenantId = ? AND profiles.name = ? AND  profiles.deletionTime = 0");
                odbcAccess.SetField(1, lvTenantId);
                odbcAccess.SetField(2, name);
                ResultSet r = odbcAccess.Select();
                if (!r.next()) {
                    return null;
                } else {
                	// Uses the full getProfileFromQuery, so the related tables are loaded as well,
                	// each on its own connection while this one is open.
                	return getProfileFromQuery(r);
                }

            } catch (Exception e) {
                log.exception(e, "EXCEPTION: getProfile", new Object[0]);
            } finally {
                odbcAccess.Disconnect();
            }
        }
        return null;
    }

    /**
     * Create new Profile
     *
     * @param name
     * @param tenantId
     * @param period
     * @param groupId
     * @param listOfMediaTypes
     * @param listOfAttributes
     * @param externalId
     * @param avatarName
     * @param avatarUrl
     * @param ASenable
     * @param ASbackToQueueTimeInMinutesForChat
     * @param ASbackToQueueTimeInMinutesForSocial
     * @param ASbackToQueueTimeInMinutesForEmail
     * @param AShistoricalAgeForAgentMatchInDays
     * @param enableRNChat
     * @param rn_chat_endpoint
     * @param rn_appId
     * @param rn_chat_username
     * @param rn_chat_password
     * @param outEmail
     * @param emailStarvation
     * @param chatStarvation
     * @param socialStarvation
     * @param profileConsolesBaseURL
     * @param chatAutoAccept
     * @param emailAutoAccept
     * @param socialAutoAccept
     * @param chatTimeToAccept
     * @param emailTimeToAccept
     * @param socialTimeToAccept
     * @param enableEW4Email
     * @param enableEW4Chat
     * @param enableEW4Case
     * @return id of the profile or -1 in case there is a failure
     */
    public static Long createProfile(String name, Long tenantId, int period,
        Long groupId, List<ProfileActiveMedia> listOfMediaTypes,
        JSONArray listOfAttributes, String externalId,
        String avatarName, String avatarUrl, int ASenable, int ASbackToQueueTimeInMinutesForChat, int ASbackToQueueTimeInMinutesForSocial,
        int ASbackToQueueTimeInMinutesForEmail, int AShistoricalAgeForAgentMatchInDays,
        int enableRNChat, String rn_chat_endpoint, String rn_appId, String rn_chat_username, String rn_chat_password,
        int outEmail, int emailStarvation, int chatStarvation, int socialStarvation, String profileConsolesBaseURL,
        int chatAutoAccept, int emailAutoAccept, int socialAutoAccept, int chatTimeToAccept, int emailTimeToAccept,
        int socialTimeToAccept, int enableEW4Email, int enableEW4Chat, int enableEW4Case) {
        // Returns the new profile id, or -1 for a null name, tenant id -1, a failed connection, an
        // existing live profile with the same name, an INSERT that changes no row, or any
        // exception.
        log.debug("", new Object[0]);
        log.debug("---------------------------------------", new Object[0]);
        log.debug("createProfile() Database", new Object[0]);

        // tenantId is unboxed for the comparison, so it must not be null; both checks run before
        // any connection is opened.
        if (name == null || tenantId == -1L) {
            log.debug("ERROR: createProfile() Name and tenantId are mandatory", new Object[0]);
            return -1L;
        }

        try {
            ODBCAccess odbcAccess = new ODBCAccess();
            if (!odbcAccess.ConnectToContext(RESTAPI.mODBCContext)) {
                return -1L;
            }
            //Check if the name already exists
            if (profileExists(tenantId, name)) {
                // profileExists opens a second connection and also answers true for an empty name
                // or when it cannot connect, so any of these ends creation here with -1.
                odbcAccess.Disconnect();
                return -1L;
            }
            // The customer vault is created for this tenant and is handed the same connection that
            // the INSERT uses.
            VaultAccess customerVault = new CustomerVault(tenantId, odbcAccess);
            // A fresh VaultValues has no stored values, so the request's chat password is the only
            // input that can give it content, and the mask leaves it empty.
            VaultValues vaultValues = VaultValues.create(ProfileAttribute.class);
            updateEncryptedValuesFromRequest(vaultValues, rn_chat_password);
            // Each vault value is written encrypted or as plain text depending on the encryption
            // setting Utilities reports for it; these writes run before the INSERT is prepared so
            // that addValue and addVaultId below bind their outcome.
            for (VaultValue vaultValue : vaultValues) {
                if (Utilities.getInstance().isEncryptionEnabled(vaultValue)) {
                    vaultValue.updateEncrypted(customerVault, false);
                } else {
                    vaultValue.updatePlainText(customerVault);
                }
            }

            // fieldIdx is incremented before each bind, so it always equals the placeholder just
            // filled; the 33 fixed placeholders run from tenantId to the vccDispositionOnly
            // constant, followed by two per vault value.
            int fieldIdx = 0;
            try {
                // Creation and modification time both get this epoch-seconds value.
                Long lvNow = System.currentTimeMillis() / 1000L;
                long profileId = -1L;
                String lvQuery = "INSERT INTO profiles (tenantId, name, period,"
                    + " groupId, creationTime, modificationTime, "
                    + " externalId, avatarName, avatarUrl , "
                    + " ASenable, ASbackToQueueTimeInMinutesForChat,"
                    + " ASbackToQueueTimeInMinutesForSocial, ASbackToQueueTimeInMinutesForEmail,"
                    + " AShistoricalAgeForAgentMatchInDays, "
                    + " enableRNChat, rn_chat_endpoint, rn_appId, rn_chat_username, "

                    + " outEmail, emailStarvation, chatStarvation,"
                    + " socialStarvation, profileConsolesBaseURL,"
                    + " chatAutoAccept, emailAutoAccept, socialAutoAccept,"
                    + " chatTimeToAccept, emailTimeToAccept, socialTimeToAccept, "
                    + " enableEW4Email, enableEW4Chat, enableEW4Case, "
                    + " vccDispositionOnly, " + PROFILE_ATTRIBUTES_STRING
                    + ") VALUES"
                    + " (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,"
                    + PROFILE_ATTRIBUTE_PARAMS_STRING
                    + ")";

                // The logged text holds placeholders only, not the bound values.
                log.debug("createProfile() lvQuery: [%s]", new Object[]{lvQuery});
                odbcAccess.CreatePrepareStatement(lvQuery);
                fieldIdx++;
                odbcAccess.SetField(fieldIdx, tenantId);
                fieldIdx++;
                odbcAccess.SetField(fieldIdx, name);
                fieldIdx++;
                odbcAccess.SetField(fieldIdx, period);
                fieldIdx++;
                odbcAccess.SetField(fieldIdx, groupId);
                fieldIdx++;
                odbcAccess.SetField(fieldIdx, lvNow);
                fieldIdx++;
                odbcAccess.SetField(fieldIdx, lvNow);
                fieldIdx++;
                odbcAccess.SetField(fieldIdx, externalId);
                fieldIdx++;
                odbcAccess.SetField(fieldIdx, avatarName);
                fieldIdx++;
                odbcAccess.SetField(fieldIdx, avatarUrl);

                // Five auto-assign settings in column order: enable flag, back-to-queue minutes
                // for chat, social and email, then the historical age in days.
                fieldIdx++;
                odbcAccess.SetField(fieldIdx, ASenable);
                fieldIdx++;
                odbcAccess.SetField(fieldIdx, ASbackToQueueTimeInMinutesForChat);
                fieldIdx++;
                odbcAccess.SetField(fieldIdx, ASbackToQueueTimeInMinutesForSocial);
                fieldIdx++;
                odbcAccess.SetField(fieldIdx, ASbackToQueueTimeInMinutesForEmail);
                fieldIdx++;
                odbcAccess.SetField(fieldIdx, AShistoricalAgeForAgentMatchInDays);

                // The four rn_chat columns besides the password, which reaches the row through the
                // vault columns at the end.
                fieldIdx++;
                odbcAccess.SetField(fieldIdx, enableRNChat);
                fieldIdx++;
                odbcAccess.SetField(fieldIdx, rn_chat_endpoint);
                fieldIdx++;
                odbcAccess.SetField(fieldIdx, rn_appId);
                fieldIdx++;
                odbcAccess.SetField(fieldIdx, rn_chat_username);

                // outEmail through enableEW4Case follow the column list one to one; swapping two
                // binds of the same type would store values in the wrong columns without any
                // error.
                fieldIdx++;
                odbcAccess.SetField(fieldIdx, outEmail);
                fieldIdx++;
                odbcAccess.SetField(fieldIdx, emailStarvation);
                fieldIdx++;
                odbcAccess.SetField(fieldIdx, chatStarvation);
                fieldIdx++;
                odbcAccess.SetField(fieldIdx, socialStarvation);
                fieldIdx++;
                odbcAccess.SetField(fieldIdx, profileConsolesBaseURL);
                fieldIdx++;
                odbcAccess.SetField(fieldIdx, chatAutoAccept);
                fieldIdx++;
                odbcAccess.SetField(fieldIdx, emailAutoAccept);
                fieldIdx++;
                odbcAccess.SetField(fieldIdx, socialAutoAccept);
                fieldIdx++;
                odbcAccess.SetField(fieldIdx, chatTimeToAccept);
                fieldIdx++;
                odbcAccess.SetField(fieldIdx, emailTimeToAccept);
                fieldIdx++;
                odbcAccess.SetField(fieldIdx, socialTimeToAccept);
                fieldIdx++;
                odbcAccess.SetField(fieldIdx, enableEW4Email);
                fieldIdx++;
                odbcAccess.SetField(fieldIdx, enableEW4Chat);
                fieldIdx++;
                odbcAccess.SetField(fieldIdx, enableEW4Case);
                fieldIdx++;
                // vccDispositionOnly always starts at 0 for a profile made here; in this class
                // only updateProfile sets it otherwise.
                odbcAccess.SetField(fieldIdx, 0);
                // Each vault value takes two consecutive placeholders, its value and then its
                // vault id, matching PROFILE_ATTRIBUTE_PARAMS_STRING.
                for (VaultValue encryptedValue : vaultValues) {
                    fieldIdx++;
                    encryptedValue.addValue(fieldIdx, odbcAccess);
                    fieldIdx++;
                    encryptedValue.addVaultId(fieldIdx, odbcAccess);
                }

                // A count below 1 returns -1 at once; the finally block still disconnects.
                int lvResult = odbcAccess.InsertUpdate();
                if (lvResult < 1) {
                    return -1L;
                }
                // The generated id is read through this connection right after the INSERT, before
                // any other statement runs on it.
                profileId = Utilities.getLastInsertId(odbcAccess);

                // Child rows are written only for a positive id; each helper uses its own
                // connection and reports nothing, so the returned id does not reflect whether they
                // succeeded.
                if (profileId > 0) {
                    //Create the profile media types
                    updateProfileMediaTypes(tenantId, profileId, listOfMediaTypes);
                    //Create the attributes
                    createProfileAttributes(tenantId, profileId, listOfAttributes);
                    //set default redaction rules
                    setDefaultRedactionRules(tenantId, profileId);
                }
                // A non-positive id skips the child rows and is returned as it is.
                return profileId;
            } catch (Exception e) {
                log.exception(e, "EXCEPTION: createProfile Database", new Object[0]);
            } finally {
                odbcAccess.Disconnect();
            }
        } catch (Exception e) {
            log.exception(e, "Exception - Profiles.createProfile()", new Object[0]);
        }
        // Reached after an exception in either try block.
        return -1L;
    }

    /**
     * Check if profile exists already
     *
     * @param tenantId
     * @param profileName
     * @return
     */
    public static boolean profileExists(long tenantId, String profileName) {
        // Answers true not only when a live profile with this name exists but also for a negative
        // tenant id, a null or empty name, or a failed connection; createProfile treats true as a
        // reason to stop. A SQLException is logged and falls through to false.
        ODBCAccess odbcAccess = new ODBCAccess();
        log.debug("", new Object[0]);
        log.debug(" check if profile exists tenantid [%s] profileName [%s]", new Object[]{tenantId, profileName});
        log.debug("", new Object[0]);
        if (tenantId < 0 || profileName == null || profileName.isEmpty()) {
            return true;
        }
        if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext)) {
            try {
                // Rows with a non-zero deletionTime do not count, so the name of a deleted profile
                // can be used again.
                odbcAccess.CreatePrepareStatement("SELECT id FROM profiles WHERE name = ? AND tenantid = ? AND deletionTime = 0 ");
                odbcAccess.SetField(1, profileName);
                odbcAccess.SetField(2, tenantId);
                ResultSet r = odbcAccess.Select();
                if (r.next()) {
                    log.debug("Profile exists!", new Object[0]);
                    return true;
                }
            } catch (SQLException e) {
                log.exception(e, "EXCEPTION: profileExists", new Object[0]);
            } finally {
                odbcAccess.Disconnect();
            }
        } else {
            return true;
        }
        log.debug("Profile does not exist!", new Object[0]);
        return false;
    }

    /**
     * Update Profile with more attributes
     *
     * @param lvTenantName
     * @param profileId
     * @param name
     * @param period
     * @param groupId
     * @param listOfMediaTypes
     * @param listOfAttributes
     * @param listOfRules
     * @param externalId
     * @param avatarName
     * @param avatarUrl
     * @param five9ProfileId
     * @param five9partitionId
     * @param five9domainId
     * @param ASenable
     * @param ASbackToQueueTimeInMinutesForChat
     * @param ASbackToQueueTimeInMinutesForSocial
     * @param ASbackToQueueTimeInMinutesForEmail
     * @param AShistoricalAgeForAgentMatchInDays
     * @param enableRNChat
     * @param rn_chat_endpoint
     * @param rn_appId
     * @param rn_chat_username
     * @param rn_chat_password
     * @param outEmail
     * @param emailStarvation
     * @param chatStarvation
     * @param socialStarvation
     * @param profileConsolesBaseURL
     * @param chatAutoAccept
     * @param emailAutoAccept
     * @param socialAutoAccept
     * @param chatTimeToAccept
     * @param emailTimeToAccept
     * @param socialTimeToAccept
     * @param enableEW4Email
     * @param enableEW4Chat
     * @param enableEW4Case
     * @param vccDispositionOnly
     * @return true if successful, false otherwise
     */
    public static boolean updateProfile(String lvTenantName, Long profileId,
        String name, int period, Long groupId,
            List<ProfileActiveMedia> listOfMediaTypes,
            JSONArray listOfAttributes, JSONArray listOfRules,
            String externalId, String avatarName, String avatarUrl,
            Long five9ProfileId, Long five9partitionId, Long five9domainId,
            int ASenable, int ASbackToQueueTimeInMinutesForChat, int ASbackToQueueTimeInMinutesForSocial,
            int ASbackToQueueTimeInMinutesForEmail, int AShistoricalAgeForAgentMatchInDays,
            int enableRNChat, String rn_chat_endpoint, String rn_appId, String rn_chat_username, String rn_chat_password,
            int outEmail, int emailStarvation, int chatStarvation, int socialStarvation, String profileConsolesBaseURL,
            int chatAutoAccept, int emailAutoAccept, int socialAutoAccept, int chatTimeToAccept, int emailTimeToAccept,
            int socialTimeToAccept, int enableEW4Email, int enableEW4Chat, int enableEW4Case, int vccDispositionOnly) {
        // status stays false unless the final commit succeeds, and it is the method's only success
        // signal.
        boolean status = false;

        try {
            if (profileId == null || name == null) {
                log.debug("ERROR: updateProfile() id and name are mandatory", new Object[0]);
                return status;
            }
            ODBCAccess odbcAccess = new ODBCAccess();
            int fieldIdx = 0;
            int lvResult = 0;
            if (!odbcAccess.ConnectToContext(RESTAPI.mODBCContext)) {
                return false;
            }
            // The tenant id resolved from the name goes into every WHERE clause and helper below;
            // if it does not own this profile, the profile UPDATE changes no row and nothing on
            // this connection is committed.
            Long tenantId = Tenants.getTenantId(lvTenantName);

            // With auto-commit off, the vault writes made through this connection, the profile
            // UPDATE and the vccDispositionOnly UPDATE are committed or rolled back together; the
            // child-table helpers below use their own ODBCAccess objects.
            odbcAccess.setAutoCommit(false);
            try {
                VaultAccess customerVault = new CustomerVault(tenantId, odbcAccess);
                VaultValues vaultValues;
                // Reads the profile's current vault columns so that values the request does not
                // change keep their stored state.
                odbcAccess.CreatePrepareStatement("SELECT " + PROFILE_ATTRIBUTES_STRING + " FROM profiles WHERE id = ? and tenantId = ?");
                odbcAccess.SetField(1, profileId);
                odbcAccess.SetField(2, tenantId);

                try (ResultSet resultSet = odbcAccess.Select()) {
                    // With no matching row an empty VaultValues is used; the profile UPDATE then
                    // matches nothing as well.
                    if (resultSet.first()) {
                        vaultValues = VaultValues.create(ProfileAttribute.class, resultSet);
                    } else {
                        vaultValues = VaultValues.create(ProfileAttribute.class);
                    }
                }
                // With the mask in the request the stored password stays as read, but every vault
                // value is still written back in the loop below.
                updateEncryptedValuesFromRequest(vaultValues, rn_chat_password);
                for (VaultValue vaultValue : vaultValues) {
                    if (Utilities.getInstance().isEncryptionEnabled(vaultValue)) {
                        vaultValue.updateEncrypted(customerVault, false);
                    } else {
                        vaultValue.updatePlainText(customerVault);
                    }
                }

                // modificationTime is refreshed here; creationTime is not part of the UPDATE.
                Long lvNow = System.currentTimeMillis() / 1000L;

                // The 30 fixed '?' are followed by two per vault value from
                // PROFILE_ATTRIBUTES_UPDATE_STRING, and the last two '?' are the id and the tenant
                // id. The binding below follows this exact order.
                String lvQuery = "UPDATE profiles SET name = ?, period= ?, groupId = ?, modificationTime = ?, externalId = ?, avatarName = ?, avatarUrl = ?, "
                        + "ASenable\t= ?, ASbackToQueueTimeInMinutesForChat = ?, ASbackToQueueTimeInMinutesForSocial = ?, ASbackToQueueTimeInMinutesForEmail = ?, AShistoricalAgeForAgentMatchInDays = ?, "
                        + "enableRNChat = ?, rn_chat_endpoint = ?, rn_appId = ?, rn_chat_username = ?,"
                        + " outEmail = ?, emailStarvation = ?, chatStarvation = ?, socialStarvation = ?,"
                        + " profileConsolesBaseURL = ?,"
                        + " chatAutoAccept = ?, emailAutoAccept = ?, socialAutoAccept = ?,"
                        + " chatTimeToAccept = ?, emailTimeToAccept = ?, socialTimeToAccept = ?,"
                        + " enableEW4Email = ?, enableEW4Chat = ?, enableEW4Case = ?, "
                        + PROFILE_ATTRIBUTES_UPDATE_STRING
                        + " WHERE id = ? AND tenantId = ?";
                odbcAccess.CreatePrepareStatement(lvQuery);

                fieldIdx++;
                odbcAccess.SetField(fieldIdx, name);
                fieldIdx++;
                odbcAccess.SetField(fieldIdx, period);
                fieldIdx++;
                odbcAccess.SetField(fieldIdx, groupId);
                fieldIdx++;
                odbcAccess.SetField(fieldIdx, lvNow);
                fieldIdx++;
                odbcAccess.SetField(fieldIdx, externalId);
                fieldIdx++;
                odbcAccess.SetField(fieldIdx, avatarName);
                fieldIdx++;
                odbcAccess.SetField(fieldIdx, avatarUrl);

                // Back-to-queue times are bound social before email, matching the SET list and the
                // column order used by createProfile.
                fieldIdx++;
                odbcAccess.SetField(fieldIdx, ASenable);
                fieldIdx++;
                odbcAccess.SetField(fieldIdx, ASbackToQueueTimeInMinutesForChat);
                fieldIdx++;
                odbcAccess.SetField(fieldIdx, ASbackToQueueTimeInMinutesForSocial);
                fieldIdx++;
                odbcAccess.SetField(fieldIdx, ASbackToQueueTimeInMinutesForEmail);
                fieldIdx++;
                odbcAccess.SetField(fieldIdx, AShistoricalAgeForAgentMatchInDays);

                // There is no rn_chat_password placeholder here; the password travels in the vault
                // columns bound after enableEW4Case.
                fieldIdx++;
                odbcAccess.SetField(fieldIdx, enableRNChat);
                fieldIdx++;
                odbcAccess.SetField(fieldIdx, rn_chat_endpoint);
                fieldIdx++;
                odbcAccess.SetField(fieldIdx, rn_appId);
                fieldIdx++;
                odbcAccess.SetField(fieldIdx, rn_chat_username);

                fieldIdx++;
                odbcAccess.SetField(fieldIdx, outEmail);
                fieldIdx++;
                odbcAccess.SetField(fieldIdx, emailStarvation);
                fieldIdx++;
                odbcAccess.SetField(fieldIdx, chatStarvation);
                fieldIdx++;
                odbcAccess.SetField(fieldIdx, socialStarvation);
                fieldIdx++;
                odbcAccess.SetField(fieldIdx, profileConsolesBaseURL);
                fieldIdx++;
                odbcAccess.SetField(fieldIdx, chatAutoAccept);
                fieldIdx++;
                odbcAccess.SetField(fieldIdx, emailAutoAccept);
                fieldIdx++;
                odbcAccess.SetField(fieldIdx, socialAutoAccept);
                fieldIdx++;
                odbcAccess.SetField(fieldIdx, chatTimeToAccept);
                fieldIdx++;
                odbcAccess.SetField(fieldIdx, emailTimeToAccept);
                fieldIdx++;
                odbcAccess.SetField(fieldIdx, socialTimeToAccept);
                fieldIdx++;
                odbcAccess.SetField(fieldIdx, enableEW4Email);
                fieldIdx++;
                odbcAccess.SetField(fieldIdx, enableEW4Chat);
                fieldIdx++;
                odbcAccess.SetField(fieldIdx, enableEW4Case);
                // The vault binds continue the same counter straight after enableEW4Case.
                for (VaultValue encryptedValue : vaultValues) {
                    fieldIdx++;
                    encryptedValue.addValue(fieldIdx, odbcAccess);
                    fieldIdx++;
                    encryptedValue.addVaultId(fieldIdx, odbcAccess);
                }
                // The id and tenant id are bound last because the WHERE clause follows all the SET
                // parameters.
                fieldIdx++;
                odbcAccess.SetField(fieldIdx, profileId);
                fieldIdx++;
                odbcAccess.SetField(fieldIdx, tenantId);
                // lvResult drives the commit decision in the finally block; a zero count means
                // nothing is committed here, yet the child helpers below still run and write on
                // their own connections.
                lvResult = odbcAccess.InsertUpdate();
                // vccDispositionOnly is written only when non-zero, so passing 0 leaves the stored
                // value unchanged.
                if (vccDispositionOnly != 0) {
                    odbcAccess.CreatePrepareStatement("UPDATE profiles SET vccDispositionOnly = ? WHERE id = ?");
                    odbcAccess.SetField(1, vccDispositionOnly);
                    odbcAccess.SetField(2, profileId);
                    odbcAccess.InsertUpdate();
                }
                // A null media list or rule list keeps the existing rows, while attributes are
                // deleted first in any case, so a null attribute list clears them.
                updateProfileMediaTypes(tenantId, profileId, listOfMediaTypes);
                deleteProfileAttributes(tenantId, profileId);
                createProfileAttributes(tenantId, profileId, listOfAttributes);
                // add rules - array containing list of rulesId
                addProfileRules(tenantId, profileId, listOfRules);
            } catch (Exception e) {
                // An exception after a successful profile UPDATE is logged here, and the finally
                // block still commits because lvResult is already above 0.
                log.exception(e, "EXCEPTION: Database updateProfile", new Object[0]);
            } finally {
                // A commit is attempted only when the profile UPDATE changed at least one row.
                // Otherwise, or after a failed commit, a rollback follows, and auto-commit is
                // restored before the connection is released.
                if (lvResult > 0) {
                    status = odbcAccess.commit();
                }
                if (!status) {
                    odbcAccess.rollback();
                }
                odbcAccess.setAutoCommit(true);
                odbcAccess.Disconnect();
            }
        } catch (Exception e) {
            // Reached for failures before the transaction block, such as Tenants.getTenantId or
            // setAutoCommit, or inside the finally block itself.
            log.exception(e, "EXCEPTION: updateProfile", new Object[0]);
        }

        return status;
    }

    /**
     * Delete Profile
     *
     * @param tenantid
     * @param profileId
     * @return true if successful, false otherwise
     */
    public static boolean deleteProfile(long tenantid, long profileId) {
        // Soft-deletes the profile and hard-deletes its assist, disposition and redaction-rule
        // rows and its email accounts; a negative id or a failed connection gives false.
        log.debug("deleteProfile() Database tenant [%d] profile [%d]", new Object[]{tenantid, profileId});

        if (profileId < 0) {
            return false;
        }
        ODBCAccess odbcAccess = new ODBCAccess();
        if (!odbcAccess.ConnectToContext(RESTAPI.mODBCContext)) {
            return false;
        }
        int lvResult = -1;
        try {
            // A non-zero deletionTime hides the row from every reader that filters on deletionTime
            // = 0.
            Long lvNow = System.currentTimeMillis() / 1000L;
            odbcAccess.CreatePrepareStatement("UPDATE profiles SET deletionTime = ? WHERE id = ? AND tenantId = ?");
            odbcAccess.SetField(1, lvNow);
            odbcAccess.SetField(2, profileId);
            odbcAccess.SetField(3, tenantid);
            // Only this first statement decides the return value; when it matches no row of this
            // tenant, the child rows are left alone. Failures in the child deletes are swallowed
            // by the empty catch below.
            lvResult = odbcAccess.InsertUpdate();
            if (lvResult < 1) {
                return false;
            }
            //Delete profile user assists
            odbcAccess.CreatePrepareStatement("DELETE FROM profileuserassist WHERE profileId = ?");
            odbcAccess.SetField(1, profileId);
            odbcAccess.InsertUpdate();

            //Delete profile dispositions
            odbcAccess.CreatePrepareStatement("DELETE FROM profiledispositions WHERE profileId = ?");
            odbcAccess.SetField(1, profileId);
            odbcAccess.InsertUpdate();

            //Delete from profiles_x_redaction_rules table
            odbcAccess.CreatePrepareStatement("DELETE FROM profiles_x_redaction_rules WHERE profileId = ?");
            odbcAccess.SetField(1, profileId);
            odbcAccess.InsertUpdate();

            //Delete profileEmailAccounts
            ProfileEmailAccountManager.deleteEmailAccountByProfileId(tenantid, profileId);

        } catch (Exception e) {
        } finally {
            odbcAccess.Disconnect();
        }

        if (lvResult < 1) {
            return false;
        }
        return true;
    }

    /**
     * Get profile dispositions information
     *
     * @param profileId
     * @return
     */
    public static JSONArray getProfileDispositions(long profileId) {
        // Returns an empty array when the profile has no dispositions and null when the connection
        // or query fails, so callers must tell the two apart. Ids are read as strings, the same
        // shape the tenant-wide loader in getTenantsProfiles produces.
        LoggerI log = Log4jImp.getInstance();
        log.debug("get  getProfileDispositions profileId [%d] ", new Object[]{profileId});

        ODBCAccess odbcAccess = new ODBCAccess();
        if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext)) {
            try {
                odbcAccess.CreatePrepareStatement("SELECT dispositionId FROM profiledispositions WHERE "
                    + " profileId = ?");
                odbcAccess.SetField(1, profileId);
                ResultSet r = odbcAccess.Select();
                JSONArray lvArrayOfDispositionIds = new JSONArray();
                //Asume array of ids
                while (r.next()) {
                    lvArrayOfDispositionIds.put(r.getString("dispositionId"));
                }
                odbcAccess.Disconnect();
                return lvArrayOfDispositionIds;
            } catch (SQLException e) {
                log.exception(e, "EXCEPTION: get twitteraccounts", new Object[0]);
                odbcAccess.Disconnect();
                return null;
            }
        }
        return null;
    }

    /**
     * Add dispositions to profile
     *
     * @param profileId
     * @param lvArrayOfDispositionIds
     * @return
     */
    public static boolean addProfileDispositions(long profileId, JSONArray lvArrayOfDispositionIds) {
        // A null array is a no-op reported as success. Each id is read with getLong, so a
        // non-numeric entry throws, the empty catch ends the loop and earlier inserts stay. Rows
        // already present are kept, so replacing the set needs deleteProfileDispositions first,
        // and true only means that the connection opened.
        LoggerI log = Log4jImp.getInstance();
        if (lvArrayOfDispositionIds == null) {
            return true;
        }
        log.debug("addProfileDispositions profileId [%d] [%s] ", new Object[]{profileId, lvArrayOfDispositionIds.toString()});

        ODBCAccess odbcAccess = new ODBCAccess();
        if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext)) {
            try {
                Long lvDispositionId = -1L;
                for (int i = 0; i < lvArrayOfDispositionIds.length(); i++) {
                    lvDispositionId = lvArrayOfDispositionIds.getLong(i);
                    log.debug("addProfileDispositions add [%d] [%d] ", new Object[]{profileId, lvDispositionId});
                    odbcAccess.CreatePrepareStatement("INSERT INTO profiledispositions "
                            + "(profileId, dispositionid) VALUES(?,?)");
                    odbcAccess.SetField(1, profileId);
                    odbcAccess.SetField(2, lvDispositionId);
                    odbcAccess.InsertUpdate();
                }
            } catch (Exception e) {
            }
            // Disconnect runs after the loop whether or not an insert failed.
            odbcAccess.Disconnect();
            return true;
        }
        return false;
    }

    /**
     * Delete all dispositions of the profile
     *
     * @param profileId
     * @return
     */
    public static boolean deleteProfileDispositions(long profileId) {
        // Removes every disposition row of the profile; true only means the connection opened,
        // since statement errors are swallowed.
        LoggerI log = Log4jImp.getInstance();
        log.debug("addProfileDispositions profileId [%d] ", new Object[]{profileId});
        ODBCAccess odbcAccess = new ODBCAccess();
        if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext)) {
            try {
                odbcAccess.CreatePrepareStatement("DELETE FROM profiledispositions WHERE profileId = ?");
                odbcAccess.SetField(1, profileId);
                odbcAccess.InsertUpdate();
            } catch (Exception e) {
            }
            odbcAccess.Disconnect();
            return true;
        }
        return false;
    }

    /**
     * Get profileGroupId
     *
     * @param profileId
     * @param tenantId
     * @return
     */
    public static Long getProfileGroupId(Long profileId, Long tenantId) {
        // Returns the groupId of the row with this id, deleted or not; a NULL groupId reads as 0
        // through getLong, and -1 means no row, a failed connection or a query error.
        ODBCAccess odbcAccess = new ODBCAccess();
        if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext)) {
            try {
                odbcAccess.CreatePrepareStatement("SELECT groupId FROM profiles WHERE id = ? ");
                odbcAccess.SetField(1, profileId);
                ResultSet r = odbcAccess.Select();
                if (r.next()) {
                    return r.getLong("groupId");
                }
            } catch (SQLException e) {
                log.exception(e, "EXCEPTION: get groupId", new Object[0]);
            } finally {
                odbcAccess.Disconnect();
            }
        }
        return -1L;
    }

    /**
     * Get profile Id from profile Name
     *
     * @param pName
     * @param tenantId
     * @return
     */
    public static Long getProfileId(String pName, Long tenantId) {
        // Only live profiles match; -1 means none was found or the lookup failed, and with several
        // matching rows the first one returned wins.
        ODBCAccess odbcAccess = new ODBCAccess();
        if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext)) {
            try {
                odbcAccess.CreatePrepareStatement("SELECT id FROM profiles WHERE"
                        + " tenantId = ? AND name = ? AND deletiontime = 0  ");
                odbcAccess.SetField(1, tenantId);
                odbcAccess.SetField(2, pName);
                ResultSet r = odbcAccess.Select();
                if (r.next()) {
                    return r.getLong("id");
                }
            } catch (SQLException e) {
                log.exception(e, "EXCEPTION: getProfileId", new Object[0]);
            } finally {
                odbcAccess.Disconnect();
            }
        }
        return -1L;
    }

    /**
     * Get profile ID from profile name or God forbiden by external Id
     *
     * @param pName
     * @param tenantId
     * @return
     */
    public static List<Long> getProfileIdFromNameOrExternalId(String pName, Long tenantId) {
        // The same string is bound to both name and externalId, so a value that is one profile's
        // name and another's externalId returns both ids. Deleted profiles are included, an empty
        // list means no match, and null means the connection or query failed.
        ODBCAccess odbcAccess = new ODBCAccess();
        if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext)) {
            try {
                odbcAccess.CreatePrepareStatement("SELECT id FROM profiles WHERE"
                        + " tenantId = ? AND (name = ?  OR externalId = ?)");
                odbcAccess.SetField(1, tenantId);
                odbcAccess.SetField(2, pName);
                odbcAccess.SetField(3, pName);
                ResultSet r = odbcAccess.Select();
                List<Long> listOfProfiles = new LinkedList<>();
                while (r.next()) {
                    listOfProfiles.add(r.getLong("id"));
                }
                return listOfProfiles;
            } catch (SQLException e) {
                log.exception(e, "EXCEPTION: getProfileIdFromNameOrExternalId", new Object[0]);
            } finally {
                odbcAccess.Disconnect();
            }
        }
        return null;
    }

    /**
     * Groups the profile's listener/media rows into one Listener per listenerId and serializes
     * each; the array order follows HashMap iteration, not row order. An empty array comes back
     * for no rows and on failure, and both ids must be non-null for the log call.
     */
    public static JSONArray getProfileMediaTypes(Long tenantId, Long profileId) {
        log.debug("tenantId[%s] getProfileMediaTypes() profile [%s]", new Object[]{tenantId.toString(), profileId.toString()});
        JSONArray lvArrayOfUsers = new JSONArray();
        ODBCAccess odbcAccess = new ODBCAccess();
        if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext)) {
            try {
                Map<Integer, Listener> mapOfListeners = new HashMap<>();
                odbcAccess.CreatePrepareStatement("SELECT listenerId ,mediaTypeId, isActive FROM profileslistenersmedia "
                    + " WHERE tenantId = ? and profileId = ?");
                odbcAccess.SetField(1, tenantId);
                odbcAccess.SetField(2, profileId);
                ResultSet r = odbcAccess.Select();
                while (r.next()) {
                    handleProfileMedia(r, profileId, mapOfListeners);
                }

                // Each Listener carries only its id and the media entries added by
                // handleProfileMedia, because this query reads ids and flags only.
                for (Map.Entry<Integer, Listener> entry : mapOfListeners.entrySet()) {
                    lvArrayOfUsers.put(entry.getValue().toJSON());
                }
            } catch (SQLException e) {
                log.exception(e, "EXCEPTION: getProfileMediaTypes", new Object[0]);
            } finally {
                odbcAccess.Disconnect();
            }
        }
        return lvArrayOfUsers;
    }

    /**
     * Tenant-wide form of getProfileMediaTypes: one query whose rows are split by profileId into
     * per-profile listener maps, each then serialized into that profile's array. Profiles without
     * rows get no key, and a SQLException leaves the result empty because it is filled only after
     * all rows are read.
     */
    public static Map<Long, JSONArray> getTenantProfilesMediaTypes(Long tenantId) {
        log.debug("getTenantProfilesMediaTypes tenantId[%s]", new Object[]{tenantId.toString()});
        Map<Long, JSONArray> res = new HashMap<>();
        ODBCAccess odbcAccess = new ODBCAccess();
        if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext)) {
            try {
                Map<Long, Map<Integer, Listener>> profilesMapOfListeners = new HashMap<>();
                odbcAccess.CreatePrepareStatement("SELECT profileId, listenerId ,mediaTypeId, isActive FROM profileslistenersmedia"
                    + " WHERE tenantId = ?");
                odbcAccess.SetField(1, tenantId);
                ResultSet r = odbcAccess.Select();
                while (r.next()) {
                    Long profileId = r.getLong("profileId");
                    Map<Integer, Listener> mapOfListeners = profilesMapOfListeners.computeIfAbsent(profileId, k -> new HashMap<>());
                    handleProfileMedia(r, profileId, mapOfListeners);
                }

                for (Map.Entry<Long, Map<Integer, Listener>> profileEntry : profilesMapOfListeners.entrySet()) {
                    JSONArray lvArrayOfUsers = new JSONArray();
                    for (Map.Entry<Integer, Listener> entry : profileEntry.getValue().entrySet()) {
                        lvArrayOfUsers.put(entry.getValue().toJSON());
                    }
                    res.put(profileEntry.getKey(), lvArrayOfUsers);
                }
            } catch (SQLException e) {
                log.exception(e, "EXCEPTION: getProfileMediaTypes", new Object[0]);
            } finally {
                odbcAccess.Disconnect();
            }
        }
        return res;
    }

    /**
     * Adds one row's media entry to the listener it belongs to, creating the Listener with empty
     * strings for its other two fields on first sight. Example: rows (listener 1, media 1000), (1,
     * 1010) and (2, 2000) produce two Listener objects, the first holding two ProfileActiveMedia
     * entries and the second one.
     */
    private static void handleProfileMedia(ResultSet r, Long profileId, Map<Integer, Listener> mapOfListeners) throws SQLException {
        ProfileActiveMedia lvProfileMedia = new ProfileActiveMedia(profileId, r.getInt("listenerId"), r.getInt("mediaTypeId"), r.getInt("isActive"));
        // Find the listener object
        Integer listenerId = r.getInt("listenerId");
        Listener lvListener = mapOfListeners.computeIfAbsent(listenerId, k -> new Listener(listenerId, "", ""));
        lvListener.addProfileActiveMedia(lvProfileMedia);
    }

    /**
     * Replaces the profile's listener/media rows: a null list leaves them untouched, while an
     * empty list deletes them all. The delete runs first, then one insert per ProfileActiveMedia
     * in list order; an exception stops the loop and is logged, leaving whatever was written so
     * far.
     */
    public static void updateProfileMediaTypes(Long tenantId, Long profileId, List<ProfileActiveMedia> listOfMediaTypes) {
        log.debug("tenantId[%s] updateProfileMediaTypes() profile [%s]", new Object[]{tenantId.toString(), profileId.toString()});
        if (listOfMediaTypes == null) {
            log.debug("No mediatypes to insert", new Object[0]);
            return;
        }
        ODBCAccess odbcAccess = new ODBCAccess();
        if (!odbcAccess.ConnectToContext(RESTAPI.mODBCContext)) {
            return;
        }
        try {
            //Delete the entries
            odbcAccess.CreatePrepareStatement("DELETE FROM profileslistenersmedia "
                    + " WHERE tenantId = ? and profileId = ?");
            odbcAccess.SetField(1, tenantId);
            odbcAccess.SetField(2, profileId);
            odbcAccess.InsertUpdate();
            for (ProfileActiveMedia profileMedia : listOfMediaTypes) {
                odbcAccess.CreatePrepareStatement("INSERT INTO profileslistenersmedia "
                        + "(tenantId,profileId,listenerId,mediaTypeId,isActive) "
                        + "VALUES (?,?,?,?,?) ");
                odbcAccess.SetField(1, tenantId);
                odbcAccess.SetField(2, profileId);
                odbcAccess.SetField(3, profileMedia.getListenerId());
                odbcAccess.SetField(4, profileMedia.getMediaTypeId());
                odbcAccess.SetField(5, profileMedia.getIsActive());
                odbcAccess.InsertUpdate();
            }
        } catch (Exception e) {
            log.exception(e, "EXCEPTION: updateProfileMediaTypes", new Object[0]);
        } finally {
            odbcAccess.Disconnect();
        }
    }

    /**
     * Deletes every attribute link of the profile; updateProfile calls it directly and
     * createProfileAttributes calls it at its start.
     */
    public static void deleteProfileAttributes(Long tenantId, Long profileId) {
        log.debug("tenantId[%s] deleteProfileAttributes() profile [%s]", new Object[]{tenantId.toString(), profileId.toString()});
        ODBCAccess odbcAccess = new ODBCAccess();
        if (!odbcAccess.ConnectToContext(RESTAPI.mODBCContext)) {
            return;
        }
        try {
            //Delete the entries
            odbcAccess.CreatePrepareStatement("DELETE FROM profilesattributes "
                    + " WHERE tenantId = ? and profileId = ?");
            odbcAccess.SetField(1, tenantId);
            odbcAccess.SetField(2, profileId);
            odbcAccess.InsertUpdate();
        } catch (Exception e) {
            log.exception(e, "EXCEPTION: updateProfileMediaTypes", new Object[0]);
        } finally {
            odbcAccess.Disconnect();
        }
    }

    /**
     * A null array keeps the current rule links; any other array replaces them, so an empty array
     * clears them all. The old links are removed through deleteProfileRules on a separate
     * connection, each entry is then inserted as a string rule id, and an exception stops the
     * inserts after logging.
     */
    public static void addProfileRules(Long tenantId, Long profileId, JSONArray listOfRules) {
        log.debug("tenantId[%s] addProfileRules() profile [%s]", new Object[]{tenantId.toString(), profileId.toString()});
        if(listOfRules == null) {
            return;
        }
        log.debug("rules[%s]", new Object[]{listOfRules.toString()});
        ODBCAccess odbcAccess = new ODBCAccess();
        if (!odbcAccess.ConnectToContext(RESTAPI.mODBCContext)) {
            return;
        }
        log.debug("delete profile rules", new Object[0]);
        //delete rules - as listOfRules contains ALL list of rules related to the profile
        deleteProfileRules(tenantId, profileId);
        log.debug("insert profile rules", new Object[0]);
        try {
            // A duplicate entry in the array is inserted again as its own row unless the table
            // rejects it.
            for (int j = 0; j < listOfRules.length(); j++ ) {      
                    String ruleId = listOfRules.getString(j);                    
                    odbcAccess.CreatePrepareStatement("INSERT INTO profiles_x_redaction_rules "
                        + "(tenantId, profileId, ruleId) "
                        + "VALUES (?,?,?) ");
                    odbcAccess.SetField(1, tenantId);
                    odbcAccess.SetField(2, profileId);
                    odbcAccess.SetField(3, ruleId);
                    odbcAccess.InsertUpdate();
            }
        } catch (Exception e) {
            log.exception(e, "EXCEPTION: addProfileRules", new Object[0]);
        } finally {
            odbcAccess.Disconnect();
        }
    }

    /**
     * Removes every redaction-rule link of the profile within the tenant; failures are only
     * logged.
     */
    public static void deleteProfileRules (long tenantId, long profileId) {
        log.debug("tenantId[%s] deleteProfileRules() profile [%s]", new Object[]{tenantId, profileId});
        ODBCAccess odbcAccess = new ODBCAccess();
        if (!odbcAccess.ConnectToContext(RESTAPI.mODBCContext)) {
            return;
        }
        try {
            odbcAccess.CreatePrepareStatement("DELETE FROM profiles_x_redaction_rules WHERE tenantid = ? AND profileId = ? ");
            odbcAccess.SetField(1, tenantId);
            odbcAccess.SetField(2, profileId);
            odbcAccess.InsertUpdate();
        } catch (Exception e) {
            log.exception(e, "EXCEPTION: deleteProfileRules", new Object[0]);
        } finally {
            odbcAccess.Disconnect();
        }
    }

    /**
     * Because the delete happens before the null check, passing null clears the profile's
     * attributes instead of keeping them, which differs from the null handling of media types and
     * rules. Entries are inserted one by one as string attribute ids, and an exception stops the
     * loop after logging.
     */
    public static void createProfileAttributes(Long tenantId, Long profileId, JSONArray listOfAttributes) {
        log.debug("tenantId[%s] updateProfileAttributes() profile [%s]", new Object[]{tenantId.toString(), profileId.toString()});

        //Always delete. We need to know the Operation (Update Profile)
        deleteProfileAttributes(tenantId, profileId);

        if (listOfAttributes == null) {
            return;
        }

        ODBCAccess odbcAccess = new ODBCAccess();
        if (!odbcAccess.ConnectToContext(RESTAPI.mODBCContext)) {
            return;
        }
        try {
            for (int j = 0; j < listOfAttributes.length(); j++ ) {
                    String attributeId = listOfAttributes.getString(j);
                    odbcAccess.CreatePrepareStatement("INSERT INTO profilesattributes "
                            + "(tenantId,profileId,attributeId) "
                            + "VALUES (?,?,?) ");
                    odbcAccess.SetField(1, tenantId);
                    odbcAccess.SetField(2, profileId);
                    odbcAccess.SetField(3, attributeId);
                    odbcAccess.InsertUpdate();
            }
        } catch (Exception e) {
            log.exception(e, "EXCEPTION: updateProfileAttributes", new Object[0]);
        } finally {
            odbcAccess.Disconnect();
        }
    }

    /**
     * Links every system rule returned by DataProtectionCommon.getSystemRules to the profile. It
     * does not remove existing links first, and in this class it is called only right after a
     * profile row has been inserted.
     */
    public static void setDefaultRedactionRules(Long tenantId, Long profileId) {
        log.debug("tenantId[%s] setDefaultRedactionRules() profile [%s]", new Object[]{tenantId.toString(), profileId.toString()});
        ODBCAccess odbcAccess = new ODBCAccess();
        if (!odbcAccess.ConnectToContext(RESTAPI.mODBCContext)) {
            return;
        }
        //get default rules id's
        DataProtectionCommon  dataProtectionCommon = new DataProtectionCommon();
        // The connection is opened before the rules are fetched and released early when the list
        // is empty.
        ArrayList<DataProtectionRuleInfo> ruleList = dataProtectionCommon.getSystemRules ();
        if ( ruleList.isEmpty() ) {
            odbcAccess.Disconnect();
            return;
        }
        try {
            long ruleId = -1;
            DataProtectionRuleInfo r;
            for (int j = 0; j < ruleList.size(); j++ ) {
                log.debug("adding Global rules", new Object[0]);
                r = ruleList.get(j);
                ruleId = r.getId();
                odbcAccess.CreatePrepareStatement("INSERT INTO profiles_x_redaction_rules "
                        + "(tenantId, profileId, ruleId) "
                        + "VALUES (?,?,?) ");
                odbcAccess.SetField(1, tenantId);
                odbcAccess.SetField(2, profileId);
                odbcAccess.SetField(3, ruleId);
                odbcAccess.InsertUpdate();
            }
        } catch (Exception e) {
            log.exception(e, "EXCEPTION: updateProfileAttributes", new Object[0]);
        } finally {
            odbcAccess.Disconnect();
        }
    }

    /**
     * Create a Five9 profile
     *
     * @param name
     * @param tenantId
     * @param five9ProfileId
     * @param five9partitionId
     * @param five9domainId
     * @return the profileId. In case of error -1
     */
    public static Long createFive9Profile(String name, Long tenantId,
            Long five9ProfileId, Long five9partitionId, Long five9domainId) {
        // Upserts a profile keyed by the partition, domain and external profile id among live
        // rows. A match has its name, modificationTime, partition and domain updated and its
        // existing id returned; otherwise a new row gets default media types, no attributes and
        // the default redaction rules. The existence check does not include tenantId, so a match
        // is found whichever tenant owns that row, and -1 means a missing name or tenant, a failed
        // connection, no inserted row or an exception.
        int lvResult = -2;
        log.debug("", new Object[0]);
        log.debug("---------------------------------------", new Object[0]);
        log.debug("createFive9Profile() Database", new Object[0]);

        if (name == null || tenantId == -1L) {
            log.debug("ERROR: createProfile() Name and tenantId are mandatory", new Object[0]);
            return -1L;
        }
        try {
            ODBCAccess odbcAccess = new ODBCAccess();
            if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext)) {
                try {
                    Long lvNow = System.currentTimeMillis() / 1000L;
                    // lvNow serves as modificationTime on the update path and as creationtime on
                    // the insert path.
                    String lvCheckQuery = "SELECT id FROM profiles"
                        + " WHERE five9partitionId = ? AND five9domainId = ? AND five9ProfileId = ?"
                        + " AND deletionTime = 0";
                    odbcAccess.CreatePrepareStatement(lvCheckQuery);
                    odbcAccess.SetField(1, five9partitionId);
                    odbcAccess.SetField(2, five9domainId);
                    odbcAccess.SetField(3, five9ProfileId);
                    ResultSet r = odbcAccess.Select();
                    Long profileId;
                    if (r.next()) {
                        log.debug("  UPDATE ", new Object[0]);
                        profileId = (long) r.getInt("id");
                        log.debug("  UPDATE [Profile %s] : info [%s] [%s] [%s] [%s] ", new Object[]{profileId, name, lvNow, five9partitionId, five9domainId});
                        String lvQuery = "UPDATE profiles SET name = ?, modificationTime = ?,"
                                + " five9partitionId = ?, five9domainid = ? WHERE id  = ?;";

                        odbcAccess.CreatePrepareStatement(lvQuery);
                        odbcAccess.SetField(1, name);
                        odbcAccess.SetField(2, lvNow);
                        odbcAccess.SetField(3, five9partitionId);
                        odbcAccess.SetField(4, five9domainId);
                        odbcAccess.SetField(5, profileId);
                        lvResult = odbcAccess.InsertUpdate();
                        // The existing id is returned whatever the UPDATE count was, and its child
                        // rows are left as they are.
                        return profileId;
                    }

                    log.debug("  INSERT ", new Object[0]);
                    // Utilities.dbUpdate takes the statement and the six values for its
                    // placeholders in order, and its count decides whether the insert counts as
                    // done.
                    lvResult = Utilities.dbUpdate(
                        odbcAccess,
                        "INSERT INTO profiles(tenantId, name, creationtime, five9partitionid, five9domainid, five9ProfileId) VALUES(?, ?, ?, ?, ?, ?)",
                        tenantId, name, lvNow, five9partitionId, five9domainId, five9ProfileId
                    );
                    if (lvResult >= 1) {
                        // The generated id is read right after the INSERT through the same
                        // connection.
                        profileId = Utilities.getLastInsertId(odbcAccess);
                        //Media Types!
                        List<ProfileActiveMedia> listOfMediaTypes = new ArrayList<>();
                        // Every profile created here starts with three media type rows on listener
                        // 1, all with isActive 0.
                        listOfMediaTypes.add(new ProfileActiveMedia(profileId, 1, 1000, 0));
                        listOfMediaTypes.add(new ProfileActiveMedia(profileId, 1, 1010, 0));
                        listOfMediaTypes.add(new ProfileActiveMedia(profileId, 1, 2000, 0));

                        //Create the profile media types
                        updateProfileMediaTypes(tenantId, profileId, listOfMediaTypes);
                        //Create the attributes
                        createProfileAttributes(tenantId, profileId, null);
                        //Set default rules
                        setDefaultRedactionRules(tenantId, profileId);

                        return profileId;
                    } else {
                        return -1L;
                    }
                } catch (Exception e) {
                    log.exception(e, "EXCEPTION: createProfile Database", new Object[0]);
                } finally {
                    odbcAccess.Disconnect();
                }
            }
        } catch (Exception e) {
            log.exception(e, "Exception - Profiles.createProfile()", new Object[0]);
        }
        // Reached after an exception, or when the connection could not be opened.
        return -1L;
    }

    /**
     * Create a Five9 profile with an unused id
     *
     * @param name
     * @param tenantId
     * @param five9ProfileId
     * @param five9partitionId
     * @param five9domainId
     * @return the profileId. In case of error -1
     */
    public static Long createFive9ProfileWithUnusedId(String name, Long tenantId,
            Long five9ProfileId, Long five9partitionId, Long five9domainId) {
        int lvResult = -2;
        log.debug("", new Object[0]);
        log.debug("---------------------------------------", new Object[0]);
        log.debug("createFive9ProfileWithUnusedId() Database", new Object[0]);
        // Stays -1 when the insert succeeds but the follow-up lookup finds no live row with the
        // external triple.
        Long lvProfileId = -1L;

        if (name == null || tenantId == -1L) {
            log.debug("ERROR: createFive9ProfileWithUnusedId() Name and tenantId are mandatory", new Object[0]);
            return lvProfileId;
        }

        try {
            ODBCAccess odbcAccess = new ODBCAccess();
            if ( ! odbcAccess.ConnectToContext(RESTAPI.mODBCContext)) {
                return -1L;
            }
            try {
                log.debug("  INSERT ", new Object[0]);
                Long lvNow = System.currentTimeMillis() / 1000L;
                // The id comes from the subquery: the smallest p1.id whose successor is not taken,
                // plus one. For ids 1, 2, 3 and 5 it checks 1→2 taken, 2→3 taken, 3→4 free and
                // uses 4; for ids 1, 2, 3 it uses 4. Ids below the current minimum are never
                // chosen, and the search covers the ids of every tenant.
                String lvQuery = "INSERT INTO profiles (tenantId, name, creationtime, "
                        + "five9partitionid, five9domainid, five9ProfileId, id, vccDispositionOnly )  "
                        + "VALUES (?,?,?,?,?,?,"
                        + "(SELECT p1.id+1 AS Unused "
                        + "FROM profiles AS p1 "
                        + "LEFT JOIN profiles AS p2 ON p1.id+1 = p2.id "
                        + "WHERE p2.id IS NULL "
                        + "ORDER BY p1.id LIMIT 1)"
                        + ",0)";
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

                // The new id is found again by the external triple among live rows instead of with
                // getLastInsertId; if several live rows share that triple, the first one returned
                // is used.
                String lvCheckQuery = "SELECT id FROM profiles"
                    + " WHERE five9partitionId = ? AND five9domainId = ? AND five9ProfileId = ?"
                    + " AND deletionTime = 0";
                odbcAccess.CreatePrepareStatement(lvCheckQuery);
                odbcAccess.SetField(1, five9partitionId);
                odbcAccess.SetField(2, five9domainId);
                odbcAccess.SetField(3, five9ProfileId);
                ResultSet r = odbcAccess.Select();
                if (r.next()) {
                    lvProfileId = r.getLong("id");
                    //Media Types!
                    List<ProfileActiveMedia> listOfMediaTypes = new ArrayList<>();
                    listOfMediaTypes.add(new ProfileActiveMedia(lvProfileId, 1, 1000, 0));
                    listOfMediaTypes.add(new ProfileActiveMedia(lvProfileId, 1, 1010, 0));
                    listOfMediaTypes.add(new ProfileActiveMedia(lvProfileId, 1, 2000, 0));
                    //Create the profile media types
                    updateProfileMediaTypes(tenantId, lvProfileId, listOfMediaTypes);
                    //Create the attributes
                    createProfileAttributes(tenantId, lvProfileId, null);
                    //Set default rules
                    setDefaultRedactionRules(tenantId, lvProfileId);
                }
                return lvProfileId;
            } catch (Exception e) {
                log.exception(e, "EXCEPTION: createFive9ProfileWithUnusedId Database", new Object[0]);
            } finally {
                odbcAccess.Disconnect();
            }
        } catch (Exception e) {
            log.exception(e, "Exception - Profiles.createFive9ProfileWithUnusedId()", new Object[0]);
        }
        return -1L;
    }
    /**
     * Delete an Five9 profile
     *
     * @param five9profileId
     * @param tenantid
     * @return true if succes false if not
     */
    public static boolean deleteFive9Profile(long five9profileId, long tenantid) {
        // Soft-deletes every row of the tenant with this external profile id and deletes the email
        // accounts of the internal profile found for it. Unlike deleteProfile, assist, disposition
        // and rule rows are kept, and the result depends only on the UPDATE count.
        log.debug("deleteProfileFive9() Database five9profileID [%d]", new Object[]{five9profileId});
        log.debug("  TenantId [%d]", new Object[]{tenantid});
        log.debug("  Five9ProfileId [%d]", new Object[]{five9profileId});
        ODBCAccess odbcAccess = new ODBCAccess();
        if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext)) {
            int lvResult = -1;
            try {
                Long lvNow = System.currentTimeMillis() / 1000L;
                odbcAccess.CreatePrepareStatement("UPDATE profiles SET deletionTime = ? WHERE five9profileId = ? AND tenantId = ?");
                odbcAccess.SetField(1, lvNow);
                odbcAccess.SetField(2, five9profileId);
                odbcAccess.SetField(3, tenantid);

                lvResult = odbcAccess.InsertUpdate();
                // getProfileIdFromVCCid ignores deletionTime, so it still finds the row marked
                // deleted just above; it opens its own connection and returns -1 when nothing
                // matches.
                long sccProfileId = getProfileIdFromVCCid(five9profileId, tenantid);
                //Delete profileEmailAccounts
                ProfileEmailAccountManager.deleteEmailAccountByProfileId(tenantid, sccProfileId);

            } catch (Exception e) {
                log.exception(e, e.getMessage(), new Object[0]);
                
            } finally {
                odbcAccess.Disconnect();
                
            }
            return lvResult >= 1;
        }
        return false;
    }

    /**
     * Get the profile survey
     *
     * @return
     */
    public static ProfileSurvey getProfileSurvey(Long tenantId, Long profileId) {
        // Finds the live survey by profileId alone; tenantId is only copied into the result and
        // logged. null means no live survey, a failed connection or a query error, and both ids
        // must be non-null for the log call.
        log.debug("getProfileSurvey [%s] [%s]", new Object[]{tenantId.toString(), profileId.toString()});
        ODBCAccess odbcAccess = new ODBCAccess();
        if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext)) {
            try {
                odbcAccess.CreatePrepareStatement("SELECT templateId,templateQuestion,templateThankyouMessage,"
                        + "enableSurvey FROM profilesurvey "
                        + "WHERE profileId = ? and deletionTime = 0");
                odbcAccess.SetField(1, profileId);
                ResultSet r = odbcAccess.Select();
                if (r.next()) {
                    ProfileSurvey survey = new ProfileSurvey(
                            tenantId, profileId,
                            r.getInt("templateId"),
                            r.getString("templateQuestion"),
                            r.getString("templateThankyouMessage"),
                            r.getInt("enableSurvey"));
                    log.debug("getProfileSurvey [%s] [%s] FOUND SURVEY", new Object[]{tenantId.toString(), profileId.toString()});
                    return survey;
                } else {
                    log.debug("getProfileSurvey [%s] [%s] NO SURVEY FOUND", new Object[]{tenantId.toString(), profileId.toString()});
                    return null;
                }

            } catch (SQLException e) {
                log.exception(e, "EXCEPTION: getProfileSurvey", new Object[0]);
            } finally {
                odbcAccess.Disconnect();
            }
        }
        return null;
    }

    /**
     * Get profile surveys for tenant
     *
     * @param tenantId
     * @return
     */
    public static HashMap<Long, ProfileSurvey> getProfileSurveysForTenant(Long tenantId) {
        // One query for all live surveys of the tenant, keyed by profileId; an empty map comes
        // back when the connection or query fails.
        log.debug("getProfileSurvey tenant[%s]", new Object[]{tenantId.toString()});
        HashMap<Long, ProfileSurvey> lvProfileSurveys = new HashMap<>();
        ODBCAccess odbcAccess = new ODBCAccess();
        if (!odbcAccess.ConnectToContext(RESTAPI.mODBCContext)) {
            return lvProfileSurveys;
        }
        try {
            odbcAccess.CreatePrepareStatement("SELECT * FROM profilesurvey WHERE tenantId = ? AND deletionTime = 0");
            odbcAccess.SetField(1, tenantId);
            ResultSet r = odbcAccess.Select();
            ProfileSurvey survey = null;
            while (r.next()) {
                survey = new ProfileSurvey(
                        tenantId,
                        r.getLong("profileId"),
                        r.getInt("templateId"),
                        r.getString("templateQuestion"),
                        r.getString("templateThankyouMessage"),
                        r.getInt("enableSurvey"));
                // If a profile had several live survey rows, the last one read replaces the
                // earlier ones in the map.
                lvProfileSurveys.put(r.getLong("profileId"), survey);
            }

        } catch (SQLException e) {
            log.exception(e, "EXCEPTION: getProfileSurveysForTenant", new Object[0]);
        } finally {
            odbcAccess.Disconnect();
        }
        return lvProfileSurveys;
    }

    /**
     * Save profile survey for the first time
     *
     * @param profileSurvey
     * @return
     */
    public static boolean saveProfileSurvey(ProfileSurvey profileSurvey) {
        // Inserts a survey row with creationTime now and 0 for modificationTime and deletionTime,
        // so it reads as live. It does not check for an existing row; updateProfileSurvey calls it
        // only when its UPDATE touched none. false means no row was inserted, the connection
        // failed or an exception occurred.
        ODBCAccess odbcAccess = new ODBCAccess();
        if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext)) {
            try {
                odbcAccess.CreatePrepareStatement("INSERT INTO  profilesurvey "
                        + "(id,tenantId, profileId,templateId,templateQuestion,templateThankyouMessage,"
                        + "enableSurvey,creationTime,modificationTime,deletionTime) "
                        + " VALUES (?,?,?,?,?,?,?,?,?,?)");
                // The primary key is a random UUID string generated on each call.
                odbcAccess.SetField(1, UUID.randomUUID().toString());
                odbcAccess.SetField(2, profileSurvey.getTenantId());
                odbcAccess.SetField(3, profileSurvey.getProfileId());
                odbcAccess.SetField(4, profileSurvey.getTemplateId());
                odbcAccess.SetField(5, profileSurvey.getTemplateQuestion());
                odbcAccess.SetField(6, profileSurvey.getTemplateThankyouMessage());
                odbcAccess.SetField(7, profileSurvey.getEnableSurvey());
                odbcAccess.SetField(8, System.currentTimeMillis() / 1000L);
                odbcAccess.SetField(9, 0);
                odbcAccess.SetField(10, 0);
                int lvResult = odbcAccess.InsertUpdate();
                if (lvResult <= 0) {
                    return false;
                }
                return true;

            } catch (Exception e) {
                log.exception(e, "EXCEPTION: saveProfileSurvey", new Object[0]);
            } finally {
                odbcAccess.Disconnect();
            }
        }
        return false;
    }

    /**
     * Update Profile Survey
     *
     * @param profileSurvey
     * @return
     */
    public static boolean updateProfileSurvey(ProfileSurvey profileSurvey) {

        // Updates every survey row of the profile matched by profileId, with no deletionTime
        // condition, and falls back to inserting one when none matched.
        ODBCAccess odbcAccess = new ODBCAccess();
        if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext)) {
            try {

                odbcAccess.CreatePrepareStatement("UPDATE profilesurvey set templateId = ?,"
                        + "templateQuestion = ?,templateThankyouMessage = ?,"
                        + "enableSurvey = ?,modificationTime = ?  WHERE profileId = ? ");

                odbcAccess.SetField(1, profileSurvey.getTemplateId());
                odbcAccess.SetField(2, profileSurvey.getTemplateQuestion());
                odbcAccess.SetField(3, profileSurvey.getTemplateThankyouMessage());
                odbcAccess.SetField(4, profileSurvey.getEnableSurvey());
                odbcAccess.SetField(5, System.currentTimeMillis() / 1000L);
                odbcAccess.SetField(6, profileSurvey.getProfileId());

                // The fallback runs on its own connection while this one is still open, and its
                // result becomes this method's result.
                int lvResult = odbcAccess.InsertUpdate();
                if (lvResult > 0) {
                    return true;
                }
                //There is nothing to update try to create the register
                return saveProfileSurvey(profileSurvey);

            } catch (Exception e) {
                log.exception(e, "EXCEPTION: updateProfileSurvey", new Object[0]);
            } finally {
                odbcAccess.Disconnect();
            }
        }
        return false;
    }

    /**
     * Get profile chat
     *
     * @param tenantId
     * @param profileId
     * @return
     */
    public static ProfileChat getProfileChat(Long tenantId, Long profileId) {

        // Reads one chat profile together with two opt-out rows, the profile's own row matched on
        // profile_id and the global row with profile_id 0 and tenant_id 0, merged per column by
        // COALESCE so that the profile's own values win.
        ODBCAccess odbcAccess = new ODBCAccess();
        ProfileChat profileChat = null;
        if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext)) {
            try {
                odbcAccess.CreatePrepareStatement(
                    "SELECT  waitMessage,welcomeMessage,chatbotTimeoutMessage,terminateMessage,transferMessage,dynamicWaitMessage,"
                        + " noServiceMessage,enableProactiveChat, consecutivePagesOnly, "
                        + "chatOfferCondition, proactiveChatQuestion, proactiveChatTimeSpent, "
                        + "proactiveChatHoverDuration, proactiveChatNumberOfPages, "
                        + "proactiveChatOfferTimeout, proactiveChatNumberOfOffer, "
                        + "proactiveEstimatedWaitTime,enableChatRequeue,chatRequeueIdleTime,"
                        + "sendChatToCustomer, enableCustomerRequestChatTranscript, "
                        + "sendChatEmailAddresses, enablePreviewChat, previewContactEditAllowed, "
                        + "previewAutoAccept, previewAutoEngage, autoEngageMessage, "
                        + "emailRequired, enableComfortMessage, comfortMessage, "
                        + "comfortMessageTimeOut, enableAutoClose, customerIdleTimeout, "
                        + "autoCloseWarnMessage, autoCloseMessage, enableChatBot, enable_sms, "
                        + "  COALESCE(sms.sms_optout_instruction, smsfallback.sms_optout_instruction ) as "
                        + " sms_optout_instruction, COALESCE(sms.sms_optout_keyword, "
                        +   "smsfallback.sms_optout_keyword) as sms_optout_keyword, "
                        + " COALESCE(sms.sms_optout_instruction_frequency, "
                        +   "smsfallback.sms_optout_instruction_frequency) as sms_optout_instruction_frequency "
                        + " FROM chatprofiles "
                        + " LEFT JOIN chatsmsoptoutoptions sms on sms.profile_id = chatprofiles.id "
                        + " LEFT JOIN chatsmsoptoutoptions smsfallback on smsfallback.profile_id = 0 and smsfallback.tenant_id = 0 "
                        + " WHERE chatprofiles.id = ? ");

                odbcAccess.SetField(1, profileId);
                ResultSet r = odbcAccess.Select();
                if (r.next()) {
                    // Arguments are positional and must follow the ProfileChat constructor, which
                    // starts with welcomeMessage and then waitMessage, unlike the SELECT list;
                    // each value is read by column name, so the SELECT order itself does not
                    // matter.
                    profileChat = new ProfileChat(
                            r.getString("welcomeMessage"),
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
                            r.getString("sms_optout_instruction"),
                            r.getString("sms_optout_keyword"),
                            r.getInt("sms_optout_instruction_frequency")
                    );
                } else {
                    // A profile with no chatprofiles row gets the built-in defaults, not null.
                    profileChat = createDefaultChatProfile();
                }

            } catch (SQLException e) {
                log.exception(e, "EXCEPTION: getProfileChat", new Object[0]);
            } finally {
                odbcAccess.Disconnect();
            }
        }
        // null here means the connection failed or the query threw; a missing row was already
        // replaced by defaults.
        if (profileChat == null) {
            return null;
        }

        // Only enable_sms equal to 1 triggers the cloud read; if the campaign lookup fails, the
        // method returns null and the chat settings read above are discarded.
        if(profileChat.getSmsEnabled() == 1) {
            // Overwrite the retrieved values with what's stored in the cloud.  DB values only used for fallback.
            Five9CampaignTenant five9CampaignTenant = getFive9CampaignAndTenant(profileId);

            if (five9CampaignTenant == null) {
                log.error("Five9 Campaign and Tenant lookup failed for profileId [%s]", new Object[]{profileId});
                return null;
            }
            // A null answer from the cloud keeps the database values.
            OptOutSettings smsOptOutData = OptOutSettingsApiHelper.getOptOutSettingsCloud(five9CampaignTenant);

            if (smsOptOutData == null) {
                return profileChat;
            }

            // The cloud frequency is converted back to the integer form that the database and
            // ProfileChat use.
            profileChat.setSmsOptoutFrequency(smsOptOutData.getAutoOptOut().getIntVal());
            profileChat.setSmsOptoutInstruction(smsOptOutData.getOptOutPhrase());
            profileChat.setSmsOptoutKeyword(smsOptOutData.getStopKeyword());
        }

        return profileChat;
    }

    /**
     * Get profiles chat for each for the tenant
     *
     * @param tenantId
     * @return
     */
    public static HashMap<Long, ProfileChat> getProfilesChatForTenant(Long tenantId) {
        // Builds a map of chat profiles keyed by chatprofiles.id, which saveProfileChat sets to
        // the profile id. Here the profile-specific opt-out join also matches the tenant, and no
        // cloud lookup is made, so SMS settings come from the database alone.
        HashMap<Long, ProfileChat> lvProfiles = new HashMap<>();

        ODBCAccess odbcAccess = new ODBCAccess();
        if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext)) {
            try {
                ProfileChat profileChat = null;
                profileChat = createDefaultChatProfile();
                // The default is stored before the query, so the map carries it even when the
                // query fails; the map is empty only when the connection cannot be opened.
                lvProfiles.put(-1L, profileChat);
                odbcAccess.CreatePrepareStatement("SELECT chatprofiles.* ,"
                        + " COALESCE(sms.sms_optout_instruction, smsfallback.sms_optout_instruction ) as  "
                        + "sms_optout_instruction, "
                        + " COALESCE(sms.sms_optout_keyword, smsfallback.sms_optout_keyword) as sms_optout_keyword, "
                        + " COALESCE(sms.sms_optout_instruction_frequency, "
                            + "smsfallback.sms_optout_instruction_frequency) as sms_optout_instruction_frequency "
                        + " FROM chatprofiles "
                        + " LEFT JOIN chatsmsoptoutoptions sms on "
                            + "sms.profile_id = chatprofiles.id and sms.tenant_id = chatprofiles.tenantId "
                        + " LEFT JOIN chatsmsoptoutoptions smsfallback on "
                            + "smsfallback.profile_id = 0 and smsfallback.tenant_id = 0 "
                        + " WHERE  chatprofiles.tenantId = ? ");
                odbcAccess.SetField(1, tenantId);
                ResultSet r = odbcAccess.Select();
                while (r.next()) {
                    profileChat = new ProfileChat(
                            r.getString("welcomeMessage"), r.getString("waitMessage"),
                            r.getString("terminateMessage"), r.getString("chatbotTimeoutMessage"),
                            r.getString("transferMessage"), r.getString("dynamicWaitMessage"),
                            r.getString("noServiceMessage"),
                            r.getInt("enableProactiveChat"), r.getInt("consecutivePagesOnly"),
                            r.getString("chatOfferCondition"), r.getString("proactiveChatQuestion"),
                            r.getInt("proactiveChatTimeSpent"), r.getInt("proactiveChatHoverDuration"),
                            r.getInt("proactiveChatNumberOfPages"), r.getInt("proactiveChatOfferTimeout"),
                            r.getInt("proactiveChatNumberOfOffer"), r.getInt("proactiveEstimatedWaitTime"),
                            r.getInt("enableChatRequeue"), r.getInt("chatRequeueIdleTime"),
                            r.getInt("sendChatToCustomer"), r.getInt("enableCustomerRequestChatTranscript"),
                            r.getString("sendChatEmailAddresses"),
                            r.getInt("enablePreviewChat"), r.getInt("previewContactEditAllowed"),
                            r.getInt("previewAutoAccept"), r.getInt("previewAutoEngage"),
                            r.getString("autoEngageMessage"),
                            r.getInt("emailRequired"), r.getInt("enableComfortMessage"),
                            r.getString("comfortMessage"), r.getInt("comfortMessageTimeOut"),
                            r.getInt("enableAutoClose"), r.getInt("customerIdleTimeout"),
                            r.getString("autoCloseWarnMessage"),
                            r.getString("autoCloseMessage"), r.getInt("enableChatBot"),
                            r.getInt("enable_sms"),
                            r.getString("sms_optout_instruction"),
                            r.getString("sms_optout_keyword"),
                            r.getInt("sms_optout_instruction_frequency")
                    );
                    // getTenantsProfiles looks these entries up by profile id and falls back to
                    // the -1 entry when none is found.
                    lvProfiles.put(r.getLong("id"), profileChat);
                }

            } catch (SQLException e) {
                log.exception(e, "EXCEPTION: getProfilesChatForTenant", new Object[0]);
            } finally {
                odbcAccess.Disconnect();
            }
        }
        return lvProfiles;
    }

    /**
     * Create Default Profile Chat
     *
     * @return
     */
    private static ProfileChat createDefaultChatProfile() {
        // Defaults are passed in the ProfileChat constructor order: empty welcome and wait
        // messages, terminate message "Thank you", proactive chat off with offer condition
        // Amount_of_time_spent, requeue off with 120 as idle time, email required, comfort message
        // timeout 120, customer idle timeout 180, chat bot and SMS off. The last three values are
        // exactly the ones upsertSMSOptoutSettingsForProfile treats as unchanged, and a new object
        // is built on each call.
        ProfileChat profileChat;
        profileChat = new ProfileChat(
                "", "", "Thank you", "The session with the virtual agent has timed out. To continue "
                + "the conversation, start another session.", "",
                "Your expected wait time to be serviced by an agent is <wait>",
                "We are currently unable to service your request. Please contact us during normal business hours.", 0, 0, "Amount_of_time_spent", "Do you need help?",
                10, 10, 1, 10, 1, 1, 0, 120, 0, 0, "",
                0, 0, 0, 0, "An Agent is ready to chat with you.",
                1, 0, "I am still researching your question. Thank you for your patience.", 120,
                0, 180, "I have not heard from you in a while, are you still there?",
                "Chat closed due to customer inactivity.", 0, 0,
                "Reply STOP to stop receiving messages", "STOP", 0);
        return profileChat;
    }

    /**
     * Inserts the chatprofiles row with id set to the profile id, then upserts the SMS opt-out
     * settings, which are not columns of chatprofiles. The opt-out step runs unless the insert
     * threw or affected no row, so it also runs when the connection could not be opened; the
     * result is true only when a row was inserted and the opt-out step succeeded.
     */
    public static boolean saveProfileChat(long profileId, long tenantId,
            String waitMessage, String welcomeMessage,String terminateMessage,
            String chatbotTimeoutMessage, String transferMessage, String dynamicWaitMessage, String noServiceMessage,
            int enableProactiveChat, int consecutivePagesOnly, String chatOfferCondition, String proactiveChatQuestion,
            int proactiveChatTimeSpent, int proactiveChatHoverDuration, int proactiveChatNumberOfPages,
            int proactiveChatOfferTimeout, int proactiveChatNumberOfOffer, int proactiveEstimatedWaitTime,
            int enableChatRequeue, int chatRequeueIdleTime, int sendChatToCustomer, int enableCustomerRequestChatTranscript,
            String sendChatEmailAddresses, int enablePreviewChat, int previewContactEditAllowed, int previewAutoAccept,
            int previewAutoEngage, String autoEngageMessage, int emailRequired, int enableComfortMessage, String comfortMessage,
            int comfortMessageTimeOut, int enableAutoClose, int customerIdleTimeout, String autoCloseWarnMessage,
            String autoCloseMessage, int enableChatBot, int smsEnabled, String smsOptoutInstruction, String smsOptoutKeyword,
            int smsOptoutFrequency) {

        ODBCAccess odbcAccess = new ODBCAccess();
        int lvResult = 0;
        int idxAccess = 0;
        if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext)) {
            try {
                odbcAccess.CreatePrepareStatement("INSERT INTO  chatprofiles (id,tenantId,waitMessage,"
                        + "welcomeMessage,chatbotTimeoutMessage,terminateMessage,dynamicWaitMessage,"
                        + "noServiceMessage,enableProactiveChat,consecutivePagesOnly,chatOfferCondition,"
                        + "proactiveChatQuestion,proactiveChatTimeSpent,proactiveChatHoverDuration,"
                        + "proactiveChatNumberOfPages,proactiveChatOfferTimeout,proactiveChatNumberOfOffer,"
                        + "proactiveEstimatedWaitTime,enableChatRequeue,chatRequeueIdleTime,sendChatToCustomer,enableCustomerRequestChatTranscript,sendChatEmailAddresses,"
                        + " enablePreviewChat, previewContactEditAllowed, previewAutoAccept, previewAutoEngage,"
                        + " autoEngageMessage, emailRequired, enableComfortMessage, comfortMessage,"
                        + " comfortMessageTimeOut, enableAutoClose, customerIdleTimeout, autoCloseWarnMessage,"
                        + " autoCloseMessage, transferMessage, enableChatBot, enable_sms)  "
                        + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"); //Total 39
                // Binds follow the column list, in which transferMessage comes near the end, not
                // the parameter order of this method.
                idxAccess++;
                odbcAccess.SetField(idxAccess, profileId);
                idxAccess++;
                odbcAccess.SetField(idxAccess, tenantId);
                idxAccess++;
                odbcAccess.SetField(idxAccess, waitMessage);
                idxAccess++;
                odbcAccess.SetField(idxAccess, welcomeMessage);
                idxAccess++;
                odbcAccess.SetField(idxAccess, chatbotTimeoutMessage);
                idxAccess++;
                odbcAccess.SetField(idxAccess, terminateMessage);
                idxAccess++;
                odbcAccess.SetField(idxAccess, dynamicWaitMessage);
                idxAccess++;
                odbcAccess.SetField(idxAccess, noServiceMessage);
                idxAccess++;
                odbcAccess.SetField(idxAccess, enableProactiveChat);
                idxAccess++;
                odbcAccess.SetField(idxAccess, consecutivePagesOnly);
                idxAccess++;
                odbcAccess.SetField(idxAccess, chatOfferCondition);
                idxAccess++;
                odbcAccess.SetField(idxAccess, proactiveChatQuestion);
                idxAccess++;
                odbcAccess.SetField(idxAccess, proactiveChatTimeSpent);
                idxAccess++;
                odbcAccess.SetField(idxAccess, proactiveChatHoverDuration);
                idxAccess++;
                odbcAccess.SetField(idxAccess, proactiveChatNumberOfPages);
                idxAccess++;
                odbcAccess.SetField(idxAccess, proactiveChatOfferTimeout);
                idxAccess++;
                odbcAccess.SetField(idxAccess, proactiveChatNumberOfOffer);
                idxAccess++;
                odbcAccess.SetField(idxAccess, proactiveEstimatedWaitTime);
                idxAccess++;
                odbcAccess.SetField(idxAccess, enableChatRequeue);
                idxAccess++;
                odbcAccess.SetField(idxAccess, chatRequeueIdleTime);
                idxAccess++;
                odbcAccess.SetField(idxAccess, sendChatToCustomer);
                idxAccess++;
                odbcAccess.SetField(idxAccess, enableCustomerRequestChatTranscript);
                idxAccess++;
                odbcAccess.SetField(idxAccess, sendChatEmailAddresses);
                idxAccess++;
                odbcAccess.SetField(idxAccess, enablePreviewChat);
                idxAccess++;
                odbcAccess.SetField(idxAccess, previewContactEditAllowed);
                idxAccess++;
                odbcAccess.SetField(idxAccess, previewAutoAccept);
                idxAccess++;
                odbcAccess.SetField(idxAccess, previewAutoEngage);
                idxAccess++;
                odbcAccess.SetField(idxAccess, autoEngageMessage);
                idxAccess++;
                odbcAccess.SetField(idxAccess, emailRequired);
                idxAccess++;
                odbcAccess.SetField(idxAccess, enableComfortMessage);
                idxAccess++;
                odbcAccess.SetField(idxAccess, comfortMessage);
                idxAccess++;
                odbcAccess.SetField(idxAccess, comfortMessageTimeOut);
                idxAccess++;
                odbcAccess.SetField(idxAccess, enableAutoClose);
                idxAccess++;
                odbcAccess.SetField(idxAccess, customerIdleTimeout);
                idxAccess++;
                odbcAccess.SetField(idxAccess, autoCloseWarnMessage);
                idxAccess++;
                odbcAccess.SetField(idxAccess, autoCloseMessage);
                idxAccess++;
                odbcAccess.SetField(idxAccess, transferMessage);
                idxAccess++;
                odbcAccess.SetField(idxAccess, enableChatBot);
                idxAccess++;
                odbcAccess.SetField(idxAccess, smsEnabled);

                lvResult = odbcAccess.InsertUpdate();
                if (lvResult < 1) {
                    return false;
                }

            } catch (Exception e) {
                log.exception(e, "EXCEPTION: saveProfileChat", new Object[0]);
                return false;
            } finally {
                odbcAccess.Disconnect();
            }
        }
        // Runs after the chatprofiles connection is closed and opens its own connection and, for
        // SMS-enabled profiles, calls the cloud API.
        boolean optOutSuccess = upsertSMSOptoutSettingsForProfile(smsEnabled, profileId, tenantId,
                smsOptoutInstruction, smsOptoutKeyword, smsOptoutFrequency);
        return ((lvResult > 0) && optOutSuccess);
    }

    /**
     * Encapsulates upserting sms opt out settings for a profile.
     * @param smsEnabled
     * @param profileId
     * @param tenantId
     * @param smsOptoutInstruction
     * @param smsOptoutKeyword
     * @param smsOptoutFrequency
     * @return true on success, false otherwise
     */
    public static boolean upsertSMSOptoutSettingsForProfile(int smsEnabled, long profileId, long tenantId,
                                                            String smsOptoutInstruction, String smsOptoutKeyword,
                                                            int smsOptoutFrequency) {
        // Values equal to the built-in defaults (frequency 0, the default instruction and "STOP")
        // count as unchanged, so no row is written and the global fallback keeps applying through
        // COALESCE; a stored row is still reset to them. A null instruction or keyword counts as
        // changed.
        boolean changed = 0 != smsOptoutFrequency ||
                !"Reply STOP to stop receiving messages".equals(smsOptoutInstruction) ||
                !"STOP".equals(smsOptoutKeyword);

        // When nothing differs from the defaults and no row is stored, nothing is written anywhere
        // and the call counts as success; hasStoredOptoutRow answers true on error, so a failed
        // check leads to a write.
        if (!changed && !hasStoredOptoutRow(tenantId, profileId)) {
            log.debug("No changes detected in sms optout settings for profile [%d]", new Object[]{profileId});
            return true;
        }

        // cloudSuccess starts true so that profiles without SMS, which skip the cloud step, reach
        // the database write; cloudChanged records whether a cloud write was attempted, for the
        // rollback below.
        boolean cloudSuccess = true;
        boolean cloudChanged = false;
        boolean dbSuccess = false;
        OptOutSettings optOutOriginal = null;
        // The requested settings as a cloud object; OptOutFrequency.fromInt converts the integer
        // frequency.
        OptOutSettings optOutSettings = new OptOutSettings();
        optOutSettings.setAutoOptOut(OptOutFrequency.fromInt(smsOptoutFrequency));
        optOutSettings.setOptOutPhrase(smsOptoutInstruction);
        optOutSettings.setStopKeyword(smsOptoutKeyword);
        Five9CampaignTenant five9CampaignTenant = null;

        // For SMS-enabled profiles the cloud is written first; a failed campaign lookup, an
        // exception or a failed cloud write returns false before the database is touched.
        if(smsEnabled == 1) {
            try {
                five9CampaignTenant = getFive9CampaignAndTenant(profileId);
                if (five9CampaignTenant == null) {
                    log.error("Five9 Campaign and Tenant lookup failed for profileId [%d]", new Object[]{profileId});
                    return false;
                }

                // check for change
                optOutOriginal = OptOutSettingsApiHelper.getOptOutSettingsCloud(five9CampaignTenant);
                // The cloud is written only when its current settings differ from the requested
                // ones by OptOutSettings.equals.
                if (!optOutSettings.equals(optOutOriginal)) {
                    cloudSuccess = OptOutSettingsApiHelper.setOptOutSettingsCloud(five9CampaignTenant, optOutSettings);
                    cloudChanged = true;
                }
            } catch (Exception e) {
                log.exception(e, "Exception updating opt-out information in cloud.  DB Update cancelled.", new Object[0]);
                return false;
            }

            if (!cloudSuccess) {
                log.debug("Error updating opt-out information in cloud.  DB Update cancelled.", new Object[0]);
                return false;
            }
        }

        int lvResult = 0;
        ODBCAccess odbcAccess = new ODBCAccess();
        if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext)) {
            try {
                // ON DUPLICATE KEY UPDATE makes this one upsert: a row with the same key is
                // updated with the values bound a second time at 6 to 8.
                odbcAccess.CreatePrepareStatement("INSERT INTO chatsmsoptoutoptions "
                        + "(tenant_id, profile_id, sms_optout_instruction, sms_optout_keyword, sms_optout_instruction_frequency) "
                        + " VALUES (?,?,?,?,?) "
                        + " ON DUPLICATE KEY UPDATE sms_optout_instruction =?, sms_optout_keyword = ?, "
                        + "sms_optout_instruction_frequency = ?");
                odbcAccess.SetField(1, tenantId);
                odbcAccess.SetField(2, profileId);
                odbcAccess.SetField(3, smsOptoutInstruction);
                odbcAccess.SetField(4, smsOptoutKeyword);
                odbcAccess.SetField(5, smsOptoutFrequency);
                odbcAccess.SetField(6, smsOptoutInstruction);
                odbcAccess.SetField(7, smsOptoutKeyword);
                odbcAccess.SetField(8, smsOptoutFrequency);
                lvResult = odbcAccess.InsertUpdate();

                // dbSuccess stays false if the connection cannot be opened, if no row is reported
                // or on an exception, and that triggers the cloud rollback when a cloud write was
                // made.
                if (lvResult > 0) {
                    dbSuccess = true;
                }
            } catch (Exception e) {
                log.exception(e, "EXCEPTION: upsertSMSOptoutSettingsForProfile", new Object[0]);
            } finally {
                odbcAccess.Disconnect();
            }
        }

        // roll back sms optout settings in cloud iff db update failed and changes were made
        if (smsEnabled == 1 && !dbSuccess && cloudChanged && cloudSuccess) {
            try {
                // The rollback writes back the settings read before the change; a failure here is
                // logged and the cloud and database stay different.
                cloudSuccess = OptOutSettingsApiHelper.setOptOutSettingsCloud(five9CampaignTenant, optOutOriginal);
            } catch (Exception e) {
                log.exception(e, "MCS Api Error: Could not reset cloud opt out values after database failure: "
                        + "cloud and db data are inconsistent.", new Object[0]);
            }

            if (!cloudSuccess) {
                log.error("MCS Api Error: Could not reset cloud opt out values after database failure: "
                    + "cloud and db data are inconsistent.",
                    new Object[0]);
            }
        }

        // The result reflects only the database write; a cloud rollback does not change it.
        return dbSuccess;
    }

    /**
     * True when a row exists for this tenant and profile: the mapper reads profile_id, and a null
     * result from Utilities.dbQuery counts as no row. Errors answer true so that the caller writes
     * rather than skips.
     */
    private static boolean hasStoredOptoutRow(long tenantId, long profileId) {
        try {
            return Utilities.dbQuery("SELECT profile_id FROM chatsmsoptoutoptions WHERE tenant_id = ? AND profile_id = ?",
                    rs -> rs.getLong(1), tenantId, profileId) != null;
        } catch (Exception e) {
            log.exception(e, "EXCEPTION: hasStoredOptoutRow", new Object[0]);
            return true;
        }
    }

    /**
     * Update profile chat
     *
     * @param profileId
     * @param tenantId
     * @param profilechat
     * @return
     */
    public static boolean updateProfileChat(long profileId, long tenantId, ProfileChat profilechat) {
        // Unpacks the object into the long overload; getGoodbyeMessage supplies the
        // terminateMessage argument, and the SMS getters feed the opt-out upsert. profilechat must
        // be non-null.
        return updateProfileChat(profileId,
                tenantId,
                profilechat.getWaitMessage(),
                profilechat.getWelcomeMessage(),
                profilechat.getGoodbyeMessage(),
                profilechat.getChatbotTimeoutMessage(),
                profilechat.getTransferMessage(),
                profilechat.getDynamicWaitMessage(),
                profilechat.getNoServiceMessage(),
                profilechat.getEnableProactiveChat(),
                profilechat.getConsecutivePagesOnly(),
                profilechat.getChatOfferCondition(),
                profilechat.getProactiveChatQuestion(),
                profilechat.getProactiveChatTimeSpent(),
                profilechat.getProactiveChatHoverDuration(),
                profilechat.getProactiveChatNumberOfPages(),
                profilechat.getProactiveChatOfferTimeout(),
                profilechat.getProactiveChatNumberOfOffer(),
                profilechat.getProactiveEstimatedWaitTime(),
                profilechat.getEnableChatRequeue(),
                profilechat.getChatRequeueIdleTime(),
                profilechat.getSendChatToCustomer(),
                profilechat.getEnableCustomerRequestChatTranscript(),
                profilechat.getSendChatEmailAddresses(),
                profilechat.getEnablePreviewChat(),
                profilechat.getPreviewContactEditAllowed(),
                profilechat.getPreviewAutoAccept(),
                profilechat.getPreviewAutoEngage(),
                profilechat.getAutoEngageMessage(),
                profilechat.getEmailRequired(),
                profilechat.getEnableComfortMessage(),
                profilechat.getComfortMessage(),
                profilechat.getComfortMessageTimeOut(),
                profilechat.getEnableAutoClose(),
                profilechat.getCustomerIdleTimeout(),
                profilechat.getAutoCloseWarnMessage(),
                profilechat.getAutoCloseMessage(),
                profilechat.getEnableChatBot(),
                profilechat.getSmsEnabled(),
                profilechat.getSmsOptoutInstruction(),
                profilechat.getSmsOptoutKeyword(),
                profilechat.getSmsOptoutFrequency()
        );
    }

    /**
     * Update profile chat
     *
     * @param profileId
     * @param tenantId
     * @param waitMessage
     * @param welcomeMessage
     * @param terminateMessage
     * @param chatbotTimeoutMessage
     * @param dynamicWaitMessage
     * @param noServiceMessage
     * @param enableProactiveChat
     * @param consecutivePagesOnly
     * @param chatOfferCondition
     * @param proactiveChatQuestion
     * @param proactiveChatTimeSpent
     * @param proactiveChatHoverDuration
     * @param proactiveChatNumberOfPages
     * @param proactiveChatOfferTimeout
     * @param proactiveChatNumberOfOffer
     * @param proactiveEstimatedWaitTime
     * @param enableChatRequeue
     * @param chatRequeueIdleTime
     * @param sendChatToCustomer
     * @param enableCustomerRequestChatTranscript
     * @param sendChatEmailAddresses
     * @param enablePreviewChat
     * @param previewContactEditAllowed
     * @param previewAutoAccept
     * @param previewAutoEngage
     * @param autoEngageMessage
     * @param emailRequired
     * @param enableComfortMessage
     * @param comfortMessage
     * @param comfortMessageTimeOut
     * @param enableAutoClose
     * @param customerIdleTimeout
     * @param autoCloseWarnMessage
     * @param autoCloseMessage
     * @param transferMessage
     * @param enableChatBot
     * @param smsEnabled
     * @return
     */
    public static boolean updateProfileChat(long profileId, long tenantId, String waitMessage,
            String welcomeMessage, String terminateMessage, String chatbotTimeoutMessage,
            String transferMessage, String dynamicWaitMessage, String noServiceMessage,
            int enableProactiveChat, int consecutivePagesOnly, String chatOfferCondition,
            String proactiveChatQuestion,
            int proactiveChatTimeSpent,
            int proactiveChatHoverDuration,
            int proactiveChatNumberOfPages,
            int proactiveChatOfferTimeout,
            int proactiveChatNumberOfOffer,
            int proactiveEstimatedWaitTime,
            int enableChatRequeue,
            int chatRequeueIdleTime,
            int sendChatToCustomer,
            int enableCustomerRequestChatTranscript,
            String sendChatEmailAddresses,
            int enablePreviewChat,
            int previewContactEditAllowed,
            int previewAutoAccept,
            int previewAutoEngage,
            String autoEngageMessage,
            int emailRequired,
            int enableComfortMessage,
            String comfortMessage,
            int comfortMessageTimeOut,
            int enableAutoClose,
            int customerIdleTimeout,
            String autoCloseWarnMessage,
            String autoCloseMessage,
            int enableChatBot,
            int smsEnabled,
            String smsOptoutInstruction,
            String smsOptoutKeyword,
            int smsOptoutFrequency
    ) {

        // Updates the chatprofiles row by id only; tenantId is used only when the row has to be
        // created and for the opt-out settings.
        ODBCAccess odbcAccess = new ODBCAccess();
        int lvResult = 0;
        int idxAccess = 0;
        if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext)) {
            try {
                odbcAccess.CreatePrepareStatement("UPDATE  chatprofiles set waitMessage = ?, welcomeMessage =?"
                        + " ,terminateMessage = ?,"
                        + " chatbotTimeoutMessage = ?,"
                        + " dynamicWaitMessage = ?,"
                        + "noServiceMessage = ?, "
                        + "enableProactiveChat=?, "
                        + "consecutivePagesOnly=?, "
                        + "chatOfferCondition=?, "
                        + "proactiveChatQuestion=?, "
                        + "proactiveChatTimeSpent=?, "
                        + "proactiveChatHoverDuration=?, "
                        + "proactiveChatNumberOfPages=?, "
                        + "proactiveChatOfferTimeout=?, "
                        + "proactiveChatNumberOfOffer=?, "
                        + "proactiveEstimatedWaitTime=?, "
                        + "enableChatRequeue=?, "
                        + "chatRequeueIdleTime=?, "
                        + "sendChatToCustomer=?, "
                        + "enableCustomerRequestChatTranscript=?, "
                        + "sendChatEmailAddresses=?, "
                        + "enablePreviewChat=?, "
                        + "previewContactEditAllowed=?, "
                        + "previewAutoAccept=?, "
                        + "previewAutoEngage=?, "
                        + "autoEngageMessage=?, "
                        + "emailRequired=?, "
                        + "enableComfortMessage=?, "
                        + "comfortMessage=?, "
                        + "comfortMessageTimeOut=?, "
                        + "enableAutoClose=?, "
                        + "customerIdleTimeout=?, "
                        + "autoCloseWarnMessage=?, "
                        + "autoCloseMessage=?, "
                        + "transferMessage=?, "
                        + "enableChatBot=?, "
                        + "enable_sms=?"
                        + " WHERE id = ? "
                );

                // 37 SET placeholders are bound in their written order, with profileId as the 38th
                // for the WHERE clause.
                idxAccess++;
                odbcAccess.SetField(idxAccess, waitMessage);
                idxAccess++;
                odbcAccess.SetField(idxAccess, welcomeMessage);
                idxAccess++;
                odbcAccess.SetField(idxAccess, terminateMessage);
                idxAccess++;
                odbcAccess.SetField(idxAccess, chatbotTimeoutMessage);
                idxAccess++;
                odbcAccess.SetField(idxAccess, dynamicWaitMessage);
                idxAccess++;
                odbcAccess.SetField(idxAccess, noServiceMessage);
                idxAccess++;
                odbcAccess.SetField(idxAccess, enableProactiveChat);
                idxAccess++;
                odbcAccess.SetField(idxAccess, consecutivePagesOnly);
                idxAccess++;
                odbcAccess.SetField(idxAccess, chatOfferCondition);
                idxAccess++;
                odbcAccess.SetField(idxAccess, proactiveChatQuestion);
                idxAccess++;
                odbcAccess.SetField(idxAccess, proactiveChatTimeSpent);
                idxAccess++;
                odbcAccess.SetField(idxAccess, proactiveChatHoverDuration);
                idxAccess++;
                odbcAccess.SetField(idxAccess, proactiveChatNumberOfPages);
                idxAccess++;
                odbcAccess.SetField(idxAccess, proactiveChatOfferTimeout);
                idxAccess++;
                odbcAccess.SetField(idxAccess, proactiveChatNumberOfOffer);
                idxAccess++;
                odbcAccess.SetField(idxAccess, proactiveEstimatedWaitTime);
                idxAccess++;
                odbcAccess.SetField(idxAccess, enableChatRequeue);
                idxAccess++;
                odbcAccess.SetField(idxAccess, chatRequeueIdleTime);
                idxAccess++;
                odbcAccess.SetField(idxAccess, sendChatToCustomer);
                idxAccess++;
                odbcAccess.SetField(idxAccess, enableCustomerRequestChatTranscript);
                idxAccess++;
                odbcAccess.SetField(idxAccess, sendChatEmailAddresses);
                idxAccess++;
                odbcAccess.SetField(idxAccess, enablePreviewChat);
                idxAccess++;
                odbcAccess.SetField(idxAccess, previewContactEditAllowed);
                idxAccess++;
                odbcAccess.SetField(idxAccess, previewAutoAccept);
                idxAccess++;
                odbcAccess.SetField(idxAccess, previewAutoEngage);
                idxAccess++;
                odbcAccess.SetField(idxAccess, autoEngageMessage);
                idxAccess++;
                odbcAccess.SetField(idxAccess, emailRequired);
                idxAccess++;
                odbcAccess.SetField(idxAccess, enableComfortMessage);
                idxAccess++;
                odbcAccess.SetField(idxAccess, comfortMessage);
                idxAccess++;
                odbcAccess.SetField(idxAccess, comfortMessageTimeOut);
                idxAccess++;
                odbcAccess.SetField(idxAccess, enableAutoClose);
                idxAccess++;
                odbcAccess.SetField(idxAccess, customerIdleTimeout);
                idxAccess++;
                odbcAccess.SetField(idxAccess, autoCloseWarnMessage);
                idxAccess++;
                odbcAccess.SetField(idxAccess, autoCloseMessage);
                idxAccess++;
                odbcAccess.SetField(idxAccess, transferMessage);
                idxAccess++;
                odbcAccess.SetField(idxAccess, enableChatBot);
                idxAccess++;
                odbcAccess.SetField(idxAccess, smsEnabled);
                idxAccess++;
                odbcAccess.SetField(idxAccess, profileId);
                lvResult = odbcAccess.InsertUpdate();
                // Nothing updated: create the chat profile
                if (lvResult < 1) {
                    // Returning here leaves the opt-out upsert to saveProfileChat, so it runs once
                    // rather than twice. The call is evaluated before the finally block
                    // disconnects, so saveProfileChat opens a second connection while this one is
                    // still open.
                    return saveProfileChat(profileId, tenantId, waitMessage, welcomeMessage,
                            terminateMessage, chatbotTimeoutMessage, transferMessage, dynamicWaitMessage,
                            noServiceMessage, enableProactiveChat, consecutivePagesOnly, chatOfferCondition,
                            proactiveChatQuestion, proactiveChatTimeSpent, proactiveChatHoverDuration,
                            proactiveChatNumberOfPages, proactiveChatOfferTimeout, proactiveChatNumberOfOffer,
                            proactiveEstimatedWaitTime, enableChatRequeue, chatRequeueIdleTime, sendChatToCustomer,
                            enableCustomerRequestChatTranscript, sendChatEmailAddresses, enablePreviewChat,
                            previewContactEditAllowed, previewAutoAccept, previewAutoEngage, autoEngageMessage,
                            emailRequired, enableComfortMessage, comfortMessage, comfortMessageTimeOut,
                            enableAutoClose, customerIdleTimeout, autoCloseWarnMessage, autoCloseMessage,
                            enableChatBot, smsEnabled, smsOptoutInstruction, smsOptoutKeyword,
                            smsOptoutFrequency
                    );
                }

            } catch (Exception e) {
                log.exception(e, "EXCEPTION: updateProfileChat", new Object[0]);
                return false;
            } finally {
                odbcAccess.Disconnect();
            }
        }
        // Reached after a successful UPDATE or when the connection could not be opened; in the
        // latter case lvResult is 0 and the result is false even if the opt-out write succeeds.
        boolean optOutSuccess = upsertSMSOptoutSettingsForProfile(smsEnabled, profileId, tenantId,
                smsOptoutInstruction, smsOptoutKeyword, smsOptoutFrequency);

        return ((lvResult > 0) && optOutSuccess);
    }

    /**
     * Get Five9 campaign ID and Tenant ID for the stored profile
     *
     * @param lvProfileId
     * @return
     */
    public static Five9CampaignTenant getFive9CampaignAndTenant(Long lvProfileId) {
        log.debug("", new Object[0]);
        log.debug("   getFive9CampaignAndTenant for profile %s", new Object[]{lvProfileId});
        log.debug("", new Object[0]);
        // Reads the profile's domain id as the campaign tenant and its external profile id as the
        // campaign id. A missing row, a failed connection or a 0 in either column gives null, and
        // getLong reads SQL NULL as 0; deleted profiles are still found.
        ODBCAccess odbcAccess = new ODBCAccess();
        Five9CampaignTenant five9CampaignTenant = null;
        if (!odbcAccess.ConnectToContext(RESTAPI.mODBCContext)) {
            return null;
        }
        try {
            String lvQuery = "SELECT five9domainId, five9ProfileId FROM profiles WHERE id = ?";
            odbcAccess.CreatePrepareStatement(lvQuery);
            odbcAccess.SetField(1, lvProfileId);
            ResultSet r = odbcAccess.Select();
            if (!r.next()) {
                return null;
            }
            five9CampaignTenant = new Five9CampaignTenant();
            five9CampaignTenant.setTenantId(r.getLong("five9domainId"));
            five9CampaignTenant.setCampaignId(r.getLong("five9ProfileId"));
            // The zero check rejects profiles that never received external ids, which keeps the
            // cloud opt-out calls from running for them.
            if (five9CampaignTenant.getTenantId() == 0 || five9CampaignTenant.getCampaignId() == 0) {
                log.debug("   ! five9domainId or five9TenantId is 0 for this profile", new Object[0]);
                return null;
            }
            log.debug("", new Object[0]);
            log.debug("  Profile info: five9domainId [%s] - five9TenantId [%s]", new Object[]{five9CampaignTenant.getTenantId(),
                five9CampaignTenant.getCampaignId()});
            log.debug("", new Object[0]);
        } catch (Exception e) {
            log.exception(e, "Exception getting profile info", new Object[0]);
        } finally {
            odbcAccess.Disconnect();
        }
        return five9CampaignTenant;
    }

    /**
     * Maps an external profile id to the internal id within a tenant, ignoring deletionTime so
     * deleted rows are still found; -1 means none was found or the lookup failed, and the first
     * row wins if several match.
     */
    public static Long getProfileIdFromVCCid(long vccProfileId, long tenantId) {
        ODBCAccess odbcAccess = new ODBCAccess();
        if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext)) {
            try {
                odbcAccess.CreatePrepareStatement("SELECT id FROM profiles WHERE five9profileid = ? AND tenantid = ? ");
                odbcAccess.SetField(1, vccProfileId);
                odbcAccess.SetField(2, tenantId);
                ResultSet r = odbcAccess.Select();
                if (r.next()) {
                    return r.getLong("id");
                }
            } catch (SQLException e) {
                log.exception(e, "EXCEPTION: getProfileIdFromVCCid", new Object[0]);
            } finally {
                odbcAccess.Disconnect();
            }
        }
        return -1L;
    }

	/***
	 * Delete the rule from redaction rules
	 * @param tenantId
	 * @param ruleId
	 */
	public static void deleteRule(Long tenantId, Long ruleId) {
		// Unlinks the rule from every profile of the tenant; failures are only logged.
		log.debug("tenantId[%s] deleteRule() ruleId [%s]", new Object[]{tenantId, ruleId});
		ODBCAccess odbcAccess = new ODBCAccess();
		if (!odbcAccess.ConnectToContext(RESTAPI.mODBCContext)) {
			return;
		}
		try {
			odbcAccess.CreatePrepareStatement("DELETE FROM profiles_x_redaction_rules WHERE tenantid = ? AND ruleId = ? ");
			odbcAccess.SetField(1, tenantId);
			odbcAccess.SetField(2, ruleId);
			odbcAccess.InsertUpdate();
		} catch (Exception e) {
			log.exception(e, "EXCEPTION: deleteRule", new Object[0]);
		} finally {
			odbcAccess.Disconnect();
		}
	}

    /**
     * The string is parsed first, so a non-numeric value throws NumberFormatException to the
     * caller before any query runs.
     */
    public static Long getProfileTenant(final String profileId) {
        return getProfileTenant(Long.parseLong(profileId));
    }

    /**
     * Uses the Utilities.dbQuery helper rather than a per-tenant connection and includes deleted
     * profiles; null comes back on any exception and, through getObjectOrNull, for a NULL
     * tenantId.
     */
    public static Long getProfileTenant(final Long profileId) {
        final LoggerI log = Log4jImp.getInstance();
        try {
            return Utilities.dbQuery(
                "SELECT tenantId FROM profiles WHERE id = ?",
                rs -> Utilities.getObjectOrNull(rs, "tenantId", Long.class),
                profileId
            );
        } catch (Exception e) {
            log.exception(e, e.getMessage(), new Object[0]);
            return null;
        }
    }

    /**
     * tenantId only chooses the per-tenant connection from ODBCAccessFactory; the WHERE clause
     * uses the profile id alone. try-with-resources closes the connection, and null comes back on
     * error.
     */
    public static Long getProfileTenant(Long profileId, Long tenantId) {
        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            return odbcAccess.Query("SELECT tenantId FROM profiles WHERE id = ?", rs -> Utilities.getObjectOrNull(rs, "tenantId", Long.class), profileId);
        } catch (Exception e) {
            log.exception(e, "EXCEPTION: getProfileTenant", new Object[0]);
        }
        return null;
    }

    /**
     * The profile's mail account with its passwords; null when the profile has none.
     */
    public static MailAccount loadEmailAccount(Long tenantId, Long profileId) {
        // Passes true where getProfileFromQuery passes false for the same lookup.
        ProfileEmailAccount account = ProfileEmailAccountManager.getEmailAccountFromDB(tenantId, profileId, true);
        return (account == null) ? null : new MailAccount(account);
    }

    /**
     * The VCC profile id of a profile; null when the profile is unknown or on error.
     */
    public static Long getFive9ProfileId(long tenantId, long profileId) {
        // Both ids are in the WHERE clause, the connection comes from the per-tenant factory, and
        // try-with-resources closes it.
        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            return odbcAccess.Query("SELECT five9ProfileId FROM profiles WHERE tenantId = ? AND id = ?", rs -> Utilities.getObjectOrNull(rs, "five9ProfileId", Long.class), tenantId, profileId);
        } catch (Exception e) {
            log.exception(e, "EXCEPTION: getFive9ProfileId", new Object[0]);
        }
        return null;
    }
}
