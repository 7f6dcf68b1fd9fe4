/*
 * Creates, stores and reloads text sessions from a JSON key/value parameter list.
 * handleFive9TextRequest parses the list and passes the domain, campaign, group and display values
 * to HandleTextSessionRequest. That method first resolves the tenant from the domain id through
 * the main database, because the profile and group lookups need the tenant id to open that
 * tenant's customer database. It then resolves the profile from the campaign id, optionally maps a
 * group override, rebuilds the session and inserts it with SaveSession. getSession reads a stored
 * row back by session id. Every step reports failure as null or false and logs instead of
 * throwing.
 */
package com.renbelio.adminconsole;

import com.syratec.db.ODBCAccessFactory;
import com.syratec.foundation.model.IdGenerator;
import com.re.common.ODBCAccess;

import java.security.SecureRandom;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextSessionManager {
	private final static Logger LOGGER = LoggerFactory.getLogger(TextSessionManager.class);

    private final static String UNEXPECTED_ERROR = "Unexpected error";

    private final static SecureRandom SESSION_ID_RANDOM = new SecureRandom();

    // Keeps session ids positive and within the integer range of a JSON number.
    private static long newSessionId() {
        long id;
        do {
            // The unsigned shift keeps the top 53 random bits, giving values from 0 to 2^53-1. The
            // loop rejects 0, so ids fall in 1..2^53-1.
            id = SESSION_ID_RANDOM.nextLong() >>> 11;
        } while (id == 0L);
        return id;
    }

	/**
	 * Parameters have the following format.
	 * [{"key":"domainId","value":"871727"},{"key":"campaignId","value":"16182585"},{"key":"groupId","value":"[234124]"},{"key":"visual","value":"true"},{"key":"css","value":"123"},{"key":"theme","value":"folder3/theme345"}]
	 */
	public static TextSession handleFive9TextRequest(String jsonARRAYParams,int sessionType) {
		try{
			// A null input gives null before any parsing.
			if(jsonARRAYParams == null ) return null;
			JSONArray lvJSONArrayChatProperties = new JSONArray(jsonARRAYParams);
			Long domainId = null, campaignId = null,groupId=null;
			boolean visual=false;
			String theme=null,css=null;

			// Each entry must be an object with string "key" and "value" members. A malformed
			// entry is logged and skipped rather than aborting the whole list. Keys are matched
			// case-insensitively, and a repeated key overwrites the earlier value.
			int size = lvJSONArrayChatProperties.length();
			for (int i = 0; i < size; i++) {
				try {
					JSONObject keyValueObjectJSON = lvJSONArrayChatProperties.getJSONObject(i);
					if (keyValueObjectJSON == null)  continue;

					String key = keyValueObjectJSON.getString("key");
					String value = keyValueObjectJSON.getString("value");
					LOGGER.trace("Found: key[{}]  value[{}]",key,value);
					// The group value is itself a JSON array string, and only its first element is
					// used. For example, "[234124]" gives groupId 234124, and "[]" leaves groupId
					// null.
					if(key.equalsIgnoreCase("groupId")){
                        JSONArray groupListJSON = new JSONArray(value);
						if(groupListJSON!=null && groupListJSON.length()>0)
							groupId=groupListJSON.getLong(0);
                    }
					if(key.equalsIgnoreCase("domainId")) domainId=Long.parseLong(value);
					if(key.equalsIgnoreCase("campaignId")) campaignId=Long.parseLong(value);
					if(key.equalsIgnoreCase("theme")) theme=value;
					if(key.equalsIgnoreCase("css")) css=value;
					// The key match ignores case but the value does not, so "true" sets visual and
					// "TRUE" leaves it false.
					if(key.equalsIgnoreCase("visual")) visual=value.equals("true");
				} catch (Exception e) {
					LOGGER.error("EXCEPTION: handleFive9TextRequest:: Key Value", e);
				}
			}

			// Both ids are required. The raw parameter string, not the parsed values, is what gets
			// stored later as the session's parameters.
			if(domainId == null || campaignId == null) {
				return null;
			} else {
				return HandleTextSessionRequest(domainId,campaignId,jsonARRAYParams,sessionType,theme,css,groupId,visual);
			}

		} catch (Exception e) {
			LOGGER.error("EXCEPTION: handleFive9TextRequest", e);
			return null;
		}

	}

	/**
	 * Looks up the profile in the tenant's own customer database by matching the external campaign
	 * id. Only the first matching row is used. Null means no match or an SQLException; other
	 * exceptions propagate to the caller.
	 */
	public static ProfileMappingData getProfileMappingData (Long tenantId, Long campaignId){
		LOGGER.debug("tenantId[{}] campaignId[{}]",tenantId,campaignId);

		ProfileMappingData profileData;

        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            odbcAccess.CreatePrepareStatement("SELECT id,name,groupId FROM profiles WHERE tenantId = ? AND five9ProfileId = ?");

            odbcAccess.SetField(1,tenantId);
            odbcAccess.SetField(2,campaignId);

            ResultSet r = odbcAccess.Select();


            // The loop returns on the first row, so it acts as an "if a row exists" check.
            while(r.next()) {
                profileData=new ProfileMappingData(r.getString("name"), r.getLong("id"),r.getLong("groupId"));
                return profileData;
            }
        } catch (SQLException e) {
            LOGGER.error(UNEXPECTED_ERROR, e);
        }
		return null;
	}

    /**
     * Maps an external group id to the internal groups.id for the given tenant. It returns the
     * first match, or null when there is no row or an SQLException occurs. Both arguments are
     * dereferenced for logging, so they must be non-null.
     */
    public static Long getGroupMappingData (Long tenantId, Long groupId){
        LOGGER.debug("TextSession:: getGroupMappingData tenantId[{}] groupId[{}]",tenantId.toString(),groupId.toString());

        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            odbcAccess.CreatePrepareStatement("SELECT id FROM `groups` WHERE tenantId = ? AND five9id = ?");

            odbcAccess.SetField(1,tenantId);
            odbcAccess.SetField(2,groupId);

            ResultSet r = odbcAccess.Select();

            while(r.next()) {
                groupId=r.getLong("id");
                return groupId;
            }
        } catch (SQLException e) {
            LOGGER.error(UNEXPECTED_ERROR, e);
        }
        return null;
    }
    /**
     * Finds the tenant by the external domain id in the main database and starts a session for it.
     * It assigns a new random sessionId and a creation time in epoch seconds. The profile name is
     * left as "" and the group as 0; HandleTextSessionRequest fills these in afterwards. The
     * campaignId argument is not part of the query.
     */
    public static TextSession getTenantMappingData (Long domainId, Long campaignId, String parameters,int sessionType, String theme, String css, boolean visual){
        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {
            odbcAccess.CreatePrepareStatement("SELECT id,name FROM tenants WHERE five9domainId = ?");
            odbcAccess.SetField(1, domainId);

            ResultSet r = odbcAccess.Select();
            while (r.next()) {
                Long sessionId = newSessionId();
                String tenant = r.getString("name");
                Long tenantId = r.getLong("id");
                return new TextSession(sessionId, System.currentTimeMillis() / 1000L, parameters, tenant, "", tenantId, sessionType, theme, css,0L,visual);
            }
        } catch (SQLException e) {
            LOGGER.error("EXCEPTION: TextSession:: getTenantMappingData SELECT", e);
        }
        return null;
	}

	/**
	 * Rebuilds a session from the textsessions row. tenantId is set to -1 and theme and css to "",
	 * because those are not stored in that table. visual is true only when the stored integer is
	 * exactly 1. The result is null when no row matches or an SQLException occurs.
	 */
	public static TextSession getSession(Long sessionId){
		LOGGER.debug("TextSession:: getSession[{}]",sessionId.toString());
        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {
            odbcAccess.CreatePrepareStatement("SELECT sessionType,tenant,profileName,creationTime,parameters,groupId,visual FROM textsessions  WHERE sessionId = ?");
            odbcAccess.SetField(1, sessionId);
            ResultSet r = odbcAccess.Select();

            while (r.next()) {
                return new TextSession(sessionId, r.getLong("creationTime"), r.getString("parameters"), r.getString("tenant"), r.getString("profileName"), -1L, r.getInt("sessionType"), "", "",r.getLong("groupId"),(r.getInt("visual")==1));
            }
        } catch (SQLException e) {
            LOGGER.error(UNEXPECTED_ERROR, e);
        }
		return null;
	}
	/**
	 * Null ids or parameters give null without touching the database. Any exception in the later
	 * steps is logged and also gives null, so nothing is saved unless tenant and profile both
	 * resolve.
	 */
	public static TextSession HandleTextSessionRequest(Long domainId, Long campaignId,String parameters, int sessionType, String theme, String css, Long groupId, boolean visual){

		if(domainId==null || campaignId==null || parameters == null){
			return null;
		}
		LOGGER.debug("domainId[{}], campaignId[{}], parameters[{}]",domainId, campaignId,parameters);

		try{
			TextSession lvTextSession = getTenantMappingData(domainId,campaignId,parameters,sessionType,theme,css,visual);
			if(lvTextSession == null) return null;

			// The profile lookup uses the tenant id found from the domain, so the tenant step must
			// run first.
			ProfileMappingData profileData = getProfileMappingData(lvTextSession.getTenantId(),campaignId);
			if(profileData == null)  return null;

			lvTextSession.setProfileName(profileData.getName());

			Long lvGroupId=profileData.getGroupId();
			// have the option to override the profile group.
			if(groupId!=null && groupId!=0) {
				lvGroupId = getGroupMappingData(lvTextSession.getTenantId(), groupId);
			}

			// A new object is built so that the resolved group and a fresh creation time are
			// carried into the returned session.
			lvTextSession = new TextSession(lvTextSession.getSessionId(), System.currentTimeMillis() / 1000L, lvTextSession.getParameters(), lvTextSession.getTenant(), lvTextSession.getProfileName(), lvTextSession.getTenantId(), sessionType, theme, css, lvGroupId == null ? 0L : lvGroupId, visual);

			// The session is returned only if the insert reports at least one row. The row's
			// creationTime is taken again inside SaveSession.
			if (!SaveSession(lvTextSession.getSessionId(),lvTextSession.getParameters(),lvTextSession.getTenant(),lvTextSession.getProfileName(),sessionType,lvGroupId,visual)) return null;

			return lvTextSession;
		}catch(Exception e){
			LOGGER.error("EXCEPTION:: TextSession:: HandleTextSessionRequest",e);
			return null;
		}
	}
	
	/**
	 * Inserts one textsessions row and returns true when at least one row is affected. Any
	 * exception, not only SQL errors, is logged and gives false. A null groupId is written as 0
	 * and visual as 1 or 0.
	 */
	public static boolean SaveSession(Long sessionId, String parameters, String tenant,String profileName,int sessionType, Long groupId, boolean visual){
		LOGGER.debug("TextSession:: getSession[{}] ...",sessionId.toString());
		
		try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {
			odbcAccess.CreatePrepareStatement("INSERT INTO textsessions(id,sessionId,sessionType,creationTime,parameters,tenant,profileName,groupId,visual) VALUES(?,?,?,?,?,?,?,?,?) ");

			// The row's primary id is generated separately from sessionId, which is the value
			// getSession later queries by.
			odbcAccess.SetField(1, IdGenerator.generate());
            odbcAccess.SetField(2, sessionId);
            odbcAccess.SetField(3, sessionType);
            odbcAccess.SetField(4, System.currentTimeMillis() / 1000L);
            odbcAccess.SetField(5, parameters);
            odbcAccess.SetField(6, tenant);
            odbcAccess.SetField(7, profileName);
            if (groupId == null) {
                odbcAccess.SetField(8, 0);
            } else {
                odbcAccess.SetField(8, groupId);
            }
            if(visual){
                odbcAccess.SetField(9,1);
            } else {
                odbcAccess.SetField(9,0);
            }

            int lvResult = odbcAccess.InsertUpdate();

            return lvResult > 0;
        } catch (Exception e) {
            LOGGER.error(UNEXPECTED_ERROR, e);
            return false;
        }
    }

}
