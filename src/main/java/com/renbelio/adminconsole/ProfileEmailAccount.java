/*
 * Holds the settings of one profile's mail account as a mutable bean: the incoming server's host,
 * port and login, the outgoing SMTP server and login, reply and outbound addresses, int-valued
 * switches, two timeouts and two token ids. The no-argument constructor leaves every field at its
 * Java default except the two timeouts. The 21-argument constructor fills most fields at once. Six
 * fields (deleteFromServer, deleteDays, both timeouts and both token ids) are never set by that
 * constructor, so callers must use setters for them afterwards. Each getter and setter reads or
 * writes its field directly, with no checks.
 */
package com.renbelio.adminconsole;

//This class represents Profile Email account

public class ProfileEmailAccount
{

	/**
	 * id is a String, while profileId and tenantId are boxed Longs, so those two stay null rather
	 * than zero until assigned.
	 */
	protected String id;
	protected Long profileId;
	protected Long tenantId;
	/**
	 * The account type is a plain int with no range check anywhere in this class, so any value,
	 * including a negative one, is stored as given.
	 */
	protected int accountType;
	protected String host;
	protected int port;
	protected String username;
	protected String password;
	protected int deleteFromServer;
	/**
	 * The save and update queries force this to 0, so only setDeleteDays
	 * can give it another value, and that value is never written to the database.
	 */
	protected int deleteDays;
	protected String smtpHost;
	protected int smtpPort;
	protected String smtpusername;
	protected String smtppassword;
	protected String replyEmailAddress;
	/**
	 * Like the other switches below, this is an int rather than a boolean, and the class accepts
	 * any int value without checking it.
	 */
	protected int enableEmail;
	/**
	 * This field has no getter or setter, so the full constructor is the only shown way to set it.
	 * Only code in this package or in subclasses can read it, through the field itself.
	 */
	protected int enableSaveProcessedEmail;
	protected int enableAutoPushback;
	protected int autoPushback4LoggedinUsers;
	protected int autoPushbackInterval;
	/**
	 * Both timeouts start at 60000 whichever constructor is used, because neither constructor
	 * assigns them; only setConnectionTimeout and setTimeout change them.
	 */
	protected long connectionTimeout = 60000;
	protected long timeout = 60000;
	protected int smtpOutbound;
	protected int enableReplyToHeader;
	protected String emailAddressOutbound;
	protected Long incomingTokenId;
	protected Long outgoingTokenId;

	/**
	 * Leaves String and Long fields null and int fields 0, so an account built this way has a port
	 * and smtpPort of 0 until they are set.
	 */
	public ProfileEmailAccount()
	{
		
	}
	
	/**
	 * Parameters map one-to-one onto fields in declaration order, but deleteFromServer and
	 * deleteDays are skipped between password and smtpHost. Swapping two same-typed arguments,
	 * such as port and smtpPort, still compiles without error.
	 */
	public ProfileEmailAccount(String id, Long profileId, Long tenantId, int accountType, String host, int port,
			String username, String password, String smtpHost, int smtpPort,
			String smtpusername, String smtppassword, String replyEmailAddress,
			int enableEmail, int enableSaveProcessedEmail, int enableAutoPushback, int autoPushback4LoggedinUsers, int autoPushbackInterval,
			int smtpOutbound, int enableReplyToHeader , String emailAddressOutbound)
	{
		super();
		this.id = id;
		this.profileId = profileId;
		this.tenantId = tenantId;
		this.accountType = accountType;
		this.host = host;
		this.port = port;
		this.username = username;
		this.password = password;
		this.smtpHost = smtpHost;
		this.smtpPort = smtpPort;
		this.smtpusername = smtpusername;
		this.smtppassword = smtppassword;
		this.replyEmailAddress = replyEmailAddress;
		this.enableEmail = enableEmail;
		this.enableSaveProcessedEmail = enableSaveProcessedEmail;
		this.enableAutoPushback = enableAutoPushback;
		this.autoPushback4LoggedinUsers = autoPushback4LoggedinUsers;
		this.autoPushbackInterval = autoPushbackInterval;
		this.smtpOutbound = smtpOutbound;
		this.enableReplyToHeader = enableReplyToHeader;
		this.emailAddressOutbound = emailAddressOutbound;
	}
	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public Long getProfileId()
	{
		return profileId;
	}

	public void setProfileId(Long profileId)
	{
		this.profileId = profileId;
	}

	public Long getTenantId()
	{
		return tenantId;
	}

	public void setTenantId(Long tenantId)
	{
		this.tenantId = tenantId;
	}

	public int getAccountType()
	{
		return accountType;
	}

	public void setAccountType(int accountType)
	{
		this.accountType = accountType;
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}
	
	
	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	/**
	 * Neither constructor assigns this, so it reads 0 until setDeleteFromServer is called.
	 */
	public int getDeleteFromServer()
	{
		return deleteFromServer;
	}

	public void setDeleteFromServer(int deleteFromServer)
	{
		this.deleteFromServer = deleteFromServer;
	}

	public int getDeleteDays()
	{
		return deleteDays;
	}

	public void setDeleteDays(int deleteDays)
	{
		this.deleteDays = deleteDays;
	}

	public String getSmtpHost()
	{
		return smtpHost;
	}

	public void setSmtpHost(String smtpHost)
	{
		this.smtpHost = smtpHost;
	}

	public int getSmtpPort()
	{
		return smtpPort;
	}

	public void setSmtpPort(int smtpPort)
	{
		this.smtpPort = smtpPort;
	}

	public String getSmtpusername()
	{
		return smtpusername;
	}

	public void setSmtpusername(String smtpusername)
	{
		this.smtpusername = smtpusername;
	}

	public String getSmtppassword()
	{
		return smtppassword;
	}

	public void setSmtppassword(String smtppassword)
	{
		this.smtppassword = smtppassword;
	}

	public String getReplyEmailAddress()
	{
		return replyEmailAddress;
	}

	public void setReplyEmailAddress(String replyEmailAddress)
	{
		this.replyEmailAddress = replyEmailAddress;
	}

	public int getEnableEmail()
	{
		return enableEmail;
	}

	public void setEnableEmail(int enableEmail)
	{
		this.enableEmail = enableEmail;
	}

	public int getEnableAutoPushback()
	{
		return enableAutoPushback;
	}

	public void setEnableAutoPushback(int enableAutoPushback)
	{
		this.enableAutoPushback = enableAutoPushback;
	}

	public int getAutoPushback4LoggedinUsers()
	{
		return autoPushback4LoggedinUsers;
	}

	public void setAutoPushback4LoggedinUsers(int autoPushback4LoggedinUsers)
	{
		this.autoPushback4LoggedinUsers = autoPushback4LoggedinUsers;
	}

	public int getAutoPushbackInterval()
	{
		return autoPushbackInterval;
	}

	public void setAutoPushbackInterval(int autoPushbackInterval)
	{
		this.autoPushbackInterval = autoPushbackInterval;
	}

	public long getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(long connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public long getTimeout()
	{
		return timeout;
	}

	public void setTimeout(long timeout)
	{
		this.timeout = timeout;
	}

	public int getSmtpOutbound()
	{
		return smtpOutbound;
	}

	public void setSmtpOutbound(int smtpOutbound)
	{
		this.smtpOutbound = smtpOutbound;
	}

	public int getEnableReplyToHeader()
	{
		return enableReplyToHeader;
	}

	public void setEnableReplyToHeader(int enableReplyToHeader)
	{
		this.enableReplyToHeader = enableReplyToHeader;
	}

	public String getEmailAddressOutbound()
	{
		return emailAddressOutbound;
	}

	public void setEmailAddressOutbound(String emailAddressOutbound)
	{
		this.emailAddressOutbound = emailAddressOutbound;
	}

	/**
	 * Returns null unless setIncomingTokenId has been called, because neither constructor assigns
	 * it; callers that unbox it must check for null first.
	 */
	public Long getIncomingTokenId()
	{
		return incomingTokenId;
	}

	public void setIncomingTokenId(Long incomingTokenId)
	{
		this.incomingTokenId = incomingTokenId;
	}

	/**
	 * Like the incoming token id, this stays null until its setter runs, so it needs the same null
	 * check before unboxing.
	 */
	public Long getOutgoingTokenId()
	{
		return outgoingTokenId;
	}

	public void setOutgoingTokenId(Long outgoingTokenId)
	{
		this.outgoingTokenId = outgoingTokenId;
	}
}
