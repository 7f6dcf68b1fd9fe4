/*
 * Serves the tenant list on GET and creates or updates a tenant from a POSTed form. GET reads
 * every tenant through Tenants.getTenants and wraps the result in a JSONResponse of message type
 * 4. POST gathers form fields into local variables that start with defaults, then copies them into
 * a Five9TenantRequest and hands it to Tenants.createOrUpdateFive9Tenant. On success, POST reads
 * the tenant back by name so the reply carries what was stored. Both handlers answer HTTP 200 and
 * report the outcome only through the JSON status code.
 */
package com.renbelio.adminconsole;

import java.net.URLDecoder;

import org.json.JSONArray;
import org.restlet.data.Form;
import org.restlet.data.Parameter;
import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.ServerResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Five9TenantsResource extends ServerResource
{
    private static final Logger LOGGER = LoggerFactory.getLogger(Five9TenantsResource.class);
 
    @Get
    public void handleGet()
    {
        LOGGER.debug("TENANTS:  HandleGet Returning all tenants");
                
        JSONArray lvArrayOfTenants = Tenants.getTenants();

        JSONResponse lvResponse = new JSONResponse();
        lvResponse.setMsgType(4);
        // A null result from Tenants.getTenants gives status 2 with no array; any non-null array,
        // even an empty one, gives status 1 with the array attached.
        if (null == lvArrayOfTenants )
            lvResponse.setStatus(2);
        else
        {
            lvResponse.setStatus(1);
            lvResponse.setmJSArray(lvArrayOfTenants);
        }

        // HTTP 200 is sent whichever branch ran, so callers must read the JSON status to tell the
        // cases apart.
        getResponse().setStatus(Status.SUCCESS_OK);
        Representation rep = new JsonRepresentation(lvResponse.toJSON());
        getResponse().setEntity(rep);
    }
    @Post
    public Representation accept(Representation entity)
    {
        Form lvPostForm = new Form(entity);
        
        // These defaults stand whenever a field is absent or fails to parse: name, email, url and
        // location stay null, the three Five9 ids are 0, and the tenant is primary.
        String name = null;
        String email = null;
        String url = null;
        boolean isPrimaryDataCenter = true;
        Long five9partitionid = 0L;
        Long five9domainid = 0L;
        Long five9accountid = 0L;
        String location = null;

        // optional fields
        int webEnabled = 1;
        int webOnly = 1;
        int emailEnabled = 0;
        int chatEnabled = 0;
        int externalRoutingEnabled = 0;
        int chatBotEnabled = 0;
        if (null != lvPostForm)
        {
            // Each parameter is tested against every known field name, ignoring case, and a match
            // re-reads the value with getFirstValue, also ignoring case. When a field is sent
            // twice, the first value therefore wins both times; unknown names are skipped.
            for (Parameter parameter : lvPostForm)
            {
                try
                {
                    if (parameter.getName().compareToIgnoreCase("name") == 0)
                    {
                        // A decoding failure is caught just below, which leaves name null and logs
                        // a warning instead of failing the request.
                        name = URLDecoder.decode(lvPostForm.getFirstValue("name", true), "UTF-8");
                     }
                }
                catch (Exception e )
                {
                    LOGGER.warn("* TENANTS:  create/update a tenant:  could not decode the domain name", e);                    
                }                

                if (parameter.getName().compareToIgnoreCase("email") == 0)
                {
                    email = lvPostForm.getFirstValue("email", true);
                 }
                
                if (parameter.getName().compareToIgnoreCase("url") == 0)
                {
                    url = lvPostForm.getFirstValue("url", true);
                }

                try
                {
                    if (parameter.getName().compareToIgnoreCase("five9partitionid") == 0)
                    {
                        // A missing or non-numeric value makes parseLong throw, and the catch
                        // keeps the default: five9partitionid=abc is logged and then sent on as 0.
                        five9partitionid = Long.parseLong(lvPostForm.getFirstValue("five9partitionid", true));
                    }
                }
                catch (Exception e )
                {
                    LOGGER.warn("* TENANTS:  create/update a tenant:  could not parse five9partitionid");
                }

                try
                {
                    if (parameter.getName().compareToIgnoreCase("five9domainid") == 0)
                    {
                        five9domainid = Long.parseLong(lvPostForm.getFirstValue("five9domainid", true));
                    }
                }
                catch (Exception e )
                {
                    LOGGER.warn("* TENANTS:  create/update a tenant:  could not parse five9domainid");
                }

                try
                {
                    if (parameter.getName().compareToIgnoreCase("five9accountid") == 0)
                    {
                        five9accountid = Long.parseLong(lvPostForm.getFirstValue("five9accountid", true));
                    }
                }
                catch (Exception e )
                {
                    LOGGER.warn("* TENANTS:  create/update a tenant:  could not parse five9accountid");
                }
                
                try
                {
                    if (parameter.getName().compareToIgnoreCase("webEnabled") == 0)
                    {
                        // The flag fields are parsed the same way, so any integer is kept as
                        // given, including values other than 0 and 1; only parse failures fall
                        // back to the defaults.
                        webEnabled = Integer.parseInt(lvPostForm.getFirstValue("webEnabled", true));
                    }
                }
                catch (Exception e )
                {
                    LOGGER.warn("* TENANTS:  create/update a tenant:  could not parse webEnabled");
                }
                
                try
                {
                    if (parameter.getName().compareToIgnoreCase("webOnly") == 0)
                    {
                        webOnly = Integer.parseInt(lvPostForm.getFirstValue("webOnly", true));
                    }
                }
                catch(Exception e)
                {
                    LOGGER.warn("* TENANTS:  create/update a tenant:  could not parse webOnly");
                }
                
                try
                {
                    if (parameter.getName().compareToIgnoreCase("emailEnabled") == 0)
                    {
                        emailEnabled = Integer.parseInt(lvPostForm.getFirstValue("emailEnabled", true));
                    }
                }
                catch(Exception e)
                {
                    LOGGER.warn("* TENANTS:  create/update a tenant:  could not parse emailEnabled");
                }

                try
                {
                    if (parameter.getName().compareToIgnoreCase("chatEnabled") == 0)
                    {
                        chatEnabled = Integer.parseInt(lvPostForm.getFirstValue("chatEnabled", true));
                    }
                }
                catch(Exception e)
                {
                    LOGGER.warn("* TENANTS:  create/update a tenant:  could not parse chatEnabled");
                }

                try
                {
                    if (parameter.getName().compareToIgnoreCase("externalRoutingEnabled") == 0)
                    {
                        externalRoutingEnabled = Integer.parseInt(lvPostForm.getFirstValue("externalRoutingEnabled", true));
                    }
                }
                catch(Exception e)
                {
                    LOGGER.warn("* TENANTS:  create/update a tenant:  could not parse externalRoutingEnabled");
                }

                try
                {
                    if (parameter.getName().compareToIgnoreCase("chatBotEnabled") == 0)
                    {
                        chatBotEnabled = Integer.parseInt(lvPostForm.getFirstValue("chatBotEnabled", true));
                    }
                }
                catch(Exception e)
                {
                    LOGGER.warn("* TENANTS:  create/update a tenant:  could not parse chatBotEnabled");
                }

                try
                {
                    if (parameter.getName().compareToIgnoreCase("isPrimaryDataCenter") == 0)
                    {
                        // Boolean.parseBoolean does not throw here: only "true", in any case,
                        // yields true, so a value such as "yes", "1" or an empty one turns the
                        // default true into false.
                        isPrimaryDataCenter = Boolean.parseBoolean(lvPostForm.getFirstValue("isPrimaryDataCenter", true));
                    }
                }
                catch(Exception e)
                {
                    LOGGER.warn("* TENANTS:  create/update a tenant:  could not parse isPrimaryDataCenter" + e.getMessage());
                }

                try
                {
                    if (parameter.getName().compareToIgnoreCase("location") == 0)
                    {
                        location = lvPostForm.getFirstValue("location", true);
                    }
                }
                catch(Exception e)
                {
                    LOGGER.warn("* TENANTS:  create/update a tenant:  could not parse location" + e.getMessage());
                }

             }
        }
        
        // The url and email fields are never passed on as null; when a field is missing, it
        // becomes the text "No Available".
        if (url == null)
        {
            url = "No Available";
            
        }
        if (email == null)
        {
            email = "No Available";
        }
        
        LOGGER.debug( "* TENANTS:  create/update a tenant:  name[{}], PID[{}], DID[{}], AID[{}], email[{}], chat[{}], externalRouting[{}], chatBot[{}], isPrimaryDataCenter[{}]", 
                name, five9partitionid, five9domainid, five9accountid, emailEnabled, chatEnabled, externalRoutingEnabled, chatBotEnabled, isPrimaryDataCenter);
        
        JSONResponse lvResponse = new JSONResponse();
        lvResponse.setMsgType(5);
        
        boolean status = false;
            // web-only access requires the web UI to be enabled
            if ( webEnabled == 0 )
                webOnly = 0;
        // Every collected field, including the possibly forced webOnly, is copied into the request
        // here. A new form field therefore needs a variable, a branch in the loop and a setter
        // call in this block.
        Five9TenantRequest tenantRequest = new Five9TenantRequest();
        tenantRequest.setName(name);
        tenantRequest.setEmail(email);
        tenantRequest.setUrl(url);
        tenantRequest.setFive9PartitionId(five9partitionid);
        tenantRequest.setFive9DomainId(five9domainid);
        tenantRequest.setFive9AccountId(five9accountid);
        tenantRequest.setLocation(location);
        tenantRequest.setWebEnabled(webEnabled);
        tenantRequest.setWebOnly(webOnly);
        tenantRequest.setEmailEnabled(emailEnabled);
        tenantRequest.setChatEnabled(chatEnabled);
        tenantRequest.setExternalRoutingEnabled(externalRoutingEnabled);
        tenantRequest.setChatBotEnabled(chatBotEnabled);
        tenantRequest.setPrimaryDataCenter(isPrimaryDataCenter);
        status = Tenants.createOrUpdateFive9Tenant(tenantRequest);
        if (false == status)
        {
            // When the create or update fails, the reply carries status 3 and no tenant data.
            lvResponse.setStatus(3);
        }
        else 
        {
            // The tenant is looked up again by the submitted name, so the returned array reflects
            // what Tenants stored rather than the raw form input.
            JSONArray lvArrayOfTenants = Tenants.getTenant(name);            
            lvResponse.setmJSArray(lvArrayOfTenants);
            lvResponse.setStatus(1);
        }
        
        // As in GET, HTTP 200 is sent even when the create or update failed.
        getResponse().setStatus(Status.SUCCESS_OK);

        Representation rep = new JsonRepresentation(lvResponse.toJSON());
        getResponse().setEntity(rep);
        
        // The same representation is both set as the response entity and returned.
        return rep;        
    }
}
