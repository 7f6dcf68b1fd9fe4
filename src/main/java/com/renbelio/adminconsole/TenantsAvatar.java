/*
 * Adapts the generic avatar upload in AvatarResource to tenants. Its hooks supply the tenant id
 * from the URL, the folder and file name for the stored image, and the SQL that reads and updates
 * the tenant's iconURL. The path, file-name and SQL hooks all read the tenantId field, so they
 * depend on parseRequestAttributes having set it.
 */
package com.renbelio.adminconsole;

import com.renbelio.adminconsole.context.TenantContext;
import com.re.common.ODBCAccess;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class TenantsAvatar extends AvatarResource {
	/**
	 * Static, so it is shared by all instances; two uploads for one tenant at the same timestamp
	 * still get distinct file names.
	 */
	private static AtomicInteger counter = new AtomicInteger();
	private String tenantId;

	public TenantsAvatar() {
		super();
	}

	@Override
	protected boolean parseRequestAttributes(Map<String, Object> atributes) throws UnsupportedEncodingException{
		log.debug("Uploading Tenant Avatar");
		tenantId = URLDecoder.decode((String) atributes.get("tenantId"), "UTF-8");
		log.debug("  TenantsAvatar tenantId [%s]", tenantId);

		// Check access...
		TenantContext.get(getRequest()).checkTenantAccess(Long.valueOf(Long.parseLong(tenantId)));			

		return tenantId != null;
	}

	@Override 
	protected String getResourceFolder() {
		return "/tenants/" + tenantId + "/";
	}

	@Override
	protected String buildFileName(long timestamp, String extention) {
		// For tenant 42 at timestamp 1700 with extension png and a counter that reaches 7, this
		// yields "tavatar_1700_42_7.png".
		return "tavatar_"+timestamp+"_"+tenantId+"_"+counter.incrementAndGet()+"."+extention;
	}

	@Override
	protected void prepareGetAvatarStatement(ODBCAccess odbcAccess) {
		odbcAccess.CreatePrepareStatement("SELECT iconURL FROM tenants WHERE  id = ?");
		odbcAccess.SetField( 1, Long.valueOf(Long.parseLong(tenantId)));
	}

	@Override
	protected void prepareUpdateAvatarStatement(ODBCAccess odbcAccess, String urlImage, String localFileName, String currentUrl) {
		// Match the current value so a concurrent change is not overwritten
		String suffix = "iconURL ";
		// SQL "= NULL" never matches, so a missing current URL needs "is NULL" and binds one
		// parameter fewer.
		if (currentUrl == null) {suffix += "is NULL";} 
		else {suffix += "= ?";}

		odbcAccess.CreatePrepareStatement("UPDATE tenants set iconURL = ?, localFileName = ? WHERE id = ? AND " + suffix);
		odbcAccess.SetField( 1, urlImage);
		odbcAccess.SetField( 2, localFileName);
		odbcAccess.SetField( 3, Long.valueOf(Long.parseLong(tenantId)));
		if (currentUrl != null) {
			odbcAccess.SetField(4, currentUrl);
		}
	}

	@Override
	protected int getMsgType() {
		return JSONResponse.MSG_UPDATE_TENANT_AVATAR;
	}

	@Override
	protected int getErrorCode() {
		return JSONResponse.ERROR_UPDATING_TENANT;
	}
}
