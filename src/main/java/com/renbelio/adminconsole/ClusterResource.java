/*
 * Serves one named cluster of a tenant over REST: GET reads it, POST updates it using the id in a
 * form body, and DELETE marks it deleted. Each handler URL-decodes the tenantName and name path
 * attributes, checks tenant access through TenantContext, calls the matching static method of
 * Clusters, and wraps the outcome in a JSONResponse. The HTTP status is set to 200 OK in every
 * branch, so callers must read the JSONResponse status to tell success from failure.
 */
package com.renbelio.adminconsole;

import com.renbelio.adminconsole.context.TenantContext;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.restlet.data.Form;
import org.restlet.data.Parameter;
import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Delete;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.ServerResource;

//Reads, updates and deletes a single cluster of a tenant
//Deleting a cluster only sets its deletion time

public class ClusterResource extends ServerResource {

	@Get
	public void handleGet() {
		LoggerI log = Log4jImp.getInstance();

		String lvName = null;
		String lvClusterName = null;
		
	    try{
	    	// Path attributes arrive percent-encoded, so a name such as my%20cluster is decoded to
	    	// my cluster before the lookup.
	    	lvName = URLDecoder.decode((String)getRequest().getAttributes().get("tenantName"), "UTF-8");
	    	lvClusterName = URLDecoder.decode((String)getRequest().getAttributes().get("name"), "UTF-8");
	    } catch (UnsupportedEncodingException e) {
	    }
        log.debug("CLUSTER:  HandleGet get Tenant [%s] Cluster Name [%s]",lvName, lvClusterName);
        // Access is checked against the tenant named in the path, before any database read.
        TenantContext.get(this.getRequest()).checkTenantAccess(lvName);

		
		// Clusters.getCluster returns a one-element array holding the first live match, or null
		// when there is no match, no connection or a SQL error; null is reported as RESULT_EMPTY.
		JSONArray lvArrayOfClusters = Clusters.getCluster(lvName, lvClusterName);
		
		JSONResponse lvResponse = new JSONResponse();
		lvResponse.setMsgType(JSONResponse.MSG_GET_CLUSTER);
		if(lvArrayOfClusters == null){
			lvResponse.setStatus(JSONResponse.RESULT_EMPTY);
		}else{
			lvResponse.setStatus(JSONResponse.RESULT_SUCCESS);
		    lvResponse.setmJSArray(lvArrayOfClusters);
		}
		getResponse().setStatus(Status.SUCCESS_OK);
		//Place response in json format
		Representation rep = new JsonRepresentation(lvResponse.toJSON());
		getResponse().setEntity(rep);         
		
	}

	//Updates are handled by a Post and not a Put
	@Post
	public Representation accept(Representation entity) {
		LoggerI log = Log4jImp.getInstance();
		String lvName = null;
		String lvClusterName = null;

        try{
	    	lvName = URLDecoder.decode((String)getRequest().getAttributes().get("tenantName"), "UTF-8");
	    	lvClusterName = URLDecoder.decode((String)getRequest().getAttributes().get("name"), "UTF-8");
	    } catch (UnsupportedEncodingException e) {
	    }
        
        
        log.debug("CLUSTER:  HandlePOST update a cluster for tenant[%s] [%s]",lvName, lvClusterName);

        // Form parses the URL-encoded request body into name/value parameters.
        Form lvPostForm = new Form(entity);
	
        String id = null;
        String name = null;
        String tag = null;
        String classification = null;

        if (lvPostForm != null) {
        	 // Names are matched case-insensitively, and getFirstValue with ignoreCase true
        	 // returns the first occurrence, so a body of name=a&name=b yields a.
        	 for (Parameter parameter : lvPostForm) {
        	   if (parameter.getName().compareToIgnoreCase("id") == 0) {
        		   id = lvPostForm.getFirstValue("id", true);
       		   }                	
        	   if (parameter.getName().compareToIgnoreCase("name") == 0) {
        		   name = lvPostForm.getFirstValue("name", true);
       		   }                	
        	   if (parameter.getName().compareToIgnoreCase("tag") == 0) {
        		   tag = lvPostForm.getFirstValue("tag", true);
        	   }
        	   if (parameter.getName().compareToIgnoreCase("classification") == 0) {
        		   classification = lvPostForm.getFirstValue("classification", true);
        	   }
             }
        }
        JSONResponse lvResponse = new JSONResponse();
        lvResponse.setMsgType(JSONResponse.MSG_UPDATE_CLUSTER);
        boolean lvGroupUpdated = false;
        // The tenant is taken from the stored row for the posted id, not from the path, so in this
        // handler the path's tenantName and name are only logged.
        TenantContext.get(this.getRequest()).checkTenantAccess(Clusters.getClusterTenant(id));
        // Tag and classification are passed as received; a field left out of the form stays null
        // and keeps its stored value.
        lvGroupUpdated = Clusters.updateCluster(id, name, tag, classification);
        // updateCluster returns false when id or name is missing, the connection fails, or no row
        // has that id.
        if (!lvGroupUpdated){
	    	lvResponse.setStatus(JSONResponse.ERROR_UPDATING_CLUSTER);
	    }else{
	    	// The updated cluster is read back by the new name under the cluster's tenant, so a
	    	// rename is returned under its new name.
	    	JSONArray lvArrayOfUsers = Clusters.getCluster(Tenants.getTenantName(Clusters.getClusterTenant(id)), name); 
	    	lvResponse.setmJSArray(lvArrayOfUsers);   		
	    	lvResponse.setStatus(JSONResponse.RESULT_SUCCESS);
	    }
	    
		getResponse().setStatus(Status.SUCCESS_OK);
		//Place response in json format
		Representation rep = new JsonRepresentation(lvResponse.toJSON());
		getResponse().setEntity(rep);        
	    return rep;
	}
	
	@Delete
	public void handleDelete() {
		LoggerI log = Log4jImp.getInstance();
		String lvName = null;
		String lvClusterName = null;
		
	    try{
	    	// Any exception while decoding is logged, and the names then stay null.
	    	lvName = URLDecoder.decode((String)getRequest().getAttributes().get("tenantName"), "UTF-8");
	    	lvClusterName = URLDecoder.decode((String)getRequest().getAttributes().get("name"), "UTF-8");
	    } catch (Exception e) {
	    	log.exception(e, "DELETE CLUSTER");
	    }
		log.debug("CLUSTER:  HandleDELETE tenant [%s] name[%s]",lvName,lvClusterName);
        TenantContext.get(this.getRequest()).checkTenantAccess(lvName);
		boolean lvClusterDeleted = false;
        // Deletion only stamps deletionTime, so deleting an unknown or already deleted cluster
        // affects no rows and reports ERROR_DELETING_CLUSTER.
        lvClusterDeleted = Clusters.deleteCluster(lvName, lvClusterName);
	    
		JSONResponse lvResponse = new JSONResponse();
		lvResponse.setMsgType(JSONResponse.MSG_DELETE_CLUSTER);
		// The response echoes the decoded cluster name whether or not the delete succeeded.
		lvResponse.setName(lvClusterName);
	    if (!lvClusterDeleted){
	    	lvResponse.setStatus(JSONResponse.ERROR_DELETING_CLUSTER);
	    }else{
	    	lvResponse.setStatus(JSONResponse.RESULT_SUCCESS);
	    }
	    
		getResponse().setStatus(Status.SUCCESS_OK);
		//Place response in json format
		Representation rep = new JsonRepresentation(lvResponse.toJSON());
		getResponse().setEntity(rep);     
	}

}
