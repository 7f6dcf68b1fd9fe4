/*
 * Carries one notification row (ids, subject, epoch-second due and creation times, and an int
 * expired flag) and turns it into JSON; UserNotificationManager builds, stores and reads these
 * objects.
 */
package com.minonix.data;

import org.json.JSONObject;

public class UserNotification
{
	String id, subject, itemId;
	Long dueDate, creationTime,userId;
	int expired;
	/**
	 * Related item, null until setItem is called; toJSON includes it only when set.
	 */
	Item item;

	public UserNotification(String id, Long userId, String subject, String itemId,Long dueDate, Long creationTime,int expired)
	{
		this.id = id;
		this.userId = userId;
		this.subject = subject;
		 this.itemId =itemId;
		this.dueDate = dueDate;
		this.creationTime = creationTime;
		this.expired = expired;
		this.item  = null;
	}

	public JSONObject toJSON()
	{
		try
		{
			JSONObject ret = new JSONObject();

			ret.put("id", id);
			ret.put("userId", userId);
			ret.put("expired", expired);
			
			ret.put("subject", subject);
			ret.put("itemId", itemId);
			ret.put("dueDate", dueDate);
			ret.put("creationTime", creationTime);
			if(item!=null)
				ret.put("item", item.toJSON());

			return ret;

		} catch (Exception e)
		{
			// Any exception while building makes the whole result null rather than a partial
			// object.
			return null;
		}

	}

	public String getId()
	{
		return id;
	}
	public String getSubject()
	{
		return subject;
	}
	public String getItemId()
	{
		return itemId;
	}
	public Long getDueDate()
	{
		return dueDate;
	}
	public Long getCreationTime()
	{
		return creationTime;
	}
	public Long getUserId()
	{
		return userId;
	}
	public int getExpired()
	{
		return expired;
	}
	public void setItem(Item item)
	{
		this.item = item;
	}
	

}
