package com.soldarex.data;

import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;
import com.dalvetec.data.AuthorAccount;
import com.dalvetec.data.ContactField;
import com.dalvetec.data.FieldData;
import com.dalvetec.data.Note;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.solr.common.SolrDocument;

/**
 * Holds per-run lookup state for SCC contact sync: custom and number field definitions, new
 * contacts keyed by contact id, contacts already in SOLR, deleted ids, and SCC field names. Every
 * map is concurrent, so single put, get and clear calls may come from several threads, but a get
 * followed by a put is not atomic.
 */
@Deprecated
public class Contacts {

	private  ConcurrentMap<Long, FieldData> mapOfContactFields;
	private ConcurrentMap<Long, FieldData> mapOfContactNumbers;
	private ConcurrentMap<Long, ContactInfo> mapOfContacts;
	private ConcurrentMap<Long, SolrDocument> mapOfExistingContacts;
	private ConcurrentMap<Long, Long> mapOfDeletedContacts;
	private ConcurrentMap<Long, String> mapOfSccFields; //Added to track custom fields id
	
	/** Constructor **/
	public Contacts(){
		mapOfContactFields = new ConcurrentHashMap<>();
		mapOfContactNumbers = new ConcurrentHashMap<>();
		mapOfContacts = new ConcurrentHashMap<>();
		mapOfExistingContacts = new ConcurrentHashMap<>();
		mapOfDeletedContacts = new ConcurrentHashMap<>();
		mapOfSccFields = new ConcurrentHashMap<>();
	}

	/** Map to keep track of retrieved SCC custom fields 
	 * @param key           : SCC contact field id
	 * @param value             : SCC contact field name **/
	public void addSccField(long key, String value){
		mapOfSccFields.put(key, value);
	}
	
	/** Map to store the SCC contact fields information ( Field ID and its name ) 
	 * @param key           : SCC contact field id
	 * @param nameFiled         : SCC contact field name
	 * @param value             : SCC contact field value **/
	public void addCustomField(long key, String nameFiled, String value){

		// Entries with a non-positive id or a missing or empty name are dropped silently, so the
		// count from returnTotalCustomFields can be lower than the number of calls.
		if (key <= 0 || nameFiled == null || nameFiled.isEmpty())
			return;

		FieldData objInfo = new FieldData(String.valueOf(key), nameFiled,
                        value);

		mapOfContactFields.put(key, objInfo);
	}

		/** Map to store the SCC contact number fields information ( Field ID and its name ) 
	 * @param key           : SCC contact field id
	 * @param nameFiled         : SCC contact field name
	 * @param value             : SCC contact field value **/
	public void addContactNumber(long key, String nameFiled, String value){

		if (key <= 0 || nameFiled == null || nameFiled.isEmpty())
			return;

		FieldData objInfo = new FieldData(String.valueOf(key), nameFiled,
                        value);

		mapOfContactNumbers.put(key, objInfo);

	}

	
	/** 
	 * 
	 * Note: _id_ represents the contactId.
	 * 
	 * @param id           : the contact id
	 */
	public void addContact(long id){

		LoggerI logger = Log4jImp.getInstance();
		
		logger.debug("");
		logger.debug("    --new contact in SOLR--");
		logger.debug("adding contact to new contacts map %s",  id);
		logger.debug("");
		
		// Ids of zero or below are ignored, so addContactInfo, addAccountToContact and
		// addNoteToContact later do nothing for such ids, because checkContact fails.
		if (id <= 0)
			return;
		
		// Calling this again for an id already present replaces its ContactInfo with an empty one
		// and loses any info, accounts or notes already added.
		mapOfContacts.put(id, new ContactInfo(id));
		
	}

	public boolean checkContact(long id)
	{
		try
		{
				return mapOfContacts.containsKey(id);
		}
		catch(Exception e)
		{
		}
		return false;
	}	
		
	public void addExistingContact(long id, SolrDocument doc){

		LoggerI logger = Log4jImp.getInstance();
		
		logger.debug("");
		logger.debug("    --existing contact in SOLR--");
		logger.debug("adding contact to existing contacts map %s",  id);
		logger.debug("");
		logger.debug("");
		if (id > 0)
			mapOfExistingContacts.put(id,doc);
		
		logger.debug("total items on this map %s",  mapOfExistingContacts.size());
		
		
		
				logger.debug("");
		logger.debug("");
		
	}

public ConcurrentMap<Long,SolrDocument> getExistingContacts(){
	return mapOfExistingContacts;
}

	/**
	 * 
	 * @param contactId                     : Contact id
	 * @param key                           : Info key
	 * @param field                         : Field
	 * @param type                          : Value that must be non-empty for the info to be added
	 * @param data                          : Data

	 */
	public void addContactInfo(long contactId, String key,  String field,String type, String data) {
		
		// Info is only attached to contacts registered through addContact; data for any other id
		// is discarded without an error.
		if(!checkContact(contactId))
		{
			return;	
		}

		if (type == null || type.isEmpty())
			return;

		ContactInfo objInfo = mapOfContacts.get(contactId);

		// After checkContact passes, this fallback only runs if the entry was removed in between,
		// for example by clearMapOfContacts on another thread.
		if (objInfo == null) {

			objInfo = new ContactInfo(contactId);

		}

		objInfo.addInfoToContact(key, field,type, data);

		// The put is kept so a ContactInfo created by the fallback above goes back into the map;
		// otherwise it rewrites the same object.
		mapOfContacts.put(contactId, objInfo);
	}

	/**
	 * 
	 * @param contactId
	 *            : the contact id
	 * @param accountObj
	 *            : the AuthorAccount to add to the contact
	 */
	public void addAccountToContact(long contactId, AuthorAccount accountObj) {

		// Contacts not registered through addContact are skipped, and so are null accounts.
		if(!checkContact(contactId))
			return;
		if (accountObj == null)
			return;

		ContactInfo objInfo = mapOfContacts.get(contactId);

		if (objInfo == null) {

			objInfo = new ContactInfo(contactId);

		}

		objInfo.addAccount(accountObj);

		mapOfContacts.put(contactId, objInfo);
	}

	public void addNoteToContact(long contactId, Note note) {

		if(!checkContact(contactId))
			return;	
		if (note == null)
			return;

		ContactInfo objInfo = mapOfContacts.get(contactId);

		if (objInfo == null)
		    objInfo = new ContactInfo(contactId);

		objInfo.addNote(note);

		mapOfContacts.put(contactId, objInfo);
	}

	/**
	 * 
	 * @param fieldId                       : SCC FieldId
	 * @return                                      : SCC field data, or null
	 */
	public FieldData getCustomField(long fieldId) {
		
		FieldData objInfo = mapOfContactFields.get(fieldId);
		
		if(objInfo == null)
			return null;
		
		return objInfo;
	}
	
	/**
	 * 
	 * @param fieldId                       : SCC FieldId
	 * @return                                      : SCC number field data, or null
	 */
	public FieldData getNumberField(long fieldId) {
		
		FieldData objInfo = mapOfContactNumbers.get(fieldId);
		
		if(objInfo == null)
			return null;
		
		return objInfo;
	}	

	public ConcurrentMap<Long, ContactInfo> getMapOfContacts() {
		return mapOfContacts;
	}
	
	public void clearMapOfContacts() {
		mapOfContacts.clear();
	}
	
	public ConcurrentMap<Long, SolrDocument> getMapOfExistingContacts() {
		return mapOfExistingContacts;
	}
	
	public int returnTotalCustomFields() {
		return mapOfContactFields.size();
	}
	
	public int returnTotalCustomNumbers(){
		return mapOfContactNumbers.size();
	}	

	public int returnTotalContacts() {
		return mapOfContacts.size();
	}
	
	public void printAllInfo() {
		
		LoggerI logger = Log4jImp.getInstance();
		try {
			for (Map.Entry<Long, ContactInfo> eachContact : mapOfContacts
					.entrySet()) {

				long contactId = eachContact.getKey();
				ContactInfo contactInfo = eachContact.getValue();
				logger.debug("  contact %s",   contactId);
				
				for (Map.Entry<String, ContactField> eachField : contactInfo
						.getContactFieldList().entrySet()) {

					String infoId = eachField.getKey();
					ContactField contactField = eachField.getValue();
				}

		
			}
		} catch (Exception e) {
			logger.exception(e,"Exception with contact info");
		}
	}
	
	public void addDeletedContact(long id) {
		
		// The id is stored as both key and value, so the map works as a set and a repeated id is
		// stored once.
		mapOfDeletedContacts.put(id, id);
	}
	
	public ConcurrentMap<Long, Long> getMapOfDeletedContacts() {
		return mapOfDeletedContacts;
	}

	//Start standardizing custom fields

	/** Method to check  custom fields and custom numbers maps**/
	public boolean checkMaps(){

		// True means that neither custom fields nor number fields were loaded.
		if(mapOfContactFields.isEmpty() && mapOfContactNumbers.isEmpty())
			return true;
		else
			return false;
	}

	/** Method to check field and field name
	 * @param fldFieldId      
	 * @param fldName
	 * @return boolean */
	public boolean checkField(String fldFieldId, String fldName)
	{
		LoggerI logger = Log4jImp.getInstance();
		// Long.parseLong throws NumberFormatException for a field id that is not numeric.
		// checkFields catches that and then returns false.
		String fldNameInMap = mapOfSccFields.get(Long.parseLong(fldFieldId));
		if(fldNameInMap == null)
			return false;
		/** Check for field name mismatch **/
		if(!fldNameInMap.equalsIgnoreCase(fldName))
			return false;			

		logger.debug("returning true");
		return true;
	}

	/** Returns true if the SCC field map is empty or any stored field does not match it **/
	public boolean checkFields()
	{			
		LoggerI logger = Log4jImp.getInstance();		
		// An empty SCC field map is reported as a mismatch, so a caller treats it as needing a
		// reload.
		if(mapOfSccFields == null || mapOfSccFields.isEmpty())
		{
			logger.debug("mapOfSccFields is empty");
			return true;
		}
		
		try
		{				
			// The first field that is missing from mapOfSccFields or has a different name ends the
			// scan with true; number fields are only checked if every custom field matches.
			for (Map.Entry<Long, FieldData> entry : mapOfContactFields.entrySet())
			{
				FieldData fd = (FieldData)entry.getValue();
				String fldName = fd.getFieldName();
				if(!checkField(fd.getFieldId(), fldName))
				{
					return true;
				}
			}
			for (Map.Entry<Long, FieldData> entry : mapOfContactNumbers.entrySet())
			{
				FieldData fd = (FieldData)entry.getValue();
				String fldName = fd.getFieldName();
				if(!checkField(fd.getFieldId(), fldName))
				{
					return true;
				}				
			}			
		}
		catch(Exception e)
		{
		}
		logger.debug("return FALSE");
		return false;
	}

	public ConcurrentHashMap<String, String> getMapOfCustomFields()
	{
		ConcurrentHashMap<String, String> iterMap = new ConcurrentHashMap<>();
		
		// Number fields are added after custom fields, so a number field with the same id string
		// overwrites the custom field name.
		for (Map.Entry<Long, FieldData> entry : mapOfContactFields.entrySet())
			iterMap.put(entry.getValue().getFieldId(), entry.getValue().getFieldName());
		
		for (Map.Entry<Long, FieldData> entry : mapOfContactNumbers.entrySet())
			iterMap.put(entry.getValue().getFieldId(), entry.getValue().getFieldName());
		
		return iterMap;
	}

	/**
	 * Despite the name, this only returns the map size and logs nothing.
	 */
	public long printMapOfSccFields()
	{
		return mapOfSccFields.size();
	}
	
	/**
	 * Returns true when no SCC field names have been recorded.
	 */
	public boolean checkSccMap()
	{
		if(mapOfSccFields == null || mapOfSccFields.isEmpty())
		{
			return true;
		}
		else
		{
			
			return false;
		}
	}

	//End standardizing custom fields
}
