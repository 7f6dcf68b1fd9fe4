/*
 * Holds the metadata of one stored file as a mutable bean: its tenant and user, display and disk
 * names, size, group membership, upload and processing state, and deleted and exists flags. It
 * offers a no-argument constructor with setters, and a constructor that fills every field at once.
 * toJSON is the only method with logic: it writes a chosen subset of the fields under mostly
 * snake_case keys and handles missing values field by field.
 */
package com.renbelio.adminconsole;

import javax.xml.bind.annotation.XmlRootElement;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JAXB needs the public no-argument constructor below in order to map this class as an XML root
 * element.
 */
@XmlRootElement
public class NLPFileInfo {

  private final static Logger LOGGER = LoggerFactory.getLogger(NLPFileInfo.class);

  private String id;
  private Long tenantId;
  private String userId;
  private String filename;
  private String diskFilename;
  /**
   * The size is kept as a String, not a number, and toJSON passes it through unchanged.
   */
  private String fileSize;
  /**
   * The group ids are one String, not a list; nothing in this class parses or checks their format.
   */
  private String groupIds;
  private Boolean uploadComplete;
  /**
   * Both dates are Long values copied into JSON as they are; this class does not fix their unit.
   */
  private Long uploadedDate;
  private Long processedDate;
  private Integer processingStatus;
  private String parsingErrors;
  /**
   * deleted and diskFilename are stored and have accessors, but toJSON never emits either of them.
   */
  private Integer deleted;
  private Boolean exists;


  public NLPFileInfo() {

  }

  /**
   * The parameter order differs from the field order: deleted and exists come before
   * processingStatus and parsingErrors, so positional callers must follow this list, not the field
   * declarations.
   */
  public NLPFileInfo(String id, Long tenantId, String userId, String filename, String diskFilename, String fileSize,
          String groupIds, Boolean uploadComplete, Long uploadedDate, Long processedDate, Integer deleted,
          Boolean exists, Integer processingStatus, String parsingErrors) {
    this.id = id;
    this.tenantId = tenantId;
    this.userId = userId;
    this.filename = filename;
    this.diskFilename = diskFilename;
    this.fileSize = fileSize;
    this.groupIds = groupIds;
    this.uploadComplete = uploadComplete;
    this.uploadedDate = uploadedDate;
    this.processedDate = processedDate;
    this.deleted = deleted;
    this.exists = exists;
    this.processingStatus = processingStatus;
    this.parsingErrors = parsingErrors;

  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public Long getTenantId() {
    return tenantId;
  }

  public void setTenantId(Long tenantId) {
    this.tenantId = tenantId;
  }

  public String getUserId() {
    return userId;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  public String getFilename() {
    return filename;
  }

  public void setFilename(String filename) {
    this.filename = filename;
  }

  public String getDiskFilename()
  {
    return diskFilename;
  }

  public void setDiskFilename(String diskFilename)
  {
    this.diskFilename = diskFilename;
  }

  public String getFileSize()
  {
    return fileSize;
  }

  public void setFileSize(String fileSize)
  {
    this.fileSize = fileSize;
  }

  public String getGroupIds() {
    return groupIds;
  }

  public void setGroupIds(String groupIds) {
    this.groupIds = groupIds;
  }

  public Boolean getUploadComplete() {
    return uploadComplete;
  }

  public void setUploadComplete(Boolean uploadComplete){
    this.uploadComplete = uploadComplete;
  }

  public Long getUploadedDate() {
    return uploadedDate;
  }

  public void setUploadedDate(Long uploadedDate) {
    this.uploadedDate = uploadedDate;
  }

  public Long getProcessedDate() {
    return processedDate;
  }

  public void setProcessedDate(Long processedDate) {
    this.processedDate = processedDate;
  }

  public Integer getDeleted() {
    return deleted;
  }

  public void setDeleted(Integer deleted) {
    this.deleted = deleted;
  }

  public Boolean getExists() {
    return exists;
  }

  public void setExists(Boolean exists) {
    this.exists = exists;
  }

  public Integer getProcessingStatus() {
    return processingStatus;
  }

  public void setProcessingStatus(Integer processingStatus) {
    this.processingStatus = processingStatus;
  }

  public String getParsingErrors() {
    return parsingErrors;
  }

  public void setParsingErrors(String parsingErrors) {
    this.parsingErrors = parsingErrors;
  }

  /**
   * org.json drops a key whose value is null, so a null id, filename or date leaves that key out.
   * processing_status stays present as JSON null, and parsing_errors becomes an empty string. For
   * example, a file with only its id set gives
   * {"id":…,"processing_status":null,"parsing_errors":""}.
   */
  public JSONObject toJSON() {
    try {
      JSONObject jsonobj = new JSONObject();
      jsonobj.put("id", this.id);
      jsonobj.put("tenant_id", this.tenantId);
      jsonobj.put("user_id", this.userId);
      jsonobj.put("filename", this.filename);
      jsonobj.put("fileSize", this.fileSize);
      jsonobj.put("group_ids", this.groupIds);
      jsonobj.put("upload_complete", this.uploadComplete);
      jsonobj.put("uploaded_date", this.uploadedDate);
      jsonobj.put("processed_date", this.processedDate);
      jsonobj.put("exists", this.exists);
      jsonobj.put("processing_status", this.processingStatus == null ? JSONObject.NULL : this.processingStatus);
      jsonobj.put("parsing_errors", this.parsingErrors == null ? "" : this.parsingErrors);

      return jsonobj;
    }
    catch(Exception e) {
      LOGGER.error("EXCEPTION: NLPFileInfo.toJSON()", e);
      return null;
    }
  }

}
