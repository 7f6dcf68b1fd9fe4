/*
 * Supplies the profile-specific hooks of AvatarResource's avatar upload. parseRequestAttributes
 * reads the tenant and profile ids from the request. The other overrides use those two fields to
 * pick the tenant folder and file name, build the SQL that reads and conditionally replaces
 * avatarUrl, and return the reloaded profile as JSON.
 */
package com.renbelio.adminconsole;

import com.renbelio.adminconsole.context.TenantContext;
import com.re.common.ODBCAccess;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class ProfileAvatar extends AvatarResource
{
	
    /**
     * Static, so every instance shares it. Two uploads for one profile with the same timestamp
     * still get different file names.
     */
    private static AtomicInteger counter = new AtomicInteger();

    private String tenantId; // tenant id of the profile, parsed from the request attributes.
    private String profileId;
    

    @Override
    protected boolean parseRequestAttributes(Map<String, Object> atributes) throws UnsupportedEncodingException {
        log.debug("Uploading Profile Avatar", new Object[] {});
        tenantId = URLDecoder.decode((String) this.getRequest().getAttributes().get("tenantId"), "UTF-8");
        profileId =  URLDecoder.decode((String) this.getRequest().getAttributes().get("id"), "UTF-8");
        log.debug("  Profile Avatar tenantId [%s] profileId [%s]", new Object[] { tenantId, profileId });
        // Long.parseLong throws NumberFormatException for a non-numeric tenant id, which stops
        // parsing before the access check.
        TenantContext.get(getRequest()).checkTenantAccess(Long.valueOf(Long.parseLong(tenantId)));
        return tenantId != null;
    }

     

    @Override
    protected String getResourceFolder() {
        return "/tenants/" + tenantId + "/";
    }  
  
	@Override
	protected String buildFileName(long timestamp, String extention) {
		 // With timestamp 1234, profile 42, counter 7 and extension "png", this gives
		 // "pavatar_1234_42_7.png".
		 return "pavatar_" + timestamp + "_" + profileId + "_" + counter.incrementAndGet() + "." + extention;
	}

    
	@Override
	protected void prepareGetAvatarStatement(ODBCAccess odbcAccess) {
		// Checks access again, this time against the tenant that Profiles.getProfileTenant returns
		// for profileId.
		TenantContext.get(getRequest()).checkTenantAccess( Profiles.getProfileTenant(profileId) );
		odbcAccess.CreatePrepareStatement("SELECT avatarUrl from profiles WHERE  id = ?");
	    odbcAccess.SetField(1, Long.valueOf(Long.parseLong(profileId))); 
	}
	
	
	@Override
	protected void prepareUpdateAvatarStatement(ODBCAccess odbcAccess, String urlImage, String localFileName, String currentUrl) {
		TenantContext.get(getRequest()).checkTenantAccess( Profiles.getProfileTenant(profileId) );
		// Makes the update conditional. The row changes only if avatarUrl still equals currentUrl,
		// or is null or empty when currentUrl is null.
		String suffix = "avatarUrl ";
		if (currentUrl == null) // a profile saved through the API holds '' for no avatar
			suffix = "COALESCE(avatarUrl, '') = ''";
		else 
			suffix += "= ?";

		odbcAccess.CreatePrepareStatement("UPDATE profiles set avatarUrl = ?, avatarName=? WHERE id = ? AND " + suffix);
		odbcAccess.SetField(1, urlImage); 		
	    odbcAccess.SetField(2, localFileName); 	
	    odbcAccess.SetField(3, Long.valueOf(Long.parseLong(profileId))); 	
	    // The fourth placeholder exists only in the "= ?" form, so binding it must follow the same
	    // null test.
	    if(currentUrl!=null)
	    	odbcAccess.SetField(4, currentUrl); 			
	}

	
	@Override
	protected int getMsgType() {
		return JSONResponse.MSG_UPDATE_PROFILE_AVATAR;
	}


	@Override
	protected int getErrorCode() {
		return JSONResponse.ERROR_UPDATING_PROFILE;
	}

	
	@Override
	protected JSONObject getResult(){
		// Reloads the profile after the update and returns null when it is not found.
		Profile profile = Profiles.getProfileFromId(Long.parseLong(tenantId), Long.parseLong(profileId));
		return profile == null ? null : profile.toJSON();		
	}
	
	
}
