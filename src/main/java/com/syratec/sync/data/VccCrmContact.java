/*
 * Holds a contact id with its created and modified times. The setters take boxed Long values and
 * unbox them into primitive fields, so passing null throws NullPointerException.
 */
package com.syratec.sync.data;

public class VccCrmContact 
{
	public VccCrmContact(long contactId, long createdTime, long modifiedTime)
	{
		this.contactId = contactId;
		this.createdTime = createdTime;
		this.modifiedTime = modifiedTime;
	}
	
	public Long getContactId() {
		return contactId;
	}

	public void setContactId(Long contactIds) {
		this.contactId = contactIds;
	}

	public long getModifiedTime() {
		return modifiedTime;
	}

	public void setModifiedTime(Long modifiedTimes) {
		this.modifiedTime = modifiedTimes;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(Long createdTimes) {
		this.createdTime = createdTimes;
	}

	private long contactId = -1;
	private long modifiedTime = -1;
	private long createdTime = -1;
}
