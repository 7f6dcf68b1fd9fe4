/*
 * Mutable bean holding a profile's tenant and profile ids and its three IVR channel switches
 * (email, chat, case); toString renders all five fields for logging.
 */
package com.syratec.ivr;

public class IvrProfile {
	private boolean useIvr4Email;
	private boolean useIvr4Chat;
	/**
	 * Defaults to false until setUseIvr4Case is called.
	 */
	private boolean useIvr4Case;
	private Long profileId;
	private Long tenantId;

	public Long getProfileId() {
		return profileId;
	}

	public void setProfileId(Long profileId) {
		this.profileId = profileId;
	}

	public Long getTenantId() {
		return tenantId;
	}

	public void setTenantId(Long tenantId) {
		this.tenantId = tenantId;
	}

	public boolean isUseIvr4Email() {
		return useIvr4Email;
	}

	public void setUseIvr4Email(boolean useIvr4Email) {
		this.useIvr4Email = useIvr4Email;
	}

	public boolean isUseIvr4Chat() {
		return useIvr4Chat;
	}

	public void setUseIvr4Chat(boolean useIvr4Chat) {
		this.useIvr4Chat = useIvr4Chat;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Produces text such as {tenantId:7, profileId:3, useIvr4Email:true, useIvr4Chat:false,
		// useIvr4Case:false}, and a null id prints as null.
		sb.append("{").append("tenantId:").append(tenantId).append(", profileId:").append(profileId)
				.append(", useIvr4Email:").append(useIvr4Email).append(", useIvr4Chat:").append(useIvr4Chat)
				.append(", useIvr4Case:").append(useIvr4Case).append("}");
		return sb.toString();
	}

	public boolean isUseIvr4Case() {
		return useIvr4Case;
	}
	

	public void setUseIvr4Case(boolean useIvr4Case) {
		this.useIvr4Case = useIvr4Case;
	}
}
