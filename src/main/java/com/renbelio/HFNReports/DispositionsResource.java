/*
 * Answers a GET request for a tenant's dispositions. The tenant name from the request path is
 * URL-decoded and access to the tenant is checked. The list from Dispositions.getAll is then
 * returned in a JSONResponse with HTTP 200.
 */
package com.renbelio.HFNReports;

import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.ServerResource;

public class DispositionsResource extends ServerResource
{
  public DispositionsResource()
  {

  }

  @Get
  public void handleGet()
  {
    LoggerI log = Log4jImp.getInstance();

    String lvTenantName = null;
    try
    {
      // Decoding turns encoded characters back into plain text before the name is used, so
      // "tenant%20a" becomes "tenant a"; if UTF-8 is reported as unsupported, the raw attribute is
      // used instead.
      lvTenantName = URLDecoder.decode((String) getRequest().getAttributes().get("tenantName"), "UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      lvTenantName = (String) getRequest().getAttributes().get("tenantName");
    }

    log.debug("DISPOSITIONS:  HandleGet Returning all disposition for a tenant [%s]", lvTenantName);

    // The access check runs before the query and is made by name here, while getAll resolves the
    // id itself.
    TenantContext.get().checkTenantAccess(lvTenantName);
    
    JSONArray lvArrayOfTenants = Dispositions.getAll(lvTenantName);

    
    JSONResponse lvResponse = new JSONResponse();
    lvResponse.setMsgType(JSONResponse.MSG_GET_DISPOSITIONS);
    
    if(lvArrayOfTenants == null)
    {
      lvResponse.setStatus(JSONResponse.RESULT_EMPTY);
    }
    else
    {
      lvResponse.setStatus(JSONResponse.RESULT_SUCCESS);
      lvResponse.setmJSArray(lvArrayOfTenants);
    }

    getResponse().setStatus(Status.SUCCESS_OK);

    Representation rep = new JsonRepresentation(lvResponse.toJSON());

    getResponse().setEntity(rep);
  }
}
