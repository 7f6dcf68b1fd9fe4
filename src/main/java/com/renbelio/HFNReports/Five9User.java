package com.renbelio.HFNReports;

/**
 * Container for a user with a non-expiring token; used to
 * validate that a user provides the same token.
 */
public class Five9User 
{
	
	
	private final String token;
	/**
	 * Seconds since the epoch, taken at construction; nothing here checks it for expiry.
	 */
	private final long tokenTime; // time in seconds when user token was set
	
	public Five9User(String pToken)
	{
		this.token = pToken;
		this.tokenTime = System.currentTimeMillis() / 1000; 
	}
	public long getTokenTime() {
		return tokenTime;
	}
	public String getToken()
	{
		return this.token;
	}
	/**
	 * True only for a non-null token exactly equal to the stored one; any exception, including a
	 * null stored token, gives false.
	 */
	public boolean authorize(String token)
	{
		try
		{
			if (token == null)
			{
				return false;
			}
			
			if (this.token.compareTo(token) != 0)
			{
				return false;
			}
		}
		catch (Exception e)
		{
			return false;
		}
		return true;
	}
}
