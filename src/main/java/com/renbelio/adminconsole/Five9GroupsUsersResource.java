/*
 * Lists a tenant's groups and assigns users to a group, with the tenant named in the URI. GET
 * decodes tenantName, checks access and returns Groups.getTenantsGroups in a JSONResponse, the
 * same way as the group resource. POST reads five9GroupId and users from a form and maps the
 * decoded tenant name to its numeric ID. It then checks access for that ID and calls
 * Groups.createFive9GroupUser. Both handlers report the outcome in the JSONResponse status with
 * HTTP 200.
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

public class Five9GroupsUsersResource extends ServerResource{

  @Get
  public void   handleGet()
  {
    LoggerI log = Log4jImp.getInstance();
    // The URI attribute may be percent-encoded, so it is decoded as UTF-8 before the access check
    // and lookup.
    String lvTenantNameTmp = (String) this.getRequest().getAttributes().get("tenantName");
    String lvTenantName =null;
    try {
      lvTenantName = URLDecoder.decode(lvTenantNameTmp, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      // Not going to get here!
      lvTenantName = (String) this.getRequest().getAttributes().get("tenantName");
    }

    log.debug("GROUPS:  HandleGet Returning all groups for a tenant [%s]",lvTenantName);
    TenantContext.get(getRequest()).checkTenantAccess(lvTenantName);

    JSONArray lvArrayOfTenants= Groups.getTenantsGroups(lvTenantName);
    JSONResponse lvResponse = new JSONResponse();
    lvResponse.setMsgType(JSONResponse.MSG_GET_GROUPS);

    // A null array is reported as RESULT_EMPTY; otherwise the groups go into the response array.
    if (lvArrayOfTenants == null)
      lvResponse.setStatus(JSONResponse.RESULT_EMPTY);
    else
    {
      lvResponse.setStatus(JSONResponse.RESULT_SUCCESS);
      lvResponse.setmJSArray(lvArrayOfTenants);
    }

    this.getResponse().setStatus(Status.SUCCESS_OK);
    Representation rep = new JsonRepresentation(lvResponse.toJSON());
    this.getResponse().setEntity(rep);
  }


  /**
   * Handle POST request: add users to a Five9 group.
   */
  @Post
  public Representation   accept(Representation entity)
  {
    LoggerI log = Log4jImp.getInstance();

    String lvTenantNameTmp = (String) this.getRequest().getAttributes().get("tenantName");
    String lvTenantName =null;
    try {
      lvTenantName = URLDecoder.decode(lvTenantNameTmp, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      lvTenantName = (String) this.getRequest().getAttributes().get("tenantName");
    }

    log.debug("USERS&GROUPS:  HandlePOST create a relation user-group FIVE 9 for tenant[%s]", lvTenantName);

    Form lvPostForm = new Form(entity);

    // If a field is absent, these defaults (0 and an empty string) are passed unchanged to
    // createFive9GroupUser.
    long five9GroupId = 0;
    String users = "";

    if ( lvPostForm != null )
    {
      for (Parameter parameter : lvPostForm)
      {
        if (parameter.getName().compareToIgnoreCase("five9GroupId")==0)
          five9GroupId = Long.parseLong(lvPostForm.getFirstValue("five9GroupId", true));
        if (parameter.getName().compareToIgnoreCase("users")==0)
          users=lvPostForm.getFirstValue("users", true);

        log.debug(" F9Group %s, F9UserIds %s", five9GroupId, users);
      }
    }

    JSONResponse lvResponse = new JSONResponse();
    // The message type is MSG_CREATE_GROUP, the same type that group creation uses.
    lvResponse.setMsgType(JSONResponse.MSG_CREATE_GROUP);
    boolean lvUserGroupAdded = false;
    // The tenant ID comes from the URI name, not from the form, so the access check applies to the
    // ID mapped from the path.
    long tenantId = Tenants.getTenantId(lvTenantName);
    TenantContext.get(getRequest()).checkTenantAccess(Long.valueOf(tenantId));

    lvUserGroupAdded = (Groups.createFive9GroupUser(tenantId, five9GroupId, users) );

    if(!lvUserGroupAdded)
      lvResponse.setStatus(JSONResponse.ERROR_CREATING_GROUP);
    else{
      // A successful assignment returns no array, only the success status.
      lvResponse.setmJSArray(null);
      lvResponse.setStatus(JSONResponse.RESULT_SUCCESS);
    }

    // HTTP 200 is sent for both success and ERROR_CREATING_GROUP.
    this.getResponse().setStatus(Status.SUCCESS_OK);
    Representation rep = new JsonRepresentation(lvResponse.toJSON());
    this.getResponse().setEntity(rep);
    return rep;
  }


}
