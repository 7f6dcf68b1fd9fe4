/*
 * Turns a survey request into a survey session through TextSessionManager and sends the caller to
 * a survey console page. GET reads the request JSON from the "surveyData" query parameter, builds
 * the console URL from the ConsolesURL settings plus the loaded survey parameters, and returns it
 * as plain text with 200, or 400 when no session comes back or any step throws. POST takes the
 * JSON as the body and answers with a temporary redirect, either to a console URL that carries the
 * session id or to a fixed error page. OPTIONS answers the browser's CORS preflight, and each
 * handler adds an Access-Control-Allow-Origin header to its reply.
 */
package com.renbelio.adminconsole;

import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.net.URLEncoder;

import org.restlet.data.Form;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.Options;
import org.restlet.resource.Post;
import org.restlet.resource.ServerResource;

/**
 * This class is used by Five9 to request a survey session from the server.
 * The GET request carries the survey data in the "surveyData" query parameter
 * and is answered with the survey console URL.
 *
 */
public class Five9IVRSurveyResource extends ServerResource
{
	/**
	 * Fixed page that POST redirects to when the body is null, no session is created, or an
	 * exception is caught.
	 */
	private static String URL_GENERIC_ERROR		= "https://portal.example/MinoNix/SurveyConsole/generic_error.html";

	/**
	 * Method added to handle OPTIONS request sent by browser for CORS cross domain enablement.
	 */
    @Options
	public void doOptions(Representation entity){
       
        // The preflight allows any origin, the three verbs and two request headers, allows
        // credentials, and lets the browser cache the answer for 60 seconds.
        Five9IVRChatResource.getMessageHeaders(getResponse()).add("Access-Control-Allow-Origin", "*");
        Five9IVRChatResource.getMessageHeaders(getResponse()).add("Access-Control-Allow-Methods", "GET,POST,OPTIONS");
        Five9IVRChatResource.getMessageHeaders(getResponse()).add("Access-Control-Allow-Headers", "Content-Type,Authorization");
        Five9IVRChatResource.getMessageHeaders(getResponse()).add("Access-Control-Allow-Credentials", "true");
        Five9IVRChatResource.getMessageHeaders(getResponse()).add("Access-Control-Max-Age", "60");

    }
	
	@Get
	public void handleGet()
	{
		LoggerI	log	= Log4jImp.getInstance();
		
		try
		{
			log.debug("Five9IVRSurveyResource:: Handle Get");
			
			// The second argument of getFirstValue makes the "surveyData" name match regardless of
			// case.
			Form		form		= getRequest().getResourceRef().getQueryAsForm();
			
			if(form != null)
			{
				String		jsonRequest	= form.getFirstValue("surveyData", true);
				
				log.debug("Five9IVRSurveyResource::GET SURVEY REQUEST: %s",jsonRequest);
				
				// A null session means the request was not accepted, and control falls through to
				// the 400 reply below.
				TextSession lvChatSession	= TextSessionManager.handleFive9TextRequest(jsonRequest,TextSession.SURVEY_SESSION);
				
				if(lvChatSession != null)
				{
					ConsolesURL		consolesUrl	= new ConsolesURL(lvChatSession.getTenant(), lvChatSession.getProfileName(),
																  lvChatSession.getTenantId());
						 // Init runs before getBaseUrl and the other getters are read.
						 consolesUrl.Init();
					
				     // Success is set before the URL is built, but if any later step throws, the
				     // catch path below overwrites it with 400.
				     getResponse().setStatus(Status.SUCCESS_OK);
				     			     
				     String lvURL = consolesUrl.getBaseUrl();
				     
				     // When this value is 1 the MinoNix console path is used and theme and css
				     // are added. Any other value uses the older /consoles path, which carries
				     // only the tenant.
				     if(consolesUrl.getMinonixConsoles() == 1)
				     {
				     	
				     	lvURL  +=  "/MinoNix/SurveyConsole/index.html?tenant=" + consolesUrl.getTenantName();
				     	
				     	if(lvChatSession.getTheme() != null)
				     		lvURL += "&theme=" + lvChatSession.getTheme();
				     	
				     	if(lvChatSession.getCss() != null)
				     		lvURL += "&css=" + lvChatSession.getCss();
				     		
				     }else
				     {
				     	lvURL += "/consoles/SurveyConsole/index.html?tenant=" + consolesUrl.getTenantName();
				     }
				     
				     // The profile name is sent twice, as "profiles" here and again as "profile"
				     // below.
				     lvURL	 += "&profiles=" + consolesUrl.getProfileName();
				     
					// Loads the survey settings that the profile id, template id and template text
					// getters below return, so it has to run before they are read.
					consolesUrl.LoadSurveyParameters();

					lvURL	+=	"&profile="  + consolesUrl.getProfileName();
					lvURL	+=	"&profileId="	 + consolesUrl.getFive9ProfileId();
					lvURL 	+=	"&templateId=" + consolesUrl.getTemplateId();
					// URLEncoder turns spaces into '+', which is rewritten to %20, so "Thank you"
					// becomes "Thank%20you"; a null message makes encode throw, and the request
					// ends with 400.
					lvURL	+= "&templateThankyouMessage=" + URLEncoder.encode(consolesUrl.getTemplateThankyouMessage(),"UTF-8").replaceAll("\\+", "%20");;
					lvURL 	+= "&templateQuestion=" + URLEncoder.encode(consolesUrl.getTemplateQuestion(),"UTF-8").replaceAll("\\+", "%20");
				     
				     log.debug("Five9IVRSurveyResource:: URL[%s]",lvURL);
				     
				     Five9IVRChatResource.getMessageHeaders(getResponse()).add("Access-Control-Allow-Origin", "*");
		
				     // The console URL goes back as the response body rather than as a redirect.
				     Representation 	rep = new StringRepresentation(lvURL);
		
				     getResponse().setEntity(rep);
				     
					return;
				}
			}
					
		}catch(Exception e)
		{
			log.exception(e,"EXCEPTION: Five9IVRSurveyResource invalid URL");
		}
		
	     // Reached when the query form is null, when no session is returned, or after a caught
	     // exception.
	     getResponse().setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
	     
	     Five9IVRChatResource.getMessageHeaders(getResponse()).add("Access-Control-Allow-Origin", "*");


	}
	 /**
     * This method accept a HTTP POST messages. This is a request for a new survey session
     * 
     * @param jsonRequest
     */
	@Post
	public void accept(String jsonRequest) 
	{
		LoggerI	log	= Log4jImp.getInstance();
		
		log.debug("Five9IVRSurveyResource: HANDLE POST Request for new Chat ");
		
		try
		{
			// A missing body is answered with a redirect to the error page, not with an error
			// status.
			if(jsonRequest == null)
			{
				log.error("Five9IVRSurveyResource: No JSON request found");
				
	     		Five9IVRChatResource.getMessageHeaders(getResponse()).add("Access-Control-Allow-Origin", "*");

				getResponse().redirectTemporary(URL_GENERIC_ERROR);

				return;
			}

	     	log.debug("Five9 SURVEY REQUEST: %s",jsonRequest);
	     	
			TextSession lvChatSession	= TextSessionManager.handleFive9TextRequest(jsonRequest,TextSession.SURVEY_SESSION);
			
        	if(lvChatSession != null)
        	{
	     		// Unlike GET, this URL carries only the new session id plus the optional theme and
	     		// css.
	     		String lvURL = Utilities.getInstance().getSYSTEM_URL()+"/MinoNix/SurveyConsole?sessionId="+ lvChatSession.getSessionId();
	     		
	     		if(lvChatSession.getTheme() != null)
	     			lvURL += "&theme=" + lvChatSession.getTheme();
	     		
	     		if(lvChatSession.getCss() != null)
	     			lvURL += "&css=" + lvChatSession.getCss();
        		
	     		Five9IVRChatResource.getMessageHeaders(getResponse()).add("Access-Control-Allow-Origin", "*");

         		// The browser is sent on with a temporary redirect instead of receiving the URL as
         		// text.
         		getResponse().redirectTemporary(lvURL);

	     		return;
        	}
	     	
	     	
		}catch(Exception e)
		{
			log.exception(e,"EXCEPTION:: POST Five9IVREmailResource");
		}
		
		Five9IVRChatResource.getMessageHeaders(getResponse()).add("Access-Control-Allow-Origin", "*");

      	// Reached when no session is returned or an exception was caught.
      	getResponse().redirectTemporary(URL_GENERIC_ERROR);

	}
}
