/*
 * Updates a tenant's global interaction settings from a form POST. The tenant name comes from the
 * path attribute, is URL-decoded and resolved to an id. Five integer settings are read from the
 * form, and each keeps its default when it is absent or not numeric. After an access check,
 * Tenants.updateTenantGlobals stores them, and the reply carries the tenant record read back by
 * name, or ERROR_UPDATING_GLOBALS. HTTP status is 200 in both cases.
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
import org.restlet.resource.Post;
import org.restlet.resource.ServerResource;

public class Five9TenantGlobals extends ServerResource {
  @Post
  public Representation accept(Representation entity) {
    LoggerI log = Log4jImp.getInstance();
    log.debug("");
    log.debug(" * F9 - TENANTS:  HandlePOST update a tenant's global settings");
    String tenantName = (String)getRequest().getAttributes().get("tenantName");

    try {
      tenantName = URLDecoder.decode(tenantName, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      // On a decoding failure the raw attribute value is kept.
      log.exception(e, "Exception decoding tenant name");
    }

    // Stays -1 when there is no tenant name, and that -1 is what the access check and update
    // receive.
    Long tenantId = Long.valueOf(-1L);
    if (tenantName != null)
      tenantId = Tenants.getTenantId(tenantName);

    Form lvPostForm = new Form(entity);

    // ignoreAgentInteractionLimit defaults to 1 and the other four to 0.
    int ignoreAgentInteractionLimit = 1;
    int vccDispositionOnly = 0;
    int allowEmailsOnCall = 0;
    int allowChatsOnCall = 0;
    int allowCallsOnChat = 0;

    if (lvPostForm != null) {
      for (Parameter parameter : lvPostForm) {
        try
        {
          // Names match regardless of case, and the value is taken as the first one with that
          // name; a non-integer such as "yes" throws, which is swallowed, so the default stays.
          if (parameter.getName().compareToIgnoreCase("ignoreAgentInteractionLimit") == 0) {
            ignoreAgentInteractionLimit = Integer.parseInt(lvPostForm.getFirstValue("ignoreAgentInteractionLimit", true));
          }
        }
        catch (Exception e)
        {
        }
        try {
          if (parameter.getName().compareToIgnoreCase("allowEmailsOnCall") == 0) {
            allowEmailsOnCall = Integer.parseInt(lvPostForm.getFirstValue("allowEmailsOnCall", true));
          }
        }
        catch (Exception e)
        {
        }
        try {
          if (parameter.getName().compareToIgnoreCase("allowChatsOnCall") == 0) {
            allowChatsOnCall = Integer.parseInt(lvPostForm.getFirstValue("allowChatsOnCall", true));
          }
        }
        catch (Exception e)
        {
        }
        try {
          if (parameter.getName().compareToIgnoreCase("allowCallsOnChat") == 0) {
            allowCallsOnChat = Integer.parseInt(lvPostForm.getFirstValue("allowCallsOnChat", true));
          }
        }
        catch (Exception e) {
        }
        try {
          if (parameter.getName().compareToIgnoreCase("vccDispositionOnly") == 0)
            vccDispositionOnly = Integer.parseInt(lvPostForm.getFirstValue("vccDispositionOnly", true));
        }
        catch (Exception e)
        {
        }
      }
    }
    log.debug("Params name id [%d] name [%s] ignoreAgentInteractionLimit [%d] vccDispositionOnly [%d]", new Object[] { tenantId, tenantName, Integer.valueOf(ignoreAgentInteractionLimit), Integer.valueOf(vccDispositionOnly) });
    log.debug("Params name id [%d] allowEmailsOnCall [%d] allowChatsOnCall [%d] allowCallsOnChat [%d]", new Object[] { tenantId, Integer.valueOf(allowEmailsOnCall), Integer.valueOf(allowChatsOnCall), Integer.valueOf(allowCallsOnChat) });

    JSONResponse lvResponse = new JSONResponse();
    lvResponse.setMsgType(JSONResponse.MSG_UPDATE_GLOBALS);

    // The access check runs after parsing but before anything is written.
    TenantContext.get(getRequest()).checkTenantAccess(tenantId);

    boolean lvTenantCreated = Tenants.updateTenantGlobals(tenantId, ignoreAgentInteractionLimit, vccDispositionOnly, allowEmailsOnCall, allowChatsOnCall, allowCallsOnChat);

    if (!lvTenantCreated) {
      lvResponse.setStatus(JSONResponse.ERROR_UPDATING_GLOBALS);
    }
    else {
      // The tenant is read back by name so that the reply shows the stored settings.
      JSONArray lvArrayOfTenants = Tenants.getTenant(tenantName);
      lvResponse.setmJSArray(lvArrayOfTenants);
      lvResponse.setStatus(JSONResponse.RESULT_SUCCESS);
    }

    getResponse().setStatus(Status.SUCCESS_OK);

    Representation rep = new JsonRepresentation(lvResponse.toJSON());

    getResponse().setEntity(rep);

    return rep;
  }
}
