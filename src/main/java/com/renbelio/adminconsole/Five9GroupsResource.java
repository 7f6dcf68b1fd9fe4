/*
 * Serves a tenant's groups over REST, with the tenant named by the tenantName URI attribute. GET
 * decodes that name, checks access through TenantContext and returns Groups.getTenantsGroups
 * inside a JSONResponse. POST reads form fields and either deletes a group by five9id or creates
 * one. When a partition ID is sent, POST first resolves tenantId from the partition and domain
 * IDs. On a normal return both handlers set HTTP 200 and report the outcome through the
 * JSONResponse status, so clients must read the body. Each request re-reads and decodes the tenant
 * name, and no state is kept between requests.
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
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.ServerResource;

public class Five9GroupsResource extends ServerResource{

  @Get
  public void handleGet()
  {
    LoggerI log = Log4jImp.getInstance();
    // tenantName comes from the URI template and may arrive percent-encoded, so it is decoded as
    // UTF-8, e.g. "My%20Tenant" becomes "My Tenant"; URLDecoder also turns '+' into a space.
    String lvTenantNameTmp = (String) this.getRequest().getAttributes().get("tenantName");
    String lvTenantName = null;
    try {
      lvTenantName = URLDecoder.decode(lvTenantNameTmp, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      // Not going to get here!
      lvTenantName = (String) this.getRequest().getAttributes().get("tenantName");
    }

    log.debug("GROUPS:  HandleGet Returning all groups for a tenant [%s]",lvTenantName);
    // The access check runs before the group lookup, so group data is read only for a name that
    // has passed TenantContext.
    TenantContext.get(getRequest()).checkTenantAccess(lvTenantName);

    JSONArray lvArrayOfTenants= Groups.getTenantsGroups(lvTenantName);
    JSONResponse lvResponse = new JSONResponse();
    lvResponse.setMsgType(JSONResponse.MSG_GET_GROUPS);

    // A null array from getTenantsGroups is reported as RESULT_EMPTY with no array attached; the
    // HTTP status is 200 in both branches.
    if (lvArrayOfTenants == null){
      lvResponse.setStatus(JSONResponse.RESULT_EMPTY);
    }
    else {
      lvResponse.setStatus(JSONResponse.RESULT_SUCCESS);
      lvResponse.setmJSArray(lvArrayOfTenants);
    }

    this.getResponse().setStatus(Status.SUCCESS_OK);
    // The method returns void, so the entity set on the response is what the client receives.
    Representation rep = new JsonRepresentation(lvResponse.toJSON());
    this.getResponse().setEntity(rep);
  }


  /**
   * Handle POST request: create or delete a Five9 group.
   */
  @Post
  public Representation   accept(Representation entity)
  {
    LoggerI log = Log4jImp.getInstance();

    String lvTenantNameTmp = (String) this.getRequest().getAttributes().get("tenantName");
    String lvTenantName = null;
    try {
      lvTenantName = URLDecoder.decode(lvTenantNameTmp, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      lvTenantName = (String) this.getRequest().getAttributes().get("tenantName");
    }

    log.debug("GROUPS:  HandlePOST  group FIVE 9 for tenant[%s]", lvTenantName);

    Form lvPostForm = new Form(entity);

    String name = null;
    // Defaults when a field is absent: tenantId and five9id are -1, and partition and domain are
    // 0; a partition of 0 keeps the tenant lookup below from running.
    long tenantId = -1L;
    long five9partitionId = 0;
    long five9domainId = 0;
    long five9id =-1L;
    boolean delete = false;

    if ( lvPostForm != null )
    {
      // Names are matched case-insensitively, and getFirstValue(..., true) also ignores case, so a
      // repeated field yields its first value on every pass.
      for (Parameter parameter : lvPostForm)
      {
        if (parameter.getName().compareToIgnoreCase("name")==0)
          name = lvPostForm.getFirstValue("name", true);
        if (parameter.getName().compareToIgnoreCase("tenantId")==0)
          tenantId = Long.parseLong(lvPostForm.getFirstValue("tenantId", true));
        if (parameter.getName().compareToIgnoreCase("five9id")==0)
          five9id = Long.parseLong(lvPostForm.getFirstValue("five9id", true));
        if (parameter.getName().compareToIgnoreCase("users")==0)
          lvPostForm.getFirstValue("users", true);
        // Only the partition and domain parses are guarded, so a missing or non-numeric value
        // leaves that field at 0.
        try {
          if (parameter.getName().compareToIgnoreCase("five9partitionId") == 0)
            five9partitionId = Long.parseLong(lvPostForm.getFirstValue("five9partitionId", true));
          if (parameter.getName().compareToIgnoreCase("five9domainId") == 0)
            five9domainId = Long.parseLong(lvPostForm.getFirstValue("five9domainId", true));
        }
        catch(Exception e) {
          // this excecption is expected if they are null

        }
        // delete is true only for a positive number: "1" gives true, while "0" and "-1" give
        // false.
        if (parameter.getName().compareToIgnoreCase("delete")==0)
          delete = Long.parseLong(lvPostForm.getFirstValue("delete", true)) > 0;
        if(delete)
          log.debug(" DELETE GROUP ");
        log.debug(" GroupInfo %s %s", name, five9id);
      }
    }

    // A non-zero partition replaces any form tenantId, e.g. five9partitionId=42 and
    // five9domainId=7 use Tenants.getTenantIdFromFive9Id(42, 7).
    if (five9partitionId != 0) {
      tenantId = Tenants.getTenantIdFromFive9Id(five9partitionId,five9domainId);
      log.debug(" # Five9PartitionId %s, DomainId %s = MinoNixTenantId = %s", five9partitionId, five9domainId, tenantId);
    }
    JSONResponse lvResponse = new JSONResponse();
    int status;

    boolean lvUserCreated = false;

    // Both the numeric tenant ID and the URI tenant name are checked, so the caller needs access
    // to both.
    TenantContext.get(getRequest()).checkTenantAccess(Long.valueOf(tenantId));
    TenantContext.get(getRequest()).checkTenantAccess(lvTenantName);

    // The delete branch uses only tenantId and five9id; the name field plays no part.
    if(delete)
    {
      lvResponse.setMsgType(JSONResponse.MSG_DELETE_GROUP);
      lvUserCreated = Groups.deleteFive9Group( tenantId, five9id);
      if(!lvUserCreated){
        status = JSONResponse.ERROR_DELETING_GROUP;
      }
      else{
        status = JSONResponse.RESULT_SUCCESS;
      }
    }
    else
    {
      lvResponse.setMsgType(JSONResponse.MSG_CREATE_GROUP);
      lvUserCreated = Groups.createFive9Group(name, tenantId, null, five9partitionId, five9id);
      if(!lvUserCreated){
        status = JSONResponse.ERROR_CREATING_GROUP;
      }
      else{
        // After a successful create, the group is read back by tenant name and group name, and
        // that record is the array returned.
        JSONArray lvArrayOfUsers= Groups.getGroup(lvTenantName, name);
        lvResponse.setmJSArray(lvArrayOfUsers);
        status = JSONResponse.RESULT_SUCCESS;
      }
    }

    lvResponse.setStatus(status);
    // HTTP 200 is sent even for ERROR_DELETING_GROUP or ERROR_CREATING_GROUP; the real outcome is
    // the JSONResponse status.
    this.getResponse().setStatus(Status.SUCCESS_OK);
    Representation rep = new JsonRepresentation(lvResponse.toJSON());
    this.getResponse().setEntity(rep);
    return rep;
  }

}
