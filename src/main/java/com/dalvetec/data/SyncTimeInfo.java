/*
 * Keeps sync watermarks for contacts, notes and deleted contacts, each as a working value and a
 * last-successful value, plus the size and time of the last committed batch. Setters move the
 * working values; updateSuccessTS copies all three into the success fields. The reset methods copy
 * success values back, discarding working progress since the last commit. Every value starts at
 * -1.
 */
package com.dalvetec.data;

public class SyncTimeInfo {
	
	public long getLastContactSyncedTime() {
		return lastContactSyncedTime;
	}

	public void setLastContactSyncedTime(long lastContactSyncedTime) {
		this.lastContactSyncedTime = lastContactSyncedTime;
	}

	public long getLastNotesSyncedTime() {
		return lastNotesSyncedTime;
	}

	public void setLastNotesSyncedTime(long lastNotesSyncedTime) {
		this.lastNotesSyncedTime = lastNotesSyncedTime;
	}
	
	/**
	 * Writes the notes success value directly; it has no getter, and only resetLastNotesSyncedTime
	 * reads it.
	 */
	public void setLastNotesSuccessSyncedTime(long lastNotesSyncedTime) {
		this.lastNotesSuccessSyncedTime = lastNotesSyncedTime;
	}

	public long getLastDeletedSyncedTime() {
		return lastDeletedSyncedTime;
	}

	public void setLastDeletedSyncedTime(long lastDeletedSyncedTime) {
		this.lastDeletedSyncedTime = lastDeletedSyncedTime;
	}
	
	public long getLastDeletedSuccessSyncedTime() {
		return lastDeletedSuccessSyncedTime;
	}

	public void setLastDeletedSuccessSyncedTime(long lastDeletedSuccessSyncedTime) {
		this.lastDeletedSuccessSyncedTime = lastDeletedSuccessSyncedTime;
	}

	public long getLastBatchSizeCommitted() {
		return lastBatchSizeCommitted;
	}

	public void setLastBatchSizeCommitted(long lastBatchSizeCommitted) {
		this.lastBatchSizeCommitted = lastBatchSizeCommitted;
	}

	public long getLastBatchCommittedTime() {
		return lastBatchCommittedTime;
	}

	public void setLastBatchCommittedTime(long lastBatchCommittedTime) {
		this.lastBatchCommittedTime = lastBatchCommittedTime;
	}

	public void setLastContactSuccessSyncedTime(long lastSuccessSyncedTime) {
		this.lastContactSuccessSyncedTime = lastSuccessSyncedTime;
	}

	public long getLastContactSuccessSyncedTime() {
		return this.lastContactSuccessSyncedTime;
	}
	
	/**
	 * Rolls back contacts and notes but not deleted contacts, which have their own reset.
	 */
	void resetQuerySyncedTime() {
		resetLastContactSyncedTime();
		resetLastNotesSyncedTime();
	}
	
	/**
	 * Public, unlike the notes reset, so the contact value can be rolled back on its own from
	 * outside the package.
	 */
	public void resetLastContactSyncedTime() {
		this.lastContactSyncedTime = this.lastContactSuccessSyncedTime;
	}
	
	private void resetLastNotesSyncedTime() {
		this.lastNotesSyncedTime = this.lastNotesSuccessSyncedTime;
	}
	
	void resetLastDeletedSyncedTime() {
		this.lastDeletedSyncedTime = this.lastDeletedSuccessSyncedTime;
	}
	
	
	/**
	 * Commits all three working values at once; each copy is independent, so their order does not
	 * matter.
	 */
	void updateSuccessTS()
	{
		this.lastDeletedSuccessSyncedTime = this.lastDeletedSyncedTime;
		this.lastContactSuccessSyncedTime = this.lastContactSyncedTime;
		this.lastNotesSuccessSyncedTime = this.lastNotesSyncedTime;
	}
	
	/**
	 * Commits only the contact value, leaving the notes and deleted success values as they were.
	 */
	public void updateContactSuccessTS()
	{
		this.lastContactSuccessSyncedTime = this.lastContactSyncedTime;
	}
	
	
	private long lastContactSuccessSyncedTime = -1;
	private long lastContactSyncedTime = -1;
	private long lastNotesSuccessSyncedTime = -1;
	private long lastNotesSyncedTime = -1;
	private long lastDeletedSuccessSyncedTime = -1;
	private long lastDeletedSyncedTime = -1;
	private long lastBatchSizeCommitted = -1;
	private long lastBatchCommittedTime = -1;
	
}
