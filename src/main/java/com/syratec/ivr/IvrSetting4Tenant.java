/*
 * Mutable holder of a tenant's account-level IVR switches for email, chat and social, together
 * with the tenant id, with a toString for logging.
 */
package com.syratec.ivr;

public class IvrSetting4Tenant {
	private boolean bEmailEnabled;
	private boolean bChatEnabled;
	/**
	 * Stays false unless setSocialEnabled is called.
	 */
	private boolean bSocialEnabled;

	/**
	 * Primitive long, so passing a null Long to the setter throws NullPointerException at
	 * unboxing.
	 */
	private long tenantId;

	public boolean isEmailEnabled() {
		return bEmailEnabled;
	}

	public void setEmailEnabled(boolean bEmailEnabled) {
		this.bEmailEnabled = bEmailEnabled;
	}

	public boolean isChatEnabled() {
		return bChatEnabled;
	}

	public void setChatEnabled(boolean bChatEnabled) {
		this.bChatEnabled = bChatEnabled;
	}

	public boolean isSocialEnabled() {
		return bSocialEnabled;
	}

	public void setSocialEnabled(boolean bSocialEnabled) {
		this.bSocialEnabled = bSocialEnabled;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Produces text such as {tenantId:7, emailEnabled:true, chatEnabled:false,
		// socialEnabled:false}.
		sb.append("{tenantId:").append(tenantId).append(", emailEnabled:").append(bEmailEnabled).append(", chatEnabled:").append(bChatEnabled)
				.append(", socialEnabled:").append(bSocialEnabled).append("}");
		return sb.toString();
	}

	public long getTenantId() {
		return tenantId;
	}

	public void setTenantId(long tenantId) {
		this.tenantId = tenantId;
	}
}
