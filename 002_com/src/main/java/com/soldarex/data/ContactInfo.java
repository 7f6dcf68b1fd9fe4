/*
 * Collects one contact's fields, linked accounts and notes, then turns them into a Solr author
 * document with account and note child documents. Callers fill it through addInfoToContact,
 * addAccount and addNote. They may also set the SCC id, the timestamps and the author-doc flag,
 * and finally call getSolrInputDocument. Fields live in two concurrent maps: one keyed by field id
 * holds the field, the other maps field name to id and decides which template fields get
 * placeholders. The build writes the contact fields first, then template defaults, then account
 * children (which can supply the avatar), then note children.
 */
package com.soldarex.data;

import com.syratec.foundation.model.IdGenerator;
import com.dalvetec.data.AuthorAccount;
import com.dalvetec.data.ContactField;
import com.dalvetec.data.Note;
import com.dalvetec.utils.StartupProperties;
import com.dalvetec.utils.Utilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.solr.common.SolrInputDocument;

public class ContactInfo 
{
    private static final Logger LOGGER = LogManager.getLogger(ContactInfo.class);

	/**
	 * Stays -1 unless the constructor sets it; getSolrInputDocument adopts its pContactId argument
	 * while this is still negative.
	 */
	private long contactId = -1;
	/**
	 * When non-empty, this replaces the numeric contact id as the Solr document id and as the id
	 * passed to the account and note child builders.
	 */
	private String SCCId = null;
	
	/**
	 * Keyed by field id, so adding a second field with the same id replaces the first.
	 */
	private ConcurrentMap<String, ContactField>  contactFieldList = new ConcurrentHashMap<>();
	/**
	 * Maps field name to the id last added under that name; only its keys are read, by
	 * checkMandatoryField.
	 */
	private ConcurrentMap<String, String>  checkingList = new ConcurrentHashMap<>();

	private Collection<AuthorAccount> accounts = new ArrayList<>();
	private Collection<Note> notes = new ArrayList<>();
	
	/**
	 * Read only when bAuthorDoc is true; zero or negative means fall back to the current time.
	 */
	private long creation_time = -1;
	private long modification_time = -1;
	private boolean bAuthorDoc = false;
	
	public ContactInfo(long pContactId) 
	{
		contactId = pContactId;
	}
	
	public long getContactId() 
	{
		return contactId;
	}

	/**
	 * Silently ignores the call when any argument is null or the value is empty. Example: adding
	 * (t, "bio", "x", "7") then (t, "bio", "y", "8") keeps both fields in contactFieldList under
	 * ids 7 and 8, while checkingList maps "bio" to "8".
	 */
	public void addInfoToContact(String fieldType, String fieldName, String fieldValue, String fieldId)
	{
		if(fieldType == null || fieldName == null || fieldValue == null || fieldValue.isEmpty() || fieldId == null)
			return;
		
		ContactField lvContactField = new ContactField(fieldType, fieldName, fieldValue, fieldId);
		
		contactFieldList.put(fieldId, lvContactField);

		checkingList.put(fieldName, fieldId);
	}

	public ConcurrentMap<String, ContactField>  getContactFieldList() 
	{
		return contactFieldList;
	}
	
	/**
	 * Returns null when no fields have been added, even if accounts or notes exist, and also when
	 * any step throws. Example: a contact built with id 42, no SCC id and no accounts yields id
	 * "42" with one dummy account child whose id is "42.0".
	 */
	public SolrInputDocument getSolrInputDocument(long tenantId, long pContactId, long domainId, String customEmailField,  boolean withChild)
	{ 
		// Only fills in the id when the constructor got a negative value; a non-negative id wins
		// over the argument.
		if(contactId < 0)
			contactId = pContactId;
		
		if (contactFieldList.isEmpty())
			return null;

		SolrInputDocument newDoc = new SolrInputDocument();
		
		String lvContactId = String.valueOf(contactId);
		String emailCustomField = customEmailField; 
   	   
		try
		{
			if(SCCId != null && !SCCId.isEmpty()) 
			{
				lvContactId = SCCId;
			}
			
			newDoc.addField("tenant_Id", domainId); 
			newDoc.addField("id", lvContactId); 
			newDoc.addField("objtype", "author");  

			// With an author doc the stored times are written as they are, falling back to current
			// milliseconds; without one both times are the current time divided by 1000, that is,
			// seconds.
			long solrTS = System.currentTimeMillis();
			if( hasAuthorDoc()) {
				long cTS = getCreationTime();
				long mTS = getModificationTime();				
				newDoc.setField("creation_time", cTS > 0 ? cTS : solrTS);
				newDoc.setField("modification_time", mTS > 0 ? mTS : solrTS);
				newDoc.setField("five9Version", StartupProperties.getInstance().getFive9ReleaseVersion());
			}
			else {
				newDoc.setField("creation_time", solrTS/1000);
				newDoc.setField("modification_time", solrTS/1000);
			}
			// The same millisecond value tags the update source as "fcs_s_" followed by the build
			// time.
			newDoc.setField("upd_src","fcs_s_"+solrTS);	
			
			StringBuilder solrFields = new StringBuilder();
			// setField replaces any earlier value, so when two entries share a field name the one
			// iterated last wins, and ConcurrentHashMap gives no iteration order.
			for(Map.Entry<String, ContactField> contactInfo : contactFieldList.entrySet()) {

				String fieldId = Utilities.stringVal(contactInfo.getKey());
				ContactField lvContactField = contactInfo.getValue();
			  	
				if(fieldId == null)
					continue;
				String fieldName = Utilities.stringVal(lvContactField.getFieldName());
				String fieldValue = Utilities.stringVal(lvContactField.getFieldValue());
				newDoc.setField(fieldName, fieldValue);
				newDoc.setField("FIELD_NAME_ID_"+ fieldName, fieldId);		  		
				solrFields.append(String.format("%s=%s, FIELD_NAME_ID_%s=%s, ", fieldName, fieldValue, fieldName, fieldId));
	  	   }
	  	
			// Runs after the contact fields so placeholders go only to names missing from
			// checkingList, and before the accounts so a real avatar can replace the empty
			// placeholder through setField.
			addTemplateFields(newDoc, emailCustomField);
			
			String avatarUrl = updateNodeAccounts(newDoc, domainId, lvContactId);
			if (avatarUrl != null) {
				newDoc.setField("avatar", avatarUrl);
				solrFields.append(String.format("avatar=%s", avatarUrl)); 
			}

			// Receives the SCC id when one is set, so notes record it as author_id.
			updateNodeNotes(newDoc, domainId, lvContactId);
	 		   
	 		LOGGER.debug("contactId[{}] - SCC author node fields: {}", lvContactId, solrFields);
	 		    
		}
		catch(Exception e)
		{
			LOGGER.error("Exception in preparing to add contactId[{}] with emailCustomField[******]", pContactId, e);
			return null; 
		}
		
		return newDoc;
	}
	
	/**
	 * For each required field name not supplied through addInfoToContact, writes an empty or zero
	 * value plus a FIELD_NAME_ID_ entry with a fixed id. The email field name comes from the
	 * caller and is written with setField. The rest use addField, which cannot meet an existing
	 * contact value because those names were checked absent first.
	 */
	private void addTemplateFields(SolrInputDocument newDoc, String emailCustomField){
		
		if (!checkMandatoryField(emailCustomField)) {
			newDoc.setField(emailCustomField,"");
			newDoc.setField("FIELD_NAME_ID_"+emailCustomField, "113");			
		}
		if (!checkMandatoryField("influence_score")) {
			newDoc.addField("influence_score",0);
			newDoc.addField("FIELD_NAME_ID_influence_score", "114");			
		}
		if (!checkMandatoryField("spam_score")) {
			newDoc.addField("spam_score",0);
			newDoc.addField("FIELD_NAME_ID_spam_score", "115");			
		}
		if (!checkMandatoryField("enterprise_score")) {
			newDoc.addField("enterprise_score",0);
			newDoc.addField("FIELD_NAME_ID_enterprise_score", "116");			
		}
		if (!checkMandatoryField("gender"))  {
			newDoc.addField("gender", 0);
			newDoc.addField("FIELD_NAME_ID_gender", "117");			
		}
		if (!checkMandatoryField("birthday"))  {
			newDoc.addField("birthday", "");
			newDoc.addField("FIELD_NAME_ID_birthday", "118");			
		}
		if (!checkMandatoryField("timezone")) {
			newDoc.addField("timezone", "");
			newDoc.addField("FIELD_NAME_ID_timezone", "119");			
		}
		if (!checkMandatoryField("bio")) {
			newDoc.addField("bio", "");
			newDoc.addField("FIELD_NAME_ID_bio", "120");			
		}
		if (!checkMandatoryField("avatar"))  {
			newDoc.addField("avatar", "");
			newDoc.addField("FIELD_NAME_ID_avatar", "121");			
		}
	}
	
	/**
	 * Adds one child document per account, or a single dummy account child with id contactId +
	 * ".0" when there are none, and returns the avatar URL or null. Each call generates new ids
	 * for the account children, so two builds give different child ids.
	 */
	private String updateNodeAccounts(SolrInputDocument newDoc, long domainId, String contactId){
		String avatarUrl = null;
		if(accounts.isEmpty())
		{
			LOGGER.debug("contactId[{}] - SCC adding dummy account!", contactId);

			SolrInputDocument dummyAccount = new SolrInputDocument();
			dummyAccount.addField("id", contactId+".0");
			dummyAccount.addField("objtype", "account"); 
			dummyAccount.addField("type", "None");
			newDoc.addChildDocument(dummyAccount);
		}
		else
		{
			LOGGER.debug("contactId[{}] - SCC adding accounts count[{}]...", contactId, accounts.size());

		  	boolean gotImage = false;
		  	String avatar = null;
		  	SolrInputDocument accountDoc = null;
		  	for(AuthorAccount account: accounts)
		  	{
		  		accountDoc = new SolrInputDocument();
		  		String accountId = IdGenerator.generate();

		  		accountDoc.addField("id", Utilities.stringVal(accountId));
		  		accountDoc.addField("objtype", "account"); 
		  	   
		  		accountDoc.addField("type", Utilities.stringVal(account.getType()));
		  		accountDoc.addField("handle_name", Utilities.stringVal(account.getHandleName()));
		  		accountDoc.addField("handle_id", Utilities.stringVal(account.getHandleName()));
		  	   
		  		// Only the first account whose image URL is longer than 5 characters after
		  		// trimming supplies the avatar. Example: URLs "abc" then "abcdefgh" pick the
		  		// second, and later accounts are no longer checked.
		  		if(!gotImage)
		  		{
		  			avatar = Utilities.stringVal(account.getImageURL());
		  			if(avatar != null && avatar.trim().length() > 5)
		  			{
		  				avatarUrl = avatar;
		  				gotImage = true;
		  			}
		  		}

		  		accountDoc.addField("image_url", Utilities.stringVal(account.getImageURL()));
		  		accountDoc.addField("update_time", Utilities.longVal(account.getUpdateTime()));
		  		accountDoc.addField("relation", account.getRelation());
		  		accountDoc.addField("profile_url", Utilities.stringVal(account.getProfileURL()));
		  	   
		  		newDoc.addChildDocument(accountDoc);
		  	}
		}
		
		return avatarUrl;
	}

	/**
	 * Adds one child document per note; nothing is added when there are no notes.
	 */
	private void updateNodeNotes(SolrInputDocument newDoc, long domainId, String contactId){
	
		if(!notes.isEmpty())
		{
			LOGGER.debug("contactId[{}] - SCC adding notes count[{}]...", contactId, notes.size());

		  	SolrInputDocument noteDoc = null;
		  	long modifiedTime = -1;
		  	for(Note note: notes)
		  	{
		  		noteDoc = new SolrInputDocument();

		  		String noteId = note.getId();
		  		// Null, empty or "-1" note ids get a freshly generated id, so such notes receive a
		  		// new id on every build.
		  		if (noteId == null || noteId.length()==0 || "-1".equals(noteId))
					noteId = IdGenerator.generate();

			  	String agentId = note.getAgentId();
			  	// A note without an agent is attributed to the contact's document id.
			  	if (agentId == null || agentId.length()==0)
			  		agentId = contactId;
		  		
		  		noteDoc.addField("id", Utilities.stringVal(noteId));
		  		noteDoc.addField("objtype", "note"); 
		  	   
		  		// Both timestamps of the child come from the note's modification time.
		  		modifiedTime = note.getModificationTime();
		  		noteDoc.addField("creation_time", modifiedTime);
		  		noteDoc.addField("modification_time", modifiedTime);
		  	   
		  		noteDoc.addField("note", Utilities.stringVal(note.getNote()));
		  		noteDoc.addField("social_item_id", Utilities.stringVal(note.getSocialItemId()));
		  		noteDoc.addField("author_id", contactId);
		  		noteDoc.addField("name",Utilities.stringVal(note.getName()));
		  		noteDoc.addField("agent_id",Utilities.stringVal(agentId));
		  	   
		  		newDoc.addChildDocument(noteDoc);
		  	}
		}
		
	}
	
	public void addAccount(AuthorAccount pAuthorAccount)
	{
		accounts.add(pAuthorAccount);
	}
	
	public Collection<AuthorAccount> getAccounts()
	{
		return accounts;
	}
	
	public void addNote(Note pNote)
	{
		notes.add(pNote);
	}
	
	public Collection<Note> getNotes()
	{
		return notes;
	}
	
	/**
	 * True when a field with this name was added through addInfoToContact, whatever its value.
	 */
	private boolean checkMandatoryField(String pFieldName)
	{
		if(checkingList.containsKey(pFieldName))
			return true;
		return false;
	}
	
	/**
	 * A null argument throws NullPointerException from the String constructor.
	 */
	public void setSCCId(String authorId)
	{
		SCCId = new String(authorId);
	}
	
	public String getSCCId()
	{
		return SCCId; 
	}
	
	public long getModificationTime()  
	{
		return modification_time; 
	}
	
	public void setModificationTime(long time)
	{
		modification_time = time;
	}
	
	public long getCreationTime()
	{
		return creation_time; 
	}
	
	public void setCreationTime(long time)
	{
		creation_time = time;
	}
	
	/**
	 * Selects which timestamp branch getSolrInputDocument uses and whether it writes the release
	 * version field.
	 */
	public void setAuthorDoc(boolean flag) {
		bAuthorDoc=flag;
	}
	
	private boolean hasAuthorDoc() {
		return bAuthorDoc;
	}
}
