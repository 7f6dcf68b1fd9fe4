/*
 * Holds the SQL for the clusters table: it lists a tenant's clusters, reads one by name, inserts,
 * updates, soft-deletes, and looks up a cluster's tenant id. Each method opens its own ODBCAccess
 * connection to RESTAPI.mODBCContext and disconnects before returning. A row with deletionTime 0
 * is live. Reads filter on that value, and deleteCluster sets it to the current time, so deleted
 * rows stay in the table. Timestamps are whole seconds since the epoch.
 */
package com.renbelio.adminconsole;

import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.json.JSONArray;

public class Clusters {

	public static JSONArray getTenantsClusters(String pTenantName ){
		LoggerI log = Log4jImp.getInstance();
		log.debug("getTenantsClusters() From Database [%s]",pTenantName);

		// The array is created before connecting, so an unknown tenant, a failed connection or a
		// SQL error all yield an empty array rather than null.
		JSONArray lvArrayOfUsers = new JSONArray();

		ODBCAccess odbcAccess = new ODBCAccess();
		if(odbcAccess.ConnectToContext(RESTAPI.mODBCContext)){
			try{
				// The join on tenants.id = clusters.tenantId lets callers select by tenant name,
				// and deleted clusters are excluded.
				odbcAccess.CreatePrepareStatement("SELECT clusters.id,clusters.name,clusters.tag,clusters.classification,clusters.creationTime,clusters.deletionTime,clusters.modificationTime,clusters.tenantId FROM clusters,tenants where tenants.name = ? AND clusters.deletionTime = 0 AND tenants.id = clusters.tenantId");
				odbcAccess.SetField(1, pTenantName);
				ResultSet r=odbcAccess.Select();
				Cluster cluster = null;
				while(r.next()){ 
					cluster = new  Cluster();
					cluster.setId( r.getLong("id"));
					cluster.setName( r.getString("name"));
					cluster.setTag( r.getString("tag"));
					cluster.setClassification( r.getString("classification"));
					cluster.setCreationTime( r.getLong("creationTime"));
					cluster.setDeletionTime( r.getLong("deletionTime"));
					cluster.setModificationTime( r.getLong("modificationTime"));
					cluster.setTenantId( r.getLong("tenantId"));
					lvArrayOfUsers.put(cluster.toJSON());
				} 
			} catch (Exception e) {
				log.exception(e, "EXCEPTION: getTenantsClusters");
			} finally {
				odbcAccess.Disconnect();
			}
		}
		return lvArrayOfUsers;
	}

	public static JSONArray getCluster(String tenantName, String name){
		LoggerI log = Log4jImp.getInstance();
		log.debug("getCluster() From Database tenant [%s]  name [%s]",tenantName, name);

		ODBCAccess odbcAccess = new ODBCAccess();
		if(odbcAccess.ConnectToContext(RESTAPI.mODBCContext)){
			try{
				odbcAccess.CreatePrepareStatement("SELECT clusters.id,clusters.name,clusters.tag,clusters.classification,clusters.creationTime,clusters.deletionTime,clusters.modificationTime,clusters.tenantId FROM clusters,tenants where clusters.name = ? AND tenants.name = ? AND clusters.deletionTime = 0 AND tenants.id = clusters.tenantId");
				odbcAccess.SetField(1, name );
				odbcAccess.SetField(2, tenantName);
				ResultSet r=odbcAccess.Select();
				
				// Only the first matching row is read, so the result holds at most one cluster.
				if(r.next()){ 
					JSONArray lvArrayOfClusters = new JSONArray();
					Cluster cluster = new  Cluster();
					cluster.setId( r.getLong("id"));
					cluster.setName( r.getString("name"));
					cluster.setTag( r.getString("tag"));
					cluster.setClassification( r.getString("classification"));
					cluster.setCreationTime( r.getLong("creationTime"));
					cluster.setDeletionTime( r.getLong("deletionTime"));
					cluster.setModificationTime( r.getLong("modificationTime"));
					cluster.setTenantId( r.getLong("tenantId"));
					lvArrayOfClusters.put(cluster.toJSON());
			        odbcAccess.Disconnect();
					return lvArrayOfClusters;
				} 
			} catch (SQLException e) {
				log.exception(e, "EXCEPTION: getCluster");
			} finally {
				odbcAccess.Disconnect();
			}
		}
		// null covers no match, no connection and SQLException alike.
		return null;
	}

	// no tag or classification required, missing ones are stored as empty strings
	public static boolean createCluster(String name, String tag, String classification, Long tenantId) {
		LoggerI log = Log4jImp.getInstance();
		log.debug("createCluster() Database");
		
		// tenantId -1 is the value ClustersResource leaves when the form carries no tenantId.
		if ( name == null || tenantId == -1){
			log.debug("ERROR: createCluster() Name and tenantId are mandatory");
			return false;
		}
		
		String lvTAG = null;
		String lvCLASSIFICATION = null;
		if(tag == null ){
			lvTAG = "";
		}else{
			lvTAG = tag;
		}
		if(classification == null){
			lvCLASSIFICATION = "";
		}else{
			lvCLASSIFICATION = classification;
		}
		ODBCAccess odbcAccess = new ODBCAccess();
		if(odbcAccess.ConnectToContext(RESTAPI.mODBCContext)){ 
			// Dividing by 1000 truncates to seconds, so 12,345 ms becomes 12. Creation and
			// modification times start out equal.
			Long lvNow = System.currentTimeMillis()/1000;
			// deletionTime is left to the table's default, and reads treat only 0 as live.
			odbcAccess.CreatePrepareStatement("INSERT INTO clusters (name,tag,classification,creationTime,modificationTime,tenantId) VALUES (?,?,?,?,?,?)");;
			odbcAccess.SetField(1, name);
			odbcAccess.SetField(2,lvTAG);
			odbcAccess.SetField(3,lvCLASSIFICATION);
			odbcAccess.SetField(4,lvNow);
			odbcAccess.SetField(5,lvNow);
			odbcAccess.SetField(6, tenantId);
			// The affected-row count decides the result: fewer than one row means false.
			int lvResult = odbcAccess.InsertUpdate(); 
		 
			odbcAccess.Disconnect();
			if (lvResult <1){
				return false;
			}else{
				return true;
			}
		} 
		return false;
	}

	public static boolean updateCluster(String id, String name, String tag, String classification) {
		LoggerI log = Log4jImp.getInstance();
		log.debug("updateCluster() Database");
		
		// name is required because the statement always overwrites it, while tag and
		// classification may be null.
		if (( id == null) || (name == null))
		{	
			log.debug("ERROR: updateCluster() id and name are mandatory");
			return false;
		}
		
		
		ODBCAccess odbcAccess = new ODBCAccess();
		if(odbcAccess.ConnectToContext(RESTAPI.mODBCContext)){ 
			Long lvNow = System.currentTimeMillis()/1000;
			// The COALESCE binds make null mean unchanged for tag and classification, whereas an
			// empty string overwrites the stored value.
			odbcAccess.CreatePrepareStatement("UPDATE clusters set name = ? ,tag= COALESCE(?, tag), classification = COALESCE(?, classification), modificationTime = ? WHERE id = ?");
			odbcAccess.SetField(1, name);
			odbcAccess.SetField(2, tag);
			odbcAccess.SetField(3, classification);
			odbcAccess.SetField(4,lvNow);
			odbcAccess.SetField(5, id);
			int lvResult = odbcAccess.InsertUpdate(); 
			odbcAccess.Disconnect();
			if ( lvResult < 1){
				return false;
			}else{
				return true;
			}
		} 
		return false;
	} 		
	public static boolean deleteCluster(String tenantName, String name) {
		LoggerI log = Log4jImp.getInstance();
		log.debug("deleteCluster() Database [%s] [%s]",tenantName, name);
		
		// The tenant name is resolved to an id first because the clusters table stores only
		// tenantId.
		Long lvTenantId = Tenants.getTenantId(tenantName);
		
		ODBCAccess odbcAccess = new ODBCAccess();
		if(odbcAccess.ConnectToContext(RESTAPI.mODBCContext)){ 
			Long lvNow = System.currentTimeMillis()/1000;
			// The deletionTime = 0 condition makes a second delete affect no rows, so it returns
			// false.
			odbcAccess.CreatePrepareStatement("UPDATE clusters set deletionTime = ? WHERE name = ? AND tenantId = ? AND deletionTime = 0");
			odbcAccess.SetField(1, lvNow);
			odbcAccess.SetField(2, name);
			odbcAccess.SetField(3, lvTenantId);
			int lvResult = odbcAccess.InsertUpdate(); 
			odbcAccess.Disconnect();
			if ( lvResult < 1){
				return false;
			}else{
				return true;
			}
		} 
		return false;
	}

	public static Long getClusterTenant(String id){
		LoggerI log = Log4jImp.getInstance();
		try {
			// The query is delegated to Utilities.dbQuery with a row mapper that reads tenantId as
			// a nullable Long. Any exception is logged and null is returned.
			return Utilities.dbQuery(
					"SELECT tenantId FROM clusters WHERE id = ?", rs -> Utilities.getObjectOrNull( rs, "tenantId", Long.class), id );
		} catch (Exception e) {
			log.exception( e, e.getMessage() );
			return null;
		}
	}

}
