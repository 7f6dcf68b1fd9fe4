/*
 * A mutable bean filled through setters from one tracking row; it defines no equals, so instances
 * compare by identity.
 */
package com.dalvetec.data;

/**
 * One scc_tracking row: a changed object of a tracked VCC table.
 */
public class Tracking {
	private long itemId;
	private long tableid;
	private String table;
	private boolean hasid;
	/**
	 * The raw status value as read; this class gives its numbers no meaning.
	 */
	private int status;
	private long modificationTime;

	public long getItemId() {
		return itemId;
	}
	public void setItemId(long itemId) {
		this.itemId = itemId;
	}
	public long getTableid() {
		return tableid;
	}
	public void setTableid(long tableid) {
		this.tableid = tableid;
	}
	public void setTable(String table) {
		this.table = table;
	}
	public void setHasid(boolean hasid) {
		this.hasid = hasid;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public long getModificationTime() {
		return modificationTime;
	}
	public void setModificationTime(long modificationTime) {
		this.modificationTime = modificationTime;
	}
}
