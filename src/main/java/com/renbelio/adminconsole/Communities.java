/*
 * Data access for tenant communities: each method opens a connection for the tenant through
 * ODBCAccessFactory, runs one prepared statement on the communities table, and closes the
 * connection through try-with-resources. Rows are soft-deleted: deletionTime 0 marks a live row,
 * and delete stamps it with the current epoch seconds. Because get and getAll both filter on
 * deletionTime = 0, a deleted row drops out of their results. Reads map each row into a Community
 * and add its toJSON() to a JSONArray, while writes report success when the affected-row count is
 * above zero. Caught failures are logged and turned into null, an empty array or false.
 */
package com.renbelio.adminconsole;

import com.syratec.db.ODBCAccessFactory;
import com.syratec.db.exception.DatabaseConnectionUnavailableException;
import com.re.common.ODBCAccess;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Communities {
	private static final Logger LOGGER = LoggerFactory.getLogger(Communities.class);
	
	/**
	 * Looks up a live community by name within the tenant and returns an array holding the first
	 * matching row, or null when nothing matches or an SQLException is caught.
	 */
	public static JSONArray get(Long tenantId, String name){
		LOGGER.debug("getCommunity() From Database tenant [{}]  name [{}]",tenantId,name);
		
		try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
			odbcAccess.CreatePrepareStatement("SELECT communities.id,communities.name,communities.thirdParty,communities.creationTime,"
					+ "communities.deletionTime,communities.modificationTime,communities.tenantId "
					+ "FROM communities where communities.name = ? AND communities.deletionTime = 0 AND communities.tenantId = ?");
			odbcAccess.SetField(1, name);
			odbcAccess.SetField(2, tenantId);
			ResultSet resultSet = odbcAccess.Select();
			// Only the first row is read, so if several live rows share the name the rest are
			// ignored.
			if(resultSet.next()){
				Community community = new Community();
	            JSONArray communities = new JSONArray();
				community.setId(resultSet.getLong("id"));
				community.setName(resultSet.getString("name"));
				community.setThirdParty(resultSet.getInt("thirdParty"));
				community.setCreationtime(resultSet.getLong("creationTime"));
				community.setDeletionTime(resultSet.getLong("deletionTime"));
				community.setTenantId(resultSet.getLong("tenantId"));
				communities.put(community.toJSON());
				return communities;
			}
			
		} catch (SQLException exception) {
			 LOGGER.error("EXCEPTION: community",exception);
		}	
	    return null;
	}
	
	
	public static boolean delete(Long tenantId,String name){
		LOGGER.debug("deleteCommunity() Database [{}] [{}]",tenantId,name);
		try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
			// Integer division drops the milliseconds, so the stamp is whole seconds and above 0
			// for a current clock, which keeps deleted rows apart from live ones.
			Long now = System.currentTimeMillis()/1000; //Epoch time in seconds
			// The deletionTime = 0 condition makes a second delete of the same name touch no rows,
			// so that call returns false.
			odbcAccess.CreatePrepareStatement("UPDATE communities set deletionTime = ? WHERE name = ? AND tenantId = ? AND deletionTime = 0");
			odbcAccess.SetField(1,now);
			odbcAccess.SetField(2,name);
			odbcAccess.SetField(3,tenantId);
			int result = odbcAccess.InsertUpdate();
			return (result > 0);
		} catch (DatabaseConnectionUnavailableException exception) {
			 LOGGER.error("EXCEPTION: delete",exception);
			 return false;
		}
	}
	

	public static boolean update(Long tenantId,String id,String name, int thirdParty){
		LOGGER.debug("updateCommunity() Database");
		// Both id and name must be present, but thirdParty is written as given, so a -1 left by a
		// caller whose form lacked it is stored unchanged.
		if(id == null || name == null){
			LOGGER.error("ERROR: updateCommunity() id and tenantId are mandatory");
			return false;
		}
		
		try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
			Long now = System.currentTimeMillis()/1000; //Epoch time in seconds
			// Rows are matched by id alone and tenantId only selects the connection;
			// CommunityResource checks the owning tenant through getCommunityTenant before calling
			// this.
			odbcAccess.CreatePrepareStatement("UPDATE communities set name = ?, thirdParty = ? ,modificationTime = ? WHERE id = ?");
			odbcAccess.SetField(1,name);
			odbcAccess.SetField(2,thirdParty);
			odbcAccess.SetField(3,now);
			odbcAccess.SetField(4,id);
			int result = odbcAccess.InsertUpdate();
			return (result > 0);
		} catch (DatabaseConnectionUnavailableException exception) {
			 LOGGER.error("EXCEPTION: delete",exception);
			 return false;
		}
	}
	
	/**
	 * Collects every live community of the tenant; the array starts empty and is returned even
	 * when no rows match or an SQLException is caught, so the result is never null.
	 */
	public static JSONArray getAll(long tenantId) {
		LOGGER.debug("getAllCommunities From Database [{}]",tenantId);
		JSONArray communityArray = new JSONArray();
		try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
			odbcAccess.CreatePrepareStatement("SELECT communities.id,communities.name,communities.thirdParty,communities.creationTime,"
					+ "communities.deletionTime,communities.modificationTime,communities.tenantId "
					+ "FROM communities where communities.deletionTime = 0 AND communities.tenantId = ?");
			odbcAccess.SetField(1, tenantId);
			ResultSet resultSet = odbcAccess.Select();
			while(resultSet.next()){
				Community community = new Community();
				community.setId(resultSet.getLong("id"));
				community.setName(resultSet.getString("name"));
				community.setThirdParty(resultSet.getInt("thirdParty"));
				community.setCreationtime(resultSet.getLong("creationTime"));
				community.setDeletionTime(resultSet.getLong("deletionTime"));
				community.setTenantId(resultSet.getLong("tenantId"));
				communityArray.put(community.toJSON());
			}
		} catch (SQLException exception) {
			 LOGGER.error("EXCEPTION: getAllCommunities");
		}	
	    return communityArray;
	}	
	
	public static boolean create(String name,int thirdParty,Long tenantId){
		LOGGER.debug("createCommnunity() Database");
		// -1 is the value CommunitiesResource leaves when tenantId or thirdParty is missing from
		// the form, so either absence rejects the insert before any connection is opened.
		if(name == null || tenantId == -1 || thirdParty == -1){
			LOGGER.error("ERROR: createCommnunity() name and tenantId are mandatory");
			return false;
		}
		
		try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
			Long now = System.currentTimeMillis()/1000; //Epoch time in seconds
			// id and deletionTime are not written here, and creationTime and modificationTime both
			// get the same now value.
			odbcAccess.CreatePrepareStatement("INSERT INTO communities (name,thirdParty,creationTime,modificationTime,tenantId) VALUES (?,?,?,?,?)");
			odbcAccess.SetField(1,name);
			odbcAccess.SetField(2,thirdParty);
			odbcAccess.SetField(3,now);
			odbcAccess.SetField(4,now);
			odbcAccess.SetField(5,tenantId);
			int result = odbcAccess.InsertUpdate();
			return (result > 0);
		} catch (DatabaseConnectionUnavailableException exception) {
			 LOGGER.error("EXCEPTION in create", exception);
			 return false;
		}
	}
	
	
	/**
	 * Get the tenant that owns the given community.
	 * 
	 * @param id
	 *            The id of the community.
	 * @param tenantId
	 * 		      The tenantId to create the connection
	 * @return tenantId that owns the community. Null if the community could not
	 *         be found.
	 */
	public static Long getCommunityTenant(String id, Long tenantId) {
		try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
			// Query hands the result to the lambda, which reads tenantId as a Long or null via
			// Utilities.getObjectOrNull; any exception is caught below and yields null.
			return	odbcAccess.Query("SELECT tenantId FROM communities WHERE id = ?", (rs) -> {
																							return  Utilities.getObjectOrNull(rs, "tenantId", Long.class);
																							}, new Object[]{id});
		} catch (Exception exc) {
			LOGGER.error("Unexpected error", exc);
		}
		return null;
	}

}
