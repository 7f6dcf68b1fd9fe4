package com.dalvetec.data;

/**
 * A user group whose membership changed, with the newest tracking ts of that group.
 */
public class GroupChange {
	private final long id;
	/**
	 * Must equal the tracking row's ts when the group is marked processed.
	 */
	private final long ts;

	public GroupChange(long id, long ts) {
		this.id = id;
		this.ts = ts;
	}

	public long getId() {
		return id;
	}

	public long getTs() {
		return ts;
	}
}
