package com.dalvetec.data;

import com.re.common.ODBCAccess;
import com.dalvetec.utils.HTTPConnection;
import com.dalvetec.utils.Keys;

import java.sql.ResultSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * This class represents a profile available within a tenant
 *
 */
class Profile {

    /**
     * Logger for log4j
     */
    private static final Logger LOGGER = LogManager.getLogger(Profile.class);
    /**
     * Id of profile
     */
    private long id = 0;
    /**
     * Name of profile
     */
    private String name = "";
    /**
     * Tenant which this profile belongs to
     */
    private Tenant tenant = null;

    /**
     * "smsEnabled" parameter indicates if SMS capability enabled.
     */
    private Boolean smsEnabled = false;

    /**
     * Returns the id of this profile
     *
     * @return id of this profile
     */
    public final long getId() {
        return id;
    }

    /**
     * Sets the id of this profile
     *
     * @param id Id to set on this profile object
     */
    public final void setId(long id) {
        this.id = id;
    }

    /**
     * Returns the name of this profile
     *
     * @return Name of this profile
     */
    public final String getName() {
        return name;
    }

    /**
     * Sets the name of this profile
     *
     * @param name Name to set on this profile object
     */
    public final void setName(String name) {
        // A null name throws a NullPointerException. Names longer than 254 characters are
        // truncated. For example, 300 characters become 254.
        this.name = name.substring(0, Math.min(254, name.length()));
    }

    /**
     * Returns the tenant which this profile is part of
     *
     * @return Tenant which this profile is part of or null if not set
     */
    public final Tenant getTenant() {
        return tenant;
    }

    /**
     * Sets the tenant for this profile
     *
     * @param tenant Tenant which this profile is part of or null if not set
     */
    public final void setTenant(Tenant tenant) {
        this.tenant = tenant;
    }

    /**
     * @return Boolean indicates if SMS for profile is enabled
     */
    public Boolean getSmsEnabled() {
        return this.smsEnabled;
    }

    /**
     * @param smsEnabled Boolean indicates if SMS for profile is enabled
     */
    public void setSmsEnabled(Boolean smsEnabled) {
        this.smsEnabled = smsEnabled;
    }

    /**
     * Loads the @profile information
     *
     * @return true if profile information was successfully loaded otherwise
     * false
     */
    private boolean loadProfile() {
        LOGGER.info("Loading F9 Profile [{}] information ", this.id);
        ODBCAccess odbcAccess = tenant.getVccOdbcAccess();
        if (odbcAccess == null) {
            return false;
        }
        try {
            String lvQuery = "";
            // If tenant should track DNIS changes
            // -> derive the SMS state from the DNIS assigned to the campaign
            if (this.tenant.isTrackDnisChanges()) {
                lvQuery = "SELECT name, "
                        + " EXISTS( "
                        + "SELECT * FROM  dnis where dnis.sms = 1 "
                        + " AND dnis.id in  (SELECT pd_campaign_dnis.dnis_fk FROM pd_campaign_dnis WHERE pd_campaign_dnis.pd_campaign_fk=pd_campaign.id)"
                        + ") "
                        + " OR EXISTS( "
                        + "SELECT * FROM  dnis where id= pd_campaign.sms_dnis_fk"
                        + ") as smsEnabled "
                        + " FROM pd_campaign WHERE id = ? AND domain_fk = ?";

            } else {
                // Without DNIS tracking, SMS is always reported as disabled.
                lvQuery = "SELECT name, 0 as smsEnabled FROM pd_campaign WHERE id = ? AND domain_fk = ? ";
            }
            LOGGER.info("    [lvQuery {}]", lvQuery);
            odbcAccess.CreatePrepareStatement(lvQuery);
            odbcAccess.SetField(1, Long.valueOf(id));
            odbcAccess.SetField(2, Long.valueOf(getTenant().getDomain_id()));
            ResultSet r = odbcAccess.Select();
            if (!r.next()) {
                return false;
            }
            setName(r.getString("name"));
            // The 0 or 1 result is read as a boolean.
            setSmsEnabled(r.getBoolean("smsEnabled"));
            return true;
        } catch (Exception e) {
            LOGGER.error("Exception loading f9 profile info", e);
            return false;
        } finally {
            odbcAccess.Disconnect();
        }
    }

    /**
     * Submits this @profile information to MinoNix
     *
     * @return true if profile data was added successfully otherwise false
     */
    private boolean addToMinoNix() {
        LOGGER.info(" Submitting profile [{}] name [{}] to SCC ", this.getId(), this.getName());
        try {
            // Checked inside the try block, but the catch still calls tenant.getName(), which
            // throws if the tenant is null.
            if (tenant == null) {
                return false;
            }
            LOGGER.debug("inserting profile {} for tenant {}", this.getName(), tenant.getName());
            // Pause before posting the profile to SCC
            Thread.sleep(2000);
            HTTPConnection httpConn = new HTTPConnection();
            String url = Keys.SCC_SERVER_PATH + "/tenants/" + tenant.getName() + "/profiles_five9";

            JSONObject data = new JSONObject();
            data.put("name", this.getName());
            data.put("tenantId", tenant.getId());
            data.put("five9ProfileId", this.getId());
            data.put("five9partitionId", tenant.getPartition_id());
            data.put("five9domainId", tenant.getDomain_id());
            data.put("isFreedom", tenant.isFreedom());

            // Null counts as disabled. The flag is sent as 0 or 1, not as a boolean.
            int isSMSEnabled = smsEnabled == null ? 0 : smsEnabled ? 1 : 0;
            data.put("smsEnabled", isSMSEnabled);


            httpConn.httpPost(url, null, data);
            LOGGER.debug("Inserted or updated profile with Five9ProfileId: [{}] name: [{}] isFreedom: [{}] smsEnabled: [{}] for tenant {}",
                    tenant.getPartition_id(),this.getName(),tenant.isFreedom(),isSMSEnabled,tenant.getName());
            return true;
        } catch (Exception e) {
            LOGGER.error("Exception in inserting profile {} for tenant {}", this.getName(), tenant.getName(), e);
            return false;
        }
    }

    /**
     * delete this profile
     *
     * @return true if profile data was deleted successfully otherwise false
     */
    private boolean deleteProfile() {
        try {
            if (tenant == null) {
                return false;
            }
            LOGGER.debug("deleting profile {} for tenant {}", this.getName(), tenant.getName());
            HTTPConnection httpConn = new HTTPConnection();
            String url = Keys.SCC_SERVER_PATH + "/tenants/" + tenant.getName() + "/profiles_five9";
            JSONObject data = new JSONObject();
            data.put("delete", 1);
            data.put("tenantId", tenant.getId());
            data.put("five9ProfileId", this.getId());
            data.put("five9partitionId", tenant.getPartition_id());
            data.put("five9domainId", tenant.getDomain_id());
            httpConn.httpPost(url, null, data);
            LOGGER.debug("Deleted profile");
            return true;
        } catch (Exception e) {
            LOGGER.error("Exception in deleting profile {} for tenant {}", this.getName(), tenant.getName(), e);
        }
        return false;
    }

    /**
     * Does the same load-and-post as a non-delete action, and is used to resend the SMS state.
     */
    boolean executeSmsUpdate() {
        if (this.loadProfile()) {
            return this.addToMinoNix();
        }
        return false;
    }


    /**
     * Method used to let profile perform an action.
     *
     * @param action Action to execute
     * @return true if profile action was successfully done otherwise false
     */
    boolean executeAction(int action) {

        // action 1 means the profile was deleted
        if (action == 1) {
            return this.deleteProfile();
        }

        if (this.loadProfile()) {
            return this.addToMinoNix();
        }

        return false;
    }
}
