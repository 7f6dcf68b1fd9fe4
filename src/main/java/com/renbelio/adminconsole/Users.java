/*
 * Reads and writes user records in the users table, their per-user ACD settings in usersfilter,
 * and a user's rows in activelogins and socialitems, through static methods over ODBCAccess. Most
 * public methods open their own connection to RESTAPI.mODBCContext, prepare a statement, bind
 * values by 1-based position and call Disconnect in a finally block. createUserFilter,
 * createFive9UserFilter, updateFive9UserFilter and getUserFromFive9Id instead run on a connection
 * the caller already opened and leave it open. Users are soft-deleted through deletionTime: the
 * row-mapping reads and getUserFromFive9Id filter on deletionTime = 0, while the other id and
 * email lookups do not. createFive9User is the create-or-update path: it looks a user up by tenant
 * and five9userid, then calls updateFive9User or createUser. Each of those writes the users row
 * first, then the usersfilter row, then, given an avatar URL, the avatar on a separate connection.
 */
package com.renbelio.adminconsole;

import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.json.JSONArray;

/**
 * Holds no per-instance state; the only shared values are the logger below and the
 * RESTAPI.mODBCContext used to open connections, so calls are independent except where one
 * method's write feeds another's lookup.
 */
public class Users {

    /**
     * Shared logger for every method except getUserTenant, which fetches its own local instance
     * that shadows this field.
     */
    private static LoggerI log = Log4jImp.getInstance();

    /**
     * Looks up one live user by matching the given value against either the email or the
     * externalid column and returns it as a one-element JSON array. A tenantName of "-1", compared
     * ignoring case, searches all tenants but returns the user only when its role is 0. Otherwise
     * the search is limited to the id from Tenants.getTenantId. Returns null when the connection
     * fails, no row matches, the role check fails or an SQLException occurs.
     */
    public static JSONArray getUser(String tenantName, String email) {
        log.debug("getUser() From Database tenant [%s]  email [%s]", tenantName, email);
        User user = null;
        JSONArray lvArrayOfTenants = null;
        ODBCAccess odbcAccess = new ODBCAccess();
        // The tenant id is obtained before the connection opens and before the "-1" test, so
        // Tenants.getTenantId is called even for the all-tenant search, where its result is never
        // bound.
        long lvTenantId = Tenants.getTenantId(tenantName);
        if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext) == true) {

            try {
                boolean isNetworkAdmin = false;
                if (tenantName.compareToIgnoreCase("-1") == 0) {
                    isNetworkAdmin = true;
                    // The value is bound twice, once for users.email and once for
                    // users.externalid, so a caller may pass either identifier; for example
                    // passing "agent7" finds a row whose externalid is "agent7" even if its email
                    // differs.
                    odbcAccess.CreatePrepareStatement("SELECT users.id,users.localFileName,users.URLimage,users.email,users.fname,users.lname,users.role,users.chatName,users.creationTime,users.deletionTime,users.modificationTime,users.externalId, " +
                            "users.tenantId, users.chatWelcomeMessage, users.chatTerminateMessage, users.maxChat,users.maxEmail,users.maxSocial,users.maxOnlineWorkitem,users.maxOfflineWorkitem,users.maxCase,users.maxSMS, " +
                            "users.externalId, " +
                            " chatACDtype, emailACDtype, socialACDtype,time_zone, onlineWorkitemACDtype, offlineWorkitemACDtype, caseACDtype, smsACDtype " +
                            " FROM users " +
                            " LEFT JOIN usersfilter on users.id = usersfilter.id " +
                            "WHERE (users.email = ? OR users.externalid = ?) AND users.deletionTime = 0");

                    odbcAccess.SetField(1, email);
                    odbcAccess.SetField(2, email);

                } else {

                    odbcAccess.CreatePrepareStatement("SELECT users.id,users.localFileName,users.URLimage,users.email,users.fname,users.lname,users.role,users.creationTime,users.deletionTime,users.chatName, users.externalId, users.modificationTime," +
                            "users.tenantId, users.chatWelcomeMessage, users.chatTerminateMessage, users.maxChat,users.maxEmail,users.maxSocial,users.maxOnlineWorkitem,users.maxOfflineWorkitem,users.maxCase,users.maxSMS, " +
                            "users.externalId, " +
                            " chatACDtype, emailACDtype, socialACDtype,time_zone, onlineWorkitemACDtype, offlineWorkitemACDtype, caseACDtype, smsACDtype  " +
                            " FROM users " +
                            " LEFT JOIN usersfilter on users.id = usersfilter.id " +
                            "WHERE (users.email = ? OR users.externalid = ?) AND users.tenantid = ? AND users.deletionTime = 0 ");
                    // Positions 1 and 2 take the same value for the email-or-externalid match;
                    // position 3 limits the match to the resolved tenant.
                    odbcAccess.SetField(1, email);
                    odbcAccess.SetField(2, email);
                    odbcAccess.SetField(3, lvTenantId);
                }
                // The ResultSet is read only while the connection is open; the finally block's
                // Disconnect runs after the row is mapped, including after any return inside the
                // try.
                ResultSet r = odbcAccess.Select();
                user = null;
                // An if rather than a loop: only the first matching row is used, in whatever order
                // the database returns it.
                if (r.next()) {
                    lvArrayOfTenants = new JSONArray();

                    user = new User();
                    // Users columns are read by their table-qualified labels such as "users.id",
                    // while the ACD types and time_zone below are read by bare name.
                    user.setId(r.getLong("users.id"));
                    user.setEmail(r.getString("users.email"));
                    user.setFname(r.getString("users.fname"));
                    user.setLname(r.getString("users.lname"));
                    user.setChatName(r.getString("users.chatName"));
                    user.setRole(r.getInt("users.role"));
                    user.setCreationtime(r.getLong("users.creationTime"));
                    user.setDeletionTime(r.getLong("users.deletionTime"));
                    user.setModificationTime(r.getLong("users.modificationTime"));
                    user.setTenantId(r.getLong("users.tenantId"));
                    user.setURLimage(r.getString("users.URLimage"));
                    user.setLocalFileName(r.getString("users.localFileName"));
                    user.setExternalId(r.getString("users.externalId"));
                    user.setChatGoodbyeMessage(r.getString("users.chatTerminateMessage"));
                    user.setChatWelcomeMessage(r.getString("users.chatWelcomeMessage"));
                    user.setMaxChat(r.getInt("users.maxChat"));
                    user.setMaxEmail(r.getInt("users.maxEmail"));
                    user.setMaxSocial(r.getInt("users.maxSocial"));
                    user.setMaxOnlineWorkitem(r.getInt("users.maxOnlineWorkitem"));
                    user.setMaxOfflineWorkitem(r.getInt("users.maxOfflineWorkitem"));
                    user.setMaxCase(r.getInt("users.maxCase"));
                    user.setMaxSMS(r.getInt("users.maxSMS"));

                    // The ACD type columns come through the LEFT JOIN from usersfilter; for a user
                    // with no usersfilter row they are SQL NULL, which JDBC getInt reads as 0.
                    user.setChatACDtype(r.getInt("chatACDtype"));
                    user.setEmailACDtype(r.getInt("emailACDtype"));
                    user.setSocialACDtype(r.getInt("socialACDtype"));
                    user.setOnlineWorkitemACDtype(r.getInt("onlineWorkitemACDtype"));
                    user.setOfflineWorkitemACDtype(r.getInt("offlineWorkitemACDtype"));
                    user.setCaseACDtype(r.getInt("caseACDtype"));
                    user.setSMSACDtype(r.getInt("smsACDtype"));

                    user.setTimezone(r.getString("time_zone"));

                    // In the all-tenant mode only role 0 users are returned; any other role yields
                    // null even though a row matched, and the finally block still disconnects.
                    if (isNetworkAdmin) {
                        if (user.getRole() != 0)
                            return null;
                    }

                    // The external id was already set from the same column above; any exception
                    // from this second read is swallowed and leaves that earlier value in place.
                    try {
                        user.setExternalId(r.getString("users.externalId"));
                    } catch (Exception e) {
                    }

                    // The user is serialized with toJSON and wrapped in a fresh array, so callers
                    // see either null or an array of exactly one element.
                    lvArrayOfTenants.put(user.toJSON());
                    return lvArrayOfTenants;
                }
            } catch (SQLException e) {
                // An SQLException is logged and control falls through to the final return null.
                log.exception(e, "EXCEPTION: getUser");
            } finally {
                odbcAccess.Disconnect();
            }
        }
        return null;
    }

    /**
     * Same lookup, mapping and role rule as getUser, but matched on the five9userid column instead
     * of email or externalid. Here Tenants.getTenantId is called only inside the tenant-scoped
     * branch, so the "-1" all-tenant search never resolves a tenant. Returns a one-element JSON
     * array, or null in the same cases as getUser.
     */
    public static JSONArray getUserFromId(String tenantName, String five9id) {
        log.debug("getUser() From Database tenant [%s]  id [%s]", tenantName, five9id);
        User user = null;
        JSONArray lvArrayOfTenants = null;
        ODBCAccess odbcAccess = new ODBCAccess();

        if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext) == true) {

            try {
                boolean isNetworkAdmin = false;
                if (tenantName.compareToIgnoreCase("-1") == 0) {
                    isNetworkAdmin = true;
                    // In the all-tenant mode the only filters are five9userid and deletion, so the
                    // same id in two tenants yields whichever row comes first, and the role check
                    // below then decides.
                    odbcAccess.CreatePrepareStatement("SELECT users.id,users.localFileName,users.URLimage,users.email,users.fname,users.lname,users.role,users.chatName,users.creationTime,users.deletionTime,users.modificationTime,users.externalId, " +
                            "users.tenantId, users.chatWelcomeMessage, users.chatTerminateMessage, users.maxChat,users.maxEmail,users.maxSocial,users.maxOnlineWorkitem,users.maxOfflineWorkitem,users.maxCase,users.maxSMS, " +
                            "users.externalId, " +
                            " chatACDtype, emailACDtype, socialACDtype,time_zone, onlineWorkitemACDtype, offlineWorkitemACDtype, caseACDtype, smsACDtype " +
                            " FROM users " +
                            " LEFT JOIN usersfilter on users.id = usersfilter.id " +
                            "WHERE users.five9userid = ? AND users.deletionTime = 0");

                    // The id is bound as a string here, while getUserFromFive9Id binds the same
                    // column as a long.
                    odbcAccess.SetField(1, five9id);

                } else {
                    long lvTenantId = Tenants.getTenantId(tenantName);

                    odbcAccess.CreatePrepareStatement("SELECT users.id,users.localFileName,users.URLimage,users.email,users.fname,users.lname,users.role,users.creationTime,users.deletionTime,users.chatName, users.externalId, users.modificationTime," +
                            "users.tenantId, users.chatWelcomeMessage, users.chatTerminateMessage, users.maxChat,users.maxEmail,users.maxSocial,users.maxOnlineWorkitem,users.maxOfflineWorkitem,users.maxCase,users.maxSMS, " +
                            "users.externalId, " +
                            " chatACDtype, emailACDtype, socialACDtype,time_zone, onlineWorkitemACDtype, offlineWorkitemACDtype, caseACDtype, smsACDtype  " +
                            " FROM users " +
                            " LEFT JOIN usersfilter on users.id = usersfilter.id " +
                            "WHERE users.five9userid = ? AND users.tenantid = ? AND users.deletionTime = 0 ");
                    odbcAccess.SetField(1, five9id);
                    odbcAccess.SetField(2, lvTenantId);
                }
                ResultSet r = odbcAccess.Select();
                user = null;
                // Only the first matching row is mapped; further rows are ignored.
                if (r.next()) {
                    lvArrayOfTenants = new JSONArray();

                    user = new User();
                    user.setId(r.getLong("users.id"));
                    user.setEmail(r.getString("users.email"));
                    user.setFname(r.getString("users.fname"));
                    user.setLname(r.getString("users.lname"));
                    user.setChatName(r.getString("users.chatName"));
                    user.setRole(r.getInt("users.role"));
                    user.setCreationtime(r.getLong("users.creationTime"));
                    user.setDeletionTime(r.getLong("users.deletionTime"));
                    user.setModificationTime(r.getLong("users.modificationTime"));
                    user.setTenantId(r.getLong("users.tenantId"));
                    user.setURLimage(r.getString("users.URLimage"));
                    user.setLocalFileName(r.getString("users.localFileName"));
                    user.setExternalId(r.getString("users.externalId"));
                    user.setChatGoodbyeMessage(r.getString("users.chatTerminateMessage"));
                    user.setChatWelcomeMessage(r.getString("users.chatWelcomeMessage"));
                    user.setMaxChat(r.getInt("users.maxChat"));
                    user.setMaxEmail(r.getInt("users.maxEmail"));
                    user.setMaxSocial(r.getInt("users.maxSocial"));
                    user.setMaxOnlineWorkitem(r.getInt("users.maxOnlineWorkitem"));
                    user.setMaxOfflineWorkitem(r.getInt("users.maxOfflineWorkitem"));
                    user.setMaxCase(r.getInt("users.maxCase"));
                    user.setMaxSMS(r.getInt("users.maxSMS"));

                    user.setChatACDtype(r.getInt("chatACDtype"));
                    user.setEmailACDtype(r.getInt("emailACDtype"));
                    user.setSocialACDtype(r.getInt("socialACDtype"));
                    user.setOnlineWorkitemACDtype(r.getInt("onlineWorkitemACDtype"));
                    user.setOfflineWorkitemACDtype(r.getInt("offlineWorkitemACDtype"));
                    user.setCaseACDtype(r.getInt("caseACDtype"));
                    user.setSMSACDtype(r.getInt("smsACDtype"));

                    user.setTimezone(r.getString("time_zone"));

                    // All-tenant lookups return only role 0 users; a match with any other role
                    // gives null.
                    if (isNetworkAdmin) {
                        if (user.getRole() != 0)
                            return null;
                    }

                    try {
                        user.setExternalId(r.getString("users.externalId"));
                    } catch (Exception e) {
                    }

                    lvArrayOfTenants.put(user.toJSON());
                    return lvArrayOfTenants;
                }
            } catch (SQLException e) {
                log.exception(e, "EXCEPTION: getUser");
            } finally {
                odbcAccess.Disconnect();
            }
        }
        return null;
    }

    /**
     * Inserts the usersfilter row keyed by the users id on the caller's already connected
     * ODBCAccess, which it neither opens nor closes. Positions 2 to 11 take fixed values and 12 to
     * 18 the seven ACD types. With INSERT IGNORE, MySQL downgrades errors such as a duplicate key
     * to warnings, so an existing row is left unchanged and no row is affected; updateFive9User
     * falls back to an update on a result of 0.
     */
    private static int createUserFilter(ODBCAccess dbAccess, long userId, int social_acd_type, int email_acd_type, int chat_acd_type, int online_workitem_acd_type, int offline_workitem_acd_type, int case_acd_type, int sms_acd_type) {

        dbAccess.CreatePrepareStatement("INSERT IGNORE INTO usersfilter (id, isFIFO, creationTime, daterangeStart, daterangeEnd, dispositionId, clusterId, isSpam, isSentiment, priority, profileId, socialACDtype, chatACDtype, emailACDtype, onlineWorkitemACDtype, offlineWorkitemACDtype, caseACDtype, smsACDtype ) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        dbAccess.SetField(1, userId);
        dbAccess.SetField(2, 0); // isFIFO
        // Creation time is stored in whole seconds: 1,700,000,123,456 ms divided by 1000 gives
        // 1,700,000,123 through long division.
        dbAccess.SetField(3, System.currentTimeMillis() / 1000); // date
        dbAccess.SetField(4, -1); // daterangeStart
        dbAccess.SetField(5, -1); // daterangeEnd
        dbAccess.SetField(6, 1); // dispositionId
        dbAccess.SetField(7, 1); // clusterId
        dbAccess.SetField(8, 1); // isSpam
        dbAccess.SetField(9, 1); // isSentiment
        dbAccess.SetField(10, 1); // priority
        dbAccess.SetField(11, 1); // profileId

        // The parameters arrive as social, email, chat, but they bind in column-list order: social
        // at 12, chat at 13, email at 14, so swapping arguments here would cross the chat and
        // email settings.
        dbAccess.SetField(12, social_acd_type); // social
        dbAccess.SetField(13, chat_acd_type); // chat
        dbAccess.SetField(14, email_acd_type); // email acd type
        dbAccess.SetField(15, online_workitem_acd_type); // online workitem acd type
        dbAccess.SetField(16, offline_workitem_acd_type); // offline workitem acd type
        dbAccess.SetField(17, case_acd_type); // case acd type
        dbAccess.SetField(18, sms_acd_type); // sms acd type

        // InsertUpdate's result is returned unchanged; callers compare it against 0 and 1.
        return dbAccess.InsertUpdate();
    }

    /**
     * Creates the filter row taking only the social, email, chat and case ACD types from the
     * caller; online workitem, offline workitem and SMS ACD types are fixed at 1. Runs on the
     * caller's connection.
     */
    private static int createFive9UserFilter(ODBCAccess dbAccess, long userId, int social_acd_type, int email_acd_type, int chat_acd_type, int case_acd_type) {
        return createUserFilter(dbAccess, userId, social_acd_type, email_acd_type, chat_acd_type, 1, 1, case_acd_type, 1);
    }

    /**
     * Overwrites just the chat, email, social and case ACD types of the usersfilter row with this
     * id; the other columns keep their values. The id is bound as the string it arrived as, and
     * the caller's connection is used and left open.
     */
    private static int updateFive9UserFilter(ODBCAccess odbcAccess, String userId, int social_acd_type, int email_acd_type, int chat_acd_type, int case_acd_type) {
        String lvQuery = "UPDATE usersfilter SET chatACDtype = ?, emailACDtype = ?, " +
                "socialACDtype = ?, caseACDtype = ? " +
                "WHERE id = ?";
        // The counter is post-incremented for the first four fields and used as-is for the last,
        // so the WHERE id lands on position 5.
        int nbFields = 1;
        odbcAccess.CreatePrepareStatement(lvQuery);
        odbcAccess.SetField(nbFields++, chat_acd_type);
        odbcAccess.SetField(nbFields++, email_acd_type);
        odbcAccess.SetField(nbFields++, social_acd_type);
        odbcAccess.SetField(nbFields++, case_acd_type);
        odbcAccess.SetField(nbFields, userId);

        return odbcAccess.InsertUpdate();
    }

    /**
     * Inserts a users row, reads its id back through getUserFromFive9Id on the same connection,
     * inserts the usersfilter row and then stores the avatar. Email must be non-null, role not -1
     * and tenantId above 0, or it returns false before connecting. The result reflects only the
     * last statement that completed: after both inserts it is the filter insert's count, so true
     * needs that insert to affect at least one row.
     */
    public static boolean createUser(String email, String fname, String lname, int role, Long tenantId, String externalId, String five9Userid, int social, int emails, int chats, int social_acd_type, int email_acd_type, int chat_acd_type, int social_enabled, int chat_enabled, int email_enabled, int case_enabled, String avatarURL, String chatWelcomeMessage, String chatTerminateMessage, String timezone, String chatName, int online_workitem_acd_type, int offline_workitem_acd_type, int case_acd_type, int sms_acd_type, int maxOnlineWorkitem, int maxOfflineWorkitem, int maxCase, int maxSMS) {

        log.debug("");
        log.debug(" -> createUser() Database ");
        log.debug("");
        log.debug("   email \t%s", email);
        log.debug("   tenantid \t%s", tenantId);

        // Validation runs before any connection is opened, so a rejected call changes no database
        // state.
        if (email == null || (role == -1) || (tenantId <= 0)) {
            log.debug("ERROR: createUser() Email, Role and tenantId are mandatory");
            return false;
        }

        String lvFNAME = null;
        String lvLNAME = null;

        // Missing names become " No Name" and " ", each with a leading space, so the fname and
        // lname columns are never bound to null.
        if (fname == null)
            lvFNAME = " No Name";
        else
            lvFNAME = fname;

        if (lname == null)
            lvLNAME = " ";
        else
            lvLNAME = lname;

        ODBCAccess odbcAccess = new ODBCAccess();
        if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext) == false)
            return false;

        int lvResult = -1;

        try {
            // Both creationTime and modificationTime get this same second-resolution value, so a
            // new row starts with the two equal.
            Long lvNow = System.currentTimeMillis() / 1000;

            // A chat_enabled of -1 selects the short insert. The workitem, case and SMS maxima and
            // the four enabled flags are then not written and take column defaults.
            if (chat_enabled == -1)
                odbcAccess.CreatePrepareStatement("INSERT INTO users (email,fname,lname,role,creationTime,modificationTime,tenantId, externalId, five9userid, maxChat, maxEmail, maxSocial,chatWelcomeMessage,chatTerminateMessage,time_zone,chatName) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            else
                odbcAccess.CreatePrepareStatement("INSERT INTO users (email,fname,lname,role,creationTime,modificationTime,tenantId, externalId, five9userid, maxChat, maxEmail, maxSocial,chatWelcomeMessage,chatTerminateMessage,time_zone,chatName,maxOnlineWorkitem,maxOfflineWorkitem, maxCase, maxSMS,chatEnabled,socialEnabled,emailEnabled,caseEnabled) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            // Binding order must match the column list of whichever statement was prepared above.
            // The extra eight fields are bound only for the long form.
            int fieldIdx = 1;
            odbcAccess.SetField(fieldIdx++, email);
            odbcAccess.SetField(fieldIdx++, lvFNAME);
            odbcAccess.SetField(fieldIdx++, lvLNAME);
            odbcAccess.SetField(fieldIdx++, role);
            odbcAccess.SetField(fieldIdx++, lvNow);
            odbcAccess.SetField(fieldIdx++, lvNow);
            odbcAccess.SetField(fieldIdx++, tenantId);
            odbcAccess.SetField(fieldIdx++, externalId);
            odbcAccess.SetField(fieldIdx++, five9Userid);
            odbcAccess.SetField(fieldIdx++, chats);
            odbcAccess.SetField(fieldIdx++, emails);
            odbcAccess.SetField(fieldIdx++, social);
            odbcAccess.SetField(fieldIdx++, chatWelcomeMessage);
            odbcAccess.SetField(fieldIdx++, chatTerminateMessage);
            odbcAccess.SetField(fieldIdx++, timezone);
            odbcAccess.SetField(fieldIdx++, chatName);

            // This test must mirror the one that chose the statement: with chat_enabled -1 binding
            // stops at position 16, otherwise it continues to 24.
            if (chat_enabled != -1) {
                odbcAccess.SetField(fieldIdx++, maxOnlineWorkitem);
                odbcAccess.SetField(fieldIdx++, maxOfflineWorkitem);
                odbcAccess.SetField(fieldIdx++, maxCase);
                odbcAccess.SetField(fieldIdx++, maxSMS);
                odbcAccess.SetField(fieldIdx++, chat_enabled);
                odbcAccess.SetField(fieldIdx++, social_enabled);
                odbcAccess.SetField(fieldIdx++, email_enabled);
                odbcAccess.SetField(fieldIdx++, case_enabled);
            }

            // The insert's count is kept in lvResult so that, if a later step throws, the catch
            // below leaves this value deciding the return.
            lvResult = odbcAccess.InsertUpdate();

            // The id is read back by tenant and five9userid among live rows, not from the insert
            // itself. five9Userid must parse as a long: a null or non-numeric value throws
            // NumberFormatException, which skips the filter and avatar steps and leaves the
            // insert's count as the result.
            long lvUserId = getUserFromFive9Id(odbcAccess, tenantId, Long.parseLong(five9Userid));

            // getUserFromFive9Id returns 0 both for no row and for an error, so either case ends
            // here with false, leaving the new users row without a usersfilter row.
            if (lvUserId == 0) {
                log.debug(" EXCEPTION::UserId is null. This user will not work");
                return false;
            }

            // lvResult is replaced by the filter insert's count, so from here the method's result
            // depends on the filter row rather than on the users row.
            lvResult = createUserFilter(odbcAccess, lvUserId, social_acd_type, email_acd_type, chat_acd_type,
                    online_workitem_acd_type, offline_workitem_acd_type, case_acd_type, sms_acd_type);


            // update image
            try {
                // The avatar URL is stored in both URLimage and localFileName.
                // updateUserAvatarInDB opens a second connection while this one is still open, and
                // its failures are logged without touching lvResult.
                if (avatarURL != null && !avatarURL.isEmpty()) {
                    updateUserAvatarInDB(lvUserId, avatarURL, avatarURL);
                }
            } catch (Exception e) {
                log.exception(e, "Exception uploading f9 avatar");
            }

        } catch (Exception e) {
            // the result of the last completed statement decides
        } finally {
            odbcAccess.Disconnect();
        }

        // Example: an insert count of 1 then a filter count of 1 gives true; a filter count of 0
        // gives false even though the users row was written.
        if (lvResult < 1)
            return false;
        else
            return true;

    }

    /**
     * Updates the external id, chat greeting, chat goodbye and chat name of the user with this id,
     * refreshes modificationTime and sets deletiontime to 0, which also restores a soft-deleted
     * user. Returns true only when at least one row was affected; a failed connection or an
     * exception gives false.
     */
    public static boolean updateUserFromSCCAdmin(String id, String externalId, String chatWelcomeMessage, String chatTerminateMessage, String chatName) {
        log.debug("updateUserFromSCCAdmin");

        ODBCAccess odbcAccess = new ODBCAccess();
        try {
            if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext) == false)
                return false;

            String lvQuery = "UPDATE users SET modificationTime = ?, externalId = ?, chatWelcomeMessage = ?, chatTerminateMessage = ?, chatName = ?, deletiontime = 0 WHERE id = ?";
            int nbFields = 1;
            odbcAccess.CreatePrepareStatement(lvQuery);
            odbcAccess.SetField(nbFields++, System.currentTimeMillis() / 1000);
            odbcAccess.SetField(nbFields++, externalId);
            odbcAccess.SetField(nbFields++, chatWelcomeMessage);
            odbcAccess.SetField(nbFields++, chatTerminateMessage);
            odbcAccess.SetField(nbFields++, chatName);
            // The id is bound as a string in the last position, after the five SET values in their
            // listed order.
            odbcAccess.SetField(nbFields++, id);

            log.debug("  - lvQuery: %s", lvQuery);

            int lvResult = odbcAccess.InsertUpdate();
            return lvResult > 0;

        } catch (Exception e) {
            log.exception(e, "");
        } finally {
            odbcAccess.Disconnect();
        }

        return false;
    }

    /**
     * Lists every live user of the named tenant as JSON objects in one array, with the same field
     * mapping as getUser. It never returns null: a failed connection or a tenant with no users
     * gives an empty array, and an SQLException keeps whatever users were added before it.
     */
    public static JSONArray getTenantsUsers(String pTenantName) {
        log.debug("getUsers() From Database [%s]", pTenantName);
        User user = null;
        JSONArray lvArrayOfUsers = new JSONArray();
        ODBCAccess odbcAccess = new ODBCAccess();
        long lvTenantId = Tenants.getTenantId(pTenantName);

        if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext) == true) {
            odbcAccess.CreatePrepareStatement("SELECT users.id,users.localFileName,users.URLimage," +
                    "users.email,users.fname, " +
                    "users.lname,users.role,users.creationTime, users.chatName, users.chatWelcomeMessage, users.chatTerminateMessage, users.maxChat,users.maxEmail,users.maxSocial," +
                    "users.maxOnlineWorkitem,users.maxOfflineWorkitem, users.maxCase, users.maxSMS, users.deletionTime,users.modificationTime," +
                    "users.tenantId,  users.externalId, users.time_zone, " +
                    " chatACDtype, emailACDtype, socialACDtype, onlineWorkitemACDtype, offlineWorkitemACDtype, caseACDtype, smsACDtype " +
                    " FROM users " +
                    " LEFT JOIN usersfilter on users.id = usersfilter.id " +
                    " WHERE users.deletionTime = 0 AND users.tenantId = ? ");
            // The tenant id from Tenants.getTenantId, called before connecting, is the query's
            // only parameter.
            odbcAccess.SetField(1, lvTenantId);

            // A null result from Select reads as no rows.
            try {
                ResultSet r = odbcAccess.Select();
                user = null;
                // Unlike the single-user lookups, this loop maps every returned row into the
                // array.
                while (r != null && r.next()) {
                    user = new User();
                    user.setId(r.getLong("users.id"));
                    user.setEmail(r.getString("users.email"));
                    user.setFname(r.getString("users.fname"));
                    user.setLname(r.getString("users.lname"));
                    user.setChatName(r.getString("users.chatName"));
                    user.setRole(r.getInt("users.role"));
                    user.setCreationtime(r.getLong("users.creationTime"));
                    user.setDeletionTime(r.getLong("users.deletionTime"));
                    user.setModificationTime(r.getLong("users.modificationTime"));
                    user.setTenantId(r.getLong("users.tenantId"));
                    user.setURLimage(r.getString("users.URLimage"));
                    user.setLocalFileName(r.getString("users.localFileName"));
                    user.setExternalId(r.getString("users.externalId"));
                    user.setChatGoodbyeMessage(r.getString("users.chatTerminateMessage"));
                    user.setChatWelcomeMessage(r.getString("users.chatWelcomeMessage"));
                    user.setMaxChat(r.getInt("users.maxChat"));
                    user.setMaxEmail(r.getInt("users.maxEmail"));
                    user.setMaxSocial(r.getInt("users.maxSocial"));
                    user.setMaxOnlineWorkitem(r.getInt("users.maxOnlineWorkitem"));
                    user.setMaxOfflineWorkitem(r.getInt("users.maxOfflineWorkitem"));
                    user.setMaxCase(r.getInt("users.maxCase"));
                    user.setMaxSMS(r.getInt("users.maxSMS"));

                    user.setChatACDtype(r.getInt("chatACDtype"));
                    user.setEmailACDtype(r.getInt("emailACDtype"));
                    user.setSocialACDtype(r.getInt("socialACDtype"));
                    user.setOnlineWorkitemACDtype(r.getInt("onlineWorkitemACDtype"));
                    user.setOfflineWorkitemACDtype(r.getInt("offlineWorkitemACDtype"));
                    user.setCaseACDtype(r.getInt("caseACDtype"));
                    user.setSMSACDtype(r.getInt("smsACDtype"));

                    // Here time_zone is read with its table prefix, matching the users.time_zone
                    // in this query's select list; the single-user queries select and read it
                    // bare.
                    user.setTimezone(r.getString("users.time_zone"));

                    lvArrayOfUsers.put(user.toJSON());
                }
            } catch (SQLException e) {
                log.exception(e, "EXCEPTION: getTenants Users");
            } finally {
                // Disconnect sits inside the connected branch, so it runs only when the connection
                // opened.
                odbcAccess.Disconnect();
            }
        }
        return lvArrayOfUsers;
    }

    /**
     * Updates the user when one with this five9userid already exists in the tenant, otherwise creates it.
     */
    public static boolean createFive9User(String email, String fname, String lname, int role, long tenantId,
                                          String externalid, String five9Userid, int social, int emails, int chats, int cases,
                                          int social_acd_type, int email_acd_type, int chat_acd_type, int case_acd_type,
                                          int social_enabled, int chat_enabled, int email_enabled, int case_enabled,
                                          String avatarURL, String timeZone) {

        log.debug("");
        log.debug(" -> create/update vcc/scc user");
        log.debug("");

        // tenantId is rejected only when exactly -1, unlike createUser which rejects any value of
        // 0 or less; a five9Userid of "-1" counts as missing.
        if (email == null || email.isEmpty() || (role == -1) || (tenantId == -1) || five9Userid == null
                || five9Userid.isEmpty() || "-1".equals(five9Userid)) {
            log.debug("ERROR: createFive9User() Email, Role, five9userid and TenantId are mandatory");
            return false;
        }

        // A null fname becomes the email and a null lname stays "ND", so both names passed on to
        // createUser or updateFive9User are non-null.
        String lvFNAME = "ND";
        String lvLNAME = "ND";

        if (fname != null)
            lvFNAME = fname;
        else
            lvFNAME = email;

        if (lname != null)
            lvLNAME = lname;

        // A disabled channel forces its capacity to 0. Example: chat_enabled 0 with chats 5 stores
        // maxChat 0, while chat_enabled 1 keeps 5. Only the value 0 counts as disabled, so -1
        // leaves the count as given.
        if (chat_enabled == 0) {
            chats = 0;
        }

        if (email_enabled == 0) {
            emails = 0;
        }

        if (social_enabled == 0) {
            social = 0;
        }

        if (case_enabled == 0) {
            cases = 0;
        }

        try {
            log.debug("");

            log.debug("\t\t- params tenant %s five9userid %s externalid %s email %s", tenantId, five9Userid, externalid, email);

            log.debug("");

            String userId = null;
            // This lookup ignores deletionTime, so a soft-deleted user with the same five9userid
            // takes the update path and, because updateFive9User clears deletiontime, is restored
            // instead of inserted again.
            userId = Users.getUserIdFromFive9UserId(five9Userid, tenantId);
            if (userId != null) {
                log.debug("");
                log.debug(" SX:Update User! " + email + " scc_id " + userId);
                // A failed update, like a failed createUser below, makes this method return false.
                if (!updateFive9User(userId, email, lvFNAME, lvLNAME, role, externalid, five9Userid, social, emails, chats, cases,
                        social_acd_type, email_acd_type, chat_acd_type, case_acd_type, social_enabled, chat_enabled, email_enabled,
                        case_enabled, avatarURL, ""))
                    return false;
            } else {
                log.debug("");
                log.debug(" SX:Create User! " + email);
                // The create path fills createUser's remaining parameters with fixed values: empty
                // welcome, goodbye and timezone strings, the first name as chat name, ACD type 1
                // for online workitem, offline workitem and SMS, and maxima of 3 for online
                // workitem, offline workitem and SMS, while maxCase takes cases. A chat_enabled of
                // -1 reaches createUser unchanged and selects its short insert.
                if (!createUser(email, lvFNAME, lvLNAME, role, tenantId, externalid, five9Userid, social, emails,
                        chats, social_acd_type, email_acd_type, chat_acd_type, social_enabled, chat_enabled, email_enabled, case_enabled, avatarURL,
                        "", "", "", lvFNAME, 1, 1, case_acd_type, 1, 3, 3, cases, 3))
                    return false;
            }
        } catch (Exception e) {
            // Only exceptions escaping both helpers reach here; each helper already returns false
            // for its own handled failures.
            log.exception(e, "EXCEPTION handling user");
            return false;
        }

        return true;
    }

    /**
     * Rewrites the identity, role, capacity and enabled columns of the users row with this id,
     * clears deletiontime, then makes sure a usersfilter row carries the four ACD types and
     * finally stores the avatar. Requires a non-null email and a role other than -1. Once the
     * users update affects a row the method returns true whatever the filter and avatar steps
     * give; no matching row, a failed connection or an exception gives false.
     */
    public static boolean updateFive9User(String id, String email, String fname, String lname, int role, String externalId, String five9userid, int social, int emails, int chats, int cases, int social_acd_type, int email_acd_type, int chat_acd_type, int case_acd_type, int social_enabled, int chat_enabled, int email_enabled, int case_enabled, String avatarURL, String timezone) {
        log.debug("");
        log.debug("  updateFive9User()");

        if (email == null || (role == -1)) {
            log.debug("ERROR: updateUser() Email and Role are mandatory");
            return false;
        }

        String lvFNAME = null;
        String lvLNAME = null;

        // A null fname here becomes " No Name " with spaces on both sides and a null lname becomes
        // " ".
        if (fname == null)
            lvFNAME = " No Name ";
        else
            lvFNAME = fname;

        if (lname == null)
            lvLNAME = " ";
        else
            lvLNAME = lname;

        ODBCAccess odbcAccess = new ODBCAccess();
        try {
            if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext) == false)
                return false;

            Long lvNow = System.currentTimeMillis() / 1000;

            // Fifteen SET columns are bound in listed order at positions 1 to 15 and the id at 16;
            // maxCase sits at 14 between emailEnabled and caseEnabled, so the case values are not
            // next to the other channels.
            String lvQuery = "UPDATE users SET email = ?, fname = ?, lname = ?, role = ?, modificationTime = ?,  externalId = ?,five9userid = ?, maxChat = ?, maxEmail = ?, maxSocial = ?, deletiontime = 0 , chatEnabled = ?, socialEnabled = ?, emailEnabled = ?, maxCase = ?, caseEnabled = ? WHERE id = ?";
            odbcAccess.CreatePrepareStatement(lvQuery);
            odbcAccess.SetField(1, email);
            odbcAccess.SetField(2, lvFNAME);
            odbcAccess.SetField(3, lvLNAME);
            odbcAccess.SetField(4, role);
            odbcAccess.SetField(5, lvNow);
            odbcAccess.SetField(6, externalId);
            odbcAccess.SetField(7, five9userid);
            odbcAccess.SetField(8, chats);
            odbcAccess.SetField(9, emails);
            odbcAccess.SetField(10, social);
            odbcAccess.SetField(11, chat_enabled);
            odbcAccess.SetField(12, social_enabled);
            odbcAccess.SetField(13, email_enabled);
            odbcAccess.SetField(14, cases);
            odbcAccess.SetField(15, case_enabled);
            odbcAccess.SetField(16, id);

            log.debug("  - lvQuery: %s", lvQuery);

            int lvResult = odbcAccess.InsertUpdate();

            // An update affecting no row, for example an id that does not exist, stops here before
            // any filter row is created.
            if (lvResult < 1) {
                return false;
            } else {
                // id must parse as a long; a non-numeric id throws after the users row has already
                // been updated, and the catch turns that into false.
                lvResult = createFive9UserFilter(odbcAccess, Long.valueOf(id), social_acd_type, email_acd_type, chat_acd_type, case_acd_type);

                // A count of 0 means the INSERT IGNORE added nothing, as when a row for this id
                // already exists, so that row is updated with the four ACD types instead; a
                // negative count is logged and then leads to the same update.
                if (lvResult <= 0) {
                    if (lvResult < 0) {
                        log.error("Error trying to insert usersfilter row: %d", lvResult);
                    }
                    // The update's count is stored but does not change the return value.
                    lvResult = updateFive9UserFilter(odbcAccess, id, social_acd_type, email_acd_type, chat_acd_type, case_acd_type);
                }


                // update image
                try {
                    if (avatarURL != null && !avatarURL.isEmpty()) {
                        // The id is parsed again for the avatar write, which stores the same URL
                        // in URLimage and localFileName over a separate connection.
                        updateUserAvatarInDB(Long.parseLong(id), avatarURL, avatarURL);
                    }
                } catch (Exception e) {
                    log.exception(e, "Exception uploading f9 avatar");
                }
            }

            return true;
        } catch (Exception e) {
            log.exception(e, "");
        } finally {
            odbcAccess.Disconnect();
        }
        return false;
    }

    /**
     * Returns the id of the first users row in the tenant with this five9userid, as a string, or
     * null when the connection fails, no row matches or the query throws. Soft-deleted rows are
     * included, which sends createFive9User down its update path for such a user.
     */
    public static String getUserIdFromFive9UserId(String five9UserId, long tenantId) {
        String lvRes = null;
        ODBCAccess odbcAccess = new ODBCAccess();

        if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext) == false)
            return null;

        log.debug("getUserIdFromFive9UserId five9userid %s tenantid %s", five9UserId, tenantId);

        try {
            String lvCheckQuery = "SELECT * FROM users WHERE tenantId = ? AND five9userid = ? ";
            odbcAccess.CreatePrepareStatement(lvCheckQuery);
            odbcAccess.SetField(1, tenantId);
            odbcAccess.SetField(2, five9UserId);
            ResultSet r = odbcAccess.Select();

            // If several rows match, only the first one's id is returned, read as a string from
            // the id column.
            if (r.next()) {
                lvRes = r.getString("id");
            } else {
                return null;
            }
        } catch (Exception e) {
            log.exception(e, "EXCEPTION: getUserIdFromFive9UserId Database");
            return null;
        } finally {
            odbcAccess.Disconnect();
        }
        return lvRes;
    }

    /**
     * Runs on the caller's open connection and leaves it open, so the caller owns Disconnect.
     * Returns the id of the first live row matching tenant and five9userid, or 0 when none matches
     * or the query throws, so 0 stands for both not found and error. createUser calls it right
     * after its insert to obtain the new id.
     */
    public static long getUserFromFive9Id(ODBCAccess dbAccess, long tenantId, long five9UserId) {
        long lvRes = 0;

        log.debug("getUserFromFive9Id five9userid %s tenantid %s", five9UserId, tenantId);

        try {
            String lvCheckQuery = "SELECT id FROM users WHERE tenantId = ? AND five9userid = ? AND deletionTime = 0 ";
            dbAccess.CreatePrepareStatement(lvCheckQuery);
            dbAccess.SetField(1, tenantId);
            dbAccess.SetField(2, five9UserId);
            // If Select returns null, r.next() throws, and the catch below logs it and keeps the
            // result at 0.
            ResultSet r = dbAccess.Select();

            if (r.next()) {
                lvRes = r.getLong("id");
                log.debug("USER FOUND, id %s", lvRes);
            } else {
                log.warn("USER NOT FOUND, five9userid %s tenantid %s", five9UserId, tenantId);
            }
        } catch (Exception e) {
            log.exception(e, "EXCEPTION: getUserIdFromFive9UserId Database");
        }
        return lvRes;
    }

    /**
     * Returns the email of the first users row with this tenant and five9userid, soft-deleted rows
     * included, or null when not connected, not found or on error.
     */
    public static String getEmailFromFive9Id(String five9UserId, long tenantId) {
        String lvRes = null;
        ODBCAccess odbcAccess = new ODBCAccess();

        if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext) == false)
            return null;

        try {
            String lvCheckQuery = "SELECT email FROM users WHERE tenantId = ? AND five9userid = ? ";
            odbcAccess.CreatePrepareStatement(lvCheckQuery);
            odbcAccess.SetField(1, tenantId);
            odbcAccess.SetField(2, five9UserId);
            ResultSet r = odbcAccess.Select();

            if (r.next()) {
                lvRes = r.getString("email");
            } else {
                return null;
            }
        } catch (Exception e) {
            log.exception(e, "EXCEPTION: getUserIdFromFive9UserId Database");
            return null;
        } finally {
            odbcAccess.Disconnect();
        }
        return lvRes;
    }

    /**
     * Soft-deletes by stamping deletionTime with the current second on the live rows matching
     * five9userid and tenant. The deletionTime = 0 condition makes a repeat call affect no rows,
     * so a first call returns true and a second returns false. An exception leaves lvResult at -1,
     * which also gives false.
     */
    public static boolean deleteFive9User(long tenantId, String five9userId) {
        int lvResult = -1;

        log.debug("deleteFive9User() Database tenant [%s] f9id [%s]", tenantId, five9userId);

        ODBCAccess odbcAccess = new ODBCAccess();
        if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext) == true) {

            try {
                Long lvNow = System.currentTimeMillis() / 1000;
                odbcAccess.CreatePrepareStatement("UPDATE users SET deletionTime = ? WHERE five9userid = ? AND tenantId = ? AND deletionTime = 0");

                odbcAccess.SetField(1, lvNow);
                odbcAccess.SetField(2, five9userId);
                odbcAccess.SetField(3, tenantId);
                // All live rows sharing this five9userid in the tenant are stamped at once, and
                // any count of 1 or more gives true.
                lvResult = odbcAccess.InsertUpdate();
            } catch (Exception e) {
                log.exception(e, e.getMessage());
            } finally {
                odbcAccess.Disconnect();
            }
        } else
            return false;

        if (lvResult < 1)
            return false;
        else
            return true;
    }

    /**
     * Finds the user's id by five9userid and tenant, whether deleted or not, then removes that
     * user's activelogins rows for the tenant. Returns true only when at least one activelogins
     * row was removed; no connection, no matching user, nothing to delete or an exception gives
     * false.
     */
    public static boolean deleteUserFromActiveLogin(long tenantId, String five9userId) {
        log.debug("deleteUserFromActiveLogin() Database tenantId[%s] f9userid[%s]", tenantId, five9userId);

        ODBCAccess odbcAccess = new ODBCAccess();

        long userId = -1;

        try {

            // If the connection fails, userId stays -1, the delete is skipped, and finally still
            // calls Disconnect.
            if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext) == true) {

                odbcAccess.CreatePrepareStatement("SELECT id FROM users WHERE five9userid = ? AND tenantId = ?");
                odbcAccess.SetField(1, five9userId);
                odbcAccess.SetField(2, tenantId);
                ResultSet r = odbcAccess.Select();
                // Unlike the single-value lookups above, this one checks r for null before calling
                // next.
                if (r != null && r.next()){
                    userId = r.getLong("id");
                }
            }

            // -1 is the not-found marker, so any id read from the table, including 0, lets the
            // delete run.
            if(userId > -1) {

                odbcAccess.CreatePrepareStatement("DELETE FROM activelogins WHERE userId = ? AND tenantId = ?");

                odbcAccess.SetField(1, userId);
                odbcAccess.SetField(2, tenantId);
                int nResult = odbcAccess.InsertUpdate();

                return nResult > 0;
            }
        } catch (Exception ex) {
            log.exception(ex, "Exception in removing user from activelogins for tenantId[%s] f9userid[%s]", tenantId, five9userId);
        } finally {
            odbcAccess.Disconnect();
        }

        return false;
    }

    /**
     * Resolves the user id the same way as deleteUserFromActiveLogin, then clears workedbyid and
     * assignedTime on that user's socialitems rows in the tenant whose mediatype is 1000 and
     * dispositionId is below 2. Returns true only when at least one row changed; a failed
     * connection, unknown user or exception gives false.
     */
    public static boolean moveAssignedInteractionsToQueue(long tenantId, String five9userId){

        log.debug("deleteUserFromActiveLogin() Database tenantId[%s] f9userid[%s]", tenantId, five9userId);

        ODBCAccess odbcAccess = new ODBCAccess();

        long userId = -1;

        try {

            if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext) == true) {

                odbcAccess.CreatePrepareStatement("SELECT id FROM users WHERE five9userid = ? AND tenantId = ?");
                odbcAccess.SetField(1, five9userId);
                odbcAccess.SetField(2, tenantId);
                ResultSet r = odbcAccess.Select();
                if (r != null && r.next()){
                    userId = r.getLong("id");
                }
            }

            if(userId > -1) {

                // Setting workedbyid and assignedTime to 0 detaches the matching rows from this
                // user; rows with a dispositionId of 2 or more keep their assignment.
                odbcAccess.CreatePrepareStatement("UPDATE socialitems SET workedbyid = 0, assignedTime = 0 WHERE workedbyid = ? AND tenantid = ? AND dispositionId < 2 AND mediatype = 1000");
                odbcAccess.SetField(1, userId);
                odbcAccess.SetField(2, tenantId);

                int nResult = odbcAccess.InsertUpdate();

                return nResult > 0;
            }
        } catch (Exception ex) {
            log.exception(ex, "Exception in removing user from activelogins for tenantId[%s] f9userid[%s]", tenantId, five9userId);
        } finally {
            odbcAccess.Disconnect();
        }

        return false;
    }

    /**
     * Writes URLimage and localFileName for the user id on its own connection. Returns the
     * InsertUpdate count, 0 when the connection fails or the update throws, and -1 only when an
     * exception escapes the inner handling. createUser and updateFive9User call it while their own
     * connection is still open, so the write runs on a second connection.
     */
    public static int updateUserAvatarInDB(Long userId, String urlImage, String localFileName) {
        try {
            ODBCAccess odbcAccess = new ODBCAccess();
            int result = 0;

            if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext)) {
                try {
                    odbcAccess.CreatePrepareStatement("UPDATE users SET URLimage = ?, localFileName = ?  WHERE id = ?");
                    odbcAccess.SetField(1, urlImage);
                    odbcAccess.SetField(2, localFileName);
                    odbcAccess.SetField(3, userId);

                    // Exceptions from preparing, binding or updating are swallowed here, leaving
                    // result at 0.
                    result = odbcAccess.InsertUpdate();
                } catch (Exception e) {
                } finally {
                    odbcAccess.Disconnect();
                }
            }
            return result;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Returns the five9userid of the user with this tenant and id, or an empty string when not
     * connected, not found or on error; a row whose five9userid is SQL NULL yields null through
     * getString.
     */
    public static String getFive9UseridFromId(long tenantId, String id) {
        String userId = "";

        ODBCAccess odbcAccess = new ODBCAccess();

        if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext) == false)
            return "";

        try {
            String lvCheckQuery = "SELECT * FROM users WHERE tenantId = ? AND id = ? ";
            odbcAccess.CreatePrepareStatement(lvCheckQuery);
            odbcAccess.SetField(1, tenantId);
            odbcAccess.SetField(2, id);
            ResultSet r = odbcAccess.Select();

            if (r.next()) {
                userId = r.getString("five9userid");
            } else {
                return "";
            }
        } catch (Exception e) {
            log.exception(e, "EXCEPTION: getUserIdFromFive9UserId Database");
            return "";
        } finally {
            odbcAccess.Disconnect();
        }
        return userId;
    }

    /**
     * Reports whether any users row, live or soft-deleted, has this tenant and five9userid; a
     * failed connection or query also gives false, so false does not prove the user is absent.
     */
    public static boolean checkFive9User(long tenantId, String five9UserId) {


        ODBCAccess odbcAccess = new ODBCAccess();
        if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext) == false)
            return false;

        try {
            String lvCheckQuery = "SELECT * FROM users WHERE tenantId = ? AND five9userid = ? ";
            odbcAccess.CreatePrepareStatement(lvCheckQuery);
            odbcAccess.SetField(1, tenantId);
            odbcAccess.SetField(2, five9UserId);
            ResultSet r = odbcAccess.Select();

            if (r.next()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            log.exception(e, "EXCEPTION: getUserIdFromFive9UserId Database");
            return false;
        } finally {
            odbcAccess.Disconnect();
        }
    }

    /**
     * Returns the workedbyid of one socialitems row in the tenant with mediatype 1000 and
     * workedbyid above 2. LIMIT 1 without ORDER BY leaves the choice to the database, so repeated
     * calls may return different ids. 999 is returned when not connected, nothing matches or the
     * query throws.
     */
    public static long getChatUserId(Long tenantId) {

        ODBCAccess odbcAccess = new ODBCAccess();

        if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext) == false)
            return 999;

        try {
            String lvCheckQuery = "SELECT workedbyid FROM socialitems WHERE tenantId = ? AND mediatype = 1000 AND workedbyid > 2 limit 1";
            odbcAccess.CreatePrepareStatement(lvCheckQuery);
            odbcAccess.SetField(1, tenantId);
            ResultSet r = odbcAccess.Select();

            if (r.next()) {
                return r.getLong("workedbyid");
            } else {
                return 999;
            }

        } catch (Exception e) {
            log.exception(e, "EXCEPTION: getUserIdFromFive9UserId Database");
            return 999;
        } finally {
            odbcAccess.Disconnect();
        }
    }

    /**
     * Reads the tenantId of the user with this id through Utilities.dbQuery, passing a lambda that
     * maps the result set through Utilities.getObjectOrNull; any exception is logged and gives
     * null.
     */
    public static Long getUserTenant(String userId) {
        LoggerI log = Log4jImp.getInstance();
        try {
            return Utilities.dbQuery("SELECT tenantId FROM users WHERE id = ?", (rs -> {
                return Utilities.getObjectOrNull(rs, "tenantId", Long.class);
            }), userId);
        } catch (Exception e) {
            log.exception(e, e.getMessage());
            return null;
        }
    }
}
