package com.renbelio.adminconsole;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/***
 * This class serves as a container to attribute and its values of
 * the corresponding tenant.
 * Container may contain many values per attribute.
 * 
 *
 */

public class Attribute {
   private String id = null;
   private String name = null;
   /**
    * LinkedList keeps values in insertion order, which is the order toJSON emits them.
    */
   private List<AttributeValue> listofValues = null;
   
   public Attribute(String pid, String pname) {
       id = pid;
       name = pname;
       listofValues = new LinkedList<AttributeValue>();
   }
   
   public void addValue(AttributeValue pvalue) {
       // Null values are ignored.
       if(pvalue == null || listofValues == null) return;
       listofValues.add(pvalue);
   }
   
   public JSONObject toJSON() {
       JSONObject jsonobj = null;
       try {
           jsonobj = new JSONObject();
           jsonobj.put("id", id);
           jsonobj.put("name", name);
           JSONArray lvValues = new JSONArray();
           for(AttributeValue lvValue: listofValues) {
               lvValues.put( lvValue.toJSON() );
           }
           jsonobj.put("values", lvValues);
           return jsonobj;
       }catch(Exception err) {
           return null;
       }
   }
   
   public String getId() {
       return id;
   }
   
   public String getName() {
       return name;
   }
}
