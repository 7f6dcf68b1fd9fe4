/*
 * Keeps one TwitterAccessTokenControl per Twitter access token, created on first use, both to gate
 * requests and to hold requests deferred after a limit error. AuthorManagerThread calls
 * addTwitterRequest before each Twitter load, calls setLimitError and
 * addTwitterRequestToInternalQueue when a load reports the limit, and calls getRequests to take
 * deferred requests back for processing.
 */
package com.minonix.authorManager;

import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RateLimits {
    /**
     * A concurrent map, so lazy creation and iteration can run alongside other calls; no method
     * here removes entries.
     */
    private Map<String, TwitterAccessTokenControl> mapOfTwitterLimits =
        new ConcurrentHashMap<String, TwitterAccessTokenControl>();

    /**
     * Only marks tokens that already have a control; an unknown token or a null argument is
     * ignored.
     */
    public void setLimitError(String twitterAccessToken, Author cdrMessage) {
        if (twitterAccessToken == null || cdrMessage == null)
            return;
        TwitterAccessTokenControl token =
            mapOfTwitterLimits.get(twitterAccessToken);
        if (token == null) return;
        token.reachedLimit();
    }

    boolean addTwitterRequest(String key, Author value) {

        if (key == null || value == null)
            return false;
        // putIfAbsent keeps creation consistent: if another caller stored a control first, that
        // one is used and the new control is discarded.
        TwitterAccessTokenControl lvTwitterTokenControl =
            mapOfTwitterLimits.get(key);
        if (lvTwitterTokenControl == null) {
            lvTwitterTokenControl = new TwitterAccessTokenControl();
            lvTwitterTokenControl.setAccessToken(key);
            TwitterAccessTokenControl lvExisting =
                mapOfTwitterLimits.putIfAbsent(key, lvTwitterTokenControl);
            if (lvExisting != null)
                lvTwitterTokenControl = lvExisting;
        }
        // The result comes from the control's own addRequest check.
        return lvTwitterTokenControl.addRequest(value);
    }

    /**
     * Uses the same lazy creation as addTwitterRequest, so a deferred request is kept even for a
     * token not seen before.
     */
    void addTwitterRequestToInternalQueue(String key, Author value) {
        if (key == null || value == null)
            return;
        TwitterAccessTokenControl lvTwitterTokenControl =
            mapOfTwitterLimits.get(key);
        if (lvTwitterTokenControl == null) {
            lvTwitterTokenControl = new TwitterAccessTokenControl();
            lvTwitterTokenControl.setAccessToken(key);
            TwitterAccessTokenControl lvExisting =
                mapOfTwitterLimits.putIfAbsent(key, lvTwitterTokenControl);
            if (lvExisting != null)
                lvTwitterTokenControl = lvExisting;
        }
        lvTwitterTokenControl.addRequestToQueue(value);
    }

    /**
     * Takes at most one request from each token whose control allows execution, and at most four
     * in total. The size check runs before each token, so once the list holds 4 it is returned.
     * The map's iteration order decides which tokens are served first.
     */
    public List<Author> getRequests() {
        LoggerI lvLogger = Log4jImp.getInstance ();

        List<Author> lvListArray = new LinkedList<Author>();

        //Browse twitter list
        Iterator<Map.Entry<String, TwitterAccessTokenControl>> entries =
            mapOfTwitterLimits.entrySet().iterator();
        while (entries.hasNext()) {
            // Stop once more than 3 authors have been collected

            if ( lvListArray.size() > 3  )
                return lvListArray;

            Map.Entry<String, TwitterAccessTokenControl> thisEntry = entries.next();
            TwitterAccessTokenControl lvNextToken = thisEntry.getValue();
            if ( lvNextToken.canExecuteRequests() ){
                lvLogger.debug ( "Twitter:: get Internal  Requests AccessToken [%s] size [%d] ",
                    lvNextToken.getAccessToken(), lvNextToken.size() );
                Author lvAuthor = lvNextToken.poll();
                if ( lvAuthor != null ) {
                    lvLogger.debug ( "Twitter:: GOT REQUEST [%s] AccessToken [%s] size [%d]",
                        lvAuthor.getId(), lvNextToken.getAccessToken(), lvNextToken.size() );
                    lvListArray.add ( lvAuthor );
                }

            }
        }
        return lvListArray;
    }

    /**
     * Drains every token's queue completely, ignoring canExecuteRequests and the four-request cap.
     */
    public List<Author> getRequestsWihtoutCheck() {
        List<Author> lvListArray = new LinkedList<Author>();

        //Browse twitter list
        Iterator<Map.Entry<String, TwitterAccessTokenControl>> entries =
            mapOfTwitterLimits.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, TwitterAccessTokenControl> thisEntry = entries.next();
            TwitterAccessTokenControl lvNextToken = thisEntry.getValue();
            Author lvAuthor = lvNextToken.poll();
            while ( lvAuthor != null )  {
                lvListArray.add ( lvAuthor );
                lvAuthor = lvNextToken.poll();
            }
        }
        return lvListArray;
    }
}
