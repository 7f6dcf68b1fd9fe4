/*
 * Serves, replaces and clears the training file attached to one NLP record of a tenant, with the
 * tenant name and record id taken from the request's route attributes. Each handler resolves both
 * ids through the private helpers and runs the tenant access check before loading the record
 * through NLPcommon. GET streams the stored disk file as raw bytes. PUT saves a multipart upload
 * under the tenant's directory, writes the new file details to storage and returns the updated
 * record as JSON. DELETE removes the file and resets the record's upload columns.
 */
package com.renbelio.adminconsole;

import com.renbelio.adminconsole.context.TenantContext;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.io.File;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.json.JSONObject;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.ext.fileupload.RestletFileUpload;
import org.restlet.representation.EmptyRepresentation;
import org.restlet.representation.FileRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Delete;
import org.restlet.resource.Get;
import org.restlet.resource.Put;
import org.restlet.resource.ServerResource;

public class NLPfiles extends ServerResource {

    @Get
    public Representation getNLPfile() {
        String nlpId = getNlpId();
        Long tenantId = getTenantId();
        TenantContext.get(getRequest()).checkTenantAccess(tenantId);
        LoggerI log = Log4jImp.getInstance();
        NLPcommon nlpCommon = new NLPcommon();
        NLPFileInfo record = nlpCommon.getNLPrecord(tenantId, nlpId);
        if (record != null) {
            log.debug("getNLPfile: Found record " + record.getDiskFilename());
            File input = new File(record.getDiskFilename());
            // A missing record and a missing file both end in an empty body with the default
            // status, so a caller cannot tell the two cases apart.
            if (input.exists()) {
                return new FileRepresentation(input, MediaType.APPLICATION_OCTET_STREAM);
            } else {
                log.debug("getNLPfile: Error opening file");
                return new EmptyRepresentation();
            }
        }

        log.debug("getNLPfile: NLP record not found");
        return new EmptyRepresentation();
    }

    @Put
    public JSONObject putNLPfile(Representation entity) {
        String nlpId = getNlpId();
        Long tenantId = getTenantId();
        TenantContext.get(getRequest()).checkTenantAccess(tenantId);
        LoggerI log = Log4jImp.getInstance();
        NLPcommon nlpCommon = new NLPcommon();
        try {
            NLPFileInfo record = nlpCommon.getNLPrecord(tenantId, nlpId);
            // Passing true to equals ignores media type parameters such as the multipart boundary,
            // so any multipart/form-data request matches.
            if (record != null && entity != null && MediaType.MULTIPART_FORM_DATA.equals(entity.getMediaType(), true)) {
                String filename = null;
                DiskFileItemFactory factory = new DiskFileItemFactory();
                // Directory used for the uploaded files and as the factory's repository.
                String path = Utilities.getInstance().getFTP_PATH() + "/tenants/" + tenantId + "/NLPlearningFiles/";
                log.debug("putNLPfile: Path: " + path);
                File repositoryFilePath = new File(path);
                if (!repositoryFilePath.exists())
                    repositoryFilePath.mkdirs();
                // The factory spools large items into this same tenant directory while the request
                // is parsed.
                factory.setRepository(repositoryFilePath);

                // Factory is ready, now use it.
                RestletFileUpload upload = new RestletFileUpload(factory);
                List<FileItem> items = upload.parseRequest(getRequest());

                // Process uploaded items, but actually there should be only
                // one.
                Iterator<FileItem> it = items.iterator();
                boolean found = false;
                // Only the first item named fileToUpload is handled and other form fields are
                // skipped. If no item has that name, the method falls through to the 400 at the
                // end.
                while (it.hasNext() && !found) {
                    FileItem fi = it.next();
                    if ("fileToUpload".equals(fi.getFieldName())) {
                        String originalFileName = fi.getName();
                        // Keep only the base name so the upload cannot leave the target directory.
                        if (originalFileName != null)
                            originalFileName = new File(originalFileName).getName();
                        // The name uses a timestamp in seconds. For example, report.txt uploaded
                        // at 1700000000 becomes path plus nlp_1700000000_report.txt. Two uploads
                        // of the same name within one second get the same target name, and a null
                        // name yields nlp_<secs>_null.
                        long now = System.currentTimeMillis() / 1000;
                        String nameAfterDir = "nlp_" + now + "_" + originalFileName;
                        filename = path + nameAfterDir;
                        log.debug("putNLPfile: Filename: " + filename);
                        // Create the folder if it doesn't exist yet.
                        boolean directoryExists = new File(path).exists();
                        if (!directoryExists)
                            directoryExists = new File(path).mkdirs();

                        if (directoryExists) {
                            File file = new File(filename);
                            // The size is read from the parsed item before it is written to disk.
                            long fileSize = fi.getSize();
                            fi.write(file);

                            getResponse().setStatus(Status.SUCCESS_OK);
                            Long dateStamp = System.currentTimeMillis() / 1000;
                            // Storage is updated first, then the in-memory record is set to the
                            // same values, so the returned JSON matches the stored row without
                            // reading it again.
                            nlpCommon.updateNLPfileInfo(tenantId, nlpId, filename, fileSize, dateStamp);
                            record.setDiskFilename(filename);
                            record.setFileSize(String.valueOf(fileSize));
                            record.setUploadComplete(true);
                            record.setUploadedDate(dateStamp);
                            record.setExists(nlpCommon.fileExists(filename));
                            return record.toJSON();
                        } else {
                            // found is never set, so the loop goes on to any later item. If none
                            // succeeds, the method ends with 400.
                            log.debug("Uploading file: error with path [%s]", path);
                        }
                    }
                }
            } else {
                getResponse().setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
                return null;
            }

        } catch (Exception e) {
            // Parse, write and storage errors are all logged here and answered with the 400 below.
            log.exception(e, "EXCEPTION Upload");
        }

        getResponse().setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
        return null;
    }

    @Delete
    public void deleteNLPfile() {
        String nlpId = getNlpId();
        Long tenantId = getTenantId();
        TenantContext.get(getRequest()).checkTenantAccess(tenantId);
        LoggerI log = Log4jImp.getInstance();
        NLPcommon nlpCommon = new NLPcommon();
        NLPFileInfo record = nlpCommon.getNLPrecord(tenantId, nlpId);
        if (record != null) {
            log.debug("deleteNLPfile: Found record " + record.getDiskFilename());
            // The file is deleted before its row is reset. The row is kept with empty file fields,
            // so a later PUT can attach a new file. The query binds tenant_id and then id, in list
            // order.
            nlpCommon.deleteFile(record.getDiskFilename());
            nlpCommon.executeQuery(tenantId, "update nlp_training_files set disk_filename = '', file_size = 0, " +
                    "upload_complete = 0, uploaded_date = null, processed_date = null where tenant_id = ? and id = ?", List.of(tenantId, nlpId));
        }

        // This runs whether or not a record was found, and no body is returned either way.
        log.debug("getNLPfile: NLP record not found");
    }

    /**
     * The name is URL-decoded as UTF-8. If the attribute is missing or cannot be decoded, the name
     * stays null and is still handed to Tenants.getTenantId.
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
     * Returns the URL-decoded NlpId attribute, or null when it is missing or cannot be decoded.
     */
    private String getNlpId() {
        String nlpId = null;
        LoggerI log = Log4jImp.getInstance();
        try {
            nlpId = URLDecoder.decode((String) this.getRequest().getAttributes().get("NlpId"), "UTF-8");
        } catch (Exception e) {
            log.exception(e, "EXCEPTION: getNlpId");
        }
        return nlpId;
    }

}
