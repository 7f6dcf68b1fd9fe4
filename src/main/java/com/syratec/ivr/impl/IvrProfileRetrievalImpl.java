/*
 * Works out a profile's effective IVR flags by combining a tenant-wide setting read from the main
 * VCC database with per-profile flags read from the tenant's own database. Each query follows the
 * same steps on an ODBCAccess: prepare, bind values by 1-based position, select, read the first
 * row, and disconnect in finally. A missing row leaves the flags at false. A query exception is
 * logged and the object is returned as far as it was filled. A missing connection returns null.
 */
package com.syratec.ivr.impl;

import com.syratec.db.Five9DBAccessSvc;
import com.syratec.db.Five9TenantInfo;
import com.syratec.db.Five9TenantInfoManager;
import com.syratec.ivr.IIvrProfileRetrieval;
import com.syratec.ivr.IvrProfile;
import com.syratec.ivr.IvrSetting4Tenant;
import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;

public class IvrProfileRetrievalImpl implements IIvrProfileRetrieval {
	private static LoggerI LOGGER = Log4jImp.getInstance();
	/**
	 * Each column reports whether bit 41 (chat) or bit 42 (email) of extents.flags is set, for the
	 * tenant matched through the bound domain id.
	 */
	private final static String SQL_GET_IVR_TENANT_EMAIL = "SELECT (extents.flags & (1 << 41) > 0) as ivrChatEnabled, " + //
			" (extents.flags & (1 << 42) > 0) as ivrEmailEnabled " + //
			" FROM " + //
			" extents " + //
			"	LEFT JOIN   " + //
			"		tenant ON tenant.account_fk = extents.account_fk  " + //
			" LEFT JOIN   " + //
			"		partition_domains p ON p.partition_fk = tenant.id" + //
			" WHERE" + //
			"	p.domain_fk=?";
	
	/**
	 * Reads only the email and chat flags; there is no column for case.
	 */
	private final static String SQL_GET_IVR_PROFILE_SCC = "select enableEW4Email, enableEW4Chat from profiles " + //
			" where tenantId=? AND id=?";

	@Override
	public IvrProfile getIvrProfile(Long tenantId, Long profileId) {

		// Both lookups run before the null check, so the tenant database is queried even when the
		// tenant setting turns out to be null.
		IvrSetting4Tenant ivrSetting4Tenant = getIvrSettingFromVcc(tenantId);
		IvrProfile ivrProfile = getIvrProfileFromScc(tenantId, profileId);

		// The tenant setting is null only when the VCC connection is unavailable, and then the
		// profile is discarded.
		if (ivrSetting4Tenant == null) {
			return null;
		}

		if (ivrProfile != null) {
			// A channel is on only if both sides enable it: with tenant email on and chat off, and
			// profile email and chat both on, the result is email true and chat false.
			ivrProfile.setUseIvr4Email(ivrSetting4Tenant.isEmailEnabled() && ivrProfile.isUseIvr4Email());
			ivrProfile.setUseIvr4Chat(ivrSetting4Tenant.isChatEnabled() && ivrProfile.isUseIvr4Chat());
			// Case is gated by the tenant chat switch, but the profile built below never sets
			// case, so this evaluates to false.
			ivrProfile.setUseIvr4Case(ivrSetting4Tenant.isChatEnabled() && ivrProfile.isUseIvr4Case());
		}

		return ivrProfile;
	}

	@Override
	public IvrSetting4Tenant getIvrSetting4Tenant(Long tenantId) {
		return getIvrSettingFromVcc(tenantId);
	}

	private IvrSetting4Tenant getIvrSettingFromVcc(Long tenantId) {
		LOGGER.debug("Get tenant IVR setting for tenantId[%d]...", tenantId);

		boolean bFound = false;
		IvrSetting4Tenant ivrSetting = new IvrSetting4Tenant();
		// Unboxes tenantId, so a null id throws here before any query runs.
		ivrSetting.setTenantId(tenantId);

		Five9TenantInfo tenantInfo = Five9TenantInfoManager.getInstance().getTenantInfo(tenantId);
		// An unknown tenant gets an all-false setting rather than null, so getIvrProfile goes on
		// and every flag ANDs to false.
		if (tenantInfo == null) {
			return ivrSetting;
		}
		ODBCAccess odbcVCCAccess = Five9DBAccessSvc.getInstance().getMainVccODBCAccess();
		if (odbcVCCAccess == null) {
			// Returning null here makes getIvrProfile return null.
			return null;
		}

		try {
			odbcVCCAccess.CreatePrepareStatement(SQL_GET_IVR_TENANT_EMAIL);

			odbcVCCAccess.SetField(1, tenantInfo.getFive9domainid());
			ResultSet iRS = odbcVCCAccess.Select();
			// Only the first matching row is read.
			if (iRS.next()) {

				ivrSetting.setChatEnabled(iRS.getInt("ivrChatEnabled") > 0);
				ivrSetting.setEmailEnabled(iRS.getInt("ivrEmailEnabled") > 0);
				bFound = true;
			}
		} catch (Exception e) {
			LOGGER.exception(e, "Exception in retrieving tenant IVR setting for tenantId[%d]", tenantId);
		} finally {
			// Runs after both success and exception, so the connection is released on every path
			// past the null check.
			odbcVCCAccess.Disconnect();
		}
		LOGGER.debug("Tenant IVR setting %s for ivrSetting: %s", (bFound == true) ? "found" : "not found", ivrSetting.toString());

		// Still returned after an exception, holding whatever flags were set before it.
		return ivrSetting;
	}

	private IvrProfile getIvrProfileFromScc(Long tenantId, Long profileId) {

		boolean bFound = false;
		IvrProfile ivrProfile = new IvrProfile();
		ivrProfile.setTenantId(tenantId);
		ivrProfile.setProfileId(profileId);

		LOGGER.debug("Get profile IVR setting for tenantId[%d] profileId[%d]", tenantId, profileId);

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (odbcAccess == null) {
			// Without a tenant connection the profile is null, whatever the tenant setting says.
			return null;
		}

		try {
			odbcAccess.CreatePrepareStatement(SQL_GET_IVR_PROFILE_SCC);
			// Binding order matches the placeholders: tenantId first, then id.
			odbcAccess.SetField(1, tenantId);
			odbcAccess.SetField(2, profileId);
			ResultSet iRS = odbcAccess.Select();
			if (iRS.next()) {
				ivrProfile.setUseIvr4Chat(iRS.getInt("enableEW4Chat") > 0);
				ivrProfile.setUseIvr4Email(iRS.getInt("enableEW4Email") > 0);
				bFound = true;
			}
		} catch (Exception e) {
			LOGGER.exception(e, "Exception in retrieving profile IVR setting for tenantId[%d] profileId[%d]", tenantId, profileId);
		} finally {
			odbcAccess.Disconnect();
		}
		
		LOGGER.debug("Profile IVR setting %s for ivrProfile: %s", (bFound == true) ? "found" : "not found", ivrProfile.toString());

		// When no row matches, this returns false flags rather than null, so a missing profile
		// looks like a disabled one, except in the debug log.
		return ivrProfile;
	}

}
