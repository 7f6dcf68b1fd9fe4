/*
 * Holds one knowledge item (id, title, link and a source category) and serializes the title, link
 * and category to JSON; setSource derives the category from free text.
 */
package com.minonix.data;

import com.minonix.authorManager.AuthorAccount;

import org.json.JSONObject;

public class TelligentKnowledge
{
	private String itemId;
	private String title;
	private String linkURL;
	private String source; // blog, forum, wiki or status

	public TelligentKnowledge(String itemId, String title, String linkURL, String source)
	{

		this.itemId = itemId;
		this.title = title;
		this.linkURL = linkURL;
		this.source = null;
		setSource(source);
	}

	/**
	 * itemId is not written, and any exception yields null.
	 */
	public JSONObject toJSON()
	{
		try
		{
			JSONObject ret = new JSONObject();
			ret.put("title", title);
			ret.put("linkURL", linkURL);
			ret.put("source", source);

			return ret;

		} catch (Exception e)
		{

		}

		return null;
	}

	/**
	 * Checks run in order, so text containing both "forum" and "wiki" maps to forum; unmatched
	 * text maps to status, while null text keeps the current value.
	 */
	public void setSource(String text)
	{
		if (text == null)
			return;
		if (text.contains("blog") || text.contains("comment"))
			source = AuthorAccount.ACCOUNT_TELLIGENT_BLOG;
		else if (text.contains("forum"))
			source = AuthorAccount.ACCOUNT_TELLIGENT_FORUM;
		else if (text.contains("wiki"))
			source = AuthorAccount.ACCOUNT_TELLIGENT_WIKI;
		else
			source = AuthorAccount.ACCOUNT_TELLIGENT_STATUS;

	}

	public String getItemId()
	{
		return itemId;
	}

	public String getTitle()
	{
		return title;
	}

	public String getLinkURL()
	{
		return linkURL;
	}

}
