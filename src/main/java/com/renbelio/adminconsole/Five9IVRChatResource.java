/*
 * Starts chat sessions from an IVR request sent as JSON. GET takes the JSON from the chatData
 * query parameter, and POST takes it from the raw body. Both hand it to
 * TextSessionManager.handleFive9TextRequest with CHAT_SESSION. GET replies with a console URL as
 * plain text or a 400, while POST replies with a temporary redirect to the session's console or to
 * the generic error page. Every response path adds Access-Control-Allow-Origin "*", and OPTIONS
 * answers the CORS preflight. The email resource also uses the static getMessageHeaders helper.
 */
package com.renbelio.adminconsole;

import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import org.restlet.Message;
import org.restlet.data.Form;
import org.restlet.data.Status;
import org.restlet.data.Header;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.Options;
import org.restlet.resource.Post;
import org.restlet.resource.ServerResource;
import org.restlet.util.Series;

public  class Five9IVRChatResource extends ServerResource
{
  /**
   * This is the redirect target POST uses when no request body arrives, no session is created or
   * an exception occurs.
   */
  private static String URL_GENERIC_ERROR = "https://console.example/MinoNix/ChatConsole/generic_error.html";

  @Options
  public void doOptions(Representation entity) {
    // CORS preflight headers
    getMessageHeaders(getResponse()).add("Access-Control-Allow-Origin", "*");
    // The preflight allows GET, POST and OPTIONS with Content-Type and Authorization headers, and
    // Max-Age 60 lets a browser reuse the answer for 60 seconds.
    getMessageHeaders(getResponse()).add("Access-Control-Allow-Methods", "GET,POST,OPTIONS");
    getMessageHeaders(getResponse()).add("Access-Control-Allow-Headers", "Content-Type,Authorization");
    getMessageHeaders(getResponse()).add("Access-Control-Allow-Credentials", "true");
    getMessageHeaders(getResponse()).add("Access-Control-Max-Age", "60");
  }


  @SuppressWarnings("unchecked")
  @Deprecated
  public static Series<Header> getMessageHeaders(Message message){
    // Delegates to Utilities.getMessageHeaders; both IVR resources add their CORS headers through
    // this static method.
    return Utilities.getMessageHeaders(message);
  }

  @Get
  public void handleGet()
  {
    LoggerI log = Log4jImp.getInstance();
    try
    {
      log.debug("Five9IVRChatManager:: Handle Get");
      // The query string is parsed as a form, so chatData is read like a form field.
      Form form = this.getRequest().getResourceRef().getQueryAsForm();
      if ( form != null )
      {
        // The name is matched case-insensitively; a missing parameter gives null, which is still
        // passed to handleFive9TextRequest.
        String jsonRequest = form.getFirstValue("chatData", true);
        log.debug("Five9IVRChatManager::GET CHAT REQUEST: %s", jsonRequest );

        // A null session skips the URL building and falls through to the 400 response below.
        TextSession lvChatSession = TextSessionManager.handleFive9TextRequest(jsonRequest, TextSession.CHAT_SESSION);
        if(lvChatSession != null)
        {
          ConsolesURL consolesUrl = new ConsolesURL(lvChatSession.getTenant(), lvChatSession.getProfileName(), lvChatSession.getTenantId());
          // Init is called before any of the URL getters are read.
          consolesUrl.Init();

          // return the console URL to the client
          this.getResponse().setStatus(Status.SUCCESS_OK);
          // Example with tenant t, profile p, theme dark, visual true and getMinonixConsoles()==1:
          // base +
          // "/MinoNix/ChatConsole/index.html?tenant=t&theme=dark&profiles=p&initialVideo=3".
          String lvURL = consolesUrl.getBaseUrl();
          // A value of 1 selects the MinoNix console path, which also takes theme and css; any
          // other value uses the generic console path.
          if(consolesUrl.getMinonixConsoles() == 1)
          {
            lvURL += "/MinoNix/ChatConsole/index.html?tenant=" + consolesUrl.getTenantName();

            if(lvChatSession.getTheme() != null)
              lvURL += "&theme="+lvChatSession.getTheme();
            if(lvChatSession.getCss() != null)
              lvURL += "&css="+lvChatSession.getCss();
          }
          else
            lvURL += "/consoles/ChatConsole/index.html?tenant=" + consolesUrl.getTenantName();

          lvURL += "&profiles="+consolesUrl.getProfileName() ;
          // getVisual chooses initialVideo=3 when true and initialVideo=0 otherwise; both console
          // paths get this flag.
          if (lvChatSession.getVisual())
            lvURL += "&initialVideo=3";
          else
            lvURL += "&initialVideo=0";

          //Set the URL for redirection.
          getMessageHeaders(getResponse()).add("Access-Control-Allow-Origin", "*");
          // The URL is returned as the response body, not as a redirect, so the caller must
          // navigate to it.
          Representation rep = new StringRepresentation(lvURL);

          this.getResponse().setEntity(rep);
          return;
        }
      }
    }
    catch(Exception e)
    {
      // Any exception while building the session or URL is logged here, and the request then gets
      // the 400 below.
      log.exception(e, "EXCEPTION: FacebookAccessToken invalid URL" );
    }

    // This point is reached when no session was returned or an exception was thrown.
    this.getResponse().setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
    getMessageHeaders(getResponse()).add("Access-Control-Allow-Origin", "*");
  }


  /**
   * Handle POST request: creates a chat session from the Five9 request
   * and redirects the client to the chat console.
   */
  @Post
  public void   accept(String jsonRequest)
  {
    LoggerI log = Log4jImp.getInstance();
    log.debug("Five9IVRChatManager: HANDLE POST Request for new Chat ");
    try
    {
      // A null body is logged as an error and then falls through to the error-page redirect.
      if ( jsonRequest != null )
      {
        log.debug("Five9 CHAT REQUEST: %s", jsonRequest);
        TextSession lvChatSession = TextSessionManager.handleFive9TextRequest(jsonRequest, TextSession.CHAT_SESSION);
        if(lvChatSession != null)
        {
          //build URL that needs to be sent to the client
          //redirect to new location
          String lvURL = Utilities.getInstance().getSYSTEM_URL() + "/MinoNix/ChatConsole?sessionId="+lvChatSession.getSessionId() ;
          if(lvChatSession.getTheme() != null)
            lvURL += "&theme="+lvChatSession.getTheme();

          if (lvChatSession.getVisual())
            lvURL += "&initialVideo=3";
          else
            lvURL += "&initialVideo=0";

          if(lvChatSession.getCss() != null)
            lvURL += "&css="+lvChatSession.getCss();

          //Set the URL for redirection.
          getMessageHeaders(getResponse()).add("Access-Control-Allow-Origin", "*");
          // redirectTemporary sets a temporary redirect status and the Location header, and the
          // early return skips the error redirect below.
          getResponse().redirectTemporary(lvURL);
          return;
        }
      }
      else
       log.error("Five9IVRChatManager: No JSON request found" );
    }
    catch(Exception e)
    {
      log.exception(e, "EXCEPTION:: POST Five9IVRChatManager" );
    }

    // no request, no session or an exception: redirect to the error page
    getMessageHeaders(getResponse()).add("Access-Control-Allow-Origin", "*");
    getResponse().redirectTemporary(URL_GENERIC_ERROR);
  }
}
