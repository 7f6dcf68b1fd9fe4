/*
 * Serves one text session as JSON for an HTTP GET keyed by the "sessionId" path attribute, and
 * answers CORS preflight requests with fixed headers. The GET path URL-decodes the attribute and
 * parses it as a long. It then fetches the session from TextSessionManager, calls loadSurveyData
 * on it, and returns its toJSON output with status 200. A session that isn't found and any
 * exception on the way both end in a 404 that carries only the allow-origin header.
 */
package com.renbelio.adminconsole;

import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.Options;
import org.restlet.resource.ServerResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextSessionResource extends ServerResource
{

    private static final Logger LOGGER = LoggerFactory.getLogger(TextSessionResource.class);

    /**
     * Preflight reply: any origin may call with GET, POST or OPTIONS, sending Content-Type and
     * Authorization, and the browser may cache this answer for 60 seconds.
     */
    @Options
    @SuppressWarnings("unchecked")
    public void doOptions(Representation entity)
    {
        Five9IVRChatResource.getMessageHeaders(getResponse()).add("Access-Control-Allow-Origin", "*");
        Five9IVRChatResource.getMessageHeaders(getResponse()).add("Access-Control-Allow-Methods", "GET,POST,OPTIONS");
        Five9IVRChatResource.getMessageHeaders(getResponse()).add("Access-Control-Allow-Headers",
                "Content-Type,Authorization");

        Five9IVRChatResource.getMessageHeaders(getResponse()).add("Access-Control-Allow-Credentials", "true");
        Five9IVRChatResource.getMessageHeaders(getResponse()).add("Access-Control-Max-Age", "60");
    }

    @Get
    public void handleGet()
    {
        LOGGER.debug("ChatSession: HANDLE GET");

        String lvSessionId = null;
        try
        {
            lvSessionId = URLDecoder.decode((String) getRequest().getAttributes().get("sessionId"), "UTF-8");
            LOGGER.debug("ChatSession: sessionId [{}]", lvSessionId);

            // A non-numeric id such as "abc" throws NumberFormatException here, which the catch
            // below turns into a 404.
            Long sessionId = Long.parseLong(lvSessionId);

            TextSession chatSession = TextSessionManager.getSession(sessionId);
            if (chatSession == null)
            {
                Five9IVRChatResource.getMessageHeaders(getResponse()).add("Access-Control-Allow-Origin", "*");
                getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND);
                return;
            }
            // Runs before toJSON, so the JSON is built from the session after its survey data is
            // loaded.
            chatSession.loadSurveyData();

            Five9IVRChatResource.getMessageHeaders(getResponse()).add("Access-Control-Allow-Origin", "*");
            getResponse().setStatus(Status.SUCCESS_OK);
            Representation rep = new JsonRepresentation(chatSession.toJSON());
            getResponse().setEntity(rep);
        }
        catch (Exception e)
        {
            // The same 404 is used for decode, parse and lookup failures, so a client cannot tell
            // them apart; only this log holds the cause.
            LOGGER.error("EXCEPTION :: ChatSession no sessionId", e);
            Five9IVRChatResource.getMessageHeaders(getResponse()).add("Access-Control-Allow-Origin", "*");
            getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND);
            return;
        }
    }

}
