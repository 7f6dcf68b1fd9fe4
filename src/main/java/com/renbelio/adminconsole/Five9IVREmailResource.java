/*
 * Starts email sessions from an IVR request sent as JSON, in the same way as the chat resource.
 * GET reads emailData from the query string and POST reads the raw body. Both call
 * TextSessionManager.handleFive9TextRequest with EMAIL_SESSION. GET returns the email console URL
 * as plain text or sets 400, while POST issues a temporary redirect to the console for the new
 * sessionId or to the generic error page. CORS headers are added through
 * Five9IVRChatResource.getMessageHeaders on every response path, and OPTIONS answers the
 * preflight.
 */
package com.renbelio.adminconsole;

import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import org.restlet.data.Form;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.Options;
import org.restlet.resource.Post;
import org.restlet.resource.ServerResource;

public  class Five9IVREmailResource extends ServerResource {
    /**
     * This is the error redirect used by POST when the body is missing, no session is created or
     * an exception occurs.
     */
    private static String URL_GENERIC_ERROR = "https://console.example/MinoNix/EmailConsole/generic_error.html";


    @Options
    public void doOptions(Representation entity) {
        // CORS preflight headers
        Five9IVRChatResource.getMessageHeaders(getResponse()).add("Access-Control-Allow-Origin", "*");
        // These are the same preflight headers as the chat resource: GET, POST and OPTIONS are
        // allowed, and the answer is cached for 60 seconds.
        Five9IVRChatResource.getMessageHeaders(getResponse()).add("Access-Control-Allow-Methods", "GET,POST,OPTIONS");
        Five9IVRChatResource.getMessageHeaders(getResponse()).add("Access-Control-Allow-Headers", "Content-Type,Authorization");
        Five9IVRChatResource.getMessageHeaders(getResponse()).add("Access-Control-Allow-Credentials", "true");
        Five9IVRChatResource.getMessageHeaders(getResponse()).add("Access-Control-Max-Age", "60");
    }


    @Get
    public void handleGet()
    {
        LoggerI log = Log4jImp.getInstance();
        try
        {
            log.debug("Five9IVREmailResource:: Handle Get");
            // The query string is parsed as a form, and emailData is read from it
            // case-insensitively; a missing value reaches handleFive9TextRequest as null.
            Form form = this.getRequest().getResourceRef().getQueryAsForm();
            if ( form != null )
            {
                String jsonRequest = form.getFirstValue("emailData", true);
                log.debug("Five9IVRChatManager::GET EMAIL REQUEST: %s", jsonRequest );
                // A null session skips URL building and ends in the 400 response below.
                TextSession lvChatSession = TextSessionManager.handleFive9TextRequest(jsonRequest, TextSession.EMAIL_SESSION);
                if(lvChatSession != null)
                {
                    ConsolesURL consolesUrl = new ConsolesURL(lvChatSession.getTenant(), lvChatSession.getProfileName(),lvChatSession.getTenantId());
                    // Init is called before the base URL, the console flag or the names are read.
                    consolesUrl.Init();

                    // return the console URL to the client
                    this.getResponse().setStatus(Status.SUCCESS_OK);
                    // Example with tenant t, profile p, css c and getMinonixConsoles()==1: base +
                    // "/MinoNix/EmailConsole/index.html?tenant=t&css=c&profiles=p"; unlike chat,
                    // no initialVideo flag is added.
                    String lvURL = consolesUrl.getBaseUrl();

                    // 1 selects the MinoNix console with theme and css options; otherwise the
                    // generic console path is used with no theme or css.
                    if(consolesUrl.getMinonixConsoles() == 1)
                    {
                        // Only this console path takes theme and css; the other path builds the
                        // URL from tenant and profile alone.
                        lvURL += "/MinoNix/EmailConsole/index.html?tenant=" + consolesUrl.getTenantName();

                        if(lvChatSession.getTheme() != null)
                            lvURL += "&theme="+lvChatSession.getTheme();
                        if(lvChatSession.getCss() != null)
                            lvURL +=  "&css="+lvChatSession.getCss();

                    }
                    else
                        lvURL  += "/consoles/EmailConsole/index.html?tenant=" + consolesUrl.getTenantName();

                    lvURL  += "&profiles="+consolesUrl.getProfileName();

                    //Set the URL for redirection.
                    Five9IVRChatResource.getMessageHeaders(getResponse()).add("Access-Control-Allow-Origin", "*");
                    // The URL goes back as plain text, so the client has to navigate to it itself.
                    Representation rep = new StringRepresentation(lvURL);

                    this.getResponse().setEntity(rep);
                    return;
                }
            }
        }
        catch(Exception e)
        {
            // Exceptions are logged and then fall through to the 400 response.
            log.exception(e, "EXCEPTION: Five9IVREmailResource invalid URL" );
        }
        // This point is reached when no session was returned or an exception was thrown.
        this.getResponse().setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
        Five9IVRChatResource.getMessageHeaders(getResponse()).add("Access-Control-Allow-Origin", "*");

    }




  /**
   * Handle POST request: creates an email session from the Five9 request
   * and redirects the client to the email console.
   */
  @Post
  public void   accept(String jsonRequest)
  {
    LoggerI log = Log4jImp.getInstance();
    log.debug("Five9IVREmailResource: HANDLE POST Request for new Chat ");

    try
    {
      // A null body is logged as an error and ends in the error-page redirect.
      if ( jsonRequest != null )
      {
        log.debug("Five9 EMAIL REQUEST: %s", jsonRequest);
        TextSession lvChatSession = TextSessionManager.handleFive9TextRequest(jsonRequest, TextSession.EMAIL_SESSION);

        if(lvChatSession != null)
        {
          //build URL that needs to be sent to the client
          String lvURL = Utilities.getInstance().getSYSTEM_URL() + "/MinoNix/EmailConsole?sessionId="+lvChatSession.getSessionId() ;
          if(lvChatSession.getTheme() != null)
            lvURL += "&theme="+lvChatSession.getTheme();
          if(lvChatSession.getCss() != null)
            lvURL += "&css="+lvChatSession.getCss();

          Five9IVRChatResource.getMessageHeaders(getResponse()).add("Access-Control-Allow-Origin", "*");
          // The early return after the redirect keeps the error redirect below from overwriting
          // it.
          getResponse().redirectTemporary(lvURL);
          return;
        }
      }
      else
        log.error("Five9IVREmailResource: No JSON request found" );
    }
    catch(Exception e)
    {
      log.exception(e, "EXCEPTION:: POST Five9IVREmailResource" );
    }

    // no request, no session or an exception: redirect to the error page
    Five9IVRChatResource.getMessageHeaders(getResponse()).add("Access-Control-Allow-Origin", "*");
    // This fallback covers a missing body, a null session and any exception caught above.
    getResponse().redirectTemporary(URL_GENERIC_ERROR);
  }

}
