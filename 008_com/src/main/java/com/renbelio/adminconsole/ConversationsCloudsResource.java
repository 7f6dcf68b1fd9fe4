/*
 * Handles a GET that lists a tenant's conversation topics. It resolves the tenant from the
 * tenantname attribute, checks the caller's access, then fills the response array with up to the
 * 100 newest topics.
 */
package com.renbelio.adminconsole;

import com.renbelio.adminconsole.context.TenantContext;

import java.util.Map;

import org.restlet.resource.Get;

public class ConversationsCloudsResource extends BaseResource
{

  /**
   * Handles get all conversation topics
   */
  @Get
  public void handleGetAllConversations()
  {
    Map<String,String> params = getAttributes("Handle get conversations");
    Long tenantId = Tenants.getTenantId(params.get("tenantname"));
    TenantContext.get(getRequest()).checkTenantAccess(tenantId);
    
    buildResponse(65, 
        resp -> resp.setmJSArray(ConversationTopicManager.loadConversationTopics(tenantId)));
  }
}
