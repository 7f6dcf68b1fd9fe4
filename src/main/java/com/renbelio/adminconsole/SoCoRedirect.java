package com.renbelio.adminconsole;

import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import org.restlet.data.Status;
import org.restlet.resource.Get;
import org.restlet.resource.ServerResource;

/**
 * Short link to a text session's console: /cb/{code}, where the code is the session id. Answers
 * a temporary redirect to the chat, e-mail or survey console of that session, like the
 * Five9IVR*Resource redirects, or 404 when there is no such session.
 */
public class SoCoRedirect extends ServerResource {

    /**
     * Shared logger instance. The code is written only to the debug log.
     */
    private static final LoggerI log = Log4jImp.getInstance();

    @Get
    public void handleGet() {
        String code = (String) getRequest().getAttributes().get("code");
        TextSession session = null;
        try {
            // Long.valueOf throws NumberFormatException for a non-numeric or missing code. It is
            // caught, so a bad code ends as 404, the same as an unknown session id.
            session = TextSessionManager.getSession(Long.valueOf(code));
        } catch (NumberFormatException e) {
            log.debug("SoCoRedirect: invalid code [%s]", code);
        }
        if (session == null) {
            getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND);
            return;
        }

        String console;
        if (session.getSessionType() == TextSession.EMAIL_SESSION) {
            console = "EmailConsole";
        } else if (session.getSessionType() == TextSession.SURVEY_SESSION) {
            console = "SurveyConsole";
        } else {
            // Any type other than e-mail or survey opens the chat console.
            console = "ChatConsole";
        }
        String url = Utilities.getInstance().getSYSTEM_URL() + "/MinoNix/" + console + "?sessionId=" + session.getSessionId();
        // Only chat sessions carry initialVideo: 3 when the session is visual, otherwise 0.
        if (session.getSessionType() == TextSession.CHAT_SESSION) {
            url += session.getVisual() ? "&initialVideo=3" : "&initialVideo=0";
        }
        getResponse().redirectTemporary(url);
    }
}
