/*
 * Holds one note as a map of string fields tagged objtype "note". Fields are written with
 * putField, which skips a null name or value, and read with getField; fieldsNames lists the
 * expected keys.
 */
package com.minonix.authorManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SOLRNote {
	Map<String, String> mapOfFields = new ConcurrentHashMap<>();

	enum fieldsNames { id, creation_time, modification_time, note, social_item_id, author_id, name, agent_id, author }
	
	public SOLRNote()  {
		mapOfFields.put("objtype", "note");
	}
	
	public String getField(String fieldName) {
		return mapOfFields.get(fieldName);
	}	

	public void putField(String fieldName, String fieldValue) {
		if(fieldName==null || fieldValue==null) return;
		mapOfFields.put(fieldName, fieldValue);
	}	
	
	/**
	 * gets field map
	 */
	public Map<String,String> getMapOfFields() {
		// Returns the live map itself, so edits made through it change this note.
		return mapOfFields;
	}

	/**
	 * @param mapOfFields the mapOfFields to set
	 */
	public void setMapOfFields(Map<String,String>mapOfFields) {
		this.mapOfFields = mapOfFields;
	}

}
