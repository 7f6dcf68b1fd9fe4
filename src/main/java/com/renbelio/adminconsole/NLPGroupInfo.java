/*
 * Holds one tenant's named group as a mutable bean: a description, a string of campaign ids, the
 * objects that use the group, and a last-modified value. toJSON is the only method with logic. It
 * nests usedBy inside a related_objects list and leaves out the tenant id.
 */
package com.renbelio.adminconsole;

import javax.xml.bind.annotation.XmlRootElement;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlRootElement
public class NLPGroupInfo {

  private final static Logger LOGGER = LoggerFactory.getLogger(NLPGroupInfo.class);

  private String id;
  private Long tenantId;
  private String name;
  private String description;
  private String campaignIds;
  /**
   * The constructor and the setter assign the caller's JSONArray by reference, so later changes to
   * that array show up in this object.
   */
  private JSONArray usedBy;
  private Long lastModified;

  public NLPGroupInfo() {

  }

  public NLPGroupInfo(String id, Long tenantId, String name, String description, String campaignIds, JSONArray usedBy,
          Long lastModified) {
    this.id = id;
    this.tenantId = tenantId;
    this.name = name;
    this.description = description;
    this.campaignIds = campaignIds;
    this.usedBy = usedBy;
    this.lastModified = lastModified;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public Long getTenantId() {
    return tenantId;
  }

  public void setTenantId(Long tenantId) {
    this.tenantId = tenantId;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getCampaignIds() {
    return campaignIds;
  }

  public void setCampaignIds(String campaignIds) {
    this.campaignIds = campaignIds;
  }

  public JSONArray getUsedBy() {
    return usedBy;
  }

  public void setUsedBy(JSONArray usedBy) {
    this.usedBy = usedBy;
  }

  public Long getLastModified() {
    return lastModified;
  }

  public void setLastModified(Long lastModified) {
    this.lastModified = lastModified;
  }

  /**
   * related_objects is always a list holding exactly one entry, typed "files". If usedBy is
   * ["a","b"] the output is [{"type":"files","values":["a","b"]}]; if usedBy is null, org.json
   * drops the values key and leaves [{"type":"files"}]. Null id, name, description, campaign ids
   * or lastModified likewise drop their keys.
   */
  public JSONObject toJSON() {
    try {

      JSONObject jsonobj = new JSONObject();
      JSONObject related = new JSONObject();
      JSONArray relatedList = new JSONArray();
      jsonobj.put("id", this.id);
      jsonobj.put("name", this.name);
      jsonobj.put("description", this.description);
      jsonobj.put("campaign_ids", this.campaignIds);
      related.put("type", "files");
      related.put("values", this.usedBy);
      relatedList.put(related);
      jsonobj.put("related_objects", relatedList);
      jsonobj.put("last_modified", this.lastModified);

      return jsonobj;
    }
    catch(Exception e)
    {
      LOGGER.error("EXCEPTION: NLPGroupInfo.toJSON()", e);
      return null;
    }
  }
}
