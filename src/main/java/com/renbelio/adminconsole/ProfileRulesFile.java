/*
 * Accepts a multipart upload of a Drools rules file for one tenant profile, stores it under the
 * tenant's directory below the configured FTP path, and records its relative path in the profile's
 * rulesFileName column. Before reading the body it checks tenant access and that the profile
 * exists for that tenant, then requires the client name of the fileToUpload part to end in drl.
 * The static updateRulesFileDB is also called by the NBA upload with rulesFile false to set
 * nbaFileName instead. Success answers 200 with the refreshed profile in JSON; failures answer
 * 400, or 404 for an unknown profile.
 */
package com.renbelio.adminconsole;

import com.renbelio.adminconsole.context.TenantContext;
import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.io.File;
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
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.ServerResource;

/**
 * RULES UPLOAD FILE
 */
public class ProfileRulesFile extends ServerResource {

	/**
	 * Same form as the NBA resource, posting the fileToUpload part back to this resource.
	 */
	@Get("html")
	public String browse() {
		StringBuilder sb = new StringBuilder("<html><body>");
		sb.append("<form method=\"post\" ");
		sb.append("action=\"");
		sb.append(getReference());
		sb.append("\" ");
		sb.append("enctype=\"multipart/form-data\">");
		sb.append("<input name=\"fileToUpload\" type=\"file\"/>");
		sb.append("<input type=\"submit\"/>");
		sb.append("</form>");
		sb.append("</body></html>");
		return sb.toString();             
	}	

	@Post
	public void accept(Representation entity) throws Exception{
		LoggerI log = Log4jImp.getInstance();
		log.debug("");
		log.debug(" * ProfileRulesFile * ");
		log.debug("");

		try
		{
			// 1. Get tenant and profile id
			String lvTenantId = null, lvProfileId = null;
			try {
				lvTenantId = URLDecoder.decode((String) getRequest()
						.getAttributes().get("tenantId"), "UTF-8");
				lvProfileId = URLDecoder
						.decode((String) getRequest().getAttributes()
								.get("id"), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				getResponse().setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
				return;
			}
			long longTenantId = Long.parseLong(lvTenantId);
			long longProfileId = Long.parseLong(lvProfileId);
			
			TenantContext.get(getRequest()).checkTenantAccess(longTenantId);	
			
			log.debug(" * Profile Rules File tenantId [%s]  profileId [%s]", lvTenantId, lvProfileId);

			if (lvProfileId.equalsIgnoreCase("-1")) 
			{
				log.debug("ERROR, INVALID PROFILE ID");			        	 
				getResponse().setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
				return;
			}

			// An unknown profile for this tenant is rejected with 404 before the body is read.
			if (Profiles.getProfileFromId(longTenantId, longProfileId) == null)
			{
				log.debug("ERROR, PROFILE NOT FOUND FOR TENANT");
				getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND);
				return;
			}

			if (entity == null) 
			{
				log.debug(" Rules - no entity found!");

				createErrorResponse("Unknown Error");
				
				return;
			}

			// Bodies that are not multipart skip this block and reach the generic error at the
			// end.
			if (MediaType.MULTIPART_FORM_DATA.equals(entity.getMediaType(), true)) 
			{
				// 1/ Create a factory for disk-based file items
				long lvNow = System.currentTimeMillis() / 1000l;
				DiskFileItemFactory factory = new DiskFileItemFactory();	  			
				
				String      lvPath     = Utilities.getInstance().getFTP_PATH() + "/tenants/"+lvTenantId+"/";
				String lvDatabasePath = "/tenants/"+lvTenantId+"/";

				File lvRepositoryFilePath = new File(lvPath);
				factory.setRepository(lvRepositoryFilePath);

				// 2/ Create a new file upload handler based on the Restlet
				// FileUpload extension that will parse Restlet requests and
				// generates FileItems.
				RestletFileUpload upload = new RestletFileUpload(factory);
				List<FileItem> items;

				// 3/ Request is parsed by the handler which generates a
				// list of FileItems
				items = upload.parseRequest(getRequest());

				boolean found = false; 
				Iterator<FileItem> it = items.iterator();
				while(it.hasNext() && !found) {
					FileItem fi = it.next();     	
					if (fi.getFieldName().equals("fileToUpload")){

						log.debug("");
						log.debug(" * Uploading RULES file: %s  size: %d path [%s]", fi.getName(), fi.getSize(), lvPath);
						log.debug("");

						// The extension check uses the client-supplied name and runs before the
						// file is written to the tenant directory.
						if (! checkExtension(fi.getName())){
							log.debug("NOT A DRL FILE");
							
							createErrorResponse("It's not a .drl file");
							
							return;

						}

						boolean directoryExists = true;

						// local storage...
						File file = new File(lvPath);
						if (!file.exists()) {
							// mkdir creates only the last path element, so the tenants directory
							// under the FTP path must already exist.
							directoryExists = new File(lvPath).mkdir(); 
						}

						log.debug(" * DirectoryExists   " + directoryExists);
						
						if (!directoryExists) {
							String errorMsg = "Directory doesn't exist";	            

							createErrorResponse(errorMsg);

							return;
						}

						/* create file in local storage */
						try {           
							// Example: profile 12 at second 1000 with client name rules/a.drl
							// gives rules_12_1000_a.drl on disk, and the same name after
							// /tenants/<tenant>/ in the database.
							String lvRealFilePath = lvPath + "rules_" + lvProfileId + "_" + lvNow + "_" + fileNameOnly(fi.getName());
							String lvDBFileName   = lvDatabasePath + "rules_" + lvProfileId + "_" + lvNow + "_" + fileNameOnly(fi.getName()); 
							log.debug("");
							log.debug(" CREATE REAL FILE: " + lvRealFilePath);

							file = new File(lvRealFilePath);
							fi.write(file);

							// Set before the database step; a failed update below replaces it with
							// 400 through createErrorResponse.
							getResponse().setStatus(Status.SUCCESS_OK);

							/*
							 * No syntax check support for rules here.
							 */

							log.debug("lvDBFileName %s", lvDBFileName);

							// Zero updated rows, no connection or an exception all count as
							// failure here, even though the file has already been written.
							if (updateRulesFileDB(longProfileId, lvDBFileName, true) <= 0) {
								log.debug("ERROR, PROFILE RULES FILE NOT UPDATED");

								createErrorResponse("Unknown Error");

								return;
							}

							JSONResponse    lvResponse = new JSONResponse();        	        	
							lvResponse.setMsgType(JSONResponse.MSG_UPDATE_PROFILE);
							lvResponse.setStatus(JSONResponse.RESULT_SUCCESS);
							// Reloaded so the response shows the profile with its new rules file
							// name.
							Profile lvProfile = Profiles.getProfileFromId(longTenantId, Long.parseLong(lvProfileId));
							if (lvProfile != null)
							{
								JSONArray     lvArrayOfProfiles = new JSONArray();
								lvArrayOfProfiles.put(lvProfile.toJSON());			  						
								lvResponse.setmJSArray(lvArrayOfProfiles);	
							}	    			
							getResponse().setStatus(Status.SUCCESS_OK);
							Representation rep = new JsonRepresentation(lvResponse.toJSON());
							getResponse().setEntity(rep);

							return;             	    
						}  catch (Exception e) {
							// Write or database failures inside this block answer 400 directly
							// instead of reaching the outer catch.
							log.exception(e, "EXCEPTION Uploading RULES FILE ");
							
							createErrorResponse("Unknown Error");
							
							return;             
						} 
					}
				}
			}
		}
		catch (Exception e) 
		{
			log.exception(e, "EXCEPTION GENERAL Uploading RULES FILE ");
		}
		// Reached after the outer catch, or when the body is not multipart or holds no
		// fileToUpload part.
		createErrorResponse("Unknown Error");
	}
	
    private void createErrorResponse(String errorMsg)
    {
    	getResponse().setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
        
    	JSONResponse    lvResponse = new JSONResponse();        	        	
        lvResponse.setMsgType(JSONResponse.MSG_UPDATE_PROFILE);
        lvResponse.setStatus(JSONResponse.ERROR_UPDATING_PROFILE);
        lvResponse.setErrorMsg(errorMsg);
        Representation rep = new JsonRepresentation(lvResponse.toJSON());
        getResponse().setEntity(rep);
    }
    
	/**
	 * Returns the updated row count, 0 when no connection was made or the statement failed, and -1
	 * when an exception escapes the outer block.
	 */
	public static int updateRulesFileDB(Long profileId, String fileName, boolean rulesFile) 
	{
		try
		{
			LoggerI            log         = Log4jImp.getInstance();
			String             type = " nba ";
			if (rulesFile)
				type = " rules ";
			log.debug(" -> updateRulesFileDB(), type "+type+" Name "+fileName+" profile "+profileId);
	
			ODBCAccess  odbcAccess = new ODBCAccess();
			int         result = 0;
			
			if(odbcAccess.ConnectToContext(RESTAPI.mODBCContext)) 
			{   
				try 
				{
					// The flag selects the column; the file name is bound first and the profile id
					// second.
					if (rulesFile)
						odbcAccess.CreatePrepareStatement("UPDATE profiles SET rulesFileName = ? WHERE id = ?");
					else odbcAccess.CreatePrepareStatement("UPDATE profiles SET nbaFileName   = ? WHERE id = ?");
					
					odbcAccess.SetField(1, fileName        );
					odbcAccess.SetField(2, profileId       );
					 
					result = odbcAccess.InsertUpdate();
					log.debug("   UpdateRulesFilesDB result " + result);

				}  catch (Exception e) {
					log.exception(e, "Exception updateRulesFileDB()"); 
				} finally  {              
					odbcAccess.Disconnect();  
				}
			}
			return result;
		}
		catch (Exception e){return -1;}
	}
	
	/**
	 * 
	 * 	Syntax check placeholder: no check is performed, always returns an empty string.
	 * 
	 */
	public String debugger(String filePath) {
		return "";
	}

	private static String fileNameOnly(String name) {
		if (name == null) {
			return null;
		}
		// Keeps only the text after the last slash or backslash, so a client path such as
		// dir\a.drl becomes a.drl.
		int idx = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return name.substring(idx + 1);
	}

	private boolean checkExtension(String filename){
		boolean ok;
		// Compares the text after the last dot with drl, ignoring case; a name without a dot is
		// compared whole.
		String extension = filename.substring(filename.lastIndexOf(".") + 1,		filename.length());

		ok = extension.equalsIgnoreCase("drl");

		return ok;
	}
}
