/*
 * Produces per-value item counts for a tenant's source tag over a publish-date window, each
 * returned as AttributesData in a map. LoadCoxSourceTagDataNew collects item ids, attaches one
 * fixed attribute through Utilities, and counts items per value with calculateTotals.
 * LoadCoxSourceTagData gets the counts from one grouped SQL query. LoadSourceTagData splits
 * volumeReports rows into Spam and NoSpam. Every method opens and closes its own connection and
 * returns null on connection failure or a logged exception.
 */
package com.renbelio.HFNReports;

import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class AttributesManager {


	  
	/**
	 * Works in steps: select item ids in the window, load the fixed attribute for those items and
	 * the tenant's value names, merge them into the items, count items per value, then emit one
	 * entry per named value. It returns null when no items are found or the attribute load yields
	 * null.
	 */
	public  Map<String,AttributesData> LoadCoxSourceTagDataNew(  Long tenantId,JSONArray attributes, Long startTime,  Long endTime)
	{
		LoggerI lvLogger = Log4jImp.getInstance();
		lvLogger.debug("");
		String name = "coxSourceTag";
		try
		{
			Map<String,Item>  items = new HashMap<String,Item>();
		
			Map<String,AttributesData> lvMapOfData= new HashMap<String,AttributesData>();
		
		String lvQuery = "SELECT id"
                  +" FROM socialitems"
                  +" WHERE socialitems.tenantId = ? AND datePublished BETWEEN ? AND ? ";
		
		lvLogger.debug("AttributesManager::LoadCoxSourceTagDataNew query [%s]" , lvQuery);
		
		 ODBCAccess odbcAccess  = new ODBCAccess();
		 try
		 {
			 if( !odbcAccess.ConnectToContext(Reports.mODBCContext) )
				 {
				 return null;
				 }
		    
		    odbcAccess.CreatePrepareStatement(  lvQuery );
		      odbcAccess.SetField(1, tenantId );
		      odbcAccess.SetField(2, startTime );
		      odbcAccess.SetField(3, endTime );
		      ResultSet r =  odbcAccess.Select();
		      
		      while(  r.next() )
		      {
		    	  String itemId = r.getString("id");
		    	  // Items with a null id are skipped, so they are never looked up or counted.
		    	  if(itemId != null)
		    	  {
		    		  Item lvItem = new  Item();
		    		  lvItem.setId( itemId );
		    		  items.put(itemId, lvItem);
		    	  }
		      }
		 }
		 catch (  Exception e )
		    {
			  lvLogger.exception( e, "EXCEPTION:: AttributesManager::LoadTenantAttribute SELECT" );
		    }
		    finally
		    {
		      odbcAccess.Disconnect();
		    }
		//now get the attributes
		 lvLogger.debug("");
		 lvLogger.debug("1 - total items %s",items.size());
		 lvLogger.debug("");
		 
		 // Also reached when the id query failed, since its exception is caught and items stays
		 // empty.
		 if( items.size() == 0)
		 {
			 return null;
		 }
		 
		   // The same attribute id string goes to loadAttributesValuesFromId below, so value ids
		   // and value names refer to one attribute.
		   Map<String,Item> attrItems= Utilities.loadAttributesForCoxByItems(items,"bf83b068-d0a1-4d91-9332-4f2ef7710fde");
		
		 
		 if(attrItems == null)
		   {
			 return null;
		   }
		 Map<String,String> attValueNames = Utilities.loadAttributesValuesFromId(tenantId,"bf83b068-d0a1-4d91-9332-4f2ef7710fde");
		

		  //now add each item attribute to the specific item
		 lvLogger.debug("");
		 lvLogger.debug("2 - total attrItems %s",attrItems.size());
		 lvLogger.debug("");
		  items =  Utilities.loadItemsWithAttributes(items,attrItems,true);
		 
		  // Totals are computed over every item, including those whose value later has no name and
		  // is skipped.
		  Map<String,Integer> valueTotals = calculateTotals(items);
		  
		  
		for (  Map.Entry<String,Item> item : items.entrySet())
		 {	
			try
			{
				String attId = item.getValue().getAttrId();
				//get value name 
				String attValue = attValueNames.get(item.getValue().getAttrValue());
				// Value ids missing from attValueNames produce no entry.
				if(attValue != null)
				{
					AttributesData attributeVale = new AttributesData( name, attId, attValue,	valueTotals.get( item.getValue().getAttrValue()));
					// Keyed by value id. Items sharing a value overwrite each other with identical
					// data, leaving one entry per value.
					lvMapOfData.put(item.getValue().getAttrValue() ,attributeVale );
				}
			}
			catch(Exception e)
			{
				lvLogger.exception( e, "EXCEPTION:: exception creating new source tag" );
			}
		 }
		
		
		
		return lvMapOfData;
		}
		catch(Exception e)
		{
			
			lvLogger.exception( e, "EXCEPTION:: AttributesManager::LoadTenantAttribute" );
		}
		return null;
		
	}
	

	
	/**
	 * Counts items per attribute value; items a, a, b give {a: 2, b: 1}. A null value is counted
	 * under the null key, which HashMap allows.
	 */
	private Map<String,Integer> calculateTotals( Map<String,Item>  items)
	{
		Map<String,Integer> lvRes = new HashMap<String,Integer>();
		
		for (Map.Entry<String,Item> item : items.entrySet())
		{
			String value = item.getValue().getAttrValue();

			Integer total = lvRes.get(value);
			if(total == null)
			{
				total = 1;
			}
			else
			{
				total++;
			}
			lvRes.put(value, total);
		}
		
		
		return lvRes;
	}
	
	
	/**
	 * 
	 * This section is for tenants where the source tag is an attribute;
	 * we need to convert it to something similar to volume report. 
	 * 
	 */
	public  Map<String,AttributesData> LoadCoxSourceTagData(  Long tenantId, String name , Long startTime,  Long endTime)
	{
		LoggerI lvLogger = Log4jImp.getInstance();
		try
		{
		// name is bound as the attribute id filter and also stored as each result's name. Rows
		// with attValueId -1 are excluded, and the counts are grouped by value name.
		String lvQuery = "SELECT  count(1) AS Total , itemsAttributes.attributeValue AS attValueId,"
				       + " attributesvalues.attributevalue as valueName"
				       + " FROM socialitems LEFT JOIN itemsAttributes ON itemsAttributes.itemId = socialitems.id"
				       + " LEFT JOIN attributesvalues ON itemsAttributes.attributeValue = attributesvalues.attvalueId "
				       + " WHERE socialitems.tenantId = ?  "
				       +" AND datePublished BETWEEN ? AND ? "
				       + " AND  itemsAttributes.attributeId = ? "
				       + " AND attValueId != -1 " 
				       + " GROUP BY valueName ";
		
		lvLogger.debug("AttributesManager::LoadTenantAttribute [%s]" , lvQuery);
		
		 ODBCAccess odbcAccess  = new ODBCAccess();
		 try
		 {
			 if( !odbcAccess.ConnectToContext(Reports.mODBCContext) )
				 {
				 return null;
				 }
		    
		    odbcAccess.CreatePrepareStatement(  lvQuery );
		      odbcAccess.SetField(1, tenantId );
		      odbcAccess.SetField(2, startTime );
		      odbcAccess.SetField(3, endTime );
		      odbcAccess.SetField(4, name );
		      ResultSet r =  odbcAccess.Select();
		      
		      Map<String,AttributesData> lvMapOfData= new HashMap<String,AttributesData>();
		      
		      while(  r.next() )
		      {
		    	  AttributesData attributeVale = new AttributesData( name, r.getString("attValueId"),r.getString("valueName"), r.getInt("Total"));
		    	  // Keyed by value name, so two value ids sharing a name would leave only the last
		    	  // row read.
		    	  lvMapOfData.put(r.getString("valueName") ,attributeVale );
					
		      }
		      
		      // Returns an empty map when no rows match. The finally block still disconnects after
		      // this return.
		      return lvMapOfData;
		 
		 }
		 catch (  Exception e )
		    {
			  lvLogger.exception( e, "EXCEPTION:: AttributesManager::LoadTenantAttribute SELECT" );
		    }
		    finally
		    {
		      odbcAccess.Disconnect();
		    }

		}
		catch(Exception e)
		{
			
			lvLogger.exception( e, "EXCEPTION:: AttributesManager::LoadTenantAttribute" );
		}
		return null;
		
	}
	
	
	
	/**
	 * 
	 * This section is to pull from volume report ( for use with non custom source tag )
	 * 
	 */
	
	
		public  Map<String,AttributesData> LoadSourceTagData(  Long tenantId, Long startTime,  Long endTime)
		{
			LoggerI lvLogger = Log4jImp.getInstance();
			try
			{
			// A row counts as spam when manualSPAM is 1, or when manualSPAM is -1 and SPAMScore is
			// 1.
			String lvQuery = "SELECT count(1) as total, " 
					+ " sum( if( " 
					+ " (manualSPAM = 1  OR (manualSPAM = -1 AND SPAMScore = 1)) " 
					+ " ,1,0) )    as spam " 
					+ " FROM volumeReports  " 
					+ " WHERE tenantId = ? "
			       +" AND datePublished BETWEEN ? AND ? ";
			
			lvLogger.debug("AttributesManager::LoadTenantAttribute [%s]" , lvQuery);
			
			 ODBCAccess odbcAccess  = new ODBCAccess();
			 try
			 {
				 if( !odbcAccess.ConnectToContext(Reports.mODBCContext) )
					 {
					 return null;
					 }
			    
			    odbcAccess.CreatePrepareStatement(  lvQuery );
			      odbcAccess.SetField(1, tenantId );
			      odbcAccess.SetField(2, startTime );
			      odbcAccess.SetField(3, endTime );
			      ResultSet r =  odbcAccess.Select();
			      
			      Map<String,AttributesData> lvMapOfData= new HashMap<String,AttributesData>();
			      int total = 0;
			      int spam  = 0 ;
			      // The aggregate yields at most one row. If none is read, both counts stay 0.
			      if(  r.next() )
			      {
			    	  total =  r.getInt("total");
			    	  spam  = r.getInt("spam");
			      }
			      
			      
			      /*
			       * NoSpam
			       */

			      AttributesData attributeVale = new AttributesData( "NoSpam", "NoSpam","NoSpam", (total - spam));
					// NoSpam is total minus spam, so 10 rows with 3 spam give NoSpam 7 and Spam 3.
					lvMapOfData.put("NoSpam" ,attributeVale );
					attributeVale = new AttributesData( "Spam", "Spam","Spam", spam);
					lvMapOfData.put("Spam" ,attributeVale );
			      
			      // On success the map always holds exactly the two keys NoSpam and Spam.
			      return lvMapOfData;
			 
			 }
			 catch (  Exception e )
			    {
				  lvLogger.exception( e, "EXCEPTION:: AttributesManager::LoadTenantAttribute SELECT" );
			    }
			    finally
			    {
			      odbcAccess.Disconnect();
			    }

			}
			catch(Exception e)
			{
				
				lvLogger.exception( e, "EXCEPTION:: AttributesManager::LoadTenantAttribute" );
			}
			// Reached only after a caught exception, so callers see null rather than a map of
			// zeros.
			return null;
			
		}
		
		
	
}
