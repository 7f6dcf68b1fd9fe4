/*
 * Builds chart-style JSON totals for a tenant from its customer database. Each method counts rows
 * in one table within a ctime window, grouped by a label column and ordered by count descending.
 * Each group becomes a RulesData entry whose id is "<label> ----- Total: <n>", cut to 150
 * characters, and whose value is the count. SQL and runtime errors are logged, and the array built
 * so far is returned.
 */
package com.renbelio.HFNReports;

import com.syratec.db.ODBCAccessFactory;
import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.json.JSONArray;

public class RulesManager {

/**
 * tenantId and profileId must be non-null, because both are turned into strings before the try
 * block.
 */
public JSONArray getNBATotals(Long tenantId,Long profileId,Long startPeriod,Long endPeriod){
	
	JSONArray lvArray = new JSONArray();
	LoggerI log = Log4jImp.getInstance();
	log.debug("tenantId[%s]:  getNBATotals   For Profile[%s] ", new Object[] { tenantId.toString(),profileId.toString() });	  
	String lvParamProfile = "" ;
	String lvQuery="";
	try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId))
    {
     lvParamProfile = " AND ";
     	// A profileId of -1 means every profile. Binding -1 to "profileId > ?" matches every
     	// profile id of 0 or above.
     	if (profileId.longValue() == -1) {
     		lvParamProfile = lvParamProfile + " profileId > ?";
     	}
     	else {
     		lvParamProfile = lvParamProfile + " profileId = ?";
     	}
     		
     	// BETWEEN includes both startPeriod and endPeriod.
     	lvQuery  =  " SELECT count(1) as total ,guvnor FROM agentnextaction  WHERE tenantId = ? " + lvParamProfile + " AND ctime BETWEEN ? AND ? group by guvnor order by total desc";
        odbcAccess.CreatePrepareStatement(lvQuery);
        // The bind order must follow the placeholders: tenant, profile, then the start and end of
        // the period.
        odbcAccess.SetField(1, tenantId); 
        odbcAccess.SetField(2, profileId);
        odbcAccess.SetField(3, startPeriod);
        odbcAccess.SetField(4, endPeriod);
        
        
        log.debug("tenantId[%s]:  getNBATotals - query [%s] [%s] [%s]", new Object[] { tenantId.toString(),lvQuery,startPeriod.toString(),endPeriod.toString()}); 	
        
        ResultSet r= odbcAccess.Select();
        
        int lvLen = 0;
        while (r.next())
        {
             
         	RulesData lvData = new RulesData();
        	
         	// For example, a guvnor "R1" with 12 rows gives "R1 ----- Total: 12". Only labels over
         	// 150 characters are cut, to their first 150.
         	String lvLabel = r.getString("guvnor") + " ----- Total: " + r.getInt("total");
        	
         	lvLen = lvLabel.length();
        	if (lvLen > 150) lvData.setId(lvLabel.substring(0,150));
        	else lvData.setId(lvLabel);
        	  
        	lvData.setValue(r.getInt("total"));
        	
        	 lvArray.put(lvData.toJSON());
        	 
        } 
    } catch (RuntimeException | SQLException ex){
    	// Rows added before the error stay in the returned array.
    	log.exception(ex, "tenantId[%s]:  getNBATotals - EXCEPTION ", new Object[] { tenantId.toString()}); 	
      }
	
	return lvArray;
}

/**
 * Works like getNBATotals, but reads automatedrules and groups by postTag.
 */
public JSONArray getRulesTotals(Long tenantId,Long profileId,Long startPeriod,Long endPeriod){
	
	JSONArray lvArray = new JSONArray();
	LoggerI log = Log4jImp.getInstance();
	log.debug("tenantId[%s]:  getRulesTotals   For Profile[%s] ", new Object[] { tenantId.toString(),profileId.toString() });	  
	String lvParamProfile = "" ;
	String lvQuery="";
	try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId))
    {
     lvParamProfile = " AND ";
     	if (profileId.longValue() == -1) {
     		lvParamProfile = lvParamProfile + " profileId > ?";
     	}
     	else {
     		lvParamProfile = lvParamProfile + " profileId = ?";
     	}
     		
     	// The same -1 profile rule and inclusive ctime window apply here.
     	lvQuery  =  " SELECT count(1) as total ,postTag FROM automatedrules  WHERE tenantId = ? " + lvParamProfile + " AND ctime BETWEEN ? AND ? group by postTag order by total desc";
        odbcAccess.CreatePrepareStatement(lvQuery);
        odbcAccess.SetField(1, tenantId); 
        odbcAccess.SetField(2, profileId);
        odbcAccess.SetField(3, startPeriod);
        odbcAccess.SetField(4, endPeriod);
        
        
        log.debug("tenantId[%s]:  getRulesTotals - query [%s] [%s] [%s]", new Object[] { tenantId.toString(),lvQuery,startPeriod.toString(),endPeriod.toString()}); 	
        
        ResultSet r= odbcAccess.Select();
         int lvLen = 0;
        while (r.next())
        {
             
         	RulesData lvData = new RulesData();
        	
         	String lvLabel = r.getString("postTag") + " ----- Total: " + r.getInt("total");
        	
         	lvLen = lvLabel.length();
        	if (lvLen > 150) lvData.setId(lvLabel.substring(0,150));
        	else lvData.setId(lvLabel);
        	  
        	lvData.setValue(r.getInt("total"));
        	
        	 lvArray.put(lvData.toJSON());
        	 
        } 
    } catch (RuntimeException | SQLException ex){
    	log.exception(ex, "tenantId[%s]:  getRulesTotals - EXCEPTION ", new Object[] { tenantId.toString()}); 	
      }
	
	return lvArray;
}

}
