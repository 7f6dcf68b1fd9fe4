/*
 * Static data access for detected conversation topics in the detectedclusters table. Each call
 * opens a tenant-specific connection from ODBCAccessFactory and closes it through
 * try-with-resources. Rows become JSON by building a ConversationCloud from the id, cluster name
 * and top phrases. The read methods log errors and return whatever array they built, so callers
 * get an empty or partial array rather than an exception; the update reports failure as false.
 */
package com.renbelio.adminconsole;

import com.syratec.db.ODBCAccessFactory;
import com.re.common.ODBCAccess;

import java.sql.ResultSet;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConversationTopicManager
{
  private static final Logger LOGGER = LoggerFactory.getLogger(ConversationTopicManager.class);

  public static boolean updateConversationTopic(Long tenantId, long topicId, String name)
  {
    LOGGER.debug("updateConversationTopic tenantId[{}] topicId[{}] name[{}]", tenantId, topicId, name);
    
    try (ODBCAccess db = ODBCAccessFactory.createSccCustomer(tenantId)) {
      int rowsUpdated;
      // Matching on both tenantId and id means a topic id from another tenant updates no row, so
      // the method returns false.
      final String SQL = "UPDATE detectedclusters set clusterName = ? WHERE tenantId = ? AND id = ?";
      db.CreatePrepareStatement(SQL);
      db.SetField(1, name);
      db.SetField(2, tenantId);
      db.SetField(3, topicId);
      rowsUpdated = db.InsertUpdate();

      return rowsUpdated >= 1;
      
    } catch (Exception ex) {
      LOGGER.error("EXCEPTION select", tenantId, ex);
      return false;
    }
  }

  public static JSONArray loadConversationTopics(Long tenantId)
  {
    JSONArray mapOfClusters = new JSONArray();
    
    try (ODBCAccess db = ODBCAccessFactory.createSccCustomer(tenantId)) {
      // At most 100 rows come back, newest topicDate first.
      final String SQL = "SELECT id,topPhrases,clusterName,topicDate FROM detectedclusters WHERE tenantId = ? order by topicDate DESC limit 100 ";
      db.CreatePrepareStatement(SQL);
      db.SetField(1, tenantId);
      ResultSet rs = db.Select();
      
      ConversationCloud cc = null;
      while (rs.next()) {
        // Each row gets a fresh ConversationCloud whose phrase cloud is built from the topPhrases
        // column.
        cc = new ConversationCloud();
        cc.setTenantId(tenantId);
        cc.setId(rs.getLong("id"));
        cc.setName(rs.getString("clusterName"));
        cc.createCloud(rs.getString("topPhrases"));
        mapOfClusters.put(cc.toJSON());
      }
      
    } catch (Exception ex) {
      LOGGER.error("LoadConversationTopics[{}]: - EXCEPTION select", tenantId, ex);
    }

    LOGGER.debug("Loaded {} conversation topics for tenant[{}]", mapOfClusters.length(), tenantId);
    return mapOfClusters;
  }

  public static JSONArray getConversationTopics(Long tenantId, Long id)
  {
    JSONArray mapOfClusters = new JSONArray();
    
    try (ODBCAccess db = ODBCAccessFactory.createSccCustomer(tenantId)) {
      final String SQL = "SELECT id,topPhrases,clusterName FROM detectedclusters WHERE tenantId = ? AND id = ?";
      db.CreatePrepareStatement(SQL);
      db.SetField(1, tenantId);
      db.SetField(2, id);
      ResultSet rs = db.Select();

      ConversationCloud cc = null;
      // Only the first row is read; when no topic matches the tenant and id, the array stays
      // empty.
      if (rs.next()) {
        cc = new ConversationCloud();
        cc.setId(rs.getLong("id"));
        cc.setName(rs.getString("clusterName"));
        cc.createCloud(rs.getString("topPhrases"));
        mapOfClusters.put(cc.toJSON());
      }

    } catch (Exception ex) {
      LOGGER.error("Error loading topic id[{}] for tenant[{}] ", id, tenantId, ex);
    }

    if (mapOfClusters.length() > 0) {
      LOGGER.debug("Loaded conversation topic id[{}] for tenant[{}]", id, tenantId);
    }

    return mapOfClusters;
  }
}
