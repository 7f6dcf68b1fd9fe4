package com.minonix.authorManager;

import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A contact (author) of one tenant, held as string fields keyed by their index field names (the
 * fieldsNames values plus "id", CRM field names and the request keys below), with its social
 * accounts and notes. An author is also the request the AuthorManagerThread works on: the
 * Facebook/Twitter tokens, ZooKeeper hosts and social item id travel as fields.
 */
public class Author {
	static LoggerI log = Log4jImp.getInstance();

	/**
	 * The constant names are the field keys themselves (through name()), so renaming one changes
	 * the key that is stored, looked up and written to JSON.
	 */
	public enum fieldsNames { name, first_name, last_name, gender, locale, timezone, bio, birthday, email, avatar, location_name }

	/**
	 * These keys share the field map with the profile fields, so any of them that is set also
	 * appears in toContactJSON.
	 */
	static final String ID = "id";
	static final String MIDDLE_NAME = "middle_name";
	static final String INFLUENCE_SCORE = "influence_score";
	static final String ENTERPRISE_SCORE = "enterprise_score";
	static final String SPAM_SCORE = "spam_score";
	static final String VCC_CONTACT_ID = "vcc_contact_id";
	static final String ZK_HOSTS = "zk_hosts";
	static final String ITEM_ID = "item_id";
	static final String FACEBOOK_ACCESS_TOKEN = "facebook_access_token";
	static final String TWITTER_ACCESS_TOKEN = "twitter_access_token";
	static final String TWITTER_ACCESS_TOKEN_SECRET = "twitter_access_token_secret";
	static final String TWITTER_CONSUMER_KEY = "twitter_consumer_key";
	static final String TWITTER_CONSUMER_SECRET = "twitter_consumer_secret";

	/** Twitter screen name of a Twitter request. */
	public String twitterUserName;

	/**
	 * Kept as a decimal string. The database methods parse it with Long.parseLong, so it must be
	 * numeric before any of them run.
	 */
	private String tenantId;
	private String five9DomainId;
	private String emailCustomField;
	private String emailCustomFieldId;

	/** Concurrent maps reject nulls: AddField drops them, setters remove the field. */
	private final Map<String, String> mapOfFields = new ConcurrentHashMap<>();
	/**
	 * Maps a field name to its VCC field id. It is merged and written to JSON separately from the
	 * values.
	 */
	private final Map<String, String> mapOfFieldsIds = new ConcurrentHashMap<>();
	/**
	 * SOLRAuthorAccount entries live here and AuthorAccount database rows live in accounts85. The
	 * Facebook getters search this list first.
	 */
	private final Collection<SOLRAuthorAccount> accounts = new ArrayList<>();
	private final Collection<SOLRNote> notes = new ArrayList<>();
	private final List<AuthorAccount> accounts85 = new ArrayList<>();

	public Author() {
	}

	/**
	 * A null id leaves no id field, so getId returns null until setId is called.
	 */
	public Author(String tenantId, String id, String five9TenantId) {
		this.tenantId = tenantId;
		this.five9DomainId = five9TenantId;
		setId(id);
	}

	private String field(String name) {
		return mapOfFields.get(name);
	}

	/**
	 * A null value removes the key, so the getters return null afterwards rather than the old
	 * value.
	 */
	private void setField(String name, String value) {
		if (value == null) {
			mapOfFields.remove(name);
		} else {
			mapOfFields.put(name, value);
		}
	}

	/**
	 * Unlike the setters, a null value is ignored and any existing value stays in place. A null
	 * name is ignored too.
	 */
	public void AddField(String fieldName, String fieldValue) {
		if (fieldName == null || fieldValue == null) return;
		mapOfFields.put(fieldName, fieldValue);
	}

	public void AddFieldId(String fieldName, String fieldId) {
		if (fieldName == null || fieldId == null) return;
		mapOfFieldsIds.put(fieldName, fieldId);
	}

	public Map<String, String> getMapOfFields() {
		return mapOfFields;
	}

	public Map<String, String> getMapOfFieldsIds() {
		return mapOfFieldsIds;
	}

	public String getTenantId() {
		return tenantId;
	}

	/**
	 * A null tenant id clears it, and the database methods then throw when parsing it.
	 */
	public void setTenantId(Long tenantId) {
		this.tenantId = tenantId == null ? null : tenantId.toString();
	}

	public String getFive9DomainId() {
		return five9DomainId;
	}

	public String getZkHosts() {
		return field(ZK_HOSTS);
	}

	public String getItemId() {
		return field(ITEM_ID);
	}

	public String getId() {
		return field(ID);
	}

	public void setId(String id) {
		setField(ID, id);
	}

	public String getName() {
		return field(fieldsNames.name.name());
	}

	public void setName(String name) {
		setField(fieldsNames.name.name(), name);
	}

	public String getEmail() {
		return field(fieldsNames.email.name());
	}

	public void setEmail(String email) {
		setField(fieldsNames.email.name(), email);
	}

	public String getFname() {
		return field(fieldsNames.first_name.name());
	}

	public void setFname(String fname) {
		setField(fieldsNames.first_name.name(), fname);
	}

	public void setMname(String mname) {
		setField(MIDDLE_NAME, mname);
	}

	public String getLname() {
		return field(fieldsNames.last_name.name());
	}

	public void setLname(String lname) {
		setField(fieldsNames.last_name.name(), lname);
	}

	public String getGender() {
		return field(fieldsNames.gender.name());
	}

	public void setGender(String gender) {
		setField(fieldsNames.gender.name(), gender);
	}

	public String getLocale() {
		return field(fieldsNames.locale.name());
	}

	public void setLocale(String locale) {
		setField(fieldsNames.locale.name(), locale);
	}

	public String getLocationName() {
		return field(fieldsNames.location_name.name());
	}

	public void setLocationName(String locationName) {
		setField(fieldsNames.location_name.name(), locationName);
	}

	public String getTimezone() {
		return field(fieldsNames.timezone.name());
	}

	public void setTimezone(String timezone) {
		setField(fieldsNames.timezone.name(), timezone);
	}

	public String getBio() {
		return field(fieldsNames.bio.name());
	}

	public void setBio(String bio) {
		setField(fieldsNames.bio.name(), bio);
	}

	public String getBirthDate() {
		return field(fieldsNames.birthday.name());
	}

	public void setBirthDate(String birthDate) {
		setField(fieldsNames.birthday.name(), birthDate);
	}

	/**
	 * Stored as the decimal text of the number; for example, 42 becomes "42".
	 */
	public void setBirthDate(long birthDate) {
		setBirthDate(String.valueOf(birthDate));
	}

	public String getInfluenceScore() {
		return field(INFLUENCE_SCORE);
	}

	public void setInfluenceScore(String influenceScore) {
		setField(INFLUENCE_SCORE, influenceScore);
	}

	/**
	 * String.valueOf gives "3.0" for 3, and "NaN" for NaN.
	 */
	public void setInfluenceScore(double influenceScore) {
		setInfluenceScore(String.valueOf(influenceScore));
	}

	public void setEnterpriseScore(String enterpriseScore) {
		setField(ENTERPRISE_SCORE, enterpriseScore);
	}

	public void setEnterpriseScore(int enterpriseScore) {
		setEnterpriseScore(String.valueOf(enterpriseScore));
	}

	public void setSpamScore(String spamScore) {
		setField(SPAM_SCORE, spamScore);
	}

	public void setSpamScore(int spamScore) {
		setSpamScore(String.valueOf(spamScore));
	}

	/**
	 * A primitive cannot be null, so this always stores a value, "0" for 0.
	 */
	public void setVccContactId(long vccContactId) {
		setField(VCC_CONTACT_ID, String.valueOf(vccContactId));
	}

	/**
	 * The tenant's custom email field name (tenants.emailCustomField, default "email"), read once.
	 */
	public String getEmailCustomField() {
		// A null answer is not cached, so the next call queries again.
		if (emailCustomField == null) {
			emailCustomField = SOLRAuthorRequests.getEmailField(getTenantId());
		}
		return emailCustomField;
	}

	/**
	 * The VCC field id of the tenant's custom email field, read once.
	 */
	public String getEmailCustomFieldId() {
		// The field name is needed first, so the first call may run both lookups.
		if (emailCustomFieldId == null) {
			emailCustomFieldId = SOLRAuthorRequests.getEmailFieldId(getTenantId(), getEmailCustomField());
		}
		return emailCustomFieldId;
	}

	public String getFacebookAccessToken() {
		return field(FACEBOOK_ACCESS_TOKEN);
	}

	/**
	 * Handle id of the author's Facebook account, or null without one.
	 */
	public String getFacebookUserId() {
		// The first account whose type matches Facebook, ignoring case, wins. The SOLR list is
		// searched before accounts85.
		SOLRAuthorAccount account = getSolrAccount(SOLRAuthorAccount.ACCOUNT_FACEBOOK);
		if (account != null) return account.getHandleId();
		AuthorAccount account85 = getAccount(AuthorAccount.ACCOUNT_FACEBOOK);
		return account85 != null ? account85.getHandleId() : null;
	}

	/**
	 * Handle name of the author's Facebook account, or null without one.
	 */
	public String getFacebookUserName() {
		SOLRAuthorAccount account = getSolrAccount(SOLRAuthorAccount.ACCOUNT_FACEBOOK);
		if (account != null) return account.getHandleName();
		AuthorAccount account85 = getAccount(AuthorAccount.ACCOUNT_FACEBOOK);
		return account85 != null ? account85.getHandleName() : null;
	}

	public String getTwitterAccessToken() {
		return field(TWITTER_ACCESS_TOKEN);
	}

	public String getTwitterAccessTokenSecret() {
		return field(TWITTER_ACCESS_TOKEN_SECRET);
	}

	public String getTwitterConsumerKey() {
		return field(TWITTER_CONSUMER_KEY);
	}

	public String getTwitterConsumerSecret() {
		return field(TWITTER_CONSUMER_SECRET);
	}

	public String getTwitterUserName() {
		return twitterUserName;
	}

	/**
	 * A Facebook request carries an access token and a Facebook user id or name.
	 */
	public boolean isLoadFacebookAuthor() {
		return getFacebookAccessToken() != null && (getFacebookUserId() != null || getFacebookUserName() != null);
	}

	/**
	 * A Twitter request carries an access token and a screen name.
	 */
	public boolean isLoadTwitterAuthor() {
		return getTwitterAccessToken() != null && twitterUserName != null;
	}

	public Collection<SOLRAuthorAccount> getAccounts() {
		return accounts;
	}

	public void addAccounts(SOLRAuthorAccount account) {
		accounts.add(account);
	}

	public Collection<SOLRNote> getNotes() {
		return notes;
	}

	public void addNote(SOLRNote note) {
		notes.add(note);
	}

	private SOLRAuthorAccount getSolrAccount(String type) {
		for (SOLRAuthorAccount account : accounts) {
			// A null type argument throws; an account with a null type simply does not match.
			if (type.equalsIgnoreCase(account.getType())) return account;
		}
		return null;
	}

	/**
	 * The author's database account of the given type, or null.
	 */
	public AuthorAccount getAccount(String type) {
		for (AuthorAccount account : accounts85) {
			if (type.equalsIgnoreCase(account.getType())) return account;
		}
		return null;
	}

	public void addAccount85(AuthorAccount account) {
		accounts85.add(account);
	}

	public void loadFacebookInformation() {
		SOLRAuthorRequests.loadFacebookInformationToAuthor(this);
	}

	/**
	 * -2 when Twitter's rate limit was hit, -1 otherwise (see SOLRAuthorRequests).
	 */
	public int loadTwitterInformation() {
		return SOLRAuthorRequests.loadTwitterInformation(this);
	}

	/**
	 * Id of the author that already owns one of this author's accounts, or null.
	 */
	public String checkIfAccountsExistsInDatabase() {
		// Throws NumberFormatException when the tenant id is null or not numeric. The first
		// account that already exists wins.
		Long tid = Long.parseLong(getTenantId());
		for (AuthorAccount account : accounts85) {
			String authorId = account.accountExists(tid);
			if (authorId != null) return authorId;
		}
		return null;
	}

	/**
	 * Id of the stored author with this author's email, else of one owning one of its accounts,
	 * or null.
	 */
	public String getContactIdFromPersonalData() {
		String email = getEmail();
		// An empty email is skipped like a missing one. An email match takes priority over any
		// account match.
		if (email != null && !email.isEmpty()) {
			Author byEmail = SOLRAuthorRequests.getAuthorByEmailFromDB(getTenantId(), email, getFive9DomainId());
			if (byEmail != null) return byEmail.getId();
		}
		Long tid = Long.parseLong(getTenantId());
		for (AuthorAccount account : accounts85) {
			String contactId = account.getContactIdFromAccount(tid);
			if (contactId != null) return contactId;
		}
		return null;
	}

	public int saveNewAuthorInDatabase() {
		return SOLRAuthorRequests.saveNewAuthorInDatabase(this);
	}

	/** The first and last name joined; the display name when both are missing. */
	String getFullName() {
		// Example: first "Ann" with last null gives "Ann"; both null returns the name, which may
		// itself be null.
		return (getFname() == null && getLname() == null) ? getName()
				: ((getFname() != null ? getFname() : "") + " " + (getLname() != null ? getLname() : "")).trim();
	}

	/**
	 * Same as SOLRAuthorRequests.updateAuthorInDatabase but keeps the stored bio; returns the
	 * update count, or -1 without a connection or on error.
	 */
	public int updateAuthorInDatabaseWithNoBIOUpdate() {
		ODBCAccess dbAccess = TenantAccessManager.getInstance().getODBCAccess(Long.parseLong(getTenantId()), TenantAccessManager.WRITE_CONNECTION);
		if (dbAccess == null) {
			return -1;
		}
		try {
			// bio and birthday are not in the SET list, so their stored values stay. Every listed
			// column is overwritten, with null where the field is absent.
			dbAccess.CreatePrepareStatement("UPDATE author SET name = ?, firstName = ?, middleName = ?, lastName = ?, email = ?, "
					+ "gender = ?, timezone = ?, locale = ?, locationName = ? WHERE id = ? AND tenantId = ?");
			dbAccess.SetField(1, getFullName());
			dbAccess.SetField(2, getFname());
			// middleName is always written as an empty string; the middle_name field is not read
			// here.
			dbAccess.SetField(3, "");
			dbAccess.SetField(4, getLname());
			dbAccess.SetField(5, getEmail());
			dbAccess.SetField(6, getGender());
			dbAccess.SetField(7, getTimezone());
			dbAccess.SetField(8, getLocale());
			dbAccess.SetField(9, getLocationName());
			dbAccess.SetField(10, getId());
			dbAccess.SetField(11, getTenantId());
			int res = dbAccess.InsertUpdate();
			log.debug("updateAuthorInDatabaseWithNoBIOUpdate: tenantId[%s] author Id[%s] result [%d]", getTenantId(), getId(), res);
			return res;
		} catch (Exception e) {
			log.exception(e, "EXCEPTION: updateAuthorInDatabaseWithNoBIOUpdate");
			return -1;
		} finally {
			// dbAccess is non-null here because of the early return, so the connection is released
			// on every path.
			dbAccess.Disconnect();
		}
	}

	/**
	 * Stores this author's accounts under the given author id.
	 */
	public void updateAuthorAccounts(String authorId) {
		// Each account is updated on its own. The return code of updateAccount is ignored, so a
		// rejected or failed account does not stop the others.
		long tid = Long.parseLong(getTenantId());
		for (AuthorAccount account : accounts85) {
			account.updateAccount(tid, authorId);
		}
	}

	/**
	 * Saves this author's accounts as new rows of the given contact, or of this author when null.
	 */
	public void saveAuthorAccounts(String contactId) {
		Long tid = Long.parseLong(getTenantId());
		for (AuthorAccount account : accounts85) {
			// A null contactId falls back to this author's id. The saveAccount return codes are
			// ignored.
			account.saveAccount(tid, contactId != null ? contactId : getId());
		}
	}

	/**
	 * Moves the social items of this author to the given author id.
	 */
	public void updateSocialItemAuthor(String newAuthorId) {
		// Arguments go in the order tenant, new author id, then this author's current id.
		SOLRAuthorRequests.updateSocialItemAuthor(getTenantId(), newAuthorId, getId());
	}

	/**
	 * Takes over the other author's fields, field ids, accounts and notes; its values win.
	 */
	public void mergeContact(Author other) {
		// A null other leaves this author unchanged.
		if (other == null) return;
		// On a shared key the other author's value replaces this one, and keys only this author
		// has stay. The lists are appended without a duplicate check, so merging the same author
		// twice repeats its accounts and notes.
		mapOfFields.putAll(other.mapOfFields);
		mapOfFieldsIds.putAll(other.mapOfFieldsIds);
		accounts.addAll(other.accounts);
		notes.addAll(other.notes);
		accounts85.addAll(other.accounts85);
	}

	public void printContactInfo() {
		log.debug("Author tenantId[%s] id[%s] fields%s fieldIds%s accounts[%d] notes[%d]", getTenantId(), getId(),
				mapOfFields, mapOfFieldsIds, accounts.size() + accounts85.size(), notes.size());
	}

	/**
	 * The author as attached to a social item.
	 */
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		// org.json drops a key whose value is null, so absent fields are left out of the object
		// rather than written as null.
		json.put("id", getId());
		json.put("name", getName());
		json.put("firstName", getFname());
		json.put("lastName", getLname());
		json.put("email", getEmail());
		json.put("gender", getGender());
		json.put("locale", getLocale());
		json.put("timezone", getTimezone());
		json.put("locationName", getLocationName());
		json.put("bio", getBio());
		json.put("birthday", getBirthDate());
		json.put("avatar", field(fieldsNames.avatar.name()));
		json.put("influenceScore", getInfluenceScore());
		JSONArray accountsJson = new JSONArray();
		// SOLR accounts come first, then database accounts.
		accounts.forEach(account -> accountsJson.put(account.toJSON()));
		accounts85.forEach(account -> accountsJson.put(account.toJSON()));
		json.put("accounts", accountsJson);
		return json;
	}

	/**
	 * The stored contact document: every field, the field ids, accounts and notes.
	 */
	public JSONObject toContactJSON() {
		// Copies every field under its own name, request keys included. tenantId, fieldIds,
		// accounts and notes are put afterwards, so they replace fields of the same name.
		JSONObject json = new JSONObject(mapOfFields);
		json.put("tenantId", getTenantId());
		json.put("fieldIds", new JSONObject(mapOfFieldsIds));
		JSONArray accountsJson = new JSONArray();
		accounts.forEach(account -> accountsJson.put(account.toJSON()));
		accounts85.forEach(account -> accountsJson.put(account.toJSON()));
		json.put("accounts", accountsJson);
		JSONArray notesJson = new JSONArray();
		notes.forEach(note -> notesJson.put(new JSONObject(note.getMapOfFields())));
		json.put("notes", notesJson);
		return json;
	}

	@Override
	public String toString() {
		return "Author[tenant " + tenantId + ", id " + getId() + ", " + getName() + "]";
	}
}
