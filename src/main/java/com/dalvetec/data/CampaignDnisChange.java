/*
 * Holds one campaign DNIS change as a mutable bean filled through setters, plus a success flag
 * that markAsSuccess and markAsFailure set. For RetryCounters its identity is only the campaign
 * id, DNIS id and modification time. The remaining retries of a change therefore stay tied to it
 * across passes, even when its number or flags differ between loads.
 */
package com.dalvetec.data;

import java.util.Objects;

/**
 * A DNIS added to or removed from a campaign (one pd_campaign_dnis_scc_tracking row), or a DNIS of
 * a campaign whose SMS setting changed (no tracking row, so no modification time).
 */
public class CampaignDnisChange implements Retryable {
	private long campaignId;
	private long dnisId;
	private String number;
	private boolean sms;
	private boolean deleted;
	private boolean inbound;
	private long modificationTime;
	/**
	 * Starts false, so a change counts as failed until markAsSuccess is called.
	 */
	private boolean success;

	public long getCampaignId() {
		return campaignId;
	}
	public void setCampaignId(long campaignId) {
		this.campaignId = campaignId;
	}
	public long getDnisId() {
		return dnisId;
	}
	public void setDnisId(long dnisId) {
		this.dnisId = dnisId;
	}
	public String getNumber() {
		return number;
	}
	public void setNumber(String number) {
		this.number = number;
	}
	public boolean isSms() {
		return sms;
	}
	public void setSms(boolean sms) {
		this.sms = sms;
	}
	public boolean isDeleted() {
		return deleted;
	}
	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}
	public boolean isInbound() {
		return inbound;
	}
	public void setInbound(boolean inbound) {
		this.inbound = inbound;
	}
	public long getModificationTime() {
		return modificationTime;
	}
	public void setModificationTime(long modificationTime) {
		this.modificationTime = modificationTime;
	}

	/**
	 * A change loaded without a tracking row reads a NULL ts as 0.
	 */
	public boolean hasModificationTime() {
		return modificationTime > 0;
	}

	public void markAsSuccess() {
		success = true;
	}
	public void markAsFailure() {
		success = false;
	}
	public boolean isSuccess() {
		return success;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof CampaignDnisChange)) {
			return false;
		}
		CampaignDnisChange other = (CampaignDnisChange) o;
		// Two changes loaded without a tracking row both have ts 0, so for the same campaign and
		// DNIS they are equal and share one retry counter. Number, sms, deleted and inbound take
		// no part in equality.
		return campaignId == other.campaignId && dnisId == other.dnisId && modificationTime == other.modificationTime;
	}

	@Override
	public int hashCode() {
		return Objects.hash(campaignId, dnisId, modificationTime);
	}

	@Override
	public String toString() {
		return "CampaignDnisChange[campaign " + campaignId + ", dnis " + dnisId + " (" + number + "), sms " + sms
				+ ", deleted " + deleted + ", inbound " + inbound + ", ts " + modificationTime + "]";
	}
}
