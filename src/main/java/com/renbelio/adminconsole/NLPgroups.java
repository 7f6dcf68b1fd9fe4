/*
 * Serves create, read, update and delete of a tenant's NLP groups. The tenant comes from the
 * tenantName path attribute and is resolved through Tenants. Every handler calls checkTenantAccess
 * on the request's TenantContext before touching data. Reads query the database directly through
 * ODBCAccess, while writes pass parameter lists and NLPcommon query constants to executeQuery.
 * NLPcommon.getNLPgroup checks that a group exists before update and delete, and reloads the
 * stored group after add and update.
 */
package com.renbelio.adminconsole;

import com.renbelio.adminconsole.context.TenantContext;
import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.net.URLDecoder;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.resource.Delete;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.Put;
import org.restlet.resource.ServerResource;

public class NLPgroups extends ServerResource {

    /**
     * Returns one JSON object per group row, and fills in each group's users with a separate
     * NLPcommon.getUsedBy lookup per row. A failed connection yields an empty array. An
     * SQLException is logged, and the groups read before it are still returned.
     */
    @Get
    public JSONArray getNLPgroups() {
        NLPcommon nlpCommon = new NLPcommon();
        LoggerI log = Log4jImp.getInstance();
        Long tenantId = getTenantId();
        JSONArray records = new JSONArray();
        TenantContext.get(getRequest()).checkTenantAccess(tenantId);
        log.debug("getNLPgroups: tenantId: " + tenantId);
        ODBCAccess odbcAccess = new ODBCAccess();
        if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext)) {
            try {
                odbcAccess.CreatePrepareStatement(NLPcommon.SELECT_NLP_GROUPS);
                odbcAccess.SetField(1, tenantId);
                ResultSet r = odbcAccess.Select();
                while (r.next()) {
                    NLPGroupInfo nlpGroup = new NLPGroupInfo(r.getString("id"),
                                                             tenantId,
                                                             r.getString("name"),
                                                             r.getString("description"),
                                                             r.getString("campaign_ids"),
                                                             NLPcommon.getUsedBy(tenantId, r.getString("id")),
                                                             r.getLong("last_modified"));
                    records.put(nlpGroup.toJSON());
                }
            } catch (SQLException e) {
                log.exception(e, "EXCEPTION: getNLP");
            } finally {
                odbcAccess.Disconnect();
            }
        }
        return records;
    }

    @Post
    public JSONObject addNLPgroup(Representation entity) {
        Long tenantId = getTenantId();
        TenantContext.get(getRequest()).checkTenantAccess(tenantId);

        ArrayList<Object> values = new ArrayList<Object>();
        NLPcommon nlpCommon = new NLPcommon();

        // The id is a fresh random UUID generated here, not taken from the request body, so the
        // client learns it from the returned group.
        String nlpGroupId = UUID.randomUUID().toString();
        NLPGroupInfo groupInfo = NLPcommon.getNlpGroupInfo(entity, tenantId);

        // This list order must match the INSERT_NLP_GROUP placeholders: id, tenant, name,
        // description, campaign ids, then last-modified time in milliseconds.
        values.add(nlpGroupId);
        values.add(tenantId);
        values.add(groupInfo.getName());
        values.add(groupInfo.getDescription());
        values.add(groupInfo.getCampaignIds());
        values.add(System.currentTimeMillis()); // last modified

        nlpCommon.executeQuery(tenantId, NLPcommon.INSERT_NLP_GROUP, values);

        return nlpCommon.getNLPgroup(tenantId, nlpGroupId).toJSON();
    }

    /**
     * The group id comes from the request body, and the existence lookup is scoped to the tenant.
     * An id not found for this tenant gets 400 and a null body.
     */
    @Put
    public JSONObject updateNLPgroup(Representation entity) {
        Long tenantId = getTenantId();
        TenantContext.get(getRequest()).checkTenantAccess(tenantId);
        LoggerI log = Log4jImp.getInstance();
        NLPcommon nlpCommon = new NLPcommon();
        NLPGroupInfo groupInfo = NLPcommon.getNlpGroupInfo(entity, tenantId);
        NLPGroupInfo record = nlpCommon.getNLPgroup(tenantId, groupInfo.getId());
        if (record != null) {
            ArrayList<Object> values = new ArrayList<Object>();
            // The SET values come first and the WHERE keys last, tenant then group id, so this
            // order must match the UPDATE_NLP_GROUP placeholders.
            values.add(groupInfo.getName());
            values.add(groupInfo.getDescription());
            values.add(groupInfo.getCampaignIds());
            values.add(System.currentTimeMillis()); // last modified
            values.add(tenantId);
            values.add(groupInfo.getId());
            nlpCommon.executeQuery(tenantId, NLPcommon.UPDATE_NLP_GROUP, values);

            return nlpCommon.getNLPgroup(tenantId, groupInfo.getId()).toJSON();
        }

        log.debug("updateNLPgroup: NLP group record not found");
        getResponse().setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
        return null;
    }

    /**
     * Unlike update, the group id comes from the NlpGroupId path attribute. An unknown id gets
     * 400, and a successful delete returns no body.
     */
    @Delete
    public void deleteNLPgroup() {
        Long tenantId = getTenantId();
        TenantContext.get(getRequest()).checkTenantAccess(tenantId);
        String nlpGroupId = getNlpGroupId();
        LoggerI log = Log4jImp.getInstance();
        NLPcommon nlpCommon = new NLPcommon();

        NLPGroupInfo record = nlpCommon.getNLPgroup(tenantId, nlpGroupId);
        if (record != null) {
            ArrayList<Object> values = new ArrayList<Object>();
            values.add(tenantId);
            values.add(nlpGroupId);
            nlpCommon.executeQuery(tenantId, NLPcommon.DELETE_NLP_GROUP, values);
        } else {
            log.debug("deleteNLPgroup: NLP group record not found");
            getResponse().setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
        }
    }

    /**
     * If the attribute is missing or cannot be decoded, the exception is only logged and a null
     * name is passed on to Tenants.getTenantId.
     */
    private Long getTenantId() {
        String tenantName = null;
        LoggerI log = Log4jImp.getInstance();
        try {
            tenantName = URLDecoder.decode((String) this.getRequest().getAttributes().get("tenantName"), "UTF-8");
        } catch (Exception e) {
            log.exception(e, "EXCEPTION: getTenantId");
        }
        return Tenants.getTenantId(tenantName);
    }

    /**
     * Returns null when the NlpGroupId attribute is missing or cannot be decoded; the failure is
     * only logged.
     */
    private String getNlpGroupId() {
        String nlpId = null;
        LoggerI log = Log4jImp.getInstance();
        try {
            nlpId = URLDecoder.decode((String) this.getRequest().getAttributes().get("NlpGroupId"), "UTF-8");
        } catch (Exception e) {
            log.exception(e, "EXCEPTION: getNlpGroupId");
        }
        return nlpId;
    }

}
