/*
 * Exposes a tenant's NLP training-file records over REST: GET lists the rows not marked deleted,
 * POST inserts a new row, PUT changes a row's filename and groups and clears its upload and
 * processing state, and DELETE marks a row deleted. Each handler resolves the tenant from the
 * URL-decoded "tenantName" request attribute and runs the tenant access check before any database
 * work. GET reads through ODBCAccess itself, while writes and single-record lookups go through
 * NLPcommon. NLPFileInfo carries a row between the request body, the table and the JSON reply, and
 * POST and PUT answer with the record re-read after the write.
 */
package com.renbelio.adminconsole;

import com.syratec.db.ODBCAccessFactory;
import com.syratec.foundation.model.IdGenerator;
import com.renbelio.adminconsole.context.TenantContext;
import com.re.common.ODBCAccess;

import java.net.URLDecoder;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.resource.Delete;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.Put;
import org.restlet.resource.ServerResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NLPrecords extends ServerResource {

    private static final Logger LOGGER = LoggerFactory.getLogger(NLPrecords.class);

    @Get
    public JSONArray getNLP() {
        NLPcommon nlpCommon = new NLPcommon();
        Long tenantId = getTenantId();

        // The tenant access check comes before the per-tenant connection is opened and the query
        // is built.
        TenantContext.get(getRequest()).checkTenantAccess(tenantId);

        NLPFileInfo nlp;
        JSONArray records = new JSONArray();

        LOGGER.debug("getNLP: tenantId: {}", tenantId);

        // try-with-resources closes the connection when the loop ends and also when a SQLException
        // leaves the block.
        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
            // Dates are converted with unix_timestamp so they can be read with getLong, and JDBC
            // getLong turns a SQL NULL into 0, so a record that was never uploaded or processed
            // reports 0. Rows with deleted = 1 are filtered out here.
            odbcAccess.CreatePrepareStatement(
                    "select id, tenant_id, user_id, filename, disk_filename, file_size, group_ids, upload_complete, " +
                            "unix_timestamp(uploaded_date) as uploaded_date, " +
                            "unix_timestamp(processed_date) as processed_date, processing_status, " +
                            "parsing_errors from nlp_training_files where tenant_id = ? and deleted = 0"
            );
            odbcAccess.SetField(1, tenantId);
            ResultSet r = odbcAccess.Select();
            while (r.next()) {
                // upload_complete counts as true only when the column is exactly 1. The literal 0
                // fills a constructor slot that is not read from the row. File existence is
                // checked on disk separately for each row.
                nlp = new NLPFileInfo(
                        r.getString("id"),
                        tenantId,
                        r.getString("user_id"),
                        r.getString("filename"),
                        r.getString("disk_filename"),
                        r.getString("file_size"),
                        r.getString("group_ids"),
                        r.getInt("upload_complete") == 1,
                        r.getLong("uploaded_date"),
                        r.getLong("processed_date"),
                        0,
                        nlpCommon.fileExists(r.getString("disk_filename")),
                        nlpCommon.getIntOrNull(r, "processing_status"),
                        r.getString("parsing_errors")
                );
                records.put(nlp.toJSON());
            }
        } catch (SQLException e) {
            // The array is still returned, so a failure part way through gives the client the rows
            // converted so far, or an empty array, with no error status set.
            LOGGER.error("EXCEPTION: getNLP", e);
        }

        return records;
    }

    @Post
    public JSONObject addNLP(Representation entity) {
        Long tenantId = getTenantId();
        TenantContext.get(getRequest()).checkTenantAccess(tenantId);
        // Values bind to the placeholders in list order, so this order must match the insert's
        // column list: id, user_id, tenant_id, filename, disk_filename, file_size, group_ids,
        // upload_complete.
        ArrayList values = new ArrayList<>();
        NLPcommon nlpCommon = new NLPcommon();
        String nlpId = IdGenerator.generate();
        // Only the user id, filename and group ids are taken from the body; the record id always
        // comes from IdGenerator.
        NLPFileInfo fileInfo = NLPcommon.getNlpFileInfo(entity, tenantId);

        values.add(nlpId);
        values.add(fileInfo.getUserId());
        values.add(tenantId);
        values.add(fileInfo.getFilename());
        // A new row starts with an empty disk filename, size 0 and upload not complete. The SQL
        // itself sets the dates and processing status to null and parsing_errors to an empty
        // string.
        values.add("");
        values.add(0L);
        values.add(fileInfo.getGroupIds());
        values.add(0);
        nlpCommon.executeQuery(
                tenantId,
                "insert into nlp_training_files ( id, user_id, tenant_id, filename, disk_filename, " +
                        "file_size, group_ids, upload_complete, uploaded_date, processed_date, " +
                        "deleted, processing_status, parsing_errors ) values ( ?, ?, ?, ?, ?, ?, ?, ?, null, null, 0, null, \"\")",
                values
        );

        // The reply is read back from the table by the generated id rather than built from the
        // request.
        return nlpCommon.getNLPrecord(tenantId, nlpId).toJSON();
    }

    @Put
    public JSONObject updateNLP(Representation entity) {
        Long tenantId = getTenantId();
        TenantContext.get(getRequest()).checkTenantAccess(tenantId);
        NLPcommon nlpCommon = new NLPcommon();
        NLPFileInfo fileInfo = NLPcommon.getNlpFileInfo(entity, tenantId);
        // The record to change is chosen by the id in the body, and the lookup is limited to the
        // caller's tenant.
        NLPFileInfo record = nlpCommon.getNLPrecord(tenantId, fileInfo.getId());
        ArrayList values;

        if (record != null) {
            values = new ArrayList();
            // Only a changed filename removes the stored disk file. For example, renaming "a.csv"
            // to "b.csv" deletes the file at the old disk filename, while sending "a.csv" again
            // keeps it.
            if (record.getFilename().compareTo(fileInfo.getFilename()) != 0) {
                nlpCommon.deleteFile(record.getDiskFilename());
            }
            values.add(fileInfo.getFilename());
            values.add(fileInfo.getGroupIds());
            values.add(tenantId);
            values.add(fileInfo.getId());
            // Bound in order as filename, group_ids, tenant_id, id. The update clears the upload
            // and processing fields but leaves disk_filename and file_size unchanged.
            nlpCommon.executeQuery(tenantId, "update nlp_training_files set " +
                    "filename = ?, group_ids = ?, upload_complete = 0, uploaded_date = null, processing_status = null, " +
                    "processed_date = null, parsing_errors = null where tenant_id = ? and id = ?", values);
            return nlpCommon.getNLPrecord(tenantId, fileInfo.getId()).toJSON();
        } else {
            LOGGER.debug("updateNLP: NLP record not found");
            // An unknown id, or one belonging to another tenant, gets a 400 with a null body.
            this.getResponse().setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
            return null;
        }
    }

    @Delete
    public void deleteNLP() {
        String nlpId = getNlpId();
        Long tenantId = getTenantId();
        TenantContext.get(getRequest()).checkTenantAccess(tenantId);
        NLPcommon nlpCommon = new NLPcommon();
        NLPFileInfo record = nlpCommon.getNLPrecord(tenantId, nlpId);
        ArrayList values;

        if (record != null) {
            values = new ArrayList();
            values.add(tenantId);
            values.add(nlpId);
            // This is a soft delete: the row stays in the table but drops out of GET, and this
            // method does not delete the disk file.
            nlpCommon.executeQuery(tenantId, "update nlp_training_files set deleted = 1 where tenant_id = ? and id = ?", values);
        } else {
            LOGGER.debug("deleteNLP: NLP record not found");
            this.getResponse().setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
        }
    }

    private Long getTenantId() {
        String tenantName = null;
        try {
            // A missing attribute makes URLDecoder throw. The error is logged, and the null name
            // is still passed to Tenants.getTenantId.
            tenantName = URLDecoder.decode((String) getRequest().getAttributes().get("tenantName"), "UTF-8");
        } catch (Exception e) {
            LOGGER.error("EXCEPTION: getTenantId", e);
        }
        return Tenants.getTenantId(tenantName);
    }

    private String getNlpId() {
        String nlpId = null;
        try {
            // The id comes from the "NlpId" path attribute. On failure the value stays null and is
            // still used for the lookup.
            nlpId = URLDecoder.decode((String) getRequest().getAttributes().get("NlpId"), "UTF-8");
        } catch (Exception e) {
            LOGGER.error("EXCEPTION: getNlpId", e);
        }

        return nlpId;
    }

}
