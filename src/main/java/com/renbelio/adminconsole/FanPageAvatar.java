/*
 * Accepts a multipart upload for one profile within a tenant and saves the first "fileToUpload"
 * part as a timestamped file in that tenant's folder under the FTP path. It then stores a public
 * URL and the client's file name on the profile row and answers with JSON. accept reads the
 * tenantId and id route attributes and runs tenant access checks before it looks at the body.
 * isWithin keeps both the tenant folder and the final file inside their base directories. Any
 * failure other than ResourceException ends in one shared 400 "No File Sent" reply.
 */
package com.renbelio.adminconsole;

import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;
import com.renbelio.adminconsole.context.TenantContext;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.json.JSONArray;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.ext.fileupload.RestletFileUpload;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Post;
import org.restlet.resource.ResourceException;
import org.restlet.resource.ServerResource;

public class FanPageAvatar extends ServerResource {
		

	/**
	 * Each early exit sets a status and a JSON entity, then returns. Success gives 200 and, when
	 * the profile can be read back, a one-element profile array. Every other path reaches the 400
	 * reply at the end.
	 */
	@Post
	public void accept(Representation entity) throws Exception {
		LoggerI log = Log4jImp.getInstance();
		{
			String lvProfileId = null;
			String lvTenantId =  null;
			log.debug("FanPageAvatar Avatar");
			try {
				try {
					// Both route attributes are URL-decoded before use; a missing attribute makes
					// decode throw, which the outer catch turns into the final 400.
					lvTenantId = URLDecoder.decode((String) this.getRequest().getAttributes().get("tenantId"), "UTF-8");
					lvProfileId = URLDecoder.decode((String) this.getRequest().getAttributes().get("id"), "UTF-8");		
				}
				catch (UnsupportedEncodingException ex) {
					JSONResponse lvResponse = new JSONResponse();
					lvResponse.setMsgType(JSONResponse.MSG_UPDATE_PROFILE_FAN_PAGE_ICON_URL);
					lvResponse.setStatus(JSONResponse.ERROR_UPDATING_PROFILE);
					lvResponse.setErrorMsg("No File Sent");
					this.getResponse().setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
					Representation rep = new JsonRepresentation(lvResponse.toJSON());
					this.getResponse().setEntity(rep);
					return;
								
				}		
				log.debug("FanPageAvatar Avatar tenantId[%s]  userId[%s]",lvTenantId,lvProfileId);
				// A non-numeric tenantId throws NumberFormatException here and ends in the final
				// 400. The second check also requires the profile's own tenant to be accessible,
				// so a valid tenant cannot be paired with another tenant's profile id.
				TenantContext.get(getRequest()).checkTenantAccess(Long.valueOf(Long.parseLong(lvTenantId)));
				TenantContext.get(getRequest()).checkTenantAccess(Profiles.getProfileTenant(lvProfileId));
				
				if (entity == null) {
					JSONResponse lvResponse = new JSONResponse();
					lvResponse.setMsgType(JSONResponse.MSG_UPDATE_PROFILE_FAN_PAGE_ICON_URL);
					lvResponse.setStatus(JSONResponse.ERROR_UPDATING_PROFILE);
					lvResponse.setErrorMsg("No Entity Sent");
					this.getResponse().setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
					Representation rep = new JsonRepresentation(lvResponse.toJSON());
					this.getResponse().setEntity(rep);
					return;
			
				}
				// Comparing with parameters ignored lets a multipart type carrying a boundary
				// parameter match. Any other media type skips parsing and gets the final 400.
				if (MediaType.MULTIPART_FORM_DATA.equals(entity.getMediaType(), true)) {
					String fileName = null;			
					// 1/ Create a factory for disk-based file items
			        DiskFileItemFactory factory = new DiskFileItemFactory();
			
			     
					// The path has the form FTP_PATH/tenants/<tenantId>/. A tenantId whose
					// canonical path resolves outside the tenants folder is rejected before
					// anything is written.
					String lvPath = Utilities.getInstance().getFTP_PATH() + "/tenants/"+lvTenantId+"/";
			        File lvRepositoryFilePath = new File(lvPath);
			        if (!isWithin(new File(Utilities.getInstance().getFTP_PATH() + "/tenants/"), lvRepositoryFilePath)) {
			        	throw new IllegalArgumentException("Invalid tenant path: " + lvPath);
			        }
			        factory.setRepository(lvRepositoryFilePath);
			
			        // 2/ Create a new file upload handler based on the Restlet
			        // FileUpload extension that will parse Restlet requests and
			        // generates FileItems.
			        RestletFileUpload upload = new RestletFileUpload(factory);
			   
			        // 3/ Request is parsed by the handler which generates a
			        // list of FileItems
			        List<FileItem> items = upload.parseRequest(getRequest());
			        
			        // Process only the first file
			        boolean found = false;
			        // Parts are examined in order. The first "fileToUpload" part that is written
			        // ends the request through return; if the folder cannot be created, later
			        // parts are still tried.
			        for (Iterator<FileItem> it = items.iterator(); it.hasNext() && !found;) {
			            FileItem fi = it.next();
			            if (fi.getFieldName().equals("fileToUpload")) {	            	
			            	
			            	log.debug("Uploading file: %s  size: %d path [%s]", fi.getName(), fi.getSize(),lvPath);
			                String lvAvatarType = "png"; // default
			
			         		// The extension is the text after the last dot, so "me.photo.JPG"
			         		// gives "JPG" and "avatar" gives "avatar". A name such as "..." splits
			         		// into no elements and keeps "png".
			         		String[] lvFileType = fi.getName().split("\\.");
			         		if (lvFileType.length > 0) {
			         			log.debug("File Extension is: [%s]", lvFileType[lvFileType.length - 1]);
			         			lvAvatarType = lvFileType[lvFileType.length - 1];
			         		}
			         		
			         		// mkdir creates only the last directory, so it fails when the tenants
			         		// folder itself is absent, and this part is skipped with a log line.
			         		boolean directoryExists = (new File(lvPath)).exists();
			         		if (!directoryExists) {
			         			directoryExists = (new File(lvPath)).mkdir();
			         		}
			         		if (directoryExists) {
				         		// The name uses whole seconds, for example
				         		// fanpageavatar_<seconds>_17.png. Two uploads for one profile
				         		// within the same second get the same name.
				         		Long lvNow = System.currentTimeMillis()/1000;
					            fileName = lvPath + "fanpageavatar_" + lvNow + "_" +lvProfileId + "." + lvAvatarType;
					            File file = new File(fileName); 
					            // The extension comes from the client's file name, so one like
					            // "x./../y" would put separators into the path. This check rejects
					            // any result outside the tenant folder.
					            if (!isWithin(lvRepositoryFilePath, file)) {
					            	throw new IllegalArgumentException("Invalid file name: " + fileName);
					            }
					            fi.write(file);
					            
					            // The URL mirrors the stored file name under
					            // SYSTEM_URL/SCIMDATA/tenants/<tenantId>/. The row count returned
					            // by the update is not checked.
					            String lvURLtoFile = Utilities.getInstance().getSYSTEM_URL() + "/SCIMDATA/tenants/"+lvTenantId+"/fanpageavatar_" + lvNow + "_" +lvProfileId+"." + lvAvatarType;
					            updateProfilesFanAvatarInDB(lvProfileId, lvURLtoFile, fi.getName());
	
					            JSONResponse lvResponse = new JSONResponse();
					            lvResponse.setMsgType(JSONResponse.MSG_UPDATE_PROFILE_FAN_PAGE_ICON_URL);	  
					            lvResponse.setStatus(JSONResponse.RESULT_SUCCESS);
					            // The profile is read again after the update, so the returned JSON
					            // carries the new icon values.
					            Profile lvProfile = Profiles.getProfileFromId(Long.parseLong(lvTenantId), Long.parseLong(lvProfileId));
					            if (lvProfile != null) {
					            	JSONArray lvArrayOfProfiles = new JSONArray();
					            	lvArrayOfProfiles.put(lvProfile.toJSON());
									lvResponse.setmJSArray(lvArrayOfProfiles);
					            }	        
								this.getResponse().setStatus(Status.SUCCESS_OK);						
								Representation rep = new JsonRepresentation(lvResponse.toJSON());
								this.getResponse().setEntity(rep);
							    return;
			         		}
			         		else {
			         			log.debug("Uploading file: error creating path [%s]", lvPath);
			         		}
			            }
			        }
			}
			} catch (ResourceException e) {
				// Rethrown so that failures from the access checks keep their own status instead
				// of becoming the generic 400.
				throw e;
			} catch (Exception e) {
				log.exception(e, "EXCEPTION Upload  user image ");
			}
			JSONResponse lvResponse = new JSONResponse();
			lvResponse.setMsgType(JSONResponse.MSG_UPDATE_PROFILE_FAN_PAGE_ICON_URL);
			lvResponse.setStatus(JSONResponse.ERROR_UPDATING_PROFILE);
			lvResponse.setErrorMsg("No File Sent");
			this.getResponse().setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
			Representation rep = new JsonRepresentation(lvResponse.toJSON());
			this.getResponse().setEntity(rep);
			return;		
		}
}

	/**
	 * Canonical paths resolve ".." and symbolic links before the prefix test. Adding the separator
	 * stops base /a/tenants/4 from matching /a/tenants/42/x. A target equal to the base returns
	 * false.
	 */
	private static boolean isWithin(File base, File target) throws IOException {
		String lvBase = base.getCanonicalPath();
		String lvTarget = target.getCanonicalPath();
		return lvTarget.startsWith(lvBase.endsWith(File.separator) ? lvBase : lvBase + File.separator);
	}

	// Update user fan image avatar in DB
	public static int updateProfilesFanAvatarInDB(String profileId, String urlImage,String localFileName) {	
		// The result is the count from InsertUpdate, or 0 if the connection fails or the statement
		// throws, or -1 if anything outside the inner block throws. Fields bind by position: icon
		// URL, file name, then profile id.
		try {
			ODBCAccess odbcAccess = new ODBCAccess();
			int result = 0;
			if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext)) {
						try {
							odbcAccess.CreatePrepareStatement("UPDATE profiles set customIcon = ?,fanpageICONName=?  WHERE id = ?");
							odbcAccess.SetField(1,urlImage);	
							odbcAccess.SetField(2,localFileName);	
							odbcAccess.SetField(3,profileId);	
							result = odbcAccess.InsertUpdate();
						}
						catch (Exception e) {

						}
						finally {
							// Disconnect runs only after a successful connect, whether or not the
							// update succeeded.
							odbcAccess.Disconnect();
						}		
			}	
			return result;
		}
		catch (Exception e) {
			return -1;
		}

	}
	
	

}
