/*
 * Stores and reads a tenant's disposition rows through ODBCAccess and returns them as JSON arrays
 * built from Disposition objects. Each method opens its own connection from RESTAPI.mODBCContext,
 * prepares one statement, binds positional fields and disconnects in a finally block. Deletion is
 * soft: deletionTime is set to the current epoch second, and the readers keep only rows where it
 * is 0. createFive9Disposition upserts rows by five9id: it looks up tenantId plus five9id, then
 * hands off to update or create, each of which opens a further connection while the lookup's
 * connection is still open.
 */
package com.renbelio.adminconsole;

import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.json.JSONArray;

public class Dispositions {

	/**
	 * Joins dispositions to tenants by tenant name and returns each live row as JSON. If the
	 * connection fails or an SQLException is thrown, it returns the array built so far, which is
	 * empty when nothing was read, so the result is never null.
	 */
	public static JSONArray getAll(String pTenantName) 
	{
		LoggerI log = Log4jImp.getInstance();
		log.debug("getAll Dispositions From Database [%s]" ,pTenantName );

		JSONArray lvArrayOfUsers = new JSONArray();

		ODBCAccess odbcAccess = new ODBCAccess();

		if(odbcAccess.ConnectToContext(RESTAPI.mODBCContext) == true) {
			try {
				odbcAccess.CreatePrepareStatement("SELECT dispositions.id,dispositions.tenantId,dispositions.disposition,dispositions.isClose,dispositions.isSystem,dispositions.creationTime,dispositions.deletionTime,dispositions.modificationTime " + 
								                  "FROM dispositions,tenants " +
						                          "WHERE tenants.name = ? AND dispositions.deletionTime = 0 AND tenants.id = dispositions.tenantId");
				odbcAccess.SetField(1, pTenantName);

				ResultSet r = odbcAccess.Select();

				// Each row becomes one Disposition and its toJSON output, so the array follows the
				// row order of the result set.
				while(r.next()){
					Disposition parProf = new Disposition();
					parProf.setId(r.getLong("id"));
					parProf.setTenantId(r.getLong("tenantId"));
					parProf.setName(r.getString("disposition"));
					parProf.setIsClose(r.getInt("isClose"));
					parProf.setCreationtime(r.getLong("creationTime"));
					parProf.setDeletionTime(r.getLong("deletionTime"));
					parProf.setModificationTime(r.getLong("modificationTime"));
					parProf.setIsSystem(r.getInt("isSystem"));
					lvArrayOfUsers.put(parProf.toJSON());
				}
			} catch (SQLException e) {
				log.exception(e, "EXCEPTION: getAll  Dispositions");
			} finally {
				if(odbcAccess != null) odbcAccess.Disconnect();
			}
		} else {
			return lvArrayOfUsers;
		}

		return lvArrayOfUsers;
	}

	/**
	 * Returns a one-element array for the live disposition with this name under the named tenant.
	 * It returns null when no row matches, the connection fails or the query throws. Only the
	 * first matching row is read, so duplicate names still give a single entry.
	 */
	public static JSONArray get(String tenantName, String name) 
	{
		LoggerI log = Log4jImp.getInstance();
		log.debug("get Disposition From Database tenant [%s]  prfile name [%s]" ,tenantName, name);

		ODBCAccess odbcAccess = new ODBCAccess();

		if(odbcAccess.ConnectToContext(RESTAPI.mODBCContext) == true) {

			odbcAccess.CreatePrepareStatement("SELECT dispositions.id,dispositions.tenantId,dispositions.disposition,dispositions.isClose,dispositions.isSystem,dispositions.creationTime,dispositions.deletionTime,dispositions.modificationTime " + 
											  "FROM dispositions,tenants " + 
											  "WHERE  dispositions.disposition = ? AND tenants.name = ? AND dispositions.deletionTime = 0 AND tenants.id = dispositions.tenantId");

			odbcAccess.SetField(1, name);
			odbcAccess.SetField(2, tenantName);

			try{
				ResultSet r = odbcAccess.Select();
				if(!r.next()) return null;

				JSONArray lvArrayOfProfiles = new JSONArray();
				Disposition parProf = new Disposition();
				parProf.setId(r.getLong("id"));
				parProf.setTenantId(r.getLong("tenantId"));
				parProf.setName(r.getString("disposition"));
				parProf.setIsClose(r.getInt("isClose"));
				parProf.setCreationtime(r.getLong("creationTime"));
				parProf.setDeletionTime(r.getLong("deletionTime"));
				parProf.setModificationTime(r.getLong("modificationTime"));
				parProf.setIsSystem(r.getInt("isSystem"));
				lvArrayOfProfiles.put(parProf.toJSON());

				odbcAccess.Disconnect();

				log.debug("Got Disposition  name [%s]" ,name);
				return lvArrayOfProfiles;
			} catch (SQLException e) {
				log.exception(e, "EXCEPTION: get Disposition");
			} finally {
				if(odbcAccess != null) odbcAccess.Disconnect();
			}

		}

		return null;
	}

	/**
	 * Inserts a disposition whose creation and modification times are the same second. Returns
	 * false when name is null, tenantId is -1, the connection fails, no row is inserted or any
	 * exception is thrown.
	 */
	public static boolean create(String name, Long tenantId, DispositionCloseType closeType, DispositionSystemType systemType, long five9id) 
	{
		LoggerI log = Log4jImp.getInstance();
		log.debug("");

		log.debug("* Create Disposition Database *");
		log.debug("");

		if((name == null ) || (tenantId == -1)) {
			log.debug("ERROR: create Disposition Name and tenantId are mandatory");
			return false;
		}

		ODBCAccess odbcAccess = new ODBCAccess();

		if(odbcAccess.ConnectToContext(RESTAPI.mODBCContext) == false) {
			return false;
		}

		try {
			log.debug("Five9Id "+five9id);
			// A positive five9id adds the five9id column as a seventh field. Zero or a negative
			// value leaves it out and uses the six-column insert, which is what
			// DispositionsResource gets by passing -1.
			if(five9id > 0){
				odbcAccess.CreatePrepareStatement("INSERT INTO dispositions (tenantId, disposition, isClose, creationTime, modificationTime, isSystem, five9id) VALUES (?,?,?,?,?,?,?)");
			}else{
				odbcAccess.CreatePrepareStatement("INSERT INTO dispositions (tenantId, disposition, isClose, creationTime, modificationTime, isSystem) VALUES (?,?,?,?,?,?)");
			}

			// Seconds since the epoch, truncated: 12345 ms becomes 12.
			Long lvNow = System.currentTimeMillis()/1000;

			odbcAccess.SetField(1, tenantId);
			odbcAccess.SetField(2, name);
			odbcAccess.SetField(3, closeType.code());
			odbcAccess.SetField(4, lvNow);
			odbcAccess.SetField(5, lvNow);
			odbcAccess.SetField(6, systemType.code());

			if(five9id > 0){
				odbcAccess.SetField(7, five9id);
			}

			int lvResult = odbcAccess.InsertUpdate();

			// InsertUpdate returns the affected row count, and a count below 1 is treated as
			// failure.
			if(lvResult < 1) {
				return false;
			}
		} catch (Exception e) {
			log.exception(e, "Exception while creating a disposition");
			return false;
		}finally {
			if(odbcAccess != null) odbcAccess.Disconnect();
		}

		return true;
	}

	/**
	 * Rewrites the name, close type, system type and modificationTime of the row with this id.
	 * tenantId and deletionTime are left untouched, and a soft-deleted row still matches. Returns
	 * false for a null id or name, when no row matches, or on any exception.
	 */
	public static boolean update(String id, String name, DispositionCloseType closeType, DispositionSystemType systemType) 
	{
		LoggerI log = Log4jImp.getInstance();
		log.debug("update Disposition Database");

		if((id == null) || (name == null)) {
			log.debug("ERROR: update Disposition id and name are mandatory");
			return false;
		}

		ODBCAccess odbcAccess = new ODBCAccess();

		if(odbcAccess.ConnectToContext(RESTAPI.mODBCContext) == false) {
			return false;
		}

		try {
			Long lvNow = System.currentTimeMillis()/1000;
			odbcAccess.CreatePrepareStatement("UPDATE dispositions SET disposition = ? , isClose= ?, modificationTime = ?, isSystem = ? WHERE id = ?");
			odbcAccess.SetField(1, name);
			odbcAccess.SetField(2, closeType.code());
			odbcAccess.SetField(3, lvNow);
			odbcAccess.SetField(4, systemType.code());
			odbcAccess.SetField(5, id);

			int lvResult = odbcAccess.InsertUpdate();

			if(lvResult < 1) {
				return false;
			}
		} catch (Exception e) {
			log.exception(e, "Exception while updating a disposition");
			return false;
		}finally {
			if(odbcAccess != null) odbcAccess.Disconnect();
		}

		return true;
	}
	
	/**
	 * Soft-deletes the live disposition with this name under the tenant resolved from tenantName,
	 * then removes its profile links. Returns false if no live row was marked. The count from the
	 * link removal is ignored, so it still returns true when no links are removed.
	 */
	public static boolean delete(String tenantName, String name) 
	{
		LoggerI log = Log4jImp.getInstance();
		log.debug("delete Disposition Database [%s] [%s]" ,tenantName, name);

		Long lvTenantId = Tenants.getTenantId(tenantName);

		ODBCAccess odbcAccess = new ODBCAccess();

		if(odbcAccess.ConnectToContext(RESTAPI.mODBCContext) == false) {
			return false;
		}

		try {
			Long lvNow = System.currentTimeMillis()/1000;
			odbcAccess.CreatePrepareStatement("UPDATE dispositions SET deletionTime = ? WHERE disposition = ? AND tenantId = ? AND deletionTime = 0");
			odbcAccess.SetField(1, lvNow);
			odbcAccess.SetField(2, name);
			odbcAccess.SetField(3, lvTenantId);

			int lvResult = odbcAccess.InsertUpdate();

			if(lvResult < 1) {
				return false;
			}

			// The subquery does not filter on deletionTime, so links to every row with this name
			// and tenant are removed, including rows soft-deleted earlier.
			odbcAccess.CreatePrepareStatement("DELETE FROM profiledispositions WHERE dispositionid IN (SELECT id FROM dispositions WHERE disposition = ? AND tenantId = ?)");
			odbcAccess.SetField(1, name);
			odbcAccess.SetField(2, lvTenantId);

			lvResult = odbcAccess.InsertUpdate();

		} catch (Exception e) {
			log.exception(e, "Exception while deleting a disposition");
			return false;
		}finally {
			if(odbcAccess != null) odbcAccess.Disconnect();
		}

		return true;
	}
	
	/**
	 * Upserts by five9id. It rejects a null name, a tenantId of -1 or a negative five9id, then
	 * updates the row with the same tenantId and five9id if one exists, and otherwise creates one
	 * carrying that five9id.
	 */
	public static boolean createFive9Disposition(String name, long tenantId, DispositionCloseType closeType, DispositionSystemType systemType, long five9id) 
	{
		LoggerI log = Log4jImp.getInstance();

		log.debug(" create Five9Disposition Database ");

		if((name == null ) || (tenantId == -1) || (five9id < 0)) {
			log.debug("ERROR: create Disposition Name and tenantId are mandatory");
			return false;
		}

		ODBCAccess odbcAccess = new ODBCAccess();

		if(odbcAccess.ConnectToContext(RESTAPI.mODBCContext) == false) {
			return false;
		}

		// There is no deletionTime filter, so a soft-deleted row with this five9id is found and
		// updated instead of a new row being inserted.
		String lvCheckQuery = "SELECT * FROM dispositions WHERE tenantId = ? AND five9id = ? ";

		try {
			odbcAccess.CreatePrepareStatement(lvCheckQuery);
			odbcAccess.SetField(1, tenantId);
			odbcAccess.SetField(2, five9id);

			ResultSet r = odbcAccess.Select();

			// The update branch passes fixed OPEN_ITEM and NOT_SYSTEM values, so the caller's
			// closeType and systemType only reach a newly created row. Example: a five9id of 0
			// passes the check above, but create then leaves out the five9id column.
			if(r.next()){
				//exist, i should update
				return update(r.getString("id"), name, DispositionCloseType.OPEN_ITEM, DispositionSystemType.NOT_SYSTEM);
			}else{
				//i should create
				return create(name, tenantId, closeType, systemType, five9id);
			}

		} catch (SQLException e) {
			log.exception(e, "Exception checking disposition");
			return false;
		}finally {
			if(odbcAccess != null) odbcAccess.Disconnect();
		}
	}
	
	/**
	 * Soft-deletes the live row matching this tenant and five9id. Returns false for tenant 0 or a
	 * five9id of 99, on connection failure, when no live row matches, or on any exception, and
	 * that exception is not logged.
	 */
	public static boolean deleteF9Disposition(long pTenantId, long pFive9Id){

		LoggerI log = Log4jImp.getInstance();
		log.debug("     deleteF9Disposition() tenant: %s,  name: %s" , pTenantId, pFive9Id);

		if((pTenantId == 0) || (pFive9Id == 99)) {
			return false;
		}

		ODBCAccess odbcAccess = new ODBCAccess();

		if(odbcAccess.ConnectToContext(RESTAPI.mODBCContext) == false) {
			odbcAccess.Disconnect();
			return false;
		}

		try {
			Long lvNow = System.currentTimeMillis()/1000;
			odbcAccess.CreatePrepareStatement("UPDATE dispositions SET deletionTime = ? WHERE five9id = ? AND tenantId = ? AND deletionTime = 0");
			odbcAccess.SetField(1, lvNow);
			odbcAccess.SetField(2, pFive9Id);
			odbcAccess.SetField(3, pTenantId);
			
			int lvResult = odbcAccess.InsertUpdate();

			if(lvResult < 1) {
				return false;
			}

		} catch (Exception e) {
			return false;
		}finally {
			if(odbcAccess != null) odbcAccess.Disconnect();
		}
		
		return true;
	}
	
	/**
	 * Ignores tenantId and returns the same id for every tenant.
	 */
	public static long getChatDispositionClosed(Long tenantId)
	{
		return 999; // fixed disposition id for closed chats
	}

	/**
	 * Reads the tenantId of the disposition with this id through Utilities.dbQuery, mapping the
	 * column with getObjectOrNull. Any exception is logged and yields null.
	 */
	public static Long getDispositionTenant(String id) {
		LoggerI log = Log4jImp.getInstance();

		try {
			return Utilities.dbQuery("SELECT tenantId " +
						   "FROM dispositions "+
			               "WHERE id = ?",
			  rs -> Utilities.getObjectOrNull(rs, "tenantId", Long.class),
			  id);

		} catch (Exception e) {
			log.exception(e, e.getMessage());
		}
		return null;
	}
}
