/*
 * Collects one contact's fields, linked accounts and notes and turns them into a Solr parent
 * document with account and note child documents. Contacts fills it through addInfoToContact,
 * addAccount and addNote, and then getSolrInputDocument builds the document. That method writes
 * the stored fields, adds defaults for template fields the contact lacks, attaches accounts (or a
 * placeholder) and notes, and returns the document or null. The two maps share one rule: every
 * stored field also has its name recorded in checkingList, which is what stops a default being
 * added beside a real value. A non-empty SCC id replaces the numeric contact id as the document
 * id.
 */
package com.dalvetec.data;

import com.syratec.foundation.model.IdGenerator;
import com.dalvetec.utils.StartupProperties;
import com.dalvetec.utils.Utilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;

public class ContactInfo {
	private static final Logger LOGGER = LogManager.getLogger(ContactInfo.class);
	/**
	 * Starts at -1; while it stays negative, getSolrInputDocument takes its pContactId argument
	 * instead.
	 */
	private long contactId = -1;
	private String SCCId = null;
	/**
	 * Keyed by field id, so a later value with the same id replaces the earlier one.
	 */
	private ConcurrentMap<String, ContactField> contactInfoList = new ConcurrentHashMap<String, ContactField>();
	/**
	 * Only the keys matter here: the names of stored fields, which checkMandatoryField compares
	 * ignoring case.
	 */
	private ConcurrentMap<String, String> checkingList = new ConcurrentHashMap<String, String>();
	private Collection<AuthorAccount> accounts = new ArrayList<AuthorAccount>();
	private Collection<Note> notes = new ArrayList<Note>();
	private long modifiedTime = -1;
	private long createdTime = -1;
	/**
	 * Kept for callers through the getter and setter; getSolrInputDocument does not read it.
	 */
	private SolrDocument existingDoc = null;
	
	ContactInfo(long pContactId, long createdTime, long modifiedTime) {
		this.contactId = pContactId;
		this.createdTime = createdTime;
		this.modifiedTime = modifiedTime;
	}
	
	/**
	 * Drops the field without error when any argument is null or the value is empty; otherwise it
	 * stores the field by id and records its name, so addTemplateFields will not add a default for
	 * it.
	 */
	void addInfoToContact(String fieldType, String fieldName, String fieldValue,
			String fieldId) {
		if (fieldType == null || fieldName == null || fieldValue == null 
				|| fieldValue.isEmpty() || fieldId == null) {
			return;
		}
		ContactField lvContactField = new ContactField(fieldType, fieldName,
				fieldValue, fieldId);
         
		contactInfoList.put(fieldId, lvContactField);
		checkingList.put(fieldName, fieldName);
	}
		
	public ConcurrentMap<String, ContactField> getContactInfoList() {
		return this.contactInfoList;
	}
	
	/**
	 * Returns null when no field was stored, or when any step throws (the exception is logged);
	 * otherwise returns the finished parent document with its children attached.
	 */
	public SolrInputDocument getSolrInputDocument(long pContactId, long domainId, 
			String customEmailField, boolean withChild) {
		if (contactId < 0) contactId = pContactId;
		// One millisecond timestamp serves creation_time, modification_time and the upd_src
		// suffix, so all three match; for example, 5000 gives upd_src "fcs_v_5000".
		Long time = System.currentTimeMillis();
		if (contactInfoList.isEmpty()) {
			LOGGER.debug("contactId {} is empty", contactId);
			return null;
		}
		SolrInputDocument newDoc = new SolrInputDocument();		
		String lvContactId = String.valueOf(contactId);
		String emailCustomField = customEmailField;
		try {
			
			// A non-empty SCC id wins over the numeric id, and it is also what the placeholder
			// account id, the note author_id and the note agent fallback are built from.
			if (SCCId != null && !SCCId.isEmpty()) {
				lvContactId = SCCId;
			}
			
			newDoc.addField("tenant_Id", domainId);
			newDoc.addField("id", Utilities.stringVal(lvContactId));
			newDoc.addField("objtype", "author");
			newDoc.addField("creation_time", time);
			
			newDoc.addField("modification_time", time);
			
			newDoc.setField("upd_src", "fcs_v_" + time);
			newDoc.setField("five9Version", StartupProperties.getInstance().getFive9ReleaseVersion());
			
			String fieldId = null;
			String fieldName = null;
			String fieldValue = null;
			ContactField lvContactField = null;
			
			StringBuilder solrFields = new StringBuilder();

			// Each field yields two Solr fields: its value under its name, and its id under
			// FIELD_NAME_ID_ plus the name; for example, id "7", name "city", value "x" gives
			// city=x and FIELD_NAME_ID_city=7.
			for (Map.Entry<String, ContactField> contactInfo : contactInfoList.entrySet()) {
				
				if (contactInfo == null) continue;
				fieldId = Utilities.stringVal(contactInfo.getKey());
				lvContactField = contactInfo.getValue();
				if (fieldId == null || lvContactField == null) continue;
				
				fieldName = Utilities.stringVal(lvContactField.getFieldName());
				fieldValue = Utilities.stringVal(lvContactField.getFieldValue());

				newDoc.addField(fieldName, fieldValue);
				newDoc.addField("FIELD_NAME_ID_" + fieldName, fieldId);
				
				solrFields.append(String.format("%s=%s, FIELD_NAME_ID_%s=%s, ", 
						fieldName, 
						fieldValue, 
						fieldName, 
						fieldId));
			}/*for*/
			
			// Runs after the stored fields, so a default is only added for a name checkingList
			// lacks, and before the account step, so the avatar default can be replaced below.
			addTemplateFields(newDoc, emailCustomField);
			
			String avatarUrl = updateNodeAccounts(newDoc, domainId, lvContactId);
					
			// setField replaces the empty avatar default that addTemplateFields may have added,
			// leaving a single avatar value.
			if (avatarUrl != null) {
				newDoc.setField("avatar", avatarUrl);
				solrFields.append(String.format("avatar=%s", avatarUrl));
			}

			updateNodeNotes(newDoc, domainId, lvContactId);
			
			LOGGER.debug("contactId[{}] - Vcc author node fields", lvContactId);
			return newDoc;
		} catch (Exception e) {
			LOGGER.error("Exception in preparing to add contactId[{}] with emailCustomField[******]" , 
					pContactId, 
					e);
		}
		return null;
	}
	
	/**
	 * Each template field missing from checkingList (compared ignoring case) gets an empty or zero
	 * default plus its fixed FIELD_NAME_ID_ companion; the email field's name comes from the
	 * caller.
	 */
	private void addTemplateFields(SolrInputDocument newDoc,
			String emailCustomField) {
		//All templated fields
		if (!this.checkMandatoryField(emailCustomField) ) {
			newDoc.setField(emailCustomField, "");
			newDoc.setField("FIELD_NAME_ID_" + emailCustomField, "113");
		}
		
		if (!this.checkMandatoryField("influence_score") ) {
			newDoc.addField("influence_score", 0);
			newDoc.addField("FIELD_NAME_ID_" + "influence_score", "114");
		}
		
		if (!this.checkMandatoryField("spam_score") ) {
			newDoc.addField("spam_score", 0);
			newDoc.addField("FIELD_NAME_ID_" + "spam_score", "115");
		}
		
		if (!this.checkMandatoryField("enterprise_score") ) {
			newDoc.addField("enterprise_score", 0);
			newDoc.addField("FIELD_NAME_ID_" + "enterprise_score", "116");
		}
		
		if (!this.checkMandatoryField("gender") ) {
			newDoc.addField("gender", 0);
			newDoc.addField("FIELD_NAME_ID_" + "gender", "117");
		}
		
		
		if (!this.checkMandatoryField("birthday") ) {
			newDoc.addField("birthday", "");
			newDoc.addField("FIELD_NAME_ID_" + "birthday", "118");
		}
		
		if (!this.checkMandatoryField("timezone") ) {
			newDoc.addField("timezone", "");
			newDoc.addField("FIELD_NAME_ID_" + "timezone", "119");
		}
		
		if (!this.checkMandatoryField("bio") ) {
			newDoc.addField("bio", "");
			newDoc.addField("FIELD_NAME_ID_" + "bio", "120");
		}
		
		if (!this.checkMandatoryField("avatar") ) {
			newDoc.addField("avatar", "");
			newDoc.addField("FIELD_NAME_ID_" + "avatar", "121");
		}
		
		
	}

	/**
	 * Adds one child per account, or a single placeholder child when there are none, and returns
	 * the first account image URL longer than five characters after trimming, or null.
	 */
	private String updateNodeAccounts(SolrInputDocument newDoc, long domainId, String contactId) {
		String avatarUrl = null;
		if (accounts.isEmpty()) {
			LOGGER.debug("contactId[{}] - VCC adding dummy account!", contactId);
			SolrInputDocument dummyAccount = new SolrInputDocument();
			// The placeholder id is the parent id plus ".0" (for example "42.0"), so it is derived
			// from the parent rather than generated.
			dummyAccount.addField("id", contactId +".0");
			dummyAccount.addField("objtype", "account");
			dummyAccount.addField("type", "None");
			newDoc.addChildDocument(dummyAccount);
		} else {
			LOGGER.debug("contactId[{}] - VCC adding accounts count[{}]...", contactId, accounts.size());
			boolean gotImage = false;
			String avatar = null;
			SolrInputDocument accountDoc = null;
			String accountId = null;
			for (AuthorAccount account : accounts) {
				accountDoc = new SolrInputDocument();
				// Account child ids come from IdGenerator rather than from the account itself.
				accountId = IdGenerator.generate();
						
				accountDoc.addField("id", Utilities.stringVal(accountId));
				accountDoc.addField("objtype", "account");
				accountDoc.addField("type", Utilities.stringVal(account.getType()));
				accountDoc.addField("handle_name", Utilities.stringVal(account.getHandleName()));
				accountDoc.addField("handle_id", Utilities.stringVal(account.getHandleName()));
				if (!gotImage) {
					avatar = Utilities.stringVal(account.getImageURL());
					// The length test passes over blank or very short values: "  abc " trims to 3
					// characters and is skipped, so a later account with a longer URL is taken;
					// after one is taken, no further accounts are checked.
					if (avatar != null && (avatar.trim().length() > 5)) {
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
	 * Adds one child document per note, and nothing when there are no notes.
	 */
	private void updateNodeNotes(SolrInputDocument newDoc, long domainId, String contactId) {
		if (!notes.isEmpty()) {
			LOGGER.debug("contactId[{}] - VCC adding notes count[{}]...", contactId, notes.size());
			SolrInputDocument noteDoc = null;
			long modifiedTime = -1L;
			String agentId = null;
			String noteId = null;
			
			for (Note note : notes) {
				noteDoc = new SolrInputDocument();
				noteId = note.getId();
				// A missing, empty or "-1" note id is replaced with a generated one, so every note
				// child has an id.
				if (noteId == null || noteId.length() == 0 || "-1".equals(noteId)) {
				    noteId = IdGenerator.generate();
				}
				
				agentId = note.getAgentId();
				// Without an agent id, the note is attributed to the contact's own document id.
				if (agentId == null || agentId.length() == 0) {
					agentId = contactId;
				}
				
				noteDoc.addField("id", Utilities.stringVal(noteId));
				noteDoc.addField("objtype", "note");
				// Integer division by 1000, so 12345 becomes 12; the same value goes into both
				// creation and modification time, unlike the parent, which keeps the undivided
				// current time.
				modifiedTime = note.getModificationTime() / 1000L;
				noteDoc.addField("creation_time", modifiedTime);
				noteDoc.addField("modification_time", modifiedTime);
				noteDoc.addField("note", Utilities.stringVal(note.getNote()));
				noteDoc.addField("social_item_id", Utilities.stringVal(note.getSocialItemId()));
				noteDoc.addField("author_id", contactId);
				noteDoc.addField("name", Utilities.stringVal(note.getName()));
				noteDoc.addField("agent_id",Utilities.stringVal(agentId));
				newDoc.addChildDocument(noteDoc);
				
			}
		}
	}
	
	void addAccount(AuthorAccount pAuthorAccount) {
		this.accounts.add(pAuthorAccount);
	}

	public Collection<AuthorAccount> getAccounts() {
		return this.accounts;
	}

	void addNote(Note pNote) {
		this.notes.add(pNote);
	}
	
	public Collection<Note> getNotes() {
		return this.notes;
	}
	
	/**
	 * Case-insensitive search over the recorded names; an empty list, or any exception, gives
	 * false, which makes addTemplateFields add the default.
	 */
	private boolean checkMandatoryField(String pFieldName) {
		try {
			Map.Entry<String, String> entry = null;
			String key = null;
			for (Iterator<Map.Entry<String, String>> iterator = checkingList
					.entrySet().iterator(); iterator.hasNext();) {
				entry = iterator.next();
				key = entry.getKey().toLowerCase();
				if (pFieldName.equalsIgnoreCase(key))
					return true;
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * new String throws NullPointerException for a null authorId, so in that case the stored id
	 * stays unchanged.
	 */
	public void setSCCId(String authorId) {
		this.SCCId = new String(authorId);
	}

	public String getSCCId() {
		return this.SCCId;
	}

	public long getCreationTime() {
		return this.createdTime;
	}

	public long getModifiedTime() {
		return this.modifiedTime;
	}

	public void setExistingSolrDoc(SolrDocument doc) {
		this.existingDoc = doc;
	}
	public SolrDocument getExistingSolrDoc() {
		return this.existingDoc;
	}
}
