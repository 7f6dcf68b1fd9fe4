/*
 * Reads and writes tenant-scoped NLP training file records and training groups in the
 * nlp_training_files and nlp_training_groups tables, and turns posted form data into NLPFileInfo
 * and NLPGroupInfo objects. Each database method opens its own ODBCAccess from the tenant id
 * inside try-with-resources, prepares one of the SQL constants, binds parameters by 1-based
 * position, and runs it, so no connection is shared between calls. Database and parsing failures
 * are logged and become null, empty or default results instead of being thrown. Group lookups
 * query the file table as well, to list which file records refer to a group.
 */
package com.renbelio.adminconsole;

import com.syratec.db.ODBCAccessFactory;
import com.re.common.ODBCAccess;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.restlet.data.Form;
import org.restlet.representation.Representation;
import org.restlet.resource.ServerResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NLPcommon extends ServerResource {
	private static final Logger LOGGER = LoggerFactory.getLogger(NLPcommon.class);
	/**
	 * Dates come back as Unix seconds through unix_timestamp, rows flagged deleted are filtered
	 * out, and the tenant id is the only parameter.
	 */
	static final String SELECT_NLP_RECORDS 	= "select id, tenant_id, user_id, filename, disk_filename, file_size, group_ids, "
											+ "upload_complete, unix_timestamp(uploaded_date) as uploaded_date, unix_timestamp(processed_date) as processed_date, "
											+ "processing_status, parsing_errors "
											+ "from nlp_training_files "
											+ "where tenant_id = ? "
											+ "and deleted = 0";
	private static final String SELECT_NLP_RECORD = "select id, tenant_id, user_id, filename, disk_filename, file_size, group_ids, "
												+ "upload_complete, unix_timestamp(uploaded_date) as uploaded_date, unix_timestamp(processed_date) as processed_date, "
												+ "deleted, processing_status, parsing_errors "
												+ "from nlp_training_files "
												+ "where tenant_id = ? "
												+ "and id = ? "
												+ "and deleted = 0";
	/**
	 * Placeholder order is id, user_id, tenant_id, then filename, disk_filename, file_size,
	 * group_ids, upload_complete. Dates and processing_status start null, deleted starts at 0 and
	 * parsing_errors at an empty string.
	 */
	static final String INSERT_NLP_RECORD 	= "insert into nlp_training_files ( "
											+ "id, user_id, tenant_id, filename, disk_filename, file_size, group_ids, "
											+ "upload_complete, uploaded_date, processed_date, deleted, processing_status, parsing_errors "
											+ ") values ( ?, ?, ?, ?, ?, ?, ?, ?, null, null, 0, null, \"\")";
	/**
	 * Changing a file's name or groups also resets it to the not-uploaded state and clears upload
	 * and processing data, so UPDATE_NLP_RECORD_FILE_INFO must run after a new upload to set
	 * upload_complete back to 1. Tenant id is bound before record id here.
	 */
	static final String UPDATE_NLP_RECORD	= "update nlp_training_files "
											+ "set filename = ?, group_ids = ?, upload_complete = 0, "
											+ "uploaded_date = null, processing_status = null, processed_date = null, parsing_errors = null "
											+ "where tenant_id = ? and id = ?";
	/**
	 * The third parameter goes through from_unixtime, so the date stamp must be in seconds. Record
	 * id is bound before tenant id, the reverse of the other updates.
	 */
	private static final String UPDATE_NLP_RECORD_FILE_INFO	= "update nlp_training_files "
									+ " set disk_filename = ?, file_size = ?, upload_complete = 1, uploaded_date = from_unixtime(?), processed_date = null "
									+ "where id = ? AND tenant_id = ? ";
	/**
	 * Deleting a file record only sets the deleted flag; the row stays and the selects exclude it
	 * with deleted = 0.
	 */
	static final String DELETE_NLP_RECORD = "update nlp_training_files "
									+ "set deleted = 1 "
									+ "where tenant_id = ? and id = ?";
	static final String SELECT_NLP_GROUPS 	= "select id, name, description, campaign_ids, last_modified "
											+ "from nlp_training_groups "
											+ "where tenant_id = ?";
private static final String SELECT_NLP_GROUP 		= "select id, name, description, campaign_ids, last_modified "
													+ "from nlp_training_groups "
													+ "where tenant_id = ? "
													+ "and id = ?";
	static final String UPDATE_NLP_GROUP 	= "update nlp_training_groups "
											+ "set name = ?, description = ?, campaign_ids = ?, last_modified = ? "
											+ "where tenant_id = ? and id = ?";
	static final String INSERT_NLP_GROUP 	= "insert into nlp_training_groups ( "
											+ "id, tenant_id, name, description, campaign_ids, last_modified "
											+ ") values ( ?, ?, ?, ?, ?, ? )";
	/**
	 * Unlike file records, groups are removed outright.
	 */
	static final String DELETE_NLP_GROUP	= "delete from nlp_training_groups "
											+ "where tenant_id = ? and id = ?";
	/**
	 * INSTR returns a position greater than 0 whenever the group id occurs anywhere inside the
	 * group_ids text, so the match is a substring test on that column.
	 */
	private static final String NLP_GROUP_USED_BY = "select id from nlp_training_files where tenant_id = ? and INSTR(group_ids, ?) > 0";
	
	//FIELD WORDS
	public static final String NLP_ID	 	= "id";
	public static final String USER_ID		= "user_id";
	public static final String FILENAME		= "filename";
	public static final String DISK_FILENAME= "disk_filename";
	public static final String FILE_SIZE	= "file_size";
	public static final String GROUP_IDS	= "group_ids";
	public static final String UPLOAD_COMPLETE = "upload_complete";
	public static final String UPLOADED_DATE= "uploaded_date";
	public static final String PROCESSED_DATE="processed_date";
	
	public static final String NAME							= "name";
	public static final String DESCRIPTION					= "description";
	public static final String CAMPAIGN_IDS					= "campaign_ids";
	public static final String LAST_MODIFIED				= "last_modified";
	
	public static final String PROCESSING_STATUS			= "processing_status";
	public static final String PARSING_ERRORS				= "parsing_errors";
	
	
	/**
	 * Load a single non-deleted NLP training file record.
	 * @param tenantId
	 * @param nlpId
	 * @return the record, or null if not found
	 */
	public NLPFileInfo getNLPrecord(Long tenantId, String nlpId) {
		// Rows are collected into a list and only the first is returned. On a SQLException the
		// rows read before the failure are still used, and with none the method returns null.
		List<NLPFileInfo> nlpFileRecords = new ArrayList<>();
		try (ODBCAccess dbAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
		
			dbAccess.CreatePrepareStatement( SELECT_NLP_RECORD );
		
			dbAccess.SetField(1, tenantId );
			dbAccess.SetField(2, nlpId );
			
			ResultSet rs = dbAccess.Select();

			NLPFileInfo nlpFileRecord;
			while (rs.next()) {
				// Columns map to constructor arguments in order. getLong yields 0 for a null date,
				// while getIntOrNull keeps a null processing_status distinct from 0, and the
				// existence flag is checked on disk for disk_filename at read time.
				nlpFileRecord = new NLPFileInfo(
						rs.getString(NLP_ID), 
						tenantId, 
						rs.getString(USER_ID), 
						rs.getString(FILENAME), 
						rs.getString(DISK_FILENAME), 
						rs.getString(FILE_SIZE), 
						rs.getString(GROUP_IDS), 
						(rs.getInt(UPLOAD_COMPLETE) == 1), 
						rs.getLong(UPLOADED_DATE), 
						rs.getLong(PROCESSED_DATE), 
						0,
						fileExists(rs.getString(DISK_FILENAME)),
						getIntOrNull(rs, PROCESSING_STATUS),
						rs.getString(PARSING_ERRORS)
						);
				nlpFileRecords.add(nlpFileRecord);
			}
		} catch (SQLException e) {
			LOGGER.error("EXCEPTION: getNLPrecord", e);
		}
		if (!nlpFileRecords.isEmpty()) {
			return nlpFileRecords.get(0);
		}
		return null;
	}

	/**
	 * Returns null instead of 0 when the column is SQL NULL, which getInt alone cannot signal;
	 * wasNull has to be checked right after that read. Read errors are logged and also give null.
	 */
	public Integer getIntOrNull( ResultSet rs, String key ) {
		try {
			int nValue = rs.getInt(key);
			return rs.wasNull() ? null : nValue;
		} catch (SQLException e) {
			LOGGER.error("EXCEPTION: getIntOrNull", e);
			return null;
		}
	}
	
	
	/**
	 * Returns true only when File.delete removed the path; a missing file gives false, and an
	 * exception such as a null filename is logged and also gives false.
	 */
	public Boolean deleteFile(String filename) {
		try {
			File file = new File(filename);
			return file.delete();
		} catch (Exception e) {
			LOGGER.error("EXCEPTION: deleteFile", e);
		}
		return false;
	}
	
	/**
	 * A missing path and any exception both give false, so callers cannot tell them apart.
	 */
	public Boolean fileExists(String fileName) {
		try {
			File myfile = new File( fileName );
			return myfile.exists();
		} catch (Exception e) {
			LOGGER.error("EXCEPTION: fileExists", e);
		}
		return false;
	}
	
	
	/**
	 * Run a query
	 * @param tenantId
	 * @param query
	 * @param fields
	 */
	public void executeQuery(Long tenantId, String query, List<?> fields) {
		try (ODBCAccess dbAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {

			dbAccess.CreatePrepareStatement( query );
			
			// Each value is bound as its toString text at position x+1, so the list order must
			// match the placeholder order of the query. A null element throws before InsertUpdate
			// runs, and the exception is logged.
			for (int x = 0; x < fields.size(); x++) {
				dbAccess.SetField(x+1, fields.get(x).toString() );
			}
			
			dbAccess.InsertUpdate();

		} catch (Exception e) {
			LOGGER.error("EXCEPTION: executeQuery", e);
		}
	}
	
	
	/**
	 * Update the NLPfile info after uploading the file.
	 * @param tenantId
	 * @param nlpId
	 * @param filename
	 * @param fileSize
	 * @param dateStamp
	 */
	public void updateNLPfileInfo(Long tenantId, String nlpId, String filename, Long fileSize, Long dateStamp) {
		// Marks the record as uploaded: sets the disk name and size, sets upload_complete to 1,
		// stores the upload time and clears processed_date. Binding follows
		// UPDATE_NLP_RECORD_FILE_INFO, with record id in slot 4 and tenant id in slot 5.
		try (ODBCAccess dbAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
		
			dbAccess.CreatePrepareStatement( UPDATE_NLP_RECORD_FILE_INFO );
			
			LOGGER.debug("Filename: " + filename);
			LOGGER.debug("FileSize: " + fileSize);
			LOGGER.debug("DateStamp: " + dateStamp);
			LOGGER.debug("nlpId: " + nlpId);
			
			dbAccess.SetField(1, filename );
			dbAccess.SetField(2, fileSize );
			dbAccess.SetField(3, dateStamp );
			dbAccess.SetField(4,  nlpId );
			dbAccess.SetField(5, tenantId ) ;
			
			dbAccess.InsertUpdate();

		} catch (Exception e) {
			LOGGER.error("EXCEPTION: executeQuery", e);
		}
	}
	
	
	
	/**
	 * Take the post and create NLPFileInfo object
	 * @param entity
	 * @param tenantId
	 * @return
	 */
	public static NLPFileInfo getNlpFileInfo(Representation entity, Long tenantId) {
		NLPFileInfo nlpFileInfo=null;
		// Each form parameter's name, not its value, is parsed as a whole JSON object. Names that
		// fail to parse are logged and skipped, and when several parse, the last one wins; with
		// none parseable the result is null.
		Form postForm = new Form(entity);
		JSONObject attributeJSON=null;
		if (postForm != null) {
			for (org.restlet.data.Parameter parameter : postForm) {
				LOGGER.debug("Param Name: {}", parameter.getName().toString());
				try {
					attributeJSON = new JSONObject(parameter.getName().toString());
					// Missing keys fall back through the getJSON helpers, so
					// {"id":"a1","upload_complete":1} yields filename "", upload date 0 and
					// uploadComplete true. Processed date, file-exists flag, processing status and
					// errors are fixed to null, false, null and "" whatever the input.
					nlpFileInfo = new NLPFileInfo(
							getJSONstring( attributeJSON, NLP_ID ), 
							tenantId,
							getJSONstring( attributeJSON, USER_ID ),
							getJSONstring( attributeJSON, FILENAME),
							getJSONstring( attributeJSON, DISK_FILENAME ),
							getJSONstring( attributeJSON, FILE_SIZE ),
							getJSONstring( attributeJSON, GROUP_IDS ),
							(getJSONint( attributeJSON, UPLOAD_COMPLETE ) ==1),
							getJSONlong( attributeJSON, UPLOADED_DATE ),
							null,
							0,
							false,
							null,
							""
							);
				} catch (Exception e) {
					LOGGER.error("EXCEPTION: getNlpFileInfo", e);
				}
			}
		}
		return nlpFileInfo;
	}
	
	
	/**
	 * Load a single NLP training group, including the files that use it.
	 * @param tenantId
	 * @param nlpId
	 * @return the group, or null if not found
	 */
	public NLPGroupInfo getNLPgroup(Long tenantId, String nlpId) {
		// Same first-row rule as getNLPrecord. The used-by list is passed as null at construction
		// and filled in afterwards by a second query, only when a group was found.
		List<NLPGroupInfo> nlpGroupInfos = new ArrayList<>();
		try (ODBCAccess dbAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
		
			dbAccess.CreatePrepareStatement( SELECT_NLP_GROUP );
		
			dbAccess.SetField(1, tenantId );
			dbAccess.SetField(2, nlpId );
			
			ResultSet rs = dbAccess.Select();

			NLPGroupInfo nlpGroup;
			while (rs.next()) {
				nlpGroup = new NLPGroupInfo(
						rs.getString(NLP_ID), 
						tenantId, 
						rs.getString(NAME), 
						rs.getString(DESCRIPTION), 
						rs.getString(CAMPAIGN_IDS), 
						null, 
						rs.getLong(LAST_MODIFIED)
						);
				nlpGroupInfos.add(nlpGroup);
			}
		} catch (SQLException e) {
			LOGGER.error("EXCEPTION: getNLPgroup", e);
		}
		if (!nlpGroupInfos.isEmpty()) {
			NLPGroupInfo nlpGroupInfo = nlpGroupInfos.get(0);
			nlpGroupInfo.setUsedBy( getUsedBy( tenantId, nlpId ));
			return nlpGroupInfo;
		}
		return null;
	}
	
	
	/**
	 * Take the post and create NLPGroupInfo object
	 * @param entity
	 * @param tenantId
	 * @return
	 */
	public static NLPGroupInfo getNlpGroupInfo(Representation entity, Long tenantId) {
		NLPGroupInfo nlpGroupInfo=null;
		Form postForm = new Form(entity);
		JSONObject attributeJSON=null;
		if (postForm != null) {
			for (org.restlet.data.Parameter parameter : postForm) {
				LOGGER.debug("Param Name: {}", parameter.getName().toString());
				try {
					attributeJSON = new JSONObject(parameter.getName().toString());
					// The used-by list comes from the database by the posted id, not from the post
					// itself, and last_modified is stamped with the current time in milliseconds.
					nlpGroupInfo = new NLPGroupInfo(
							getJSONstring( attributeJSON, NLP_ID ), 
							tenantId,
							getJSONstring( attributeJSON, NAME),
							getJSONstring( attributeJSON, DESCRIPTION ),
							getJSONstring( attributeJSON, CAMPAIGN_IDS ),
							getUsedBy(tenantId, getJSONstring( attributeJSON, NLP_ID)),  // Used by.
							System.currentTimeMillis()
							);
				} catch (Exception e) {
					LOGGER.error("EXCEPTION: getNlpGroupInfo", e);
				}
			}
		}
		return nlpGroupInfo;
	}
	
	
	/**
	 * Search and return the ids of NLP training files using this group
	 * @param tenantId
	 * @param groupId
	 * @return
	 */
	public static JSONArray getUsedBy(Long tenantId, String groupId) {
		// Returns an empty array both when no file matches and when the query fails.
		JSONArray nlpRecords = new JSONArray();
		try (ODBCAccess dbAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
			dbAccess.CreatePrepareStatement( NLP_GROUP_USED_BY );
		
			dbAccess.SetField(1, tenantId );
			dbAccess.SetField(2, groupId );
			
			ResultSet rs = dbAccess.Select();

			while (rs.next()) {
				nlpRecords.put(rs.getString(NLP_ID));
			}
		} catch (SQLException e) {
			LOGGER.error("EXCEPTION: getNLPrecord", e);
		}
		return nlpRecords;
	}
	
	
	
	
	/**
	 * These helpers never throw: a missing or mistyped key is logged and replaced by "", 0 or 0L,
	 * which is why the posted objects are always fully populated.
	 */
	private static String getJSONstring( JSONObject attribute, String field ) {
		try {
			return attribute.getString(field);
		} catch (Exception e) {
			LOGGER.error("EXCEPTION: getJSONstring", e);
			return "";
		}
	}
	
	private static Integer getJSONint( JSONObject attribute, String field ) {
		try {
			return attribute.getInt(field);
		} catch (Exception e) {
			LOGGER.error("EXCEPTION: getJSONint", e);
			return 0;
		}
	}
	
	private static Long getJSONlong( JSONObject attribute, String field ) {
		try {
			return attribute.getLong(field);
		} catch (Exception e) {
			LOGGER.error("EXCEPTION: getJSONlong", e);
			return (long) 0;
		}
	}
	
}
