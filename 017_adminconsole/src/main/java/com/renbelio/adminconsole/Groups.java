/*
 * Manages groups and their user memberships in a per-tenant relational store. Groups live in the
 * groups table and are soft-deleted by stamping deletionTime with epoch seconds, while reads treat
 * deletionTime = 0 as live; memberships are rows in groupusers and are hard-deleted. Each static
 * method opens its own tenant connection through the factory in try-with-resources, so calls share
 * no state, and compound steps such as create-then-add-users or delete-then-reinsert run as
 * separate statements, often on separate connections. A second family of methods first maps
 * external ids, kept in an external-id column, to internal ids and then reuses the plain group
 * operations. Most failures are logged and reported through false, null, sentinel ids or empty
 * arrays rather than thrown.
 */
package com.renbelio.adminconsole;

import com.syratec.db.ODBCAccessFactory;
import com.syratec.db.exception.DatabaseConnectionUnavailableException;
import com.renbelio.adminconsole.data.IdWrapper;
import com.re.common.ODBCAccess;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Groups {
    private static final Logger LOGGER = LoggerFactory.getLogger(Groups.class);

    private static final String UNEXPECTED_ERROR = "Unexpected error";
    /**
     * Shared by every membership insert; the column order is tenant, group, user, which is what
     * the SetField indexes 1 to 3 in each caller rely on.
     */
    private static final String INSERT_GROUPUSERS = "INSERT INTO groupusers (tenantId, groupId, userId) VALUES (?,?,?)";
    /**
     * Used both as the rows-per-batch size in addGroupsToUser and as the maximum IN-list length
     * per query in getGroupIdsFromFive9GroupIds.
     */
    private static final int BATCH_LIMIT = 1000;

    /**
     * Returns null when the SQL lookup fails or no live group matches name and tenant; otherwise a
     * one-element array holding the group with its member user ids attached.
     */
    public static JSONArray getGroup(String tenantName, String groupName) {
        long tenantId = Tenants.getTenantId(tenantName);

        JSONArray lvArrayOfGroups = new JSONArray();
        Group group = null;
        try (ODBCAccess odbcAccess
                     = ODBCAccessFactory.createSccCustomer(tenantId)) {
            odbcAccess.CreatePrepareStatement("SELECT id, name, creationTime, deletionTime, modificationTime, tenantId  FROM `groups` where name = ? AND tenantId = ? AND deletionTime = 0");
            odbcAccess.SetField(1, groupName);
            odbcAccess.SetField(2, tenantId);
            ResultSet r = odbcAccess.Select();

            // Only the first row is read; any further live rows with the same name in the tenant
            // are ignored.
            if (r.next()) {
                group = new Group();

                group.setId(r.getLong("id"));
                group.setName(r.getString("name"));
                group.setCreationtime(r.getLong("creationTime"));
                group.setDeletionTime(r.getLong("deletionTime"));
                group.setModificationTime(r.getLong("modificationTime"));
                group.setTenantId(r.getLong("tenantId"));
            }

        } catch (java.sql.SQLException e) {
            LOGGER.error("EXCEPTION: getUser", e);
            return null;
        }

        if (group == null)
            return null;
        // Members are read on a second connection, opened after the first one has closed.
        JSONArray groupUsers = getGroupUsers(tenantId, group.getId());
        LOGGER.debug("tenantId[{}], groupId[{}], users[{}]", tenantId, group.getId(), groupUsers.length());
        group.setLvArrayOfUsers(groupUsers);
        lvArrayOfGroups.put(group.toJSON());
        return lvArrayOfGroups;
    }


    /**
     * Soft-deletes the group and hard-deletes its memberships. The return value reflects only the
     * groups update, so true means at least one group row was stamped.
     */
    public static boolean deleteGroup(String tenantName, String name) {
        LOGGER.debug("deleteGroup() Database [{}] [{}]", tenantName, name);
        Long lvTenantId = Tenants.getTenantId(tenantName);
        // getGroupId yields -1 when no live group has this name; both statements then match no
        // rows and false is returned.
        Long lvGroupId = getGroupId(name, lvTenantId);
        int lvResult = -1;
        try (ODBCAccess odbcAccess
                     = ODBCAccessFactory.createSccCustomer(lvTenantId)) {

            // Epoch seconds, the same unit used for creationTime and modificationTime in this
            // class; any nonzero value hides the row from the deletionTime = 0 reads.
            Long lvNow = System.currentTimeMillis() / 1000L;
            odbcAccess.CreatePrepareStatement("UPDATE `groups` set deletionTime = ? WHERE id = ?");
            odbcAccess.SetField(1, lvNow);
            odbcAccess.SetField(2, lvGroupId);
            lvResult = odbcAccess.InsertUpdate();
            odbcAccess.CreatePrepareStatement("DELETE FROM groupusers WHERE  groupId = ?");
            odbcAccess.SetField(1, lvGroupId);
            odbcAccess.InsertUpdate();

        } catch (Exception e) {
            LOGGER.error("Delete group failed", e);
        }
        return (lvResult > 0);
    }

    /**
     * Renames the group, sets its external id and clears deletionTime, which revives a
     * soft-deleted row. When pUsers is non-null it also replaces the whole membership list.
     */
    public static boolean updateGroup(long tenantId, String id, String name, String pUsers, long five9id) {
        if (id == null || name == null) {
            LOGGER.error("ERROR: updateGroup() id , tenantId , five9id are mandatory");
            return false;
        }

        // Runs outside the try block, so a non-numeric id throws NumberFormatException to the
        // caller instead of returning false.
        long lvGroupId = Long.parseLong(id);

        int lvResult = -1;
        try (ODBCAccess odbcAccess
                     = ODBCAccessFactory.createSccCustomer(tenantId)) {

            Long lvNow = System.currentTimeMillis() / 1000L;
            odbcAccess.CreatePrepareStatement("UPDATE `groups` SET name = ? , modificationTime = ?, five9id = ?, deletionTime = 0 WHERE id = ? AND tenantId = ?");
            odbcAccess.SetField(1, name);
            odbcAccess.SetField(2, lvNow);
            odbcAccess.SetField(3, five9id);
            odbcAccess.SetField(4, id);
            odbcAccess.SetField(5, tenantId);

            lvResult = odbcAccess.InsertUpdate();
            // The delete runs on this connection even when the update matched no row, while the
            // re-insert below runs only after this connection closes and only if the update
            // touched a row.
            if (pUsers != null) {
                odbcAccess.CreatePrepareStatement("DELETE FROM groupusers WHERE groupId = ?");
                odbcAccess.SetField(1, lvGroupId);
                int lvDeleteGroup = odbcAccess.InsertUpdate();
                LOGGER.debug("Deleting all users of group [{}]", lvDeleteGroup);
            }

        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        // Any exception leaves lvResult at -1, so false is returned.
        if (lvResult < 1)
            return false;

        if (pUsers != null) {
            addGroupUsers(tenantId, lvGroupId, pUsers);
        }

        return true;
    }


    /**
     * Lists all live groups of a tenant together with their members; a SQL error part way through
     * still returns the groups collected before it.
     */
    public static JSONArray getTenantsGroups(String pTenantName) {
        List<Group> groups = new ArrayList<>();
        long tenantId = Tenants.getTenantId(pTenantName);
        try (ODBCAccess odbcAccess
                     = ODBCAccessFactory.createSccCustomer(tenantId)) {
            odbcAccess.CreatePrepareStatement("SELECT id, name, creationTime, deletionTime, modificationTime, tenantId  FROM `groups` where tenantId = ? AND deletionTime = 0");
            odbcAccess.SetField(1, tenantId);
            ResultSet r = odbcAccess.Select();

            Group group = null;
            while (r.next()) {
                group = new Group();
                group.setId(r.getLong("id"));
                group.setName(r.getString("name"));
                group.setCreationtime(r.getLong("creationTime"));
                group.setDeletionTime(r.getLong("deletionTime"));
                group.setModificationTime(r.getLong("modificationTime"));
                group.setTenantId(r.getLong("tenantId"));
                groups.add(group);

            }
        } catch (java.sql.SQLException e) {
            LOGGER.error("EXCEPTION: getTenantsGroups", e);
        }
        JSONArray lvArrayOfUsers = new JSONArray();
        // One membership query per group, each on its own connection; 50 groups cost 51 queries in
        // total.
        for (Group group : groups) {
            JSONArray groupUsers = getGroupUsers(tenantId, group.getId());
            LOGGER.trace("tenantId[{}], groupId[{}], users[{}]", tenantId, group.getId(), groupUsers.length());
            group.setLvArrayOfUsers(groupUsers);
            lvArrayOfUsers.put(group.toJSON());
        }
        LOGGER.debug("tenantId[{}], groups[{}]", tenantId, groups.size());
        return lvArrayOfUsers;

    }

    /**
     * Resolves names to ids first; an unknown group becomes id -1, which matches no membership
     * rows and yields an empty array.
     */
    public static JSONArray getGroupUsers(String tenantName, String groupName) {
        Long tenantId = Tenants.getTenantId(tenantName);
        Long groupId = getGroupId(groupName, tenantId);

        return getGroupUsers(tenantId, groupId);
    }

    /**
     * Returns member user ids as numbers; on a SQL error the ids read so far are returned.
     */
    public static JSONArray getGroupUsers(Long tenantId, Long groupId) {
        JSONArray lvArrayOfUsers = new JSONArray();
        try (ODBCAccess odbcAccess
                     = ODBCAccessFactory.createSccCustomer(tenantId)) {

            odbcAccess.CreatePrepareStatement("SELECT userId FROM groupusers WHERE groupId = ?");
            odbcAccess.SetField(1, groupId);
            ResultSet r = odbcAccess.Select();

            while (r.next()) {
                Long userId = r.getLong("userId");
                lvArrayOfUsers.put(userId);
            }
        } catch (java.sql.SQLException e) {
            LOGGER.error("EXCEPTION: getGroupUsers", e);
        }
        return lvArrayOfUsers;
    }

    /**
     * True only when a membership row was actually removed, so a user who is not in the group
     * gives false.
     */
    public static boolean deleteGroupUser(String pTenantName, String pGroupName, String pUserId) {
        LOGGER.debug("deleteGroupUser() From Database [{}] [{}] [{}]", pTenantName, pGroupName, pUserId);
        Long lvTenantId = Tenants.getTenantId(pTenantName);
        Long lvGroupId = getGroupId(pGroupName, lvTenantId);
        int lvResult = 0;
        try (ODBCAccess odbcAccess
                     = ODBCAccessFactory.createSccCustomer(lvTenantId)) {
            odbcAccess.CreatePrepareStatement("DELETE FROM groupusers WHERE userId = ? AND groupId = ?");
            odbcAccess.SetField(1, pUserId);
            odbcAccess.SetField(2, lvGroupId);
            lvResult = odbcAccess.InsertUpdate();

        } catch (Exception e) {
            LOGGER.error(UNEXPECTED_ERROR, e);
        }
        return (lvResult > 0);
    }

    /**
     * Name-based variant that resolves tenant and group first, then inserts one membership; true
     * when the insert reports at least one row.
     */
    public static boolean addGroupUser(String pTenantName, String pGroupName, String pUserId) {
        LOGGER.debug("addGroupUser() From Database [{}] [{}] [{}]", pTenantName, pGroupName, pUserId);
        Long lvTenantId = Tenants.getTenantId(pTenantName);
        Long lvGroupId = getGroupId(pGroupName, lvTenantId);
        int lvResult = 0;
        try (ODBCAccess odbcAccess
                     = ODBCAccessFactory.createSccCustomer(lvTenantId)) {
            odbcAccess.CreatePrepareStatement(INSERT_GROUPUSERS);
            odbcAccess.SetField(1, lvTenantId);
            odbcAccess.SetField(2, lvGroupId);
            odbcAccess.SetField(3, pUserId);
            lvResult = odbcAccess.InsertUpdate();

        } catch (Exception e) {
            LOGGER.error(UNEXPECTED_ERROR, e);
        }
        return (lvResult > 0);
    }

    /**
     * Id-based variant that skips the lookups; the group and user ids are bound as strings.
     */
    public static boolean addGroupUser(Long tenantId, String pGroupId, String pUserId) {

        LOGGER.debug("addGroupUser() From Database [{}] [{}] ", pGroupId, pUserId);
        int lvResult = 0;
        try (ODBCAccess odbcAccess
                     = ODBCAccessFactory.createSccCustomer(tenantId)) {
            odbcAccess.CreatePrepareStatement(INSERT_GROUPUSERS);
            odbcAccess.SetField(1, tenantId);
            odbcAccess.SetField(2, pGroupId);
            odbcAccess.SetField(3, pUserId);
            lvResult = odbcAccess.InsertUpdate();

        } catch (Exception e) {
            LOGGER.error(UNEXPECTED_ERROR, e);
        }
        return (lvResult > 0);
    }

    /**
     * Adds one user to many groups in a single transaction, sending the inserts in batches of
     * BATCH_LIMIT rows and committing only when the last executed batch reports a positive result.
     */
    public static boolean addGroupsToUser(Long tenantId, List<IdWrapper<String>> pGroupIds, String pUserId) {

        LOGGER.debug("addGroupsToUser() From Database [{}] [{}] ", pGroupIds.toString(), pUserId);
        // An empty list counts as success and no connection is opened.
        if (pGroupIds.isEmpty()) {
            return true;
        }

        int lvResult = 0;
        ODBCAccess odbcAccess = null;
        try {
            odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId);
            // Autocommit is switched off so every batch commits or rolls back together in the
            // finally block; it is switched back on before the connection is closed.
            odbcAccess.setAutoCommit(false);

            odbcAccess.CreatePrepareStatement(INSERT_GROUPUSERS);

            int counter = 0;
            for (IdWrapper<String> pGroupId : pGroupIds) {
                odbcAccess.SetField(1, tenantId);
                odbcAccess.SetField(2, pGroupId.getId());
                odbcAccess.SetField(3, pUserId);

                odbcAccess.addBatch();

                counter++;
                // Flushes at each full batch and at the last element; for 2,500 ids the batches
                // run at counts 1,000, 2,000 and 2,500.
                if (counter % BATCH_LIMIT == 0 || counter == pGroupIds.size()) {
                    lvResult = odbcAccess.executeBatch();
                    // A negative batch result stops further batches and leaves lvResult negative,
                    // so the finally block rolls back.
                    if (lvResult < 0) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error(UNEXPECTED_ERROR, e);
        } finally {
            if (odbcAccess != null) {
                boolean status = false;
                // Commit is tried only for a positive result; if it is skipped or reports failure,
                // the whole transaction is rolled back.
                if (lvResult > 0) {
                    status = odbcAccess.commit();
                }
                if (!status) {
                    odbcAccess.rollback();
                }
                odbcAccess.setAutoCommit(true);
                odbcAccess.close();
            }
        }
        return (lvResult > 0);
    }

    /**
     * Parses a comma-separated id string and inserts one membership per id, each as its own
     * statement.
     */
    public static boolean addGroupUsers(Long tenantId, Long groupId, String userIds) {
        LOGGER.debug("insert groupusers groupId[{}], userIds[{}]", groupId, userIds);
        if (userIds == null)
            return false;
        int lvResult = 0;
        try (ODBCAccess odbcAccess
                     = ODBCAccessFactory.createSccCustomer(tenantId)) {
            long lvUserId = -1;
            // Spaces are stripped before splitting, so "4, 5" becomes "4,5" and inserts user 4,
            // then user 5.
            userIds = userIds.replace(" ", "");
            String[] strUserId = userIds.split(",");
            for (String userId : strUserId) {
                // A non-numeric entry throws, is caught below and ends the loop; memberships
                // inserted before it are not undone here.
                lvUserId = Long.parseLong(userId);
                odbcAccess.CreatePrepareStatement(INSERT_GROUPUSERS);
                odbcAccess.SetField(1, tenantId);
                odbcAccess.SetField(2, groupId);
                odbcAccess.SetField(3, lvUserId);
                lvResult = odbcAccess.InsertUpdate();
            }

        } catch (Exception e) {
            LOGGER.error(UNEXPECTED_ERROR, e);
        }
        // Reflects only the last insert attempted, not the whole list.
        return (lvResult > 0);
    }

    /**
     * -1 is the sentinel for a missing tenant or external id.
     */
    public static boolean createGroup(String name, Long tenantId, String pUsers, long five9id) {
        if (name == null || tenantId == -1 || five9id == -1) {
            LOGGER.error("ERROR: name, tenantId, and five9ID are mandatory");
            return false;
        }

        int lvResult = -1;
        boolean addUsers = false;
        try (ODBCAccess odbcAccess
                     = ODBCAccessFactory.createSccCustomer(tenantId)) {
            Long lvNow = System.currentTimeMillis() / 1000L;
            odbcAccess.CreatePrepareStatement("INSERT INTO `groups` (name, creationTime, modificationTime, tenantId, five9id) VALUES (?,?,?,?,?)");
            odbcAccess.SetField(1, name);
            odbcAccess.SetField(2, lvNow);
            odbcAccess.SetField(3, lvNow);
            odbcAccess.SetField(4, tenantId);
            odbcAccess.SetField(5, five9id);
            lvResult = odbcAccess.InsertUpdate();
            // Set whenever the insert returns without an exception, so users are added below
            // whatever row count it reported.
            addUsers = true;

        } catch (DatabaseConnectionUnavailableException e) {
            LOGGER.error("EXCEPTION: createGroup", e);
        }
        if (addUsers) {
            // The new id is not taken from the insert; it is looked up again by name among live
            // groups, and the lookup returns the first matching row.
            long lvGroupId = getGroupId(name, tenantId);
            // addGroupUsers returns false at once for null pUsers, so a group can be created
            // without members.
            addGroupUsers(tenantId, lvGroupId, pUsers);
        }

        return (lvResult > 0);
    }


    /**
     * Returns -1 when no live group matches or the query fails; callers pass this value on as a
     * group id.
     */
    public static Long getGroupId(String pGroupName, long pTenantId) {

        Long id = -1L;
        try (ODBCAccess odbcAccess
                     = ODBCAccessFactory.createSccCustomer(pTenantId)) {
            odbcAccess.CreatePrepareStatement("SELECT id FROM `groups` WHERE name = ? AND deletionTime = 0 AND tenantId = ?");
            odbcAccess.SetField(1, pGroupName);
            odbcAccess.SetField(2, pTenantId);
            ResultSet r = odbcAccess.Select();

            if (r.next()) {
                id = r.getLong("id");
            }
        } catch (java.sql.SQLException e) {
            LOGGER.error("EXCEPTION: getGroupId", e);
        }

        return id;
    }


    /**
     * Upserts a group keyed by external id or name: an existing row is updated in place, otherwise
     * a new row is created.
     */
    public static boolean createFive9Group(String name, long tenantId, String users, long five9partitionId, long five9id) {
        boolean result = true;
        LOGGER.debug("---------------------------------------");
        LOGGER.debug("createFive9Group() Database");

        if (name == null || tenantId == -1 || five9id == -1) {
            LOGGER.error("ERROR: createFive9Group() Name and tenantId are mandatory");
            return false;
        }
        /*
            If the group exists with same five9id or same name, the group details will be updated.
         */
        boolean updateGroup = false;
        String groupId = null;
        try {
            try (ODBCAccess odbcAccess
                         = ODBCAccessFactory.createSccCustomer(tenantId)) {
                // The match ignores deletionTime, so a soft-deleted group with the same external
                // id or name is reused and updateGroup resets its deletionTime to 0; only the
                // first matching row is used.
                String lvCheckQuery = "SELECT * FROM `groups` WHERE tenantId = ? AND (five9id = ? OR name = ?) ";
                odbcAccess.CreatePrepareStatement(lvCheckQuery);
                odbcAccess.SetField(1, tenantId);
                odbcAccess.SetField(2, five9id);
                odbcAccess.SetField(3, name);
                ResultSet r = odbcAccess.Select();
                if (r.next()) {
                    updateGroup = true;
                    groupId = r.getString("id");
                }
            }
            if (updateGroup) {
                // The check connection is already closed at this point, so updateGroup opens its
                // own.
                return updateGroup(tenantId, groupId, name, users, five9id);
            }
            // Both the update path and the create path return their own result. The local result
            // is only reached through the catch blocks, where any exception gives false.
            return createGroup(name, tenantId, users, five9id);

        } catch (DatabaseConnectionUnavailableException e) {
            LOGGER.error("EXCEPTION: createFive9Group Database connection", e);
            result = false;
        } catch (Exception ex) {
            LOGGER.error("EXCEPTION: createFive9Group Database", ex);
            result = false;
        }

        return result;
    }


    /**
     * Three outcomes: a wrapper holding the internal id, a wrapper holding null when no row
     * matches, or null when the query throws, which lets callers tell a lookup error from a
     * missing group. Soft-deleted groups are matched as well.
     */
    public static IdWrapper<String> getGroupIdFromFive9GroupId(long tenantId, long five9GroupId) {
        try (ODBCAccess odbcAccess
                     = ODBCAccessFactory.createSccCustomer(tenantId)) {
            String lvCheckQuery = "SELECT id FROM `groups` WHERE five9id = ? AND tenantId = ? ";
            odbcAccess.CreatePrepareStatement(lvCheckQuery);
            odbcAccess.SetField(1, five9GroupId);
            odbcAccess.SetField(2, tenantId);
            ResultSet r = odbcAccess.Select();
            String groupId = null;
            if (r.next()) {
                groupId = r.getString("id");
            }
            return new IdWrapper<>(groupId);

        } catch (Exception e) {
            LOGGER.error("EXCEPTION: getUserIdFromFive9UserId Database", e);
        }
        return null;
    }

    /**
     * Translates a comma-separated list of external ids into internal group ids, querying in
     * chunks of at most BATCH_LIMIT ids; SQL errors propagate to the caller.
     */
    public static List<IdWrapper<String>> getGroupIdsFromFive9GroupIds(long tenantId, String five9GroupIds) throws SQLException {
        LOGGER.debug("getGroupIdsFromFive9GroupIds tenantid {} five9GroupIds {}", tenantId, five9GroupIds);

        List<IdWrapper<String>> groupIds = new ArrayList<>();

        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            Collection<String> five9GroupIdList = Arrays.asList(five9GroupIds.split(","));
            // Only sets the initial capacity; the +1 leaves room for the tenant id at the front.
            int arraySize = (five9GroupIdList.size() < BATCH_LIMIT ? five9GroupIdList.size() : BATCH_LIMIT);
            List<Object> queryParams = new ArrayList<>(arraySize + 1);
            queryParams.add(tenantId);
            int counter = 0;
            for (String five9GroupId : five9GroupIdList) {
                queryParams.add(five9GroupId);
                counter++;
                // For "7,8,9" this fires once at counter 3 with parameters tenantId, 7, 8, 9 and
                // three placeholders; for 2,500 ids it fires at 1,000, 2,000 and 2,500.
                if (counter % BATCH_LIMIT == 0 || counter == five9GroupIdList.size()) {
                    // The placeholder count is the parameter count minus one, because the first
                    // parameter is the tenant id.
                    String query = "select id from `groups` where tenantId = ? and five9id IN (__FIVE9IDS__)"
                            .replace("__FIVE9IDS__", IntStream.range(0, queryParams.size() - 1)
                            .mapToObj(unused -> "?")
                            .collect(Collectors.joining(",")));
                    odbcAccess.QueryAndProcess(query, rs -> groupIds.add(new IdWrapper<>(rs.getString("id"))), queryParams.toArray(new Object[0]));
                    // Reset so the next chunk again starts with the tenant id as its first
                    // parameter.
                    queryParams.clear();
                    queryParams.add(tenantId);
                }
            }
        }
        // Unknown external ids produce no row, so the result can be shorter than the input, and
        // with no ORDER BY its order need not follow the input.
        return groupIds;
    }

    /**
     * Sets the exact member list of the group with this external id from a comma-separated list of
     * external user ids.
     */
    public static boolean createFive9GroupUser(long tenantId, long five9GroupId, String users) {
        LOGGER.debug("  createFive9GroupUser() in database - five9GroupId: {} - users: {}", five9GroupId, users);
        try {
            if (users == null) {
                return false;
            }
            // An empty list clears the group and returns true whether or not the delete removed
            // anything.
            if (users.isEmpty()) {
                LOGGER.debug(" UserList is empty. Delete all the users for this five9group");
                deleteAllFive9GroupUsers(tenantId, five9GroupId);
                return true;
            }
            IdWrapper<String> groupId = getGroupIdFromFive9GroupId(tenantId, five9GroupId);
            if (groupId == null) {
                LOGGER.error("Error retrieving SCC group id: five9GroupId {}", five9GroupId);
                return false;
            }

            // Resolved ids come back as a set, so a duplicate input id or any unresolved user
            // makes the sizes differ; for "11,12,11" the split gives 3 but the set holds at most
            // 2, and nothing is changed.
            Set<String> ids = Users.getUserIdsFromFive9UserIds(users, tenantId);
            Integer userLength = users.split(",").length;

            if (!userLength.equals(ids.size())) {
                return false;
            }

            // Old members are removed before the new ones are inserted, on separate connections.
            // If the group has no internal id, both the delete and the id parse fail, and false is
            // returned.
            if (!ids.isEmpty()) {
                deleteAllFive9GroupUsers(tenantId, five9GroupId);
                addGroupUsers(tenantId, Long.parseLong(groupId.getId()), ids.stream().map(Object::toString).collect(Collectors.joining(",")));
            }

        } catch (Exception e) {
            LOGGER.error("EXCEPTION: createFive9GroupUser Database", e);
            return false;
        }

        return true;
    }


    /**
     * Returns true only when at least one membership row was deleted, so an existing group with no
     * members also gives false.
     */
    public static boolean deleteAllFive9GroupUsers(long tenantId, long five9GroupId) {
        LOGGER.debug("deleteFive9GroupUser() From Database G [{}]   ", five9GroupId);

        try {
            int lvResult = 0;
            IdWrapper<String> groupId = getGroupIdFromFive9GroupId(tenantId, five9GroupId);

            if (groupId == null) {
                LOGGER.error("Error retrieving SCC group id: five9GroupId {}", five9GroupId);
                return false;
            }

            if (groupId.getId() == null) {
                LOGGER.error("Group does not exist: five9GroupId {}", five9GroupId);
                return false;
            }

            LOGGER.debug("SCC Group {} ", groupId);
            try (ODBCAccess odbcAccess
                         = ODBCAccessFactory.createSccCustomer(tenantId)) {
                odbcAccess.CreatePrepareStatement("DELETE FROM groupusers WHERE groupId = ?");
                odbcAccess.SetField(1, groupId.getId());
                lvResult = odbcAccess.InsertUpdate();

            } catch (Exception e) {
                LOGGER.error(UNEXPECTED_ERROR, e);
            }
            if (lvResult <= 0)
                return false;
            else
                return true;
        } catch (Exception e) {
            LOGGER.error("deleteAllFive9GroupUsers failed", e);
        }
        return false;

    }


    /**
     * Returns -1 when no user has this external id or the query fails.
     */
    private static Long getSccUserId(long tenantId, long five9userId) {
        Long sccUserId = -1L;

        try (ODBCAccess odbcAccess
                     = ODBCAccessFactory.createSccCustomer(tenantId)) {
            odbcAccess.CreatePrepareStatement("SELECT id FROM users WHERE five9userid = ? AND tenantId = ?");
            odbcAccess.SetField(1, five9userId);
            odbcAccess.SetField(2, tenantId);
            ResultSet r = odbcAccess.Select();

            if (r.next()) {
                sccUserId = r.getLong("id");
            }

            LOGGER.debug("getSccUserId() From Database tenantId=[{}] five9userId=[{}] sccuserId=[{}]",
                    tenantId, five9userId, sccUserId);

        } catch (Exception e) {
            LOGGER.error("Exception occurred while getting sccUserId for tenantId=[{}] five9userId=[{}]",
                    tenantId, five9userId, e);
        }
        return sccUserId;
    }

    /**
     * Removes every membership of the user; an unresolved user becomes -1, and the delete then
     * matches no rows.
     */
    static void deleteFive9UserFromAllGroups(long tenantId, long five9userId) {
        LOGGER.debug("deleteFive9UserFromAllGroups() From Database tenantId=[{}] five9userId=[{}]", tenantId, five9userId);
        Long sccUserId = getSccUserId(tenantId, five9userId);
        try (ODBCAccess odbcAccess
                     = ODBCAccessFactory.createSccCustomer(tenantId)) {

            odbcAccess.CreatePrepareStatement("DELETE FROM groupusers WHERE userId = ?");
            odbcAccess.SetField(1, sccUserId);
            int result = odbcAccess.InsertUpdate();

            LOGGER.debug("remove the user from all groups: " + result);


        } catch (Exception e) {
            LOGGER.error("Exception occurred while deleting a user from all groups", e);
        }

    }

    /**
     * A group that does not exist counts as already deleted and returns true, while a lookup error
     * returns false.
     */
    public static boolean deleteFive9Group(long lvTenantId, long five9GroupId) {
        LOGGER.debug("deleteFive9Group() tenantId [{}] f9id [{}]", lvTenantId, five9GroupId);
        IdWrapper<String> groupId = getGroupIdFromFive9GroupId(lvTenantId, five9GroupId);

        if (groupId == null) {
            LOGGER.error("error retrieving SCC group id: tenantId [{}] f9id [{}]", lvTenantId, five9GroupId);
            return false;
        } else if (groupId.getId() == null) {
            LOGGER.debug("group does not exist: tenantId [{}] f9id [{}]", lvTenantId, five9GroupId);
            return true;
        }

        int lvResult = -1;
        try (ODBCAccess odbcAccess
                     = ODBCAccessFactory.createSccCustomer(lvTenantId)) {

            // The same soft delete as deleteGroup: timestamp first, then memberships, with the
            // result taken from the timestamp update only.
            Long lvNow = System.currentTimeMillis() / 1000L;
            odbcAccess.CreatePrepareStatement("UPDATE `groups` SET deletionTime = ? WHERE id = ?");
            odbcAccess.SetField(1, lvNow);
            odbcAccess.SetField(2, groupId.getId());
            lvResult = odbcAccess.InsertUpdate();
            odbcAccess.CreatePrepareStatement("DELETE FROM groupusers WHERE groupId = ?");
            odbcAccess.SetField(1, groupId.getId());
            odbcAccess.InsertUpdate();

        } catch (Exception e) {
            LOGGER.error("EXCEPTION: deleteFive9Group Database", e);
        }
        return (lvResult > 0);
    }

    /**
     * Returns -99 when no row matches or the query throws, which differs from the -1 sentinel used
     * elsewhere in this class.
     */
    public static long getFive9GroupIdFromId(Long tenantId, String id) {
        long groupId = -99;
        try (ODBCAccess odbcAccess
                     = ODBCAccessFactory.createSccCustomer(tenantId)) {
            String lvCheckQuery = "SELECT five9id FROM `groups` WHERE id = ? ";
            odbcAccess.CreatePrepareStatement(lvCheckQuery);
            odbcAccess.SetField(1, id);

            ResultSet r = odbcAccess.Select();
            if (r.next()) {
                groupId = r.getLong("five9id");
            }


        } catch (Exception e) {
            LOGGER.error("EXCEPTION: getUserIdFromFive9UserId Database", e);
            return groupId;
        }
        return groupId;
    }

    /**
     * True only when at least one of the user's memberships was removed.
     */
    public static boolean deleteUserGroups(Long tenantId, String pUserId) {
        LOGGER.debug("delete all groups for user [{}]", pUserId);

        int lvResult = 0;
        try (ODBCAccess odbcAccess
                     = ODBCAccessFactory.createSccCustomer(tenantId)) {
            odbcAccess.CreatePrepareStatement("DELETE FROM groupusers WHERE userId = ?");
            odbcAccess.SetField(1, pUserId);
            lvResult = odbcAccess.InsertUpdate();

        } catch (Exception e) {
            LOGGER.error(UNEXPECTED_ERROR, e);
        }
        return (lvResult > 0);
    }


    /**
     * Replaces all memberships of an existing external user with the given comma-separated
     * external group ids. Returns false when the user check fails, the group ids cannot be
     * resolved or the user has no internal id.
     */
    public static boolean forceUsersOnGroup(long tenantId, long five9UserId, String groups) {
        LOGGER.debug(" forceUsersOnGroup for tenant {} five9UserId {} groups {}", tenantId, five9UserId, groups);
        boolean result = false;
        if (Users.checkFive9User(tenantId, five9UserId)) {
            List<IdWrapper<String>> groupIds = null;
            try {
                groupIds = getGroupIdsFromFive9GroupIds(tenantId, groups);
            } catch (Exception e) {
                LOGGER.error("error retrieving SCC group ids: tenantId {}", tenantId, e);
            }
            if (groupIds != null) {
                String sccUserId = Users.getUserIdFromFive9UserId(five9UserId, tenantId);
                if (sccUserId != null) {
                    // The removal runs on its own connection before the batched insert starts, so
                    // it is not part of that transaction; an empty resolved list returns true
                    // after the removal.
                    deleteUserGroups(tenantId, sccUserId);
                    result = addGroupsToUser(tenantId, groupIds, sccUserId);
                }
            }
        }
        return result;
    }

    /**
     * Returns the tenant id stored on the group row, as mapped by the helper, or null on a SQL
     * error.
     */
    public static Long getGroupTenant(long tenantId, String id) {
        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            return odbcAccess.Query("SELECT tenantId FROM `groups` WHERE id = ?", r -> Utilities.getObjectOrNull(r, "tenantId", Long.class), id);

        } catch (SQLException e) {
            LOGGER.error(UNEXPECTED_ERROR, e);
            return null;
        }
    }
}
