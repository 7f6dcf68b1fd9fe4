/*
 * Handles a POST that renames one conversation topic. It resolves the tenant from the tenantname
 * attribute, checks the caller's access to it, then reads id and name from the posted form and
 * answers with that topic's refreshed JSON.
 */
package com.renbelio.adminconsole;

import com.renbelio.adminconsole.context.TenantContext;

import java.util.Map;

import org.restlet.representation.Representation;
import org.restlet.resource.Post;

public class ConversationCloudResource extends BaseResource
{
  /**
   * Handles updating conversation topic name
   */
  @Post
  public Representation handleUpdateConversation(Representation entity)
  {
    Map<String,String> params = getAttributes("Handle update conversation");
    Long tenantId = Tenants.getTenantId(params.get("tenantname"));
    TenantContext.get(getRequest()).checkTenantAccess(tenantId);
    
    Map<String,String> form = getPostParams(entity);
    // Long.parseLong throws on a missing or non-numeric id before any update runs.
    long id = Long.parseLong(form.get("id"));
    
    // A failed update sets status 42 and returns without attaching the topic array.
    return buildResponse(66, resp -> {
      if (!ConversationTopicManager.updateConversationTopic(tenantId, id, form.get("name"))) {
        resp.setStatus(42);
        return;
      }
      
      resp.setmJSArray(ConversationTopicManager.getConversationTopics(tenantId, id));
    });
  }
}
