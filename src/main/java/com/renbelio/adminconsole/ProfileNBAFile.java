/*
 * Accepts a multipart upload for one tenant profile, writes its fileToUpload part under the
 * tenant's directory below the configured FTP path, and records the file's relative path in the
 * profile's nbaFileName column through ProfileRulesFile.updateRulesFileDB with rulesFile false.
 * The GET handler returns a bare HTML form that posts back to this same resource. After the file
 * is stored, the POST handler makes sure the tenant has a row in nlp_taggers and in nlp_models:
 * for each table it runs a select, then an insert only when no row matched, and every database
 * step opens and closes its own ODBCAccess connection. Success answers 200 with a JSON message
 * holding the refreshed profile, and the failure paths in accept answer 400.
 */
package com.renbelio.adminconsole;

import com.renbelio.adminconsole.context.TenantContext;
import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.drools.builder.KnowledgeBuilder;
import org.drools.builder.KnowledgeBuilderError;
import org.drools.builder.KnowledgeBuilderErrors;
import org.drools.builder.KnowledgeBuilderFactory;
import org.drools.builder.ResourceType;
import org.drools.io.ResourceFactory;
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
 * NBA UPLOAD FILE
 */
public class ProfileNBAFile extends ServerResource {
    

	/**
	 * Each insert adds a row holding only the tenant id, and it runs only after the matching
	 * select below found no row.
	 */
	private final static String INSERT_TENANT_TO_NLP_TAGGERS = "INSERT INTO nlp_taggers (tenantId) VALUES (?)";
	private final static String INSERT_TENANT_TO_NLP_MODELS = "INSERT INTO nlp_models (tenantId) VALUES (?)";

	/**
	 * Lookups keyed on tenant id; a returned row means the tenant is already set up in that table.
	 */
	private final static String SELECT_TENANT_FROM_NLP_TAGGERS = "SELECT tenantId FROM nlp_taggers WHERE tenantId = ?";
	private final static String SELECT_TENANT_FROM_NLP_MODELS = "SELECT tenantId FROM nlp_models WHERE tenantId = ?";

	/**
	 * Column label read back from both select results.
	 */
	public final static String TENANT_ID_CAMEL_CASE = "tenantId";

    

	/**
	 * The form's action is this resource's own reference and its file input is named fileToUpload,
	 * so submitting it reaches accept with the part name that accept looks for.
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

    /**
     * Reads tenantId and id from the route attributes, checks tenant access, stores the upload,
     * updates the profile row and the NLP rows, then sends the JSON result; an exception from any
     * step is logged and ends in the generic 400 response at the bottom.
     */
    @Post
    public void accept(Representation entity) throws Exception
    {
    	LoggerI log = Log4jImp.getInstance();
        log.debug("");
        log.debug(" * ProfileNBAFile * ");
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
			// Non-numeric ids throw NumberFormatException here, which the outer catch turns into
			// the generic 400.
			long longTenantId = Long.parseLong(lvTenantId);
			long longProfileId = Long.parseLong(lvProfileId);
			
			// Access is checked before any file or database work; if it throws, the outer catch
			// answers 400.
			TenantContext.get(getRequest()).checkTenantAccess(longTenantId);			
        	
	        log.debug("  Profile NBA File tenantId [%s]  profileId [%s]", lvTenantId, lvProfileId);

	        // The test is on the decoded text, so it matches only the literal string -1.
	        if (lvProfileId.equalsIgnoreCase("-1")) 
	        {
	        	 log.debug("ERROR, INVALID PROFILE ID");			        	 
	        	 getResponse().setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
	             return;
	        }
	        
	        // With no body there is nothing to parse, so the request ends with 400 and an error
	        // JSON message.
	        if (entity == null) 
	        {
	        	JSONResponse    lvResponse = new JSONResponse();        	        	
		        lvResponse.setMsgType(JSONResponse.MSG_UPDATE_PROFILE);
		        lvResponse.setStatus(JSONResponse.ERROR_UPDATING_PROFILE);
		        lvResponse.setErrorMsg("Unknown Error");
		        Representation rep = new JsonRepresentation(lvResponse.toJSON());
		        getResponse().setEntity(rep);
		        getResponse().setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
	            return;
	        }

	        // Parameters such as the multipart boundary are ignored in this comparison; any other
	        // media type skips the block and falls through to the generic error at the end.
	        if (MediaType.MULTIPART_FORM_DATA.equals(entity.getMediaType(), true)) 
	        {
	            // 1/ Create a factory for disk-based file items
	            long lvNow = System.currentTimeMillis() / 1000l;
	            // Holds first the on-disk path and later the path relative to the FTP root, which
	            // is the form stored in the database.
	            String		fileName = null;
	            DiskFileItemFactory factory = new DiskFileItemFactory();	            	            

	            // Example: with FTP path /srv/ftp and tenant 7 the directory is
	            // /srv/ftp/tenants/7/, and the stored name starts with /tenants/7/.
	            String lvPath     = Utilities.getInstance().getFTP_PATH() + "/tenants/"+lvTenantId+"/";
	            String lvDatabasePath = "/tenants/"+lvTenantId+"/"; 
	            
	            File lvRepositoryFilePath = new File(lvPath);
	            // Upload parts too large to keep in memory are spooled into this same tenant
	            // directory while the request is parsed.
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
	            // Only the first part named fileToUpload is handled, because handling it always
	            // ends the method, by return or by exception; parts with other names are skipped.
	            while(it.hasNext() && !found)
	            {
	            	FileItem fi = it.next();     	
	            	if (fi.getFieldName().equals("fileToUpload"))
	            	{
				        log.debug("");
				        log.debug("*** Uploading NBA file: %s  size: %d path [%s]", fi.getName(), fi.getSize(), lvPath);
				        log.debug("");

				        boolean directoryExists = true;

	            		File file = new File(lvPath);
	    				if (!file.exists()) 
	    				{
	    					// mkdir creates only the last path element, so this succeeds only when
	    					// the tenants directory under the FTP path already exists.
	    					directoryExists = new File(lvPath).mkdir(); 
	    				}
	    				
	    				log.debug(" * DirectoryExists   " + directoryExists);
	    				// A directory that cannot be created ends the request with a 400 that
	    				// names the problem.
	    				if (!directoryExists)
				        {
				            String errorMsg     = "Directory doesn't exist";	            
				            createErrorResponse(errorMsg);
				            return;
				        }
	    				else log.debug("  -- continue...");
	    				
	    				if (directoryExists)
				        {
			            	// Stored name is nlp_<profile>_<seconds>_<client name>; e.g. profile
			            	// 12 at second 1000 uploading C:\docs\a.txt gives nlp_12_1000_a.txt,
			            	// since fileNameOnly drops the client-side folders.
			            	fileName = lvPath + "nlp_" + lvProfileId + "_" + lvNow + "_" + fileNameOnly(fi.getName());
			            	log.debug("");
		            		log.debug("  CREATE REAL FILE... " + fileName);
		            		file = new File(fileName);
		            		fi.write(file);
	            	
			            	// 5/ Set result of the operation
			            	getResponse().setStatus(Status.SUCCESS_OK);	            	
			            	// The same name relative to the FTP root, which is what the profile
			            	// row keeps.
			            	fileName = lvDatabasePath + "nlp_" + lvProfileId + "_" + lvNow + "_" + fileNameOnly(fi.getName());

			            	// false selects the nbaFileName column; the returned row count does
			            	// not change the response sent here.
			            	ProfileRulesFile.updateRulesFileDB(longProfileId, fileName, false);
			            	
			            	// Each of these two calls inserts a row only when its select found
			            	// none for the tenant, so repeated uploads add no further rows.
			            	updateNlpTaggers(longTenantId);
			            	
			            	updateNlpModels(longTenantId);
			            	
			            	JSONResponse    lvResponse = new JSONResponse();        	        	
			    	        lvResponse.setMsgType(JSONResponse.MSG_UPDATE_PROFILE);
			    	        lvResponse.setStatus(JSONResponse.RESULT_SUCCESS);
			    	        // Reloaded after the update so the response carries the profile as now
			    	        // stored; if it is not found, the message goes out without the profile
			    	        // array.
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
			            }
			            else
				        {				            
				            log.debug("Uploading file: error creating path [%s]", lvPath);
				        }
	            	}
	            }
	        }
        }
        catch (Exception e) {
            // Parse, access, write and database exceptions land here and then fall through to the
            // generic 400 below.
            log.exception(e, "EXCEPTION Upload  user image ");
        }
        
    	// Also reached when the body is not multipart or has no fileToUpload part.
    	JSONResponse    lvResponse = new JSONResponse();        	        	
        lvResponse.setMsgType(JSONResponse.MSG_UPDATE_PROFILE);
        lvResponse.setStatus(JSONResponse.ERROR_UPDATING_PROFILE);
        lvResponse.setErrorMsg("Unknown Error");
        Representation rep = new JsonRepresentation(lvResponse.toJSON());
        getResponse().setEntity(rep);
        getResponse().setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
    }

    /**
     * Sets 400 and a JSON error message carrying the given text; callers return right after
     * calling it.
     */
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
     * 
     * 	Debugger function used to check file syntax, using drools' libraries
     * 
     */
    public String debugger(String filePath) {
    	LoggerI log = Log4jImp.getInstance();
    	String errorStr = "";
    	
    	try {
    		log.debug(" -- debugger func.... " + " in path: "+ filePath);
    		// Compiles the file as Drools DRL and joins every builder error message, each preceded
    		// by a space; an empty result means the file compiled without errors.
    		FileInputStream fis = new FileInputStream(filePath);

    		KnowledgeBuilder kbuilder = KnowledgeBuilderFactory.newKnowledgeBuilder();
    		kbuilder.add( ResourceFactory.newInputStreamResource( fis ), ResourceType.DRL );

    		KnowledgeBuilderErrors errors = kbuilder.getErrors();        

    		if(errors != null && errors.size() > 0) {
    			for(KnowledgeBuilderError error: errors) {
    				errorStr += " " + error.getMessage();
    			}
    		}
    	}
    	catch (Exception e) {
    		log.exception(e, "Exception in debugger (RULES) function");    		
    		// Any failure opening or compiling the file adds a fixed message to whatever text was
    		// already gathered.
    		errorStr += "Error in File, please check it manually";
    	}

    	log.debug("RES: " + errorStr);
        return errorStr;
    }
    
	/**
	 * Keeps the text after the last slash or backslash, so Unix and Windows client paths both
	 * reduce to the bare name; e.g. dir\a.drl gives a.drl, and a name with neither separator comes
	 * back whole.
	 */
	private static String fileNameOnly(String name) {
		if (name == null) {
			return null;
		}
		int idx = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return name.substring(idx + 1);
	}

	/**
	 * Takes the text after the last dot and compares it case-insensitively to drl; with no dot the
	 * whole name is compared.
	 */
	private boolean checkExtension(String filename){
		boolean ok;
		String extension = filename.substring(filename.lastIndexOf(".") + 1,		filename.length());

		ok = extension.equalsIgnoreCase("drl");

		return ok;
	}
	

	private void updateNlpTaggers(Long tenantId) {
		
		if (!isNlpTaggerSetForTenant(tenantId)) {
			insertNlpTaggers(tenantId);
		}
	} 
	
	private void updateNlpModels(Long tenantId) {
		
		if (!isNlpModelSetForTenant(tenantId)) {
			insertNlpModels(tenantId);
		}
	} 
	
	/**
	 * Returns true only when the select yields a row whose tenantId equals the argument; a failed
	 * connection or a logged SQL error gives false, which makes the caller insert.
	 */
	private boolean isNlpTaggerSetForTenant(Long tenantId) {

	      LoggerI log = Log4jImp.getInstance();
	      ODBCAccess  odbcAccess = new ODBCAccess();
	      // The finally block disconnects even when the loop returns early.
	      if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext)) {

	    	  try {

	    		  odbcAccess.CreatePrepareStatement(SELECT_TENANT_FROM_NLP_TAGGERS);
	    		  odbcAccess.SetField(1, tenantId);
	    		  ResultSet r = odbcAccess.Select();

	    		  while(r.next()){

	    			  // Read as int and widened to long for the comparison with the argument.
	    			  Integer taggerTenantId = r.getInt(TENANT_ID_CAMEL_CASE);

	    			  if (taggerTenantId.longValue() == tenantId.longValue()) {

	    				  return true;
	    			  }

	    		  }

	    	  }
	    	  catch (SQLException e)
	    	  {
	    		  log.exception(e, "EXCEPTION: getNLPrecord");
	    	  }
	    	  finally {
	    		  odbcAccess.Disconnect();
	    	  }
	      }
		return false;
	}
	
	/**
	 * Same check as isNlpTaggerSetForTenant, run against nlp_models.
	 */
	private boolean isNlpModelSetForTenant(Long tenantId) {

	      LoggerI log = Log4jImp.getInstance();
	      ODBCAccess  odbcAccess = new ODBCAccess();
	      if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext)) {

	    	  try {

	    		  odbcAccess.CreatePrepareStatement(SELECT_TENANT_FROM_NLP_MODELS);
	    		  odbcAccess.SetField(1, tenantId);
	    		  ResultSet r = odbcAccess.Select();

	    		  while(r.next()){

	    			  Integer modelTenantId = r.getInt(TENANT_ID_CAMEL_CASE);

	    			  if (modelTenantId.longValue() == tenantId.longValue()) {

	    				  return true;
	    			  }

	    		  }

	    	  }
	    	  catch (SQLException e)
	    	  {
	    		  log.exception(e, "EXCEPTION: getNLPrecord");
	    	  }
	    	  finally {
	    		  odbcAccess.Disconnect();
	    	  }
	      }
		return false;
	}
	
	/**
	 * Inserts the tenant's nlp_taggers row; failures are only logged and are not reported to the
	 * caller, so the upload response is unaffected.
	 */
	private void insertNlpTaggers(Long tenantId) { 
		
		LoggerI log = Log4jImp.getInstance();
		log.debug("Tenant[%s] add tagger to tenant", tenantId);
		
		ODBCAccess  odbcAccess = new ODBCAccess();
		int         result = 0;
		
		if(odbcAccess.ConnectToContext(RESTAPI.mODBCContext)) {
			try {
				odbcAccess.CreatePrepareStatement(INSERT_TENANT_TO_NLP_TAGGERS);      
				odbcAccess.SetField(1, tenantId    );


				odbcAccess.InsertUpdate();
			}  catch (Exception e) {
				log.exception(e, "EXCEPTION: executeQuery");
			} finally  {
				odbcAccess.Disconnect();  
			}
		}
		
		return;
	}
	
	/**
	 * Same as insertNlpTaggers, but for nlp_models.
	 */
	private void insertNlpModels(Long tenantId) { 

		LoggerI log = Log4jImp.getInstance();
		log.debug("Tenant[%s] add model to tenant", tenantId);

		ODBCAccess  odbcAccess = new ODBCAccess();
		int         result = 0;

		if(odbcAccess.ConnectToContext(RESTAPI.mODBCContext)) {
			try {
				odbcAccess.CreatePrepareStatement(INSERT_TENANT_TO_NLP_MODELS);      
				odbcAccess.SetField(1, tenantId    );


				odbcAccess.InsertUpdate();
			}  catch (Exception e) {
				log.exception(e, "EXCEPTION: executeQuery");
			} finally  {
				odbcAccess.Disconnect();  
			}
		}

		return;
	}
    
}
