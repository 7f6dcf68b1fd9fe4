/*
 * Looks up a tenant's contact and turns it into an Author, either from the tenant's VCC partition
 * tables (by contact id or by email) or from the SCC author and contacts tables (by email), and
 * writes an Author's JSON into author_docs. One shared instance holds the VCC host settings, and
 * init must run before any VCC lookup, because those lookups copy the primary host's credential
 * and take connections from the pool service that init sets up. Each lookup opens one ODBCAccess,
 * runs one prepared query, collects its rows, disconnects in a finally block, and then builds the
 * Author through createAuthor so unset fields keep its defaults. Query exceptions are logged
 * rather than thrown, and a lookup that collects no rows returns null.
 */
package com.syratec.contact;

import com.syratec.db.DBHostInfo;
import com.syratec.db.Five9DBAccessSvc;
import com.syratec.db.Five9DBHostInfoManager;
import com.syratec.db.Five9TenantInfo;
import com.syratec.db.Five9TenantInfoManager;
import com.syratec.db.VccDBQuery;
import com.syratec.db.profiling.DbProfilerInfo;
import com.syratec.db.profiling.DbProfilerSvc;
import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;
import com.minonix.authorManager.Author;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

public final class AuthorManagerEx {
	private static LoggerI log = Log4jImp.getInstance();
	/**
	 * Read once when the class loads; only formatETTime uses it, for the column width of logged
	 * elapsed times.
	 */
	private static DbProfilerInfo dbProfilerInfo = DbProfilerSvc.getInstance().getProfilerInfo();

	/**
	 * Both stay null until init runs; the VCC lookups read the primary's credential, so calling
	 * them before init fails there.
	 */
	private DBHostInfo vccPrimaryDBHostInfo	= null;
	private DBHostInfo vccSecondaryDBHostInfo	= null;
	private int vccDBMaxPoolSize = 10;
	/**
	 * Shared by every instance; init configures it and the VCC lookups borrow schema connections
	 * from it.
	 */
	private static Five9DBAccessSvc dbConnPoolSvc = Five9DBAccessSvc.getInstance();

	/**
	 * The holder class is initialised only on the first getInstance call, and JVM class
	 * initialisation creates the instance exactly once even under concurrent first calls.
	 */
	private static class SingletonHolder {public static AuthorManagerEx INSTANCE=new AuthorManagerEx();}
	public static AuthorManagerEx getInstance() {return SingletonHolder.INSTANCE;}

	private AuthorManagerEx() {}

	/**
	 * A pool size of zero or less is stored as 10, so init(p, s, 0, opt) and init(p, s, -3, opt)
	 * both configure a pool of 10; option goes to the pool service unchanged.
	 */
	public void init(DBHostInfo vccPrimaryDBHostInfo, DBHostInfo vccSecondaryDBHostInfo, int vccDBMaxPoolSize, int option) {
		this.vccPrimaryDBHostInfo = vccPrimaryDBHostInfo;
		this.vccSecondaryDBHostInfo = vccSecondaryDBHostInfo;
		if (vccDBMaxPoolSize <= 0) vccDBMaxPoolSize = 10;//set a default number if none is provided
		this.vccDBMaxPoolSize = vccDBMaxPoolSize;
		dbConnPoolSvc.init(this.vccPrimaryDBHostInfo, this.vccSecondaryDBHostInfo, this.vccDBMaxPoolSize, option);
	}

    /**
     * Matches only whole strings of one or more digits: "42" matches, while "4a2", " 42" and "" do
     * not.
     */
    private static final Pattern NUMBER = Pattern.compile("^\\d+$");
    /**
     * A positive vccContactId wins; otherwise userId is used only if it is all digits, so (7,
     * "42", 0) looks up contact 42 and (7, "abc", 0) returns null without a query. A digit string
     * too long for a long makes Long.valueOf throw.
     */
    public Author getVCCContact(long tenantId, String userId, long vccContactId) {
        Author author = null;
		String tn = Thread.currentThread().getName();
		log.debug("%s - getVCCContact: tenantId[%d] contactId[%s] vccContactId[%d]", tn, tenantId, userId, vccContactId);

        if(vccContactId > 0) {
            author = getContactByIdInVcc(tenantId, vccContactId);
        }
        else if(NUMBER.matcher(userId).matches()){
            author = getContactByIdInVcc(tenantId, Long.valueOf(userId));
        }
        return author;
    }

    /**
     * Parameters 1 and 3 take the tenant's partition id and parameters 2 and 4 the contact id. The
     * union merges text fields from crm_data with number fields from crm_numbers, each row giving
     * a field name and its value as data.
     */
    public static final String VCC_CONTACT_QUERY = "select d.crm_fk, d.type, i.name, d.data " +
																"from crm_field_info i inner join " +
																		"partition_?_crm_data d ON i.type = d.type " +
																"where d.crm_fk = ? " +
																"union " +
																"select d.crm_fk, d.type, i.name, d.number as data " +
																	"from crm_number_info i inner join " +
																		 "partition_?_crm_numbers d ON i.type = d.type " +
																"where d.crm_fk = ? ";
    /**
     * Builds an Author from every field row of one VCC contact, using the tenant's partition and
     * domain from Five9TenantInfo and the tenant's own DB host, reached with the primary VCC
     * credential.
     */
    public Author getContactByIdInVcc(long tenantId, long contactId) {
		String tn = Thread.currentThread().getName();
        log.debug("%s - getContactByIdInVcc: tenantId[%d] contactId[%d] BEGIN...", tn, tenantId, contactId);
		long startTime = System.currentTimeMillis();

		Five9TenantInfo ti = Five9TenantInfoManager.getInstance().getTenantInfo(tenantId);

		DBHostInfo tenantDBhostInfo = Five9DBHostInfoManager.getInstance().getDBHostInfo(tenantId);
		tenantDBhostInfo.setCredential(vccPrimaryDBHostInfo.getCredential());//use the same credential as the primary VCC DB

		ODBCAccess vccDBaccess = dbConnPoolSvc.getVccODBCAccessBySchema(tenantDBhostInfo);
		// No connection means null without a log entry, the same result as a contact that is not
		// found.
		if(vccDBaccess == null) { return null; }

        Author author = null;
        Map<String, String> contactMaps = new HashMap<String, String>();
        long fk = -1;
        try {
			vccDBaccess.CreatePrepareStatement(VCC_CONTACT_QUERY);

			vccDBaccess.SetField(1, ti.getFive9partitionid());
			vccDBaccess.SetField(2, contactId);
			vccDBaccess.SetField(3, ti.getFive9partitionid());
			vccDBaccess.SetField(4, contactId);
			ResultSet result = vccDBaccess.Select();

			while(result.next()) {
				// The where clause filters on crm_fk, so every row carries the same crm_fk and fk
				// ends up equal to contactId.
				if(fk < 0) fk = result.getLong("crm_fk");
				// Keyed by field name, so if a text field and a number field share a name,
				// whichever row comes later overwrites the other.
				contactMaps.put(result.getString("name"), result.getString("data"));
			}
			log.debug("Tabarnack[%s]", contactMaps.toString());
        }
        catch(Exception ex) {
            log.exception(ex, "Exception in getContactByIdInVcc for tenantId[%d] contactId[%d]", tenantId, contactId);
        }
        finally{
			// Runs whether the query succeeded or threw, returning the connection before the
			// Author is built.
			vccDBaccess.Disconnect();
        }

		// Build the author document
		if(contactMaps.size() > 0) {
			// The id is a fresh random UUID, so two lookups of the same contact give Authors with
			// different ids; the VCC contact id is kept separately through setVccContactId.
			author = createAuthor(tenantId, ti.getFive9domainid(), UUID.randomUUID().toString());
			author.setVccContactId(fk);
			for(Map.Entry<String, String> entry : contactMaps.entrySet()) {
				if(VccDBQuery.FIELDNAMES.first_name.name().equals(entry.getKey())){
					author.setFname(entry.getValue());//d.data
				}
				if(VccDBQuery.FIELDNAMES.last_name.name().equals(entry.getKey())){
					author.setLname(entry.getValue());//d.data
				}
				// Every field, first and last name included, is also stored as a generic field.
				author.AddField(entry.getKey(), entry.getValue());
			}
			author.setName(author.getFname() + " " + author.getLname());
			log.debug("getContactByIdInVcc:  tenantId[%d] contactId[%d] - FOUND in VCC DB.", tenantId, contactId);
		}
		else{
			log.debug("getContactByIdInVcc:  tenantId[%d] contactId[%d] - NOT FOUND in VCC DB.", tenantId, contactId);
		}

		long elapsedTime = System.currentTimeMillis() - startTime;
		log.debug("elapsedTime: %s - %s - getContactByIdInVcc: tenantId[%d] contactId[%d]", formatETTime(elapsedTime), tn, tenantId, contactId);

        return author;
    }

    /**
     * domainId is not used; the domain comes from the tenant info inside
     * getAuthorByEmailInVccCustDB.
     */
    public Author getContactByEmailInVcc(long tenantId, long domainId, String email) {
        return getAuthorByEmailInVccCustDB(tenantId, email);
    }

	/**
	 * Only the first matching author row that has a deletionTime of 0 is used, and the left join
	 * leaves the contacts columns null when the author has no linked contact.
	 */
	public Author getContactByEmailInScc(long tenantId, long domainId, String email){
        Author author = null;
		String tn = Thread.currentThread().getName();
		log.debug("%s - getSccEmail: tenantId[%s] domainId[%s] email[%s] BEGIN...", tn, tenantId, domainId, email);
		long startTime = System.currentTimeMillis();

		ODBCAccess sccDBaccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if(sccDBaccess == null){return null;}

		// The empty-string defaults last only if no row matches; a matched row replaces them with
		// the column values, which may be null.
		String contactId = null, firstName = null, lastName = null, spamScore = "", enterpriseScore = "", gender = "", timezone = "", locale = "", bio = "";
		long vccContactId = -1;
		try {
			sccDBaccess.CreatePrepareStatement("SELECT a.*, c.* FROM author a left join contacts c on a.personId=c.personId WHERE a.tenantid = ? AND a.email = ? AND a.deletionTime=0");
			sccDBaccess.SetField(1, tenantId);
			sccDBaccess.SetField(2, email);
			ResultSet result = sccDBaccess.Select();
			if(result.next()) {
				contactId = result.getString("id");
				firstName = result.getString("firstName");
				lastName = result.getString("lastName");
				spamScore = result.getString("SpamScore");
				enterpriseScore = result.getString("enterpriseScore");
				gender = result.getString("gender");
				timezone = result.getString("timeZone");
				locale = result.getString("locale");
				bio = result.getString("bio");
				// getLong gives 0 for SQL NULL, so vccContactId is 0 when the author has no linked
				// five9Id and stays -1 only when no row matched.
				vccContactId = result.getLong("five9Id");//get the actual VCC contact id, not just the contactId from SCC DB
			}
		}
		catch(Exception ex) {
			log.exception(ex, "Exception in getContactByEmailInScc for tenantId[%s] domainId[%s] email[%s]", tenantId, domainId, email);
		}
		finally{
			sccDBaccess.Disconnect();
		}

		// A separate try, so an exception while building the Author is logged and leaves author as
		// whatever it held at that moment.
		try {
			if(contactId != null){
				author = createAuthor(tenantId, domainId, contactId);
				author.setFname(firstName);
				author.setLname(lastName);
				author.setEmail(email);
				author.setSpamScore(spamScore);
				author.setEnterpriseScore(enterpriseScore);
				author.setGender(gender);
				author.setTimezone(timezone);
				author.setLocale(locale);
				author.setBio(bio);
				if((firstName == null || firstName.isEmpty()) && (lastName == null || lastName.isEmpty())){//if the first name and last name is empty, we will rely on the email to display
					author.setFname(email);
					log.debug("Replacing with email: FName: '%s' LName: '%s' Author: '%s'",author.getFname(), author.getLname(), author.getEmail());
				}
				author.setName(author.getFname() + " " + author.getLname());
				author.setVccContactId(vccContactId);
			}
			else{
				log.debug("getContactByEmailInScc for tenantId[%s] domainId[%s] email[%s] - NOT FOUND in SCC DB.", tenantId, domainId, email);
			}
		}
		catch(Exception ex) {
			log.exception(ex, "Exception in getContactByEmailInScc for tenantId[%s] domainId[%s] email[%s]", tenantId, domainId, email);
		}

		long elapsedTime = System.currentTimeMillis() - startTime;
		log.debug("elapsedTime: %s - %s - getSccEmail: tenantId[%s] domainId[%s] email[%s]", formatETTime(elapsedTime), tn, tenantId, domainId, email);

		return author;
	}

	/**
	 * Tenant and domain ids become strings for the Author constructor; scores, gender and birth
	 * date default to "0" and the text fields to "", and callers overwrite the ones they know.
	 */
	public Author createAuthor(long tenantId, long domainId, String contactId){
		Author author = new Author(tenantId+"", contactId, domainId+"");
		author.setInfluenceScore("0");
		author.setSpamScore("0");
		author.setEnterpriseScore("0");
		author.setGender("0");
		author.setBirthDate("0");
		author.setTimezone("");
		author.setLocale("");
		author.setLocationName("");
		author.setBio("");
		return author;
	}

	/**
	 * The query finds the data rows whose field has data_type 9 and whose value equals the email,
	 * then joins every row with the same crm_fk, keeping only first_name, last_name and email.
	 * Parameters 1 and 2 take the partition id and parameter 3 the email.
	 */
	private Author getAuthorByEmailInVccCustDB(long tenantId, String email){
		Author author = null;
		String tn = Thread.currentThread().getName();
		log.debug("%s - getVccEmail:  tenantId[%s] email[%s] BEGIN...", tn, tenantId, email);
		long startTime = System.currentTimeMillis();

		Five9TenantInfo ti = Five9TenantInfoManager.getInstance().getTenantInfo(tenantId);

		DBHostInfo tenantDBhostInfo = Five9DBHostInfoManager.getInstance().getDBHostInfo(tenantId);
		tenantDBhostInfo.setCredential(vccPrimaryDBHostInfo.getCredential());//use the same credential as the primary VCC DB

		ODBCAccess vccDBaccess = dbConnPoolSvc.getVccODBCAccessBySchema(tenantDBhostInfo);
		if(vccDBaccess == null) { return null; }


 		Map<String, String> contactMaps = new HashMap<String, String>();
		long fk = -1;

		try {
			vccDBaccess.CreatePrepareStatement("SELECT o.crm_fk, o.type, cfio.name, o.data  FROM crm_field_info cfii  INNER JOIN \tpartition_?_crm_data i ON cfii.type = i.type  INNER JOIN  \tpartition_?_crm_data o ON i.crm_fk = o.crm_fk  INNER JOIN  crm_field_info cfio ON cfio.type = o.type  WHERE (cfio.name='first_name' || cfio.name='last_name' || cfio.name='email')  AND cfii.data_type = 9 AND i.data = ?");

			vccDBaccess.SetField(1, ti.getFive9partitionid());
			vccDBaccess.SetField(2, ti.getFive9partitionid());
			vccDBaccess.SetField(3, email);
			ResultSet result = vccDBaccess.Select();

			while(result.next()) {
				// If several contacts hold this email, rows of all of them land in one map, where
				// later names overwrite earlier ones, while fk keeps the first contact's id.
				if(fk < 0) fk = result.getLong("crm_fk");//keep the crm_fk of the first row found
				contactMaps.put(result.getString("name"), result.getString("data"));
			}
		}
		catch(Exception ex) {
			log.exception(ex, "Exception in getAuthorByEmailInVccCustDB for tenantId[%s] email[%s]", tenantId, email);
		}
		finally{
			vccDBaccess.Disconnect();
		}

		if(contactMaps.size() > 0){
			//Build the author document
			author = createAuthor(tenantId, ti.getFive9domainid(), UUID.randomUUID().toString());
			// The email comes from the argument, not from the row, and unlike the lookup by id no
			// generic fields are added.
			author.setEmail(email);
			author.setVccContactId(fk);
			for(Map.Entry<String, String> entry : contactMaps.entrySet()) {
				if(VccDBQuery.FIELDNAMES.first_name.name().equals(entry.getKey())){
					author.setFname(entry.getValue());//d.data
				}
				if(VccDBQuery.FIELDNAMES.last_name.name().equals(entry.getKey())){
					author.setLname(entry.getValue());//d.data
				}
			}
			if((author.getFname() == null || author.getFname().isEmpty()) && (author.getLname() == null || author.getLname().isEmpty())){//if the first name and last name is empty, we will rely on the email to display
					author.setFname(email);
					log.debug("Replacing with email: FName: '%s' LName: '%s' Author: '%s'",author.getFname(), author.getLname(), author.getEmail());
				}
			author.setName(author.getFname() + " " + author.getLname());
		}
		else {
			//else author will remain null (negative find)
			log.debug("getAuthorByEmailInVccCustDB:  tenantId[%s] email[%s] - NOT FOUND in VCC DB.", tenantId, email);
		}

		long elapsedTime = System.currentTimeMillis() - startTime;
		log.debug("elapsedTime: %s - %s - getVccEmail: tenantId[%s] email[%s]", formatETTime(elapsedTime), tn, tenantId, email);

		return author;
	}

	/**
	 * A null Author is logged and ignored. A tenant id that is not numeric makes Long.valueOf
	 * throw before any connection is opened.
	 */
	public void upsertAuthorDocument(Author author) {
		if (author == null) {
			log.error("Author object cannot be null!");
			return;
		}

		long tenantId = Long.valueOf(author.getTenantId());
        log.debug("upsertAuthorDocument:  tenantId[%s] contactId[%s]  contactJSON[%s]", tenantId, author.getId(), author.toContactJSON());

		ODBCAccess sccDBaccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if(sccDBaccess == null) { return; }

		// author_id and tenant_id go into the insert, and creation and modification times are
		// epoch milliseconds from now(3). On a duplicate key, only author_doc and
		// modification_time are replaced, so creation_time and deletion_time keep their stored
		// values.
		final String strSQL = "insert into author_docs " +
					" (author_id, tenant_id, author_doc, creation_time, modification_time, deletion_time) " +
					" values(?, ?, ?, unix_timestamp(now(3))*1000, unix_timestamp(now(3))*1000, 0) " +
					" on duplicate key update author_doc = values(author_doc), modification_time = values(modification_time)";

        try {
			// Built inside the try so that a failure while serialising is logged like a database
			// error.
			String authorJsonStr = author.toContactJSON().toString();
			sccDBaccess.CreatePrepareStatement(strSQL);
			sccDBaccess.SetField(1, author.getId());
			sccDBaccess.SetField(2, tenantId);
			sccDBaccess.SetField(3, authorJsonStr);
			sccDBaccess.InsertUpdate();
		}
		catch (Exception e) {
			log.exception(e, "Exception in upserting ACC author_docs table for tenantId[%s] contactId[%s]", tenantId, author.getId());
        }
        finally {
			sccDBaccess.Disconnect();
        }
    }
    
    /**
     * Left-justifies the value in a field as wide as the profiler's space count, so a width of 6
     * turns 42 into "42    " and keeps the elapsed-time columns in the logs aligned.
     */
    protected static String formatETTime(long elapsedTime) {
		String textETFormat = "%-" + dbProfilerInfo.getETFormatSpaceCount() + "d";
		return String.format(textETFormat, elapsedTime);
	}

}
