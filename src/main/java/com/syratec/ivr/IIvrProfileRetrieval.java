/*
 * Contract for looking up tenant-wide IVR settings and per-profile IVR flags by numeric ids.
 */
package com.syratec.ivr;

public interface IIvrProfileRetrieval {
	IvrSetting4Tenant getIvrSetting4Tenant(Long tenantId);
	
	IvrProfile getIvrProfile(Long tenantId, Long profileId);
	
}
