package com.dalvetec.data;

import com.re.common.ODBCAccess;
import com.dalvetec.utils.HTTPConnection;
import com.dalvetec.utils.Keys;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class represents a group profile available within a tenant
 *
 */
class Group {

    /**
     * Logger for log4j
     */
    private static final Logger LOGGER = LogManager.getLogger(Group.class);
    /**
     * Id of group
     */
    private long id = 0;
    /**
     * Name of group
     */
    private String name = "";

    /**
     * Unlike the name, null is accepted and stored as-is.
     */
    private String description = "";
    /**
     * Tenant which this group profile belongs to
     */
    private Tenant tenant = null;

    /**
     * Returns the id of this group
     *
     * @return id of this group
     */
    public final long getId() {
        return id;
    }

    /**
     * Sets the id of this group
     *
     * @param id Id to set on this group object
     */
    public final void setId(long id) {
        this.id = id;
    }

    /**
     * Returns the name of this group
     *
     * @return Name of this group
     */
    public final String getName() {
        return name;
    }

    /**
     * Sets the name of this group
     *
     * @param name Name to set on this group object
     */
    public final void setName(String name) {
        // Null is ignored, so the name keeps its previous value, or "" by default.
        if (name != null) {
            this.name = name;
        }
    }

    /**
     * Returns the description of this group
     *
     * @return Description of this group
     */
    public final String getDescription() {
        return description;
    }

    /**
     * Sets the description of this group
     *
     * @param description Description to set on this group object
     */
    public final void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns the tenant which this group is part of
     *
     * @return Tenant which this group is part of or null if not set
     */
    public final Tenant getTenant() {
        return tenant;
    }

    /**
     * Sets the tenant for this group
     *
     * @param tenant Tenant which this group is part of or null if not set
     */
    public final void setTenant(Tenant tenant) {
        this.tenant = tenant;
    }

    /**
     * Loads the group information
     *
     * @return true if group information was successfully loaded otherwise
     * false
     */
    private boolean loadGroup() {
        LOGGER.info(" Loading F9 Group information ");
        ODBCAccess odbcAccess = tenant.getVccOdbcAccess();
        if (odbcAccess == null) {
            return false;
        }
        try {
            String lvQuery = "SELECT  name, description"
                    + " FROM user_group ug"
                    + " JOIN domain_user_groups dug ON dug.user_group_fk = ug.id"
                    + " WHERE dug.domain_fk = " + getTenant().getDomain_id() + " AND ug.id = " + id;

            odbcAccess.CreatePrepareStatement(lvQuery);
            ResultSet r = odbcAccess.Select();
            if (!r.next()) {
                return false;
            }
            // Names of 255 or more characters are cut to 254. For example, 300 characters become
            // 254, while 254 characters stay unchanged.
            if (r.getString("name").length() < 255) {
                setName(r.getString("name"));
            } else {
                setName(r.getString("name").substring(0, 254));
            }
            return true;
        } catch (Exception e) {
            LOGGER.error("Exception loading f9 profile info", e);
            return false;
        } finally {
            // The connection is closed on every path, including when no row is found.
            odbcAccess.Disconnect();
        }
    }

    /**
     * Submits this group information to MinoNix
     *
     * @return true if group data was added successfully otherwise false
     */
    private boolean addToMinoNix() {
        try {
            HTTPConnection httpConn = new HTTPConnection();
            String url = Keys.SCC_SERVER_PATH + "/tenants/" + tenant.getName() + "/groups_five9";
            List<NameValuePair> params = new ArrayList<>(4);
            params.add(new BasicNameValuePair("five9partitionId", String.valueOf(tenant.getPartition_id())));
            params.add(new BasicNameValuePair("five9domainId", String.valueOf(tenant.getDomain_id())));
            params.add(new BasicNameValuePair("name", this.getName()));
            params.add(new BasicNameValuePair("five9id", String.valueOf(this.getId())));
            httpConn.httpPost(url, params, null);
            LOGGER.debug("Inserted group for tenant {}", tenant.getName());
            return true;
        } catch (Exception e) {
            LOGGER.error("Exception in inserting group {} for tenant {}", this.getName(), tenant.getName(), e);
        }
        return false;
    }

    /**
     * delete this group
     *
     * @return true if group data was deleted successfully otherwise false
     */
    private boolean deleteGroup() {
        try {
            HTTPConnection httpConn = new HTTPConnection();
            String url = Keys.SCC_SERVER_PATH + "/tenants/" + tenant.getName() + "/groups_five9";
            List<NameValuePair> params = new ArrayList<>(4);
            params.add(new BasicNameValuePair("five9partitionId", String.valueOf(tenant.getPartition_id())));
            params.add(new BasicNameValuePair("five9domainId", String.valueOf(tenant.getDomain_id())));
            params.add(new BasicNameValuePair("five9id", String.valueOf(this.getId())));
            params.add(new BasicNameValuePair("delete", "1"));
            httpConn.httpPost(url, params, null);
            LOGGER.debug("Deleted group");
            return true;
        } catch (Exception e) {
            LOGGER.error("Exception in deleting group {} for tenant {}", this.getName(), tenant.getName(), e);
        }
        return false;
    }

    /**
     * Method used to let group perform an action.
     *
     * @param action Action to execute
     * @return true if group action was successfully done otherwise false
     */
    boolean executeAction(int action) {

        // action 1 means the group was deleted
        if (action == 1) {
            return deleteGroup();
        }

        if (loadGroup()) {
            return addToMinoNix();
        }

        return false;
    }
}
