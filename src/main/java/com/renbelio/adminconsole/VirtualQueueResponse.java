package com.renbelio.adminconsole;

import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;
import com.syratec.db.ODBCAccessFactory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The virtual queue of a tenant and its replies.
 *
 * Open socialitems rows (wasResponded = 0) that are parked on the tenant's virtual queue user
 * are the queue's new items; open rows worked by any other user (workedById above 1) are
 * assigned. Assigning hands a new item to a user, freeing gives an assigned item back to the
 * virtual queue user. The virtual queue user is the tenant's live user whose email is
 * VIRTUAL_QUEUE_USER. Users are named by email or external id, profiles by name.
 */
public class VirtualQueueResponse extends JSONResponse {

    private static final LoggerI log = Log4jImp.getInstance();

    private static final String VIRTUAL_QUEUE_USER = "virtualqueue";

    public static final int MSG_NEW_ITEMS = 37;
    public static final int MSG_ASSIGNED_ITEMS = 38;
    public static final int MSG_ASSIGN_ITEM = 39;
    public static final int MSG_ASSIGNED_TO_USER = 40;
    public static final int MSG_FREE_ITEM = 41;
    public static final int MSG_FREE_ALL = 49;
    public static final int FREE_ALL_QUEUE = 51;

    public static final int RESULT_INVALID_DATA = 25;

    /**
     * This ends with "AND ", so every caller must append a workedById condition before
     * PROFILE_FILTER, which itself starts with " AND".
     */
    private static final String SELECT_ITEMS = "SELECT s.id, s.tenantId, s.profileId, p.name, s.mediatype, s.workedById, s.assignedTime"
            + " FROM socialitems s LEFT JOIN profiles p ON p.id = s.profileId"
            + " WHERE s.tenantId = ? AND s.wasResponded = 0 AND ";
    /**
     * The profile name is bound twice, and null turns the filter off. Items without a profile
     * appear only when the filter is off.
     */
    private static final String PROFILE_FILTER = " AND (? IS NULL OR p.name = ?)";
    /**
     * The parameters are tenantId, then the same name twice, once for email and once for
     * externalId.
     */
    private static final String USER_ID = "SELECT id FROM users WHERE tenantId = ? AND (email = ? OR externalId = ?) AND deletionTime = 0";

    /**
     * The list starts empty so toJSON always writes an items array, even when no list was set.
     */
    private JSONArray jsonList = new JSONArray();
    private int itemTotal;

    /**
     * This replaces any earlier list. The total is taken as given, not counted from items.
     */
    public void setJsonList(List<SocialItem> items, int total) {
        jsonList = new JSONArray();
        if (items != null) {
            for (SocialItem item : items) {
                jsonList.put(item.toJSON());
            }
        }
        itemTotal = total;
    }

    public void setItemTotal(int itemTotal) {
        this.itemTotal = itemTotal;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject jsonobj = super.toJSON();
        if (jsonobj != null) {
            jsonobj.put("items", jsonList);
            jsonobj.put("itemTotal", itemTotal);
        }
        return jsonobj;
    }

    /**
     * The id of the tenant's virtual queue user, -1 if it has none.
     */
    public static Long getVirtualQueueUserId(Long tenantId) {
        // A database error also returns -1, so callers cannot tell it apart from a tenant without
        // a virtual queue user.
        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            Long id = odbcAccess.Query(USER_ID, r -> r.getLong("id"), tenantId, VIRTUAL_QUEUE_USER, VIRTUAL_QUEUE_USER);
            return id == null ? -1L : id;
        } catch (SQLException e) {
            log.exception(e, "EXCEPTION: getVirtualQueueUserId tenant [%s]", tenantId);
            return -1L;
        }
    }

    /**
     * Up to total new items, oldest first, of all profiles or of the named one.
     */
    public static List<SocialItem> getNewItems(Long tenantId, Long vqUserId, int total, String profileName) {
        // The parameters follow the placeholders: tenant, virtual queue user, profile name twice,
        // then the limit.
        return getItems(tenantId, SELECT_ITEMS + "s.workedById = ?" + PROFILE_FILTER + " ORDER BY s.id LIMIT ?",
                tenantId, vqUserId, profileName, profileName, total);
    }

    /**
     * The items assigned to users, of all profiles or of the named one.
     */
    public static List<SocialItem> getAssignedItems(Long tenantId, Long vqUserId, String profileName) {
        // workedById > 1 keeps ids 0 and 1 out of the assigned set. The check against the virtual
        // queue user excludes parked items.
        return getItems(tenantId, SELECT_ITEMS + "s.workedById > 1 AND s.workedById <> ?" + PROFILE_FILTER + " ORDER BY s.id",
                tenantId, vqUserId, profileName, profileName);
    }

    private static List<SocialItem> getItems(Long tenantId, String sql, Object... params) {
        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            // A database error yields an empty list, which the resources still report as success.
            return odbcAccess.QueryForList(sql, VirtualQueueResponse::mapItem, params);
        } catch (SQLException e) {
            log.exception(e, "EXCEPTION: virtual queue items tenant [%s]", tenantId);
            return new ArrayList<>();
        }
    }

    private static SocialItem mapItem(ResultSet r) throws SQLException {
        SocialItem item = new SocialItem();
        item.setId(r.getString("id"));
        item.setTenantId(r.getLong("tenantId"));
        // getLong returns 0 for SQL NULL, so an item without a profile gets profileId 0 and a null
        // profile name.
        item.setProfileId(r.getLong("profileId"));
        item.setProfileName(r.getString("name"));
        item.setMediaType(r.getInt("mediatype"));
        item.setWorkedById(r.getLong("workedById"));
        item.setAssignedTime(r.getLong("assignedTime"));
        return item;
    }

    /**
     * Hands a new item of the queue to the user; false if the user or the new item is unknown.
     */
    public static boolean assignItem(Long tenantId, String itemId, String username) {
        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            Long userId = odbcAccess.Query(USER_ID, r -> r.getLong("id"), tenantId, username, username);
            Long vqUserId = odbcAccess.Query(USER_ID, r -> r.getLong("id"), tenantId, VIRTUAL_QUEUE_USER, VIRTUAL_QUEUE_USER);
            if (userId == null || vqUserId == null) {
                return false;
            }
            // The item must still be open and on the virtual queue user, so a second assign of the
            // same item updates no row and returns false. assignedTime is in seconds: 12345678 ms
            // is stored as 12345.
            return odbcAccess.InsertUpdate("UPDATE socialitems SET workedById = ?, assignedTime = ?"
                    + " WHERE tenantId = ? AND id = ? AND wasResponded = 0 AND workedById = ?",
                    userId, System.currentTimeMillis() / 1000, tenantId, itemId, vqUserId) > 0;
        } catch (SQLException e) {
            log.exception(e, "EXCEPTION: assignItem tenant [%s] item [%s]", tenantId, itemId);
            return false;
        }
    }

    /**
     * The number of open items the user works on; 0 for an unknown user.
     */
    public static int getAssignedForUser(Long tenantId, String username) {
        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            Long total = odbcAccess.Query("SELECT COUNT(*) FROM socialitems s, users u"
                    + " WHERE s.tenantId = ? AND s.wasResponded = 0 AND s.workedById = u.id"
                    + " AND u.tenantId = s.tenantId AND (u.email = ? OR u.externalId = ?) AND u.deletionTime = 0",
                    r -> r.getLong(1), tenantId, username, username);
            return total == null ? 0 : total.intValue();
        } catch (SQLException e) {
            log.exception(e, "EXCEPTION: getAssignedForUser tenant [%s] user [%s]", tenantId, username);
            return 0;
        }
    }

    /**
     * Gives an assigned item back to the virtual queue; false if it is not an assigned item.
     */
    public static boolean freeItem(Long tenantId, String itemId) {
        // Unlike freeAll, more than 0 rows must move here, so an unknown or already free item
        // returns false.
        Long vqUserId = getVirtualQueueUserId(tenantId);
        if (vqUserId == -1) {
            return false;
        }
        return free(tenantId, vqUserId, " AND id = ?", itemId) > 0;
    }

    /**
     * Gives all items of the user back to the virtual queue; false if the tenant has no virtual
     * queue user or the update fails.
     */
    public static boolean freeAll(Long tenantId, String username) {
        Long vqUserId = getVirtualQueueUserId(tenantId);
        if (vqUserId == -1) {
            return false;
        }
        // tenantId is bound twice, once in the base WHERE of free and once in the user subquery. A
        // result of 0 rows still counts as success.
        return free(tenantId, vqUserId, " AND workedById IN (SELECT id FROM users WHERE tenantId = ?"
                + " AND (email = ? OR externalId = ?) AND deletionTime = 0)", tenantId, username, username) >= 0;
    }

    /**
     * Gives all assigned items of the named profile back to the virtual queue.
     */
    public static boolean freeAllQueue(Long tenantId, Long vqUserId, String profileName) {
        if (vqUserId == -1) {
            return false;
        }
        return free(tenantId, vqUserId, " AND profileId IN (SELECT id FROM profiles WHERE tenantId = ? AND name = ?)",
                tenantId, profileName) >= 0;
    }

    /**
     * Moves the open items assigned to users that match the filter back to the virtual queue
     * user; the number of rows moved, negative on failure.
     */
    private static int free(Long tenantId, Long vqUserId, String filter, Object... filterParams) {
        // The layout is [vqUserId for SET, tenantId, vqUserId for <>, then the filter params in
        // placeholder order]. For freeItem this is [vq, tenant, vq, itemId].
        Object[] params = new Object[filterParams.length + 3];
        params[0] = vqUserId;
        params[1] = tenantId;
        params[2] = vqUserId;
        System.arraycopy(filterParams, 0, params, 3, filterParams.length);
        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            return odbcAccess.InsertUpdate("UPDATE socialitems SET workedById = ?, assignedTime = 0"
                    + " WHERE tenantId = ? AND wasResponded = 0 AND workedById > 1 AND workedById <> ?" + filter, params);
        } catch (SQLException e) {
            log.exception(e, "EXCEPTION: free virtual queue items tenant [%s]", tenantId);
            return -1;
        }
    }
}
