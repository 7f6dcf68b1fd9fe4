/*
 * Holds the reply envelope that the resources here send back. It carries a message-type code
 * naming the operation, a status code naming the result, optional name, email, id and error text,
 * and an optional JSON array payload. Resources fill it through setters and then call toJSON to
 * get the object they wrap in a JsonRepresentation. The constants supply the codes for both
 * fields. Message types and status codes are separate number spaces, so one number, such as 12,
 * means MSG_GET_GROUPS in MsgType but ERROR_DELETING_GROUP in Status.
 */
package com.renbelio.adminconsole;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONResponse {

    /**
     * Holds a RESULT_ or ERROR_ code; if it is never set it stays 0, which matches no constant.
     */
    private int status;
    /**
     * Holds a MSG_ code; if unset it stays 0, which no MSG_ constant uses.
     */
    private int msgType;
    /**
     * While null, toJSON leaves the "array" key out entirely.
     */
    private JSONArray mJSArray = null;
    /**
     * These four string fields start as null and, when still null, do not appear in the output of
     * toJSON.
     */
    private String name = null;
    private String email = null;
    private String id = null;
    private String errorMsg = null;

    /**
     * Message-type codes are grouped by area, but the numbering has gaps (37–41, 49–63, 70, 75,
     * 82, 86, 88–89 and others are unused). A new code must be checked against every existing one,
     * not just added after the last code of its group.
     */
    public static final int MSG_LOGIN = 1;

    public static final int MSG_GET_TENANT = 2;
    public static final int MSG_UPDATE_TENANT = 3;
    public static final int MSG_GET_ALL_TENANTS = 4;
    public static final int MSG_CREATE_TENANT = 5;
    public static final int MSG_GET_USERS = 6;
    public static final int MSG_CREATE_USER = 7;
    public static final int MSG_GET_USER = 8;
    public static final int MSG_DELETE_TENANT = 9;
    public static final int MSG_UPDATE_USER = 10;
    public static final int MSG_DELETE_USER = 11;
    public static final int MSG_GET_GROUPS = 12;
    public static final int MSG_CREATE_GROUP = 13;
    public static final int MSG_GET_GROUP = 14;
    public static final int MSG_UPDATE_GROUP = 15;
    public static final int MSG_DELETE_GROUP = 16;

    public static final int MSG_GET_COMMUNITIES = 17;
    public static final int MSG_CREATE_COMMUNITY = 18;
    public static final int MSG_GET_COMMUNITY = 19;
    public static final int MSG_UPDATE_COMMUNITY = 20;
    public static final int MSG_DELETE_COMMUNITY = 21;

    public static final int MSG_GET_CLUSTERS = 22;
    public static final int MSG_CREATE_CLUSTERS = 23;
    public static final int MSG_GET_CLUSTER = 24;
    public static final int MSG_UPDATE_CLUSTER = 25;
    public static final int MSG_DELETE_CLUSTER = 26;

    public static final int MSG_GET_PROFILES = 27;
    public static final int MSG_CREATE_PROFILES = 28;
    public static final int MSG_GET_PROFILE = 29;
    public static final int MSG_UPDATE_PROFILE = 30;
    public static final int MSG_DELETE_PROFILE = 31;

    public static final int MSG_GET_DISPOSITIONS = 32;
    public static final int MSG_CREATE_DISPOSITION = 33;
    public static final int MSG_GET_DISPOSITION = 34;
    public static final int MSG_UPDATE_DISPOSITION = 35;
    public static final int MSG_DELETE_DISPOSITION = 36;

    /**
     * This group jumps to 42 after dispositions end at 36.
     */
    public static final int MSG_GET_GROUP_USERS = 42;
    public static final int MSG_ADD_GROUP_USER = 43;
    public static final int MSG_DELETE_GROUP_USER = 44;

    public static final int MSG_GET_USER_ASSISTS = 45;
    public static final int MSG_CREATE_USER_ASSIST = 46;
    public static final int MSG_UPDATE_USER_ASSIST = 47;
    public static final int MSG_DELETE_USER_ASSIST = 48;

    public static final int MSG_GET_ADMIN_REPORTS = 64;
    public static final int MSG_GET_CONVERSATIONS_TOPICS = 65;
    public static final int MSG_UPDATE_CONVERSATION_TOPIC = 66;

    public static final int MSG_GET_MEDIA_TYPES = 67;
    public static final int MSG_GET_LISTENERS = 68;
    public static final int MSG_GET_LISTENERS_MEDIA = 69;

    public static final int MSG_GET_ATTRIBUTES = 71;
    public static final int MSG_CREATE_ATTRIBUTE = 72;
    public static final int MSG_UPDATE_ATTRIBUTE = 73;
    public static final int MSG_DELETE_ATTRIBUTE = 74;

    public static final int MSG_GET_RULES = 76;
    public static final int MSG_CREATE_RULE = 77;
    public static final int MSG_UPDATE_RULE = 78;
    public static final int MSG_DELETE_RULE = 79;

    public static final int MSG_UPDATE_PROFILE_AVATAR = 80;
    public static final int MSG_UPDATE_PROFILE_FAN_PAGE_ICON_URL = 81;

    public static final int MSG_GET_BUSINESS_HOUR_DETAILS = 83;
    public static final int MSG_CREATE_UPDATE_BUSINESS_HOUR_DETAILS = 84;
    public static final int MSG_DELETE_BUSINESS_HOUR_DETAILS = 85;

    public static final int MSG_GET_TIMEZONES = 87;

    public static final int MSG_SYSTEM  =  90;

    public static final int MSG_GET_TENANT_ID  = 97;
    public static final int MSG_GET_SYNC_RESOURCES = 110;

    public static final int MSG_VALIDATE_PROFILE_EMAIL = 120;
    public static final int MSG_UPDATE_GLOBALS = 121;

    public static final int MSG_UPDATE_USER_AVATAR = 122;
    public static final int MSG_UPDATE_TENANT_AVATAR = 123;

    public static final int MSG_LIST_OAUTH2_TOKENS = 124;
    public static final int MSG_DELETE_OAUTH2_TOKEN = 125;
    public static final int MSG_LIST_OAUTH2_MAIL_SERVERS = 126;
    public static final int MSG_CREATE_OAUTH2_AUTHORIZATION_STATE = 127;

    public static final int MSG_QUERY_BASED_BULK_DISPOSITION = 128;

    public static final int MSG_CREATE_TENANT_MIGRATION_SCHEMA = 129;

    /**
     * Status codes: the two result codes sit at 1 and 2, and the positive error codes start at 3,
     * so none of them collide.
     */
    public static final int RESULT_SUCCESS = 1;
    public static final int RESULT_EMPTY = 2;

    /**
     * The only negative status code, so any check that finds errors by range must allow for it as
     * well as for 3 to 69 and 1000.
     */
    public static final int ERROR_LOADING_TENANT = -10;
    public static final int ERROR_CREATING_TENANT = 3;
    public static final int ERROR_UPDATING_TENANT = 4;

    public static final int ERROR_LOADING_USER = 5;
    public static final int ERROR_CREATING_USER = 6;
    public static final int ERROR_DELETING_TENANT = 7;
    public static final int ERROR_DELETING_USER = 8;
    public static final int ERROR_UPDATING_USER = 9;

    public static final int ERROR_CREATING_GROUP = 10;
    public static final int ERROR_UPDATING_GROUP = 11;
    public static final int ERROR_DELETING_GROUP = 12;

    public static final int ERROR_CREATING_COMMUNITY = 13;
    public static final int ERROR_UPDATING_COMMUNITY = 14;
    public static final int ERROR_DELETING_COMMUNITY = 15;

    public static final int ERROR_CREATING_CLUSTERS = 16;
    public static final int ERROR_UPDATING_CLUSTER = 17;
    public static final int ERROR_DELETING_CLUSTER = 18;

    public static final int ERROR_CREATING_PROFILE = 19;
    public static final int ERROR_UPDATING_PROFILE = 20;
    public static final int ERROR_DELETING_PROFILE = 21;

    public static final int ERROR_CREATING_DISPOSITION = 22;
    public static final int ERROR_UPDATING_DISPOSITION = 23;
    public static final int ERROR_DELETING_DISPOSITION = 24;

    /**
     * The error numbering skips 25–27 and later 33, 35–41, 43–44, 49, 51 and 67, so in-range
     * numbers are not all defined.
     */
    public static final int ERROR_CREATING_GROUP_USER = 28;
    public static final int ERROR_DELETING_GROUP_USER = 29;

    public static final int ERROR_CREATING_USER_ASSIST = 30;
    public static final int ERROR_UPDATING_USER_ASSIST = 31;
    public static final int ERROR_DELETING_USER_ASSIST = 32;

    public static final int ERROR_UPDATING_FACEBOOK_ACCOUNT = 34;

    public static final int ERROR_UPDATING_CONVERSATION_TOPICS = 42;

    public static final int ERROR_PORTAL_LOGIN = 45;

    public static final int ERROR_CREATING_ATTRIBUTE = 46;
    public static final int ERROR_UPDATING_ATTRIBUTE = 47;
    public static final int ERROR_DELETING_ATTRIBUTE = 48;


    public static final int ERROR_PERFORMING_GR = 50;
    public static final int ERROR_VALIDATING_PROFILE_EMAIL = 52;
    public static final int ERROR_UPDATING_GLOBALS = 53;

    public static final int ERROR_GETTING_BUSINESS_HOUR_DETAILS = 54;
    public static final int ERROR_CREATING_UPDATING_BUSINESS_HOUR_DETAILS = 55;
    public static final int ERROR_DELETING_BUSINESS_HOUR_DETAILS = 56;

    public static final int ERROR_DELETING_OAUTH2_TOKEN_NOT_FOUND = 57;
    public static final int ERROR_VALIDATING_PROFILE_EMAIL_TIMEOUT = 58;

    public static final int ERROR_QUERY_BASED_BULK_DISPOSITION_TIMEOUT = 59;
    public static final int ERROR_QUERY_BASED_BULK_DISPOSITION = 60;
    /**
     * The bulk-disposition errors run in sequence from 59 to 66 and then jump to 68.
     */
    public static final int ERROR_QUERY_BASED_BULK_DISPOSITION_WRONG_START_TIME = 61;
    public static final int ERROR_QUERY_BASED_BULK_DISPOSITION_WRONG_END_TIME = 62;
    public static final int ERROR_QUERY_BASED_BULK_DISPOSITION_WRONG_USER = 63;
    public static final int ERROR_QUERY_BASED_BULK_DISPOSITION_WRONG_SKILL_IDS = 64;
    public static final int ERROR_QUERY_BASED_BULK_DISPOSITION_WRONG_DISPOSITION = 65;
    public static final int ERROR_QUERY_BASED_BULK_DISPOSITION_WRONG_CLOSING_USER = 66;
    public static final int ERROR_QUERY_BASED_BULK_DISPOSITION_CLOSING_USER_NOT_ALLOWED = 68;

    public static final int ERROR_CREATING_TENANT_MIGRATION_SCHEMA = 69;

    /**
     * Sits above every other status code, so a new specific error added below 1000 does not
     * collide with it.
     */
    public static final int ERROR_GENERIC = 1000;

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    /**
     * A new instance starts with status 0, msgType 0, and all strings and the array null.
     */
    public JSONResponse(){
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public JSONArray getmJSArray() {
        return mJSArray;
    }

    public void setmJSArray(JSONArray mJSArray) {
        this.mJSArray = mJSArray;
    }

    /**
     * These three setters have no matching getters; their values reach callers only through the
     * "name", "email" and "id" keys in toJSON.
     */
    public void setName(String id) 
    { 
        name = id;
    }
    public void setEmail(String id) 
    { 
        email = id;
    }
    public void setId(String id) 
    {
        this.id = id;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    /**
     * Builds a new JSONObject from the current field values on each call, so setters called later
     * affect the next call but not an object already returned. Key case is mixed: "Status" and
     * "MsgType" are capitalised, while the rest are lower case.
     */
    public JSONObject toJSON(){
        final JSONObject jsonobj;
        try {
            jsonobj=new JSONObject();
            jsonobj.put("Status", status);
            jsonobj.put("MsgType", msgType);
            // In org.json, put with a null value removes the key, so an unset name, email, id or
            // errorMsg is absent from the output rather than written as null.
            jsonobj.put("name", name);
            jsonobj.put("email", email);
            jsonobj.put("id", id);
            jsonobj.put("errorMsg", errorMsg);
            if (mJSArray != null) {
                jsonobj.put("array", mJSArray);
            }
        }
        catch (Exception e){
            return null;
        }
        return jsonobj;
    }
}
