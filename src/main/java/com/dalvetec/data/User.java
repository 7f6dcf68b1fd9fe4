/*
 * Holds one user's identity, per-channel limits and routing flags, loads them from the tenant's
 * database and sends them as form posts to the server at Keys.SCC_SERVER_PATH. executeAction is
 * the entry point: action 1 posts a delete for the current id, and any other value runs loadUser.
 * loadUser selects either one user by id or every user sharing a settings row, and for each row it
 * resets the fields with cleanUser, fills them from the row and posts them with addToMinoNix.
 * executeAvatarAction instead resolves an avatar URL with loadUserAvatar and posts the user only
 * when a URL was found. One instance is reused across rows, so fields that cleanUser leaves alone,
 * such as avatarURL and timeZone, carry over from one post to the next.
 */
package com.dalvetec.data;

import com.re.common.ODBCAccess;
import com.dalvetec.utils.HTTPConnection;
import com.dalvetec.utils.Keys;
import com.dalvetec.utils.StartupProperties;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class User {
	//
	// CLASS PROPS.	
	private static final Logger LOGGER = LogManager.getLogger(User.class);
	/**
	 * User id sent as the remote id; loadUserAvatar first reads it as a custom_resource id and
	 * then replaces it with the matching user_cust id, and deleteUser refuses the value 0.
	 */
	private long id = 0;
	/**
	 * Stays at -1 unless set; any value above 0 makes loadUser select every user whose own or
	 * profile settings row has this id, instead of the single user matching id.
	 */
	private long sccSettingsId = -1;
	private String name = "";
	private String email = "";
	private String first_name = "";
	private String last_name = "";
	private String externalId = "";
	/**
	 * loadUser sets 5 for a row with the DomainSupervisor role and 3 otherwise; cleanUser restores
	 * 3.
	 */
	private long	role = 3;// agent

	/**
	 * Per-channel limits; the setters turn a null Long into 0, so these never hold anything but a
	 * number from the row or 0.
	 */
	private long	max_chat = 0;
	private long	max_email = 0;
	private long	max_social = 0;
	private long	max_case = 0;
	
	/**
	 * Must be set before loading or posting, since the queries take their database access and
	 * domain id from it and the URLs take its name.
	 */
	private Tenant tenant = null;

	//
	// ACD PROPS
	private long 	acdMode	= 1;
	/**
	 * Enabled flags are 0 or 1. Their set-only setters can raise a flag but never clear it, so
	 * cleanUser must zero them before each row.
	 */
	private long 	chat_enabled_flag	= 0;
	private long 	email_enabled_flag	= 0;
	private long 	social_enabled_flag	= 0;
	private long 	case_enabled_flag	= 0;
	
	/**
	 * Routing flags per channel; set through the *_ACD_enabled setters they hold 1 or 2, and 0
	 * only until first set.
	 */
	private long 	chat_acd_flag	= 0;
	private long 	email_acd_flag	= 0;
	private long 	social_acd_flag	= 0;
	private long 	case_acd_flag	= 0;

	private String avatarURL = "";
	private String timeZone = "";

	/**
	 * Ids gathered by addGroup and joined by generateGroupsString for the group post; nothing here
	 * clears the list.
	 */
	private List<Long> groupList = new ArrayList<Long>();
	//
	// GETTERS - SETTERS
	public final long getId() {
		return id;
	}
	public final void setId(final long id) {
		this.id = id;
	}

	public long getSccSettingsId() {
		return sccSettingsId;
	}
	public void setSccSettingsId(long settingsId) {
		this.sccSettingsId = settingsId;
	}
	public final String getName() {
		return name;
	}
	public final void setName(final String name) {
		if(name!=null)
			this.name = name;
	}

	 public final String getEmail()
	  {
	    return this.email; 
	  }
	  public final void setEmail(String email)
	  {
	    if(email!=null)
	      this.email = email;
	  }

	  public final String getExternalId()
	  {
	    return this.externalId;
	  }
	  public final void setExternalId(String extarnalId)
	  {
	    this.externalId = extarnalId;
	  }

	public final long getRole() {
		return role;
	}
	public final void setRole(final long role) {
		this.role = role;
	}

	public final Tenant getTenant() {
		return tenant;
	}
	public final void setTenant(final Tenant tenant) {
		this.tenant = tenant;
	}

	public final long getMax_chat() {
		return max_chat;
	}
	public final long getMax_email() {
		return max_email;
	}
	public final long getMax_social() {
		return max_social;
	}
	public final long getMax_case(){
		return max_case;
	}

	public final String getFirst_name(){
		try{
			if(first_name==null || first_name.isEmpty()){
				int end = email.lastIndexOf("@");
				first_name = email.substring(0,end);
			}
		}catch(Exception exc){
		}
		return first_name;
	}
	/**
	 * Unlike setName and setEmail this accepts null, which getFirst_name then treats like an empty
	 * name.
	 */
	public final void setFirst_name(final String first_name){
		this.first_name = first_name;
	}

	public final String getLast_name(){
		return last_name;
	}
	public final void setLast_name(final String last_name){
		this.last_name = last_name;
	}
	
	//
	// ACD PROPS GETTERS/SETTERS
	public final long getAcdMode(){
		return acdMode;
	}
	public final void setAcdMode(final long acd){
		this.acdMode = acd;
	}

	public final long getChat_acd_flag() {
		return chat_acd_flag;
	}
	public final void setChat_acd_flag(long chat_acd_flag) {
		this.chat_acd_flag = chat_acd_flag;
	}

	public final long getEmail_acd_flag() {
		return email_acd_flag;
	}
	public final void setEmail_acd_flag(long email_acd_flag) {
		this.email_acd_flag = email_acd_flag;
	}

	public final long getSocial_acd_flag() {
		return social_acd_flag;
	}
	public final void setSocial_acd_flag(long social_acd_flag) {
		this.social_acd_flag = social_acd_flag;
	}

	public final long getCase_acd_flag() {
		return case_acd_flag;
	}
	public final void setCase_acd_flag(long case_acd_flag) {
		this.case_acd_flag = case_acd_flag;
	}

	public final long getChat_enabled_flag() {
		return chat_enabled_flag;
	}
	public final void setChat_enabled_flag(long chat_enabled_flag) {
		this.chat_enabled_flag = chat_enabled_flag;
	}

	public final long getEmail_enabled_flag() {
		return email_enabled_flag;
	}
	public final void setEmail_enabled_flag(long email_enabled_flag) {
		this.email_enabled_flag = email_enabled_flag;
	}

	public final long getSocial_enabled_flag() {
		return social_enabled_flag;
	}

	public final void setSocial_enabled_flag(long social_enabled_flag) {
		this.social_enabled_flag = social_enabled_flag;
	}

	public final long getCase_enabled_flag() {
		return case_enabled_flag;
	}
	public final void setCase_enabled_flag(long case_enabled_flag) {
		this.case_enabled_flag = case_enabled_flag;
	}  

	public final String getTimeZone() {
		return timeZone;
	}

	public final void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}  

	public final String getAvatarURL() {
		return avatarURL;
	}

	public final void setAvatarURL(String avatarURL) {
		this.avatarURL = avatarURL;
	}	

	/**
	 * Null ids are dropped, so generateGroupsString can unbox every entry.
	 */
	void addGroup(final Long groupId){
		if(groupId!=null)
			groupList.add(groupId);
	}

	// ACD flag values: 1 = regular ACD, 2 = intelligent routing
	public final void setChat_ACD_enabled(long pChat_flag)
	{
		// Any input other than 2 stores 1: the routing bit from loadUser arrives as 0 or 2, giving
		// 1 or 2, and cleanUser's 0 also yields 1.
		long flag = 1;
		try {
			if (pChat_flag == 2) {
				flag = 2;
			}
		} catch (Exception e) {}
		this.chat_acd_flag = flag;
	}

	public final void setEmail_ACD_enabled(long pEmail_flag)
	{
		long flag = 1;
		try {
			if (pEmail_flag == 2) {
				flag = 2;
			}
		} catch (Exception e) {}
		this.email_acd_flag = flag;
	}

	public final void setSocial_ACD_enabled(long pSocial_flag)
	{
		long flag = 1;
		try {
			if (pSocial_flag == 2) {
				flag = 2;
			}
		} catch (Exception e) {}
		this.social_acd_flag = flag;
	}

	public final void setCase_ACD_enabled(long pCase_flag)
	{
		long flag = 1;
		try {
			if (pCase_flag == 2) {
				flag = 2;
			}
		} catch (Exception e) {}
		this.case_acd_flag = flag;
	}

	public final void setChat_flag_enabled(long pChat_flag)
	{
		// Only raises the flag; 0 or negative input leaves the current value, which is why
		// loadUser calls cleanUser first.
		if (pChat_flag > 0)
			this.chat_enabled_flag = 1;
	}

	public final void setEmail_flag_enabled(long pEmail_flag)
	{
		if (pEmail_flag > 0)
			this.email_enabled_flag = 1;
	}

	public final void setCase_flag_enabled(long pCase_flag)
	{
		if (pCase_flag > 0)
			this.case_enabled_flag = 1;
	}

	public final void setSocial_flag_enabled(long pSocial_flag)
	{
		if (pSocial_flag > 0)
			this.social_enabled_flag = 1;
	}


	/**
	 * A null limit becomes 0 before unboxing, so the assignment cannot throw.
	 */
	public final void setMax_social(Long pMaxSocial){
		if(pMaxSocial==null)
			pMaxSocial = (long) 0;
		this.max_social = pMaxSocial;
	}

	public final void setMax_email(Long pMax_email){
		if(pMax_email==null)
			pMax_email = (long) 0;
		this.max_email = pMax_email;
	}

	public final void setMax_chat(Long pMax_chat){
		if(pMax_chat==null)
			pMax_chat = (long) 0;
		this.max_chat = pMax_chat;
	}

	public final void setMax_case(Long pMax_case){
		if(pMax_case==null)
			pMax_case = (long) 0;
		this.max_case = pMax_case;
	}

	private boolean loadUserAvatar(final boolean async){
		LOGGER.debug("");
		LOGGER.debug("    [loadUserAvatar]");
		LOGGER.debug("");
		LOGGER.debug("");
		LOGGER.debug("    checking file system");

		// With no file system prefix configured no URL can be built, so the method returns false
		// before opening a connection.
		String fileSystem = StartupProperties.getInstance().getF9FileSystem();
		if(fileSystem==null || fileSystem.isEmpty()){
			LOGGER.debug("       No file system added");
			return false;
		}
		
		ResultSet			r	= null;
		String mainDbName = StartupProperties.getInstance().getF9DbName();

		try{
			LOGGER.debug("    custom_resource.id {}", getId());
			LOGGER.debug("");
			// Builds the URL as prefix + host provider id (1 when the domain has no provider) +
			// "/domains/" + domain + "/image/" + filename, e.g. prefix "F", provider 3, domain 7,
			// file "a.png" gives "F3/domains/7/image/a.png". Only a row whose custom_resource is
			// some user's avatar is returned.
			String lvQuery = "SELECT concat(" 
					+ "		'"+ fileSystem +"',"
					+ "     ifnull("
					+ "         ("
					+ "             SELECT h.provider_fk"
					+ "				FROM "+mainDbName+".domain d " 
					+ "			    left join "+mainDbName+".domain_host dh on dh.id=d.domain_host_fk"
					+ "			    left join "+mainDbName+".host h on h.id=dh.host_fk"
					+ "				where d.id=custom_resource.domain_fk"
					+ "			"
					+ "        ), "
					+ "  		1"
					+ "    ), "
					+ "		'/domains/', custom_resource.domain_fk, '/image/', custom_resource.filename "
					+ "         )"
					+ "        as URL ,"
					+ "        user_cust.id AS ID, "
					+ "        user_cust.domain_fk"
					+ "  FROM custom_resource " 
					+ "    inner join user_cust on user_cust.avatar_res_fk=custom_resource.id"
					+ "  WHERE custom_resource.id = " + getId()
					;


			// A null tenant throws here and is caught by the outer handler, which logs it and
			// returns false.
			ODBCAccess odbcAccess = getTenant().getVccOdbcAccess();
			if(odbcAccess==null) return false;
			
			try{
				LOGGER.debug("");
				LOGGER.debug(" Loading user avatar for user {}",id);
				LOGGER.debug("");
	
				odbcAccess.CreatePrepareStatement(lvQuery);
				r = odbcAccess.Select();
				// Only the first matching row is used; an empty result falls through to return
				// false.
				if(r.next()){
					String lvAvatar = r.getString("URL");
					if(lvAvatar==null || lvAvatar.isEmpty())
						return false;
					setAvatarURL(lvAvatar);
					// From here on, id holds the user id, which addToMinoNix then sends.
					setId(r.getLong("ID"));
					LOGGER.debug("      -URL  {} ",lvAvatar);
					return true;
				}
			} catch (Exception exc) {
				LOGGER.debug("Exception in loadUserAvatar()", exc);
			} finally {
				// Runs on every exit from the inner try, including the early returns, so the
				// connection is always released after the select.
				odbcAccess.Disconnect();
			}
		} catch (Exception exc) {
			LOGGER.error("Exception in loadUserAvatar()", exc);
		}
		return false;
	}

	private boolean loadUser(){
		boolean result = true;
		ResultSet			r	= null;
		String 				lvQuery = "";

		LOGGER.debug("");
		LOGGER.debug("    [loadUser]");
		LOGGER.debug("");
		// This read sits outside any try, so a null tenant throws straight to the caller instead
		// of returning false.
		LOGGER.debug("TENANT DOMAIN ID:\t{}", tenant.getDomain_id());
		LOGGER.debug("");
		
		String mainDbName = StartupProperties.getInstance().getF9DbName();
		// For each limit and flag, the profile's settings row wins whenever the user has a
		// profile. Bit 1 of each *_flags value is the enabled flag and bit 2 the
		// intelligent-routing flag, e.g. chat_flags 3 gives flag_chat_enabled 1 and
		// flag_chat_intellegent_routing 2. The trailing placeholders pick either one user by id or
		// every user tied to a settings id.
		lvQuery = "SELECT"
				+ "  u.id as user_fk,"
				+ "  u.name as user_name, "
				+ "  first_name as fname, "
				+ "  last_name as lname, "
				+ "  u.partition_fk,"
				+ "  user_cust.email as email,"
				+ "  NOT(ISNULL(ur.role_fk)) as supervisor,"

				//
				// LIMITS
				+ "  if(user_cust.user_profile_fk is null, scc_user_settings.max_chats,   scc_user_settings_profile.max_chats)   as mc, "
				+ "  if(user_cust.user_profile_fk is null, scc_user_settings.max_emails,  scc_user_settings_profile.max_emails)  as me, "
				+ "  if(user_cust.user_profile_fk is null, scc_user_settings.max_socials, scc_user_settings_profile.max_socials) as ms, "
				+ "  if(user_cust.user_profile_fk is null, scc_user_settings.max_cases, scc_user_settings_profile.max_cases) as mcase, "

				//
				// FLAGS
				+ "  if(user_cust.user_profile_fk is null, scc_user_settings.chat_flags, scc_user_settings_profile.chat_flags) & 1 as   flag_chat_enabled, "
				+ "  if(user_cust.user_profile_fk is null, scc_user_settings.chat_flags, scc_user_settings_profile.chat_flags) & 2 as   flag_chat_intellegent_routing, "
				+ "  if(user_cust.user_profile_fk is null, scc_user_settings.social_flags, scc_user_settings_profile.social_flags) & 1 as flag_social_enabled, "
				+ "  if(user_cust.user_profile_fk is null, scc_user_settings.social_flags, scc_user_settings_profile.social_flags) & 2 as flag_social_intellegent_routing, "
				+ "  if(user_cust.user_profile_fk is null, scc_user_settings.email_flags,  scc_user_settings_profile.email_flags) & 1 as  flag_email_enabled, "
				+ "  if(user_cust.user_profile_fk is null, scc_user_settings.email_flags,  scc_user_settings_profile.email_flags) & 2 as  flag_email_intellegent_routing, "
				+ "  if(user_cust.user_profile_fk is null, scc_user_settings.case_flags,  scc_user_settings_profile.case_flags) & 1 as  flag_case_enabled, "
				+ "  if(user_cust.user_profile_fk is null, scc_user_settings.case_flags,  scc_user_settings_profile.case_flags) & 2 as  flag_case_intellegent_routing, "
				
				
				+ "  scc_user_settings.id as scc_settings_id, "
				+ "  ExtractValue(settings,'//date_timezone/attribute::value') date_timezone"
				+" FROM user_cust"
				+" INNER JOIN " + mainDbName + ".user_main u ON user_cust.id=u.id"
				+" LEFT JOIN  scc_user_settings on scc_user_settings.id=user_cust.scc_user_settings_fk "
				+" LEFT JOIN  user_profile on user_cust.user_profile_fk=user_profile.id "
				+" LEFT JOIN  scc_user_settings scc_user_settings_profile on user_profile.scc_user_settings_fk=scc_user_settings_profile.id "
				+" LEFT JOIN  user_roles ur "
				+" 	ON ur.user_fk = u.id AND ur.role_fk = (SELECT role.id FROM "+mainDbName+".role WHERE role.name='DomainSupervisor')"
				+" LEFT JOIN  domain_settings on user_cust.domain_fk=domain_settings.id WHERE user_cust.domain_fk = ? "
				+ " AND (" +
				"	(NOT ? AND u.id = ?)" +
				"	OR (? AND (scc_user_settings.id = ? OR scc_user_settings_profile.id = ?)))"
				;


		ODBCAccess 			odbcAccess = getTenant().getVccOdbcAccess();
		if(odbcAccess==null) return false;
		
		try{
			LOGGER.debug("");
			LOGGER.debug("     Loading user info from setting update for user {}, mainDbName {}",id, mainDbName);
			LOGGER.debug("");

			odbcAccess.CreatePrepareStatement(lvQuery);
			// The same 0/1 value fills both boolean placeholders, so exactly one branch of the OR
			// applies: with sccSettingsId 12 every user tied to settings row 12 is matched, and
			// with -1 only the user whose id equals getId().
			int hasSettings = (sccSettingsId > 0)?1:0;

			// Placeholders must be bound in query order: domain, flag, user id, flag, settings id
			// twice.
			int paramIdx = 1;
			odbcAccess.SetField(paramIdx++, tenant.getDomain_id());
			odbcAccess.SetField(paramIdx++, hasSettings);
			odbcAccess.SetField(paramIdx++, getId());
			odbcAccess.SetField(paramIdx++, hasSettings);
			odbcAccess.SetField(paramIdx++, getSccSettingsId());
			odbcAccess.SetField(paramIdx++, getSccSettingsId());
			
			r = odbcAccess.Select();

			// Each row is posted separately; the object's fields end up holding the last row.
			while (r.next()) {
				try {
					// Resets the previous row's values first, since the enabled-flag setters only
					// ever raise a flag.
					cleanUser();
					boolean isSupervisor = r.getBoolean("supervisor");
			        LOGGER.debug("");
					LOGGER.debug(" !*! user {}   supervisor{}",r.getString("email"),isSupervisor);
			        LOGGER.debug("");
	
	
					setId(r.getLong("user_fk"));
					setName(r.getString("user_name"));
					// The email falls back to the user name when the email column is null or
					// empty, e.g. name "jdoe" with no email sends "jdoe".
					String email = getName();
	
	
					setFirst_name(r.getString("fname"));
					setLast_name(r.getString("lname"));

					try{
						if(r.getString("email")!=null && !r.getString("email").isEmpty()){
							email = r.getString("email");
						}
					}catch(Exception exc){}
					// A true supervisor column means the DomainSupervisor role join matched.
					setRole(isSupervisor?5:3);
					
					setEmail(email);
					setExternalId(r.getString("user_name"));
	
					setRole(role);

					try{setMax_chat(r.getLong("mc"));}catch(Exception exc){}
					try{setMax_email(r.getLong("me"));}catch(Exception exc){}
					try{setMax_social(r.getLong("ms"));}catch(Exception exc){}
					try{setMax_case(r.getLong("mcase"));}catch(Exception exc){}
					
					// Each field is read in its own try, so one bad column leaves only that field
					// at its reset value; here a missing or non-numeric acdmode keeps the 0 from
					// cleanUser.
					try{setAcdMode(Long.parseLong(r.getString("acdmode")));}catch(Exception exc){}
					
					try{setChat_flag_enabled(r.getLong("flag_chat_enabled"));}catch(Exception exc){}
					try{setSocial_flag_enabled(r.getLong("flag_social_enabled"));}catch(Exception exc){}
					try{setEmail_flag_enabled(r.getLong("flag_email_enabled"));}catch(Exception exc){}
					try{setCase_flag_enabled(r.getLong("flag_case_enabled"));}catch(Exception exc){}
					
					// Passing 0 or 2 through the ACD setters stores 1 or 2.
					try{setChat_ACD_enabled(r.getLong("flag_chat_intellegent_routing"));}catch(Exception exc){}
					try{setSocial_ACD_enabled(r.getLong("flag_social_intellegent_routing"));}catch(Exception exc){}
					try{setEmail_ACD_enabled(r.getLong("flag_email_intellegent_routing"));}catch(Exception exc){}
					try{setCase_ACD_enabled(r.getLong("flag_case_intellegent_routing"));}catch(Exception exc){}
					
					try{setTimeZone(r.getString("date_timezone"));}catch(Exception exc){}
				
					
					LOGGER.debug("");
					LOGGER.debug("   -- USER EMAIL: {}  - EXTERNALID: {}",getEmail(),getExternalId());
					LOGGER.debug("        mc {} me {} ms {}",getMax_chat(),getMax_email(),getMax_social());
					LOGGER.debug("");
					
					// addToMinoNix is called for every row; once result is false it stays false.
					result = addToMinoNix() && result;
				} catch (Exception e1) {
					// A failing row marks the whole load as failed but the loop continues with the
					// next row.
					result = false;
					LOGGER.error("Exception processing user: {}", getId(), e1);
				}
			}
		} catch (Exception exc) {
			result = false;
			LOGGER.error("Exception in loadUser()", exc);
			
		} finally {
			odbcAccess.Disconnect();
		}

		LOGGER.debug("");
		LOGGER.debug("");
		LOGGER.debug("");
		// Stays true when the query matches no rows, so an empty result counts as success.
		return result;
	}


	/**
	 * Restores the per-row fields before a row is read; avatarURL, timeZone, sccSettingsId, tenant
	 * and groupList are left untouched.
	 */
	private void cleanUser(){
		setId(0);
		setName("");
		setFirst_name("");
		setLast_name("");
		setEmail("");
		setExternalId("");
	
		setRole(3);
		
		setMax_social(0L);
		setMax_chat(0L);
		setMax_email(0L);
		setMax_case(0L);

		// acdMode becomes 0 here although a new object starts at 1.
		setAcdMode(0);
		
		// The ACD setters map 0 to 1, so after a reset these flags read 1, not 0.
		setChat_ACD_enabled(0L);
		setSocial_ACD_enabled(0L);
		setEmail_ACD_enabled(0L);
		setCase_ACD_enabled(0L);

		setChat_enabled_flag(0L);
		setSocial_enabled_flag(0L);
		setEmail_enabled_flag(0L);
		setCase_enabled_flag(0L);
	}

	private boolean addToMinoNix(){
		try{
			HTTPConnection				httpConn = new HTTPConnection();
			// The same endpoint also serves deleteUser, which adds a delete parameter.
			String url = Keys.SCC_SERVER_PATH+"/tenants/"+ tenant.getName() +"/users_five9";

			LOGGER.debug("   Adding user to SCC .../users_five9 tenant name={} email={} externalid={} tenantId={} five9Id={}", 
					tenant.getName(), getEmail(), getExternalId(), tenant.getDomain_id(), getId());


			List<NameValuePair> params = new ArrayList<>(18);
			params.add(new BasicNameValuePair("name", tenant.getName()));
			params.add(new BasicNameValuePair("five9partitionId", String.valueOf(tenant.getPartition_id())));
			params.add(new BasicNameValuePair("five9domainId", String.valueOf(tenant.getDomain_id())));
			// The domain id is sent under two keys, both as domain and as tenant id.
			params.add(new BasicNameValuePair("tenantId", String.valueOf(tenant.getDomain_id())));
			
			params.add(new BasicNameValuePair("email", getEmail()));
			params.add(new BasicNameValuePair("externalId", getExternalId()));

			params.add(new BasicNameValuePair("role", String.valueOf(getRole())));
			params.add(new BasicNameValuePair("five9Id", String.valueOf(getId())));

			params.add(new BasicNameValuePair("fname", getFirst_name()));
			params.add(new BasicNameValuePair("lname", getLast_name()));

			params.add(new BasicNameValuePair("max_social", String.valueOf(getMax_social())));
			params.add(new BasicNameValuePair("max_emails", String.valueOf(getMax_email())));
			params.add(new BasicNameValuePair("max_chats", String.valueOf(getMax_chat())));
			params.add(new BasicNameValuePair("max_cases", String.valueOf(getMax_case())));
			
			params.add(new BasicNameValuePair("acd_social", String.valueOf(getSocial_acd_flag())));
			params.add(new BasicNameValuePair("acd_email", String.valueOf(getEmail_acd_flag())));
			params.add(new BasicNameValuePair("acd_chat", String.valueOf(getChat_acd_flag())));
			params.add(new BasicNameValuePair("acd_case", String.valueOf(getCase_acd_flag())));
			
			params.add(new BasicNameValuePair("social_enabled", String.valueOf(getSocial_enabled_flag())));
			params.add(new BasicNameValuePair("email_enabled", String.valueOf(getEmail_enabled_flag())));
			params.add(new BasicNameValuePair("chat_enabled", String.valueOf(getChat_enabled_flag())));
			params.add(new BasicNameValuePair("case_enabled", String.valueOf(getCase_enabled_flag())));
			
			params.add(new BasicNameValuePair("acdmode", String.valueOf(getAcdMode())));
			
			// avatarURL is only filled by loadUserAvatar, so a plain loadUser post sends the empty
			// default or a value left from an earlier avatar load.
			params.add(new BasicNameValuePair("avatar", avatarURL));
			
			params.add(new BasicNameValuePair("timeZone", timeZone));
			
			LOGGER.debug(" - params {}", params);
			httpConn.httpPost(url,params,null);
			LOGGER.debug(" - Inserted user");
			// Success means only that httpPost returned without throwing; any exception, including
			// one from a null tenant, is logged and gives false.
			return true;
		} catch (Exception exc) {
			LOGGER.error(" Exception in inserting user for tenant[{}] userEmail[{}]", tenant.getName(), getEmail(), exc);
		}
		return false;
	}


	/**
	 * Posts the collected group ids for the current id; failures are logged and not reported to
	 * the caller.
	 */
	void addUserProfileGroupToMinoNix(){
		try{
			HTTPConnection httpConn = new HTTPConnection();
			String url = Keys.SCC_SERVER_PATH + "/tenants/" + tenant.getName() + "/userProfile_groups_five9";


			List<NameValuePair> params = new ArrayList<>(4);
			params.add(new BasicNameValuePair("five9partitionId", String.valueOf(tenant.getPartition_id())));
			params.add(new BasicNameValuePair("five9domainId", String.valueOf(tenant.getDomain_id())));
			params.add(new BasicNameValuePair("five9id", String.valueOf(getId())));
			params.add(new BasicNameValuePair("groups", generateGroupsString()));

			httpConn.httpPost(url,params,null);
			LOGGER.debug("   Inserted userProfile_groups_five9");
		} catch (Exception exc) {
			LOGGER.error(" Exception in inserting userProfile_groups_five9 for tenant[{}] five9id[{}]",
					tenant.getName(), getId(), exc);
		}
	}

	// Comma-separated list of the group ids
	private String generateGroupsString(){
		// Joins ids with commas and no spaces, e.g. [4, 9] gives "4,9", and an empty list gives
		// "".
		if(groupList.isEmpty())
			return "";

		String lvRes = "";
		for(final long lvGroupId : groupList){
			try{
				if(lvRes.isEmpty()) lvRes+= String.valueOf(lvGroupId);
				else				lvRes+=","+String.valueOf(lvGroupId);
			}catch(Exception exc){
				LOGGER.error(exc.getMessage(), exc);
			}
		}
		return lvRes.toString();
	}

	//
	// DELETE THE USER
	private boolean deleteUser(){
		try{
			// Id 0 is the unset or reset value, so no delete is sent for it.
			if(getId()==0){
				LOGGER.debug(" invalid user id (0). return");
				return false;
			}
			HTTPConnection httpConn = new HTTPConnection();
			String url = Keys.SCC_SERVER_PATH +"/tenants/"+ tenant.getName() +"/users_five9";

			List<NameValuePair> params = new ArrayList<>(4);
			params.add(new BasicNameValuePair("five9partitionId", String.valueOf(tenant.getPartition_id())));
			params.add(new BasicNameValuePair("five9domainId", String.valueOf(tenant.getDomain_id())));
			params.add(new BasicNameValuePair("five9id", String.valueOf(getId())));
			// Posting to the same endpoint as addToMinoNix, this parameter turns the request into
			// a removal.
			params.add(new BasicNameValuePair("delete", "1"));

			httpConn.httpPost(url,params,null);
			LOGGER.debug("Deleted user");

			return true;
		} catch (Exception exc) {
			LOGGER.error(" Exception in deleting user {} for tenant[{}]", getId(), tenant.getName(), exc);
		}
		return false;
	}

	boolean executeAvatarAction(){
		// The user is posted only when an avatar URL was found; otherwise nothing is sent and
		// false is returned.
		if(loadUserAvatar(false))
			return addToMinoNix();
		return false;
	}
	
	// Action 1 deletes the user, any other action reloads and pushes it
	boolean executeAction(final int _pAction){
		// loadUser also returns true when no row matches, so true does not prove that anything was
		// posted.
		if(_pAction == 1)
			return deleteUser();
		else
			return loadUser();
	}
}
