/*
 * Static data-access methods that read and change a tenant's attributes, their values and the
 * links between profiles and attributes. Each call opens its own connection through
 * ODBCAccessFactory for the given tenant, prepares a statement, binds parameters by position and
 * runs Select or InsertUpdate. getAttributes groups joined rows into Attribute objects and turns
 * them into JSON. saveAttribute and updateAttribute build the Attribute they return from the
 * values they insert. Any exception is logged and turned into a null or false result, so callers
 * never see the exception itself.
 */
package com.renbelio.adminconsole;

import com.syratec.db.ODBCAccessFactory;
import com.syratec.foundation.model.IdGenerator;
import com.renbelio.adminconsole.utils.QueryHelper;
import com.re.common.ODBCAccess;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * This is DAO class for Objects of Attribute type
 * 
 */
public class AttributeManager {
	/**
	 * One logger is shared by all the static methods, and it records both debug traces and caught
	 * exceptions.
	 */
	private static final Logger LOGGER =  LoggerFactory.getLogger(AttributeManager.class);	
	
	/**
	 * Constructor
	 */
	public AttributeManager() {}
	
	/***
	 * This method returns all the attributes of the tenant
	 * @param tenantId
	 * @return return attributes  
	 */
	public static JSONArray getAttributes(Long tenantId) {
		LOGGER.debug("tenantId[{}]", tenantId);
        // Try-with-resources closes the tenant connection on every exit path, including the return
        // inside the block and any exception.
        try(ODBCAccess odbcAccess=ODBCAccessFactory.createSccCustomer(tenantId);) {
            // LEFT JOIN keeps attributes with no values; such a row has a value id and text that
            // are both null.
            odbcAccess.CreatePrepareStatement("SELECT attributes.attId,attributes.name,attributesvalues.attvalueId as attvalueId, attributesvalues.attributevalue FROM attributes "+ 
                    " LEFT JOIN attributesvalues ON attributes.attId = attributesvalues.attId  "+  
                    " WHERE attributes.tenantId = ?");
            
            // SetField indexes start at 1 and follow the order of the ? markers in the prepared
            // SQL.
            odbcAccess.SetField(1, tenantId);
            ResultSet r = odbcAccess.Select();
            // The join returns one row per value, so rows are grouped by attId. For example,
            // attribute A with values x and y gives two rows: the first row creates A and the
            // second reuses it, so A appears once with two values.
            Map<String, Attribute> lvMapOfAttributes = new HashMap<String, Attribute>();
            while (r.next()) {
                Attribute lvAttribute = lvMapOfAttributes.get( r.getString("attId"));
                if( lvAttribute == null) {
                    lvAttribute = new Attribute(r.getString("attId"),r.getString("name"));
                    lvMapOfAttributes.put(lvAttribute.getId(), lvAttribute);
                }    
                // For an attribute with no values the value id is null and no value is added.
                if (r.getString("attvalueId") != null) {
                    AttributeValue lvAttributeValue = new AttributeValue (r.getString("attvalueId"), r.getString("attributevalue"));
                    lvAttribute.addValue(lvAttributeValue);
                }
            }

            // The result follows HashMap iteration order, so attributes are not in query order.
            JSONArray listOfAllAttributeJSON = new JSONArray();
 
            for(Map.Entry<String, Attribute> attr : lvMapOfAttributes.entrySet() ) {                
                    listOfAllAttributeJSON.put(attr.getValue().toJSON());
            }
            return listOfAllAttributeJSON;           
        } catch (Exception e) {
            // The error path returns null rather than an empty array, so a caller can tell a
            // failure apart from a tenant with no attributes.
            LOGGER.error("EXCEPTION: getAttributes", e);
        }
        return null ;
	}

    /***
     * Update one attribute with values and return it.
     * @param tenantId
     * @param attributeJSON
     * @return
     */
    public static Attribute updateAttribute(Long tenantId, JSONObject attributeJSON) {
        LOGGER.debug("Tenants::updateAttribute");
   	
        // A null JSON returns before any connection is opened.
        if(attributeJSON == null) return null;
        try(ODBCAccess odbcAccess=ODBCAccessFactory.createSccCustomer(tenantId);) {
            // org.json getString throws when the key is missing, so a request without "id" or
            // "name" ends in the catch and returns null before any SQL runs.
            String attributeId = attributeJSON.getString("id");
            String name = attributeJSON.getString("name");
            odbcAccess.CreatePrepareStatement("UPDATE attributes set name = ? "+
                                              "WHERE attId = ? AND tenantId = ? ");
            odbcAccess.SetField(1, name);
            odbcAccess.SetField(2, attributeId);
            odbcAccess.SetField(3, tenantId);
            odbcAccess.InsertUpdate(); 

            // Values are replaced as a whole, not compared one by one. An attribute holding x and
            // y that is updated with values [y, z] ends with y and z, and both get new ids.
            odbcAccess.CreatePrepareStatement("DELETE FROM  attributesvalues "+
                                              "WHERE attId = ? AND tenantId = ? ");
            odbcAccess.SetField(1, attributeId);
            odbcAccess.SetField(2, tenantId);
            odbcAccess.InsertUpdate(); 

            Attribute attribute = new Attribute(attributeId, name);

            // If "values" is missing, getJSONArray throws only after the name update and the value
            // delete have already run.
            JSONArray listOfAttributes = attributeJSON.getJSONArray("values");
            for(int i=0; i< listOfAttributes.length(); i++) {

                JSONObject attributeValueJSON = listOfAttributes.getJSONObject(i);

                // Every inserted value gets a fresh id from IdGenerator, and any id sent in the
                // JSON is ignored.
                AttributeValue attValue = new AttributeValue(IdGenerator.generate(), attributeValueJSON.getString("attributeValue"));
                // The statement is prepared again on each pass, so all four fields are bound again
                // for each value.
                odbcAccess.CreatePrepareStatement("INSERT INTO attributesvalues (tenantId,attId,attvalueId,attributeValue) VALUES (?,?,?,?)");
                odbcAccess.SetField(1, tenantId);
                odbcAccess.SetField(2, attributeId);
                odbcAccess.SetField(3, attValue.getId());
                odbcAccess.SetField(4, attValue.getAttributeValue());
                odbcAccess.InsertUpdate(); 

                // The returned Attribute is built from what was inserted, not read back from the
                // database.
                attribute.addValue(attValue );
            }

            return attribute;
        } catch (Exception e) {
            LOGGER.error("EXCEPTION: updateAttribute", e);
        }
        return null;
    }
    
    /***
     * Delete attribute and its values from corresponding tenant
     * @param tenantId
     * @param attributeId
     * @return
     */
    public static boolean deleteAttribute(Long tenantId, String attributeId) {
        LOGGER.debug("Tenants::deleteAttribute");
        try(ODBCAccess odbcAccess=ODBCAccessFactory.createSccCustomer(tenantId);) {
            // The result of InsertUpdate is not checked, so true means only that no exception
            // occurred, even when no row matched the id and tenant.
            odbcAccess.CreatePrepareStatement("DELETE FROM  attributes WHERE attId = ? AND tenantId = ? ");
            odbcAccess.SetField(1, attributeId);
            odbcAccess.SetField(2, tenantId);
            odbcAccess.InsertUpdate(); 

            odbcAccess.CreatePrepareStatement("DELETE FROM  attributesvalues WHERE attId = ? AND tenantId = ? ");
            odbcAccess.SetField(1, attributeId);
            odbcAccess.SetField(2, tenantId);
            odbcAccess.InsertUpdate(); 

            return true;
        } catch (Exception e) {
            LOGGER.error("EXCEPTION: deleteAttribute", e);
        }
        return false;
    }

    /***
     * Creates and saves  new attribute with its values. 
     * @param tenantId
     * @param attributeJSON
     * @return returns this new attribute
     */
    public static Attribute saveAttribute(Long tenantId, JSONObject attributeJSON) {
        LOGGER.debug("Tenants::saveAttributes");
        if(attributeJSON == null) return null;
        try(ODBCAccess odbcAccess=ODBCAccessFactory.createSccCustomer(tenantId);) {
            // The attribute id is always generated here, and any "id" in the JSON is not read.
            String attributeId = IdGenerator.generate();
            String name = attributeJSON.getString("name");
            odbcAccess.CreatePrepareStatement("INSERT INTO attributes(attId,tenantId,name)  VALUES (?,?,?)");
            odbcAccess.SetField(1, attributeId);
            odbcAccess.SetField(2, tenantId);
            odbcAccess.SetField(3, name);
            // The attribute row is written before "values" is read, so a missing or malformed
            // values array returns null after this row already exists.
            odbcAccess.InsertUpdate();
            LOGGER.debug("Tenants::saveAttributes SAVED attribute [{}] ", name);
            Attribute attribute = new Attribute(attributeId, name);

            JSONArray listOfAttributes = attributeJSON.getJSONArray("values");

            for(int i=0; i< listOfAttributes.length(); i++) {

                JSONObject attributeValue = listOfAttributes.getJSONObject(i);
                AttributeValue attValue = new AttributeValue(IdGenerator.generate(), attributeValue.getString("attributeValue"));
                // The column order differs from the insert in updateAttribute, but the SetField
                // positions below match this column list.
                odbcAccess.CreatePrepareStatement("INSERT INTO attributesvalues (attvalueId,tenantId,attId,attributeValue) VALUES (?,?,?,?)");
                odbcAccess.SetField(1, attValue.getId());
                odbcAccess.SetField(2, tenantId);
                odbcAccess.SetField(3, attributeId);
                odbcAccess.SetField(4, attValue.getAttributeValue());
                odbcAccess.InsertUpdate(); 

                attribute.addValue(attValue );
            }

            return attribute;

        } catch (Exception e) {
            LOGGER.error("EXCEPTION: saveAttributes", e);
        }
        return null;
    }

    /***
     * This returns the list of the attributes for 
     * the corresponding profile
     * @param tenantId
     * @param profileId
     * @return
     */
    public static JSONArray getProfilesAttributes(Long tenantId, Long profileId) {
        // Only attribute ids are returned, as strings, without names or values.
        try(ODBCAccess odbcAccess=ODBCAccessFactory.createSccCustomer(tenantId);) {
            odbcAccess.CreatePrepareStatement("SELECT attributeId FROM profilesattributes WHERE tenantId = ? and profileId = ?");
            odbcAccess.SetField(1, tenantId);
            odbcAccess.SetField(2, profileId);
            ResultSet r = odbcAccess.Select();
            JSONArray listOfAllAttributeJSON = new JSONArray();
            while (r.next()) {
                listOfAllAttributeJSON.put(r.getString("attributeId"));
            }
            return listOfAllAttributeJSON;
        } catch (Exception e) {
            LOGGER.error("EXCEPTION: getProfilesAttributes", e);
        }
        return null ;
    }

    /**
     * This method results Map which contains
     * the following
     * <key,value>, where:
     *     key - is profile Id
     *     value -  is the array of profiles attributes  
     * @param tenantId
     * @return
     */
    public static Map<Long, JSONArray> getTenantProfilesAttributes(Long tenantId) {
        // QueryHelper runs the query with the tenant id as its parameter and uses profileId as the
        // key column; the lambda turns each row into its attributeId string.
        return QueryHelper.getRelatedObjectsMap(
            "SELECT profileId, attributeId FROM profilesattributes WHERE tenantId = ?",
            "profileId",
            tenantId,
            r -> r.getString("attributeId")
        );
    }

}
