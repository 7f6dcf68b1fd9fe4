package com.renbelio.HFNReports;

/**
 * One profilesSLA row: a profile's SLA time in seconds and its target percentage.
 */
public class SLAPercentage {
	private final long profileId;
	private final String name;
	private final long profileSla;
	/**
	 * This is a whole-number target, since it is held as a long.
	 */
	private final long profilePercentage;

	public SLAPercentage(long profileId, String name, long sla, long percentage) {
		this.profileId = profileId;
		this.name = name;
		this.profileSla = sla;
		this.profilePercentage = percentage;
	}

	public long getProfileSla() {
		return profileSla;
	}

	public long getProfilePercentage() {
		return profilePercentage;
	}
}
