/*
 * Stores, reads, soft-deletes and links canned assistance entries (a name plus a response) per
 * tenant, using the usersassistance table for the entries and profileuserassist for
 * profile-to-entry links. Each public static method opens its own ODBCAccess through
 * ODBCAccessFactory for the tenant and closes it with try-with-resources, so no connection state
 * is shared between calls. Reads return org.json arrays, and writes report success as a boolean
 * derived from affected row counts. An entry is live while its deletionTime is 0, and deletion
 * stamps that column rather than removing the row.
 */
package com.renbelio.adminconsole;

import com.syratec.db.ODBCAccessFactory;
import com.syratec.db.exception.DatabaseConnectionUnavailableException;
import com.renbelio.adminconsole.utils.QueryHelper;
import com.re.common.ODBCAccess;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserAssistanceManager {
    private final static Logger LOGGER = LoggerFactory.getLogger(UserAssistanceManager.class);

    /**
     * Filters links by the owning profile's tenantId through the join with profiles, not by
     * profileuserassist's own tenantId column; it does not look at usersassistance, so it does not
     * check whether the linked entry is soft-deleted.
     */
    private static final String SELECT_TENANT_ASSISTS_QUERY =
            "SELECT profileuserassist.profileId, profileuserassist.assistId FROM profileuserassist "
                    + "INNER JOIN profiles ON profiles.id = profileuserassist.profileId "
                    + "WHERE profiles.tenantId = ?";

    public static JSONArray getAll(String pTenantName) {
        LOGGER.debug("getAll UserAssistanceManager From Database [{}]", pTenantName);

        JSONArray lvArrayOfUsers = new JSONArray();
        // The tenant name is resolved once and used both to pick the connection and as the bound
        // tenantId filter.
        long tenantId = Tenants.getTenantId(pTenantName);

        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            odbcAccess.CreatePrepareStatement(
                    "SELECT usersassistance.id,usersassistance.tenantId, usersassistance.assist, usersassistance.response, usersassistance.isRichText, usersassistance.isRichControls,usersassistance.creationTime,usersassistance.deletionTime,usersassistance.modificationTime "
                            +
                            "FROM usersassistance " +
                            " WHERE usersassistance.deletionTime = 0 AND usersassistance.tenantId = ?");

            odbcAccess.SetField(1, tenantId);

            ResultSet resultSet = odbcAccess.Select();

            while (resultSet.next()) {
                UserAssistance lvUserAssistance = new UserAssistance();
                lvUserAssistance.setId(resultSet.getLong("id"));
                lvUserAssistance.setTenantId(resultSet.getLong("tenantId"));
                lvUserAssistance.setName(resultSet.getString("assist"));
                lvUserAssistance.setResponse(resultSet.getString("response"));
                lvUserAssistance.setIsRichText(resultSet.getInt("isRichText"));
                lvUserAssistance.setIsRichControls(resultSet.getInt("isRichControls"));
                lvUserAssistance.setCreationtime(resultSet.getLong("creationTime"));
                lvUserAssistance.setDeletionTime(resultSet.getLong("deletionTime"));
                lvUserAssistance.setModificationTime(resultSet.getLong("modificationTime"));
                lvArrayOfUsers.put(lvUserAssistance.toJSON());
            }
        } catch (SQLException e) {
            LOGGER.error("EXCEPTION: getAll  UserAssistanceManager", e);
        }
        return lvArrayOfUsers;
    }


    public static JSONArray get(String pTenantName, String pAssistName, String pAssistId) {
        LOGGER.debug("get  UserAssistanceManager tenant [{}]  name [{}]", pTenantName, pAssistName);

        long tenantId = Tenants.getTenantId(pTenantName);

        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            // A non-null name takes precedence; the id is used only when the name is null, so
            // passing both looks up by name alone.
            if (pAssistName != null) {
                odbcAccess.CreatePrepareStatement(
                        "SELECT usersassistance.id,usersassistance.tenantId, usersassistance.assist, usersassistance.response, usersassistance.isRichText, usersassistance.isRichControls,usersassistance.creationTime,usersassistance.deletionTime,usersassistance.modificationTime "
                                +
                                "FROM usersassistance " +
                                "WHERE  usersassistance.assist = ? AND usersassistance.deletionTime = 0 AND usersassistance.tenantId = ?");
                odbcAccess.SetField(1, pAssistName);
            } else if (pAssistId != null) {
                odbcAccess.CreatePrepareStatement(
                        "SELECT usersassistance.id,usersassistance.tenantId, usersassistance.assist, usersassistance.response, usersassistance.isRichText, usersassistance.isRichControls,usersassistance.creationTime,usersassistance.deletionTime,usersassistance.modificationTime "
                                +
                                "FROM usersassistance " +
                                "WHERE  usersassistance.id = ? AND usersassistance.deletionTime = 0 AND usersassistance.tenantId = ?");
                odbcAccess.SetField(1, pAssistId);
            } else {
                LOGGER.debug("get  UserAssistanceManager an Id or a Name is required to retrieve assistance");
                // Neither key given yields an empty array, while a key with no matching row yields
                // null below, so callers can tell the two cases apart.
                return new JSONArray();
            }

            // Both queries place the tenant filter as the second parameter, so one binding after
            // the branch serves either statement.
            odbcAccess.SetField(2, tenantId);

            ResultSet resultSet = odbcAccess.Select();


            // Only the first row is read; if several live rows share a name, the array still holds
            // a single element.
            if (resultSet.next()) {
                JSONArray lvArrayOfProfiles = new JSONArray();

                UserAssistance lvAssist = new UserAssistance();
                lvAssist.setId(resultSet.getLong("id"));
                lvAssist.setTenantId(resultSet.getLong("tenantId"));
                lvAssist.setName(resultSet.getString("assist"));
                lvAssist.setResponse(resultSet.getString("response"));
                lvAssist.setIsRichText(resultSet.getInt("isRichText"));
                lvAssist.setIsRichControls(resultSet.getInt("isRichControls"));
                lvAssist.setCreationtime(resultSet.getLong("creationTime"));
                lvAssist.setDeletionTime(resultSet.getLong("deletionTime"));
                lvAssist.setModificationTime(resultSet.getLong("modificationTime"));

                lvArrayOfProfiles.put(lvAssist.toJSON());

                return lvArrayOfProfiles;
            } else {
                return null;
            }
        } catch (SQLException e) {
            LOGGER.error("EXCEPTION: get twitteraccounts", e);
        }
        return null;
    }


    /**
     * Returns the linked assist ids as strings, because the column is read with getString; an
     * unknown profile gives an empty array and an SQLException gives null.
     */
    public static JSONArray getUserAssists(long pTenantId, long pProfileId) {
        LOGGER.debug("get  UserAssistanceManager profileId [{}] ", pProfileId);

        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(pTenantId)) {
            // Filters only on profileId and does not check deletionTime on the linked entries.
            odbcAccess.CreatePrepareStatement("SELECT assistId FROM profileuserassist WHERE  profileId = ?");
            odbcAccess.SetField(1, pProfileId);

            ResultSet resultSet = odbcAccess.Select();
            JSONArray lvArrayOfProfiles = new JSONArray();

            while (resultSet.next()) {
                lvArrayOfProfiles.put(resultSet.getString("assistId"));
            }

            return lvArrayOfProfiles;
        } catch (SQLException e) {
            LOGGER.error("EXCEPTION: get twitteraccounts", e);
        }
        return null;
    }

    /**
     * Retrieves all user assist entries for all profiles of a tenant.
     * @param tenantId The tenant to retrieve the user assists for.
     * @return A map of all profile id to the user assists id.
     */
    public static Map<Long, JSONArray> getTenantUserAssists(Long tenantId) {
        // The lambda maps each row to its assistId string, and profileId is the column used as the
        // map key.
        return QueryHelper.getRelatedObjectsMap(SELECT_TENANT_ASSISTS_QUERY, "profileId", tenantId,
                resultSet -> resultSet.getString("assistId"));
    }

    public static boolean addUserAssists(long pTenantId, long pProfileId, JSONArray pListOfUserAssist) {
        // A null or empty list is treated as success and opens no connection.
        if (pListOfUserAssist == null || pListOfUserAssist.length() == 0) {
            return true;
        }

        LOGGER.debug("addUserAssists profileId [{}] [{}] ", pProfileId, pListOfUserAssist.toString());
        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(pTenantId)) {

            int lvAssistId = -1;
            for (int index = 0; index < pListOfUserAssist.length(); index++) {
                lvAssistId = pListOfUserAssist.getInt(index);

                // INSERT ... SELECT copies a row only when a live entry with that id exists, so an
                // unknown or soft-deleted id inserts nothing and raises no error. The statement is
                // prepared again for every element.
                odbcAccess.CreatePrepareStatement("INSERT INTO profileuserassist(tenantId,profileId,assistId) " +
                        "SELECT ?, ?, ? FROM usersassistance WHERE id = ? AND deletionTime = 0");
                odbcAccess.SetField(1, pTenantId);
                odbcAccess.SetField(2, pProfileId);
                odbcAccess.SetField(3, lvAssistId);
                // The same id fills the inserted assistId and the existence check; for example,
                // entry 7 binds tenant, profile, 7 and 7.
                odbcAccess.SetField(4, lvAssistId);

                odbcAccess.InsertUpdate();
            }
        } catch (Exception e) {
            LOGGER.error("EXCEPTION: addUserAssists", e);
        }
        // True is returned in every path, including after an exception, so the result does not
        // show whether any link was inserted.
        return true;
    }

    /**
     * Removes every link of the profile, whatever the assist or tenant column holds.
     */
    public static boolean deleteUserAssists(long pTenantId, long pProfileId) {
        LOGGER.debug("deleteUserAssists profileId [{}] ", pProfileId);

        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(pTenantId)) {
            odbcAccess.CreatePrepareStatement("DELETE FROM profileuserassist WHERE profileId = ?");
            odbcAccess.SetField(1, pProfileId);

            odbcAccess.InsertUpdate();
        } catch (DatabaseConnectionUnavailableException e) {
            LOGGER.error("Exception in DB connection", e);
            // Only an unavailable connection gives false; any other exception is logged and still
            // reported as success.
            return false;
        } catch (Exception e) {
            LOGGER.error("Exception in delete", e);
        }
        return true;
    }

    public static boolean create(Long tenantId, String name, String response, int isRichText, int isRichControls) {
        LOGGER.debug("create UserAssistanceManager Database");

        // -1 is the tenant value refused here; a null tenantId would be unboxed for the comparison
        // and throw NullPointerException before this check.
        if (name == null || tenantId == -1) {
            LOGGER.error("ERROR: create UserAssistanceManager Name and tenantId are mandatory");
            return false;
        }

        int lvResult = -1; // Error return code
        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            // Times are stored in whole seconds; for example 12345678 ms becomes 12345.
            Long lvNow = System.currentTimeMillis() / 1000L;

            odbcAccess.CreatePrepareStatement(
                    "INSERT INTO usersassistance (tenantId,assist,response,isRichText,isRichControls,creationTime,modificationTime) VALUES (?,?,?,?,?,?,?)");
            odbcAccess.SetField(1, tenantId);
            odbcAccess.SetField(2, name);
            odbcAccess.SetField(3, response);
            odbcAccess.SetField(4, isRichText);
            odbcAccess.SetField(5, isRichControls);
            odbcAccess.SetField(6, lvNow);
            // Creation and modification times start equal, and deletionTime is not written by this
            // insert.
            odbcAccess.SetField(7, lvNow);

            lvResult = odbcAccess.InsertUpdate();

        } catch (DatabaseConnectionUnavailableException e) {
            LOGGER.error("Exception is creating userAssistance manager for tenant id [{}]", tenantId, e);
        }

        // Success means at least one row was inserted; if the connection is unavailable, lvResult
        // stays -1 and the result is false.
        return lvResult > 0;
    }

    public static boolean update(String pTenantName, String assistId, String assistName, String assistResponse, int isRichText, int isRichControls) {
        LOGGER.debug("update UserAssistanceManager Database");

        // Both values are required, but the response may be null and is written as given.
        if (assistId == null || assistName == null) {
            LOGGER.error("ERROR: update UserAssistanceManager id and name are mandatory");
            return false;
        }

        long tenantId = Tenants.getTenantId(pTenantName);

        int lvResult = -1; // Error return code
        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            Long lvNow = System.currentTimeMillis() / 1000L;

            odbcAccess.CreatePrepareStatement(
                    "UPDATE usersassistance set assist = ? ,response = ? ,modificationTime = ?, isRichText = ?, isRichControls = ? WHERE id = ? AND tenantId = ?");
            odbcAccess.SetField(1, assistName);
            odbcAccess.SetField(2, assistResponse);
            odbcAccess.SetField(3, lvNow);
            odbcAccess.SetField(4, isRichText);
            odbcAccess.SetField(5, isRichControls);
            odbcAccess.SetField(6, assistId);
            odbcAccess.SetField(7, tenantId);

            lvResult = odbcAccess.InsertUpdate();
        } catch (Exception e) {
            LOGGER.error("EXCEPTION User Assist update", e);
        }

        LOGGER.debug("update UserAssistanceManager Database STATUS[{}]", lvResult);
        // An id that matches nothing, or any exception, leaves the result at zero or -1 and
        // returns false.
        return (lvResult > 0);
    }

    public static boolean delete(String pTenantName, String pAssistId) {
        LOGGER.debug("delete UserAssistanceManager Database [{}] ", pAssistId);

        long tenantId = Tenants.getTenantId(pTenantName);

        int lvResult = -1;
        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            Long lvNow = System.currentTimeMillis() / 1000L;
            // The deletionTime = 0 condition makes a repeat delete match no row, so a second call
            // for the same id returns false.
            odbcAccess.CreatePrepareStatement("UPDATE usersassistance set deletionTime = ? WHERE id = ? AND tenantId = ? AND deletionTime = 0");
            odbcAccess.SetField(1, lvNow);
            odbcAccess.SetField(2, pAssistId);
            odbcAccess.SetField(3, tenantId);
            lvResult = odbcAccess.InsertUpdate();

            // Links to the entry are removed physically; this runs even when the soft delete
            // matched no row, and its row count is ignored.
            odbcAccess.CreatePrepareStatement("DELETE FROM profileuserassist WHERE assistId = ? AND tenantId = ?");
            odbcAccess.SetField(1, pAssistId);
            odbcAccess.SetField(2, tenantId);

            odbcAccess.InsertUpdate();

        } catch (Exception e) {
            LOGGER.error("Unexpected error", e);
        }

        // The result reflects only the soft-delete update, not the link removal.
        return lvResult > 0;
    }

    /**
     * Looks up the owning tenant of an entry through the connection for pTenantId, without
     * checking deletionTime, so soft-deleted entries are found too; any exception gives null.
     */
    public static Long getAssistanceTenant(long pTenantId, String lvAssistId) {
        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(pTenantId)) {
            String lvSQL = "SELECT tenantId FROM usersassistance WHERE id = ?";

            // The lambda reads tenantId from the result row as a Long, and lvAssistId is bound as
            // the query's single parameter.
            return odbcAccess.Query(lvSQL, (rs) -> Utilities.getObjectOrNull(rs, "tenantId", Long.class), lvAssistId);

        } catch (Exception e) {
            LOGGER.error("Unexpected error", e);
        }

        return null;
    }
}
