/*
 * Reads the clusters of one tenant whose deletionTime is zero, meaning not deleted, and returns
 * each row, converted by IDNameRowMapper, as one element of a JSON array.
 */
package com.renbelio.HFNReports;

import com.syratec.db.ODBCAccessFactory;
import com.syratec.db.exception.DatabaseConnectionUnavailableException;
import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;

import org.json.JSONArray;

final class Clusters
{
  private Clusters()
  {

  }

  /**
   * Returns a JSON array of clusters that exist for the tenantId
   */
  public static JSONArray getTenantsClusters(Long pTenantId) throws Exception
  {

    LoggerI log = Log4jImp.getInstance();

    log.debug("getTenantsClusters() From Database [%s]", pTenantId);
    JSONArray result = new JSONArray();
    try(ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(pTenantId))
    {
      odbcAccess.CreatePrepareStatement("SELECT clusters.id, clusters.name FROM clusters " + "where clusters.tenantId = ?" + " AND clusters.deletionTime = 0");
      odbcAccess.SetField(1, pTenantId);
      ResultSet r = odbcAccess.Select();
      while (r.next())
      {
        result.put(IDNameRowMapper.apply(r));
      }
    }
    catch (DatabaseConnectionUnavailableException e)
    {
      // The error is logged and result is returned as it stands, so it is empty if nothing was
      // added; other exceptions propagate to the caller.
      log.exception(e, e.getMessage());
    }

    return result;
  }
}
