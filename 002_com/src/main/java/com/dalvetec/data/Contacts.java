/*
 * Holds the state gathered while contacts are synchronised: field definitions keyed by type, the
 * SCC field id-to-name map, contacts being built, existing contacts with their stored Solr
 * documents, deleted ids, and the VCC-to-SCC author id map. A contact must be registered with
 * addContact before addContactInfo, addAccountToContact or addNoteToContact take effect; calls for
 * unregistered ids are dropped quietly. checkFields compares the field definitions against the SCC
 * map and registers the first mismatch it finds. clearMaps empties the contact-related maps but
 * keeps the field definitions and the SCC field map.
 */
package com.dalvetec.data;

import com.syratec.sync.data.VccCrmContact;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.solr.common.SolrDocument;

class Contacts {
	private ConcurrentMap<Long, FieldData> mapOfContactFields = new ConcurrentHashMap<Long, FieldData>();
	private ConcurrentMap<Long, FieldData> mapOfContactNumbers = new ConcurrentHashMap<Long, FieldData>();
	/**
	 * Field id to name on the SCC side; setMapOfSccFields can replace it with the caller's own
	 * map, after which addSccField writes into that map.
	 */
	private ConcurrentMap<Long, String> mapOfSccFields = new ConcurrentHashMap<Long, String>();
	private ConcurrentMap<Long, ContactInfo> mapOfContacts = new ConcurrentHashMap<Long, ContactInfo>();
	/**
	 * Contacts registered here are not found by checkContact, so field, account and note calls
	 * ignore them.
	 */
	private ConcurrentMap<Long, ContactInfo> mapOfExistingContacts = new ConcurrentHashMap<Long, ContactInfo>();
	private ConcurrentMap<Long, Long> mapOfDeletedContacts = new ConcurrentHashMap<Long, Long>();
	private ConcurrentMap<Long, String> mapOfSccAuthorId = new ConcurrentHashMap<Long, String>();

	private static final Logger LOGGER = LogManager.getLogger(Contacts.class);
	/**
	 * A later call for the same VCC id replaces the SCC id.
	 */
	void addSccContactId(long vccContactId, String sccContactId) {
		this.mapOfSccAuthorId.put(vccContactId, sccContactId);
	}

	private void addSccField(long id, String name) {
		this.mapOfSccFields.put(id, name);
	}
	void addCustomField(long type, String name, String id) {
		// Types of zero or below and empty names are ignored; definitions are keyed by type, so a
		// second call with the same type replaces the first.
		if (type <= 0 || name == null || name.isEmpty())
			return;
		FieldData lvFieldData = new FieldData(String.valueOf(type), name,
				id);
		mapOfContactFields.put(type, lvFieldData);
	}
	void addContactNumber(long type, String name, String id) {
		if (type <= 0 || name == null || name.isEmpty())
			return;
		FieldData lvFieldData = new FieldData(String.valueOf(type), name,
				id);
		mapOfContactNumbers.put(type, lvFieldData);
	}
	
	void addContact(VccCrmContact vccContact) {
	    // Ids of zero or below are skipped; registering an id again replaces its ContactInfo and
	    // discards the fields, accounts and notes already gathered for it.
	    if (vccContact.getContactId() > 0) {
	    	ContactInfo ci = new ContactInfo(vccContact.getContactId(),
					vccContact.getCreatedTime(),vccContact.getModifiedTime());
	        mapOfContacts.put(vccContact.getContactId(), ci);
	    }
	}

	private boolean checkContact(long contactId) {
		try {
			return this.mapOfContacts.containsKey(contactId);
		} catch (Exception e) {
	
			return false;
		}
	}

	void addExistingContact(VccCrmContact vccContact, SolrDocument contactObj) {
	    if (vccContact.getContactId() > 0) {
	    	ContactInfo ci = new ContactInfo(vccContact.getContactId(), vccContact.getCreatedTime(),vccContact.getModifiedTime());
	    	ci.setExistingSolrDoc(contactObj);
	        mapOfExistingContacts.put(vccContact.getContactId(), ci);
	    }
	}

	public ConcurrentMap<Long, ContactInfo> getExistingContacts() {
		return mapOfExistingContacts;
	}

	void addContactInfo(long contactId, String fieldType, String fieldName, String fieldValue,
			String fieldId) {
		if (!this.checkContact(contactId)) {
			return;
		}
		if (fieldValue == null || fieldValue.isEmpty()) {
			return;
		}

		ContactInfo lvContactInfo = mapOfContacts.get(contactId);
		lvContactInfo.addInfoToContact(fieldType, fieldName, fieldValue, fieldId);
	}

	void addAccountToContact(long contactId, AuthorAccount account) {
		if (!this.checkContact(contactId)) {
			return;
		}
		if (account == null) {
			return;
		}

		ContactInfo lvContactInfo = mapOfContacts.get(contactId);
		lvContactInfo.addAccount(account);
	}

	void addNoteToContact(long contactId, Note note) {
		if (!this.checkContact(contactId)) {
			return;
		}

		if (note == null) {
			return;
		}
		ContactInfo lvContactInfo = mapOfContacts.get(contactId);
		lvContactInfo.addNote(note);
	}

	FieldData getCustomField(long fieldType) {
		FieldData lvRes = this.mapOfContactFields.get(fieldType);
		if (lvRes == null)
			return null;
		return lvRes;
	}
	
	FieldData getNumberField(long fieldType) {
		FieldData lvRes = this.mapOfContactNumbers.get(fieldType);
		if (lvRes == null)
			return null;
		return lvRes;
	}

	public ConcurrentMap<Long, ContactInfo> getMapOfContacts() {
		return mapOfContacts;
	}
	public ConcurrentMap<Long, String> getMapOfSccContacts(){
		return this.mapOfSccAuthorId;
	}
	/**
	 * Empties only the contacts under construction; existing and deleted contacts stay.
	 */
	void clearMapOfContacts() {
		mapOfContacts.clear();		
	}
	public ConcurrentMap<Long, ContactInfo> getMapOfExistingContacts() {
		return mapOfExistingContacts;
	}
	
	void addDeletedContact(long contactId) {
	    // The value repeats the key, so the map serves as a set of ids.
	    this.mapOfDeletedContacts.put(contactId, contactId);
	}

	public ConcurrentMap<Long, Long> getMapOfDeletedContacts() {
		return this.mapOfDeletedContacts;
	}

	private boolean checkField(String id, String name) {
		
		// Long.parseLong throws NumberFormatException for a null or non-numeric id, which reaches
		// the catch in checkFields; a field matches only when the SCC map has its id with the same
		// name ignoring case, so id "12" with "City" matches "city".
		String field = mapOfSccFields.get(Long.parseLong(id));
		if (field == null) return false;
		if (!(field.equalsIgnoreCase(name))) return false;

		return true;
	}
	
	/**
	 * Returns true when the SCC map is null or empty, or on the first definition whose id and name
	 * it lacks; custom fields are checked before number fields, and each call adds at most one
	 * mismatch. Returns false when all match or when parsing an id throws.
	 */
	boolean checkFields() {
		
		if (mapOfSccFields == null || mapOfSccFields.isEmpty()) {
			LOGGER.debug("mapOfSccFields is empty");
			return true;
		}
		try {
			Map.Entry<Long, FieldData> entry = null;
			String fieldId = null;
			String fieldName = null;
			FieldData field = null;
			
			for (Iterator<Map.Entry<Long, FieldData>> iterator = mapOfContactFields
					.entrySet().iterator(); iterator.hasNext();) {
				entry = iterator.next();
				field = entry.getValue();
				fieldName = field.getFieldName();
				fieldId = field.getFieldId();
				if (!checkField(fieldId, fieldName)) {
					addSccField(Long.parseLong(fieldId), fieldName);
					return true;
				}
			}
			for (Iterator<Map.Entry<Long, FieldData>> iterator = mapOfContactNumbers
					.entrySet().iterator(); iterator.hasNext();) {
				entry = iterator.next();
				field = entry.getValue();
				fieldName = field.getFieldName();
				fieldId = field.getFieldId();
				if (!checkField(fieldId, fieldName)) {
					addSccField(Long.parseLong(fieldId), fieldName);
					return true;
				}
			}

		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
		LOGGER.debug("return FALSE");
		return false;
	}
	
	/**
	 * Merges both definition maps as id to name; a number field sharing an id with a custom field
	 * overwrites it because it is put second. A null id or name makes put throw
	 * NullPointerException, since ConcurrentHashMap rejects nulls.
	 */
	public ConcurrentHashMap<String, String> getMapOfCustomFields() {

		ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();
		for (Map.Entry<Long, FieldData> entry : mapOfContactFields.entrySet()) {
			String id = entry.getValue().getFieldId();
			String name = entry.getValue().getFieldName();
			map.put(id, name);
		}
		for (Map.Entry<Long, FieldData> entry : mapOfContactNumbers.entrySet()) {
			String id = entry.getValue().getFieldId();
			String name = entry.getValue().getFieldName();
			map.put(id, name);
		}
		return map;
	}

	/**
	 * The same merge keyed the other way, name to id, so when two definitions share a name, only
	 * the number field's id is kept.
	 */
	public ConcurrentHashMap<String, String> getMapOfCustomFieldsForSCC() {

		ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();
		for (Map.Entry<Long, FieldData> entry : mapOfContactFields.entrySet()) {
			String id = entry.getValue().getFieldId();
			String name = entry.getValue().getFieldName();
			map.put(name, id);
		}
		for (Map.Entry<Long, FieldData> entry : mapOfContactNumbers.entrySet()) {
			String id = entry.getValue().getFieldId();
			String name = entry.getValue().getFieldName();
			map.put(name, id);
		}
		return map;
	}

	/**
	 * True when no SCC field mapping is known, the same condition under which checkFields returns
	 * true at once.
	 */
	boolean checkSccMap() {

		if (mapOfSccFields == null || mapOfSccFields.isEmpty())
			return true;

		return false;
	}

	public void setMapOfSccFields(ConcurrentMap<Long, String> sccFieldMap) {
		this.mapOfSccFields = sccFieldMap;
		
	}
	/**
	 * Clears contacts, existing contacts, deleted ids and the author id map, but leaves field
	 * definitions and SCC fields in place; exceptions are ignored.
	 */
	void clearMaps() {
	    try {
	    	this.mapOfContacts.clear();
	    	this.mapOfExistingContacts.clear();
	    	this.mapOfDeletedContacts.clear();
	    	this.mapOfSccAuthorId.clear();
	    } catch (Exception e) {
			//Ignore
		}
	}

	   
}
