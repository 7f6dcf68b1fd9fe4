/*
 * Loads a tenant's attributes together with their values in one joined query and returns them as a
 * JSON array. Rows are grouped by attribute id in a map. An attribute that appears on several
 * rows, one per value, therefore becomes a single Attribute holding all of its values.
 */
package com.renbelio.HFNReports;

import com.syratec.db.ODBCAccessFactory;
import com.syratec.db.exception.DatabaseConnectionUnavailableException;
import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

final class AttributeManager
{
  private AttributeManager()
  {
  }

  public static JSONArray getAttributes(Long pTenantId) throws Exception
  {
    LoggerI log = Log4jImp.getInstance();
    log.debug("Tenants::getAttributes");
    try(ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(pTenantId))
    {
      odbcAccess.CreatePrepareStatement("SELECT attributes.attId,attributes.name,attributesvalues.attvalueId as attvalueId, attributesvalues.attributevalue FROM attributes "
          + " LEFT JOIN attributesvalues ON attributes.attId = attributesvalues.attId " + "  WHERE attributes.tenantId = ?");

      odbcAccess.SetField(1, pTenantId);

      ResultSet r = odbcAccess.Select();

      // Keyed by attId; because it is a HashMap, the attributes in the returned JSON array come
      // out in no defined order.
      Map<String, Attribute> lvMapOfAttributes = new HashMap<String, Attribute>();

      while (r.next())
      {

        // Reuses the Attribute made on an earlier row: for rows (a1, v1) and (a1, v2), the second
        // row finds a1 here and only adds v2 to it.
        Attribute lvAttribute = lvMapOfAttributes.get(r.getString("attId"));

        if (lvAttribute == null)
        {
          lvAttribute = new Attribute(r.getString("attId"), r.getString("name"));
          lvMapOfAttributes.put(lvAttribute.getId(), lvAttribute);
        }

        // An attribute with no values has a null attvalueId, and no value is added for it.
        if (r.getString("attvalueId") != null)
        {
          AttributeValue lvAttributeValue = new AttributeValue(r.getString("attvalueId"), r.getString("attributevalue"));

          lvAttribute.addValue(lvAttributeValue);
        }
      }

      JSONArray listOfAllAttributeJSON = new JSONArray();

      for (Map.Entry<String, Attribute> attr : lvMapOfAttributes.entrySet())
      {
        listOfAllAttributeJSON.put(attr.getValue().toJSON());
      }

      return listOfAllAttributeJSON;

    }
    catch (DatabaseConnectionUnavailableException e)
    {
      // Only a missing database connection is caught here, and the caller then receives null; any
      // other exception propagates out of the method.
      log.exception(e, "Exception in get Attributes");
      return null;
    }

  }
}
