/*
 * Holds a DNIS SMS-setting change as a mutable bean with a success flag, keyed for RetryCounters
 * by DNIS id and the enabled value.
 */
package com.dalvetec.data;

import java.util.Objects;

/**
 * A DNIS whose SMS setting changed (bit 21 of dnis.flags): the SMS service is ordered on or off
 * for its number.
 */
public class SmsSettingDnisChange implements Retryable {
	private long dnisId;
	private String number;
	private boolean smsEnabled;
	/**
	 * False until markAsSuccess is called.
	 */
	private boolean success;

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
	public boolean getSmsEnabled() {
		return smsEnabled;
	}
	public void setSmsEnabled(boolean smsEnabled) {
		this.smsEnabled = smsEnabled;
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
		if (!(o instanceof SmsSettingDnisChange)) {
			return false;
		}
		SmsSettingDnisChange other = (SmsSettingDnisChange) o;
		// The number takes no part, and an on and an off change of the same DNIS are different
		// keys with separate retry counts, e.g. DNIS 7 on and DNIS 7 off.
		return dnisId == other.dnisId && smsEnabled == other.smsEnabled;
	}

	@Override
	public int hashCode() {
		return Objects.hash(dnisId, smsEnabled);
	}

	@Override
	public String toString() {
		return "SmsSettingDnisChange[dnis " + dnisId + " (" + number + "), smsEnabled " + smsEnabled + "]";
	}
}
