package com.re.common;

/**
 * Connection and pool settings of one database: JDBC URL (name), credentials and pool sizes, plus
 * optional driver properties (serverTimezone, useUnicode, characterEncoding).
 */
public class DatabaseAccess {

	/**
	 * Holds the JDBC URL; it stays null when the URL-less constructor is used.
	 */
	private String name;
	private String username;
	private String password;
	/**
	 * Pool values are stored as given; nothing checks that minIdle, maxIdle and maxActive are in
	 * order.
	 */
	private int maxActive;
	private int maxIdle;
	private int initialSize;
	private int maxWait;
	private int minIdle;
	private int removeAbandonedTimeout;
	/**
	 * These three stay null until their setters are called.
	 */
	private String serverTimezone;
	private String useUnicode;
	private String characterEncoding;

	/**
	 * @param id   identifies the settings to the caller only
	 * @param name the JDBC URL of the database
	 */
	public DatabaseAccess(int id, String name, String username, String password, int maxActive, int maxIdle,
			int initialSize, int maxWait, int minIdle, int removeAbandonedTimeout) {
		// The id argument is not stored anywhere in this object.
		this(username, password, maxActive, maxIdle, initialSize, maxWait, minIdle, removeAbandonedTimeout);
		this.name = name;
	}

	/**
	 * Settings without a URL, for callers that give the URL separately.
	 */
	public DatabaseAccess(String username, String password, int maxActive, int maxIdle, int initialSize,
			int maxWait, int minIdle, int removeAbandonedTimeout) {
		// The password is held as a plain String for the life of the object.
		this.username = username;
		this.password = password;
		this.maxActive = maxActive;
		this.maxIdle = maxIdle;
		this.initialSize = initialSize;
		this.maxWait = maxWait;
		this.minIdle = minIdle;
		this.removeAbandonedTimeout = removeAbandonedTimeout;
	}

	public String getName() {
		return name;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public int getMaxActive() {
		return maxActive;
	}

	public int getMaxIdle() {
		return maxIdle;
	}

	public int getInitialSize() {
		return initialSize;
	}

	public int getMaxWait() {
		return maxWait;
	}

	public int getMinIdle() {
		return minIdle;
	}

	public int getRemoveAbandonedTimeout() {
		return removeAbandonedTimeout;
	}

	public String getServerTimezone() {
		return serverTimezone;
	}

	public void setServerTimezone(String serverTimezone) {
		this.serverTimezone = serverTimezone;
	}

	public String getUseUnicode() {
		return useUnicode;
	}

	public void setUseUnicode(String useUnicode) {
		this.useUnicode = useUnicode;
	}

	public String getCharacterEncoding() {
		return characterEncoding;
	}

	public void setCharacterEncoding(String characterEncoding) {
		this.characterEncoding = characterEncoding;
	}
}
