/*
 * Serves the contact-sync resource assignment of one partition, whose id comes from the request's
 * partitionId attribute. GET lists the current sync resources, POST assigns a resource named in
 * the body, and DELETE removes the partition's entry through Tenants. Each handler answers HTTP
 * 200 with a JSONResponse whose msgType tells the operation (4, 90 or 74). The status field
 * carries the outcome: 1 for success, or an error code. Callers must therefore read the body to
 * detect failure.
 */
package com.renbelio.adminconsole;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.data.Form;
import org.restlet.data.Parameter;
import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Delete;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.ServerResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContactSyncServices extends ServerResource
{
	private static final Logger	LOGGER					= LoggerFactory
																.getLogger ( ContactSyncServices.class ) ;

	private final static String	UNEXPECTED_ERROR		= "Unexpected error" ;

	@Get
	public void handleGet ()
	{
		// Long.valueOf below throws NumberFormatException if this is null or not a number.
		String lPartitionId = Utilities.getRequestAttributeValueWithFallback ( getRequest (), "partitionId" ) ;
		LOGGER.debug ( "ContactSyncServices:  HandleGet Returning sync resources for partition[{}]",
				lPartitionId ) ;

		JSONArray lvArrayOfResources = Resources
				.getCurrentSyncServerForPartition ( Long.valueOf ( lPartitionId ) ) ;

		JSONResponse lvResponse = new JSONResponse () ;
		lvResponse.setMsgType ( 4 ) ;
		// Resources returns null when it cannot produce the list, which is reported as status 2.
		if ( lvArrayOfResources == null )
		{
			lvResponse.setStatus ( 2 ) ;
		}
		else
		{
			lvResponse.setStatus ( 1 ) ;
			lvResponse.setmJSArray ( lvArrayOfResources ) ;
		}
		// Setting the response object
		getResponse ().setStatus ( Status.SUCCESS_OK ) ;
		Representation rep = new JsonRepresentation ( lvResponse.toJSON () ) ;
		getResponse ().setEntity ( rep ) ;
	}

	/**
	 * The body is read as a form in which each parameter name is itself JSON text. For example, a
	 * body of {"resource_id":7} yields resource_id 7.
	 */
	@Post
	public Representation accept ( Representation entity )
	{
		String lPartitionId = Utilities.getRequestAttributeValueWithFallback ( getRequest (), "partitionId" ) ;
		LOGGER.debug ( "ContactSyncServices:  HandlePOST ContactSyncServices for partition[{}]", lPartitionId ) ;

		JSONResponse lvResponse = new JSONResponse () ;
		lvResponse.setMsgType ( 90 ) ;
		
		Form lvPostForm = new Form (entity ) ;
		JSONObject lvHostJSON = null ;
		if (lvPostForm != null)
        {
                // Every parameter is tried as JSON; the last one that parses is kept in
                // lvHostJSON.
                for (Parameter parameter : lvPostForm){
                        LOGGER.debug ( "Param Name: {}", parameter.getName ( ).toString ( ) ) ;
                        try
                        {
                                // Text that is not valid JSON is logged, and lvHostJSON keeps its
                                // earlier value.
                                lvHostJSON = new JSONObject ( parameter.getName ( ).toString ( )) ;
                                
                        }
                        catch ( Exception lvE )
                        {
                                LOGGER.error ( UNEXPECTED_ERROR, lvE ) ;
                        }

                }
        }

		LOGGER.debug ( " partition {} obj {}", lPartitionId, lvHostJSON );
		
		// If the key is missing, the JSONException is logged and resource id 0 is passed on.
		long resource_id = 0 ;
		try
		{
			resource_id = lvHostJSON.getLong ( "resource_id" ) ;
			
		} catch ( JSONException e )
		{
			LOGGER.error ( "Exception parsing resource id", e) ;
		}
		
		JSONArray lvArrayOfResources = Resources.setContactSyncForPartition (Long.valueOf ( lPartitionId ), resource_id )  ;

		// Same outcome mapping as GET: null means status 2, and a list means status 1 with the
		// list attached.
		if ( lvArrayOfResources == null )
		{
			lvResponse.setStatus ( 2 ) ;
		}
		else
		{
			lvResponse.setStatus ( 1 ) ;
			lvResponse.setmJSArray ( lvArrayOfResources ) ;
		}
		getResponse ().setStatus ( Status.SUCCESS_OK ) ;
		Representation rep = new JsonRepresentation ( lvResponse.toJSON () ) ;
		getResponse ().setEntity ( rep ) ;
		// The representation is both set on the response and returned, so Restlet sends the same
		// entity either way.
		return rep ;

	}

	/**
	 * Resolves the tenant and domain from the partition before deleting, because the delete call
	 * is keyed by all three.
	 */
	@Delete
	public void handleDelete ()
	{
		boolean			lDeleted			= true ;

		String			lPartitionId		= Utilities.getRequestAttributeValueWithFallback ( getRequest (), "partitionId" ) ;
		long			lTenantId			= Tenants
														.getTenantIdFromFive9PartitionId ( Long
																.valueOf ( lPartitionId ) ) ;
		long			lDomainId			= Tenants.getFive9domainIdFromTenantId ( lTenantId ) ;

		boolean			lvVccOnly			= false ;
		// A tenant id of 0 marks the partition as vccOnly, and -1 is then passed for both tenant
		// and domain.
		if ( lTenantId == 0 )
		{
			lvVccOnly = true ;
			lTenantId = -1 ;
			lDomainId = -1 ;
		}
		
		LOGGER.debug ( "Deleting partition[{}], vccOnly[{}], tenantId[{}], domainId[{}]" ,
						lPartitionId,
						lvVccOnly,
						lTenantId,
						lDomainId ) ;

		lDeleted = Tenants.deleteFromContactSyncResource ( lTenantId, Long
				.valueOf ( lPartitionId ), lDomainId ) ;   

		JSONResponse lvResponse = new JSONResponse () ;
		lvResponse.setMsgType ( 74 ) ;
		// The partition id is echoed back so the client can match the reply to its request.
		lvResponse.setId ( lPartitionId.toString () ) ;

		if ( lDeleted == false )
		{
			// A failed delete uses status 48, unlike the status 2 used by GET and POST.
			lvResponse.setStatus ( 48 ) ;
		}
		else
		{
			lvResponse.setStatus ( 1 ) ;
		}
		getResponse ().setStatus ( Status.SUCCESS_OK ) ;
		Representation rep = new JsonRepresentation ( lvResponse.toJSON () ) ;
		getResponse ().setEntity ( rep ) ;
	}

}
