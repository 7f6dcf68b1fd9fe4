/*
 * Holds one disposition row and turns it into a JSON object whose keys match the field names.
 * Dispositions fills it through the setters from a query result, then calls toJSON once for each
 * row.
 */
package com.renbelio.HFNReports;

import org.json.JSONObject;

public class Disposition 
{
	private long id;
	private String name;
	/**
	 * An int read with getInt from the isClose column rather than a boolean; isSystem is handled
	 * the same way.
	 */
	private int isClose;
	private long tenantId;
	private long creationtime;
	private long deletionTime;
	private long modificationTime;
	private int isSystem;
	public Disposition()
	{
		
	}
	
	public JSONObject toJSON() 
	{
		try 
		{
			JSONObject jsonobj = new JSONObject();
			
			jsonobj.put("id", this.id);
			jsonobj.put("name", this.name);
			jsonobj.put("isClose", this.isClose);
			jsonobj.put("tenantId", this.tenantId);
			// The key is spelled "creationtime" in lower case, so JSON readers must use that
			// spelling even though the database column is creationTime.
			jsonobj.put("creationtime", this.creationtime);
			jsonobj.put("deletionTime", this.deletionTime); 
			jsonobj.put("modificationTime", this.modificationTime); 
			jsonobj.put("isSystem", this.isSystem); 
			return jsonobj;
		}
		catch(Exception e)
		{
		
		}
		// Reached only if a put throws; the exception is swallowed and the caller gets null
		// instead of a partial object.
		return null;
	}
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getIsClose() {
		return isClose;
	}

	public void setIsClose(int isClose) {
		this.isClose = isClose;
	}
	
	public int getIsSystem() {
		return isSystem;
	}

	public void setIsSystem(int isSystem) {
		this.isSystem = isSystem;
	}

	public long getTenantId() {
		return tenantId;
	}

	public void setTenantId(long tenantId) {
		this.tenantId = tenantId;
	}

	public long getCreationtime() {
		return creationtime;
	}

	public void setCreationtime(long creationtime) {
		this.creationtime = creationtime;
	}


	public long getDeletionTime() {
		return deletionTime;
	}

	public void setDeletionTime(long deletionTime) {
		this.deletionTime = deletionTime;
	}
	
	public long getModificationTime() {
		return modificationTime;
	}

	public void setModificationTime(long modificationTime) {
		this.modificationTime = modificationTime;
	}
}
