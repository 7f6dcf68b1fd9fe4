/*
 * Serves a GET request for a tenant's clusters. The tenant name from the request is resolved to an
 * id and access to that tenant is checked. The clusters are then wrapped in a JSONResponse.
 */
package com.renbelio.HFNReports;

import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import org.json.JSONArray;
import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.ServerResource;

public class ClustersResource extends ServerResource  
{
	public ClustersResource() {}

	@Get
	public void handleGet() 
	{	
    LoggerI log = Log4jImp.getInstance();
    String lvTenantName = Utilities.getRequestAttributeValueWithFallback(getRequest(), "tenantName");
    
    log.debug("CLUSTERS:  HandleGet Returning all clusters for a tenant [%s]", lvTenantName);

    JSONResponse lvResponse = new JSONResponse();
		try 
		{
      // Resolved first because both the access check and the query take the id, not the name.
      Long tenantId = TenantDataCache.get().getTenantId(lvTenantName);
      TenantContext.get().checkTenantAccess(tenantId);
		  
      JSONArray lvArrayOfTenants = Clusters.getTenantsClusters(tenantId);
			lvResponse.setMsgType(JSONResponse.MSG_GET_CLUSTERS);

      if(lvArrayOfTenants == null)
      {
        lvResponse.setStatus(JSONResponse.RESULT_EMPTY);
      }
      else
      {
        lvResponse.setStatus(JSONResponse.RESULT_SUCCESS);
        lvResponse.setmJSArray(lvArrayOfTenants);
      }
		} 
		catch (Exception e)
		{
		  log.exception(e, "EXCEPTION: ClustersResource");
	  }
		
		getResponse().setStatus(Status.SUCCESS_OK);
		
		Representation rep = new JsonRepresentation(lvResponse.toJSON());
		
		getResponse().setEntity(rep);
	}
}
