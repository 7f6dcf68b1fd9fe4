/*
 * Adapts AvatarResource to user avatars. Its hooks take the tenant and user ids from the URL, name
 * the storage folder and file, and build the SQL that reads and updates users.URLimage, checking
 * tenant access along the way. The other hooks rely on the tenantId and userId fields that
 * parseRequestAttributes sets.
 */
package com.renbelio.adminconsole;

import com.renbelio.adminconsole.context.TenantContext;
import com.re.common.ODBCAccess;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class UsersAvatar extends AvatarResource {
  
  /**
   * The counter is static and shared by all instances, so two uploads for user 42 with the same
   * timestamp still get different names, such as avatar_1000_42_7.png and avatar_1000_42_8.png.
   */
  private static AtomicInteger counter = new AtomicInteger();
  private String tenantId;
  private String userId;

  @Override
  protected boolean parseRequestAttributes(Map<String, Object> atributes) throws UnsupportedEncodingException {
    log.debug("Uploading User Avatar", new Object[0]);
    
    tenantId = URLDecoder.decode((String) this.getRequest().getAttributes().get("tenantId"), "UTF-8");
    userId = URLDecoder.decode((String) this.getRequest().getAttributes().get("id"), "UTF-8");
    log.debug("  User Avatar tenantId [%s] userId [%s]", new Object[]{tenantId, userId});
    
    // A non-numeric tenantId throws NumberFormatException here, before the method returns.
    TenantContext.get(getRequest()).checkTenantAccess(Long.valueOf(Long.parseLong(tenantId)));
    
    return tenantId != null;
  }

  @Override
  protected String getResourceFolder() {
    // For tenantId "5" the folder is "/tenants/5/".
    return "/tenants/" + tenantId + "/";
  }

  @Override
  protected String buildFileName(long timestamp, String extention) {
    return "avatar_" + timestamp + "_" + userId + "_" + counter.incrementAndGet() + "." + extention;
  }

  @Override
  protected void prepareGetAvatarStatement(ODBCAccess odbcAccess) {
    TenantContext.get(getRequest()).checkTenantAccess(Users.getUserTenant(userId));
    odbcAccess.CreatePrepareStatement("SELECT URLimage from users WHERE  id = ?");
    odbcAccess.SetField(1, Long.valueOf(Long.parseLong(userId)));
  }

  @Override
  protected void prepareUpdateAvatarStatement(ODBCAccess odbcAccess, String urlImage, String localFileName, String currentUrl) {
    TenantContext.get(getRequest()).checkTenantAccess(Users.getUserTenant(userId));
    // only update if the stored URL is still the one we read
    String suffix = "URLimage ";
    // SQL "= ?" never matches a NULL column, so "is NULL" is needed when no image was stored yet.
    // The fourth parameter is bound only in the "= ?" case.
    if (currentUrl == null)
      suffix += "is NULL";
    else
      suffix += "= ?";
    
    // With a stored URL this becomes "UPDATE users set URLimage = ?, localFileName=? WHERE id = ?
    // AND URLimage = ?".
    odbcAccess.CreatePrepareStatement("UPDATE users set URLimage = ?, localFileName=? WHERE id = ? AND " + suffix);
    odbcAccess.SetField(1, urlImage);
    odbcAccess.SetField(2, localFileName);
    odbcAccess.SetField(3, Long.valueOf(Long.parseLong(userId)));
    if (currentUrl != null) {
      odbcAccess.SetField(4, currentUrl);
    }
  }

  @Override
  protected int getMsgType() {
    return JSONResponse.MSG_UPDATE_USER_AVATAR;
  }

  @Override
  protected int getErrorCode() {
    return JSONResponse.ERROR_UPDATING_USER;
  }
}
