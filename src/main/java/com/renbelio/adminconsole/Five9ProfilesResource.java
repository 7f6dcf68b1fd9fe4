/*
 * Lists and changes the profiles of a tenant named by the URL-decoded "tenantName" path attribute.
 * GET checks access to that tenant and returns all its profiles in a JSONResponse envelope, with
 * RESULT_EMPTY when the lookup returns null. POST reads a profile description from JSON text held
 * in the form parameter names, resolves the tenant from the partition and domain ids, checks
 * access, then either deletes the profile or creates it, syncs its SMS setting and returns the
 * profile read back by tenant name and profile name. Whenever a reply body is built, the HTTP
 * status is 200 and the outcome travels in the JSON status code.
 */
package com.renbelio.adminconsole;

import com.renbelio.adminconsole.context.TenantContext;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.restlet.data.Form;
import org.restlet.data.Parameter;
import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.ServerResource;

public class Five9ProfilesResource extends ServerResource 
{
	@Get
	public void handleGet()
	{
		LoggerI	log	= Log4jImp.getInstance();
		
		try
		{
			String lvTenantName	= null;
			
			try
			{
				// Decoding turns "%20" and '+' into spaces, so "North%20Region" becomes "North
				// Region"; on UnsupportedEncodingException the raw attribute is used.
				lvTenantName = URLDecoder.decode((String)getRequest().getAttributes().get("tenantName"), "UTF-8");
				
			}catch(UnsupportedEncodingException e)
			{
				lvTenantName = (String)getRequest().getAttributes().get("tenantName");
			}

			log.debug("PROFILES:  HandleGet Returning all profiles for a tenant [%s]",lvTenantName);
			
			// Access is checked before any data is read; if this throws, the catch below only logs
			// it and no entity is set.
			TenantContext.get(getRequest()).checkTenantAccess(lvTenantName);
			
			JSONArray	lvArrayOfTenants	= Profiles.getTenantsProfiles(lvTenantName);
			JSONResponse lvResponse 		= new JSONResponse();
			
			lvResponse.setMsgType(JSONResponse.MSG_GET_PROFILES);
			
			// A null lookup gives RESULT_EMPTY with no array.
			if(lvArrayOfTenants == null)
				lvResponse.setStatus(JSONResponse.RESULT_EMPTY);
			else
			{
				lvResponse.setStatus(JSONResponse.RESULT_SUCCESS);
				lvResponse.setmJSArray(lvArrayOfTenants);
			}
	     	getResponse().setStatus(Status.SUCCESS_OK);
	     	
	     	Representation 	rep = new JsonRepresentation(lvResponse.toJSON());

	     	getResponse().setEntity(rep);

		}catch(Exception e)
		{
			log.exception(e,"EXCEPTION handleGet profiles");
		}
	}
	 /**
     * This method accept HTTP POST messages whose form parameter names carry a
     * JSON object describing the Five9 profile.
     * 
     * Creates or deletes a Profile including the Five9Profile, Partition and Domain Id
     * 
     * @param entity
     */
	@Post
	public Representation accept(Representation entity)
	{
		LoggerI	log	= Log4jImp.getInstance();
		
		String	lvTenantName	= null;
		
		try
		{
			lvTenantName = URLDecoder.decode((String)getRequest().getAttributes().get("tenantName"), "UTF-8");
			
		}catch(UnsupportedEncodingException e)
		{
			lvTenantName = (String)getRequest().getAttributes().get("tenantName");
		}
		log.debug("");
    	log.debug("PROFILES:  HandlePOST create / update a f9 profile for tenant [%s]",lvTenantName);

		// The body is expected as a form whose parameter name is itself the JSON, for example a
		// lone key {"name":"Sales","five9partitionId":7}.
		Form	lvPostForm	= new Form(entity);
		
		String	name					= "";
		long	tenantId				= -1;
    	JSONArray	lvListOfAssist		= null;
    	long	five9ProfileId			= 0;
    	long	five9partitionId		= 0;
    	long	five9domainId			= 0;
    	boolean	smsEnabled				= false;
    	boolean	delete					= false;
    	
    	if(lvPostForm != null)
		{
			// Each parameter is parsed in turn, so a field found in a later parameter overwrites
			// the value from an earlier one.
			for ( Parameter parameter : lvPostForm )
		    {
		        if ( parameter == null )
		        {
		            continue;
		        }
		        
		        try 
		        {
		        	// A name that is not JSON throws here, is logged, and that parameter is
		        	// skipped.
		        	JSONObject lvProfileData = new JSONObject(parameter.getName().toString());

		        	// Each field is read in its own try, so a missing or mistyped field keeps its
		        	// default instead of stopping the others.
		        	try{tenantId  				= lvProfileData.getLong("tenantId");}catch(Exception e){}
		        	try{name 					= lvProfileData.getString("name");}catch(Exception e){}
		        	try{five9ProfileId 			= lvProfileData.getLong("five9ProfileId");}catch(Exception e){}
		        	try{five9partitionId 		= lvProfileData.getLong("five9partitionId");}catch(Exception e){}
		        	try{five9domainId 			= lvProfileData.getLong("five9domainId");}catch(Exception e){}
		        	
		        	try{
		        		// Any nonzero value enables SMS, so 2 counts as enabled, and a missing
		        		// field leaves it disabled.
		        		Integer value 			= lvProfileData.getInt("smsEnabled");
		        		smsEnabled = value != null && value != 0;
		        	}catch(Exception e){}
		        	
		        	// Only exactly 1 requests deletion; 2 or a missing field means create.
		        	try{delete 					= lvProfileData.getInt("delete") == 1 ? true : false;}catch(Exception e){}
		        	
		        	log.debug("");
		        	log.debug("  # Five9Integration: Name: %s, ProfileId: %s, PartitionId: %s, DomainId: %s, smsEnabled: %b, Delete: %b",
		        							 name,five9ProfileId,five9partitionId,five9domainId, smsEnabled, delete);
					log.debug("");
					
					if(delete)
						log.debug("DELETE PROFILE");
					
		        }catch(Exception e)
		        {
		        	log.exception(e, " EXCEPTION:");
		        }
		    }			
		}
		
    	JSONResponse	lvResponse		 = new JSONResponse();
    	
    	int		status	= JSONResponse.RESULT_SUCCESS;
    	
    	lvResponse.setMsgType(JSONResponse.MSG_CREATE_PROFILES);
    	
    	log.debug("PartitionID [%s] DomainID [%s] ProfileID [%s]",five9partitionId,five9domainId,five9ProfileId);
    	
    	// The tenant id is replaced by the one looked up from the partition and domain ids, so a
    	// tenantId sent in the JSON is not used past this point.
    	tenantId	= Tenants.getTenantIdFromFive9Id(five9partitionId, five9domainId);
    	
    	// A tenant id of zero or below ends with ERROR_CREATING_PROFILE, even when a delete was
    	// asked for.
    	if(tenantId > 0)
    	{
	    	// Access is checked against the resolved id and against the tenantName path attribute
	    	// that is used later to read the profile back.
	    	TenantContext.get(getRequest()).checkTenantAccess(tenantId);
	    	TenantContext.get(getRequest()).checkTenantAccess(lvTenantName);

    		if(delete)
    		{
    			boolean	deletionSuccessful	= Profiles.deleteFive9Profile(five9ProfileId, tenantId);
    			
    			if(deletionSuccessful)
    				status = JSONResponse.RESULT_SUCCESS;
    			else
    				status	= JSONResponse.ERROR_DELETING_PROFILE;
    		}else
    		{
		    	/* Create a new profile for / in the Vcc() database */
		    	Long profileId	= Profiles.createFive9Profile(name,tenantId,five9ProfileId,five9partitionId,five9domainId);
		
				// -1 from the first create triggers one more attempt through
				// createFive9ProfileWithUnusedId; a second -1 is reported as
				// ERROR_CREATING_PROFILE.
				if(profileId == -1)
					profileId	= Profiles.createFive9ProfileWithUnusedId(name,tenantId,five9ProfileId,five9partitionId,five9domainId);
				
				if(profileId == -1)	
					status	= JSONResponse.ERROR_CREATING_PROFILE;
				else
				{
					/* The Profile and PlaceHolder for this profiles has been created */
					
					Profile		lvProfile	= Profiles.getProfile(lvTenantName, name);
					
					if(lvProfile != null)
					{
						ProfileChat	profileChat	= lvProfile.getProfileChat();
						// The flag is turned into 1 or 0 so that it can be compared with the
						// stored chat setting, and a write happens only when they differ.
						int			smsIsEnabled = smsEnabled ? 1 : 0;
						
						/* Update the sms setting if it differs from the one sent by the UI */
						if(profileChat!= null && profileChat.getSmsEnabled() != smsIsEnabled){
							profileChat.setSmsEnabled(smsIsEnabled);
							Profiles.updateProfileChat(profileId,tenantId,profileChat);
						}
						
						/* Attach this profile to any user that was passed in as an assistant */
						UserAssistanceManager.addUserAssists(tenantId, lvProfile.getId(),lvListOfAssist);
						// The assistant list is read back after the add, so the reply shows what
						// is stored rather than what was sent.
						lvProfile.setListOfProfiles(UserAssistanceManager.getUserAssists(tenantId, lvProfile.getId()));
						
						lvProfile.setDispositions(Profiles.getProfileDispositions(lvProfile.getId()));
						
						JSONArray	lvArrayOfProfiles	= new JSONArray();
						lvArrayOfProfiles.put(lvProfile.toJSON());
						
						lvResponse.setmJSArray(lvArrayOfProfiles);		
						
						status	= JSONResponse.RESULT_SUCCESS;
					}else
						status	= JSONResponse.ERROR_CREATING_PROFILE;

				}
    		}
			
    	}else
    	{
    		status	= JSONResponse.ERROR_CREATING_PROFILE;
    	}
    	
		lvResponse.setStatus(status);

     	// HTTP 200 is sent even for error codes; callers must check the status inside the JSON.
     	getResponse().setStatus(Status.SUCCESS_OK);

     	Representation 	rep = new JsonRepresentation(lvResponse.toJSON());

		getResponse().setEntity(rep) ;
		
		return(rep);
	}
}
